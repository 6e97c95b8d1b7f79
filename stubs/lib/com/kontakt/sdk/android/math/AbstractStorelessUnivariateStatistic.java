// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.math.AbstractStorelessUnivariateStatistic), written from its callers.
package com.kontakt.sdk.android.math;

/** A statistic updated one value at a time, without keeping the values. */
public abstract class AbstractStorelessUnivariateStatistic extends AbstractUnivariateStatistic {

    public abstract void increment(double d);

    public abstract void clear();

    public abstract double getResult();

    public abstract long getN();

    /** Starts afresh and feeds the range in; an empty range gives NaN. */
    @Override
    public double evaluate(double[] values, int begin, int length) {
        if (!test(values, begin, length)) {
            return Double.NaN;
        }
        clear();
        for (int i = begin; i < begin + length; i++) {
            increment(values[i]);
        }
        return getResult();
    }
}
