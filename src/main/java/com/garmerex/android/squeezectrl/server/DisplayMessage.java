/*
 * Parses a display-message map, such as one decoded by Jetty's JSON, into a type string and an
 * optional DisplayInfo holding text, duration, icon, play mode and style. Build one from a map, or
 * build it empty and call fromJSON later. clone gives a copy whose DisplayInfo is new but shares
 * the raw source map.
 */
package com.garmerex.android.squeezectrl.server;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * A display message.
 *
 */
public final class DisplayMessage extends Timestamped implements Cloneable, JSON.Convertible {

    public DisplayInfo display;

    public String type;

    public DisplayMessage(final Map<String, Object> m) {
        this.display = null;
        this.type = null;
        this.fromJSON(m);
    }

    public DisplayMessage() {
        this.display = null;
        this.type = null;
    }

    @Override
    public void fromJSON(final Map m) {
        Object o = m.get("type");
        // Any non-string value, a missing key included, falls back to "none".
        this.type = (o instanceof String) ? (String)o : "none";
        o = m.get("display");
        // Without a nested map the previous display is dropped, so a reused object never keeps old
        // display data.
        if (o instanceof Map) {
            this.display = new DisplayMessage.DisplayInfo();
            // The raw map is kept by reference, and this cast throws ClassCastException if the
            // decoder produced a Map that is not a HashMap.
            this.display.source = (HashMap<String, Object>)o;
            final Map<String, Object> map = (Map<String, Object>)o;
            // text is left untyped, so it may be a string, an array or any other decoded value.
            this.display.text = map.get("text");
            this.display.duration = SqueezeUtils.asLong(map.get("duration"), 0L);
            o = map.get("icon-id");
            this.display.iconId = (o instanceof String) ? (String)o : "";
            o = map.get("is-remote");
            this.display.isRemote = SqueezeUtils.asBoolean(o, false);
            o = map.get("play-mode");
            // playMode alone defaults to null rather than "", so test it for null before use.
            this.display.playMode = ((o instanceof String) ? ((String)o) : null);
            o = map.get("style");
            this.display.style = (o instanceof String) ? (String)o : "";
            o = map.get("type");
            this.display.type = (o instanceof String) ? (String)o : "";
        }
        else {
            this.display = null;
        }
    }

    @Override
    public void toJSON(final JSON.Output out) {
    }

    @Override
    public Object clone() {
        // The copy is a new Timestamped object, so its startTime is the clone time, not the
        // original's.
        final DisplayMessage displayMessage = new DisplayMessage();
        displayMessage.type = this.type;
        if (this.display != null) {
            displayMessage.display = new DisplayMessage.DisplayInfo();
            displayMessage.display.text = this.display.text;
            displayMessage.display.type = this.display.type;
            displayMessage.display.duration = this.display.duration;
            displayMessage.display.iconId = this.display.iconId;
            displayMessage.display.isRemote = this.display.isRemote;
            displayMessage.display.playMode = this.display.playMode;
            displayMessage.display.style = this.display.style;
            // source is assigned by reference, so a change to that map shows in both copies.
            displayMessage.display.source = this.display.source;
        }
        return displayMessage;
    }

    /**
     * Non-static inner class, so each instance is tied to a DisplayMessage and is created here
     * with this as its outer object.
     */
    public final class DisplayInfo {

        public HashMap<String, Object> source;

        public Object text;

        public String type;

        public long duration;

        public String iconId;

        public boolean isRemote;

        public String playMode;

        public String style;

        public DisplayInfo() {
        }
    }
}
