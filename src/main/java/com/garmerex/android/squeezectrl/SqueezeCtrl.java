/*
 * Application class whose onCreate copies the dimensions prepared by BaseApp into static fields
 * used across the screens, and which exposes shared static flags and a view cache. The size fields
 * read zero until onCreate has run. The loader and options aliases point at objects BaseApp owns.
 * init, called from each MainActivity start, turns the migration results into the welcome and
 * new-features flags.
 */
package com.garmerex.android.squeezectrl;

import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;

/**
 * The Application. BaseApp sets up sizes and image loaders; this class names them by the roles the
 * screens use and holds the session flags shared by the activities.
 */
public class SqueezeCtrl extends BaseApp {
    /**
     * Connect without asking at the next session restore; reloaded from the autoConnect pref.
     */
    public static volatile boolean autoConnect = true;
    /**
     * Set by init() from the first run and upgrade found by migratePreferences; INIT_APP clears them.
     */
    public static volatile boolean showWelcome = false, showNewFeatures = false;
    /**
     * A device whose resources mark it as a tablet can host the (purchased) tablet layout.
     */
    public static boolean tabletCapable = false;
    public static boolean noConnectButton = false;
    public static boolean suppressHomeHeader = false;
    public static boolean menuFiltering = false;
    /**
     * Search and favorites artwork is shown with the bundled icons.
     */
    public static boolean iconOverrides = true;
    public static AppConfig config;
    /**
     * Views shared by string key; being static, an entry stays for the life of the process unless
     * it is removed.
     */
    public static final HashMap<String, View> viewCache = new HashMap<>();

    /**
     * These aliases take the reference the BaseApp field holds when this class is initialised;
     * several names share one loader.
     */
    public static final ImageLoader imageLoader = primaryLoader;
    public static final ImageLoader iconLoader = primaryLoader;
    public static final ImageLoader smallImageLoader = primaryLoader;
    public static final ImageLoader coverLoader = secondaryLoader;

    /**
     * Aliases of BaseApp's three options sets and coverOptions; names on the same set behave
     * identically.
     */
    public static final DisplayImageOptions iconImageOptions = menuIconOptions;
    public static final DisplayImageOptions iconOptions = menuIconOptions;
    public static final DisplayImageOptions displayOptions = smallCoverOptions;
    public static final DisplayImageOptions smallDisplayOptions = smallCoverOptions;
    public static final DisplayImageOptions coverImageOptions = smallCoverOptions;
    public static final DisplayImageOptions imageOptions = mediumCoverOptions;
    public static final DisplayImageOptions nextArtworkOptions = mediumCoverOptions;
    public static final DisplayImageOptions coverDisplayOptions = coverOptions;
    public static final DisplayImageOptions artworkOptions = coverOptions;

    /**
     * Index 0 stands for a custom image file; the others are drawables. The last background colour
     * is the notification's fallback.
     */
    public static final int[] backgrounds = {0, R.drawable.bg_default, R.drawable.bg_blue, R.drawable.bg_green};
    /**
     * Holds a single entry, which is therefore also the last.
     */
    public static final int[] backgroundColors = {R.drawable.bg_default};

    public static int iconSize, smallIconSize, bigIconSize, largeIconSize, listIconWidth, listIconHeight,
            smallArtSize, mediumArtSize, coverArtSize, albumArtSize;
    public static ImageSize iconImageSize, smallIconTargetSize, bigIconTargetSize, smallImageSize,
            nextArtworkSize, artworkSize;

    @Override
    public void onCreate() {
        super.onCreate();
        // The four list-row dimensions all equal itemHeight, so list icons are square.
        iconSize = smallIconSize = listIconWidth = listIconHeight = itemHeight;
        bigIconSize = bigItemHeight;
        largeIconSize = mediumArtSize = largeThumbSize;
        smallArtSize = thumbSize;
        coverArtSize = albumArtSize = coverSide;
        // ImageSize targets for the loaders, matching the int sizes above.
        iconImageSize = smallIconTargetSize = itemSize;
        bigIconTargetSize = bigItemSize;
        smallImageSize = nextArtworkSize = thumbSizeImage;
        artworkSize = coverSize;
        // Copied from BaseApp once, at process start.
        tabletCapable = isTablet;
    }

    /**
     * Called by every MainActivity start; the preference migration and the welcome flags it sets
     * happen once per process.
     */
    public final void init() {
        // Once migrationDone is set, the flags keep their current values, including any clearing
        // INIT_APP has done.
        if (migrationDone)
            return;
        migratePreferences();
        // The first-run and upgrade results are read only after migratePreferences has run.
        showWelcome = firstRun;
        showNewFeatures = upgraded;
    }
}
