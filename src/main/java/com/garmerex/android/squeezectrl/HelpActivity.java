/*
 * Shows the help text in a TextView inside a ScrollView, both built in code with no layout
 * resource. The ScrollView lets text taller than the screen scroll.
 */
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
        // The padding is 16 dp turned into pixels, so the margin looks the same on any screen; at
        // density 2.0 it is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Connect: the Connect item or button connects to the server found on the "
                + "network or set in Settings.\n\n"
                + "Players: tap the player name in the footer to choose a player; a double tap "
                + "opens Players, where a tap turns a player on or off and a long press selects it. "
                + "A long press on Play stops.\n\n"
                + "Browse: the home menu lists the server's music and apps. Tap the title for "
                + "more choices of the current screen.\n\n"
                + "Now Playing and playlist: swipe sideways or use the Now Playing item. A long "
                + "press on a track opens its menu; drag a track to move it.\n\n"
                + "Edit home menu: drag items by their handles into the order you like; tap the "
                + "one to open at start.\n\n"
                + "Backgrounds: Select background sets the one for all players; Select player "
                + "background, under the players you get by tapping the player name, sets one for "
                + "the current player.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
