package com.lorralio.najatatabo;

final class Audio573051$18 implements Runnable {

    final Audio573051 activity;

    final AudioItem item;

    Audio573051$18(Audio573051 audio573051, AudioItem audioItem) {
        this.activity = audio573051;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.buildTrackInfoText();
        this.activity.showingTrackInfo = true;
        // State is saved once the fields and showingTrackInfo are set, as the info callback does.
        this.activity.saveTrackInfoState();
        this.activity.showDialog(2);
    }
}
