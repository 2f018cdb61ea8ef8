package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.Map;

/**
 * A helper for managing the background of the player UI.
 */
public final class BackgroundHelper {
  /**
   * The constructor sets the applied* fields to -1 or null so that the first setBackground and
   * setDarken calls are never skipped as repeats.
   */
  final Activity activity;
  final LayoutHelper listener;
  final SharedPreferences prefs;
  final Resources resources;
  private final LocalBroadcastManager broadcastManager;
  private final View screen;
  final ImageView background;
  private final IntentFilter filter;
  Palette.Swatch swatch;
  final int defaultBg;
  final int defaultDarkenBg;
  /*
  pending choice from the background selector, kept across configuration changes
  */
  int bgChoice;
  String bgPath;
  int bgDarken;
  /*
  these are used in combination to prevent multiple redundant alpha/bitmap setups
  */
  int appliedChoice;
  String appliedPath;
  int appliedDarken;
  boolean released;
  ServerManager serverManager;
  final Handler handler;

  /**
   * Maps the IDs of players to their cached background information, parsed lazily from the
   * "playerBg" preference so the JSON isn't parsed on every lookup.
   */
  static Map<String, PlayerBgInfo> playerBgs;

  BackgroundHelper(Activity _activity, SharedPreferences _prefs, LayoutHelper listener,
                   Bundle savedInstanceState) {
    bgChoice = -1;
    bgPath = null;
    bgDarken = -1;
    appliedChoice = -1;
    appliedPath = null;
    appliedDarken = -1;
    swatch = null;
    handler = new Handler();
    activity = _activity;
    this.listener = listener;
    prefs = _prefs;
    resources = activity.getResources();
    defaultBg = resources.getInteger(R.integer.defaultBg);
    defaultDarkenBg = resources.getInteger(R.integer.defaultBgDarkness);
    broadcastManager = LocalBroadcastManager.getInstance(_activity);
    screen = activity.findViewById(R.id.screen);
    background = (ImageView) activity.findViewById(R.id.background);
    background.setAdjustViewBounds(true);
    background.setMaxHeight(SqueezeCtrl.maxImageSide);
    background.setMaxWidth(SqueezeCtrl.maxImageSide);
    background.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // A value of -1 or null means nothing is pending from the selector. applyBackground only uses
    // pending values other than -1.
    if (savedInstanceState != null) {
      // retains the last choice in case of framework config changes
      bgChoice = savedInstanceState.getInt("bgChoice", -1);
      bgPath = savedInstanceState.getString("bgPath");
      bgDarken = savedInstanceState.getInt("bgDarken", -1);
    }

    // The receiver maps these four actions to cases 0 to 3. Any other action reaches no case and
    // is ignored.
    filter = new IntentFilter();
    filter.addCategory(
        "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BACKGROUND_SELECTOR");
    filter.addAction("com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BG_CHANGE");
    filter.addAction("com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BG_DARKEN");
    filter.addAction(
        "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.POSITIVE_RETURN");
    filter.addAction(
        "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.NEGATIVE_RETURN");
  }

  /**
   * Turns Palette Swatch colors into adjusted colors based on the current alpha value for the
   * various UI elements that get colored.
   *
   * @param swatch the original Swatch
   * @param alpha the darken level in percent
   * @return the Swatch color with its brightness adjusted to the darken level
   */
  static int getDarkenedColor(Palette.Swatch swatch, int alpha) {
    // Worked example: brightness 0.8 with darken 50 gives 0.8 * 0.5 * 1.1 = 0.44. Brightness 1.0
    // with darken 0 gives 1.1, which is capped to 1. A negative level brightens: -70 gives a
    // factor of 1.7 * 1.1 = 1.87 before the cap.
    int color;
    color = swatch.getRgb();
    float[] result = new float[3];
    Color.colorToHSV(color, result);
    // lower the brightness by the darken level, slightly boosted and capped at full brightness
    result[2] = result[2] * (1 - alpha / 100f) * 1.1f;
    if (result[2] > 1f) {
      result[2] = 1f;
    }
    return Color.HSVToColor(result);
  }

