// Stand-in for the Wearable API's Node: one of the two paired devices.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
