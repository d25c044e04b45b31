package com.dj.hotdisco;

import android.widget.Toast;

final class Audio530510$19 implements Runnable {
	final Audio530510 _this;

	Audio530510$19(final Audio530510 _this) {
		this._this = _this;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast; dialog 2 is not shown.
		_this.removeDialog(3);
		Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
