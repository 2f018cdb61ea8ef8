/*
 * Lets SearchController drive a results panel without knowing its layout.
 */
package com.garmerex.android.squeezectrl;

public interface SearchResultsView {

    boolean isShown();
    void setResultCounts(int artist, int album, int genre, int song);
    void setRadioResultCount(int radio);
    void setVisible(boolean visible);

}
