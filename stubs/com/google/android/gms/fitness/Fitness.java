// Stand-in for Google Fit (a sign-in cloud service that can't be reached here): its history is
// kept in this process. The step data points recorded into it stay, and the daily total sums
// today's.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
