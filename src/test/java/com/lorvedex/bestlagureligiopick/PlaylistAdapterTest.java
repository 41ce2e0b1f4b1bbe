package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.id = "Audio525315";
        expander.folder = "Audio525315/playlist_1";
        Playlist playlist = expander.addTracks(activity, R.array.Audio525315_track_files,
                R.array.Audio525315_track_titles, R.array.Audio525315_track_descriptions,
                R.array.Audio525315_track_types).build();
        playlist.setCurrentIndex(1);
        final List<String> events = new ArrayList<>();
        PlaylistAdapter.ItemClickListener clicks = new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        };
        PlaylistAdapter.ContextMenuListener menus = new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, clicks, menus, playlist, R.layout.audio_list_row_audio525315));
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();

        assertEquals(playlist.size(), recycler.getChildCount());
        View second = recycler.getChildAt(1);
        AudioItem item = playlist.getItem(1);
        assertEquals(item.title, ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(item.description, ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());

        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", events.toString());
    }
}
