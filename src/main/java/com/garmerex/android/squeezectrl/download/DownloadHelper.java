package com.garmerex.android.squeezectrl.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.garmerex.android.audio.Mp3Parser;
import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Helper class for the DownloadService. Contains various utility functions.
 */
final class DownloadHelper {

    /**
     * Create a {@link android.app.DownloadManager.Request} to download an image (cover art) file.
     *
     * @param mediaDir destination path where the file should be saved
     * @param dlItem   the DownloadItem to download the cover for
     * @return a new DownloadManager.Request
     */
    static DownloadManager.Request createDownloadRequest(final File mediaDir, final DownloadItem dlItem) {

        // The cover download shows no notification and is kept out of the Downloads UI, so it runs
        // unseen next to the media download.
        Uri imageUri = Uri.parse(dlItem.artworkUrl);
        DownloadManager.Request dlRequest = new DownloadManager.Request(imageUri);
        dlRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The header is added only when basicAuth has non-blank text. The stored value ends in the
        // newline of its Base64 line, which a header value can't hold, so it is trimmed.
        if (dlItem.basicAuth != null && !dlItem.basicAuth.trim().isEmpty()) {
            String auth = "Basic " + dlItem.basicAuth.trim();
            dlRequest.addRequestHeader("Authorization", auth);
        }
        dlRequest.setVisibleInDownloadsUi(false);

        // The millisecond suffix keeps repeated cover downloads for one title from colliding,
        // giving names like "title_<millis>.jpg".
        Uri destUri = Uri.fromFile(mediaDir).buildUpon().appendPath(dlItem.title + "_" + System.currentTimeMillis() + ".jpg").build();
        dlRequest.setDestinationUri(destUri);

        return dlRequest;
    }

    /**
     * Names the playlist "Downloaded " plus the current short date and medium time. Returns null
     * if the insert throws (only logged) or the provider returns no URI.
     */
    static Uri createPlaylist(final ContentResolver contentResolver) {

        String playListName = "Downloaded " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());

        ContentValues cv = new ContentValues();
        cv.put(android.provider.MediaStore.Audio.PlaylistsColumns.NAME, playListName);

