/*
 * Receives one item's metadata fetch outcome. A result goes with the item to the owner's static
 * showTrackInfo, and a bad-page or no-page error code stores the string argument in lastBadHtml;
 * any other code changes nothing.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525328ItemListener implements MetadataLoadTask.FetchListener {

    private final AudioItem item;
    final Audio525328 owner;


    Audio525328ItemListener(Audio525328 activity, AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio525328.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // For these two error codes the received text is kept
        if (code == MetadataLoadTask.ERROR_BAD_PAGE || code == MetadataLoadTask.ERROR_NO_PAGE) {
            owner.lastBadHtml = uri;
        }
    }
}
