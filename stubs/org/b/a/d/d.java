// Replacement of the short name org.b.a.d.d (the metadata read from an audio file), handing on to
// com.mpatric:mp3agic: it holds the Mp3File and its simplified metadata.
package org.b.a.d;

import com.mpatric.mp3agic.Mp3File;

public class d {
    public final Mp3File file;
    private final c simplified;

    public d(Mp3File file, c simplified) {
        this.file = file;
        this.simplified = simplified;
    }

    /** getSimplified */
    public c a() {
        return simplified;
    }
}
