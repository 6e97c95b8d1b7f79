package com.kontakt.sdk.android.math;

import java.io.Serializable;

/**
 * Adds values up, either as a running total with a count kept through increment and clear, or over
 * an array slice, optionally weighted.
 */
public final class Sum extends AbstractStorelessUnivariateStatistic implements Serializable {
    private static final long serialVersionUID = -8231831954703408316L;
    private long n = 0L;
    private double value = 0.0D;

    public Sum() {
    }

    @Override
    public void increment(double d) {
        this.value += d;
        ++this.n;
    }

    @Override
    public double getResult() {
        return this.value;
    }

    @Override
    public long getN() {
        return this.n;
    }

    @Override
    public void clear() {
        this.value = 0.0D;
        this.n = 0L;
    }

    @Override
    public double evaluate(double[] values, int begin, int length) {
        double sum = Double.NaN;
        // Empty slices are allowed here, so a length of 0 returns 0.0 rather than NaN.
        if (this.test(values, begin, length, true)) {
            sum = 0.0D;

            for (int i = begin; i < begin + length; ++i) {
                sum += values[i];
            }
        }

        return sum;
    }

    /**
     * Multiplies each value by the weight at the same index: values {1, 2} with weights {3, 0.5}
     * give 3 + 1 = 4. The weights must match values in length and hold at least one positive entry
     * in the slice.
     */
    public double evaluate(double[] values, double[] weights, int begin, int length) {
        double sum;
        if (this.test(values, weights, begin, length, true)) {
            sum = 0.0D;

            for (int i = begin; i < begin + length; ++i) {
                sum += values[i] * weights[i];
            }
        } else {
            sum = Double.NaN;
        }

        return sum;
    }

    public double evaluate(double[] values, double[] weights) {
        return this.evaluate(values, weights, 0, values.length);
    }
}
