/*
 * Static helpers for the controller app: lenient conversion of loosely typed server values to
 * primitives, artwork URLs or placeholder drawables built from server item maps, bitmap scaling,
 * URI-to-path resolution and broadcast address discovery. The wake logic is a chain: getDockFlags
 * and isCharging both read the sticky battery broadcast and the "wirelessChargeAsDock" preference,
 * applyWakeFlags combines them with a power-mode bitmask to set or clear window flags, and
 * applyServerWakeFlags supplies the player's power state. A UUID and a random MAC address are
 * created on first use and kept in the default shared preferences, so later calls return the same
 * strings. The class keeps no state of its own; the only shared state is those preferences.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.dialog.BatteryOptimizeDialog;
import com.garmerex.android.squeezectrl.server.PlayerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SqueezeUtils {

    /**
     * Returns a Number as is; any other non-null object is parsed from its toString(). Null or
     * unparseable input gives the default d, so "abc" with d = 0.5 returns 0.5.
     */
    public static double asDouble(Object o, double d) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            if (o != null) {
                d = Double.parseDouble(o.toString());
            }
        } catch (NumberFormatException ignored) {
        }
        return d;
    }

    public static float asFloat(Object o, float f) {
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        try {
            if (o != null) {
                f = Float.parseFloat(o.toString());
            }
        } catch (NumberFormatException ignored) {
        }
        return f;
    }

    /**
     * Builds a dock bitmask: bit 1 for desk mode, bit 2 for car mode. With the preference on
     * (default true), wireless charging sets both bits, so a wireless pad in normal mode gives 3.
     */
    public static int getDockFlags(Context context, SharedPreferences prefs) {
        int dock = 0;
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int currMode = modeManager.getCurrentModeType();
        if (currMode == Configuration.UI_MODE_TYPE_DESK) {
            dock |= 1;
        }
        if (currMode == Configuration.UI_MODE_TYPE_CAR) {
            dock |= 2;
        }
        // The && binds before ?:, so both the preference and wireless charging are needed to OR in
        // 3.
        return prefs.getBoolean("wirelessChargeAsDock", true) && isWirelessCharging(context) ? dock | 3 : dock;
    }

    /**
     * API 23 and later use the overload with a null theme; older levels use the one-argument form.
     */
    public static int getColorCompat(Resources res, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return res.getColor(id, null);
        }
        return res.getColor(id);
    }

    /**
     * Parses in base 10 only, so a string like "3.5" fails and returns the default i, while a
     * Double 3.5 is truncated to 3 by intValue().
     */
    public static int asInt(Object o, int i) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            if (o != null) {
                i = Integer.parseInt(o.toString(), 10);
            }
        } catch (NumberFormatException ignored) {
        }
        return i;
    }

    /**
     * ORs together the numeric strings in the set, so {"1", "4"} gives 5. A null set gives 1 and
     * an empty set gives 0; entries that fail to parse are skipped.
     */
    public static int parseFlags(Set<String> wakeFlags) {
        if (wakeFlags == null) {
            return 1;
        }
        int result = 0;
        Iterator<String> it = wakeFlags.iterator();
        while (it.hasNext()) {
            try {
                result |= Integer.parseInt(it.next());
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Linear search returning the first matching index, or -1 when the value is absent or the
     * array is null.
     */
    public static int indexOf(int[] list, int value) {
        if (list != null) {
            for (int j = 0; j < list.length; j++) {
                if (list[j] == value) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Same rules as asInt, with long range: Number values pass through longValue(), strings are
     * parsed in base 10, and anything else returns l.
     */
    public static long asLong(Object o, long l) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            if (o != null) {
                l = Long.parseLong(o.toString(), 10);
            }
        } catch (NumberFormatException ignored) {
        }
        return l;
    }

    /**
     * Note the order: height comes before width. Returns a bitmap no larger than width by height,
     * optionally centre-cropped to the target aspect ratio first.
     */
    public static Bitmap scaleAndCrop(Bitmap source, int height, int width, boolean crop, boolean fit, boolean recycle) {
        int dy;
        int dx;
        // A source already at the exact target size is returned untouched, with no copy and no
        // recycle.
        if (source.getHeight() == height && ((float) source.getWidth()) == width) {
            return source;
        }
        dx = 0;
        dy = 0;
        float sourceHeight = (float) source.getHeight();
        float sourceWidth = (float) source.getWidth();
        if (crop) {
            // Crop the source to the target aspect ratio, centered
            if ((sourceHeight / sourceWidth) != (((float) height) / width)) {
                // A taller target ratio means the source is too wide, so width is trimmed;
                // otherwise height is trimmed. For a 400x300 source and a 100x100 target, 1 >
                // 0.75, so sourceWidth becomes floor(300 / 1 + 0.5) = 300 and dx = (400 - 300) / 2
                // = 50.
                if ((((float) height) / width) > (sourceHeight / sourceWidth)) {
                    sourceWidth = (float) Math.floor((sourceHeight / (((float) height) / width)) + 0.5f);
                } else {
                    sourceHeight = (float) Math.floor((sourceWidth * (((float) height) / width)) + 0.5f);
                }
                dx = (int) Math.floor((((float) source.getWidth()) - sourceWidth) / 2.0f);
                dy = (int) Math.floor((((float) source.getHeight()) - sourceHeight) / 2.0f);
            }
        }
        // Taking the smaller factor keeps the whole (possibly cropped) region inside the box. In
        // the example above, the scale is min(100/300, 100/300), about 0.333.
        float scale = Math.min(((float) width) / sourceWidth, ((float) height) / sourceHeight);
        // With fit set, any scale of 1 or more returns the original bitmap as is, uncropped and
        // not enlarged.
        if (fit && scale >= 1.0d) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap srcBitmap = Bitmap.createBitmap(source, dx, dy, (int) sourceWidth, (int) sourceHeight, matrix, true);
        // createBitmap can return the source itself, so recycling is limited to the case where a
        // new bitmap was made.
        if (srcBitmap != source && recycle) {
            source.recycle();
        }
        return srcBitmap;
    }

    /**
     * Walks up the parent chain and returns the ancestor (or the view itself) whose parent is the
     * RecyclerView, which is the item view. Returns null once a parent is not a View, for example
     * when the view is detached.
     */
    public static View findRecyclerItemView(View view) {
        while (true) {
            ViewParent parent = view.getParent();
            if (parent instanceof RecyclerView) {
                return view;
            }
            if (!(parent instanceof View)) {
                return null;
            }
            view = (View) parent;
        }
    }

    /**
     * Uses -1 for both sizes and null flags, so no size suffix is added and no-icon input maps to
     * the large placeholder.
     */
    public static Object getArtworkUrl(String serverUrl, Object icon) {
        return buildArtworkUrl(serverUrl, icon, -1, -1, null);
    }

    /**
     * Returns an Object of one of three kinds: a Number taken from the "icon" key, a drawable
     * resource id when no icon source is found, or a URL string. Map keys are tried in a fixed
     * priority order, and the first non-null one wins.
     */
    public static Object buildArtworkUrl(String serverUrl, Object sqzIconObject, int width, int height, String flags) {
        String iconUrl = null;
        int x;
        int y;
        if (sqzIconObject instanceof Map) {
            if (((Map) sqzIconObject).get("icon") != null) {
                sqzIconObject = ((Map) sqzIconObject).get("icon");
                // A numeric icon is returned unchanged, so callers must handle a non-String
                // result.
                if (sqzIconObject instanceof Number) {
                    return sqzIconObject;
                }
                iconUrl = sqzIconObject.toString();
            } else if (((Map) sqzIconObject).get("icon-id") != null) {
                iconUrl = ((Map) sqzIconObject).get("icon-id").toString();
            } else if (((Map) sqzIconObject).get("artwork_url") != null) {
                iconUrl = ((Map) sqzIconObject).get("artwork_url").toString();
            } else if (((Map) sqzIconObject).get("coverid") != null) {
                iconUrl = ((Map) sqzIconObject).get("coverid").toString();
            } else if (((Map) sqzIconObject).get("artwork_track_id") != null) {
                iconUrl = ((Map) sqzIconObject).get("artwork_track_id").toString();
            } else if ((((Map) sqzIconObject).get("window") instanceof Map) && ((Map) ((Map) sqzIconObject).get("window")).get("icon-id") != null) {
                iconUrl = ((Map) ((Map) sqzIconObject).get("window")).get("icon-id").toString();
            } else if ((((Map) sqzIconObject).get("params") instanceof Map) && ((Map) ((Map) sqzIconObject).get("params")).get("track_id") != null) {
                iconUrl = ((Map) ((Map) sqzIconObject).get("params")).get("track_id").toString();
            }
        } else if (sqzIconObject instanceof String) {
            iconUrl = (String) sqzIconObject;
        }
        if (iconUrl == null) {
            // Converts the pixel sizes to density-independent units by dividing by
            // SqueezeCtrl.density and rounding. With width 300, height 300 and density 2, x = y =
            // 150, which selects no_cover; 100 gives no_cover_medium; 60 gives no_cover_small.
            x = (int) ((width / SqueezeCtrl.density) + 0.5f);
            y = (int) ((height / SqueezeCtrl.density) + 0.5f);
            if (x > 0 && y > 0) {
                if (x >= 80 || y >= 80) {
                    return (x >= 150 || y >= 150) ? R.drawable.no_cover : R.drawable.no_cover_medium;
                }
                return R.drawable.no_cover_small;
            }
            // Zero or negative sizes, such as the -1 from getArtworkUrl, fall back to the large
            // placeholder.
            return R.drawable.no_cover;
        }

        // Strings starting with "http" are already absolute and skip all rewriting, including the
        // size suffix.
        if (iconUrl.indexOf("http") != 0) {
            boolean android = false;
            if (iconUrl.indexOf('/') >= 0) {
                if (iconUrl.charAt(0) != '/') {
                    if (iconUrl.charAt(0) != '-') {
                        iconUrl = serverUrl + "/" + iconUrl;
                    } else {
                        // A leading '-' marks a path that is used as is
                        iconUrl = iconUrl.substring(1);
                        android = true;
                    }
                } else {
                    // A rooted path is appended directly to the server URL, so no extra slash is
                    // added.
                    iconUrl = serverUrl + iconUrl;
                }
            } else {
                // A value with no slash is treated as a cover id; "123" becomes serverUrl +
                // "/music/123/cover.jpg".
                iconUrl = serverUrl + "/music/" + iconUrl + "/cover.jpg";
            }
            if (!android) {
                // Looks for the last ".jpg", then ".png", then ".gif"; the size and flags are
                // inserted just before that extension.
                x = iconUrl.lastIndexOf(".jpg");
                if (x < 0 && (x = iconUrl.lastIndexOf(".png")) < 0) {
                    x = iconUrl.lastIndexOf(".gif");
                }
                StringBuilder stringBuilder;
                if (x >= 0) {
                    if (width < 0 || height < 0) {
                        StringBuilder prefix = new StringBuilder().append(iconUrl.substring(0, x));
                        if (flags == null) {
                            flags = "";
                        } else {
                            flags = "_" + flags;
                        }
                        iconUrl = prefix.append(flags).append(iconUrl.substring(x)).toString();
                    } else {
                        // Height comes first in the suffix. "…/cover.jpg" with height 100, width
                        // 200 and flags "o" becomes "…/cover_100x200_o.jpg".
                        stringBuilder = new StringBuilder().append(iconUrl.substring(0, x)).append('_').append(height).append('x').append(width);
                        if (flags == null) {
                            flags = "";
                        } else {
                            flags = "_" + flags;
                        }
                        iconUrl = stringBuilder.append(flags).append(iconUrl.substring(x)).toString();
                    }
                } else if (width < 0 || height < 0) {
                    // With no known extension and no size, only the flags are added, followed by
                    // ".jpg"; with null flags "abc" becomes "abc.jpg".
                    stringBuilder = new StringBuilder().append(iconUrl);
                    if (flags == null) {
                        flags = "";
                    } else {
                        flags = "_" + flags;
                    }
                    iconUrl = stringBuilder.append(flags).append(".jpg").toString();
                } else {
                    stringBuilder = new StringBuilder().append(iconUrl).append('_').append(height).append('x').append(width);
                    if (flags == null) {
                        flags = "";
                    } else {
                        flags = "_" + flags;
                    }
                    iconUrl = stringBuilder.append(flags).append(".jpg").toString();
                }
            }
        }
        return iconUrl;
    }

    public static String generateUuid() {
        // Strips the dashes, leaving 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Formats seconds as minutes:seconds after rounding, with minutes unbounded and no hours
     * field: 3725.4 becomes "62:05". Zero, negative and NaN input return an empty string.
     * Locale.US keeps the digits ASCII.
     */
    public static String formatDuration(double d) {
        if (d > 0.0d) {
            int i = (int) Math.round(d);
            return String.format(Locale.US, "%d:%02d", i / 60, i % 60);
        }
        return "";
    }

    /**
     * Generated once and stored under "uuid", so every later call returns the same id. apply()
     * writes asynchronously, but the in-memory preferences already hold the value.
     */
    public static String getUuid(Context applicationContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String name = "uuid";
        String value = preferences.getString(name, null);
        if (value == null) {
            value = generateUuid();
            preferences.edit().putString(name, value).apply();
        }
        return value;
    }

    /**
     * Maps a URI to a filesystem path, or null when it cannot. Document URIs are handled per
     * provider authority, and other content URIs fall back to the "_data" column.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // External storage document ids look like "primary:Music/a.mp3"; only the primary
                // volume is mapped, and other volumes return null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                id = DocumentsContract.getDocumentId(uri);
                // The downloads document id must be numeric, or Long.valueOf throws
                // NumberFormatException.
                return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue()), null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids look like "audio:42"; the part after the colon is matched
                // against _id in the collection for that media type.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String mediaType = split[0];
                Uri contentUri = null;
                if ("image".equals(mediaType)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(mediaType)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(mediaType)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                // For this authority the last path segment is returned directly as the path, with
                // no query.
                return uri.getLastPathSegment();
            }
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Reads the "_data" column of the first matching row only. getColumnIndexOrThrow throws if the
     * provider lacks that column. The finally block closes the cursor on every path, including
     * exceptions.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String sha1Hex(String input) {
        try {
            // Hashes the UTF-8 bytes with SHA-1 and formats them with no separator ('\0'), giving
            // 40 lowercase hex characters. Either checked exception yields an empty string
            // instead.
            return toHex(MessageDigest.getInstance("SHA1").digest(input.getBytes("UTF-8")), '\0');
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException ex2) {
            ex2.printStackTrace();
            return "";
        }
    }

    /**
     * A separator of 0 means none; any other character goes between bytes but not after the last
     * one.
     */
    private static String toHex(byte[] bytes, char separator) {
        StringBuilder sb = new StringBuilder(bytes.length + (separator != 0 ? bytes.length - 1 : 0));
        Formatter formatter = new Formatter(sb);
        int len = bytes.length;
        int i = 0;
        while (i < len) {
            // The Formatter writes into sb. For a negative Byte, %x formats the value plus 256, so
            // -1 becomes "ff" and each byte is always two digits.
            formatter.format("%02x", Byte.valueOf(bytes[i]));
            if (separator != 0 && i < len - 1) {
                sb.append(separator);
            }
            i++;
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * Returns null, not an empty string, for an empty array. Elements go through append(Object),
     * so a null element appears as "null"; {"a", "b"} with "," gives "a,b".
     */
    public static String join(Object[] list, String separator) {
        int len = list.length;
        if (len == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(list[0]);
        for (int i = 1; i < len; i++) {
            sb.append(separator);
            sb.append(list[i]);
        }
        return sb.toString();
    }

    /**
     * On API 23 and later, shows the battery-optimization dialog when the app is not yet exempt.
     * It does nothing if no settings screen can handle the request, or if looking that up throws.
     */
    public static void requestIgnoreBatteryOptimization(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int settingsScreens;
            try {
                settingsScreens = activity.getPackageManager().queryIntentActivities(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), 0).size();
            } catch (Exception e) {
                return;
            }
            if (settingsScreens == 0) {
                Log.d("Util", "No battery optimization settings");
                return;
            }
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // Requires API 23
            if (!(powerManager == null || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()))) {
                try {
                    // The "battopt" tag lookup keeps repeated calls from stacking several copies
                    // of the dialog.
                    if (activity.getFragmentManager().findFragmentByTag("battopt") == null) {
                        BatteryOptimizeDialog dialog = new BatteryOptimizeDialog();
                        // Made non-cancelable, so the dialog can only be left through its own
                        // buttons.
                        dialog.setCancelable(false);
                        dialog.show(activity.getFragmentManager(), "battopt");
                    }
                } catch (Exception e) {
                    Log.e("IgnoreBatteryOptimize", "Error requesting permission", e);
                }
            }
        }
    }

    /**
     * powerMode is a bitmask: exactly 4 keeps the screen awake always, bit 1 wakes while docked,
     * and bit 2 wakes while charging but not docked. Failures are logged, not thrown.
     */
    public static void applyWakeFlags(Activity activity, SharedPreferences preferences, int powerMode, boolean isPowerOn) {
        try {
            boolean keepAwake = true;
            // With the preference off and the player off, powerMode becomes 0, so the flags below
            // are cleared.
            if (!preferences.getBoolean("stayAwakeWhenPlayerOff", true) && !isPowerOn) {
                powerMode = 0;
            }
            boolean isScreenOn;
            int wake;
            // This is an equality test, so a mode of 5 does not take the always-awake path; it is
            // handled by its bits instead.
            if (powerMode == 4) {
                wake = 1;
            } else {
                wake = 0;
            }
            if (wake == 0) {
                int docked;
                if (SqueezeUtils.getDockFlags(activity, preferences) <= 0) {
                    docked = 0;
                } else {
                    docked = 1;
                }
                int chargingWake;
                if ((powerMode & 1) > 0 && docked != 0) {
                    wake = 1;
                } else {
                    wake = 0;
                }
                if ((powerMode & 2) <= 0) {
                    chargingWake = 0;
                } else if (SqueezeUtils.isCharging(activity, preferences)) {
                    // Charging wakes only when not docked. powerMode 2 with USB charging and no
                    // dock gives wake 1; the same mode while docked gives 0, because bit 1 is not
                    // set.
                    chargingWake = docked != 0 ? 0 : 1;
                } else {
                    chargingWake = 0;
                }
                wake |= chargingWake;
            }
            Window window = activity.getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isScreenOn();
                } else {
                    // Requires API 20
                    isScreenOn = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isInteractive();
                }
                // The flags are added only while the screen is already on, so an off screen is not
                // woken here; in every other case all three flags are cleared.
                if (wake == 0 || !isScreenOn) {
                    keepAwake = false;
                }
                if (keepAwake) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        } catch (Exception e) {
            Log.e("Util", "setChargeWake error", e);
        }
    }

    /**
     * The player counts as on unless a known status reports power off; a null manager, command or
     * status all count as on.
     */
    public static void applyServerWakeFlags(Activity activity, ServerManager mgr, SharedPreferences preferences, int powerMode) {
        SqueezeCmd cmd = mgr != null ? ServerManager.getSqueezeCmd() : null;
        PlayerStatus playerStatus = cmd != null ? cmd.getPlayerState() : null;
        boolean isPlayerOn = true;
        if (playerStatus != null && !playerStatus.power) {
            isPlayerOn = false;
        }
        applyWakeFlags(activity, preferences, powerMode, isPlayerOn);
    }

    /**
     * Uses a different bit meaning than applyWakeFlags: 1 for desk dock, 2 for car dock, 4 for
     * charging. With flags 4 and USB power, the result is true.
     */
    public static boolean shouldStayAwake(Context context, SharedPreferences preferences, int flags) {
        int dockFlags = getDockFlags(context, preferences);
        return ((flags & 1) > 0 && (dockFlags & 1) > 0) || ((flags & 2) > 0 && (dockFlags & 2) > 0) || ((flags & 4) > 0 && isCharging(context, preferences));
    }

    // Requires API 23
    public static boolean hasPermission(Context applicationContext, String permission) {
        // Below API 23 permissions are granted at install, so the answer is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Non-Boolean values count as true when positive: 2 gives true, -1 gives false. The string
     * "true" does not parse as an integer, so it returns the default b.
     */
    public static boolean asBoolean(Object o, boolean b) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        try {
            if (o instanceof Number) {
                return ((Number) o).intValue() > 0;
            }
            if (o != null) {
                return Integer.parseInt(o.toString(), 10) > 0;
            }
        } catch (NumberFormatException ignored) {
        }
        return b;
    }

    /**
     * Unboxes in list order; a null element throws NullPointerException during unboxing.
     */
    public static int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Six random bytes with the first octet forced to a unicast, locally administered value. A
     * random 0x5d becomes 0x5c after clearing bit 0, then 0x5e after setting bit 1. The result is
     * lowercase and colon-separated.
     */
    public static String generateMacAddress() {
        SecureRandom random = new SecureRandom();
        byte[] macByte = new byte[6];
        random.nextBytes(macByte);
        // Unicast, locally administered address
        macByte[0] = (byte) (macByte[0] & -2);
        macByte[0] = (byte) (macByte[0] | 2);
        return toHex(macByte, ':');
    }

    /**
     * Persisted under "mac", so the device keeps one generated address across calls.
     */
    public static String getMacAddress(Context applicationContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String value = preferences.getString("mac", null);
        if (value == null) {
            value = generateMacAddress();
            preferences.edit().putString("mac", value).apply();
        }
        return value;
    }

    /**
     * Looks up the hardware address for an IP in the kernel ARP table. The columns are IP,
     * hardware type, flags and hardware address; the header line never matches because its first
     * token is "IP".
     */
    public static String getMacFromArp(String ip) {
        if (ip == null) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" +");
                if (tokens.length >= 4 && ip.equals(tokens[0])) {
                    // Only the first entry for the address is considered
                    String mac = tokens[3];
                    // The entry must be exactly six colon-separated two-character groups; any
                    // other value returns null.
                    if (mac.matches("..:..:..:..:..:..")) {
                        return mac;
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * AC or USB power counts as charging; unplugged (0) or a missing battery broadcast (-1) does
     * not.
     */
    public static boolean isCharging(Context context, SharedPreferences preferences) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = true;
        int plugged = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
        // Wireless counts as charging only when "wirelessChargeAsDock" is false, because otherwise
        // getDockFlags reports it as a dock.
        if (!(plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
            // BATTERY_PLUGGED_WIRELESS was added in API 17
            charging = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS || preferences.getBoolean("wirelessChargeAsDock", true)) ? false : true;
        }
        return charging;
    }

    /**
     * Reads the same sticky broadcast as isCharging. API levels up to 16 report false, since the
     * wireless plug value exists only from API 17.
     */
    private static boolean isWirelessCharging(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return (batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1) == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Lists broadcast addresses for server discovery, ending with the limited broadcast or the
     * value of the squeezectrl.discovery property.
     */
    public static InetAddress[] getBroadcastAddresses() throws SocketException {
        List<InetAddress> addresses = new ArrayList<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Setting the squeezectrl.discovery property skips every interface, so only that
            // configured address is used.
            if (!nif.isLoopback() && nif.isUp() && System.getProperty("squeezectrl.discovery") == null) {
                List<InterfaceAddress> intAddrs = nif.getInterfaceAddresses();
                if (intAddrs != null) {
                    for (InterfaceAddress intAddr : intAddrs) {
                        InetAddress broadcast = intAddr.getBroadcast();
                        if (broadcast != null) {
                            addresses.add(broadcast);
                        }
                    }
                }
            }
        }
        try {
            // The limited broadcast (or the squeezectrl.discovery setting, which also stands in for
            // the interfaces' addresses) is always added last, so the result is null only when it
            // cannot be resolved and no interface has a broadcast address. IPv6 interface
            // addresses report none.
            addresses.add(InetAddress.getByName(System.getProperty("squeezectrl.discovery", "255.255.255.255")));
        } catch (UnknownHostException e) {
            Log.e("Util", "Cannot use 255.255.255.255 address for discovery", e);
        }
        if (addresses.isEmpty()) {
            return null;
        }
        // The same address can appear more than once, since nothing removes duplicates.
        return addresses.toArray(new InetAddress[addresses.size()]);
    }
}
