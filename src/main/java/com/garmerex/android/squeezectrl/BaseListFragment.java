/*
 * Base for list fragments that read their title, parent callback ID, parent type and context group
 * from the fragment arguments in onCreate, and that can reload themselves or ask an ancestor to. A
 * reload at level 0 refills this fragment from the given stack. A higher level goes up by local
 * broadcast, addressed to the parent callback ID, with this fragment's title pushed onto the
 * stack.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Base class for content fragments that can be reloaded through their parent.
 */
public abstract class BaseListFragment extends androidx.fragment.app.Fragment implements View.OnLongClickListener {
  protected ParentType parentType = ParentType.CONTENT;
  protected int contextGroup;
  protected String parentCallbackId, title;

  public final String getParentCallbackId() {
    return parentCallbackId;
  }

  public final ParentType getParentType() {
    return parentType;
  }

  public abstract HashMap<String, Object> getMenuData();

  public abstract HashMap<String, Object> getContentData();

  public abstract HashMap<String, Object> getPlaylistData();

  public abstract ArrayList<Object> getNowPlayingItems();

  public abstract void loadStack(Stack<String> stack);

  public abstract CategoryType getCategoryType();

  /**
   * Worked example: level 2 pushes this title and broadcasts level 1 to the parent; if the parent
   * passes it on the same way, level 0 arrives with both titles on the stack. Without a parent
   * callback ID, a non-zero level does nothing.
   */
  public final void reload(int reloadLevel, Stack<String> reloadStack) {
    if (reloadLevel == 0) {
      if (reloadStack != null) {
        loadStack(reloadStack);
      } else {
        loadStack(null);
      }
    } else {
      if (parentCallbackId != null) {
        if (reloadStack != null) {
          reloadStack.push(title);
        }
        LocalBroadcastManager.getInstance(
            getActivity()).sendBroadcast(new Intent("com.garmerex.android" +
            ".squeezectrl.RELOAD")
            .addCategory("com.garmerex.android.squeezectrl.EVENT_CONTENT_FRAGMENT")
            .addCategory(parentCallbackId)
            .putExtra("reloadLevel", reloadLevel - 1)
            .putExtra("reloadStack", reloadStack));
      }
    }
  }

  @Override
  public boolean onLongClick(View view) {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // Arguments must be set before onCreate, since reads from a null Bundle throw. The title joins
    // the title and callback ID, and it is what reload pushes for ancestors.
    title = args.getString("title") + args.getString("callbackId");
    parentCallbackId = args.getString("parentCallbackId");
    parentType = (ParentType) args.getSerializable("parentType");
    if (parentType == null) {
      parentType = ParentType.CONTENT;
    }
    contextGroup = args.getInt("contextGroup");
  }

  public enum ParentType {
    MENU, CONTENT, PLAYLIST, NOW_PLAYING
  }

  public enum CategoryType {
    GENRE, ARTIST, ALBUM, YEAR, TRACK, PLAYLIST, PLAYLIST_TRACK, FOLDER, FAVORITES, APP_GALLERY, ALL_SONGS, NONE
  }
}
