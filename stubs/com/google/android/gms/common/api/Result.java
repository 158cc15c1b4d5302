// Stand-in for Google Play Services' Result: anything a call answers with.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
