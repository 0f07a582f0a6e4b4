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
        // Only an HTML page records its URL in lastBadHtml; a followed playlist entry is ignored.
        if (reason == StreamResolver.REASON_HTML_ENTRY || reason == StreamResolver.REASON_HTML) {
            this.activity.lastBadHtml = resolvedUrl;
        }
    }
}
