package com.dj.hotdisco;

final class Audio530510$18 implements Runnable {
	final Audio530510 _this;
	final AudioItem item;

	Audio530510$18(final Audio530510 _this, AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		Audio530510.access$5300(_this);
		Audio530510.access$5500(_this);
		_this.trackInfoTitle = item.title;
		_this.trackInfoArtist = "";
		_this.trackInfoAlbum = "";
		_this.trackInfoYear = "";
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = item.description;

		Audio530510.access$5100(_this);

		_this.trackInfoShowing = true;
		_this.showDialog(2);
	}
}
