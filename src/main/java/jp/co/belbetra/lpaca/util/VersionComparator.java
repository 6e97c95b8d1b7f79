package jp.co.belbetra.lpaca.util;

public class VersionComparator {
    /**
     * Compares dot-separated numeric versions; returns -1, 0 or 1. Any non-digit other than '.'
     * makes parseInt throw.
     */
    public static int compareVersions(String vers1, String vers2) {
        int n = 0, m = 0;
        int i = 0, j = 0;

        while (i < vers1.length() && j < vers2.length()) {
            //find the whole number in the version string
            //number is before the '.'
            n = Integer.parseInt("" + vers1.charAt(i));
            m = Integer.parseInt("" + vers2.charAt(j));
            i++;
            j++;
            // Each index reads on to the end of its own segment, so whole numbers are compared
            // ("05" is 5); afterwards each side is at '.' or at its end.
            while ((i < vers1.length() && vers1.charAt(i) != '.')
                    || (j < vers2.length() && vers2.charAt(j) != '.')) {
                if (i < vers1.length() && vers1.charAt(i) != '.') {
                    n *= 10;
                    n += Integer.parseInt("" + vers1.charAt(i));
                    i++;
                }
                if (j < vers2.length() && vers2.charAt(j) != '.') {
                    m *= 10;
                    m += Integer.parseInt("" + vers2.charAt(j));
                    j++;
                }
            }
            // both reached the '.'
            if (i < vers1.length()
                    && j < vers2.length()
                    && vers1.charAt(i) == '.'
                    && vers2.charAt(j) == '.') {

                // Nonzero XOR means the numbers differ.
                if ((n ^ m) != 0) {
                    return n > m ? 1 : -1;
                }
            } else {
                // A string ended. The loop above reads each segment whole, so the other side is at
                // '.' or its end and the two checks below match nothing.
                if (i < vers1.length() && j < vers2.length()
                        && vers1.charAt(i) == '.') {
                    // the number in vers1 has fewer digits
                    return -1;
                } else if (i < vers1.length() && j < vers2.length()
                        && vers2.charAt(j) == '.') {
                    return 1;
                }
                // Reached only when a string ended; the loop condition then exits.
                continue;
            }
            i++;
            j++;
        }
        // Each side is at '.' or its end here, as segments are read whole, so these two checks
        // match nothing.
        if (i < vers1.length() && vers1.charAt(i) != '.') {
            return 1;
        }
        if (j < vers2.length() && vers2.charAt(j) != '.') {
            return -1;
        }
        //one reached the end or both reached the end
        if (i == vers1.length() && j == vers2.length()) {
            if ((n ^ m) == 0) {
                return 0;
            }
            return n > m ? 1 : -1;
        }
        if (i == vers1.length()) {
            if ((n ^ m) == 0) {
                // Equal so far and vers1 ended: trailing zero segments in vers2 count as equal,
                // e.g. "1.2" and "1.2.0" give 0, while "1.2.1" is greater.
                for (int k = j; k < vers2.length(); k++) {
                    if (vers2.charAt(k) != '.' && vers2.charAt(k) != '0') {
                        // vers2 has something else, that is not '.' and '0'
                        return -1;
                    }
                }
                return 0;
            }
            return n > m ? 1 : -1;
        }
        if ((n ^ m) == 0) {
            for (int k = i; k < vers1.length(); k++) {
                if (vers1.charAt(k) != '.' && vers1.charAt(k) != '0') {
                    // vers1 has something else, that is not '.' and '0'
                    return 1;
                }
            }
            return 0;
        }
        return n > m ? 1 : -1;
    }
}
