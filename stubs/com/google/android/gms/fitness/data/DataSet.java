// Stand-in for Google Fit's DataSet: data points of one data type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Built from a data type alone, where the library's create takes a DataSource.
 */
public final class DataSet {
    private final DataType mDataType;
    private final List<DataPoint> mPoints = new ArrayList<>();

    private DataSet(DataType dataType) {
        mDataType = dataType;
    }

    public static DataSet create(DataType dataType) {
        return new DataSet(dataType);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataType);
    }

    public void add(DataPoint dataPoint) {
        mPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(mPoints);
    }

    public boolean isEmpty() {
        return mPoints.isEmpty();
    }
}
