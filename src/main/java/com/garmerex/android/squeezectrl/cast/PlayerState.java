package com.garmerex.android.squeezectrl.cast;

/**
 * What the current player shows, kept up to date by ServerManager and read by the notification
 * and the cast and wear outputs. The cast screen sends genre as the player name, albumArtist
 * as the next song's title, and folder or sourceName as its audio info (format, replay gain).
 */
public final class PlayerState {
    public int displayMode = DisplayMode.MODE_ONE;
    public String track = "", artist = "", album, folder, sourceName, genre, albumArtist;
    public double durationSeconds, progressSeconds;
    public boolean playing, loading;
    public long trackCount;
    /**
     * Drawable id of the plain background colour; 0 uses the art of sourceTag.
     */
    public int defaultColor;
    public int alpha = 255;
    public String sourceTag;
    public Object smallCover, displayIcon, thumbnailCover, mediumCoverSecond;
    /**
     * Id of the player app on this device while it is the current player, else null.
     */
    public String internalPlayer;
}
