/*
 * Sets up the process when the app starts: it reads device, resource and heap facts into static
 * fields, derives image sizes and memory budgets from them, and builds three separate image
 * loaders, each with its own memory cache. The first two share one disk cache; the third loads
 * backgrounds with this object as pre-processor, so process() shrinks each decoded background
 * using maxImageSide. The budgets depend on order: memoryScale, coverSide and maxImageSide must be
 * set before the cache sizes are worked out. migratePreferences is not run by onCreate; it
 * compares a stored "version" preference with appVersionCode to apply first-run defaults or
 * one-time conversions.
 */
package com.garmerex.android.squeezectrl;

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

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.L;

import java.util.HashSet;
import java.util.Set;

public class BaseApp extends MultiDexApplication implements BitmapProcessor {
    // Each is a loader of its own, with its own configuration and caches; ImageLoader.getInstance()
    // would give all three the same one.
    public static final ImageLoader primaryLoader = new ImageLoader() { };
    public static final ImageLoader secondaryLoader = new ImageLoader() { };
    public static final ImageLoader tertiaryLoader = new ImageLoader() { };
    /**
     * Never written in this class; volatile so that a change made on one thread is seen by others.
     */
    public static volatile boolean primaryReady = false;
    public static volatile boolean secondaryReady = false;

    public static final DisplayImageOptions menuIconOptions;
    public static final DisplayImageOptions smallCoverOptions;
    public static final DisplayImageOptions mediumCoverOptions;
    public static final DisplayImageOptions coverOptions;

