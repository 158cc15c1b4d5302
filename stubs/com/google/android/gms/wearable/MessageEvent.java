// Stand-in for the Wearable API's MessageEvent: a message delivered to a listener service.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();

    int getRequestId();
}
