/*
 * Shows the player's playlist in a paged RecyclerView that supports drag-to-reorder and swipe, and
 * turns taps, menus and local broadcasts into PlaylistManager, ServerManager and dialog calls.
 * onViewCreated builds the adapter chain, onResume registers the receivers and binds to
 * ServerManager, and onPause undoes both, so server is non-null only between a connection and the
 * next pause. Dialogs and context menus opened here get CALLBACK as their callback id, and their
 * results come back as broadcasts that the fragment's receiver dispatches on the intent action.
 * The static helpers executeItemAction, executeAction and buildCmdArray pick a server action from
 * an item's action maps, turn it into a command array, and then open a list, show artwork, or send
 * the command and navigate through jumpTo.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.adapter.BaseItemAdapter;
import com.garmerex.android.squeezectrl.adapter.RecyclerPlaylistAdapter;
import com.garmerex.android.squeezectrl.adapter.SectionIndexedAdapter;
import com.garmerex.android.squeezectrl.dialog.ConfirmDialog;
import com.garmerex.android.squeezectrl.dialog.CustomContextMenu;
import com.garmerex.android.squeezectrl.dialog.InputDialog;
import com.garmerex.android.squeezectrl.dialog.SelectionDialog;
import com.garmerex.android.squeezectrl.dialog.TextInputDialog;
import com.garmerex.android.squeezectrl.download.DownloadController;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the PageLoadListener of its own SectionIndexedAdapter. The view-bound fields
 * (playlistView, layoutManager, the managers and wrappedAdapter) are set in onViewCreated and
 * nulled in onDestroyView, while adapter stays assigned for the fragment's lifetime.
 */
public class PlaylistFragment extends androidx.fragment.app.Fragment implements SectionIndexedAdapter.PageLoadListener {
	private static final String TAG = "PlaylistFragment";
	/**
	 * Used both as a category in the intent filter and as the callback id handed to every dialog
	 * opened here, so that dialog results tagged with it pass the filter.
	 */
	private static final String CALLBACK = "com.garmerex.android.squeezectrl.PlaylistFragment_CALLBACK";

	/**
	 * The order matters because jumpTo switches on the index: 0 goes to now playing, 1 and 3
	 * reload the playlist, and 2 jumps back. executeAction sends a command directly only when
	 * nextWindow is one of these ids, and opens a list otherwise.
	 */
	private static final List<String> jumpTargets = Arrays.asList("nowPlaying", "parent", "grandparent", "refresh");
	/**
	 * Static so that the static callbacks and jumpTo can use it; it is set lazily in onCreate, so
	 * an instance must have been created before any of them runs.
	 */
	private static LocalBroadcastManager broadcastManager = null;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that initializes the
	 * class. Command callbacks use it to move menu updates and delayed scrolls onto that thread.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * Set in onServiceConnected and cleared in onPause; receiver branches that send server
	 * commands check it first.
	 */
	private ServerManager server;
	private boolean bound;
	private RecyclerPlaylistAdapter adapter;
	private RecyclerViewDragDropManager dragDropManager;
	private RecyclerViewSwipeManager swipeManager;
	/**
	 * Holds the swipe wrapper around the drag-and-drop wrapper around adapter; it is also the
	 * marker onDestroyView uses to decide whether to release the wrapper chain.
	 */
	private RecyclerView.Adapter wrappedAdapter;
	/**
	 * Set on the view as the outermost adapter; its pageSize and preloadPages are read when it
	 * asks for windows through onPageRequested.
	 */
	SectionIndexedAdapter pagingAdapter;
	private IntentFilter intentFilter;
	RecyclerView playlistView;
	LinearLayoutManager layoutManager;

	private boolean bigArtwork;
	/**
	 * Non-null only while the delete-selection mode is running; onDestroyActionMode clears it.
	 */
	private androidx.appcompat.view.ActionMode actionMode;
	private SelectionCallback actionModeCallback = new SelectionCallback();
	private PlaylistItemListener itemListener = new PlaylistItemListener();

