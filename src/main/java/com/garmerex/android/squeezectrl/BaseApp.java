package com.garmerex.android.squeezectrl;

import app.signature.SignatureUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.d.a.b.f_2;

import java.util.HashSet;
import java.util.Set;

public class BaseApp extends MultiDexApplication implements com.d.a.b.g.a_2 {
    public static final e_2 primaryLoader = com.d.a.b.a_2.a();
    public static final e_2 secondaryLoader = com.d.a.b.a_2.a();
    public static final e_2 tertiaryLoader = com.d.a.b.a_2.a();
    public static volatile boolean primaryReady = false;
    public static volatile boolean secondaryReady = false;

    public static final d_2 menuIconOptions;
    public static final d_2 smallCoverOptions;
    public static final d_2 mediumCoverOptions;
    public static final d_2 coverOptions;

    static {
        d_2.a_2 menuIconBuilder = new d_2.a_2();
        menuIconBuilder.a = R.drawable.menu_no_icon;
        menuIconBuilder.b = R.drawable.menu_no_icon;
        menuIconBuilder.c = R.drawable.menu_no_icon;
        menuIconBuilder.g = true;
        menuIconBuilder.h = true;
        menuIconBuilder.i = true;
        menuIconBuilder.j = com.d.a.b.a.d.d;
        menuIconOptions = menuIconBuilder.a();

        d_2.a_2 smallCoverBuilder = new d_2.a_2();
        smallCoverBuilder.a = R.drawable.no_cover_small;
        smallCoverBuilder.b = R.drawable.no_cover_small;
        smallCoverBuilder.c = R.drawable.no_cover_small;
        smallCoverBuilder.g = true;
        smallCoverBuilder.h = true;
        smallCoverBuilder.i = true;
        smallCoverBuilder.j = com.d.a.b.a.d.d;
        smallCoverOptions = smallCoverBuilder.a();

        d_2.a_2 mediumCoverBuilder = new d_2.a_2();
        mediumCoverBuilder.a = R.drawable.no_cover_medium;
        mediumCoverBuilder.b = R.drawable.no_cover_medium;
        mediumCoverBuilder.c = R.drawable.no_cover_medium;
        mediumCoverBuilder.g = true;
        mediumCoverBuilder.h = true;
        mediumCoverBuilder.i = true;
        mediumCoverBuilder.j = com.d.a.b.a.d.e;
        mediumCoverOptions = mediumCoverBuilder.a();

        d_2.a_2 coverBuilder = new d_2.a_2();
        coverBuilder.a = R.drawable.no_cover;
        coverBuilder.b = R.drawable.no_cover;
        coverBuilder.c = R.drawable.no_cover;
        coverBuilder.g = true;
        coverBuilder.h = true;
        coverBuilder.i = true;
        coverBuilder.j = com.d.a.b.a.d.e;
        coverOptions = coverBuilder.a();
    }

    public static d_2 redBgOptions;

    public static boolean isTablet;
    public static int screenLongSide, itemHeight, bigItemHeight, thumbSize, largeThumbSize, coverSide, maxImageSide, pixelBudget, appVersionCode, screenDensityDpi;
    public static double memoryScale = 1;
    public static com.d.a.b.a.e itemSize, bigItemSize, thumbSizeImage, largeThumbSizeImage, coverSize;
    public static final com.d.a.b.a.e coverImageSize = new com.d.a.b.a.e(670, 670);
    public static volatile int currentColor;
    public static boolean firstRun = false, upgraded = false, legacyMode = false, hasSystemLine, hasMySb = true, configChanged = false;
    public static float density;

    public static String lastUrl = null, lastTitle = null;

    protected boolean migrationDone = false;

