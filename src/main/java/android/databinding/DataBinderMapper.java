package android.databinding;

import android.view.View;

import com.lorvedex.bestlagureligiopick.R;
import com.lorvedex.bestlagureligiopick.databinding.ListItemBinding;
import com.lorvedex.bestlagureligiopick.databinding.MusicPlayerBinding;
import com.lorvedex.bestlagureligiopick.databinding.MusicPlayerLandscapeBinding;
import com.lorvedex.bestlagureligiopick.databinding.TrackItemBinding;

/**
 * The mapper class the data-binding compiler generates into every app that uses data binding (the library aar does
 * not ship it). ViewDataBinding reads TARGET_MIN_SDK (the app's minSdkVersion) to choose how it tags root views;
 * DataBindingUtil (inflate, bind, and ViewStubProxy's inflated stubs) asks it for the binding of a layout.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;

    /** The app's binding of {@code layoutId} over {@code view}; null for a layout that has no binding. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.list_item:
                return new ListItemBinding(bindingComponent, view);
            case R.layout.track_item:
                return new TrackItemBinding(bindingComponent, view);
            case R.layout.music_player:
                return new MusicPlayerBinding(bindingComponent, view);
            case R.layout.music_player_landscape:
                return new MusicPlayerLandscapeBinding(bindingComponent, view);
            default:
                return null;
        }
    }

    /** The layout whose root carries {@code tag}; 0 for a tag of no binding layout. */
    int getLayoutId(String tag) {
        switch (tag) {
            case "layout/list_item_0":
                return R.layout.list_item;
            case "layout/track_item_0":
                return R.layout.track_item;
            case "layout/music_player_0":
                return R.layout.music_player;
            case "layout/music_player_landscape_0":
                return R.layout.music_player_landscape;
            default:
                return 0;
        }
    }
}