	/**
	 * Posted runnables check this flag when they run, so UI updates that arrive after onPause are
	 * dropped.
	 */
	boolean paused = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
			server = binder.getServerManager();
			bound = true;
			// Once bound, the fragment calls broadcastChange with CALLBACK, the same call onResume
			// makes directly when it is already bound.
			PlaylistManager.broadcastChange(CALLBACK);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected");
			// Only the flag is cleared here; server keeps its reference until onPause nulls it.
			bound = false;
		}
	};

	// inflates the playlist layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.playlist, container, false);
	}

	@Override
	public void onPageRequested(long pageNum, int pageSize, boolean upward) {
		// Forwards the paging request unchanged; upward tells PlaylistManager which direction the
		// window grows.
		PlaylistManager.loadWindow(pageNum, pageSize, upward);
	}

	// sets up the intent filter and the broadcast manager
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		// Without an activity there is no context for resources or the broadcast manager, so
		// nothing below is set up.
		if (activity == null) {
			return;
		}

		Resources res = requireContext().getResources();
		// Serves only as the fallback for the bigArtworkIcon preference read on PLAYLIST_CHANGE.
		bigArtwork = res.getBoolean(R.bool.defaultBiggerArt);
		intentFilter = new IntentFilter();

		// An intent passes this filter only if its action is one of those listed and each of its
		// categories is among the filter's categories, so an intent with no categories can still
		// pass on its action alone.
		intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
		intentFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
		intentFilter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE");
		intentFilter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
		intentFilter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK");
		intentFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.REORDER");
		intentFilter.addAction("com.garmerex.android.squeezectrl.DELETE");
		intentFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST");

		intentFilter.addCategory(CALLBACK);
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment.NEGATIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT");

		intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
		intentFilter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
		intentFilter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");

		intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU");
		intentFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU");
		intentFilter.addAction("com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK");

		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.CustomContextMenu.ITEM_SELECT");

		// Created once and shared by every instance and by the static helpers.
		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		}
	}

	// sets up the list view, its adapters and managers
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		playlistView = view.findViewById(R.id.playlist);
		playlistView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		// vertical orientation
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		dragDropManager = new RecyclerViewDragDropManager();
		// Drags start only on a long press, not on touch or on movement.
		dragDropManager.setInitiateOnTouch(false);
		dragDropManager.setInitiateOnMove(false);
		dragDropManager.setInitiateOnLongPress(true);
		// Chooses the getDrawable overload by API level; the theme argument is null in the newer
		// branch, so both branches load the same nine-patch shadow.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) requireContext().getResources().getDrawable(R.drawable.material_shadow_z3));
		} else {
			dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) requireContext().getResources().getDrawable(R.drawable.material_shadow_z3, null));
		}

		swipeManager = new RecyclerViewSwipeManager();

		boolean noMenu = false;
		Bundle args = getArguments();
		if (args != null) {
			// The NO_MENU argument is passed straight to the adapter; without arguments it
			// defaults to false.
			noMenu = args.getBoolean("NO_MENU", false);
		}
		adapter = new RecyclerPlaylistAdapter(getActivity(), noMenu);
		adapter.setItemListener(itemListener);

		// Converts 10 dp to pixels with rounding. At density 2.0 this is (int) 20.5 = 20; at
		// density 1.5 it is (int) 15.5 = 15.
		adapter.nestIndent = (int) (10.0f * SqueezeCtrl.density + 0.5f);
		adapter.setHasStableIds(true);

		// The drag-and-drop wrapper wraps the playlist adapter and the swipe wrapper wraps that.
		// The paging adapter wraps both and is the one set on the view.
		wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
		wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

		pagingAdapter = new SectionIndexedAdapter(wrappedAdapter, this);
		pagingAdapter.pageSize = 20;
		pagingAdapter.preloadPages = 2;

		DraggableItemAnimator itemAnimator = new DraggableItemAnimator();

		playlistView.setLayoutManager(layoutManager);
		// The listeners below treat positions from getChildAdapterPosition on this view as
		// playlist indexes.
		playlistView.setAdapter(pagingAdapter);
		playlistView.setItemAnimator(itemAnimator);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			// An index of -1 appends the divider after any existing decorations. The overload is
			// again chosen by API level.
			playlistView.addItemDecoration(new SimpleListDividerDecorator(requireContext().getResources().getDrawable(android.R.drawable.divider_horizontal_dark), true), -1);
		} else {
			playlistView.addItemDecoration(new SimpleListDividerDecorator(requireContext().getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null), true), -1);
		}

		// The managers are attached only after the layout manager and the wrapped adapter are set
		// on the view.
		dragDropManager.attachRecyclerView(playlistView);
		swipeManager.attachRecyclerView(playlistView);
	}

	// registers the receivers and binds to the server manager
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// There are two receivers: the adapter's own updateReceiver with its own filter, and this
		// fragment's receiver. onPause unregisters both.
		adapter.broadcastManager.registerReceiver(adapter.updateReceiver, adapter.eventFilter);
		broadcastManager.registerReceiver(receiver, intentFilter);

		// onPause always clears bound, so a resume after a pause always rebinds, and the refresh
		// then comes from onServiceConnected. The else branch refreshes at once when the fragment
		// is still bound.
		if (!bound) {
			Intent intent = new Intent(getActivity(), ServerManager.class);
			getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			PlaylistManager.broadcastChange(CALLBACK);
		}
	}

	// unregisters the receivers and unbinds from the server manager
	@Override
	public void onPause() {
		paused = true;
		broadcastManager.unregisterReceiver(receiver);
		adapter.broadcastManager.unregisterReceiver(adapter.updateReceiver);
		// Cancels any drag in progress before the fragment stops receiving updates.
		dragDropManager.cancelDrag();
		// unbindService throws IllegalArgumentException when the connection is not registered, for
		// example when the bind never went through. That case is swallowed so that pausing still
		// completes.
		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {
			// ignore
		}
		bound = false;
		// With server null, the receiver branches that need a server connection do nothing until
		// the service connects again.
		server = null;
		super.onPause();
	}

	// releases the list view, its adapters and managers
	@Override
	public void onDestroyView() {
		// The adapter is detached from the view before the swipe and drag-and-drop managers are
		// released.
		if (playlistView != null) {
			playlistView.setItemAnimator(null);
			playlistView.setAdapter(null);
			playlistView = null;
		}

		if (swipeManager != null) {
			swipeManager.release();
			swipeManager = null;
		}

		if (dragDropManager != null) {
			dragDropManager.release();
			dragDropManager = null;
		}

		if (wrappedAdapter != null) {
			// Releases every wrapper layer reachable from the paging adapter; the inner playlist
			// adapter itself is released separately in onStop.
			WrapperAdapterUtils.releaseAll(pagingAdapter);
			wrappedAdapter = null;
		}

		layoutManager = null;
		super.onDestroyView();
	}

	// finishes a running action mode
	@Override
	public void onStop() {
		super.onStop();
		if (actionMode != null) {
			// Finishing the mode runs onDestroyActionMode, which restores the normal item listener
			// and clears the selection.
			actionMode.finish();
		}
		adapter.release();
	}

	/**
	 * While delete mode is active, this object replaces itemListener on the adapter, so taps
	 * toggle a row's selection instead of playing it. onCreateActionMode installs it and
	 * onDestroyActionMode puts the normal listener back.
	 */
	final class SelectionCallback extends BaseItemAdapter.BaseItemListener implements androidx.appcompat.view.ActionMode.Callback {
		/**
		 * Holds adapter positions with no duplicates, because onItemClick toggles them; the same
		 * list object is given to the adapter with setSelectedPositions so it can draw the
		 * selection.
		 */
		private ArrayList<Integer> selectedPositions = new ArrayList<>();

		// action mode destroyed
		@Override
		public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
			actionMode = null;
			selectedPositions.clear();
			adapter.setItemListener(itemListener);
			adapter.reorderable = true;
			// The cast picks the ArrayList overload of setSelectedPositions.
			adapter.setSelectedPositions((ArrayList<Integer>)null);
		}

		// action mode created
		@Override
		public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
			Activity activity = PlaylistFragment.this.getActivity();
			if (activity == null) {
				return false;
			}

			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.list_delete, menu);
			mode.setTitle(R.string.delete_songs);
			adapter.setItemListener(this);
			// Reordering stays off while positions are being collected and is turned back on in
			// onDestroyActionMode.
			adapter.reorderable = false;
			adapter.setSelectedPositions(selectedPositions);
			return true;
		}

		// action item clicked
		@Override
		public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.listdelete) {
				// With nothing selected, no delete is sent, but the mode still closes.
				if (selectedPositions.size() > 0) {
					PlaylistManager.deleteTracks(SqueezeUtils.toIntArray(selectedPositions));
				}
				mode.finish();
			}
			return true;
		}

		// action mode prepared
		@Override
		public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onItemClick(View view) {
			int index = playlistView.getChildAdapterPosition(view);
			if (index != RecyclerView.NO_POSITION) {
				// Toggles the tapped position: tapping 4, 7 and then 4 again leaves [7].
				// remove(Integer.valueOf(index)) removes by value, whereas remove(int) would
				// remove the element at that index.
				if (selectedPositions.indexOf(index) == -1) {
					selectedPositions.add(index);
				} else {
					selectedPositions.remove(Integer.valueOf(index));
				}
				// A full refresh redraws every row's selected state.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The normal listener, active whenever delete mode is not: a tap plays or asks, a long press
	 * opens the context menu, a swipe deletes and a drag moves.
	 */
	final class PlaylistItemListener extends BaseItemAdapter.BaseItemListener {
		@Override
		public void onItemDelete(android.view.View view) {
			int index = playlistView.getChildAdapterPosition(view);
			if (index != RecyclerView.NO_POSITION) {
				PlaylistManager.deleteTrack(index);
				// The count is read back from PlaylistManager after the delete, before notifying
				// the removal, so the adapter reports the new size.
				adapter.setItemCount(PlaylistManager.getTrackCount());
				adapter.notifyItemRemoved(index);
			}
		}

		@Override
		public void onItemClick(android.view.View view) {
			int index = playlistView.getChildAdapterPosition(view);
			if (index != RecyclerView.NO_POSITION) {
				Map<String, Object> track = PlaylistManager.getTrack(index);
				// Tracks flagged with noAction ignore taps.
				if (track != null && !track.containsKey("noAction")) {
					SharedPreferences prefs = PreferenceHelper.getPreferences(PlaylistFragment.this.getActivity());
					boolean actionMenuDefault = PlaylistFragment.this.requireContext().getResources().getBoolean(R.bool.playlistActionMenu);
					// Plays directly when the tapped track is already current, when preferences
					// are unavailable, or when the playlistActionMenu preference (its default
					// comes from resources) is off. Otherwise a choice dialog is shown.
					if (PlaylistManager.getCurrentIndex() == index || prefs == null || !prefs.getBoolean("playlistActionMenu", actionMenuDefault)) {
						PlaylistManager.jumpToIndex(index);
					} else {
						Bundle params = new Bundle();
						// With dialogType 1 and position set, the receiver's SelectionDialog
						// handler takes its non-zero branch and compares the chosen value string,
						// moving the track after the current one for "add-hold" or jumping to it
						// otherwise.
						params.putInt("dialogType", 1);
						params.putInt("position", index);
						String[] display = PlaylistFragment.this.requireContext().getResources().getStringArray(R.array.playlist_play_action);
						String[] values = PlaylistFragment.this.requireContext().getResources().getStringArray(R.array.playlist_play_action_values);
						ArrayList<String> items = new ArrayList<>();
						// The dialog shows the display strings, but the receiver reads the chosen
						// entry from this list of value strings, so the two resource arrays must
						// line up index by index.
						items.addAll(Arrays.asList(values));
						androidx.fragment.app.FragmentManager fm = PlaylistFragment.this.getFragmentManager();
						if (fm != null) {
							SelectionDialog dialog = SelectionDialog.newInstance(CALLBACK, (String) track.get("text"),
									display, items, params);
							// show throws IllegalStateException once the fragment state has been
							// saved; in that case no dialog appears.
							try {
								dialog.show(fm, "ask_play_dialog");
							} catch (IllegalStateException ignored) {

							}
						}
					}
				}
			}
		}

		@Override
		public void onItemLongClick(android.view.View view) {
			int index = playlistView.getChildAdapterPosition(view);
			if (index == RecyclerView.NO_POSITION) {
				return;
			}

			final Map<String, Object> track = PlaylistManager.getTrack(index);

			if (track == null) {
				return;
			}

			if (track.get("contextItems") == null) {
				// The track's playlist index is stored in its params map, creating the map if
				// needed, so that commands built from this track's params can carry it.
				Map<String, Object> trackParams = (Map<String, Object>) track.get("params");
				if (trackParams == null) {
					trackParams = new HashMap<>();
					track.put("params", trackParams);
				}
				trackParams.put("playlist_index", index);

				// A placeholder menu with a loading entry and a cancel entry, both dismissing, is
				// shown at once; contextMenuCallback later replaces it with setItems, or marks it
				// failed.
				final ArrayList<Map<String, Object>> loadingElements = new ArrayList<>();
				HashMap<String, Object> loadingMap = new HashMap<>();
				loadingMap.put("text", PlaylistFragment.this.getString(R.string.loading));
				loadingMap.put("dismiss", true);
				loadingElements.add(loadingMap);

				HashMap<String, Object> cancelMap = new HashMap<>();
				cancelMap.put("text", PlaylistFragment.this.getString(R.string.alert_dialog_cancel));
				cancelMap.put("dismiss", true);
				loadingElements.add(cancelMap);

				androidx.fragment.app.FragmentManager fm = PlaylistFragment.this.getFragmentManager();
				if (fm != null) {
					CustomContextMenu contextMenu = CustomContextMenu.newInstance(CALLBACK, (String) track.get("song_title"),
							loadingElements, index);
					contextMenu.show(fm, "context_menu");

					Map<String, Object> actions = PlaylistManager.getServerActions();

					if (actions != null && actions.containsKey("more")) {
						Map<String, Object> moreCmd = (Map<String, Object>) actions.get("more");
						// Builds the server's "more" command for this track with the range 0 to
						// 200 appended.
						Object[] more = buildCmdArray(moreCmd, track, 0, 200);
						// An empty array means the action had no cmd array, so no request is sent
						// and the placeholder menu stays.
						if (more.length != 0) {
							final SqueezeCmd cmd = ServerManager.getSqueezeCmd();
							if (cmd != null) {
								// The callback reads this array by position: index 0 is the track
								// and index 1 is the open menu.
								cmd.sendCommandTo(new Object[]{track, contextMenu}, contextMenuCallback, more);
							}
						}
					}
				}
			} else {
				ArrayList<Map<String, Object>> itemsList = (ArrayList<Map<String, Object>>) track.get("contextItems");
				androidx.fragment.app.FragmentManager fm = PlaylistFragment.this.getFragmentManager();
				if (fm != null) {
					CustomContextMenu contextMenu= CustomContextMenu.newInstance(CALLBACK, (String) track.get("song_title"),
							itemsList, index);
					contextMenu.show(fm, "context_menu");
				}
			}
		}

		@Override
		public void onItemMove(int to, int from) {
			// The listener reports (to, from), but moveTrack takes (from, to).
			PlaylistManager.moveTrack(from, to);
		}
	}

	private SqueezeCmd.ResponseCallback contextMenuCallback = new SqueezeCmd.ResponseCallback() {
		// Here key carries the server's result map, and data carries the {track, contextMenu}
		// array passed to sendCommandTo.
		@Override
		public void onSuccess(Object key, Object data) {
			Object[] mapArray = (Object[]) data;
			final Map<String, Object> track = (Map<String, Object>) mapArray[0];
			final CustomContextMenu contextMenu = (CustomContextMenu) mapArray[1];
			final ArrayList<Map<String, Object>> menuItems = new ArrayList<>();

			Map<String, Object> results = (Map<String, Object>) key;

			Object base = results.get("base");
			if (base != null) {
				Object actions = ((Map<String, Object>) base).get("actions");
				if (actions != null) {
					// The base actions are cached on the track and later passed to
					// executeItemAction as the fallback action map.
					track.put("contextActions", actions);
				}
			}

			Object input = results.get("item_loop");
			if (input != null) {
				Object[] objArray = (Object[]) input;
				for (Object item : objArray) {
					menuItems.add((Map<String, Object>) item);
				}
			}

			if (!menuItems.isEmpty()) {
				Object trackId = track.get("id");
				// A download entry is added only when the track has a remote key whose value
				// asBoolean reads as false and has an id. For example, id 123 adds an entry at the
				// top with downloadId 123. A non-decimal id makes parseInt throw
				// NumberFormatException.
				if (!track.containsKey("remote") || SqueezeUtils.asBoolean(track.get("remote"), false) || trackId == null) {
					// do nothing here
				} else {
					Map<String, Object> downloadMap = new HashMap<>();
					HashMap<String, Object> downloadParams = new HashMap<>();

					downloadParams.put("downloadId", Integer.parseInt(trackId.toString(), 10));
					downloadParams.put("title", track.get("track"));
					downloadParams.put("url", null);
					downloadParams.put("type", BaseListFragment.CategoryType.TRACK);
					downloadMap.put("downloadParams", downloadParams);
					downloadMap.put("text", requireContext().getResources().getString(R.string.download_song));

					// This happens only when the server returned menu items, so an empty result
					// stays empty.
					menuItems.add(0, downloadMap);
				}
			}

			// The result is cached even when it is empty, so the next long press takes the cached
			// branch and does not ask the server again.
			track.put("contextItems", menuItems);

			// paused is checked both before posting and inside the runnable, because the runnable
			// runs later on mainHandler's thread and the fragment may pause in between.
			if (!paused) {
				if (contextMenu != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!paused) {
								contextMenu.setItems(menuItems);
							}
						}
					});
				}
			}
		}

		@Override
		public boolean onFailure(Object key, Object data) {
			// With no data there is no menu to update, but the error message is still broadcast.
			if (data != null) {
				Object[] mapArray = (Object[]) data;
				final CustomContextMenu contextMenu = (CustomContextMenu) mapArray[1];
				if (!paused) {
					if (contextMenu != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!paused) {
									contextMenu.setLoadState(false, false);
								}
							}
						});
					}
				}
			}

			broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").
					putExtra("message", "Error fetching context menu: " + key.toString()));
			// Returning true here, as in the other callbacks, follows the boolean contract of
			// SqueezeCmd.ResponseCallback.
			return true;
		}
	};

    /**
     * Maps an id to a navigation broadcast through its index in jumpTargets. For example,
     * "grandparent" is index 2 and sends JUMP_BACK. A null or unknown id gives -1 and does
     * nothing.
     */
    private static void jumpTo(String id) {
        switch (jumpTargets.indexOf(id)) {
            case 0:
	            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.JUMP_NOWPLAYING"));
				break;
	        case 1:
	        case 3:
				// refresh current window
		        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST").
				        addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER"));
				break;
			case 2:
				broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.JUMP_BACK"));
		        break;
	        default:
				break;
        }
    }

	/**
	 * Static, so it holds no fragment reference; everything it needs comes from the data array
	 * {command, item, callbackId, FragmentManager} built in executeAction. When asBoolean reads
	 * count as true and item_loop is present, the options are shown in an input dialog.
	 */
	private static SqueezeCmd.ResponseCallback favoritesCallback = new SqueezeCmd.ResponseCallback() {
		@Override
		public void onSuccess(Object response, Object data) {
			if (response instanceof Map) {
				Object[] dataArray = (Object[]) data;
				Map<String, Object> results = (Map<String, Object>) response;
				final HashMap<String, Object> command = (HashMap<String, Object>) dataArray[0];
				final HashMap<String, Object> item = (HashMap<String, Object>) dataArray[1];
				final String callbackId = (String) dataArray[2];
				androidx.fragment.app.FragmentManager fm = (androidx.fragment.app.FragmentManager) dataArray[3];

				if (SqueezeUtils.asBoolean(results.get("count"), false)) {
					Object[] options = (Object[]) results.get("item_loop");
					if (options != null) {
						Bundle extra = new Bundle();
						extra.putSerializable("action", command);
						InputDialog.showForItems(fm, options, item, extra, callbackId);
					}
				}
			}
		}

		@Override
		public boolean onFailure(Object response, Object data) {
			Intent intent = new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").
					putExtra("message", "Error sending command: " + response.toString());
            broadcastManager.sendBroadcast(intent);

            return true;
		}
	};

	/**
	 * Returns true only when a new list was opened through ContentListFragment.openList, which
	 * callers use to show the left panel. Checks run in order: the blank command, the favorites
	 * command, slideshow or menu params, and then the generic path further down.
	 */
	public static boolean executeAction(final androidx.fragment.app.FragmentActivity activity, final SqueezeCmd cmd,
	                                    final String callbackId, final BaseListFragment.ParentType sourceType,
	                                    final HashMap<String, Object> action, final HashMap<String, Object> item,
	                                    String nextWindow) {
		if (action != null) {
			Object[] command = (Object[]) action.get("cmd");
			Object cmdString = null;
			if (command != null) {
				cmdString = command[0];
			}
			// The blank command sends nothing to the server and only navigates to nextWindow.
			if ("jiveblankcommand".equals(cmdString)) {
                jumpTo(nextWindow);
                return false;
            } else {
				Map<String, Object> params = null;
				Object paramsObject = action.get("params");
				if (paramsObject instanceof Map) {
					params = (Map<String, Object>)paramsObject;
				}
				if ("jivefavorites".equals(cmdString)) {
					// A favorites item that has a window, when the action is not marked
					// isContextMenu, opens as a list. Otherwise the command is sent with the range
					// 0 to 200, and favoritesCallback may show an input dialog.
					if (item.containsKey("window") && (params == null ||
							!params.containsKey("isContextMenu"))) {
						ContentListFragment.openList(activity, cmd, callbackId, sourceType, action, item, -1, null, new Object[0]);
						return true;
					} else {
						Object[] cmdArray = buildCmdArray(action, item, 0, 200);
						cmd.sendCommandTo(new Object[]{action, item, callbackId, activity.getSupportFragmentManager()}, favoritesCallback, cmdArray);
						jumpTo(nextWindow);
						return false;
					}
				} else if (params != null) {
					if ((params.get("type") instanceof String && "slideshow".equals(params.get("type"))) ||
							SqueezeUtils.asBoolean(params.get("slideshow"), false)) {
						// Slideshow commands are built without item params, with the range 0 to
						// 200 and a "slideshow:1" extra.
						Object[] slideshow = buildCmdArray(action, null, 0, 200, "slideshow:1");
						ContentListFragment.showArtwork(activity, cmd,
								(String) item.get("text"), false, slideshow);
						return false;
					} else if (nextWindow != null && !(!(params.get("menu") instanceof String) ||
							"nowhere".equals(params.get("menu")))) {
						ContentListFragment.openList(activity, cmd, callbackId, sourceType, action, item, -1, null, new Object[0]);
						return true;
					}
				} else {
					// params missing or not a map, remove them and proceed
					action.remove("params");
				}
			}
		}
		// Items flagged showBigArtwork send the action with no range and without item params to
		// the artwork view.
		if (item != null && item.containsKey("showBigArtwork")) {
			// Passing -1 and -1 adds no range, because buildCmdList appends the start only when it
			// is 0 or more and the end only when it is above 0.
			Object[] cmdArray = buildCmdArray(action, null, -1, -1);
			ContentListFragment.showArtwork(activity, cmd, (String) item.get("text"), true, cmdArray);
		} else if (action != null) {
			Object[] cmdArray = buildCmdArray(action, item, -1, -1);
			// A nextWindow that is not a jump id, including null, opens a list instead of sending
			// the command.
			if (!jumpTargets.contains(nextWindow)) {
				ContentListFragment.openList(activity, cmd, callbackId, sourceType, action, item, -1, null, new Object[0]);
				return true;
			}
			if (item != null) {
				item.put("nextWindow", nextWindow);
			}
			// nextWindow is passed as the callback data, so jumpCallback navigates only after the
			// server accepts the command.
			cmd.sendCommandTo(nextWindow, jumpCallback, cmdArray);
		}
		return false;
	}

	/**
	 * Chooses which action of a menu item to run and hands it to executeAction, returning its
	 * result, or false when the item is a download entry, has action "none", or no action can be
	 * found.
	 */
	public static boolean executeItemAction(androidx.fragment.app.FragmentActivity activity, SqueezeCmd cmd,
	                                        String callbackId, BaseListFragment.ParentType sourceType,
	                                        HashMap<String, Object> item,
	                                        Map<String, Object> contextActions) {
		Map<String, Object> actions;
		HashMap<String, Object> selectedAction;
		if (item.containsKey("downloadParams")) {
			Map<String, Object> downloadParams = (Map<String, Object>) item.get("downloadParams");
			if (downloadParams != null) {
				Integer downloadId = (Integer) downloadParams.get("downloadId");
				if (downloadId != null) {
					// Download entries are handled locally by requesting song info for the id, and
					// never reach the server action logic.
					DownloadController.requestSongInfo(downloadId);
				}
			}
			return false;
		}
		if (item.containsKey("action") && "none".equals(item.get("action"))) {
			return false;
		}
		// actionType is the value of playHoldAction if present, else the value of addHoldAction,
		// else "go". For example, {addHoldAction: "add"} gives actionType "add" and longActionType
		// "go"; longActionType is "add" only when actionType is "go".
		String actionType = "playHoldAction";
        if (!item.containsKey("playHoldAction")) {
			actionType = "addHoldAction";
	        if (!item.containsKey("addHoldAction")) {
		        actionType = "go";
	        } else {
		        actionType = (String) item.get(actionType);
	        }
        } else {
			actionType = (String) item.get(actionType);
        }
        String longActionType = "go".equals(actionType) ? "add" : "go";
        String nextWindow = (String) item.get("nextWindow");

        // The item's own actions come first: "do" wins outright, then the actionType entry unless
        // that entry is the string "fix", then longActionType, and finally contextActions under
        // actionType.
        if ((actions = (Map<String, Object>) item.get("actions")) != null) {
			if(actions.containsKey("do")) {
				selectedAction = (HashMap) actions.get("do");
			} else if (actions.containsKey(actionType) && !"fix".equals(actions.get(actionType))) {
				selectedAction = (HashMap) actions.get(actionType);

				if (selectedAction != null) {
					// If any value of the chosen action map is "fix", the longActionType entry is
					// used instead.
					for (String key : selectedAction.keySet()) {
						if("fix".equals(selectedAction.get(key))){
							selectedAction = (HashMap) actions.get(longActionType);
							break;
						}
					}
				}

				if (selectedAction == null) {
					if (contextActions != null) {
						selectedAction = (HashMap) contextActions.get(actionType);
					} else {
						return false;
					}
				}
			} else {
                if (actions.containsKey(longActionType)) {
                    selectedAction = (HashMap) actions.get(longActionType);
                } else  if (contextActions != null) {
	                selectedAction = (HashMap) contextActions.get(actionType);
                } else {
					return false;
                }
			}
		} else  if (contextActions != null) {
			selectedAction = (HashMap)contextActions.get(actionType);
		} else {
			// An item with no actions and no context actions falls back to the server-wide actions
			// under actionType.
			contextActions = PlaylistManager.getServerActions();
			if (contextActions != null) {
				selectedAction = (HashMap)contextActions.get(actionType);
			} else {
				return false;
			}
		}

		if (selectedAction != null) {
			// A nextWindow set on the chosen action overrides the item's own.
			return executeAction(activity, cmd, callbackId, sourceType, selectedAction, item,
					selectedAction.containsKey("nextWindow") ?
					(String) selectedAction.get("nextWindow") : nextWindow);
		}

		return false;
	}

	/**
	 * Receives as its data the nextWindow string passed at the send, and navigates to it on
	 * success.
	 */
	private static SqueezeCmd.ResponseCallback jumpCallback = new SqueezeCmd.ResponseCallback() {
		@Override
		public void onSuccess(Object ignored, Object nextWindow) {
			jumpTo((String) nextWindow);
		}

		@Override
		public boolean onFailure(Object response, Object ignored) {
			Intent intent = new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").
					putExtra("message", "Error sending command: " + response.toString());
            broadcastManager.sendBroadcast(intent);

			return true;
		}
	};

	// the command array holds the cmd elements, the optional range, the action params,
	// the item params not already set by the action, the extras and the context menu flag;
	// an action without a cmd array gives an empty one
	public static Object[] buildCmdArray(Map<String, Object> action, Map<String, Object> item,
	                                     int startItem, int endItem, Object... extras) {
		ArrayList<Object> cmds = buildCmdList(action, item, startItem, endItem, extras);
		return cmds != null ? cmds.toArray() : new Object[0];
	}

	/**
	 * Returns null when the action has no Object[] cmd, which buildCmdArray turns into an empty
	 * array.
	 */
	private static ArrayList<Object> buildCmdList(Map<String, Object> action, Map<String, Object> item,
	                                              int startItem, int endItem, Object... extras) {
		final String CONTEXT_MENU = "useContextMenu";

		Object cmdObject = action.get("cmd");
		if (!(cmdObject instanceof Object[])) {
			return null;
		}

		ArrayList<Object> cmds = new ArrayList<>(Arrays.asList((Object[])cmdObject));
		ArrayList<String> processedParams = new ArrayList<>();

		// Appends the range: the start when it is 0 or more and the end when it is above 0. (0,
		// 200) appends 0 and 200, (-1, -1) appends nothing, and (0, 0) appends only 0.
		if (startItem >= 0) {
			cmds.add(startItem);
		}

		if (endItem > 0) {
			cmds.add(endItem);
		}

		// Each non-null action param becomes a "key:value" string, skipping useContextMenu and
		// slideshow. For example, {artist_id: 5} adds "artist_id:5". The keys are recorded so that
		// item params cannot repeat them.
		Object paramsObject = action.get("params");
		if (paramsObject != null) {
			Map<String, Object> p = (Map<String, Object>) paramsObject;
			for (String key : p.keySet()) {
				Object data = p.get(key);
				if (data != null) {
					if (!key.equals(CONTEXT_MENU) && !key.equals("slideshow")) {
						cmds.add(key + ":" + data.toString());
						processedParams.add(key);
					}
				}
			}
		}

		// itemsParams names a key in the item whose map supplies more params; track_id and keys
		// already taken from the action are skipped.
		Object itemsParamsKey = action.get("itemsParams");
		if (itemsParamsKey != null && item != null) {
			paramsObject = item.get(itemsParamsKey);

			if (paramsObject != null) {
				Map<String, Object> p = (Map<String, Object>) paramsObject;
				for (String key : p.keySet()) {
					if (!key.equals("track_id")) {
						Object data = p.get(key);
						if (data != null && !processedParams.contains(key)) {
							cmds.add(key + ":" + data.toString());
						}
					}
				}
			}
		}

		if (extras != null && extras.length > 0) {
			cmds.addAll(Arrays.asList(extras));
		}

		// Every command built here ends with "useContextMenu:1", after any extras.
		cmds.add(CONTEXT_MENU + ":1"); // context menu

		return cmds;
	}

	/**
	 * Receives the reply to the one-result "playlists" search sent when a name is entered, with
	 * the entered name as its data. A case-insensitive match on the first result asks for
	 * confirmation of overwrite type 3 with the name in the bundle; otherwise the playlist is
	 * saved at once.
	 */
	private SqueezeCmd.ResponseCallback existingPlaylistCallback = new SqueezeCmd.ResponseCallback() {
		@Override
		public void onSuccess(Object response, Object dataObject) {
			Map<String, Object> results = (Map<String, Object>) response;
			String playlistName = (String)dataObject;
			Map<String, Object>  firstPlaylist = null;
			int count = SqueezeUtils.asInt(results.get("count"), 0);
			if (count > 0) {
				Object[] playlists = (Object[]) results.get("playlists_loop");
				if (playlists != null && playlists.length > 0) {
					firstPlaylist = (Map<String, Object>) playlists[0];
				}
			}
			Object name = null;
			if (firstPlaylist != null) {
				name = firstPlaylist.get("playlist");
			}
			if (name != null && name.toString().equalsIgnoreCase(playlistName)) {
				Resources res = requireContext().getResources();
				String message = "\"" + playlistName + "\" " + res.getString(R.string.playlist_overwrite_message);
				Bundle bundle = new Bundle();
				bundle.putString("name", playlistName);
				androidx.fragment.app.FragmentManager fm = getFragmentManager();
				if (fm != null) {
					ConfirmDialog.newInstance(R.string.playlist_overwrite_title, message, CALLBACK, 3, bundle).
							show(fm, "confirm_dialog");
				}
			} else {
				// new playlist, save right away
				PlaylistManager.savePlaylist(playlistName);
			}
		}

		@Override
		public boolean onFailure(Object response, Object payload) {
			Intent intent = new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").
					putExtra("message", "Error checking for existing playlist with the same name: " + response.toString());
			broadcastManager.sendBroadcast(intent);

			return true;
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Header-menu intents are handled first and always return. All other intents are
		// dispatched on their action alone.
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			Set<String> categories = intent.getCategories();
			String action = intent.getAction();
			if (categories != null && categories.contains("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU")) {
				Resources res = requireContext().getResources();
				if ("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU".equals(action)) {
					if (server != null) {
						final SqueezeCmd cmd = ServerManager.getSqueezeCmd();
						if (cmd != null) {
							final ArrayList<Map<String, Object>> menuData = new ArrayList<>();
							HashMap<String, Object> downloadMap = new HashMap<>();

							// When serverId is 0, download and save entries are added first and
							// downloadMap is replaced by a fresh map. Otherwise the original map
							// becomes the clear entry. The cmd codes 2, 0, 1 and 3 are matched by
							// the switch on HEADER_MENU_ITEM_CLICK below.
							if (cmd.serverId == 0) {
								downloadMap.put("text", res.getString(R.string.download_playlist));
								downloadMap.put("cmd", 2);
								menuData.add(downloadMap);

								HashMap<String, Object> saveMap = new HashMap<>();
								saveMap.put("text", res.getString(R.string.playlist_save));
								saveMap.put("cmd", 0);
								menuData.add(saveMap);

								downloadMap = new HashMap<>();
							}
							downloadMap.put("text", res.getString(R.string.playlist_clear));
							downloadMap.put("cmd", 1);
							menuData.add(downloadMap);

							HashMap<String, Object> deleteMap = new HashMap<>();
							deleteMap.put("text", res.getString(R.string.delete_songs));
							deleteMap.put("cmd", 3);
							menuData.add(deleteMap);
							// The menu goes back tagged with CALLBACK, so the click that follows
							// can be matched to this fragment.
							Intent serverMenuIntent = new Intent("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU_RETURN").
									addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU").
									putExtra("list", menuData).
									putExtra("callbackId", CALLBACK);
							broadcastManager.sendBroadcast(serverMenuIntent);
						}
					}

				} else if ("com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK".equals(action)) {
					Map<String, Object> clickedMenu = (HashMap<String, Object>) intent.getSerializableExtra("item");
					if (clickedMenu == null) {
						return;
					} else {
						Number cmd = (Number) clickedMenu.get("cmd");
						if (cmd == null) {
							return;
						} else {
							final androidx.fragment.app.FragmentManager fm = getFragmentManager();
							switch (cmd.intValue()) {
								case 2:
									// playlist download
									if (PlaylistManager.getTrackCount() > 20 && fm != null) {
										ConfirmDialog.newInstance(R.string.download_confirm_title,
												res.getString(R.string.download_confirm_prefix) + " " +
														PlaylistManager.getTrackCount() + " " +
														res.getString(R.string.download_confirm_suffix),
												CALLBACK, 2, null).
												show(fm, "confirm_download");
									} else {
										DownloadController.requestPlaylists();
									}
									break;
								case 1:
									// clear playlist - confirm first
									if (PlaylistManager.hasTracks() && fm != null) { // confirm
										ConfirmDialog.newInstance(R.string.playlist_clear,
												res.getString(R.string.are_you_sure),
												CALLBACK, 1, null).
												show(fm, "confirm_clear");
									}
									break;
								case 0:
									if (PlaylistManager.hasTracks() && fm != null) {
										TextInputDialog.newInstance(CALLBACK,
												res.getString(R.string.playlist_save),
												res.getString(R.string.playlist_save_message),
												null, null, null).
												show(fm, "text_input_dialog");
									}
									break;
								case 3:
									// select songs to delete
									Activity activity = PlaylistFragment.this.getActivity();
									if (actionMode == null && activity != null) {
										// The cast requires the host activity to be a
										// MainActivity; the mode starts only if none is running.
										actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
									}
									break;
							}
						}
					}
				}
				return;
			}
			if (action == null) {
				return;
			}
			switch (action) {
				case "com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT":
					// dialogType 0, also the default when the extra is missing, takes the
					// item-menu branch; type 1 comes from the play-action dialog opened in
					// onItemClick.
					int dialogType = intent.getIntExtra("dialogType", 0);
					int position = intent.getIntExtra("value", -1);
					if (position < 0) {
						break;
					}
					if (dialogType == 0) {
						ArrayList<HashMap<String, Object>> menuItems = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("items");
						if (menuItems != null) {
							HashMap<String, Object> selected = menuItems.get(position);
							if (selected != null) {
								HashMap<String, Object> parentMenu = (HashMap<String, Object>) intent.getSerializableExtra("action");
								String nextWindow = (String) selected.get("nextWindow");

								// Moves navigation up one step: "parent" is dropped and
								// "grandParent" becomes "parent". The string comparisons are exact
								// and case-sensitive.
								if (nextWindow != null) {
									if (nextWindow.equals("parent")) {
										selected.remove("nextWindow");
									} else if (nextWindow.equals("grandParent")) {
										selected.put("nextWindow", "parent");
									}
								}

								if (server != null && ServerManager.getSqueezeCmd() != null) {
									Map<String, Object> selectedParams = null;
									if( parentMenu != null) {
										selectedParams = (Map<String, Object>) parentMenu.get("params");
									}
									Map<String, Object> itemActions = (Map<String, Object>) selected.get("actions");
									if (itemActions != null) {
										// A child of an action started from a context menu runs
										// its go action with no navigation, and then the playlist
										// is reloaded and paging restarts at the current page.
										if (selectedParams != null && SqueezeUtils.asBoolean(selectedParams.get("isContextMenu"), false)) {
											// selection is a child of an action launched from a context menu
											executeAction(getActivity(), ServerManager.getSqueezeCmd(), CALLBACK, BaseListFragment.ParentType.PLAYLIST,
													(HashMap<String, Object>) itemActions.get("go"), selected, null);
											PlaylistManager.reloadPlaylist();
											pagingAdapter.resetToCurrentPage();
											adapter.setItemCount(PlaylistManager.getTrackCount());
											if (adapter.getItemCount() == 0) {
												// With an empty list, the adapter is detached and
												// reattached instead of notified; the same pattern
												// recurs in the branches below.
												playlistView.setAdapter(null);
												playlistView.setAdapter(pagingAdapter);
											} else {
												adapter.notifyDataSetChanged();
											}
										} else {
											executeAction(getActivity(), ServerManager.getSqueezeCmd(), CALLBACK, BaseListFragment.ParentType.PLAYLIST,
													(HashMap<String, Object>) itemActions.get("go"), selected,
													(String) selected.get("nextWindow"));
										}
									}
								}
							}
						}
					} else {
						int currentPosition = intent.getIntExtra("position", -1);
						if (currentPosition >= 0) {
							ArrayList<String> menuItems = (ArrayList<String>) intent.getSerializableExtra("items");
							if (menuItems != null) {
								// position indexes the value strings from onItemClick: "add-hold"
								// moves the track after the current one, and any other value jumps
								// to it.
								if ("add-hold".equals(menuItems.get(position))) {
									PlaylistManager.moveAfterCurrent(currentPosition);
								} else {
									PlaylistManager.jumpToIndex(currentPosition);
								}
							}
						}
					}
					break;
				case "com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN":
					int confirmType = intent.getIntExtra("type", -1);
					switch (confirmType) {
						// Type 3 is the overwrite confirmation from existingPlaylistCallback, 2 is
						// the download confirmation and 1 is the clear confirmation, matching the
						// types passed to ConfirmDialog.newInstance.
						case 3:
							String name = intent.getStringExtra("name");
							PlaylistManager.savePlaylist(name);
							break;
						case 2:
							// playlist download
							DownloadController.requestPlaylists();
							break;
						case 1:
							PlaylistManager.clearServerPlaylist();
							break;
					}
					break;
				case "com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment.NEGATIVE_RETURN":
					confirmType = intent.getIntExtra("type", -1);
					// Only a declined overwrite (type 3) reopens the name input; other declines do
					// nothing.
					if (confirmType == 3) {
						// we need another name
						Resources res = PlaylistFragment.this.requireContext().getResources();
						androidx.fragment.app.FragmentManager fm = getFragmentManager();

						if (fm != null) {
							TextInputDialog.newInstance(CALLBACK,
									res.getString(R.string.playlist_save),
									res.getString(R.string.playlist_save_message),
									null, null, null).
									show(fm, "text_input_dialog");
						}
					}
					break;
				case "com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN":
					String name = intent.getStringExtra("value");
					// Blank names are ignored. Otherwise the name is checked against existing
					// playlists before saving, and the reply goes to existingPlaylistCallback.
					if (name != null && !name.trim().isEmpty() && server != null) {
						final SqueezeCmd cmd = ServerManager.getSqueezeCmd();
						if (cmd != null) {
							cmd.sendRequest("", name, existingPlaylistCallback,
									new Object[]{"playlists", 0, 1, "search:" + name});
						}
					}
					break;
				case "com.garmerex.android.squeezectrl.SERVER_DISCONNECT":
				case "com.garmerex.android.squeezectrl.NO_PLAYER":
					// On disconnect or with no player, selection mode ends and the list is
					// emptied.
					if (actionMode != null) {
						actionMode.finish();
					}
					adapter.setItemCount(0);
					adapter.notifyDataSetChanged();
					if (playlistView != null) {
						playlistView.setAdapter(null);
						playlistView.setAdapter(pagingAdapter);
					}
					break;
				case "com.garmerex.android.squeezectrl.DURATION_CHANGE":
					// update view
				case "com.garmerex.android.squeezectrl.UPDATE_TRACK":
					// Only the highlighted row changes here; there is no scrolling.
					adapter.currentPosition = intent.getIntExtra("index", -1);
					adapter.notifyDataSetChanged();
					break;
				case "com.garmerex.android.squeezectrl.TRACK_CHANGE":
					// update view and scroll
					position = intent.getIntExtra("index", -1);
					adapter.currentPosition = position;
					adapter.notifyDataSetChanged();
					scrollView(position);
					break;
				case "com.garmerex.android.squeezectrl.PLAYLIST_CHANGE":
					// An open selection mode is finished first, and the display preferences are
					// re-read. Each setting that changed is copied to the adapter and triggers a
					// relayout, and turning on the tertiary line also turns on big icons.
					if (actionMode != null) {
						actionMode.finish();
					}
					final androidx.fragment.app.FragmentActivity activity = getActivity();
					if (activity == null) {
						break;
					}
					Resources res = PlaylistFragment.this.requireContext().getResources();
					adapter.showIcons = ServerManager.areIconsEnabled();
					SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
					boolean useLargeArt = prefs.getBoolean("bigArtworkIcon", bigArtwork);
					boolean showTertiary = prefs.getInt("playlistTrackInfoType", 0) > 0;
					boolean showDuration = prefs.getBoolean("playlistTrackDuration", false);
					boolean showYear = prefs.getBoolean("playlistYear", false);
					boolean showTrack = prefs.getBoolean("playlistTrackNumber", false);
					boolean useCustomHighlight = prefs.getBoolean("colorMatchPlaylistHighlight",
							res.getBoolean(R.bool.default_color_match_playlist_highlight));
					if (adapter.showDuration != showDuration) {
						adapter.showDuration = showDuration;
						playlistView.requestLayout();
					}
					if (adapter.showTertiary != showTertiary) {
						adapter.showTertiary = showTertiary;
						if (adapter.showTertiary) {
							adapter.setBigIcons(true);
						}
						playlistView.requestLayout();
					}
					if (adapter.bigIcons != useLargeArt) {
						adapter.setBigIcons(useLargeArt);
						playlistView.requestLayout();
					}
					if (adapter.showYear != showYear) {
						adapter.showYear = showYear;
						playlistView.requestLayout();
					}
					if (adapter.showTrackNumber != showTrack) {
						adapter.showTrackNumber = showTrack;
						playlistView.requestLayout();
					}
					if (adapter.useCustomHighlight != useCustomHighlight) {
						adapter.useCustomHighlight = useCustomHighlight;
						playlistView.requestLayout();
					}
					position = intent.getIntExtra("index", -1);
					adapter.currentPosition = position;
					// isLocal keeps the loaded pages and only resets to the current one; otherwise
					// the playlist is reloaded and, if bound, paging fully restarts and the view
					// scrolls to the index.
					if (intent.getBooleanExtra("isLocal", false)) {
						// local list - only notify
						pagingAdapter.resetToCurrentPage();
						adapter.setItemCount(PlaylistManager.getTrackCount());
						if (adapter.getItemCount() == 0) {
							playlistView.setAdapter(null);
							playlistView.setAdapter(pagingAdapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						break;
					}

					// new list
					PlaylistManager.reloadPlaylist();
					if (bound) {
						pagingAdapter.reset();
						adapter.setItemCount(PlaylistManager.getTrackCount());
						if (adapter.getItemCount() == 0) {
							playlistView.setAdapter(null);
							playlistView.setAdapter(pagingAdapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						scrollView(position);
					}
					break;
				case "com.garmerex.android.squeezectrl.DELETE":
					// After a delete broadcast the count is re-read and every row redrawn.
					adapter.setItemCount(PlaylistManager.getTrackCount());
					adapter.notifyDataSetChanged();
					break;
				case "com.garmerex.android.squeezectrl.RELOAD_PLAYLIST":
					adapter.setItemCount(PlaylistManager.getTrackCount());
					if (adapter.getItemCount() == 0) {
						playlistView.setAdapter(null);
						playlistView.setAdapter(pagingAdapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					break;
				case "com.garmerex.android.squeezectrl.PLAYLIST_RETURN":
					if (adapter != null) {
						adapter.setItemCount(PlaylistManager.getTrackCount());
						if (adapter.getItemCount() == 0) {
							playlistView.setAdapter(null);
							playlistView.setAdapter(pagingAdapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case "com.garmerex.android.squeezectrl.dialog.CustomContextMenu.ITEM_SELECT":
					// value is the index in the track's cached contextItems, and itemPosition is
					// the track index given to CustomContextMenu.newInstance in onItemLongClick.
					// Both are range-checked before use.
					if (server == null || playlistView == null) {
						// need to bind first
						break;
					}
					int itemPosition = intent.getIntExtra("value", -1);
					if (itemPosition < 0) {
						break;
					}
					position = intent.getIntExtra("itemPosition", -1);
					if (position < 0) {
						break;
					}

					Map<String, Object> track = PlaylistManager.getTrack(position);
					if (track == null) {
						break;
					}
					ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) track.get("contextItems");
					if (items == null || itemPosition >= items.size()) {
						break;
					}

					Map<String, Object> contextActions = (Map<String, Object>) track.get("contextActions");
					HashMap<String, Object> selectedItem = (HashMap<String, Object>) items.get(itemPosition);
					if (selectedItem != null) {
						// True means executeItemAction opened a new list, so the left panel is
						// shown.
						if (executeItemAction(getActivity(), ServerManager.getSqueezeCmd(), CALLBACK, BaseListFragment.ParentType.PLAYLIST, selectedItem, contextActions)) {
							broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_LEFT_PANEL"));
						}
					}
					break;
			}
		}
	};

	/**
	 * Brings position near the vertical middle. For example, with a view height of 1000 and a row
	 * height of 100, offset is 5 and childOffset is 450. If the row is off screen and the current
	 * index is 40, a target of 30 scrolls to 26 and a target of 50 scrolls to 45, after 600 ms.
	 */
	private void scrollView(int position) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (position >= 0 && playlistView != null && activity != null) {
			float childSize;
			// The row height matches the adapter's layout: normal height only when neither big
			// icons nor the tertiary line is on.
			if (!adapter.bigIcons && !adapter.showTertiary) {
				childSize = activity.getResources().getDimensionPixelSize(R.dimen.item_normal_height);
			} else {
				childSize = activity.getResources().getDimensionPixelSize(R.dimen.big_item_normal_height);
			}

			// determine if the item is on the screen already
			View child = getChildAt(position, layoutManager);

			int curPos = PlaylistManager.getCurrentIndex();

			if (child == null) {
				// view not available - use offset in list to scroll
				float offset = (playlistView.getHeight() / childSize) / 2;
				final int scrollPos = position - (int) (position <= curPos ? (offset - 1) : offset);
				final int childOffset = (int) ((playlistView.getHeight() - childSize) / 2);
				// Negative positions, near the top of the list, are clamped to 0.
				final int finalPos = scrollPos < 0 ? 0 : scrollPos;

				mainHandler.postDelayed(new Runnable() {
					public void run() {
						if (!paused && playlistView != null && pagingAdapter != null) {
							pagingAdapter.jumpTo(finalPos);
							layoutManager.scrollToPositionWithOffset(finalPos, childOffset);
						}
					}
				}, 600);
			} else {
				// In the example above the threshold is 5. A visible target above the current
				// index at position 6 or less scrolls to the top, a target within 5 of the end
				// smooth-scrolls to the last row, and any other target scrolls by its top minus
				// 450.
				int juggleThreshold = (int) (playlistView.getHeight() / childSize) / 2;

				if (position < curPos && position <= juggleThreshold + 1) {
					playlistView.scrollToPosition(0);
				} else {
					if (adapter != null) {
						if (position >= adapter.getItemCount() - juggleThreshold) {
							if (adapter.getItemCount() > 0) {
								playlistView.smoothScrollToPosition(adapter.getItemCount() - 1);
							}
						} else {
							int scrollY = child.getTop() - (int) ((playlistView.getHeight() - childSize) / 2);
							playlistView.smoothScrollBy(0, scrollY);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the view only when position lies in the laid-out window. For example, if the first
	 * visible position is 12, there are 8 children and the target is 15, the view at child index 3
	 * is returned; otherwise the result is null.
	 */
	private View getChildAt(int position, LinearLayoutManager layoutManager) {
		View child = null;
		// try to see if view is on screen
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int visibleChildPos = position - firstVisiblePosition;
		if (visibleChildPos >= 0 && visibleChildPos < layoutManager.getChildCount()) {
			// visible
			child = layoutManager.getChildAt(visibleChildPos);
		} else {
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
		}
		return child;
	}
}
