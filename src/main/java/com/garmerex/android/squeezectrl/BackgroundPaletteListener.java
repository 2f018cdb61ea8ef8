/*
 * Turns the colors Palette samples from a freshly loaded background into the colors of the
 * player's bars and menus. BackgroundHelper passes a new listener to Palette.Builder.generate for
 * each bitmap. onGenerated stores the dominant swatch back on the helper, so later darken changes
 * reuse it, then colors the action bar, status bar and menus from that swatch and the helper's
 * applied darken level. It also sets SqueezeCtrl.currentColor as the playlist highlight and
 * broadcasts a playlist change.
 */
package com.garmerex.android.squeezectrl;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

/**
 * The custom Swatch processor for BackgroundHelper, passed into Palette.
 */
final class BackgroundPaletteListener implements Palette.PaletteAsyncListener {
  final BackgroundHelper helper;

  BackgroundPaletteListener(BackgroundHelper helper) {
    this.helper = helper;
  }

  @Override
  public final void onGenerated(Palette paletteList) {
    final androidx.appcompat.app.ActionBar ab =
        ((MainActivity) helper.activity).getDelegate().getSupportActionBar();
    if (ab != null) {
      final int color;
      // The swatch is stored only when an action bar exists; without one, nothing in this method
      // runs.
      helper.swatch = paletteList.getDominantSwatch();
      if (helper.swatch == null) {
        color = Color.BLACK;
      } else {
        color = BackgroundHelper.getDarkenedColor(helper.swatch, helper.appliedDarken);
      }

      final int statusColor;
      // The status bar is 20 darken points darker than the action bar, capped at 100: darken 50
      // gives 70, and darken 90 gives 100.
      int modDarken = helper.appliedDarken + 20;
      if (helper.swatch == null) {
        statusColor = Color.BLACK;
      } else {
        statusColor = BackgroundHelper.getDarkenedColor(helper.swatch,
            modDarken <= 100 ? modDarken : 100);
      }

      int normalColor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          ? helper.resources.getColor(R.color.playlist_current, null)
          : helper.resources.getColor(R.color.playlist_current);
      // Below darken 80, the highlight comes from the palette. modMaxDarken is darken minus 100,
      // floored at -70, so getDarkenedColor brightens instead: darken 40 gives -60, and brightness
      // times 1.6 times 1.1, capped at 1. That brightened swatch is the fallback for MUTED, whose
      // result is the fallback for LIGHT_MUTED.
      if (helper.appliedDarken < 80 &&
          helper.swatch != null) {
        int modMaxDarken = helper.appliedDarken - 100;
        modMaxDarken =
            BackgroundHelper.getDarkenedColor(helper.swatch, modMaxDarken < -70 ? -70 : modMaxDarken);
        normalColor = paletteList.getColorForTarget(Target.MUTED,
            modMaxDarken);
        normalColor = paletteList.getColorForTarget(Target.LIGHT_MUTED, normalColor);
        float[] normalColorHsv = new float[3];
        Color.colorToHSV(normalColor, normalColorHsv);
        // Saturation is capped at 0.5, and a color with saturation under 0.2 gets brightness 0.3
        // instead; the result is drawn with alpha 200.
        if (normalColorHsv[1] > .5) {
          normalColorHsv[1] = .5f;
        } else if (normalColorHsv[1] < .2) {
          normalColorHsv[2] = .3f;
        }
        normalColor = Color.HSVToColor(200, normalColorHsv);
      }
      SqueezeCtrl.currentColor = normalColor;

      final Drawable d = new ColorDrawable(color);
      d.setAlpha(220 + 10);
      ab.setBackgroundDrawable(d);
      // only do this nonsense if the device is running Lollipop or later
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
        final Window window = helper.activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(statusColor);
      }
      if (helper.listener != null) {
        helper.listener.applyBackground(d);
        if (helper.swatch != null) {
          final Drawable bg = new ColorDrawable(statusColor);
          bg.setAlpha(220 + 10);
          helper.listener.applyBackgroundToMenus(bg);
        } else {
          helper.listener.applyBackgroundToMenus(d);
        }
      }
      PlaylistManager.broadcastPlaylistChange();
    }
  }
}
