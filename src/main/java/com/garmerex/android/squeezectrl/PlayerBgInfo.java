/*
 * Writes one player's background settings to Jetty JSON and reads them back. toJSON puts the class
 * hint first so that parsing rebuilds this class, then the three fields; fromJSON reads the same
 * keys.
 */
package com.garmerex.android.squeezectrl;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.Map;

/**
 * One player's own background: the chosen background index, its darkening and the path of a
 * custom image. Stored per player id in the "playerBg" preference as Jetty JSON, whose class hint
 * turns each entry back into this class when parsed.
 */
public final class PlayerBgInfo implements JSON.Convertible {
    /**
     * -1 marks a value that is not set; fromJSON gives -1 again when the map has no number for the
     * key.
     */
    public int choice = -1;
    public int darken = -1;
    public String path;

    public PlayerBgInfo() {
    }

    @Override
    public void toJSON(JSON.Output out) {
        out.addClass(PlayerBgInfo.class);
        out.add("choice", choice);
        out.add("darken", darken);
        out.add("path", path);
    }

    @Override
    public void fromJSON(Map map) {
        choice = SqueezeUtils.asInt(map.get("choice"), -1);
        darken = SqueezeUtils.asInt(map.get("darken"), -1);
        // Stays null when the map has no "path".
        path = (String) map.get("path");
    }
}
