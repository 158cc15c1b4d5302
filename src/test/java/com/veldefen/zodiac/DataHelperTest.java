/*
 * Exercises DataHelper's preset store: adding configs, listing them with two optional filters,
 * reading one row by id, renaming and deleting it, and reopening to see what persisted. A second
 * test writes two presets, closes the helper, and builds ConfigList. It checks that each row shows
 * the preset's name and picks its ring icon from the preset type.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataHelperTest {

    @Test
    public void putGetListRenameDelete() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.putConfig("One", "cfgA", "custom preset", "", ""));
        // Same data and same type as the previous put: the three puts below give only two rows, so
        // this one renamed the first row instead of adding a new one.
        assertTrue(db.putConfig("One again", "cfgA", "custom preset", "", ""));
        assertTrue(db.putConfig("Two", "cfgB", "Default Preset", "1", null));
        List<String[]> all = db.getConfigs(null, null);
        assertEquals(2, all.size());
        // The list puts the row for "cfgB" first, so index 1 is the row written twice.
        assertEquals("Two", all.get(0)[1]);
        // Element 0 of each row is its id, which the calls below take.
        String id = all.get(1)[0];
        assertEquals("One again", db.getConfigData(id)[1]);
        assertEquals("cfgA", db.getConfigData(id)[2]);
        // A null fifth argument is read back as the string "null".
        assertEquals("null", db.getConfigData(all.get(0)[0])[5]);
        // The second filter matches the type column, and the first matches the value "1" from the
        // third put. With both filters set the list is empty.
        assertEquals(1, db.getConfigs(null, "custom preset").size());
        assertEquals("Two", db.getConfigs("1", null).get(0)[1]);
        assertEquals(0, db.getConfigs("1", "custom preset").size());
        db.renameConfig(id, "Renamed");
        assertEquals("Renamed", db.getConfigData(id)[1]);
        // Deletion takes the table and key column names and returns the number of rows removed.
        assertEquals(1, db.deleteRecord(id, "ZODIAC_DB", "id"));
        assertNull(db.getConfigData(id));
        db.close();
        // A new helper made after close still sees the remaining row, so the data lives in the
        // database file.
        assertEquals(1, new DataHelper(RuntimeEnvironment.getApplication()).getConfigs(null, null).size());
    }

    @Test
    public void presetListMarksDefaultPresets() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        db.putConfig("Stock", "cfgA", "Default Preset", "", "");
        db.putConfig("Mine", "cfgB", "custom preset", "", "");
        db.close();
        // setup() takes ConfigList through create, start and resume, so its list is filled.
        Activity list = Robolectric.buildActivity(ConfigList.class).setup().get();
        ListView rows = CompanionTestBase.find(list.getWindow().getDecorView(), ListView.class);
        // The icons expected in row order: a "Default Preset" row gets ring_def and a "custom
        // preset" row gets ring_cust.
        int[] icons = {R.drawable.ring_def, R.drawable.ring_cust};
        String[] names = {"Stock", "Mine"};
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter inflate a fresh row.
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.txtName)).getText().toString());
            ImageView icon = row.findViewById(R.id.imgActive);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
