package com.veldefen.zodiac;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does the Wear companion host's part and no more: with the watch face running, opens
 * CompanionConfigActivity for the watch node, lets it load the watch's config, and writes the
 * screen to target/companion.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionStart {

    public static final String EXTRA_PEER_ID = "android.support.wearable.watchface.extra.PEER_ID";

    /** The host's part: the companion screen opened with the watch's node id, connected and loaded. */
    public static ActivityController<CompanionConfigActivity> startCompanion(String peerId) {
        Intent intent = new Intent("com.veldefen.zodiac.CONFIG_COMPANION");
        if (peerId != null) {
            intent.putExtra(EXTRA_PEER_ID, peerId);
        }
        ActivityController<CompanionConfigActivity> controller = Robolectric.buildActivity(CompanionConfigActivity.class, intent).setup();
        WatchFaceStart.settle();
        return controller;
    }

    @Test
    public void start() throws IOException {
        WatchFaceStart.startFace(320);
        CompanionConfigActivity activity = startCompanion("watch").get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/companion.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
