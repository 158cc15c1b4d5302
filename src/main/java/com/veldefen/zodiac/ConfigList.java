/*
 * Reads the preset rows once when the screen is created and shows them in a plain ListView. A tap
 * returns that row's id to the caller and closes the screen.
 */
package com.veldefen.zodiac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * The saved presets. Picking one returns RESULT_OK with the row's id in the "cid" extra, which
 * CompanionConfigActivity applies.
 */
public class ConfigList extends Activity {

    /**
     * Kept in a field so the click listener indexes the same rows the adapter was built from.
     * Element 0 of each row is its id.
     */
    private List<String[]> configs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataHelper mdh = new DataHelper(getApplicationContext());
        configs = mdh.getConfigs(null, null);
        // The helper is closed as soon as the rows are read. The list itself stays in the field
        // for the life of the screen.
        mdh.close();

        ListView list = new ListView(this);
        list.setAdapter(new ConfigListAdapter(this, configs));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent data = new Intent();
                // pos indexes the list directly, so row order in the adapter must match the order
                // getConfigs returned.
                data.putExtra("cid", configs.get(pos)[0]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }
}
