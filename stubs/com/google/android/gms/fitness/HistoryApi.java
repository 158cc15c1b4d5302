// Stand-in for Google Fit's HistoryApi: an in-process history of data points.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps inserted points in this process and ignores the client, and every call reports success.
 * Unlike the library's Fit history, readDailyTotal adds up only the steps field, whatever data
 * type is asked for.
 */
public class HistoryApi {
    private final List<DataPoint> mHistory = new ArrayList<>();

    HistoryApi() {
    }

    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        mHistory.addAll(dataSet.getDataPoints());
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The sum of the type's points that end today, as one point in the total. */
    public synchronized PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(System.currentTimeMillis());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        int steps = 0;
        for (DataPoint point : mHistory) {
            long end = point.getEndTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == dataType && end >= midnight.getTimeInMillis() && end <= now) {
                steps += point.getValue(Field.FIELD_STEPS).asInt();
            }
        }
        DataSet total = DataSet.create(dataType);
        DataPoint sum = total.createDataPoint().setTimeInterval(midnight.getTimeInMillis(), now, TimeUnit.MILLISECONDS);
        sum.getValue(Field.FIELD_STEPS).setInt(steps);
        total.add(sum);
        return new PendingResult<>(new DailyTotalResult(Status.SUCCESS, total));
    }
}
