/*
 * Runnable that shows track info for an Audio154857 screen using only the item's title and
 * description, with every metadata field blank.
 */
package com.mivorio.dev629509.app623843;

final class AudioTrackLoadTask implements Runnable {
    final Audio154857 owner;
    final AudioItem item;

    AudioTrackLoadTask(Audio154857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio154857.clearLoadingState(this.owner);
        // prepareTrackInfo runs before the fields are filled here, whereas the metadata callback
        // calls it after updating the views.
        Audio154857.prepareTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio154857.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
