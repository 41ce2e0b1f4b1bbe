/*
 * FetchListener bound to one Audio525329 and one AudioItem, which hands a fetched ShoutcastInfo to
 * Audio525329.showTrackInfo together with that item.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525329ItemListener implements MetadataLoadTask.FetchListener
{
    final Audio525329 outer;
    final AudioItem  item;
    
    Audio525329ItemListener(Audio525329 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only the bad-page and no-page codes store the message on the activity; any other error
        // code is ignored.
        if(code == MetadataLoadTask.ERROR_BAD_PAGE || code == MetadataLoadTask.ERROR_NO_PAGE)
            outer.lastErrorMessage = message;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio525329.showTrackInfo(outer, item, shoutcastInfo);
    }
}
