// Replacement of the short name org.b.a.d.c (simplified song metadata: a map of "title", "artist",
// "album", "genre", "duration_seconds" and "pictures"), handing on (through org.b.a.e.d) to
// com.mpatric:mp3agic.
package org.b.a.d;

import java.util.HashMap;
import java.util.Vector;

public class c extends HashMap<String, Object> {
    /** createEmptyMetadata */
    public static c a() {
        return new c();
    }

    public Object a(Object key) {
        return get(key);
    }

    /** the pictures */
    public Vector b(Object key) {
        return (Vector) get(key);
    }

    /** setSongTitle */
    public void a(String title) {
        put("title", title);
    }

    /** setArtist */
    public void b(String artist) {
        put("artist", artist);
    }

    /** setAlbum */
    public void c(String album) {
        put("album", album);
    }

    /** addPicture */
    public void a(b picture) {
        Vector<b> pictures = b((Object) "pictures");
        if (pictures == null) put("pictures", pictures = new Vector<>());
        pictures.add(picture);
    }
}
