/*
 * Checks the data binding classes under Robolectric. The first test binds the list item layout by
 * hand: it sets a TrackViewModel and a Track, applies them with executePendingBindings, and checks
 * the text, the title's visibility and the click that passes the bound track. The second test
 * inflates through DataBindingUtil, getting list_item and music_player bindings, then sets the
 * player's view stub layout, inflates it and checks that the stub proxy and the coordinator layout
 * both hold the controls.
 */
package com.lorvedex.bestlagureligiopick.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.databinding.DataBindingUtil;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import com.lorvedex.bestlagureligiopick.R;
import com.lorvedex.bestlagureligiopick.Track;
import com.lorvedex.bestlagureligiopick.TrackViewModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListItemBindingTest {

    @Test
    public void showsTheViewModelAndPassesRootClicksWithTheBoundTrack() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_item, null);
        // The binding is built directly over an inflated view, with no binding component.
        ListItemBinding binding = new ListItemBinding(null, view);
        TrackViewModel viewModel = new TrackViewModel("Title", "Subtitle");
        // A two-slot array lets the lambda record the clicked view and track it was handed.
        final Object[] clicked = new Object[2];
        viewModel.itemClickListener = (clickedView, track) -> {
            clicked[0] = clickedView;
            clicked[1] = track;
        };
        Track track = new Track();
        binding.setVariable(9, viewModel);
        binding.setVariable(49, track);
        // Bindings are applied only on executePendingBindings, so the views are checked after it.
        binding.executePendingBindings();

        assertEquals("Title", binding.titleView.getText().toString());
        assertEquals(View.VISIBLE, binding.titleView.getVisibility());
        assertEquals("Subtitle", binding.subtitleView.getText().toString());
        // Clicking the root calls the view model's listener with the root view and the track bound
        // in the same binding.
        binding.rootLayout.performClick();
        assertSame(binding.rootLayout, clicked[0]);
        assertSame(track, clicked[1]);

        // An empty title hides the title view (GONE) while the subtitle still updates.
        binding.setVariable(9, new TrackViewModel("", "Other"));
        binding.executePendingBindings();

        assertEquals(View.GONE, binding.titleView.getVisibility());
        assertEquals("Other", binding.subtitleView.getText().toString());
    }

    @Test
    public void dataBindingUtilMakesTheAppsBindingsAndABindingsStubInflatesTheControls() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // DataBindingUtil returns the app's generated binding class for the layout.
        ListItemBinding item = DataBindingUtil.inflate(inflater, R.layout.list_item, null, false);
        item.setVariable(9, new TrackViewModel("Title", "Subtitle"));
        item.executePendingBindings();
        assertEquals("Title", item.titleView.getText().toString());

        MusicPlayerBinding player = DataBindingUtil.inflate(inflater, R.layout.music_player, null, false);
        // The stub's layout must be set before inflate; afterwards the proxy's getRoot returns the
        // inflated view, which also sits in the coordinator layout under music_controls.
        player.musicControlsStub.getViewStub().setLayoutResource(R.layout.music_controls);
        View controls = player.musicControlsStub.getViewStub().inflate();
        assertSame(controls, player.musicControlsStub.getRoot());
        assertSame(controls, player.coordinatorLayout.findViewById(R.id.music_controls));
        assertNotNull(controls.findViewById(R.id.play));
    }
}
