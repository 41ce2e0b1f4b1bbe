/*
 * Shows one row per SCREENS entry and opens that entry's activity when a row is tapped. onCreate
 * turns column 0 of each entry into row text, and onListItemClick reads column 1 of the entry at
 * the tapped position, so the adapter's row order must match the order of SCREENS.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the one tapped. The screens return here with Up
 * (R.array.activity_000_classes names this class).
 */
public class MainActivity extends ListActivity {
    /** The playlist screens, one line each: its title, its activity. */
    private static final Object[][] SCREENS = {
            {R.string.Audio525314_activity_title, Audio525314.class},
            {R.string.Audio525315_activity_title, Audio525315.class},
            {R.string.Audio525316_activity_title, Audio525316.class},
            {R.string.Audio525317_activity_title, Audio525317.class},
            {R.string.Audio525319_activity_title, Audio525319.class},
            {R.string.Audio525320_activity_title, Audio525320.class},
            {R.string.Audio525321_activity_title, Audio525321.class},
            {R.string.Audio525322_activity_title, Audio525322.class},
            {R.string.Audio525323_activity_title, Audio525323.class},
            {R.string.Audio525324_activity_title, Audio525324.class},
            {R.string.Audio525327_activity_title, Audio525327.class},
            {R.string.Audio525328_activity_title, Audio525328.class},
            {R.string.Audio525329_activity_title, Audio525329.class},
            {R.string.Audio525330_activity_title, Audio525330.class},
            {R.string.Audio525332_activity_title, Audio525332.class},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Column 0 must hold a string resource id boxed as Integer, or this cast fails when
            // the screen opens.
            titles[i] = getString((Integer) SCREENS[i][0]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position is used directly as a SCREENS index, e.g. the third row (position 2)
        // opens Audio525316; column 1 must be an activity class.
        startActivity(new Intent(this, (Class<?>) SCREENS[position][1]));
    }
}
