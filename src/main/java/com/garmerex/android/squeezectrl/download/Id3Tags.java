/*
 * Reads a song's tags into a plain map and writes a map of values back into the song. read pairs
 * the opened Mp3File with its map in a Song, and write needs that Song, because it saves through
 * the same Mp3File. Keys missing from the values map leave the tag as it is. Saving goes to a
 * sibling file that is then renamed over the song.
 */
package com.garmerex.android.squeezectrl.download;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The ID3 tags of downloaded songs, read and written with mp3agic as a map of "title", "artist",
 * "album", "genre", "duration_seconds" and "pictures" (a Vector of Picture). Reading gives null for
 * a file that is not MPEG audio; the ID3v2 tag's values win over the ID3v1 tag's, and the duration
 * is the one the tag states (TLEN, in milliseconds). Writing sets title, artist, album, genre,
 * duration and pictures in the file's ID3v2 tag (a new one, filled from the ID3v1 tag, if it has
 * none).
 */
public class Id3Tags {
    /** A song as read: the Mp3File and its tags. */
    public static final class Song {
        public final Mp3File file;
        public final Map<String, Object> tags;

        Song(Mp3File file, Map<String, Object> tags) {
            this.file = file;
            this.tags = tags;
        }
    }

    /** A picture for the ID3v2 tag (its album image). */
    public static final class Picture {
        public final byte[] data;
        public final String mimeType;
        public final String description;
        public final int pictureType;

        public Picture(byte[] data, String mimeType, String description, int pictureType) {
            this.data = data;
            this.mimeType = mimeType;
            this.description = description;
            this.pictureType = pictureType;
        }
    }

    /** mp3agic failed to write the tag. */
    public static class WriteException extends Exception {
        public WriteException(Throwable cause) {
            super(cause);
        }
    }

    public static Song read(File file) throws IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (InvalidDataException | UnsupportedTagException e) {
            // A file mp3agic can't take as MPEG audio gives null instead of an exception; I/O
            // errors still throw.
            return null;
        }
        Map<String, Object> tags = new HashMap<>();
        // ID3v1 comes first and ID3v2 second, so a later put overwrites an earlier one; either tag
        // may be absent.
        for (ID3v1 tag : new ID3v1[] {mp3.getId3v1Tag(), mp3.getId3v2Tag()}) {
            if (tag == null) continue;
            put(tags, "title", tag.getTitle());
            put(tags, "artist", tag.getArtist());
            put(tags, "album", tag.getAlbum());
            // An ID3v1 tag gives a genre only for a number of 0 or more; an ID3v2 tag always
            // offers its description, and put drops it when it is null or empty.
            if (tag.getGenre() >= 0 || tag instanceof ID3v2) put(tags, "genre", tag.getGenreDescription());
        }
        ID3v2 tag = mp3.getId3v2Tag();
        if (tag != null && tag.getAlbumImage() != null) {
            Vector<Picture> pictures = new Vector<>();
            // Only the single album image is read, so at most one picture comes back.
            pictures.add(new Picture(tag.getAlbumImage(), tag.getAlbumImageMimeType(), "", 3));
            tags.put("pictures", pictures);
        }
        ID3v2FrameSet length = tag == null ? null : tag.getFrameSets().get("TLEN");
        if (length != null) {
            try {
                // The first TLEN frame's data is parsed as text, encoding byte first; for example
                // "215499" gives 215.499 s, which rounds to 215 and is stored as a Long.
                long ms = Long.parseLong(new ID3v2TextFrameData(false, length.getFrames().get(0).getData()).getText().toString().trim());
                tags.put("duration_seconds", Math.round(ms / 1000.0));
            } catch (InvalidDataException | NumberFormatException e) {
                // a length that is no number states none
            }
        }
        return new Song(mp3, tags);
    }

    /**
     * Null and empty strings leave the key out, so an empty ID3v2 field does not hide an ID3v1
     * value.
     */
    private static void put(Map<String, Object> tags, String key, String value) {
        if (value != null && !value.isEmpty()) tags.put(key, value);
    }

    public void write(File file, Song song, Map<String, Object> values) throws IOException, WriteException {
        Mp3File mp3 = song.file;
        ID3v2 tag = mp3.getId3v2Tag();
        try {
            // Without an ID3v2 tag, a new ID3v2.4 tag starts with every value read, ID3v1 ones
            // included, so writing only some keys does not lose the others.
            if (tag == null) {
                tag = new ID3v24Tag();
                set(tag, song.tags);
            }
            set(tag, values);
            mp3.setId3v2Tag(tag);
            // The tagged copy is saved beside the song and renamed over it, so a save that throws
            // leaves the song as it was.
            File tmp = new File(file.getPath() + ".tag");
            mp3.save(tmp.getPath());
            if (!tmp.renameTo(file)) {
                // If the rename fails, the copy is removed and the song keeps its old tags.
                tmp.delete();
                throw new IOException("cannot replace " + file);
            }
        } catch (NotSupportedException | IllegalArgumentException e) {
            throw new WriteException(e);
        }
    }

    private static void set(ID3v2 tag, Map<String, Object> values) {
        if (values.get("title") != null) tag.setTitle((String) values.get("title"));
        if (values.get("artist") != null) tag.setArtist((String) values.get("artist"));
        if (values.get("album") != null) tag.setAlbum((String) values.get("album"));
        if (values.get("genre") != null) tag.setGenreDescription((String) values.get("genre"));
        if (values.get("duration_seconds") != null) { // TLEN: the milliseconds as ISO-8859-1 text
            ID3v2FrameSet length = new ID3v2FrameSet("TLEN");
            // For example, 215 seconds gives the text "215000"; a fractional Number is cut, so
            // 215.7 also gives "215000".
            String ms = String.valueOf(((Number) values.get("duration_seconds")).longValue() * 1000);
            // The leading zero byte is the ID3v2 encoding byte for ISO-8859-1, placed ahead of the
            // digits.
            length.addFrame(new ID3v2Frame("TLEN", ("\0" + ms).getBytes(StandardCharsets.ISO_8859_1)));
            // The put replaces any TLEN frames the tag already had.
            tag.getFrameSets().put("TLEN", length);
        }
        Vector pictures = (Vector) values.get("pictures");
        if (pictures != null) for (Object o : pictures) {
            Picture picture = (Picture) o;
            tag.setAlbumImage(picture.data, picture.mimeType, (byte) picture.pictureType, picture.description);
        }
    }
}