        Uri playListUri = null;
        try {
            playListUri = contentResolver
                    .insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);

        } catch (Exception e) {
            Log.e("DownloadServiceHelper", "Error creating playlist", e);
        }

        return playListUri;
    }

    /**
     * Appends at the end: play order is the current member count, so a playlist already holding 3
     * entries gives the new song play order 3. With a null cursor the count stays 0.
     */
    static void addToPlaylist(final ContentResolver contentResolver, final Uri playlistUri, final long songId) {

        int trackCount = 0;
        Cursor cursor = contentResolver.query(playlistUri,
                new String[]{"count(*)"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            trackCount = cursor.getInt(0);
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put(android.provider.MediaStore.Audio.Playlists.Members.PLAY_ORDER, trackCount);
        cv.put(android.provider.MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);

        contentResolver.insert(playlistUri, cv);
    }


    /**
     * Set the album art for a download.
     *
     * @param ctx             a context
     * @param downloadManager {@link android.app.DownloadManager} instance
     * @param downloadId      the download id of the album art image
     * @param mediaFile       the media file for which the album art is being retrieved
     */
    static void setAlbumArt(Context ctx, DownloadManager downloadManager, final Id3Tags audioFileWriter, long downloadId, File mediaFile) {

        // These early returns happen before the try, so the image is deleted only once reading has
        // begun.
        if (!mediaFile.exists()) return;

        Uri artFileUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (artFileUri == null) return;

        String artFilePath = SqueezeUtils.getFilePathFromUri(ctx, artFileUri);
        if (artFilePath == null) return;

        File artFile = new File(artFilePath);
        if (!artFile.exists()) return;

        try {
            ByteArrayOutputStream artBuffer = new ByteArrayOutputStream();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(artFile);
                byte[] b = new byte[1024];
                int offset = 0;
                int bytesRead = 0;
                // Reads until read returns -1. The offset stays 0, so each chunk fills b from its
                // start.
                while ((bytesRead = fis.read(b, offset, b.length)) >= 0) {
                    artBuffer.write(b, 0, bytesRead);
                }
            } catch (FileNotFoundException e) {
                Log.w("DownloadService", "Album art image file not found", e);
            } catch (IOException e) {
                Log.w("DownloadService", "Error reading album art", e);
            } finally {
                if (fis != null) try {
                    fis.close();
                } catch (IOException e) {
                    Log.w("DownloadService", "Error reading album art", e);
                }
            }

            // An empty buffer, from a failed read or a zero-byte image, skips tagging entirely.
            if (artBuffer.size() > 0) {
                try {
                    Id3Tags.Song audioFile = Id3Tags.read(mediaFile);
                    if (audioFile != null) {
                        Map<String, Object> standardArtwork = new HashMap<>();
                        Vector<Id3Tags.Picture> pictures = new Vector<>();
                        pictures.add(new Id3Tags.Picture(artBuffer.toByteArray(), "image/jpg", "", 3));
                        standardArtwork.put("pictures", pictures);
                        audioFileWriter.write(mediaFile, audioFile, standardArtwork);

                        try {
                            // A rescan lets the media store see the changed file. Scan failures
                            // are only logged and do not abort.
                            MediaScannerConnection.scanFile(ctx, new String[]{mediaFile.getAbsolutePath()}, AUDIO_MIME_TYPES, null);
                        } catch (Exception e) {
                            Log.e("DownloadServiceHelper", "", e);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DownloadService", "Error setting album art", e);
                }
            }
        } finally {
            // Deletes the downloaded image whether or not tagging succeeded.
            artFile.delete();
        }
    }


    /**
     * Supported mime types for use by {@code android.media.MediaScannerConnection#scanFile}.
     */
    static final String[] AUDIO_MIME_TYPES = new String[] {"audio/*"};


    /**
     * Write missing tags (title, artist, album, genre, duration) to a downloaded audio file.
     *
     * @param mediaFile media file that was just downloaded
     * @return <tt>true</tt> if the downloaded item wants album art and the media file has none,
     *         <tt>false</tt> otherwise
     */
    static boolean writeTags(final Id3Tags audioFileWriter, final DownloadItem dlItem, final File mediaFile) throws IOException, Id3Tags.WriteException {
        // Only fields missing from the existing tag are filled. Genre and duration also need a
        // value in dlItem. The file is rewritten only if at least one field was added. Returns
        // false when the file could not be read as audio.
        boolean fetchArt = false;
        Id3Tags.Song audioFile = Id3Tags.read(mediaFile);
        if (audioFile != null) {
            boolean rewrite = false;
            Map<String, Object> tag = audioFile.tags;
            Map<String, Object> standardTag = new HashMap<>();

            if (tag.get("title") == null) {
                standardTag.put("title", dlItem.title);
                rewrite = true;
            }
            if (tag.get("artist") == null) {
                standardTag.put("artist", dlItem.artist);
                rewrite = true;
            }
            if (tag.get("album") == null) {
                standardTag.put("album", dlItem.album);
                rewrite = true;
            }
            if (tag.get("genre") == null) {
                if (dlItem.genre != null) {
                    standardTag.put("genre", dlItem.genre);
                    rewrite = true;
                }
            }
            if (tag.get("duration_seconds") == null) {
                if (dlItem.duration > 0) {
                    // Stored in whole seconds, e.g. 215.6 becomes 216.
                    standardTag.put("duration_seconds", Math.round(dlItem.duration));
                    rewrite = true;
                }
            }

            if (rewrite) {
                audioFileWriter.write(mediaFile, audioFile, standardTag);
            }

            // Art is requested only when the item wants it and the existing tag holds no pictures.
            if (dlItem.downloadArt) {
                Vector artwork = (Vector) tag.get("pictures");
                if (artwork == null) {
                    artwork = new Vector<>();
                }
                if (artwork == null || artwork.size() == 0) {
                    fetchArt = true;
                }
            }
        }

        return fetchArt;
    }


    /**
     * Write a Xing header to a media file. This enables the MediaPlayer to determine the output
     * size of mp3 files.
     *
     * @param mediaFile mp3 media file to write the Xing header for
     */
    static void writeXingHeader(final File mediaFile) {

        // Copies the file to a temp file laid out as: ID3v2 tag, reserved Xing frame, all audio
        // frames, ID3v1 tag. The temp file then replaces the original. If the first frame already
        // carries a Xing header, the loop stops before any temp file exists and the original is
        // left as is.
        boolean written = false;
        FileChannel outChannel = null;
        FileOutputStream fos = null;
        File tmpFile = null;
        BufferedInputStream fis = null;
        try {
            int bitrate = 0;
            fis = new BufferedInputStream(new FileInputStream(mediaFile));
            Mp3Parser mp3Reader = new Mp3Parser(fis);
            ByteBuffer mp3FrameBuf = ByteBuffer.allocate(2881);         // theoretical maximum size of a Layer III frame
            int totalFrames = 0;
            long xingPos = 0L;
            boolean variableBitRate = false;
            ByteBuffer xingHeader = null;
            ByteBuffer idv3Frame = null;

            while (true) {
                // take the frame the reader still holds, or read the next one
                mp3FrameBuf.clear();
                int frameLength = -1;
                // A positive firstFrameSize is a frame already held in mp3Reader.frame. 0 means
                // read the next one, and a negative value ends the loop.
                int pending = mp3Reader.firstFrameSize;
                if (pending >= 0) {
                    if (pending == 0 && (pending = mp3Reader.readFrame()) < 0) {
                        mp3Reader.firstFrameSize = -1;       // end of stream
                    } else {
                        frameLength = pending;
                        mp3FrameBuf.put(mp3Reader.frame, 0, frameLength);
                        mp3Reader.firstFrameSize = 0;
                    }
                }
                mp3FrameBuf.flip();

                if (frameLength == 0)
                    continue;
                if (frameLength < 0)
                    break;

                // The first frame fixes the reference bitrate and the Xing frame size, which
                // equals that frame's length.
                if (totalFrames == 0) {
                    if (mp3Reader.xingData != null) {
                        // xing header already exists
                        break;
                    }
                    bitrate = mp3Reader.header.bitrate;
                    xingHeader = ByteBuffer.allocate(mp3FrameBuf.limit()).order(ByteOrder.BIG_ENDIAN);
                    xingHeader.clear();         // clear here to allow determining xing header size from buffer
                    // The temp file is created in the same directory so the final rename stays
                    // within one filesystem.
                    tmpFile = File.createTempFile(mediaFile.getName(), ".tmp", mediaFile.getParentFile());
                    fos = new FileOutputStream(tmpFile);
                    outChannel = fos.getChannel();

                    idv3Frame = mp3Reader.id3v2Tag == null ? null : ByteBuffer.wrap(mp3Reader.id3v2Tag);
                    if (idv3Frame != null) {
                        outChannel.write(idv3Frame);
                    }

                    xingPos = outChannel.position();            // store position for later overwriting the xing header
                    outChannel.write(xingHeader);               // dummy xing frame to reserve space
                    xingHeader.clear();
                    xingHeader.put(mp3FrameBuf.array(), 0, 4);  // copy the 4-byte mpeg audio frame header
                    xingHeader.position(mp3Reader.getSideInfoSize() + 4);  // Xing data starts after the frame header and side information
                }

                // Any frame whose bitrate differs from the first marks the stream as variable,
                // which selects "Xing" over "Info".
                variableBitRate = variableBitRate || mp3Reader.header.bitrate != bitrate;

                totalFrames++;
                // The first frame is written after the reserved slot too, so it is counted in
                // totalFrames.
                outChannel.write(mp3FrameBuf);
            }

            if (xingHeader != null) {
                // The bytes of the MPEG stream, the Xing frame included: taken before the ID3v1
                // tag is appended. For example, a 5,000,000-byte output with a 1,024-byte ID3v2
                // tag gives 4,998,976.
                long contentLength = outChannel.size() -
                        (idv3Frame == null ? 0 : idv3Frame.capacity());
                ByteBuffer idv1Frame = mp3Reader.id3v1Tag == null ? null : ByteBuffer.wrap(mp3Reader.id3v1Tag);
                if (idv1Frame != null) {
                    outChannel.write(idv1Frame);
                }

                // write the Xing header
                if (variableBitRate) {
                    xingHeader.put("Xing".getBytes());  // variable bitrate
                } else {
                    xingHeader.put("Info".getBytes());  // constant bitrate
                }
                // All fields are big-endian: flags, then frame count, then byte count, in that
                // order.
                xingHeader.putInt(3);                   // flags - frame + byte counts
                xingHeader.putInt(totalFrames);
                xingHeader.putInt((int) contentLength);
                xingHeader.flip();
                outChannel.position(xingPos);           // seek to the xing header position
                outChannel.write(xingHeader);           // write actual xing header data
                written = true;
            }

        } catch (Exception e) {
            Log.e("DownloadServiceHelper", "Error writing Xing header:", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            // Only a complete temp file replaces the original, keeping its modification time; after
            // an exception the original stays and the temp file goes.
            if (tmpFile != null && written) {
                tmpFile.setLastModified(mediaFile.lastModified());
                mediaFile.delete();
                tmpFile.renameTo(mediaFile);
            } else if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }
}
