// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.data.RssiCalculators), written from its callers.
package com.kontakt.sdk.android.data;

import com.kontakt.sdk.android.math.Mean;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class RssiCalculators {
    private RssiCalculators() {
    }

    /** Mean of each device's last {@code size} readings. */
    public static RssiCalculator newLimitedMeanRssiCalculator(final int size) {
        return new RssiCalculator() {
            private final Map<Integer, LinkedList<Double>> readings = new HashMap<>();

            @Override
            public double calculateRssi(int key, int rssi) {
                LinkedList<Double> window = readings.get(key);
                if (window == null) {
                    window = new LinkedList<>();
                    readings.put(key, window);
                }
                window.addLast((double) rssi);
                while (window.size() > size) {
                    window.removeFirst();
                }
                double[] values = new double[window.size()];
                int i = 0;
                for (Double value : window) {
                    values[i++] = value;
                }
                return new Mean().evaluate(values);
            }

            @Override
            public void clear(int key) {
                readings.remove(key);
            }

            @Override
            public void clear() {
                readings.clear();
            }
        };
    }
}
