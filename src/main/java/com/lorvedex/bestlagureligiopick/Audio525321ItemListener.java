/*
 * Receives one item's metadata fetch outcome. A result is forwarded with the item to the owner's
 * static showTrackInfo; only a bad-page or no-page error code stores the string argument in
 * lastBadHtml.
 */
package com.lorvedex.bestlagureligiopick;

final class Audio525321ItemListener implements MetadataLoadTask.FetchListener {
    private final AudioItem item;

    Audio525321ItemListener(Audio525321 service, AudioItem item) {
        owner = service;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {Audio525321.showTrackInfo(owner, item, result);    }

    @Override
    public final void onError(String html, int type) {
        if(type == MetadataLoadTask.ERROR_BAD_PAGE || type == MetadataLoadTask.ERROR_NO_PAGE) {
            owner.lastBadHtml = html;
        }
    }

    private final Audio525321 owner;
}
