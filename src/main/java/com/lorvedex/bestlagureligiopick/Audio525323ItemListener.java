/*
 * Receives one item's metadata fetch outcome. A result goes with the audio item to the owner's
 * static showTrackInfo, and a bad-page or no-page error code stores the string argument in
 * lastHtml; other codes change nothing.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525323ItemListener implements MetadataLoadTask.FetchListener {
    final Audio525323 owner;
    final AudioItem audioItem;

    Audio525323ItemListener(Audio525323 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio525323.showTrackInfo(owner, audioItem, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        if (errorCode == MetadataLoadTask.ERROR_BAD_PAGE || errorCode == MetadataLoadTask.ERROR_NO_PAGE) {
            owner.lastHtml = msg;
        }
    }
}
