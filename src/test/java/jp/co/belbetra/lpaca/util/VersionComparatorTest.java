package jp.co.belbetra.lpaca.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rule that MainActivity's version check rests on: -1 only when the installed version is older. */
public class VersionComparatorTest {

    /**
     * Each case runs both ways, so the result must change sign when the arguments swap. That
     * limits the expected values to -1, 0 and 1.
     */
    private static void check(int expected, String a, String b) {
        assertEquals(a + " vs " + b, expected, VersionComparator.compareVersions(a, b));
        assertEquals(b + " vs " + a, -expected, VersionComparator.compareVersions(b, a));
    }

    @Test
    public void comparesSegmentByNumberNotByText() {
        check(0, "2.0.6", "2.0.6");
        check(-1, "2.0.6", "2.0.7");
        check(-1, "2.0.6", "2.0.10");   // last segments of different lengths
        check(-1, "1.9.5", "1.10");     // a middle segment of more digits
        check(-1, "9.0", "10.0");       // a first segment of more digits
        check(-1, "2.0.6", "2.1");      // shorter but newer
        check(-1, "2.0", "2.0.1");      // longer with more
        check(0, "2.0", "2.0.0");       // trailing zero segments count as equal
        check(1, "12.3", "11.9");
    }

    @Test
    public void segmentsAreComparedAsWholeNumbers() {
        // "06" is read as the number 6: it is below 7 and equal to "6".
        check(-1, "2.0.06", "2.0.7");   // a zero-led last segment against a one-digit one
        check(0, "2.0.6", "2.0.06");
        check(0, "2.0", "2.00");        // a trailing zero digit
        check(-1, "1.05", "1.10");
    }
}
