/*
 * A single mutable holder of public fields, with no locking or listeners: writers set fields and
 * readers pull them when they redraw. track and artist start as empty strings, not null, so
 * readers can use them at once, while the other strings start null.
 */
package com.garmerex.android.squeezectrl.cast;

/**
 * What the current player shows, kept up to date by ServerManager and read by the notification
 * and the cast and wear outputs. The cast screen also shows the player name, the next song's
 * title and artwork, and formatInfo or replayGainInfo as its audio info.
 */
public final class PlayerState {
    public int displayMode = DisplayMode.PLAYER;
    public String track = "", artist = "", album, formatInfo, replayGainInfo, playerName, nextTitle;
    public double durationSeconds, progressSeconds;
    public boolean playing, artworkNeedsLogin;
    public long trackCount;
    /**
     * Drawable id of the plain background colour; 0 uses the picture at backgroundUri.
     */
    public int backgroundDrawable;
    /**
     * Starts at 255, and the background colour and picture fields start as 0 and null.
     */
    public int alpha = 255;
    public String backgroundUri;
    public Object smallCover, displayIcon, thumbnailCover, nextArtwork;
    /**
     * Id of the player app on this device while it is the current player, else null.
     */
    public String internalPlayer;
}
