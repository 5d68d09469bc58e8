/*
 * Lists the six audio screens by title and opens the tapped one. SCREENS and TITLES are parallel
 * arrays, so a list position indexes both.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] SCREENS = {Audio282540.class, Audio282546.class, Audio282554.class,
            Audio282559.class, Audio282563.class, Audio282566.class};
    static final int[] TITLES = {R.string.Audio282540_activity_title, R.string.Audio282546_activity_title,
            R.string.Audio282554_activity_title, R.string.Audio282559_activity_title,
            R.string.Audio282563_activity_title, R.string.Audio282566_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        // The titles are looked up in the same order as TITLES, so list row i belongs to
        // SCREENS[i].
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new screen needs an entry at the same position in both arrays; a TITLES longer than
        // SCREENS would let a tap index past SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