    @Override
    public void onCreate() {
        super.onCreate();

        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, every size, cache and loader below stays unset.
        if (activityManager == null) return;

        try {
            // A lookup failure leaves appVersionCode at 0, which migratePreferences then stores
            // and compares against.
            appVersionCode = SignatureUtils.getPackageInfo(getPackageManager(), getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final Resources res = getResources();

        hasSystemLine = res.getBoolean(R.bool.is_systemline);
        hasMySb = res.getBoolean(R.bool.has_mysb);
        currentColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                res.getColor(R.color.playlist_current, null) : res.getColor(R.color.playlist_current);

        int memoryClass = activityManager.getMemoryClass();

        isTablet = res.getBoolean(R.bool.isTablet);

        /*
         *  scale image sizes relative to a 64Mb heap
         */
        memoryScale = Math.sqrt(memoryClass * 1024.0 * 1024.0 / (64 * 1024 * 1024));

        final DisplayMetrics displayMetrics = res.getDisplayMetrics();

        density = displayMetrics.density;
        screenDensityDpi = displayMetrics.densityDpi;
        itemHeight = (int)(res.getDimension(R.dimen.item_normal_height) - 4 * density);
        itemSize = new com.d.a.b.a.e(itemHeight, itemHeight);
        bigItemHeight = (int)(res.getDimension(R.dimen.big_item_normal_height) - 4 * density);
        bigItemSize = new com.d.a.b.a.e(bigItemHeight, bigItemHeight);
        // Adding 0.5 rounds to the nearest pixel, so density 2.625 gives 263 rather than 262.
        thumbSize = (int)(100 * density + 0.5f);
        thumbSizeImage = new com.d.a.b.a.e(thumbSize, thumbSize);
        largeThumbSize = (int)(360 * density + 0.5f);
        largeThumbSizeImage = new com.d.a.b.a.e(largeThumbSize, largeThumbSize);
        final int maxCoverSide = (int)(SqueezeCtrl.memoryScale * 768);
        coverSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        if (coverSide > maxCoverSide) coverSide = maxCoverSide;
        coverSize = new com.d.a.b.a.e(coverSide, coverSide);

        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        maxImageSide = screenLongSide;

        // Dividing by density gives the long side in dp. Below 720 dp the image side may reach
        // 1280 px times the scale, otherwise only 1024 px, and never more than the screen's long
        // side.
        if ((screenLongSide / displayMetrics.density) < 720f) {
            maxImageSide = Math.min(maxImageSide, (int)(1280 * memoryScale));
        } else {
            maxImageSide = Math.min(maxImageSide, (int)(1024 * memoryScale));
        }

        // Four bytes per pixel of one full screen, plus half again. For example, 1080x1920 gives
        // 12,441,600.
        pixelBudget = (int)((displayMetrics.widthPixels * displayMetrics.heightPixels * 4) * 1.5);

        // 67 MB of the heap class is held back from the caches, so a memoryClass of 64 gives -3 MB
        // here.
        int availableMemory = (memoryClass - 67) * 1024 * 1024;

        Log.d("BaseApp", "Available Memory: " + Integer.toString(availableMemory));

        /*
         * split available RAM between caches:
         * 1. background
         * 2. cover - largest sequential load
         * 3. all images
         */
        int backgroundCacheSize = (int)Math.min(maxImageSide * maxImageSide * 4 + 512 * 1024, 16 * 1024 * 1024);
        availableMemory -= backgroundCacheSize;

        // Each cache is taken from what remains, and each is capped at 16 MB. With memoryClass 256
        // there are 189 MB to start, and a 1080 px cover side needs 1080*1080*4 + 512 KB =
        // 5,189,888 bytes. The cover cache keeps at least 512 KB when little or nothing remains.
        int nativeCacheSize = (int)Math.min(Math.min(Math.max(availableMemory, 512 * 1024), Math.pow(coverSide, 2) * 4 + 512 * 1024), 16 * 1024 * 1024);
        availableMemory -= nativeCacheSize;

        // The image cache always gets room for at least 60 item-sized bitmaps at 4 bytes per
        // pixel, even when the remainder is smaller. For example, 64 px items give 983,040 bytes.
        int memoryCacheSize = (int)Math.min(Math.max(Math.pow(itemHeight, 2) * 60 * 4, availableMemory), 16 * 1024 * 1024);

        Log.d("BaseApp", String.format("bg: %d, seq: %d, img: %d", backgroundCacheSize, nativeCacheSize, memoryCacheSize));

        final com.d.a.a.b.a.b mCache = new com.d.a.a.b.a.b(memoryCacheSize);
        final com.d.a.a.b.a.b sCache = new com.d.a.a.b.a.b(nativeCacheSize);
        final com.d.a.a.b.a.b bCache = new com.d.a.a.b.a.b(backgroundCacheSize);
        // This disk cache is shared by the primary and secondary loaders. The tertiary loader is
        // built without one.
        final com.d.a.a.a.a_2 dCache = com.d.a.b.b_2.a(getApplicationContext(), new com.d.a.a.a.b.b(), 0L, 0);

        com.d.a.c.c.a();
        if (primaryLoader.b()) primaryLoader.d();
        f_2.a_2 primaryBuilder = new f_2.a_2(getApplicationContext());
        primaryBuilder.b = true;
        f_2.a_2 primaryConfig = primaryBuilder.a(mCache).a(dCache);
        d_2.a_2 primaryOptions = new d_2.a_2();
        primaryOptions.h = true;
        primaryOptions.j = com.d.a.b.a.d.e;
        primaryConfig.c_3 = primaryOptions.a();
        primaryLoader.a(primaryConfig.a(3).a());
        primaryLoader.a(true);
        if (secondaryLoader.b()) secondaryLoader.d();
        f_2.a_2 secondaryBuilder = new f_2.a_2(getApplicationContext());
        secondaryBuilder.b = true;
        f_2.a_2 secondaryConfig = secondaryBuilder.a(sCache).a(dCache);
        d_2.a_2 secondaryOptions = new d_2.a_2();
        secondaryOptions.h = true;
        secondaryOptions.j = com.d.a.b.a.d.e;
        secondaryConfig.c_3 = secondaryOptions.a();
        secondaryLoader.a(secondaryConfig.a(1).a());
        secondaryLoader.a(true);

        d_2.a_2 redBgBuilder = new d_2.a_2();
        redBgBuilder.b = R.drawable.bg_red;
        redBgBuilder.c = R.drawable.bg_red;
        redBgBuilder.h = true;
        redBgBuilder.j = com.d.a.b.a.d.d;
        // This instance is passed as the a_2 implementation, so its a(Bitmap) below is what these
        // options refer to.
        redBgBuilder.o = this;
        redBgOptions = redBgBuilder.a();
        if (tertiaryLoader.b()) tertiaryLoader.d();
        f_2.a_2 tertiaryBuilder = new f_2.a_2(getApplicationContext());
        tertiaryBuilder.b = true;
        f_2.a_2 tertiaryConfig = tertiaryBuilder.a(bCache);
        tertiaryConfig.c_3 = redBgOptions;
        tertiaryLoader.a(tertiaryConfig.a(1).a());
        tertiaryLoader.a(false);
    }

    @Override
    public void onTerminate() {
        if (secondaryLoader.b())
            secondaryLoader.d();
        if (primaryLoader.b())
            primaryLoader.d();
        if (tertiaryLoader.b())
            tertiaryLoader.d();
        super.onTerminate();
    }

    @Override
    public final Bitmap a(Bitmap bitmap) {
        try {
            return SqueezeUtils.scaleAndCrop(bitmap, maxImageSide, maxImageSide, true, false, true);
        } catch (OutOfMemoryError e) {
            Log.e("SqueezeCtrl", e.getMessage(), e);
            return null;
        } catch (Throwable e) {
            Log.e("SqueezeCtrl", e.getMessage(), e);
            return null;
        }
    }

    public final void migratePreferences() {
        // Runs at most once per application instance.
        if (migrationDone) return;
        migrationDone = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        if (!preferences.contains("version")) {
            firstRun = true;
            initPreferences();
            editor = preferences.edit();
            editor.putInt("version", SqueezeCtrl.appVersionCode);
        } else {
            int version = preferences.getInt("version", SqueezeCtrl.appVersionCode);
            // Nothing to migrate when the stored version is the same or newer.
            if (SqueezeCtrl.appVersionCode <= version)
                return;
            SqueezeCtrl.upgraded = true;
            // The new version is stored before any conversion runs, so a conversion that fails or
            // returns early is not tried again on the next start.
            SharedPreferences.Editor verEd = preferences.edit();
            verEd.putInt("version", SqueezeCtrl.appVersionCode);
            verEd.apply();

            // A stored version below 168 gets the view-mode conversion, applied at once, and then
            // the network-delay conversion of versions below 197.
            if (version < 168) {
                // fix preference types
                editor = preferences.edit();
                int oldViewMode;

                // Old values were int bit flags. Bit 1 becomes "1" and "2", and bit 2 becomes "4".
                // For example 3 gives {"1","2","4"}, 0 gives an empty set, and an absent key
                // defaults to 1, giving {"1","2"}.
                oldViewMode = preferences.getInt("saveViewMode", 1);
                Set<String> newViewMode = new HashSet<>();
                if ((oldViewMode & 1) > 0) {
                    newViewMode.add("1");
                    newViewMode.add("2");
                }
                if ((oldViewMode & 2) > 0) {
                    newViewMode.add("4");
                }
                editor.remove("saveViewMode");
                editor.putStringSet("saveViewMode", newViewMode);

                oldViewMode = preferences.getInt("phoneDockedViewMode", 1);
                newViewMode = new HashSet<>();
                if ((oldViewMode & 1) > 0) {
                    newViewMode.add("1");
                    newViewMode.add("2");
                }
                if ((oldViewMode & 2) > 0) {
                    newViewMode.add("4");
                }
                editor.remove("phoneDockedViewMode");
                editor.putStringSet("phoneDockedViewMode", newViewMode);
                editor.apply();
            }
            if (version < 197) {
                editor = preferences.edit();
                // If parsing throws after the removal is queued, finally still applies the editor,
                // so the key is left absent rather than holding the old string.
                try {
                    String maxNetworkDelay = preferences.getString("defaultMaxNetworkDelay", "20000");
                    editor.remove("defaultMaxNetworkDelay");
                    editor.putInt("defaultMaxNetworkDelay", Integer.parseInt(maxNetworkDelay, 10));
                } catch (Exception e) {
                    return;
                } finally {
                    editor.apply();
                }
                return;
            } else {
                return;
            }
        }
        editor.apply();
    }

    protected void initPreferences() {
        // The first call sets the one flag that marks defaults as applied, so the others read
        // their files again. Only settings without a value get their default; existing values
        // are kept.
        PreferenceManager.setDefaultValues(this, R.xml.general_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.display_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.control_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.server_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.download_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.widget_preferences, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This flag is only ever set here; nothing in this class clears it.
        configChanged = true;
    }
}
