/*
 * Receives one item's metadata fetch outcome. A result is forwarded with the item to the owner's
 * static showTrackInfo; only a bad-page or no-page error code stores the string argument in the
 * owner's lastHtml.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525324ItemListener implements MetadataLoadTask.FetchListener {
    private final Audio525324 outer;
    private final AudioItem itemToCheck;

    Audio525324ItemListener(Audio525324 activity, AudioItem item) {
        outer = activity;
        itemToCheck = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if ((errorCode == MetadataLoadTask.ERROR_BAD_PAGE) || (errorCode == MetadataLoadTask.ERROR_NO_PAGE))
            outer.lastHtml = errorMessage;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio525324.showTrackInfo(outer, this.itemToCheck, shoutcastInfo);
    }
}
