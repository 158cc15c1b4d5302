// Stand-in for the Wearable API's DataItem: the bytes stored at a wear:// address.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
