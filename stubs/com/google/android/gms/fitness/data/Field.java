// Stand-in for Google Fit's Field.
package com.google.android.gms.fitness.data;

/**
 * Only the steps field exists here.
 */
public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String mName;

    private Field(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
