/*
 * Builds and drives the main screen's layout for one activity: a phone arrangement with an action
 * bar search and a three-panel sliding view, or a tablet arrangement whose inflated layout depends
 * on a stored view type chosen per device mode (docked, car docked, charging, normal, each
 * optionally split by portrait). The constructor adds the fixed fragments by tag, wires panel and
 * click listeners, and restores panel position, view type and jukebox search text from the saved
 * bundle; switchViewType later tears one tablet layout down and builds another. A paused flag,
 * cleared by onResume or resumeLayout and set by onPause, gates most UI work, and while paused the
 * work is deferred through preference flags or a runnable queue that onResume drains. The helper
 * also tracks which header menu page applies, keeps it in step with the visible panel, and routes
 * back presses through search, menus, scrims and panels before leaving them to the caller.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.adapter.PlayerAdapter;
import com.garmerex.android.squeezectrl.dialog.BackgroundSelector;
import com.garmerex.android.squeezectrl.dialog.ImageViewerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The constructor registers this helper as a back stack listener; destroy removes that
 * registration and releases the panel and jukebox controllers, so it pairs with construction.
 */
final public class LayoutHelper implements FragmentManager.OnBackStackChangedListener {
    protected final AppCompatActivity activity;
    protected LayoutInflater layoutInflater;
    protected SharedPreferences viewPrefs;
    protected SharedPreferences appPrefs;
    protected PositionPopupFragment positionPopup;
    protected BaseHeaderMenuFragment headerMenu;
    protected View headerMenuArrow;
    private PlayerMenu playerMenu;
    protected FooterFragment footerFragment;
    private VolumeBox volumeBox;
    ServerOptionsFragment serverOptionsPopup;
    PlaylistHeaderFragment playlistMenu;
    /**
     * Restored from the saved bundle and handed to AlbumJukeboxController when the jukebox view is
     * built; saveState writes back the controller's current search string.
     */
    private String jukeboxSearchString = null;
    protected FragmentManager fragmentManager;
    protected LocalBroadcastManager localBroadcastManager;
    protected Resources resources;
    /**
     * UI operations queued by the spinner tasks while paused; onResume polls and runs them in
     * insertion order until the queue is empty.
     */
    private ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    private ServerMessageFragment serverMessagePopup;
    private ImageButton homeButton;
    private ImageButton playlistButton;
    private ViewGroup searchBox;
    protected TextView headerTitleView;
    protected TextView headerTitleText;
    private View spinnerLayer;
    /**
     * Set only for tablet view type 0 inside setupLayout; teardownView and destroy set it back to
     * null, and every use outside setupLayout checks for null first.
     */
    PanelController panelController = null;
    protected SlidingLinearLayout slidingLayout = null;
    /**
     * Last index reported by a sliding layout's onPanelChanged, where 0 is the main panel; saved
     * as phonePanelPosition and reapplied with scrollToPanel by onResume.
     */
    protected int panelPosition = 0;
    /**
     * Static, so every instance shares it and it survives this helper; getCurrentViewType exposes
     * it. Type 0 inflates the sliding panel view, 1 the player view and 2 the jukebox view, while
     * -1 is only written to force switchViewType to rebuild.
     */
    protected static int currentViewType;
    View middleScrim;
    protected View leftScrim;
    private View scrimView;
    protected View footerView;
    private boolean tabletMode = false;
    private View playlistPanel;
    private View playlistPanelContent;
    /**
     * currentState is the page the header menu opens on; lastPanelState keeps the main panel's
     * page so sliding back to panel 0 can restore it after panels 1 and 2 overwrote currentState.
     */
    protected BaseHeaderMenuFragment.HeaderPage currentState;
    protected BaseHeaderMenuFragment.HeaderPage lastPanelState;
    protected String currentTitle;
    /**
     * Starts true, so panel callbacks, list replacement and spinner changes are held back until
     * resumeLayout or onResume clears it; volatile because onPause writes it under this instance's
     * lock while other methods read it unlocked.
     */
    protected volatile boolean paused = true;
    protected SearchController searchController;
    /**
     * Whether the position popup was showing when state was saved; resumeLayout reshows the popup
     * when this is true.
     */
    private boolean positionBoxState = false;
    private AlbumJukeboxController albumJukebox;

