/*
 * Keeps an optional private copy of a data array for a statistic and checks array slices before a
 * subclass computes over them. setData stores a clone or a copied slice, so later writes to the
 * caller's array don't reach the stored data. getData hands back another clone, while getDataRef
 * gives subclasses the stored array itself. evaluate() runs on the stored data through
 * evaluate(double[]), which passes the whole array to the abstract slice overload.
 */
package com.kontakt.sdk.android.math;

import com.kontakt.sdk.core.util.Preconditions;

abstract class AbstractUnivariateStatistic implements UnivariateStatistic {
    private double[] storedData;

    protected AbstractUnivariateStatistic() {
    }

    public void setData(double[] dataArray) {
        this.storedData = dataArray == null ? null : dataArray.clone();
    }

    public double[] getData() {
        return this.storedData == null ? null : this.storedData.clone();
    }

    protected double[] getDataRef() {
        return this.storedData;
    }

    public void setData(double[] dataArray, int start, int length) {
        Preconditions.checkArgument(dataArray != null);
        Preconditions.checkArgument(start >= 0);
        Preconditions.checkArgument(length >= 0);
        // Keeps the copied range inside the source: start 2 with length 3 needs an array of at
        // least 5 elements.
        Preconditions.checkArgument(start + length <= dataArray.length);
        this.storedData = new double[length];
        System.arraycopy(dataArray, start, this.storedData, 0, length);
    }

    public double evaluate() {
        return this.evaluate(this.storedData);
    }

    @Override
    public double evaluate(double[] values) {
        // Bounds of 0 and 0 fit any array, so this call only checks that values is non-null before
        // values.length is read below; its boolean result is not used.
        this.test(values, 0, 0);
        return this.evaluate(values, 0, values.length);
    }

    protected boolean test(double[] values, int begin, int length) {
        return verifyValues(values, begin, length, false);
    }

    protected boolean test(double[] values, int begin, int length, boolean allowEmpty) {
        return verifyValues(values, begin, length, allowEmpty);
    }

    protected boolean test(double[] values, double[] weights, int begin, int length) {
        return verifyValues(values, weights, begin, length, false);
    }

    public static boolean verifyValues(double[] values, double[] weights, int begin, int length, boolean allowEmpty) {
        Preconditions.checkNotNull(weights);
        Preconditions.checkNotNull(values);
        Preconditions.checkArgument(weights.length == values.length);

        // Set once any weight in the slice is above zero; besides each weight being finite and
        // non-negative, at least one positive weight is then required.
        boolean containsPositiveWeight = false;
        for (int i = begin; i < begin + length; ++i) {
            double weight = weights[i];
            Preconditions.checkArgument(!Double.isNaN(weight));
            Preconditions.checkArgument(!Double.isInfinite(weight));
            Preconditions.checkArgument(weight >= 0.0D);
            if (!containsPositiveWeight && weight > 0.0D) {
                containsPositiveWeight = true;
            }
        }

        Preconditions.checkArgument(containsPositiveWeight);
        return verifyValues(values, begin, length, allowEmpty);
    }

    protected boolean test(double[] values, double[] weights, int begin, int length, boolean allowEmpty) {
        return verifyValues(values, weights, begin, length, allowEmpty);
    }

    public static boolean verifyValues(double[] values, int begin, int length, boolean allowEmpty) {
        Preconditions.checkNotNull(values);
        Preconditions.checkArgument(begin >= 0);
        Preconditions.checkArgument(length >= 0);
        Preconditions.checkArgument(begin + length <= values.length);
        // False only for an empty slice when empty is not allowed; callers such as Mean then
        // return NaN instead of computing.
        return length != 0 || allowEmpty;
    }

    @Override
    public abstract double evaluate(double[] values, int begin, int length);
}
