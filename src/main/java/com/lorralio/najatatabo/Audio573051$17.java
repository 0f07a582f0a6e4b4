package com.lorralio.najatatabo;

final class Audio573051$17 implements TrackInfoCallback {

    final Audio573051 activity;

    final AudioItem item;

    Audio573051$17(Audio573051 audio573051, AudioItem audioItem) {
        this.activity = audio573051;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed and the lookup stopped before the result dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // With no info the fields are cleared to empty strings rather than keeping an earlier
        // track's values.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.buildTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.saveTrackInfoState();
        this.activity.showDialog(2);
    }
}
