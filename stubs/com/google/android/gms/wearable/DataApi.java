// Stand-in for the Wearable API's DataApi.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DataApi {
    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    /**
     * The library's addListener and removeListener answer with Status; these answer with the wider
     * Result.
     */
    PendingResult<Result> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Result> removeListener(GoogleApiClient client, DataListener listener);

    PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri);

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);
}
