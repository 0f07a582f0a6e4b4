package com.lorralio.najatatabo;

final class Audio573051$16 implements StreamResolver.Listener {

    final Audio573051 activity;

    final AudioItem item;

    Audio573051$16(Audio573051 audio573051, AudioItem audioItem) {
        this.activity = audio573051;
        this.item = audioItem;
    }

    @Override
    public final void onItemResolved(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onPathChanged(String resolvedUrl, int reason) {
        // Only reasons -1 and -3 record the resolved URL in lastBadHtml; other path changes are
        // ignored.
        if (reason == -3 || reason == -1) {
            this.activity.lastBadHtml = resolvedUrl;
        }
    }
}