    /**
     * The order of steps matters: preferences and the view type are read first, fragments left
     * from a different mode are cleared before any lookup by tag, and setCurrentState runs last
     * because its choice depends on whether a header menu fragment was created.
     */
    LayoutHelper(AppCompatActivity context, LocalBroadcastManager broadcastManager,
                 FragmentManager newFragmentManager, final SearchController newSearchController,
                 SharedPreferences newViewPrefs, SharedPreferences newAppPrefs,
                 Bundle savedState) {
        activity = context;
        layoutInflater = context.getLayoutInflater();
        localBroadcastManager = broadcastManager;
        fragmentManager = newFragmentManager;
        searchController = newSearchController;

        viewPrefs = newViewPrefs;
        appPrefs = newAppPrefs;
        resources = context.getResources();
        currentState = BaseHeaderMenuFragment.HeaderPage.HOME;
        tabletMode = appPrefs.getBoolean("tabletMode", false);
        // Computed in phone mode too, so the saved currViewType comparison and the static value
        // are meaningful in both modes.
        currentViewType = getTabletViewType(activity, viewPrefs);
        boolean clearFragments = false;
        // A change of tablet mode or view type since the state was saved means the restored
        // fragments belong to the other layout; for example a saved currViewType of 0 with a newly
        // computed type of 2 sets clearFragments.
        if (savedState != null) {
            panelPosition = savedState.getInt("phonePanelPosition", 0);
            boolean prevTabletMode = savedState.getBoolean("prevTabletMode",
                    tabletMode);
            clearFragments = prevTabletMode != tabletMode;

            clearFragments |= currentViewType != savedState.getInt("currViewType",
                    currentViewType);
            jukeboxSearchString = savedState.getString("jukeboxSearchString");
            positionBoxState = savedState.getBoolean("positionBoxState", false);
        }
        fragmentManager.addOnBackStackChangedListener(this);

        if (clearFragments) {
            // Keeps the list fragment and its back stack for the phone layout and tablet type 0,
            // and drops them for any other tablet view type.
            boolean removeListFragment = tabletMode && currentViewType != 0;
            clearFragments(fragmentManager, removeListFragment, true);
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();
        // Tablet popups are placed in the same transaction that setupLayout commits, so they
        // arrive together with the layout's own fragments.
        if (appPrefs.getBoolean("tabletMode", false)) {
            // Tablet
            try {
                serverOptionsPopup = addFragment(fragmentManager, trans,
                        R.id.server_options_popup,
                        "server_options_popup", ServerOptionsFragment.class,
                        null);
                serverMessagePopup = addFragment(fragmentManager, trans,
                        R.id.server_message_popup,
                        "server_message_popup", ServerMessageFragment.class,
                        null);
            } catch (Exception e) {
                Log.e("LayoutHelper", "Error adding fragments", e);
                activity.finish();
            }

            setupLayout(currentViewType, trans);

            // A restored image viewer in the list container is turned into a dialog: its title and
            // image list are read first, showTagFragment with a null tag and flag 0 then pops only
            // the top back stack entry, and the dialog tag carries the current time so repeated
            // shows do not share a tag.
            Fragment listFragment = fragmentManager.findFragmentById(R.id.list_container);
            if (listFragment instanceof ImageViewerFragment) {
                ImageViewerFragment imageViewer = (ImageViewerFragment) listFragment;
                String listTitle = imageViewer.title;
                ArrayList<HashMap<String, String>> imageList = imageViewer.imageList;
                showTagFragment(false, null);
                ImageViewerDialog imageViewerDialog = ImageViewerDialog.newInstance(listTitle, imageList);
                imageViewerDialog.show(fragmentManager, "IMAGEVIEWER_"
                        + System.currentTimeMillis());
            }
            // The tablet search lives in a fixed search_box view: its content area hosts the
            // results menu, results start hidden, the SearchView inside is bound to the
            // controller, and a slide animator loaded from resources is aimed at the box.
            searchBox = (ViewGroup) findView(R.id.search_box);
            searchController.menuView = new SearchMenuView(layoutInflater,
                    (ViewGroup) searchBox.findViewById(R.id
                            .search_box_content), true);
            searchController.setResultsVisible(false);
            SearchView searchView = (SearchView) searchBox.findViewById(R.id
                    .search_query_text);
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(true);
            searchController.bindSearchView(searchView);
            ObjectAnimator slide = (ObjectAnimator) AnimatorInflater
                    .loadAnimator(activity,
                            R.animator.slide);
            slide.setTarget(searchBox);
            searchController.slideAnimator = slide;
            searchController.slideAnimator.addListener(
                    new SlideAnimatorListener(
                            searchController));
        } else {
            // Phone
            ActionBar actionBar = activity.getDelegate().getSupportActionBar();
            // Inflating with the action bar's themed context makes the custom view pick up the
            // action bar theme; passing main_view as parent with attachToRoot false only supplies
            // layout params.
            LayoutInflater inflater = LayoutInflater.from(actionBar.getThemedContext());
            View actionBarView = inflater.inflate(R.layout.search_action,
                    (ViewGroup) activity.findViewById(R.id.main_view), false);
            actionBar.setCustomView(actionBarView);
            // Toggles the search action view: collapses it when expanded, otherwise expands it;
            // the tap does nothing while the controller has no searchView.
            actionBarView.findViewById(R.id.search_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (searchController != null) {
                                SearchController controller = searchController;
                                if (controller.searchView != null) {
                                    boolean actionViewExpanded = controller.searchMenuItem
                                            .isActionViewExpanded();
                                    MenuItem searchItem = controller.searchMenuItem;
                                    if (actionViewExpanded) {
                                        searchItem.collapseActionView();
                                        return;
                                    }
                                    searchItem.expandActionView();
                                }
                            }
                        }
                    });
            headerMenuArrow = actionBarView.findViewById(R.id.header_menu_arrow);
            try {
                // The phone header menu also serves as the search controller's menu view, so
                // search results are shown through the header menu.
                footerFragment = addFragment(fragmentManager, trans,
                        R.id.footer, "footer", CastButtonFragment.class, null);
                ServerOptionsHeaderFragment phoneHeaderMenu = addFragment(fragmentManager, trans,
                        R.id.header_menu, "header_menu",
                        ServerOptionsHeaderFragment.class, null);
                headerMenu = phoneHeaderMenu;
                searchController.menuView = phoneHeaderMenu;
                positionPopup = addFragment(fragmentManager, trans,
                        R.id.position_popup, "position_popup",
                        PositionPopupFragment.class, null);
                addFragment(fragmentManager, trans, R.id.playlist_fragment,
                        "playlist",
                        PlaylistFragment.class, null);
                addFragment(fragmentManager, trans, R.id.nowplaying_fragment,
                        "now_playing", NowPlayingFragment.class, null);
            } catch (Exception e) {
                Log.e("LayoutHelper", "Error adding fragments", e);
                activity.finish();
            }
            // The home list is added only when no fragment tagged home was restored, so a
            // recreated activity keeps its existing list.
            if (fragmentManager.findFragmentByTag("home") == null) {
                String home = "home";
                addListFragment(trans, home, false);
            }
            // The phone path commits its own transaction here; the tablet path relies on
            // setupLayout to commit.
            trans.commit();
            headerTitleView = (TextView) findView(R.id.header_title);
            headerTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleHeaderMenu();
                }
            });
            // headerTitleText is only set on the phone path, which limits nowPlayingReceiver's
            // title updates to the phone layout.
            headerTitleText = headerTitleView;
            spinnerLayer = findView(R.id.spinner_layer);
            footerView = findView(R.id.footer);
            slidingLayout = (SlidingLinearLayout) findView(R.id.view_holder);
            // Phone panels are 0 main, 1 now playing and 2 playlist. onPanelSelected only switches
            // the header page, while onPanelChanged also records the position, updates the title
            // and rebuilds the options menu.
            slidingLayout.setListener(new SlidingLinearLayout.PanelListener() {
                @Override
                public void onPanelSelected(int panelIdx) {
                    switch (panelIdx) {
                        case 1:
                            if (paused) {
                                return;
                            }
                            showHeaderPage(PlaylistManager
                                            .hasTracks(),
                                    BaseHeaderMenuFragment.HeaderPage.NOWPLAYING, false);
                            break;
                        case 2:
                            if (paused) {
                                return;
                            }
                            showHeaderPage(true,
                                    BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                            break;
                        default:
                            if (!paused) {
                                // Back on the main panel the header page saved for it is restored.
                                setCurrentState(lastPanelState, false);
                            }
                            break;
                    }
                }

                @Override
                public void onPanelChanged(int panelIdx) {
                    // Recorded before the paused check, so saveState and onResume see the real
                    // position even when a scroll ends while paused.
                    panelPosition = panelIdx;
                    switch (panelPosition) {
                        case 1:
                            if (paused) {
                                return;
                            }
                            if (headerTitleView != null) {
                                String npString = resources.getString(R.string.now_playing);
                                // For example, with current index 4 and 12 tracks the title
                                // becomes the now_playing string followed by " 5/12"; with no
                                // tracks only the string is shown.
                                if (PlaylistManager.getTrackCount() > 0) {
                                    npString += " "
                                            + (PlaylistManager.getCurrentIndex()
                                            + 1) + "/"
                                            + PlaylistManager.getTrackCount();
                                }
                                headerTitleView.setText(npString);
                            }
                            showHeaderPage(PlaylistManager.hasTracks(),
                                    BaseHeaderMenuFragment.HeaderPage.NOWPLAYING, false);
                            break;
                        case 2:
                            if (paused) {
                                return;
                            }
                            if (headerTitleView != null) {
                                String playlistString = resources.getString(
                                        R.string.current_playlist);
                                headerTitleView.setText(playlistString);
                            }
                            showHeaderPage(true,
                                    BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                            break;
                        default:
                            if (!paused) {
                                // currentTitle holds the last title passed to setTitle, which was
                                // not displayed while a side panel was showing.
                                setTitle(currentTitle);
                                setCurrentState(lastPanelState, false);
                            }
                            break;
                    }
                    if (!paused) {
                        // The options menu is rebuilt so it reflects the newly selected panel.
                        activity.invalidateOptionsMenu();
                    }
                }
            });
            // help overlays
            View overlay;
            // A help overlay stays visible until viewPrefs holds true under the key stored as the
            // overlay's view tag, which must be a String.
            if ((overlay = findView(R.id.help_overlay)) != null) {
                String helpString = (String) overlay.getTag();
                if (!viewPrefs.getBoolean(helpString, false)) {
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            if ((overlay = findView(R.id.help_overlay3)) != null) {
                String helpString = (String) overlay.getTag();
                if (!viewPrefs.getBoolean(helpString, false)) {
                    overlay.setVisibility(View.VISIBLE);
                }
            }
        }

        scrimView = findView(R.id.scrim);
        // Visibility follows alpha around animations: fading in from 0 makes the scrim visible at
        // the start, and fading out to 0 makes it GONE at the end. For example, animating 1 to 0
        // leaves it visible at start (alpha 1) and hides it at end (alpha 0), so a transparent
        // scrim never catches touches.
        scrimView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scrimView.getAlpha() == 0f) {
                    scrimView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (scrimView.getAlpha() == 0f) {
                    scrimView.setVisibility(View.VISIBLE);
                }
            }
        });
        // These two fragments are looked up by container id instead of being added here, so the
        // inflated layout must already hold them; hideView, toggleScrim, fadeOutScrim and others
        // call playerMenu directly.
        playerMenu = (PlayerMenu) fragmentManager.findFragmentById(R.id.player_menu);
        volumeBox = (VolumeBox) fragmentManager.findFragmentById(R.id.volume_popup);
        BaseHeaderMenuFragment.HeaderPage state;
        // The header starts OFF when there is no header menu (tablet types 1 and 2 create none),
        // when it cannot show HOME, or when SqueezeCtrl.suppressHomeHeader is set.
        if (headerMenu == null ||
                (!headerMenu.supportsPage(BaseHeaderMenuFragment.HeaderPage.HOME))
                        || SqueezeCtrl.suppressHomeHeader) {
            state = BaseHeaderMenuFragment.HeaderPage.OFF;
        } else {
            state = BaseHeaderMenuFragment.HeaderPage.HOME;
        }
        setCurrentState(state, true);
    }

    /**
     * Read-only access to the static type for callers outside this helper.
     */
    static int getCurrentViewType() {
        return currentViewType;
    }

    /**
     * Maps the mode from computeViewType to a stored view type. Portrait modes first try their own
     * key, then the matching landscape key, then the resource default. For example mode 6 reads
     * tabletViewTypeCarDockedPortrait, falling back to tabletViewTypeCarDocked and then
     * defaultCarDockView.
     */
    private static int getTabletViewType(Context context,
                                         SharedPreferences viewPrefs) {
        int viewType;
        Resources resources = context.getResources();
        int mode = computeViewType(context, viewPrefs);
        switch (mode) {
            case 1:
                viewType = viewPrefs.getInt("tabletViewTypeDocked", resources.getInteger(R.integer.defaultDeskDockView));
                break;
            case 2:
                viewType = viewPrefs.getInt("tabletViewTypeCarDocked", resources.getInteger(R.integer.defaultCarDockView));
                break;
            case 5:
                viewType = viewPrefs.getInt("tabletViewTypeDockedPortrait", viewPrefs.getInt(
                        "tabletViewTypeDocked", resources.getInteger(R.integer.defaultDeskDockView)));
                break;
            case 6:
                viewType = viewPrefs.getInt("tabletViewTypeCarDockedPortrait", viewPrefs.getInt(
                        "tabletViewTypeCarDocked", resources.getInteger(R.integer.defaultCarDockView)));
                break;
            case 3:
            // Charging modes share one lookup: mode 3 reads tabletViewTypeCharging, and mode 7
            // uses that value only as the fallback for tabletViewTypeChargingPortrait.
            case 7:
                viewType = viewPrefs.getInt("tabletViewTypeCharging", resources.getInteger(R.integer.defaultChargingView));
                if (mode == 7) {
                    viewType = viewPrefs.getInt("tabletViewTypeChargingPortrait", viewType);
                }
                break;
            case 4:
                viewType = viewPrefs.getInt("tabletViewTypeNormalPortrait", viewPrefs.getInt(
                        "tabletViewTypeNormal", resources.getInteger(R.integer.defaultView)));
                break;
            default:
                viewType = viewPrefs.getInt("tabletViewTypeNormal", resources.getInteger(R.integer.defaultView));
        }
        return viewType;
    }

    /**
     * Returns 0 normal, 1 docked, 2 car docked or 3 charging, checked in that order, each needing
     * its bit in the saveViewMode flags and a matching device state. For example flags 3 with dock
     * flags 2 fails the docked test (2 & 1 is 0) and returns 2.
     */
    private static int computeViewType(final Context context, final SharedPreferences viewPrefs) {
        int viewSettingType = SqueezeUtils.parseFlags(viewPrefs.getStringSet("saveViewMode", null));
        int deviceContext = SqueezeUtils.getDockFlags(context, viewPrefs);
        int orientation = context.getResources().getConfiguration().orientation;
        int result;
        if ((viewSettingType & 1) > 0 && (deviceContext & 1) > 0) {
            // Docked
            result = 1;
        } else if ((viewSettingType & 2) >
                0 && (deviceContext & 2) > 0) {
            // Car docked
            result = 2;
        } else if ((viewSettingType & 4) > 0 &&
                SqueezeUtils.isCharging(context, viewPrefs)) {
            // Charging
            result = 3;
        } else {
            // Normal
            result = 0;
        }
        // Portrait adds 4 when per-orientation views are enabled, giving 4 to 7; the example above
        // in portrait returns 6.
        if (viewPrefs.getBoolean("saveOrientationView", false)
            && orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            result += 4;
        }
        return result;
    }

    /**
     * Returns the fragment already tagged title when there is one, leaving the transaction and its
     * arguments untouched; otherwise creates fragmentClass through its no-argument constructor,
     * applies args and queues a replace into the container.
     */
    private static <T extends Fragment> T addFragment(FragmentManager fm,
                                            FragmentTransaction trans,
                                            int containerId,
                                            String title,
                                            Class<T> fragmentClass,
                                            Bundle args)
            throws IllegalAccessException, InstantiationException {
        T f;
        // The cast is unchecked, so a tag must stay tied to one class within a layout; an older
        // fragment of another class under the same tag only fails at the caller's assignment,
        // which is why clearFragments removes tagged fragments before another layout is built.
        if ((f = (T) fm.findFragmentByTag(title)) == null) {
            f = fragmentClass.newInstance();
            if (args != null) {
                f.setArguments(args);
            }
            trans.replace(containerId, f, title);
        }
        return f;
    }

    /**
     * The title is used as the fragment tag and "MENU_" plus the title as the back stack name; for
     * "home" that gives tag home and back stack name MENU_home.
     */
    private MenuFragment addListFragment(FragmentTransaction trans,
                                         String title,
                                         boolean addToBackStack) {
        MenuFragment menuFragment = MenuFragment.newInstance(title);
        replaceListFragment(trans, menuFragment, "MENU_" + title, title,
                addToBackStack);
        return menuFragment;
    }

    /**
     * Inflates the layout for a tablet view type into view_holder, adds its fragments to trans and
     * commits, then adjusts margins, saves the type for the current device mode and shows help
     * overlays.
     */
    private void setupLayout(int viewType, FragmentTransaction trans) {
        ViewGroup viewHolder = (ViewGroup) findView(R.id.view_holder);
        // A view holder that already has children is left as it is; teardownView empties it before
        // a rebuild so this check then passes.
        if (viewHolder.getChildCount() > 0) {
            return;
        }
        ViewGroup.MarginLayoutParams serverMessageParams = null;
        final View serverMessage = findView(R.id.server_message_popup);
        if (serverMessage != null) {
            serverMessageParams = (ViewGroup.MarginLayoutParams)
                    serverMessage.getLayoutParams();
        }
        int marginLeft;
        // Each type picks a left margin for the player menu and a top margin for the server
        // message popup; both are scaled by SqueezeCtrl.density and applied after the commit.
        switch (viewType) {
            case 0:
                marginLeft = 104;
                if (serverMessageParams != null) {
                    serverMessageParams.topMargin = (int) (47 * SqueezeCtrl.density);
                }
                layoutInflater.inflate(R.layout.sliding_panel_view,
                        viewHolder);
                final int orientation = resources.getConfiguration().orientation;
                // Use different panel controller depending on orientation
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait uses ThreePanelController and landscape SlidingPanelController; in
                    // both cases the controller is attached to the activity before any scrim or
                    // fragment wiring.
                    panelController = new ThreePanelController();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    panelController = new SlidingPanelController();
                }
                panelController.attachActivity(activity);
                headerMenuArrow = findView(R.id.header_menu_arrow);
                leftScrim = findView(R.id.left_scrim);
                // The listener copies leftScrim into its own field, so callbacks still reach the
                // view after teardownView sets leftScrim to null.
                leftScrim.animate().setListener(
                        new AnimatorListenerAdapter() {
                            View scrim = leftScrim;

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (scrim.getAlpha() == 0f) {
                                    scrim.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                if (scrim.getAlpha() == 0f) {
                                    scrim.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                middleScrim = findView(R.id.middle_scrim);
                // The presence of a middle scrim marks the three-panel layout, which gets
                // HeaderMenuFragment and a playlist header menu. Without it, the layout uses home
                // and playlist buttons over a two-panel sliding layout (0 main, 1 playlist) and
                // ServerOptionsHeaderFragment as the header menu.
                if (middleScrim != null) {
                    middleScrim.animate().setListener(
                            new AnimatorListenerAdapter() {
                                View scrim = middleScrim;

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (scrim.getAlpha() == 0f) {
                                        scrim.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (scrim.getAlpha() == 0f) {
                                        scrim.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } else {
                    homeButton = (ImageButton) findView(R.id.home_button);
                    homeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scrolls back to the main panel when a side panel is showing, then
                            // pops the list back stack to home.
                            if (slidingLayout != null && panelPosition != 0) {
                                slidingLayout.scrollToPanel(0, true);
                            }
                            popToHome();
                        }
                    });
                    playlistButton = (ImageButton) findView(R.id.playlist_button);
                    // Switches between panel 0 and panel 1 of the two-panel layout.
                    playlistButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (slidingLayout != null) {
                                if (panelPosition == 1) {
                                    slidingLayout.scrollToPanel(0, true);
                                } else {
                                    slidingLayout.scrollToPanel(1, true);
                                }
                            }
                        }
                    });
                    slidingLayout = (SlidingLinearLayout) findView(R.id.sliding_layout);
                    slidingLayout.setListener(new SlidingLinearLayout.PanelListener() {
                        @Override
                        public void onPanelSelected(int panelIdx) {
                            // Panel 1 here is the playlist, so it selects the PLAYLIST header
                            // page; panel 0 restores the main panel's saved page.
                            if (panelIdx == 1) {
                                if (!paused) {
                                    showHeaderPage(true,
                                            BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                                }
                            } else if (!paused) {
                                setCurrentState(lastPanelState, false);
                            }
                        }

                        @Override
                        public void onPanelChanged(int panelIdx) {
                            panelPosition = panelIdx;
                            if (panelPosition == 1) {
                                if (!paused) {
                                    if (headerTitleView != null) {
                                        String playlistString = resources.getString(R.string.current_playlist);
                                        headerTitleView.setText(playlistString);
                                    }
                                    showHeaderPage(true,
                                            BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                                    // The button shows a back arrow while the playlist panel is
                                    // open and the playlist icon otherwise.
                                    if (playlistButton != null) {
                                        // change to back arrow
                                        playlistButton.setImageResource(R.drawable.back_arrow);
                                    }
                                }
                            } else if (!paused) {
                                setTitle(currentTitle);
                                if (playlistButton != null) {
                                    // change to playlist icon
                                    playlistButton.setImageResource(R.drawable.playlist);
                                }
                                setCurrentState(lastPanelState, false);
                            }
                        }
                    });
                }
                headerTitleView = (TextView) findView(R.id.header_title);
                headerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleHeaderMenu();
                    }
                });
                View playlistHeaderTitle = findView(R.id.playlist_header_title);
                if (playlistHeaderTitle != null) {
                    playlistHeaderTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Fades the middle scrim out if the playlist menu is open and in if it
                            // is closed, then asks the menu to show, which is expected to toggle
                            // it.
                            if (middleScrim != null && playlistMenu != null) {
                                if (playlistMenu.isShowing()) {
                                    middleScrim.animate().setDuration(100).alpha(0f);
                                } else {
                                    middleScrim.animate().setDuration(100).alpha(1f);
                                }
                                playlistMenu.show();
                            }
                        }
                    });
                }
                try {
                    footerFragment = addFragment(fragmentManager, trans,
                            R.id.footer,
                            "footer",
                            CastButtonFragment.class, null
                    );
                    // The three-panel layout gets HeaderMenuFragment with a separate playlist
                    // menu; the two-panel layout gets ServerOptionsHeaderFragment only.
                    if (middleScrim != null) {
                        headerMenu = addFragment(fragmentManager, trans,
                                R.id.header_menu, "header_menu",
                                HeaderMenuFragment.class, null
                        );
                        playlistMenu = addFragment(fragmentManager, trans,
                                R.id.playlist_header_menu,
                                "playlist_menu",
                                PlaylistHeaderFragment.class, null
                        );
                    } else {
                        headerMenu = addFragment(fragmentManager, trans,
                                R.id.header_menu, "header_menu",
                                ServerOptionsHeaderFragment.class, null
                        );
                    }
                    View positionView = findView(R.id.position_popup);
                    // The position popup is added only where the inflated layout provides its
                    // container.
                    if (positionView != null) {
                        positionPopup = addFragment(fragmentManager, trans,
                                R.id.position_popup, "position_popup", PositionPopupFragment.class, null);
                    }
                    addFragment(fragmentManager, trans, R.id.playlist_fragment,
                            "playlist",
                            PlaylistFragment.class, null);
                    NowPlayingFragment npCard = addFragment(fragmentManager, trans,
                            R.id.nowplaying_fragment, "now_playing",
                            NowPlayingFragment.class, null);
                    // The now playing fragment becomes the panel controller's listener, whether it
                    // was newly created or restored by tag.
                    panelController.setListener(npCard);
                } catch (Exception e) {
                    Log.e("LayoutHelper", "Error adding fragments", e);
                    activity.finish();
                }
                // As on the phone, home is added only when no home fragment exists already.
                if (fragmentManager.findFragmentByTag("home") == null) {
                    addListFragment(trans, "home", false);
                }
                break;
            case 1:
                if (serverMessageParams != null) {
                    serverMessageParams.topMargin = (int) (-3 *
                            SqueezeCtrl.density);
                }
                marginLeft = 158;
                // Reset the list back stack first
                resetFragmentStack(fragmentManager, true, null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                layoutInflater.inflate(R.layout.player_view, viewHolder);
                try {
                    footerFragment = addFragment(fragmentManager, trans,
                            R.id.footer, "footer", VolumeFooterFragment.class, null);
                    addFragment(fragmentManager, trans,
                            R.id.player_view_fragment,
                            "player_view", NowPlayingFragment.class, null);
                } catch (Exception e) {
                    Log.e("LayoutHelper", "Error adding fragments", e);
                    activity.finish();
                }
                break;
            case 2:
                marginLeft = 158;
                // Reset the list back stack first
                resetFragmentStack(fragmentManager, true, null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (serverMessageParams != null) {
                    serverMessageParams.topMargin = (int) (47 * SqueezeCtrl.density);
                }
                // Jukebox view - 2 columns album browser and playlist
                int layout = (viewPrefs.getInt("jukeboxPlaylistLayout", 0) == 1)
                        ? R.layout.jukebox_view_fixed_playlist
                        : R.layout.jukebox_view;
                View rootView = layoutInflater.inflate(layout, viewHolder);
                albumJukebox = new AlbumJukeboxController(rootView, activity,
                        localBroadcastManager, viewPrefs, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Holds 0 for left 325 for right
                        double x = playlistPanel.getTranslationX() / SqueezeCtrl.density;
                        final int panelIdx = (int) (x + 0.5);
                        if (panelIdx == 325) {
                            playlistPanel.animate().translationX(0);
                        } else if (panelIdx == 0) {
                            playlistPanel.animate().translationX((int) (325 *
                                    SqueezeCtrl.density));
                        }
                    }
                }, jukeboxSearchString);
                playlistPanel = findView(R.id.playlist_panel);
                playlistPanelContent = findView(R.id.playlist_panel_content);
                headerTitleView = (TextView) findView(R.id.header_title);
                try {
                    footerFragment = addFragment(fragmentManager, trans,
                            R.id.footer, "footer",
                            VolumeFooterFragment.class, null
                    );
                    addFragment(fragmentManager, trans,
                            R.id.album_grid_fragment,
                            "album_grid", AlbumGridFragment.class, null
                    );
                    addFragment(fragmentManager, trans,
                            R.id.nowplaying_fragment, "now_playing",
                            NowPlayingCoverFragment.class, null
                    );
                    // NO_MENU is set for the jukebox playlist; addFragment applies it only when
                    // the fragment is newly created.
                    Bundle playlistArgs = new Bundle();
                    playlistArgs.putBoolean("NO_MENU", true);
                    addFragment(fragmentManager, trans,
                            R.id.playlist_fragment,
                            "playlist", PlaylistFragment.class, playlistArgs);
                } catch (Exception e) {
                    Log.e("LayoutHelper", "Error adding fragments", e);
                    activity.finish();
                }
                break;
            default:
                marginLeft = 146;
                break;
        }
        // This commits everything placed in trans, including the popups the constructor added on
        // the tablet path.
        trans.commit();
        if (serverMessageParams != null) {
            serverMessage.setLayoutParams(serverMessageParams);
            serverMessage.requestLayout();
        }

        spinnerLayer = findView(R.id.spinner_layer);

        // The player menu fragment must exist in every layout since its view is fetched without
        // checking the fragment; its left margin is only set once that view exists.
        View fragmentView = fragmentManager.findFragmentById(R.id.player_menu).getView();
        if (fragmentView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup
                    .MarginLayoutParams) fragmentView.getLayoutParams
                    ();
            layoutParams.leftMargin = (int) (marginLeft * SqueezeCtrl.density);
            fragmentView.setLayoutParams(layoutParams);
        }
        // Stores the type under the key for the current device mode, so the next getTabletViewType
        // in the same mode returns it.
        saveTabletViewType(activity, viewPrefs, viewType);
        footerView = findView(R.id.footer);
        // help overlays
        View overlay;
        if ((overlay = findView(R.id.help_overlay)) != null) {
            String helpString = (String) overlay.getTag();
            if (!viewPrefs.getBoolean(helpString, false)) {
                overlay.setVisibility(View.VISIBLE);
                // The second overlay only appears together with the first, sharing its tag check.
                if ((overlay = findView(R.id.help_overlay2)) != null) {
                    overlay.setVisibility(View.VISIBLE);
                }
            }
        }
        if ((overlay = findView(R.id.help_overlay3)) != null) {
            String helpString = (String) overlay.getTag();
            if (!viewPrefs.getBoolean(helpString, false)) {
                overlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes viewType under the key getTabletViewType reads first for the same mode; for example
     * mode 7 writes tabletViewTypeChargingPortrait and mode 0 writes tabletViewTypeNormal.
     */
    static void saveTabletViewType(Context context, SharedPreferences viewPrefs, int viewType) {
        SharedPreferences.Editor editor;
        switch (computeViewType(context, viewPrefs)) {
            case 1:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeDocked", viewType).apply();
                break;
            case 2:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeCarDocked", viewType).apply();
                break;
            case 5:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeDockedPortrait", viewType).apply();
                break;
            case 6:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeCarDockedPortrait", viewType).apply();
                break;
            case 3:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeCharging", viewType).apply();
                break;
            case 7:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeChargingPortrait", viewType).apply();
                break;
            case 4:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeNormalPortrait", viewType).apply();
                break;
            default:
                editor = viewPrefs.edit();
                editor.putInt("tabletViewTypeNormal", viewType).apply();
        }
    }

    /**
     * Does nothing when the back stack is empty. Otherwise it removes the list container's
     * fragment and runs that removal at once, then pops: immediately when add is true, queued
     * otherwise. A null tag with POP_BACK_STACK_INCLUSIVE clears the whole stack, while a null tag
     * with flag 0 pops only the top entry.
     */
    private static void resetFragmentStack(FragmentManager fm, boolean add,
                                           String fragmentTag, int popFlags) {
        try {
            if (fm.getBackStackEntryCount() > 0) {
                Fragment currentFragment = fm
                        .findFragmentById(R.id.list_container);
                if (currentFragment != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.hide(currentFragment);
                    ft.remove(currentFragment);
                    ft.commit();
                    // Executing now makes the removal finish before the pop starts.
                    fm.executePendingTransactions();
                }
                if (add) {
                    fm.popBackStackImmediate(fragmentTag, popFlags);
                } else {
                    fm.popBackStack(fragmentTag, popFlags);
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Removes every fragment this helper adds by tag, the list fragment and back stack only on
     * request, and the server options and message popups only when removeSettingsFragments is
     * true.
     */
    static void clearFragments(FragmentManager fragmentManager, boolean removeListFragment,
                               boolean removeSettingsFragments) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        Fragment fragment;
        if (removeListFragment) {
            resetFragmentStack(fragmentManager, true, null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if ((fragment = fragmentManager.findFragmentById(R.id.list_container)) != null) {
                trans.remove(fragment);
            }
        }
        if ((fragment = fragmentManager.findFragmentByTag("playlist")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("now_playing")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("header_menu")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("position_popup")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("playlist_menu")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("footer")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("player_view")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("album_grid")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("album_popup")) != null) {
            trans.remove(fragment);
        }
        if ((fragment = fragmentManager.findFragmentByTag("home_clock")) != null) {
            trans.remove(fragment);
        }
        if (removeSettingsFragments) {
            if ((fragment = fragmentManager.findFragmentByTag("server_options_popup")) != null) {
                trans.remove(fragment);
            }
            if ((fragment = fragmentManager.findFragmentByTag("server_message_popup")) != null) {
                trans.remove(fragment);
            }
        }
        // Runs the removals immediately so the addFragment calls that follow find no old fragments
        // under these tags and create the new layout's classes.
        trans.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Replaces the main fragment with the one passed in
     *
     * @param trans          the fragment transaction in progress
     * @param f              the fragment to add
     * @param backStackName  name to use when adding to the back stack
     * @param fragmentTag    tag of the fragment in the list container
     * @param addToBackStack should the fragment be added to the fragment back
     *                       stack
     */
    private void replaceListFragment(FragmentTransaction trans, Fragment f, String backStackName,
                                     String fragmentTag, boolean addToBackStack) {
        // Slides back to the main panel before swapping the list, or sets the resume flag when
        // paused.
        collapsePanelToMain(true);
        Fragment snapshotFragment = getListFragment();
        if (snapshotFragment instanceof ImageViewerFragment) {
            // Restore orientation preference when leaving the image viewer
            activity.setRequestedOrientation(viewPrefs
                    .getInt("orientation",
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
        // The tag and the optional back stack name are independent, so a caller can pop by name
        // without knowing the tag.
        trans.replace(R.id.list_container, f, fragmentTag);
        if (addToBackStack) {
            trans.addToBackStack(backStackName);
        }
    }

    private View findView(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only view type 0 has a home list to show after a switch.
     */
    private void showHome(int viewType) {
        if (viewType == 0) {
            showMenuFragment("home", false);
        }
    }

    /**
     * setupLayout commits the fresh transaction unless the view holder already has children.
     */
    private void setupLayoutFor(int viewType) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        setupLayout(viewType, trans);
    }

    /**
     * Releases the views and fragments of viewType so another layout can be built.
     * SqueezeCtrl.viewCache is cleared first because cached views belong to the old layout.
     */
    private void teardownView(int viewType) {
        SqueezeCtrl.viewCache.clear();
        boolean clearListFragment;
        boolean removeSettingsFragments = false;
        switch (viewType) {
            case 0:
                // Type 0 closes search and the server options popup, destroys the panel
                // controller, detaches listeners and nulls the fields, so later null checks skip
                // the removed views.
                clearListFragment = true;
                searchController.collapseSearch();
                if (serverOptionsPopup != null && serverOptionsPopup.isShowing()) {
                    serverOptionsPopup.hide();
                }
                if (panelController != null) {
                    panelController.destroy();
                }
                if (leftScrim != null) {
                    leftScrim.animate().setListener(null);
                }
                if (middleScrim != null) {
                    middleScrim.animate().setListener(null);
                }
                panelController = null;
                if (homeButton != null) {
                    homeButton.setOnClickListener(null);
                }
                if (playlistButton != null) {
                    playlistButton.setOnClickListener(null);
                }
                if (slidingLayout != null) {
                    slidingLayout.setListener(null);
                }
                homeButton = null;
                playlistButton = null;
                slidingLayout = null;
                headerMenuArrow = null;
                leftScrim = null;
                middleScrim = null;
                headerTitleView = null;
                spinnerLayer = null;
                headerMenu = null;
                playlistMenu = null;
                break;
            // Type 2 releases the jukebox controller and then falls through to the shared branch,
            // keeping the list fragment.
            case 2:
                headerTitleView = null;
                albumJukebox.release();
                albumJukebox = null;
                playlistPanel = null;
            case 1:
            default:
                clearListFragment = false;
                break;
        }

        // removeSettingsFragments stays false here, so the server options and message popups
        // survive a view switch.
        clearFragments(fragmentManager, clearListFragment,
                removeSettingsFragments);
        ViewGroup vh = (ViewGroup) findView(R.id.view_holder);
        if (vh != null) {
            vh.removeAllViews();
        }
    }

    /**
     * In tablet mode the action bar is never shown, though it can still be hidden.
     */
    private void setActionBarShown(boolean shown) {
        // this is needed to show/hide action bar
        ActionBar actionBar = activity.getDelegate().getSupportActionBar();
        if (actionBar != null) {
            if (shown) {
                if (!appPrefs.getBoolean("tabletMode", false)) {
                    actionBar.show();
                }
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Returns true only when it started a scroll back to panel 0. While paused it sets
     * showMainPanelOnResume instead, which onResume reads to collapse without animation and then
     * clears.
     */
    private boolean collapsePanelToMain(boolean animate) {
        if (!paused) {
            if (slidingLayout != null
                    && slidingLayout.getCurrentPanelIdx() != 0) {
                slidingLayout.scrollToPanel(0, animate);
                return true;
            }
        } else {
            // Set appPrefs to show main panel on resume
            appPrefs.edit().putBoolean("showMainPanelOnResume", true).apply();
        }
        return false;
    }

    /**
     * Returns the commit id, or -1 when paused or when the layout has no list container. A pending
     * spinner is cancelled and the fragment is always pushed onto the back stack under
     * backStackName.
     */
    final int showListFragment(Fragment fragment, String backStackName,
                               String tag) {
        if (!paused) {
            scheduleSpinner(false);
            // Guard against crashing in a weird state
            if (findView(R.id.list_container) == null) {
                return -1;
            }
            // Replace list view
            FragmentTransaction trans;
            replaceListFragment((trans = fragmentManager.beginTransaction()), fragment,
                    backStackName, tag, true);
            return trans.commit();
        }
        return -1;
    }

    /**
     * Returns the new fragment, or null when the container is missing or a fragment with this tag
     * already exists; the container is made visible even in the second case. canAdd decides
     * whether the switch goes onto the back stack.
     */
    final MenuFragment showMenuFragment(final String tag, boolean canAdd) {
        View containerView = findView(R.id.list_container);
        if (containerView == null) {
            // Don't crash if the list container is missing
            return null;
        }
        containerView.setVisibility(View.VISIBLE);
        // If already displayed abort
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return null;
        }
        FragmentTransaction trans = fragmentManager.beginTransaction();
        MenuFragment menuFragment = addListFragment(trans, tag, canAdd);
        trans.commit();
        return menuFragment;
    }

    @Override
    public final void onBackStackChanged() {
        // Any open header menu is closed on every back stack change.
        if (headerMenu != null) {
            headerMenu.closeMenu();
        }
        // Below home, the phone's action bar shows the up button (android.R.id.home goes home)
        ActionBar actionBar = activity.getDelegate().getSupportActionBar();
        if (actionBar != null && !appPrefs.getBoolean("tabletMode", false)) {
            actionBar.setDisplayHomeAsUpEnabled(fragmentManager.getBackStackEntryCount() > 0);
        }
        // Let the image viewer rotate freely unless image orientation is locked
        Fragment snapshotFragment = getListFragment();
        // When locking is off and a fixed orientation preference is stored, the image viewer frees
        // the orientation; leaving it restores the preference elsewhere.
        if (snapshotFragment instanceof ImageViewerFragment) {
            if (viewPrefs.getInt("orientation",
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) !=
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    && !viewPrefs.getBoolean("lockImageOrientation",
                    false)) {
                activity.setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Forwards the slide offset as elevation to the panel controller; ignored while paused, not
     * queued.
     */
    final void setPanelSlideOffset(final float val) {
        if (!paused) {
            if (panelController != null) {
                panelController.setElevation(val);
            }
        }
    }

    /**
     * Panel 1 fades the left scrim, or the main scrim when there is no left scrim and the player
     * menu is closed, since that menu still needs it; panel 2 fades the middle scrim.
     */
    final void fadeOutScrim(final int panelIdx) {
        if (panelIdx == 1) {
            if (leftScrim != null) {
                leftScrim.animate().setDuration(100).alpha(0f);
            } else if (!playerMenu.isShowing()){
                scrimView.animate().setDuration(100).alpha(0f);
            }
        } else if (panelIdx == 2) {
            if (middleScrim != null) {
                middleScrim.animate().setDuration(100).alpha(0f);
            }
        }
    }

    /**
     * The intent's page is stored as the menu page, so it becomes lastPanelState; a visible panel
     * 1 or 2 then overrides only currentState, and returning to panel 0 brings back the intent's
     * page.
     */
    final void restoreFromIntent(final Intent intent) {
        final boolean isMenu = intent.getBooleanExtra("hasHeaderMenu", false);
        final BaseHeaderMenuFragment.HeaderPage page =
                (BaseHeaderMenuFragment.HeaderPage) intent.getSerializableExtra("menuState");
        showHeaderPage(isMenu, page, true);
        // If we're coming from intent just restore slider state
        if (slidingLayout != null) {
            final int idx = slidingLayout.getCurrentPanelIdx();
            switch (idx) {
                case 1:
                    showHeaderPage(PlaylistManager
                                    .hasTracks(),
                            BaseHeaderMenuFragment.HeaderPage.NOWPLAYING, false);
                    break;
                case 2:
                    showHeaderPage(true,
                            BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Dropped while paused rather than queued.
     */
    final void setBackgroundBitmap(final Bitmap bitmap) {
        if (!paused) {
            if (panelController != null) {
                panelController.setBackgroundImage(bitmap);
            }
        }
    }

    /**
     * Every view gets its own drawable from the constant state, since one Drawable instance should
     * not be shared by several views; when there is no constant state nothing is applied, not even
     * to the menus.
     */
    final void applyBackground(final Drawable newBackground) {
        final Drawable.ConstantState state = newBackground.getConstantState();
        if (state == null) {
            return;
        }
        if (footerFragment != null) {
            footerFragment.setFooterBackground(state.newDrawable());
        }
        if (panelController != null) {
            panelController.setBackgroundDrawable(state.newDrawable());
        }
        if (albumJukebox != null) {
            Drawable jukeboxBackground = state.newDrawable();
            View jukeboxRoot = albumJukebox.rootView;
            // View.setBackground only exists above ICE_CREAM_SANDWICH_MR1; older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                jukeboxRoot.setBackground(jukeboxBackground);
            } else {
                jukeboxRoot.setBackgroundDrawable(jukeboxBackground);
            }
        }
        applyBackgroundToMenus(newBackground);
    }

    /**
     * The keys match those the constructor reads back. positionBoxState is written only when a
     * position popup exists, so otherwise it restores as false.
     */
    final void saveState(final Bundle bundle) {
        Log.i("LayoutHelper", "LayoutHelper onSaveInstanceState");
        if (positionPopup != null) {
            positionBoxState = positionPopup.isShowing();
            bundle.putBoolean("positionBoxState", positionBoxState);
        }
        bundle.putInt("phonePanelPosition", panelPosition);
        bundle.putBoolean("prevTabletMode", tabletMode);
        bundle.putInt("currViewType", currentViewType);
        if (albumJukebox != null) {
            bundle.putString("jukeboxSearchString", albumJukebox.albumSearchString);
        }
    }

    /**
     * Called when a scrim is tapped: closes the player menu, then the header menu for the left
     * scrim (or any scrim when there is none) or the playlist menu for the middle scrim, and fades
     * the tapped view out; its listener sets it GONE once alpha reaches 0.
     */
    final void hideView(final View triggerView) {
        if (playerMenu.isShowing()) {
            playerMenu.hide();
        }
        if (leftScrim == null || triggerView == leftScrim) {
            if (headerMenu != null && headerMenu.isShowing()) {
                headerMenu.hide();
            }
        } else if (triggerView == middleScrim) {
            if (playlistMenu != null && playlistMenu.isShowing()) {
                playlistMenu.hide();
            }
        }
        triggerView.animate().setDuration(100);
        triggerView.animate().alpha(0f);
    }

    /**
     * Set currentState to appropriate header page
     *
     * @param newState   current page state to be set
     * @param isManu     should we set the menu header page
     */
    protected final void setCurrentState(BaseHeaderMenuFragment.HeaderPage newState, boolean isManu) {
        // In tablet mode with a sliding layout there is no HOME header page
        if (appPrefs.getBoolean("tabletMode", false)
                && slidingLayout != null
                && newState == BaseHeaderMenuFragment.HeaderPage.HOME) {
            // HOME is mapped to OFF before anything is stored, so lastPanelState never holds HOME
            // in that case either.
            newState = BaseHeaderMenuFragment.HeaderPage.OFF;
        }
        // Only menu-level calls update lastPanelState; panel callbacks pass false so they leave
        // the main panel's page intact.
        if (isManu) {
            lastPanelState = newState;
        }
        currentState = newState;
        // The arrow hints that the title opens a menu, so it is hidden while the state is OFF,
        // keeping its space.
        if (headerMenuArrow != null) {
            if (currentState == BaseHeaderMenuFragment.HeaderPage.OFF) {
                headerMenuArrow.setVisibility(View.INVISIBLE);
            } else {
                headerMenuArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    final void showBackgroundSelector(final String bgUrl) {
        // No choice (-1) by default. A saved background for this URL replaces both choice and
        // darkness.
        int choice = -1;
        int darkness = viewPrefs.getInt("defaultDarkenBg",
                resources.getInteger(R.integer.defaultBgDarkness));
        final PlayerBgInfo prevInfo = BackgroundHelper.getPlayerBgInfo(activity, bgUrl);
        if (prevInfo != null) {
            choice = prevInfo.choice;
            darkness = prevInfo.darken;
        }
        // Prevent player menu from popping in when exiting background
        // selector
        playerMenu.reset();
        scrimView.setVisibility(View.GONE);
        scrimView.setAlpha(0f);
        // choice and darkness come from the saved background for bgUrl when there is one, else -1
        // and the defaultDarkenBg preference.
        final BackgroundSelector dialog = BackgroundSelector
                .newInstance(activity.getString(R.string.select_player_background),
                        bgUrl, choice, darkness);
        dialog.show(fragmentManager, "bg_selector");
    }

    /**
     * Sets the title and stores HOME as the menu page only for the home tag with a header menu
     * that supports it, otherwise OFF; a visible side panel then switches currentState to its own
     * page.
     */
    final void navigateTo(final String tag, final String title) {
        setTitle(title);
        BaseHeaderMenuFragment.HeaderPage newState = BaseHeaderMenuFragment.HeaderPage.OFF;
        if ("home".equals(tag)) {
            if (headerMenu != null
                    && headerMenu.supportsPage(BaseHeaderMenuFragment.HeaderPage.HOME)) {
                newState = BaseHeaderMenuFragment.HeaderPage.HOME;
            }
        }
        setCurrentState(newState, true);
        if (slidingLayout != null) {
            final int idx = slidingLayout.getCurrentPanelIdx();
            switch (idx) {
                case 1:
                    showHeaderPage(PlaylistManager
                                    .hasTracks(),
                            BaseHeaderMenuFragment.HeaderPage.NOWPLAYING, false);
                    break;
                case 2:
                    showHeaderPage(true,
                            BaseHeaderMenuFragment.HeaderPage.PLAYLIST, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears paused without registering receivers or draining pending actions, which onResume
     * does. showBars sets the action bar and an immediate footer alpha of 1 or 0, and a position
     * popup saved as showing is shown again.
     */
    final void resumeLayout(final boolean showBars) {
        paused = false;
        setActionBarShown(showBars);
        footerView.setAlpha(showBars ? 1f : 0f);
        if (positionPopup != null && positionBoxState) {
            updatePositionPopup(false);
        }
    }

    /**
     * Show and set appropriate header page
     *
     * @param hasMenu    has selected menu page
     * @param page       header page to show
     * @param isMenuPage should the page be kept as the menu header page
     */
    protected final void showHeaderPage(boolean hasMenu, BaseHeaderMenuFragment.HeaderPage page,
                                        boolean isMenuPage) {
        // If there is no menu, don't set the header
        if (hasMenu && headerMenu != null && headerMenu.supportsPage(page)) {
            setCurrentState(page, isMenuPage);
            return;
        }
        // For example NOWPLAYING with hasMenu false because there are no tracks ends up OFF,
        // hiding the header arrow.
        setCurrentState(BaseHeaderMenuFragment.HeaderPage.OFF, isMenuPage);
    }

    /**
     * Pops back to the entry named tag, keeping that entry since flags are 0; overlay true pops
     * immediately, false queues the pop. A null tag pops just the top entry.
     */
    final void showTagFragment(final boolean overlay, final String tag) {
        final Fragment snapshotFragment = getListFragment();
        if (snapshotFragment instanceof ImageViewerFragment) {
            // Restore preference
            activity.setRequestedOrientation(viewPrefs
                    .getInt("orientation",
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
        resetFragmentStack(fragmentManager, overlay, tag, 0);
    }

    /**
     * On the phone inflates main_menu and binds the search item's action view and expand listener
     * to the search controller, returning true; on a tablet inflates tablet_menu and returns
     * false.
     */
    final boolean createOptionsMenu(final Menu menu) {
        if (!appPrefs.getBoolean("tabletMode", false)) {
            activity.getMenuInflater().inflate(R.menu.main_menu, menu);
            searchController.searchMenuItem = menu.findItem(R.id.search);
            searchController.bindSearchView((SearchView)
                    searchController.searchMenuItem.getActionView());
            searchController.searchMenuItem.setOnActionExpandListener
                    (searchController);
            return true;
        }
        activity.getMenuInflater().inflate(R.menu.tablet_menu, menu);
        return false;
    }

    final void onResume() {
        // paused is cleared first so the pending actions drained at the end act on the views
        // directly.
        paused = false;
        final IntentFilter nowPlayingFilter = new IntentFilter(
                "com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
        nowPlayingFilter
                .addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN");
        nowPlayingFilter
                .addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST");
        nowPlayingFilter
                .addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
        nowPlayingFilter
                .addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        // Both receivers are registered here and unregistered in onPause, so the pair must stay
        // balanced.
        localBroadcastManager.registerReceiver(nowPlayingReceiver,
                nowPlayingFilter);
        IntentFilter playlistLayoutFilter = new IntentFilter("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_PLAYLIST_LAYOUT");
        localBroadcastManager.registerReceiver(playlistLayoutReceiver, playlistLayoutFilter);
        // resetBackStack is set by goHome or resetLayout while paused; the stack is cleared now
        // and the flag reset either way.
        if (appPrefs.getBoolean("resetBackStack", false)) {
            resetFragmentStack(fragmentManager, true, null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Clean up appPrefs
        appPrefs.edit().putBoolean("resetBackStack", false).apply();

        // A deferred collapse wins over the saved position; otherwise the layout is moved without
        // animation to the stored panelPosition.
        if (appPrefs.getBoolean("showMainPanelOnResume", false)) {
            collapsePanelToMain(false);
        } else if (slidingLayout != null) {
            slidingLayout.scrollToPanel(panelPosition, false);
        }
        // Clean up appPrefs
        appPrefs.edit().putBoolean("showMainPanelOnResume", false).apply();
        // Do any pending UI ops
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().run();
        }
    }

    /**
     * Tears down the old type while currentViewType still names it, builds the new one, then
     * records the type, shows home for type 0 and broadcasts VIEW_SWITCHED. The early return makes
     * a repeated request do nothing.
     */
    final void switchViewType(final int viewType) {
        if (viewType == currentViewType) {
            return;
        }
        playerMenu.reset();
        scrimView.setVisibility(View.GONE);
        scrimView.setAlpha(0f);
        teardownView(currentViewType);
        setupLayoutFor(viewType);
        currentViewType = viewType;
        showHome(viewType);
        final Intent broadcastIntent = new Intent("com.garmerex.android.squeezectrl.VIEW_SWITCHED");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void switchViewTypeFromIntent(final Intent intent) {
        final int type = intent
                .getIntExtra("type", LayoutHelper.currentViewType);
        switchViewType(type);
    }

    /**
     * Same per-view copy rule as applyBackground; each menu and popup present gets its own
     * drawable, and absent ones are skipped.
     */
    final void applyBackgroundToMenus(final Drawable newBackground) {
        final Drawable.ConstantState state = newBackground.getConstantState();
        if (state == null) {
            return;
        }
        if (headerMenu != null) {
            headerMenu.setBackgroundImage(state.newDrawable());
        }
        if (playerMenu != null) {
            playerMenu.setBackground(state.newDrawable());
        }
        if (playlistMenu != null) {
            playlistMenu.setBackgroundImage(state.newDrawable());
        }
        if (volumeBox != null) {
            volumeBox.setBackground(state.newDrawable());
        }
        if (positionPopup != null) {
            positionPopup.setBoxBackground(state.newDrawable());
        }
        if (serverOptionsPopup != null) {
            serverOptionsPopup.setBackground(state.newDrawable());
        }
        if (serverMessagePopup != null) {
            serverMessagePopup.setBackground(state.newDrawable());
        }
        if (searchBox != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                searchBox.setBackground(state.newDrawable());
            } else {
                searchBox.setBackgroundDrawable(state.newDrawable());
            }
        }
        if (playlistPanelContent != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                playlistPanelContent.setBackground(state.newDrawable());
            } else {
                playlistPanelContent.setBackgroundDrawable(state.newDrawable());
            }
        }
    }

    /**
     * The title is always stored but only displayed on the main panel; panel callbacks show it
     * again when the layout returns to panel 0.
     */
    final void setTitle(String title) {
        currentTitle = title;
        if (slidingLayout != null && slidingLayout.getCurrentPanelIdx() > 0) {
            return;
        }
        if (headerTitleView != null) {
            headerTitleView.setSelected(true);
            headerTitleView.setText(title);
        }
    }

    /**
     * Unlike resumeLayout, the footer fades through an animation here.
     */
    final void animateFooter(boolean shown) {
        setActionBarShown(shown);
        footerView.animate().alpha(shown ? 1 : 0);
    }

    /**
     * Refreshes the header page and the "now playing n/m" title on playlist or track events, but
     * only on the phone layout and only while panel 1 is showing.
     */
    final private BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (headerTitleText == null) {
                return;
            }
            if (panelPosition != 1) {
                return;
            }
            showHeaderPage(PlaylistManager
                            .hasTracks(),
                    BaseHeaderMenuFragment.HeaderPage.NOWPLAYING, false);
            final String npString = resources.getString(R.string.now_playing);
            String title = npString;
            if (PlaylistManager.getTrackCount() > 0) {
                title += " "
                        + (PlaylistManager.getCurrentIndex() + 1) + "/"
                        + PlaylistManager.getTrackCount();
            }
            headerTitleText.setText(title);
        }
    };
    /**
     * Handles only the change-layout action: a type extra equal to the stored
     * jukeboxPlaylistLayout does nothing; a different value is saved, announced with
     * PLAYLIST_LAYOUT_CHANGED and applied by rebuilding the current view.
     */
    final private BroadcastReceiver playlistLayoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_PLAYLIST_LAYOUT":
                    final int newLayout = intent.getIntExtra("type", 0);
                    final int currentLayout = viewPrefs.getInt("jukeboxPlaylistLayout", 0);
                    if (newLayout != currentLayout) {
                        // Write pref
                        viewPrefs.edit().putInt("jukeboxPlaylistLayout", newLayout).apply();
                        localBroadcastManager.sendBroadcast(new Intent(
                                "com.garmerex.android.squeezectrl.AlbumGridFragment.PLAYLIST_LAYOUT_CHANGED"));
                        int viewType = LayoutHelper.currentViewType;
                        // The jukebox is torn down under its own type, which releases its
                        // controller. Setting the static view type to -1 then makes
                        // switchViewType skip its "same type" early return, so the layout is
                        // rebuilt with the newly written playlist layout pref.
                        teardownView(viewType);
                        currentViewType = -1;
                        switchViewType(viewType);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shows the spinner, or while paused queues the same change for onResume so it is not lost.
     */
    private Runnable showSpinnerTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                if (spinnerLayer != null) {
                    spinnerLayer.setVisibility(View.VISIBLE);
                }
            } else {
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        if (spinnerLayer != null) {
                            spinnerLayer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };
    /**
     * Hides the spinner, queuing the change for onResume while paused.
     */
    private Runnable hideSpinnerTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                if (spinnerLayer != null) {
                    spinnerLayer.setVisibility(View.GONE);
                }
            } else {
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        if (spinnerLayer != null) {
                            spinnerLayer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    };

    /**
     * Receivers are unregistered here so no broadcast updates views while paused.
     */
    final synchronized void onPause() {
        paused = true;
        localBroadcastManager.unregisterReceiver(nowPlayingReceiver);
        localBroadcastManager.unregisterReceiver(playlistLayoutReceiver);
    }

    /**
     * Any pending show is cancelled first. A show waits 500 ms while a hide is posted right away;
     * for example a show followed by a hide 200 ms later cancels the show and the spinner never
     * appears. Nothing happens when the layout has no spinner layer.
     */
    final void scheduleSpinner(boolean show) {
        if (spinnerLayer != null) {
            spinnerLayer.removeCallbacks(showSpinnerTask);
            if (show) {
                spinnerLayer.postDelayed(showSpinnerTask, 500);
            } else {
                spinnerLayer.post(hideSpinnerTask);
            }
        }
    }

    /**
     * Returns the UI to its base state: clears the back stack now, or on resume when paused, then
     * collapses to the main panel and resets the player menu, scrim, action bar and footer.
     */
    final synchronized void resetLayout() {
        if (!paused) {
            resetFragmentStack(fragmentManager, true, null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // Set appPrefs to clear back stack on resume
            appPrefs.edit().putBoolean("resetBackStack", true).apply();
        }
        collapsePanelToMain(false);
        if (playerMenu != null) {
            playerMenu.reset();
        }
        if (scrimView != null) {
            scrimView.setVisibility(View.GONE);
            scrimView.setAlpha(0f);
        }
        setActionBarShown(true);
        if (footerView != null) {
            footerView.setAlpha(1f);
        }
    }

    /**
     * With autoHideProgress on, the popup gets a delay of 2000 and is shown; with it off the delay
     * is 0, and an autoHide request on a showing popup hides it instead of showing it again.
     */
    final void updatePositionPopup(final boolean autoHide) {
        if (positionPopup != null) {
            if (viewPrefs.getBoolean("autoHideProgress", true)) {
                positionPopup.setAutoHideDelay(2000);
            } else {
                positionPopup.setAutoHideDelay(0);
                if (positionPopup.isShowing() && autoHide) {
                    positionPopup.hide();
                    return;
                }
            }
            positionPopup.show();
        }
    }

    /**
     * Only needs to run once the activity is done with this helper; panelController and
     * slidingLayout are nulled so later calls skip them.
     */
    final void destroy() {
        if (albumJukebox != null) {
            albumJukebox.release();
        }
        fragmentManager.removeOnBackStackChangedListener(this);
        if (panelController != null) {
            panelController.destroy();
        }
        panelController = null;
        slidingLayout = null;
    }

    /**
     * Returns true when the back press was consumed, trying in order: closing search or server
     * options, closing the player, header or playlist menus with their scrims, showing a hidden
     * panel controller, cancelling an active list callback and stepping one panel back. onlyTap
     * then consumes the press; otherwise false hands it back after undoing image viewer changes.
     */
    final boolean onBackPressed(boolean onlyTap) {
        boolean handled = false;
        handled |= searchController.collapseSearch();
        if (serverOptionsPopup != null && serverOptionsPopup.isShowing()) {
            serverOptionsPopup.hide();
            handled = true;
        }
        // Search and server options are handled alone; other menus stay open until the next press.
        if (handled) {
            return true;
        }
        if (playerMenu != null && playerMenu.isShowing()) {
            playerMenu.hide();
            handled = true;
        }
        if (headerMenu != null && headerMenu.isShowing()) {
            headerMenu.hide();
            handled = true;
        }
        if ((playlistMenu != null) && playlistMenu.isShowing()) {
            playlistMenu.hide();
            if (middleScrim != null) {
                middleScrim.animate().setDuration(100).alpha(0f);
            }
            handled = true;
        }
        if (handled) {
            if (scrimView != null) {
                scrimView.animate().setDuration(100).alpha(0f);
            }
            if (leftScrim != null) {
                leftScrim.animate().setDuration(100).alpha(0f);
            }
            return true;
        }
        if (panelController != null && !panelController.isShowing()) {
            panelController.show();
            return true;
        }
        // A scheduled spinner is cancelled before any pending list load is.
        scheduleSpinner(false);
        // activeCallback is checked and cleared while holding the activity's lock, the same lock
        // togglePlaylist and showPlaylistPanel use.
        synchronized (activity) {
            if (ContentListFragment.activeCallback != null) {
                ContentListFragment.activeCallback.cancel();
                ContentListFragment.activeCallback = null;
                return true;
            }
        }

        if (slidingLayout != null) {
            int i = slidingLayout.getCurrentPanelIdx();
            if (i > 0) {
                // For example panel 2 goes to panel 1 and panel 1 to the main panel.
                slidingLayout.scrollToPanel(i - 1, true);
                return true;
            }
        }

        if (onlyTap) {
            return true;
        }

        Fragment listFragment = getListFragment();
        if (listFragment instanceof ImageViewerFragment) {
            // Restore action bar and footer and undo any image locks
            setActionBarShown(true);
            if (footerView != null) {
                footerView.animate().alpha(1f);
            }
            // Restore preference
            activity.setRequestedOrientation(viewPrefs
                    .getInt("orientation",
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }

        return false;
    }

    /**
     * animate both slides back to the main panel and queues the pop rather than running it at
     * once; while paused only the resetBackStack flag is set, which onResume handles.
     */
    final void goHome(final boolean animate) {
        if (headerMenu != null) {
            headerMenu.closeMenu();
        }
        if (animate) {
            collapsePanelToMain(true);
        }
        if (!paused) {
            // Clean up any fragments still on the stack
            resetFragmentStack(fragmentManager, false, null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            activity.invalidateOptionsMenu();
        } else {
            // Set appPrefs to clean fragments when activity resumes
            appPrefs.edit().putBoolean("resetBackStack", true).apply();
        }
    }

    /**
     * Returns the playlist icon only while panel 1 is showing, and the now playing icon otherwise.
     */
    final int getViewIcon() {
        if (panelPosition != 1) {
            return R.drawable.now_playing;
        }
        return R.drawable.playlist;
    }

    /**
     * Phone only. On panel 1 a full press moves to panel 2 and onlyTap leaves it; any other panel,
     * including 2, moves to panel 1. The menu close and callback cancel still happen while paused.
     */
    final void togglePlaylist(final boolean onlyTap) {
        if (appPrefs == null || appPrefs.getBoolean("tabletMode", false)) {
            return;
        }
        if (headerMenu != null) {
            headerMenu.closeMenu();
        }
        // stop scrolling list
        synchronized (activity) {
            if (ContentListFragment.activeCallback != null) {
                ContentListFragment.activeCallback.cancel();
                ContentListFragment.activeCallback = null;
            }
        }
        if (paused) {
            return;
        }
        if (slidingLayout != null) {
            int panelIdx = slidingLayout.getCurrentPanelIdx();
            if (panelIdx == 1) {
                if (!onlyTap) {
                    slidingLayout.scrollToPanel(2, true);
                    return;
                }
            } else {
                slidingLayout.scrollToPanel(1, true);
            }
        }
    }

    /**
     * Hides the header menu only when it is showing.
     */
    final void closeHeaderMenu() {
        if (headerMenu != null) {
            if (headerMenu.isShowing()) {
                headerMenu.hide();
            }
        }
    }

    /**
     * Toggles the player menu and its scrim; when closing while the header menu is still open the
     * scrim stays, since that menu still uses it.
     */
    final void toggleScrim() {
        scrimView.animate().setDuration(100);
        if (playerMenu.isShowing()) {
            playerMenu.hide();
            if (headerMenu != null && headerMenu.isShowing()) {
                return;
            }
            scrimView.animate().alpha(0f);
        } else {
            playerMenu.show();
            scrimView.animate().alpha(1f);
        }
    }

    /**
     * When the player menu is open this just closes it; otherwise the footer's player popup is
     * filled from ServerManager's player list, unless the footer's lockPlayerSelector setting is
     * on, the list is empty or the footer has no activity.
     */
    final void showPlayerSelector() {
        if (playerMenu.isShowing()) {
            toggleScrim();
        } else if (footerFragment != null
                && !footerFragment.settings
                .getBoolean("lockPlayerSelector", false)) {
            List<Map<String, String>> players = ServerManager.getPlayerList();
            if (players.size() > 0) {
                final FragmentActivity fragmentActivity = footerFragment
                        .getActivity();
                if (fragmentActivity != null) {
                    PlayerAdapter adapter = new PlayerAdapter(fragmentActivity, players, true);
                    footerFragment.playerPopup.setAdapter(adapter);
                    footerFragment.playerPopup.setWidth(adapter.popupWidth);
                    footerFragment.playerPopup
                            .show();
                }
            }
        }
    }

    /**
     * Fades the left scrim, or the main scrim, out when closing and in when opening a page other
     * than OFF; showPage is called in every case with the current state.
     */
    final void toggleHeaderMenu() {
        if (headerMenu.isShowing()) {
            if (leftScrim != null) {
                leftScrim.animate().setDuration(100).alpha(0f);
            } else if (!playerMenu.isShowing()) {
                scrimView.animate().setDuration(100).alpha(0f);
            }
        } else if (currentState != BaseHeaderMenuFragment.HeaderPage.OFF) {
            if (leftScrim != null) {
                leftScrim.animate().setDuration(100).alpha(1f);
            } else {
                scrimView.animate().setDuration(100).alpha(1f);
            }
        }
        headerMenu.showPage(currentState);
    }

    final void hidePanelController() {
        if (panelController != null) {
            panelController.hide();
        }
    }

    /**
     * The fragment in list_container, or null when the layout has none.
     */
    final Fragment getListFragment() {
        return fragmentManager.findFragmentById(R.id.list_container);
    }

    final void showVolumeBox() {
        if (volumeBox != null) {
            volumeBox.show();
        }
    }

    final void hidePositionPopup() {
        if (positionPopup != null) {
            positionPopup.hide(0);
        }
    }

    /**
     * Returns the view type the current device mode would choose on a tablet when it differs from
     * the one shown, and -1 otherwise, always on a phone.
     */
    final int getPendingViewType() {
        if (appPrefs.getBoolean("tabletMode", false)) {
            final int viewType = getTabletViewType(activity, viewPrefs);
            if (viewType != currentViewType) {
                return viewType;
            }
        }
        return -1;
    }

    /**
     * Always animates the slide back to the main panel.
     */
    final void popToHome() {
        goHome(true);
    }

    /**
     * Like togglePlaylist but always ends on panel 2, scrolling only when it is not already there.
     */
    final void showPlaylistPanel() {
        if (appPrefs == null || appPrefs.getBoolean("tabletMode", false)) {
            return;
        }
        if (headerMenu != null) {
            headerMenu.closeMenu();
        }
        // stop scrolling list
        synchronized (activity) {
            if (ContentListFragment.activeCallback != null) {
                ContentListFragment.activeCallback.cancel();
                ContentListFragment.activeCallback = null;
            }
        }
        if (paused) {
            return;
        }
        if (slidingLayout != null) {
            int panelIdx = slidingLayout.getCurrentPanelIdx();
            if (panelIdx != 2) {
                slidingLayout.scrollToPanel(2, true);
            }
        }
    }
}
