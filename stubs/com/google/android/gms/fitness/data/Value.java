// Stand-in for Google Fit's Value: one field's value in a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private int mValue;

    Value() {
    }

    public int asInt() {
        return mValue;
    }

    public void setInt(int value) {
        mValue = value;
    }
}
