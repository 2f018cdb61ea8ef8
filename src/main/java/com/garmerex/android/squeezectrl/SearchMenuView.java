/*
 * Shows per-category search counts as rows, each pairing a result text with a progress indicator.
 * A negative count puts a row into the loading state, with the indicator visible and the text
 * blank; any other value shows the number. Hiding resets every row to loading, so the next reveal
 * starts from spinners. setItemsVisibility toggles the four library rows and leaves the radio row
 * alone.
 */
package com.garmerex.android.squeezectrl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class SearchMenuView implements SearchResultsView {

    View rootView;
    View artistItem;
    private View albumItem;
    private View genreItem;
    private View songItem;
    private TextView artistResult;
    private TextView albumResult;
    private TextView genreResult;
    private TextView songResult;
    private TextView radioResult;
    private View artistProgress;
    private View albumProgress;
    private View genreProgress;
    private View songProgress;
    private View radioProgress;

    /**
     * Inflates without attaching. show decides whether rootView is added to parent now; otherwise
     * the caller can place the package field rootView later.
     */
    public SearchMenuView(LayoutInflater inflater, ViewGroup parent, boolean show) {

        rootView = inflater.inflate(R.layout.search_menu, parent, false);

        if (show) {
            parent.addView(rootView);
        }

        artistItem = rootView.findViewById(R.id.artist_item);
        albumItem = rootView.findViewById(R.id.album_item);
        genreItem = rootView.findViewById(R.id.genre_item);
        songItem = rootView.findViewById(R.id.song_item);

        artistResult = (TextView)rootView.findViewById(R.id.artist_result);
        albumResult = (TextView)rootView.findViewById(R.id.album_result);
        genreResult = (TextView)rootView.findViewById(R.id.genre_result);
        songResult = (TextView)rootView.findViewById(R.id.song_result);
        radioResult = (TextView)rootView.findViewById(R.id.radio_result);

        artistProgress = rootView.findViewById(R.id.artist_progress);
        albumProgress = rootView.findViewById(R.id.album_progress);
        genreProgress = rootView.findViewById(R.id.genre_progress);
        songProgress = rootView.findViewById(R.id.song_progress);
        radioProgress = rootView.findViewById(R.id.radio_progress);
    }

    @Override
    public final boolean isShown() {
        // Reads only rootView's own visibility, so a visible view inside a hidden parent still
        // counts as shown.
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE. The radio row keeps its current visibility.
     */
    public final void setItemsVisibility(int visibility) {
        
        artistItem.setVisibility(visibility);
        albumItem.setVisibility(visibility);
        genreItem.setVisibility(visibility);
        songItem.setVisibility(visibility);
    }

    /**
     * Handles each argument on its own: (3, -1, 0, 12) shows 3, a spinner, 0 and 12. Zero is a
     * real count, not loading.
     */
    @Override
    public final void setResultCounts(int artist, int album, int genre, int song) {

        if (artist < 0) {

            artistProgress.setVisibility(View.VISIBLE);
            artistResult.setText("");

        } else {

            artistProgress.setVisibility(View.GONE);
            artistResult.setText(String.valueOf(artist));
        }

        if (album < 0) {

            albumProgress.setVisibility(View.VISIBLE);
            albumResult.setText("");

        } else {

            albumProgress.setVisibility(View.GONE);
            albumResult.setText(String.valueOf(album));
        }

        if (genre < 0) {

            genreProgress.setVisibility(View.VISIBLE);
            genreResult.setText("");

        } else {

            genreProgress.setVisibility(View.GONE);
            genreResult.setText(String.valueOf(genre));
        }

        if (song < 0) {

            songProgress.setVisibility(View.VISIBLE);
            songResult.setText("");

        } else {

            songProgress.setVisibility(View.GONE);
            songResult.setText(String.valueOf(song));
        }
    
    }

    @Override
    public final void setVisible(boolean visible) {

        if (visible) {

            rootView.setVisibility(View.VISIBLE);

        } else {

            // Resets every row to loading before hiding, so the previous query's counts are not
            // seen when the panel reappears.
            setResultCounts(-1, -1, -1, -1);
            setRadioResultCount(-1);

            rootView.setVisibility(View.GONE);
        }
    
    }

    /**
     * Applies the same rule to the single radio row: -1 shows a spinner, and 0 or more is printed.
     */
    @Override
    public final void setRadioResultCount(int radio) {

        if (radio < 0) {

            radioProgress.setVisibility(View.VISIBLE);
            radioResult.setText("");

        } else {

            radioProgress.setVisibility(View.GONE);
            radioResult.setText(String.valueOf(radio));
        }
    
    }
}
