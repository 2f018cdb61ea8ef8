/*
 * Holds one queued song's data for the download service: the constructor's fields never change,
 * while ticket, downloadId and rowId are filled in and changed afterwards.
 */
package com.garmerex.android.squeezectrl.download;

/**
 * One song to download: where it comes from (url, with the basic auth of the server), where it
 * goes (the server's directory path and file name under the Music folder), its tags and cover.
 */
final class DownloadItem {
    final String filename, title, artist, album, genre, artworkUrl, type, url, path, basicAuth;
    final float duration;
    /**
     * The cover is fetched for a file without a picture.
     */
    final boolean downloadArt;
    /**
     * Row id given by DownloadDatabase.addDownload; -1 when the song was already queued.
     */
    long ticket = -1;
    /**
     * The system DownloadManager's id of the running download; -1 for none.
     */
    long downloadId = -1;
    /**
     * The downloads table's _id of this song, -1 until it is assigned; the service writes every
     * state change to the row with this id.
     */
    long rowId = -1;

    DownloadItem(String filename, String title, String artist, String album, String genre, float duration,
                 String artworkUrl, String type, String url, String path, String basicAuth) {
        this.filename = filename;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.duration = duration;
        this.artworkUrl = artworkUrl;
        this.type = type;
        this.url = url;
        this.path = path;
        this.basicAuth = basicAuth;
        // Derived, not passed: true whenever an artwork URL is given.
        this.downloadArt = artworkUrl != null;
    }
}
