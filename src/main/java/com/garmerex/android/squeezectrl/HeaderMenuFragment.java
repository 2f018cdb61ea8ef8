/*
 * Fills a header drop-down list with menu items supplied by broadcast. When a page view is
 * created, the ListMenu is cleared and a spinner shown, and for the content page a menu request is
 * broadcast. While the fragment is resumed, a receiver takes each reply, stops the spinner, sizes
 * and fills the list and remembers its callbackId. Tapping an item closes the menu and broadcasts
 * the item and the selected actions tagged with that callbackId. The ListMenu is built in
 * onCreateView and set up in onActivityCreated, so both must run before a reply or a click is
 * handled.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

public class HeaderMenuFragment extends BaseHeaderMenuFragment implements AdapterView.OnItemClickListener {
    
    private ListMenu menu;
    private SharedPreferences prefs;
    private IntentFilter menuFilter;
    private String callbackId;
    
    private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The spinner stops on every reply, even one with no list, and callbackId is
            // overwritten by each reply.
            scheduleSpinner(false);
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("list");

            HashMap<String, Object> params = (HashMap<String, Object>) intent.getSerializableExtra("actions");
            callbackId = intent.getStringExtra("callbackId");

            if (list != null) {
                if (isDetached()) {
                    return;
                }

                Resources res = null;
                
                // requireContext throws once the fragment has no context, so the reply is dropped
                // instead.
                try {
                    res = requireContext().getResources();
                    
                    if (res == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                DisplayMetrics metrics = res.getDisplayMetrics();
                // Height is in density-independent units with 150 reserved; for example, 2048 px
                // at density 2 gives 1024 - 150 = 874.
                int height = (int)(metrics.heightPixels / metrics.density) - 150;

                if (prefs.getBoolean("tabletMode", false)) {
                    if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // In tablet portrait mode, half the width plus 27 is also removed: a 1536
                        // px width at density 2 removes 384 + 27, so 874 becomes 463.
                        height -= (metrics.widthPixels / metrics.density / 2) + 27;
                    }
                }

                menu.setItemsWithHeight(list, height, params);
            }
        }
    };

    @Override
    public int getMenuType() {
        return 1;
    }

    @Override
    protected void resetMenu() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        menu = new ListMenu(inflater, view, false);
        return view;
    }

    /**
     * Called from onCreate before the receiver is ever registered; overriding this lets a subclass
     * listen for other reply actions.
     */
    protected void registerActions(IntentFilter filter) {
        filter.addAction("com.garmerex.android.squeezectrl.HEADER_MENU_RETURN");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);

        menuFilter = new IntentFilter();
        menuFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU");
        registerActions(menuFilter);
    }

    @Override
    public boolean supportsPage(HeaderPage page) {
        return (page == HeaderPage.CONTENT || super.supportsPage(page));
    }
    
    @Override
    protected View createPageView(HeaderPage page) {
        // Only the content page requests a menu, yet every page created here is cleared and shows
        // a spinner until a reply arrives.
        if (page == HeaderPage.CONTENT) {
            broadcastManager.sendBroadcast(
                new Intent("com.garmerex.android.squeezectrl.REQUEST_HEADER_MENU")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU"));
        }

        menu.clear();
        scheduleSpinner(true);
        
        return menu.listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        menu.setup(getActivity(), this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(menuReceiver, menuFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(menuReceiver);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // Item and selection are read before closeMenu is called.
        HashMap<String, Object> item = menu.getItem(position);
        HashMap<String, Object> params = menu.getSelected();
        closeMenu();
        
        // The click carries the callbackId from the most recent menu reply as an extra category.
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK")
                                .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU")
                                .addCategory(callbackId)
                                .putExtra("item", item)
                                .putExtra("actions", params));
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
