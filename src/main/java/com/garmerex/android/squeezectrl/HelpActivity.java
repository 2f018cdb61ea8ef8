package com.garmerex.android.squeezectrl;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * How to use the app, as a scrolling text.
 */
public class HelpActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Connect: the Connect item or button connects to the server found on the "
                + "network or set in Preferences.\n\n"
                + "Players: tap the player name in the footer to choose a player; a double tap "
                + "opens the player manager. A long press on Play stops.\n\n"
                + "Browse: the home menu lists the server's music and apps. Tap the title for "
                + "more choices of the current screen.\n\n"
                + "Now Playing and playlist: swipe sideways or use the Now Playing item. A long "
                + "press on a track opens its menu; drag a track to move it.\n\n"
                + "Edit home menu: drag items by their handles into the order you like.\n\n"
                + "Backgrounds: Default background sets the one for all players; the player "
                + "background button sets one for the current player.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
