package com.dj.hotdisco;

import android.widget.Toast;

final class  Audio530813$19
    implements Runnable
{
    
     Audio530813$19( Audio530813 audio)
    {
        outer = audio;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, com.dj.hotdisco.R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio530813 outer;
}
