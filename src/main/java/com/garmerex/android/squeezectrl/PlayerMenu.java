/*
 * Fills the player list from ServerManager each time it is shown and toggles its root view's
 * visibility. A tap hands the chosen player's id to MainActivity.selectPlayer, then closes through
 * the activity's scrim handler. hide, reset and setBackground do nothing until onCreateView has
 * run, and isShowing is false until then.
 */
package com.garmerex.android.squeezectrl;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garmerex.android.squeezectrl.adapter.PlayerAdapter;

import java.util.Map;

/**
 * The player chooser over the scrim (fragment player_menu of the main layouts). show() lists the
 * current players; choosing one selects it through MainActivity.selectPlayer, as the footer's
 * popup does, and closes the menu and its scrim. Its button sets the current player's background
 * (MainActivity.setPlayerBg).
 */
public class PlayerMenu extends Fragment {
    private View menuView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = inflater.inflate(R.layout.player_menu_view, container, false);
        listView = menuView.findViewById(R.id.player_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on PlayerAdapter returning the player maps of getPlayerList as
                // its items.
                Map<String, String> player = (Map<String, String>) parent.getAdapter().getItem(position);
                MainActivity activity = (MainActivity) requireActivity();
                activity.selectPlayer(player.get("id"), player.get("server"));
                // Closing goes through the scrim's click handler, which also hides the scrim.
                activity.scrimClick(activity.findViewById(R.id.scrim));
            }
        });
        return menuView;
    }

    public boolean isShowing() {
        // False before the view exists, not only when it is hidden.
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // A new adapter on every show, so the list holds the players known at that moment.
        listView.setAdapter(new PlayerAdapter(requireContext(), ServerManager.getPlayerList(), false));
        menuView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Needed because hide can be called before onCreateView.
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    public void reset() {
        hide();
    }

    public void setBackground(Drawable background) {
        if (menuView != null) {
            menuView.setBackground(background);
        }
    }
}
