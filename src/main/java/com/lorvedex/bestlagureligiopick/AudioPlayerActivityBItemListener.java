/*
 * Routes a metadata fetch for one item back to the activity: a result goes to showTrackInfo, and
 * only bad-page or no-page errors keep the returned HTML in lastBadHtml.
 */
package com.lorvedex.bestlagureligiopick;

final class AudioPlayerActivityBItemListener implements MetadataLoadTask.FetchListener {
	final AudioItem item;
	final Audio525315 activity;

	AudioPlayerActivityBItemListener(Audio525315 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		Audio525315.showTrackInfo(activity, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errCode) {
		if (errCode == MetadataLoadTask.ERROR_BAD_PAGE || errCode == MetadataLoadTask.ERROR_NO_PAGE) {
			activity.lastBadHtml = html;
		}
	}
}
