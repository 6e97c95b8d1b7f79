// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.math.UnivariateStatistic), written from its callers.
package com.kontakt.sdk.android.math;

public interface UnivariateStatistic {
    double evaluate(double[] values);

    double evaluate(double[] values, int begin, int length);
}
