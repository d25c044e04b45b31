package com.dj.hotdisco;

/**
 * Passes each track result back to the outer activity, paired with the item this listener was
 * created for.
 */
final class  Audio530813$16
    implements MetadataTask.TrackListener
{
    
     Audio530813$16( Audio530813 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackResult trackresult)
    {
        Audio530813.access$3300(outer, item, trackresult);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL in lastBadUrl; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBadUrl = s;
            return;
        }
    }
    
    final Audio530813 outer;
    final AudioItem item;
}
