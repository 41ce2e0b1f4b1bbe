/*
 * Receives one item's metadata fetch outcome. A result goes with the item to the owner's static
 * showTrackInfo; a bad-page or no-page error code stores the string argument in lastFailedHtml,
 * and other codes are ignored.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525322ItemListener implements MetadataLoadTask.FetchListener
{
	final Audio525322 outer;
	final AudioItem item;
	
	Audio525322ItemListener(Audio525322 activity, AudioItem currentAudioItem)
	{
		this.outer = activity;
		this.item = currentAudioItem;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo result)
	{
		Audio525322.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		if (statusCode == MetadataLoadTask.ERROR_BAD_PAGE 
			|| statusCode == MetadataLoadTask.ERROR_NO_PAGE)
		{
			outer.lastFailedHtml = html;
		}
	}
}
