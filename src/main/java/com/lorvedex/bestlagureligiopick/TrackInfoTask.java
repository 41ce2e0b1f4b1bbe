package com.lorvedex.bestlagureligiopick;

import android.os.AsyncTask;

/**
 * The task behind the "Track info" dialog: the screens keep whichever of {@link MetadataLoadTask},
 * {@link AssetInfoTask} and {@link NetworkInfoTask} is running in one field of this type and cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
