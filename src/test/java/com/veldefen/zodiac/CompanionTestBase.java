/*
 * Base for companion screen tests. Before each test it clears the Wearable data layer and the
 * non-final statics of AlarmsHelper. It then starts a watch face and opens the companion screen
 * for the peer "watch", as CompanionStart does. Helpers read the watch's config item and engine
 * fields by reflection. They find views and click them or pick spinner entries, and they answer
 * dialogs. Every helper that acts on the screen settles the face afterwards, so a test's next
 * check sees the sent config already applied.
 */
package com.veldefen.zodiac;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The watch face running and the companion screen opened for it, as CompanionStart does. */
public abstract class CompanionTestBase {
    /**
     * The running face's engine, kept for the whole test. Each open() replaces controller and
     * activity.
     */
    protected CanvasWatchFaceService.Engine engine;
    protected ActivityController<CompanionConfigActivity> controller;
    protected CompanionConfigActivity activity;

    @Before
    public void openBoth() throws Exception {
        // Clears the data layer so that config items left by an earlier test in the same JVM do
        // not carry over.
        Wearable.reset();
        // Sets each non-final static of AlarmsHelper to null, so values cached by an earlier test
        // are not reused. Final statics are skipped.
        for (Field f : AlarmsHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        // 320 is the face size passed to the start helper, and the peer "watch" matches the node
        // in watch()'s URI.
        engine = WatchFaceStart.startFace(320);
        open("watch");
    }

    void open(String peerId) {
        controller = CompanionStart.startCompanion(peerId);
        activity = controller.get();
    }

    /** The config data item the watch keeps. */
    static DataMap watch() {
        Uri uri = Uri.parse("wear://watch/zodiac_face_config/watch_zod");
        // Reads the item with a null client and blocks on await until the result is there.
        DataItem item = Wearable.DataApi.getDataItem(null, uri).await().getDataItem();
        return DataMapItem.fromDataItem(item).getDataMap();
    }

    /** A field of the running engine, as its next frame reads it. */
    Object face(String name) throws Exception {
        // this$0 is the inner engine's reference to the service object that encloses it.
        Field outer = engine.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        // Looks first on the engine and then on the outer service, and returns the first match.
        // getDeclaredField only sees fields declared on that exact class, not on its superclasses.
        for (Object o : new Object[]{engine, outer.get(engine)}) {
            try {
                Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    <T extends View> T view(int id) {
        // The cast to T is unchecked, so asking for the wrong view type fails with a
        // ClassCastException at the caller.
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // Settling after the click lets any config message it sent be delivered and applied by the
        // face.
        WatchFaceStart.settle();
    }

    void select(int spinnerId, String entry) {
        Spinner spinner = view(spinnerId);
        // Compares the entry with each item by equals, so it only matches spinners whose items are
        // the strings shown.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Small steps, so the layout pass and its selection callback run at their time.
                for (int step = 0; step < 5; step++) {
                    // Five idles of 20 ms each advance the main looper by 100 ms in all.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                WatchFaceStart.settle();
                return;
            }
        }
        // Fails the test when no item equals the entry.
        throw new AssertionError(entry + " not in the spinner");
    }

    static AlertDialog dialog() {
        // Returns the most recently created AlertDialog, which may already be dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest prompt's text field and presses its OK. */
    static void answer(String text) {
        AlertDialog prompt = dialog();
        // A null text presses OK without typing. Otherwise the dialog's view must be an EditText.
        if (text != null) {
            ((android.widget.EditText) shadowOf(prompt).getView()).setText(text);
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchFaceStart.settle();
    }

    /**
     * A depth-first search that checks the root before its children, returns the first view of the
     * type, or null when none is found.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
