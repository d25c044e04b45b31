package com.dj.hotdisco;

final class Audio530510$16 implements TrackLoader.TrackLoadListener {
	final Audio530510 _this;
	final AudioItem item;

	Audio530510$16(final Audio530510 _this, AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamInfo streamInfo) {
		Audio530510.access$3300(_this, item, streamInfo);
	}

	@Override
	public final void onTrackError(String html, int parsers) {
		// Only codes -3 and -1 store the HTML; other errors are dropped here.
		if (parsers == -3 || parsers == -1) {
			_this.lastBadHtml = html;
		}
	}
}
