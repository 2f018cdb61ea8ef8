// Replacement of the short name org.b.a.b.c (the ID3 tag write exception), handing on the
// failure of com.mpatric:mp3agic to write a tag.
package org.b.a.b;

public class c extends Exception {
    public c(Throwable cause) {
        super(cause);
    }
}
