/*
 * Keeps a running arithmetic mean of values fed one at a time through increment, along with the
 * count and the last deviation terms; clear resets all four fields and the copy constructor
 * duplicates them.
 */
package com.kontakt.sdk.android.math;

import com.kontakt.sdk.core.util.Preconditions;

class FirstMoment extends AbstractStorelessUnivariateStatistic {
    protected long n;
    protected double m1;
    protected double dev;
    protected double nDev;

    public FirstMoment() {
        this.n = 0L;
        this.m1 = Double.NaN;
        this.dev = Double.NaN;
        this.nDev = Double.NaN;
    }

    public FirstMoment(FirstMoment source) {
        copy(source, this);
    }

    @Override
    public void increment(double d) {
        // m1 starts as NaN, so it is zeroed on the first value; then n becomes 1, dev is d and m1
        // becomes d. A second value 4 after 2 gives dev 2, nDev 1 and m1 3.
        if (this.n == 0L) {
            this.m1 = 0.0D;
        }

        ++this.n;
        double n0 = this.n;
        this.dev = d - this.m1;
        this.nDev = this.dev / n0;
        this.m1 += this.nDev;
    }

    @Override
    public void clear() {
        this.m1 = Double.NaN;
        this.n = 0L;
        this.dev = Double.NaN;
        this.nDev = Double.NaN;
    }

    @Override
    public double getResult() {
        return this.m1;
    }

    @Override
    public long getN() {
        return this.n;
    }

    private static void copy(FirstMoment source, FirstMoment dest) {
        Preconditions.checkNotNull(dest);
        Preconditions.checkNotNull(source);
        dest.setData(source.getDataRef());
        dest.n = source.n;
        dest.m1 = source.m1;
        dest.dev = source.dev;
        dest.nDev = source.nDev;
    }
}
