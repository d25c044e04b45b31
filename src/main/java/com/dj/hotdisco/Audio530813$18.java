package com.dj.hotdisco;

/**
 * Opens the info dialog with only the title and description, clearing any fields an earlier track
 * may have filled.
 */
final class  Audio530813$18
    implements Runnable
{
    
     Audio530813$18( Audio530813 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio530813.access$5300(outer);
        Audio530813.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio530813.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
    final Audio530813 outer;
    final AudioItem item;
}