    static {
        // Menu icons and small covers decode with an integer sample size, so the bitmap can stay
        // larger than its view; the medium and full cover options use EXACTLY, which scales down
        // to the target size. All four show their placeholder while loading, for empty URIs and on
        // failure, and cache in memory and on disk.
        menuIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.menu_no_icon)
                .showImageForEmptyUri(R.drawable.menu_no_icon).showImageOnFail(R.drawable.menu_no_icon)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        smallCoverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_cover_small)
                .showImageForEmptyUri(R.drawable.no_cover_small).showImageOnFail(R.drawable.no_cover_small)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        mediumCoverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_cover_medium)
                .showImageForEmptyUri(R.drawable.no_cover_medium).showImageOnFail(R.drawable.no_cover_medium)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        coverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_cover)
                .showImageForEmptyUri(R.drawable.no_cover).showImageOnFail(R.drawable.no_cover)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    public static DisplayImageOptions redBgOptions;

    public static boolean isTablet;
    public static int screenLongSide, itemHeight, bigItemHeight, thumbSize, largeThumbSize, coverSide, maxImageSide, pixelBudget, appVersionCode, screenDensityDpi;
    public static double memoryScale = 1;
    public static ImageSize itemSize, bigItemSize, thumbSizeImage, largeThumbSizeImage, coverSize;
    public static final ImageSize coverImageSize = new ImageSize(670, 670);
    public static volatile int currentColor;
    /**
     * hasMySb starts true and is overwritten from resources in onCreate; configChanged is set by
     * onConfigurationChanged and not cleared in this class.
     */
    public static boolean firstRun = false, upgraded = false, legacyMode = false, hasSystemLine, hasMySb = true, configChanged = false;
    public static float density;

    public static String lastUrl = null, lastTitle = null;

    protected boolean migrationDone = false;

    @Override
    public void onCreate() {
        super.onCreate();

        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager onCreate stops here, leaving every ImageSize null, the int sizes
        // zero, memoryScale at 1 and none of the three loaders initialised.
        if (activityManager == null) return;

        try {
            // If the package lookup fails appVersionCode keeps its earlier value, 0 in a fresh
            // process, and migratePreferences then stores and compares that value.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final Resources res = getResources();

        hasSystemLine = res.getBoolean(R.bool.is_systemline);
        hasMySb = res.getBoolean(R.bool.has_mysb);
        // API 23 and later use the two-argument getColor with no theme; older releases only have
        // the one-argument form.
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
        // Item images are 4 dp smaller than the row height; at density 3 that takes 12 px off the
        // row's pixel height.
        itemHeight = (int)(res.getDimension(R.dimen.item_normal_height) - 4 * density);
        itemSize = new ImageSize(itemHeight, itemHeight);
        bigItemHeight = (int)(res.getDimension(R.dimen.big_item_normal_height) - 4 * density);
        bigItemSize = new ImageSize(bigItemHeight, bigItemHeight);
        // Adding 0.5 before the cast rounds to nearest: at density 2.75, 100 dp gives 275.5,
        // stored as 275, and 360 dp gives 990.
        thumbSize = (int)(100 * density + 0.5f);
        thumbSizeImage = new ImageSize(thumbSize, thumbSize);
        largeThumbSize = (int)(360 * density + 0.5f);
        largeThumbSizeImage = new ImageSize(largeThumbSize, largeThumbSize);
        // The cover side is the screen's short side, capped at 768 times memoryScale: a 1080 x
        // 1920 screen keeps 1080 with memoryScale 2 (cap 1536) and drops to 768 with memoryScale
        // 1.
        final int maxCoverSide = (int)(SqueezeCtrl.memoryScale * 768);
        coverSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        if (coverSide > maxCoverSide) coverSide = maxCoverSide;
        coverSize = new ImageSize(coverSide, coverSide);

        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        maxImageSide = screenLongSide;

        // Long sides under 720 dp get a cap of 1280 x memoryScale, larger ones 1024 x memoryScale:
        // 1920 px at density 3 is 640 dp, so with memoryScale 2 the cap is 2560 and maxImageSide
        // stays 1920; 2560 px at density 2 is 1280 dp, so it becomes 2048.
        if ((screenLongSide / displayMetrics.density) < 720f) {
            maxImageSide = Math.min(maxImageSide, (int)(1280 * memoryScale));
        } else {
            maxImageSide = Math.min(maxImageSide, (int)(1024 * memoryScale));
        }

        // Four bytes per pixel for the whole screen, times 1.5: 1080 x 1920 gives 12,441,600; it
        // is not read in this class.
        pixelBudget = (int)((displayMetrics.widthPixels * displayMetrics.heightPixels * 4) * 1.5);

        // 67 MB of the heap class is held back from the caches, so any memoryClass below 67 makes
        // this negative, and the subtractions below can push it further down.
        int availableMemory = (memoryClass - 67) * 1024 * 1024;

        Log.d("BaseApp", "Available Memory: " + Integer.toString(availableMemory));

        /*
         * split available RAM between caches:
         * 1. background
         * 2. cover - largest sequential load
         * 3. all images
         */
        int backgroundCacheSize = Math.min(maxImageSide * maxImageSide * 4 + 512 * 1024, 16 * 1024 * 1024);
        // The background cache fits one square maxImageSide ARGB bitmap plus 512 KB, at most 16
        // MB: maxImageSide 1920 gives 14,745,600 + 524,288 = 15,269,888 bytes. It is taken first,
        // so the cover and image caches share what is left.
        availableMemory -= backgroundCacheSize;

        // Each cache is taken from what remains, and each is capped at 16 MB. With memoryClass 256
        // there are 189 MB to start, and a 1080 px cover side needs 1080*1080*4 + 512 KB =
        // 5,189,888 bytes. The cover cache keeps at least 512 KB when little or nothing remains.
        int coverCacheSize = (int)Math.min(Math.min(Math.max(availableMemory, 512 * 1024), Math.pow(coverSide, 2) * 4 + 512 * 1024), 16 * 1024 * 1024);
        availableMemory -= coverCacheSize;

        // The image cache takes whatever remains, never less than room for 60 square item bitmaps
        // at 4 bytes a pixel and never more than 16 MB: itemHeight 160 gives a floor of 6,144,000
        // bytes, and with 189 MB minus the two caches above the 16 MB cap applies.
        int memoryCacheSize = (int)Math.min(Math.max(Math.pow(itemHeight, 2) * 60 * 4, availableMemory), 16 * 1024 * 1024);

        Log.d("BaseApp", String.format("bg: %d, seq: %d, img: %d", backgroundCacheSize, coverCacheSize, memoryCacheSize));

        final LruMemoryCache imageCache = new LruMemoryCache(memoryCacheSize);
        final LruMemoryCache coverCache = new LruMemoryCache(coverCacheSize);
        final LruMemoryCache backgroundCache = new LruMemoryCache(backgroundCacheSize);
        // Passing 0 for both size and file count makes the library build a disk cache with no size
        // or count limit; the first two loaders share this one object.
        final DiskCache diskCache = DefaultConfigurationFactory.createDiskCache(getApplicationContext(),
                new HashCodeFileNameGenerator(), 0L, 0);

        // Turns off the image library's own log output.
        L.writeLogs(false);
        // The library keeps its first configuration if init is called again, so a loader already
        // set up is destroyed before it gets the new one; the same holds for the two loaders
        // below.
        if (primaryLoader.isInited()) primaryLoader.destroy();
        // List images load on three threads into the item cache;
        // denyCacheImageMultipleSizesInMemory keeps one decoded size per URI in memory, dropping
        // the others when a new size is cached.
        primaryLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory().memoryCache(imageCache).diskCache(diskCache)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY).build())
                .threadPoolSize(3).build());
        primaryLoader.handleSlowNetwork(true);
        if (secondaryLoader.isInited()) secondaryLoader.destroy();
        // Covers load on a single thread into their own cache, so cover loads run one at a time
        // and do not evict list images.
        secondaryLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory().memoryCache(coverCache).diskCache(diskCache)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY).build())
                .threadPoolSize(1).build());
        secondaryLoader.handleSlowNetwork(true);

        // This instance is the pre-processor, so its process(Bitmap) below is what these options
        // refer to.
        redBgOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.bg_red)
                .showImageOnFail(R.drawable.bg_red).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).preProcessor(this).build();
        if (tertiaryLoader.isInited()) tertiaryLoader.destroy();
        // Backgrounds use the background cache, one thread and redBgOptions as defaults; no disk
        // cache is passed here, and slow-network handling is off for this loader.
        tertiaryLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory().memoryCache(backgroundCache)
                .defaultDisplayImageOptions(redBgOptions).threadPoolSize(1).build());
        tertiaryLoader.handleSlowNetwork(false);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices the
        // loaders are not torn down here.
        if (secondaryLoader.isInited())
            secondaryLoader.destroy();
        if (primaryLoader.isInited())
            primaryLoader.destroy();
        if (tertiaryLoader.isInited())
            tertiaryLoader.destroy();
        super.onTerminate();
    }

    @Override
    public final Bitmap process(Bitmap bitmap) {
        try {
            // Passes maxImageSide as both target dimensions, so backgrounds are sized by the same
            // limit that set the background cache.
            return SqueezeUtils.scaleAndCrop(bitmap, maxImageSide, maxImageSide, true, false, true);
        } catch (OutOfMemoryError e) {
            // Any error or exception, memory exhaustion included, is logged and turned into a null
            // result instead of propagating into the loader's thread.
            Log.e("SqueezeCtrl", e.getMessage(), e);
            return null;
        } catch (Throwable e) {
            Log.e("SqueezeCtrl", e.getMessage(), e);
            return null;
        }
    }

    public final void migratePreferences() {
        // migrationDone is set before any work, so a second call on the same instance does
        // nothing, even when the first one returned early.
        if (migrationDone) return;
        migrationDone = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        // No stored "version" marks a first run: defaults are written and the current code is
        // recorded by the editor applied at the end, which only this path reaches.
        if (!preferences.contains("version")) {
            firstRun = true;
            initPreferences();
            editor = preferences.edit();
            editor.putInt("version", SqueezeCtrl.appVersionCode);
        } else {
            int version = preferences.getInt("version", SqueezeCtrl.appVersionCode);
            // A stored version equal to or above the current code leaves nothing to convert.
            if (SqueezeCtrl.appVersionCode <= version)
                return;
            SqueezeCtrl.upgraded = true;
            // The new version is applied before any conversion, so a conversion that stops early
            // is not retried on the next start.
            SharedPreferences.Editor verEd = preferences.edit();
            verEd.putInt("version", SqueezeCtrl.appVersionCode);
            verEd.apply();

            // A stored version below 168 gets the view-mode conversion, applied at once, and then
            // the network-delay conversion of versions below 197.
            if (version < 168) {
                // fix preference types
                editor = preferences.edit();
                int oldViewMode;

                oldViewMode = preferences.getInt("saveViewMode", 1);
                Set<String> newViewMode = new HashSet<>();
                // Old bit 1 becomes entries "1" and "2", bit 2 becomes "4": a stored 3 gives
                // {"1","2","4"}, 0 gives an empty set, and a missing key reads as 1, giving
                // {"1","2"}.
                if ((oldViewMode & 1) > 0) {
                    newViewMode.add("1");
                    newViewMode.add("2");
                }
                if ((oldViewMode & 2) > 0) {
                    newViewMode.add("4");
                }
                // Removing and putting in one editor leaves the new string set as the stored value
                // for the key.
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
                try {
                    // The old value was stored as text; it is parsed in base 10, with "20000" used
                    // when absent.
                    String maxNetworkDelay = preferences.getString("defaultMaxNetworkDelay", "20000");
                    editor.remove("defaultMaxNetworkDelay");
                    // Integer.parseInt runs before putInt, so if the text does not parse only the
                    // remove is queued; the catch returns and finally still applies it, leaving
                    // the key absent.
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
        // Only ever set to true here; nothing in this class resets it.
        configChanged = true;
    }
}
