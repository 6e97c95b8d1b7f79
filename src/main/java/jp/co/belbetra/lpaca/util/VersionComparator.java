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
            // Both indices advance together, so segments are read in lockstep; a longer segment in
            // one string is caught below when only one side reaches '.'.
            while (i < vers1.length() && j < vers2.length()
                    && vers1.charAt(i) != '.'
                    && vers2.charAt(j) != '.') {
                if (i < vers1.length()) {
                    n *= 10;
                    n += Integer.parseInt("" + vers1.charAt(i));
                }
                if (j < vers2.length()) {
                    m *= 10;
                    m += Integer.parseInt("" + vers2.charAt(j));
                }
                i++;
                j++;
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
                // Only one side hit '.', so that side's segment has fewer digits and is smaller,
                // e.g. "1.2" versus "10.2" gives -1.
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
        // A segment that goes on in only one string has more digits there, so that string is
        // larger, e.g. "2.0.10" versus "2.0.6" gives 1.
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
                for (int j2 = j; j2 < vers2.length(); j2++) {
                    if (vers2.charAt(j2) != '.' && vers2.charAt(j2) != '0') {
                        // vers2 has something else, that is not '.' and '0'
                        return -1;
                    }
                }
                return 0;
            }
            return n > m ? 1 : -1;
        }
        if ((n ^ m) == 0) {
            for (int i2 = i; i2 < vers1.length(); i2++) {
                if (vers1.charAt(i2) != '.' && vers1.charAt(i2) != '0') {
                    // vers1 has something else, that is not '.' and '0'
                    return 1;
                }
            }
            return 0;
        }
        return n > m ? 1 : -1;
    }
}
