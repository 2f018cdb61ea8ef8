// Replacement of the short name org.b.a.d.b (a picture for an ID3 tag), handing on to
// com.mpatric:mp3agic's ID3v2 album image.
package org.b.a.d;

public class b {
    public final byte[] data;
    public final String mimeType;
    public final String description;
    public final int pictureType;

    public b(byte[] data, String mimeType, String description, int pictureType) {
        this.data = data;
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
    }
}
