// Stand-in for the Wearable API's DataEventBuffer: the events handed to a DataListener.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = events;
    }

    public int getCount() {
        return mEvents.size();
    }

    public DataEvent get(int index) {
        return mEvents.get(index);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /**
     * Frees nothing here; in the library, events can't be read after release.
     */
    public void release() {
    }

    public void close() {
        release();
    }
}
