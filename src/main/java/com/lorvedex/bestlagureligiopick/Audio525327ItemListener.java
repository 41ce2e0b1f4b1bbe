/*
 * Receives one item's metadata fetch outcome. A result is forwarded with the item to the owner's
 * static showTrackInfo; a bad-page or no-page error code stores the string argument in
 * lastBadHtml.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525327ItemListener implements MetadataLoadTask.FetchListener
{
	final Audio525327 owner;
	final AudioItem item;

	Audio525327ItemListener(Audio525327 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		Audio525327.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		if (responseCode == MetadataLoadTask.ERROR_BAD_PAGE || responseCode == MetadataLoadTask.ERROR_NO_PAGE)
			owner.lastBadHtml = html;
	}
}
