// Stand-in for the Wearable API's PutDataRequest: a path and the bytes to store there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String mPath;
    private final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
