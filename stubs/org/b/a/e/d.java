// Replacement of the short name org.b.a.e.d (ID3 tag reader and writer for downloaded songs),
// handing on to com.mpatric:mp3agic. Reading gives null for a file that is not MPEG audio; the
// duration ("duration_seconds") is the one the tag states (TLEN, in milliseconds). Writing sets
// title, artist, album, genre, duration and pictures in the file's ID3v2 tag (a new one, filled
// from the ID3v1 tag, if it has none).
package org.b.a.e;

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

import org.b.a.d.b;
import org.b.a.d.c;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class d {
    /** read */
    public static org.b.a.d.d a(File file) throws IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (InvalidDataException | UnsupportedTagException e) {
            return null;
        }
        c metadata = c.a();
        for (ID3v1 tag : new ID3v1[] {mp3.getId3v1Tag(), mp3.getId3v2Tag()}) {
            if (tag == null) continue;
            put(metadata, "title", tag.getTitle());
            put(metadata, "artist", tag.getArtist());
            put(metadata, "album", tag.getAlbum());
            if (tag.getGenre() >= 0 || tag instanceof ID3v2) put(metadata, "genre", tag.getGenreDescription());
        }
        ID3v2 tag = mp3.getId3v2Tag();
        if (tag != null && tag.getAlbumImage() != null)
            metadata.a(new b(tag.getAlbumImage(), tag.getAlbumImageMimeType(), "", 3));
        ID3v2FrameSet length = tag == null ? null : tag.getFrameSets().get("TLEN");
        if (length != null) {
            try {
                long ms = Long.parseLong(new ID3v2TextFrameData(false, length.getFrames().get(0).getData()).getText().toString().trim());
                metadata.put("duration_seconds", Math.round(ms / 1000.0));
            } catch (InvalidDataException | NumberFormatException e) {
                // a length that is no number states none
            }
        }
        return new org.b.a.d.d(mp3, metadata);
    }

    private static void put(c metadata, String key, String value) {
        if (value != null && !value.isEmpty()) metadata.put(key, value);
    }

    /** update */
    public void a(File file, org.b.a.d.d set, c values) throws IOException, org.b.a.b.c {
        Mp3File mp3 = set.file;
        ID3v2 tag = mp3.getId3v2Tag();
        try {
            if (tag == null) {
                tag = new ID3v24Tag();
                write(tag, set.a());
            }
            write(tag, values);
            mp3.setId3v2Tag(tag);
            File tmp = new File(file.getPath() + ".tag");
            mp3.save(tmp.getPath());
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot replace " + file);
            }
        } catch (NotSupportedException | IllegalArgumentException e) {
            throw new org.b.a.b.c(e);
        }
    }

    private static void write(ID3v2 tag, c values) {
        if (values.get("title") != null) tag.setTitle((String) values.get("title"));
        if (values.get("artist") != null) tag.setArtist((String) values.get("artist"));
        if (values.get("album") != null) tag.setAlbum((String) values.get("album"));
        if (values.get("genre") != null) tag.setGenreDescription((String) values.get("genre"));
        if (values.get("duration_seconds") != null) { // TLEN: the milliseconds as ISO-8859-1 text
            ID3v2FrameSet length = new ID3v2FrameSet("TLEN");
            String ms = String.valueOf(((Number) values.get("duration_seconds")).longValue() * 1000);
            length.addFrame(new ID3v2Frame("TLEN", ("\0" + ms).getBytes(StandardCharsets.ISO_8859_1)));
            tag.getFrameSets().put("TLEN", length);
        }
        Vector pictures = values.b((Object) "pictures");
        if (pictures != null) for (Object o : pictures) {
            b picture = (b) o;
            tag.setAlbumImage(picture.data, picture.mimeType, (byte) picture.pictureType, picture.description);
        }
    }
}
