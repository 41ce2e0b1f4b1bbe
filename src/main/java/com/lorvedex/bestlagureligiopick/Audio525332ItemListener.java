/*
 * FetchListener bound to one Audio525332 and one AudioItem, which hands a fetched ShoutcastInfo to
 * Audio525332.showTrackInfo with that item.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525332ItemListener implements MetadataLoadTask.FetchListener 
{
	final Audio525332 audio;
	final AudioItem item;

	Audio525332ItemListener(Audio525332 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) 
	{
		Audio525332.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String html, int status) 
	{
		// Only the bad-page and no-page statuses keep the string in lastBadHtml; others are
		// ignored.
		if (status == MetadataLoadTask.ERROR_BAD_PAGE || status == MetadataLoadTask.ERROR_NO_PAGE)
		{
			audio.lastBadHtml = html;
		}
	}
}
