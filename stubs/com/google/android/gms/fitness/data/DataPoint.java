// Stand-in for Google Fit's DataPoint: values of a data type over a time interval.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * setTimeInterval keeps only the end time here, dropping the start time that the library's point
 * also stores.
 */
public final class DataPoint {
    private final DataType mDataType;
    private final Map<Field, Value> mValues = new HashMap<>();
    private long mEndMillis;

    DataPoint(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        mEndMillis = timeUnit.toMillis(endTime);
        return this;
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value value = mValues.get(field);
        if (value == null) {
            value = new Value();
            mValues.put(field, value);
        }
        return value;
    }
}
