package com.dj.hotdisco;

final class  Audio530813$17
    implements ResolveListener
{
    
     Audio530813$17( Audio530813 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResolved(ResolvedTrack resolvedtrack)
    {
        outer.removeDialog(3);
        Audio530813.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set empty so no values
        // from an earlier track remain.
        if(resolvedtrack != null)
        {
            outer.infoArtist = resolvedtrack.artist;
            outer.infoAlbum = resolvedtrack.album;
            outer.infoYear = resolvedtrack.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio530813.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio530813.access$5500(outer);
        outer.showDialog(2);
    }
    
    final Audio530813 outer;
    final AudioItem item;
}
