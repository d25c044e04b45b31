package com.dj.hotdisco;

final class Audio530510$17 implements ResolveListener {
	final Audio530510 _this;
	final AudioItem item;

	Audio530510$17(final Audio530510 _this, AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and year so
	 * values from an earlier track don't remain.
	 */
	@Override
	public final void onResolved(ResolvedTrack metadata) {
		_this.removeDialog(3);
		Audio530510.access$5300(_this);
		_this.trackInfoTitle = item.title;
		if (metadata != null) {
			_this.trackInfoArtist = metadata.artist;
			_this.trackInfoAlbum = metadata.album;
			_this.trackInfoYear = metadata.year;
		}
		else {
			_this.trackInfoArtist = "";
			_this.trackInfoAlbum = "";
			_this.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = item.description;

		Audio530510.access$5100(_this);

		_this.trackInfoShowing = true;
		Audio530510.access$5500(_this);
		_this.showDialog(2);
	}
}
