/*
 * Holds what is needed to show one cover item: title and subtitle, a ratio and a position, a
 * selection flag, an id, flags, alpha, a tag, bitmaps, loading and error images, and free-form
 * extra data. The copy constructor makes a shallow copy and replaces a null tag, loading image or
 * error image with its default.
 */
package com.garmerex.android.squeezectrl;

import android.graphics.Bitmap;

import com.garmerex.android.squeezectrl.cast.DisplayMode;

final class CoverItemData
{
    public int sourceType = DisplayMode.PLAYER;
    public String title = "";
    public String subtitle = "";
    public double ratio = 0.0;
    public double position = 0.0;
    public boolean selected = false;

    long id = 0;
    int  flags = 0;
    int  alpha = 255;

    String tag = "";
    public Bitmap bitmap = null;
    Bitmap placeholderBitmap = null;

    // Both default to the small no-cover drawable
    Object loadingImage = R.drawable.no_cover_small;
    Object errorImage = R.drawable.no_cover_small;
    Object extraData = null;

    CoverItemData() {
    }

    /**
     * Title and subtitle are copied as they are, so a null in the source stays null.
     */
    CoverItemData(CoverItemData other)
    {
        sourceType = other.sourceType;
        title = other.title;
        subtitle = other.subtitle;
        ratio = other.ratio;
        position = other.position;
        selected = other.selected;

        id = other.id;
        flags = other.flags;
        alpha = other.alpha;

        // Null references fall back to their defaults
        tag = other.tag;
        if (tag == null) tag = "";
        loadingImage = other.loadingImage;
        if (loadingImage == null) loadingImage = R.drawable.no_cover_small;
        errorImage = other.errorImage;
        if (errorImage == null) errorImage = R.drawable.no_cover_small;

        // Bitmaps and extraData are shared references, so changes made to those objects are seen
        // through both copies.
        bitmap = other.bitmap;
        placeholderBitmap = other.placeholderBitmap;

        extraData = other.extraData;
    }
}