  /**
   * Gets per-player background information from the preferences.
   *
   * @param context The UI context.
   * @param playerId The player ID.
   * @return Player-specific background.
   */
  public static PlayerBgInfo getPlayerBgInfo(Context context, String playerId) {
    // The cache is static, so it is loaded once and shared by every helper. The receiver updates
    // the map before writing the preference, so the two stay in step. The method returns null for
    // a player with no entry.
    if (playerBgs == null) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      playerBgs = (Map<String, PlayerBgInfo>) JSON.parse(prefs.getString("playerBg", "{}"));
    }
    return playerBgs.get(playerId);
  }

  /**
   * Registers this helper to listen to broadcasts from the background selector dialog.
   */
  final void register() {
    // released is cleared before registering so a broadcast that arrives straight away is not
    // dropped.
    released = false;
    broadcastManager.registerReceiver(receiver, filter);
  }

  /**
   * Sets the background image of the helper according to the passed choice.
   *
   * @param choice Index into the list of backgrounds.
   * @param path Path to the custom file, if any.
   * @param send Whether this choice should be sent to the server.
   */
  final void setBackground(int choice, String path, boolean send) {
    // After unregister this is a no-op, and the applied fields keep their old values.
    if (released) {
      return;
    }
    // Choice 0 is only skipped when the path is non-null and equal, so a null custom path is
    // always reloaded.
    if (appliedChoice == choice) {
      /*
      skip if the same built-in choice, or choice 0 with the same custom file, is already applied
      */
      if (choice != 0) {
        appliedChoice = choice;
        appliedPath = path;
        return;
      }
      if (appliedPath != null && appliedPath.equals(path)) {
        appliedChoice = choice;
        appliedPath = path;
        return;
      }
    }
    // choice must be a valid index into SqueezeCtrl.backgrounds. Entries above 0 are drawable
    // resource ids decoded by BackgroundLoadTask. Other entries use the custom file at path.
    int selected = SqueezeCtrl.backgrounds[choice];
    if (selected > 0) {
      new BackgroundLoadTask(SqueezeCtrl.maxImageSide, SqueezeCtrl.maxImageSide).execute(selected);
    } else {
      if (path != null) {
        SqueezeCtrl.imageLoader.loadImage("file://" + path,
            new ImageSize(SqueezeCtrl.maxImageSide, SqueezeCtrl.maxImageSide), paletteListener);
      } else { // no custom file; fall back to the first built-in background
        new BackgroundLoadTask(SqueezeCtrl.maxImageSide, SqueezeCtrl.maxImageSide)
            .execute(SqueezeCtrl.backgrounds[1]);
      }
    }
    // The server receives the resolved entry value, not the index.
    if (serverManager != null && send) {
      serverManager.sendBackground(selected, "file://" + path);
    }
    // The choice is recorded before the asynchronous load finishes. A load that fails is therefore
    // not retried for the same choice until the applied fields are reset, which receiver cases 2
    // and 3 do.
    appliedChoice = choice;
    appliedPath = path;
  }

  /**
   * Passed into ImageLoader when the background is a custom file. Once the image is loaded,
   * it also forces Palette to sample the colors, then sets the default colors as appropriate.
   */
  private final ImageLoadingListener paletteListener = new ImageLoadingListener() {
    @Override
    public final void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public final void onLoadingComplete(String url, View view, final Bitmap bitmap) {
      // The result is posted to the handler created in the constructor, so all view work runs on
      // that thread. released is checked again there because the helper may have been unregistered
      // while the image loaded.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          if (released) {
            return;
          }
          if (bitmap != null) {
            try {
              if (!bitmap.isRecycled()) {
                // The previous bitmap is recycled before it is replaced. This cast expects the
                // view to hold a BitmapDrawable or nothing.
                final BitmapDrawable old = (BitmapDrawable) background.getDrawable();
                if (old != null) {
                  final Bitmap oldbm = old.getBitmap();
                  if (oldbm != null) {
                    oldbm.recycle();
                  }
                }
                // Worked example for a 1080x1920 view: M = 1920. A 1000 px wide bitmap gives scale
                // = 1000/1920 ≈ 0.521. The crop starts at x = (1920 - 1080)/2 * 0.521 ≈ 218 and is
                // 562 px wide, so the crop keeps the view's aspect ratio and is centred. If the
                // bitmap's width and height are at least M, scale stays 1. If the view has no size
                // yet, the crop width is 0, createBitmap throws, and the catch below logs the error.
                final int H = background.getHeight(), W = background.getWidth();
                final int M = Math.max(H, W);
                float scale = 1f;
                // Bitmap.copy returns a new bitmap, so the loader's bitmap is never the one
                // recycled later.
                final Bitmap out = bitmap.copy(bitmap.getConfig(), false);
                if (out.getWidth() < M) {
                  scale = (float) out.getWidth() / M;
                }
                // A custom picture shorter than that, such as a landscape one, is scaled by its
                // height, so the crop stays inside it.
                if (out.getHeight() < M * scale) {
                  scale = (float) out.getHeight() / M;
                }
                final float sw = out.getWidth() / scale, sh = out.getHeight() / scale;
                final Palette.Builder palette =
                    new Palette.Builder(out);
                final BackgroundPaletteListener listener =
                    new BackgroundPaletteListener(BackgroundHelper.this);
                // Colours are computed off the UI thread. BackgroundPaletteListener recolours the
                // bars when they are ready, using the darken level applied at that time.
                palette.generate(listener);
                background.setImageBitmap(Bitmap.createBitmap(out,
                    (int) ((sw - W) / 2.0f * scale),
                    (int) ((sh - H) / 2.0f * scale),
                    (int) (W * scale), (int) (H * scale)));
                if (BackgroundHelper.this.listener != null) {
                  BackgroundHelper.this.listener.setBackgroundBitmap(out);
                }
              }
            } catch (final Exception ex) {
              Log.e("BackgroundHelper", "", ex);
            }
          }
        }
      });
    }

    @Override
    public final void onLoadingFailed(String url, View view, final FailReason reason) {
      // A failed load is only logged. appliedChoice is already set, so the same choice is not
      // retried.
      Log.e("BackgroundHelper", "bg image load failed" + reason.toString());
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) {
    }
  };

  /**
   * Accepts a new darken level and applies it according to the characteristics of this helper.
   *
   * @param darken The new darken level to be applied.
   * @param send Whether this level should be sent to the server.
   */
  final void setDarken(int darken, boolean send) {
    if (released) {
      return;
    }
    // darken is a percentage. Alpha is darken/100, so 40 gives 0.4. An equal level skips the whole
    // recolouring.
    if (appliedDarken != darken) {
      screen.setAlpha(darken / 100f);
      if (listener != null) {
        listener.setPanelSlideOffset(darken / 100f);
      }

      if (serverManager != null && send) {
        serverManager.sendDarken(darken / 100f);
      }
      // This cast requires the activity to be a MainActivity.
      final androidx.appcompat.app.ActionBar ab =
          ((MainActivity) activity).getDelegate().getSupportActionBar();
      if (ab != null) {
        final int color;
        if (swatch == null) {
          color = Color.BLACK;
        } else {
          color = getDarkenedColor(swatch, darken);
        }
        final int statusColor;
        // The status bar is 20 points darker than the bar colour, capped at 100. For example,
        // darken 90 gives 100.
        int modDarken = darken + 20;
        if (swatch == null) {
          statusColor = Color.BLACK;
        } else {
          statusColor = getDarkenedColor(swatch, modDarken <= 100 ? modDarken : 100);
        }
        final Drawable d = new ColorDrawable(color);
        // 230 out of 255, so the bar stays slightly translucent.
        d.setAlpha(220 + 10);
        ab.setBackgroundDrawable(d);
        // only do this nonsense if the device is running Lollipop or later
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
          final Window window = activity.getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          window.setStatusBarColor(statusColor);
        }
        if (listener != null) {
          listener.applyBackground(d);
          if (swatch != null) {
            final Drawable bg = new ColorDrawable(statusColor);
            bg.setAlpha(220 + 10);
            listener.applyBackgroundToMenus(bg);
          } else {
            listener.applyBackgroundToMenus(d);
          }
        }
      }
    }
    appliedDarken = darken;
  }

  /**
   * Applies a background to this helper based on contextual information.
   *
   * @param playerId The player ID.
   * @param backgroundPath Whether a pending choice from the selector overrides the stored one.
   * @param send Whether to send the setting to the server.
   */
  final void applyBackground(String playerId, boolean backgroundPath, boolean send) {
    // Precedence, highest first: pending selector values (when the flag is set), then the player's
    // own entry (choice other than -1), then the default preferences.
    PlayerBgInfo bgInfo;
    if (playerId != null) {
      bgInfo = getPlayerBgInfo(activity, playerId);
    } else {
      bgInfo = null;
    }

    int bgDarken, bgChoice;
    String customBgPath;
    if (bgInfo == null || bgInfo.choice == -1) {
      bgDarken = prefs.getInt("defaultDarkenBg", defaultDarkenBg);
      bgChoice = prefs.getInt("defaultBg", defaultBg);
      customBgPath = prefs.getString("defaultCustomBg", null);
    } else {
      bgDarken = bgInfo.darken;
      bgChoice = bgInfo.choice;
      customBgPath = bgInfo.path;
    }
    if (backgroundPath) {
      if (this.bgChoice != -1) {
        bgChoice = this.bgChoice;
        customBgPath = this.bgPath;
      }
      if (this.bgDarken != -1) {
        bgDarken = this.bgDarken;
      }
    }
    // Darken is applied before the background so that the palette callback from the new image
    // reads the new level.
    setDarken(bgDarken, send);
    setBackground(bgChoice, customBgPath, send);
  }

  /**
   * Receives intents from {@link com.garmerex.android.squeezectrl.dialog.BackgroundSelector}.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Intents without a playerId are ignored. The id "default" stands for the global defaults
      // rather than a player.
      String action = intent.getAction(), playerId = intent.getStringExtra("playerId");
      if (playerId == null) {
        return;
      }
      int bgActionConstant;
      switch (action) {
        case "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BG_CHANGE":
          bgActionConstant = 0;
          break;
        case "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BG_DARKEN":
          bgActionConstant = 1;
          break;
        case "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.POSITIVE_RETURN":
          bgActionConstant = 2;
          break;
        case "com.garmerex.android.squeezectrl.dialog.BackgroundSelector.NEGATIVE_RETURN":
          bgActionConstant = 3;
          break;
        default:
          bgActionConstant = -1;
          break;
      }

      switch (bgActionConstant) {
        // Case 0 is a preview. It applies the choice without sending it to the server and keeps it
        // as pending. A player without its own entry previews choice 1 with darken 0 unless the
        // intent gives extras.
        case 0:
          int bg = prefs.getInt("defaultBg", defaultBg);
          int darken = prefs.getInt("defaultDarkenBg", defaultDarkenBg);
          int choice = 1;
          if ("default".equals(playerId)) {
            choice = bg;
          } else {
            PlayerBgInfo info = getPlayerBgInfo(activity, playerId);
            if (info != null) {
              choice = info.choice;
              darken = info.darken;
            } else {
              darken = 0;
            }
          }
          choice = intent.getIntExtra("choice", choice);
          darken = intent.getIntExtra("darken", darken);
          String path;
          if (choice < 0) {
            // a negative choice falls back to the default background
            path = prefs.getString("defaultCustomBg", null);
            setDarken(prefs.getInt("defaultDarkenBg", defaultDarkenBg), false);
          } else {
            path = intent.getStringExtra("path");
            bg = choice;
          }
          setBackground(bg, path, false);
          setDarken(darken, false);
          // The pending values are kept so that applyBackground(..., true, ...) and a restored
          // state reuse them. The path is only replaced when it is non-null.
          bgDarken = darken;
          bgChoice = bg;
          if (path != null) {
            bgPath = path;
          }
          break;
        case 1:
          darken = prefs.getInt("defaultDarkenBg", defaultDarkenBg);
          if (!"default".equals(playerId)) {
            PlayerBgInfo info = getPlayerBgInfo(activity, playerId);
            darken = (info != null) ? info.darken : 0;
          }
          // The darken action carries its level in "amount", not "darken".
          darken = intent.getIntExtra("amount", darken);
          setDarken(darken, false);
          bgDarken = darken;
          break;
        // Case 2 persists the choice. For "default" it writes the default preferences and then
        // reapplies for the current player, or for the defaults when there is no connection.
        case 2:
          // forget what has been applied so the stored background is applied again
          appliedChoice = -1;
          appliedDarken = -1;
          appliedPath = null;
          if ("default".equals(playerId)) {
            bg = intent.getIntExtra("background", prefs.getInt("defaultBg", defaultBg));
            darken = intent.getIntExtra("darken", prefs.getInt("defaultDarkenBg", defaultDarkenBg));
            path = intent.getStringExtra("path");
            if (path == null) {
              path = prefs.getString("defaultCustomBg", null);
            }
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("defaultBg", bg);
            e.putInt("defaultDarkenBg", darken);
            if (path != null) {
              e.putString("defaultCustomBg", path);
            } else {
              e.remove("defaultCustomBg");
            }
            e.apply();
            if (serverManager != null && ServerManager.isConnected()) {
              final SqueezeCmd cm = ServerManager.getSqueezeCmd();
              playerId = (cm != null) ? cm.playerId : null;
            } else {
              playerId = null;
            }
          } else {
            // The extras are merged into the stored entry, and missing extras keep the old values.
            PlayerBgInfo updated = getPlayerBgInfo(activity, playerId);
            if (updated == null) {
              updated = new PlayerBgInfo();
            }
            updated.choice = intent.getIntExtra("background", updated.choice);
            updated.darken = intent.getIntExtra("darken", updated.darken);
            path = intent.getStringExtra("path");
            updated.path = (path != null) ? path : updated.path;

            // a negative choice means the player uses the defaults, so its own entry is dropped
            SharedPreferences.Editor e;
            if (updated.choice < 0) {
              final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                  activity);
              // The cache is loaded first so that writing the map does not drop other players'
              // entries.
              if (playerBgs == null) {
                playerBgs = (Map<String, PlayerBgInfo>) JSON.parse(
                    prefs.getString("playerBg", "{}"));
              }
              playerBgs.remove(playerId);
              prefs.edit().putString("playerBg", JSON.toString(playerBgs))
                  .apply();
              // The local prefs variable shadows the field, and this line writes through the
              // field's preferences.
              e = BackgroundHelper.this.prefs.edit().putInt("defaultDarkenBg", updated.darken);
            } else {
              final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                  activity);
              if (playerBgs == null) {
                playerBgs = (Map<String, PlayerBgInfo>) JSON.parse(
                    prefs.getString("playerBg", "{}"));
              }
              playerBgs.put(playerId, updated);
              e = prefs.edit().putString("playerBg", JSON.toString(playerBgs));
            }
            e.apply();
          }

          // The pending values are cleared only after applying. send=true pushes the stored result
          // to the server.
          applyBackground(playerId, false, true);
          bgChoice = -1;
          bgPath = null;
          bgDarken = -1;
          break;
        // Case 3 discards previews by reapplying the stored settings, which the cleared applied
        // fields force.
        case 3:
          // forget what has been applied so the stored background is applied again
          appliedChoice = -1;
          appliedDarken = -1;
          appliedPath = null;
          if ("default".equals(playerId)) {
            if (serverManager != null && ServerManager.isConnected()) {
              final SqueezeCmd cm = ServerManager.getSqueezeCmd();
              playerId = (cm != null) ? cm.playerId : null;
            } else {
              playerId = null;
            }
          }
          applyBackground(playerId, false, true);
          bgChoice = -1;
          bgPath = null;
          bgDarken = -1;
          break;
      }
    }
  };

  /**
   * Unregisters the broadcast receiver and marks this helper as released.
   */
  final void unregister() {
    broadcastManager.unregisterReceiver(receiver);
    // Loads and posts still in flight check released and drop their results.
    released = true;
  }

  /**
   * Decodes a drawable resource off the UI thread. A nine-patch is drawn into a width x height
   * ARGB_8888 bitmap. Any other drawable type yields null, and the background is left unchanged.
   */
  final class BackgroundLoadTask  extends AsyncTask {
    private int width;
    private int height;

    BackgroundLoadTask(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // params[0] must be an Integer resource id.
      int source = (Integer) params[0];
      Bitmap bitmap;
      Drawable bg;
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
        bg = resources.getDrawable(source, null);
      } else {
        bg = resources.getDrawable(source);
      }
      if (bg instanceof BitmapDrawable) {
        // This is the drawable's own bitmap. onPostExecute copies it before cropping, so the
        // resource bitmap is never recycled.
        bitmap = ((BitmapDrawable) bg).getBitmap();
      } else if (bg instanceof NinePatchDrawable) {
        bg.setBounds(0, 0, width, height);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bg.draw(canvas);
      } else {
        bitmap = null;
      }
      return bitmap;
    }

    @Override
    protected final void onPostExecute(Object param) {
      Bitmap bitmap = (Bitmap) param;

      // onPostExecute runs on the UI thread. released is checked because unregister may have
      // happened during decoding. The crop arithmetic matches paletteListener.
      if (bitmap != null && !released) {
        if (!released) {
          if (bitmap != null) {
            try {
              if (!bitmap.isRecycled()) {
                final BitmapDrawable old = (BitmapDrawable) background.getDrawable();
                if (old != null) {
                  final Bitmap oldbm = old.getBitmap();
                  if (oldbm != null) {
                    oldbm.recycle();
                  }
                }
                final int H = background.getHeight(), W = background.getWidth();
                final int M = Math.max(H, W);
                float scale = 1f;
                final Bitmap out = bitmap.copy(bitmap.getConfig(), false);
                if (out.getWidth() < M) {
                  scale = (float) out.getWidth() / M;
                }
                final float sw = out.getWidth() / scale, sh = out.getHeight() / scale;
                final Palette.Builder palette =
                    new Palette.Builder(out);
                final BackgroundPaletteListener listener =
                    new BackgroundPaletteListener(BackgroundHelper.this);
                palette.generate(listener);
                background.setImageBitmap(Bitmap.createBitmap(out,
                    (int) ((sw - W) / 2.0f * scale),
                    (int) ((sh - H) / 2.0f * scale),
                    (int) (W * scale), (int) (H * scale)));
                if (BackgroundHelper.this.listener != null) {
                  BackgroundHelper.this.listener.setBackgroundBitmap(out);
                }
              }
            } catch (final Exception ex) {
              Log.e("BackgroundHelper", "", ex);
            }
          }
        }
      }
    }
  }
}
