package com.kontakt.sdk.android.math;

/**
 * Computes the arithmetic mean, either as a running value held in a FirstMoment or in one pass
 * over an array slice. Built around a supplied FirstMoment, incMoment is false, so increment and
 * clear leave that moment alone and getResult only reads its m1.
 */
public final class Mean extends AbstractStorelessUnivariateStatistic {
    protected boolean incMoment;
    protected FirstMoment moment;

    public Mean() {
        this.incMoment = true;
        this.moment = new FirstMoment();
    }

    public Mean(FirstMoment m1) {
        this.moment = m1;
        this.incMoment = false;
    }

    @Override
    public void increment(double d) {
        if (this.incMoment) {
            this.moment.increment(d);
        }

    }

    @Override
    public void clear() {
        if (this.incMoment) {
            this.moment.clear();
        }

    }

    @Override
    public double getResult() {
        return this.moment.m1;
    }

    @Override
    public long getN() {
        return this.moment.getN();
    }

    @Override
    public double evaluate(double[] values, int begin, int length) {
        double mean;
        // Sum divided by length, then corrected by the mean residual: for {1, 2, 3} the sum 6
        // gives 2, the residuals add to 0, and the result stays 2. An empty slice gives NaN.
        if (this.test(values, begin, length)) {
            final Sum sum = new Sum();
            mean = sum.evaluate(values, begin, length) / length;
            double accum = 0.0D;

            for (int i = begin; i < begin + length; ++i) {
                accum += values[i] - mean;
            }

            mean += accum / length;
        } else {
            mean = Double.NaN;
        }
        return mean;
    }
}
