/*
 * Fragment that lists the children ("item_loop") of a base menu item passed in its arguments, with
 * radio, checkbox and spinner rows rendered by EditItemAdapter. Rows are collected in
 * onViewCreated and handed to the adapter by a runnable posted in onStart, which also restores the
 * scroll position that onStop records. Between onResume and onPause it binds the ServerManager
 * service for the SqueezeCmd and listens for local broadcasts: a reload-complete event rebuilds
 * the list, and dialog results are routed to ContentListFragment.executeAction. The paused flag
 * keeps the receiver and posted runnable from touching the view while the fragment is not resumed.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.adapter.EditItemAdapter;
import com.garmerex.android.squeezectrl.adapter.BaseItemAdapter;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;
import com.garmerex.android.squeezectrl.dialog.InputDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import xyz.danoz.recyclerviewfastscroller.FastScrollerTouchListener;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public final class SubMenuFragment extends BaseListFragment {

	/**
	 * Internal codes the receiver maps incoming intent actions onto; only their distinctness
	 * matters.
	 */
	private static final int ACTION_ITEM_SELECT = 4;
	private static final int ACTION_TEXT_INPUT = 2;
	private static final int ACTION_TIME_INPUT = 3;
	private static final int ACTION_TITLE_CHANGE = 0;
	private static final int ACTION_VALUE_SELECT = 1;

	private EditItemAdapter adapter;
	private HashMap<String, Object> action;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Maps the intent action to an internal code first, then handles it; an action outside the
	 * five known ones maps to -1, which matches no case and is ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			int actionType;
			switch (intent.getAction()) {
				case "com.garmerex.android.squeezectrl.RELOAD_COMPLETE":
					actionType = ACTION_TITLE_CHANGE;
					break;
				case "com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN":
					actionType = ACTION_VALUE_SELECT;
					break;
				case "com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN":
					actionType = ACTION_TEXT_INPUT;
					break;
				case "com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN":
					actionType = ACTION_TIME_INPUT;
					break;
				case "com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT":
					actionType = ACTION_ITEM_SELECT;
					break;
				default:
					actionType = -1;
					break;
			}

			switch (actionType) {
				case ACTION_TITLE_CHANGE: {
					Bundle bundle = intent.getExtras();
					// The sender stores itself in the extras through the FragmentManager under
					// "fragment"; its item list is the parent list, and baseIndex picks this
					// submenu's refreshed base item out of it.
					BaseListFragment fragment = (BaseListFragment) getFragmentManager().getFragment(bundle, "fragment");
					final ArrayList<Object> items = fragment.getNowPlayingItems();

					if (items != null) {
						//noinspection unchecked
						baseItem = (HashMap<String, Object>) items.get(baseIndex);

						// While paused only baseItem is replaced; the visible rows stay as they
						// were until loadItems runs again.
						if (!paused) {
							setTitle((String) baseItem.get("text"));
							// loadItems appends, so the old rows must be removed first or they
							// would appear twice.
							SubMenuFragment.this.items.clear();
							loadItems();
							// With 31 or more rows the fast scroller replaces the normal
							// scrollbar; at 30 rows the plain scrollbar stays.
							if (!paused && SubMenuFragment.this.items.size() > 30 && !prefs.getBoolean("disableFastScroller", false)) {
								fastScroller.setVisibility(View.VISIBLE);
								recyclerView.setVerticalScrollBarEnabled(false);
							} else {
								fastScroller.setVisibility(View.GONE);
								recyclerView.setVerticalScrollBarEnabled(true);
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case ACTION_VALUE_SELECT:
				case ACTION_TEXT_INPUT:
				case ACTION_TIME_INPUT: {
					Bundle bundle = intent.getExtras();
					// The bundle goes through InputDialog.processExtras before its "action",
					// "item", "baseActions" and "actionParams" entries are read.
					InputDialog.processExtras(bundle);
					//noinspection unchecked
					final HashMap<String, Object> action = (HashMap<String, Object>) bundle.get("action");

					if (action != null) {
						//noinspection unchecked
						final HashMap<String, Object> item = (HashMap<String, Object>) bundle.getSerializable("item");

						//noinspection unchecked
						final HashMap<String, Object> baseActions = (HashMap<String, Object>) bundle.getSerializable("baseActions");
						@SuppressWarnings("unchecked")
						final ArrayList<Object> actionParams = (ArrayList<Object>) bundle.getSerializable("actionParams");

						// The dialog's parameters become the action arguments; the next window
						// comes from the item's "nextWindow", and -1 is passed for both trailing
						// arguments.
						ContentListFragment.executeAction(SubMenuFragment.this, server, title, baseActions, CategoryType.NONE, action, item, (String) item.get("nextWindow"), actionParams.toArray(), -1, -1);
					}
				}
				break;

				case ACTION_ITEM_SELECT: {
					// -1 is the default when "value" is absent, and any negative index ends the
					// handling with no action.
					int index = intent.getIntExtra("value", -1);

					if (index >= 0) {
						//noinspection unchecked
						final ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("items");
						//noinspection unchecked
						final HashMap<String, Object> action = (HashMap<String, Object>) intent.getSerializableExtra("action");
						//noinspection unchecked
						final HashMap<String, Object> item = items.get(index);
						//noinspection unchecked
						final HashMap<String, Object> baseActions = (HashMap<String, Object>) intent.getSerializableExtra("baseActions");

						// Shifts the navigation target one level before the go action runs:
						// "parent" is removed and "grandParent" becomes "parent"; other values are
						// kept. This changes the item taken from the intent's extras.
						final String passAction = (String) item.get("nextWindow");

						if (passAction != null) {
							if (passAction.equals("parent")) {
								item.remove("nextWindow");
							} else if (passAction.equals("grandParent")) {
								item.put("nextWindow", "parent");
							}
						}

						// When the action's params flag isContextMenu, the go action is run with
						// "refresh" as its next window instead of the item's own "nextWindow".
						if (action != null && action.containsKey("params") && SqueezeUtils.asBoolean(((Map<String, Object>) action.get("params")).get("isContextMenu"), false)) {
							//noinspection unchecked
							ContentListFragment.executeAction(SubMenuFragment.this, server, title, baseActions, CategoryType.NONE,
									(HashMap<String, Object>) ((Map<String, Object>) item.get("actions")).get("go"), item, "refresh", null, -1, -1);
						} else {
							ContentListFragment.executeAction(SubMenuFragment.this, server, title, baseActions, CategoryType.NONE,
									(HashMap<String, Object>) ((Map<String, Object>) item.get("actions")).get("go"), item, (String) item.get("nextWindow"), null, -1, -1);
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * The menu item whose "item_loop" children become the rows; replaced when a reload completes.
	 */
	private HashMap<String, Object> baseItem;
	/**
	 * Position of the base item in the parent's list, used to find it again after a reload.
	 */
	private int baseIndex;
	/**
	 * Set when the service connects and cleared in onPause; onResume binds only while it is false.
	 */
	protected boolean bound;
	private CategoryType listType;
	private boolean hasArt;
	private String iconUrl;
	private IntentFilter intentFilter;
	/**
	 * Passed by reference to the adapter in onStart and returned by getNowPlayingItems, so
	 * clearing and reloading it changes what the adapter shows.
	 */
	private final ArrayList<Object> items = new ArrayList<Object>();
	private LinearLayoutManager layoutManager;
	private SqueezeCmd server;
	/**
	 * Header text with newlines replaced; sent again on every onResume.
	 */
	private String title2;
	private RecyclerView recyclerView;
	private SharedPreferences prefs;

	// Fields needed to save & restore the scroll position in the list.
	private int firstIndex = 0, firstOffset = 0;
	private Handler handler = new Handler();
	private VerticalRecyclerViewFastScroller fastScroller;

	/**
	 * The command object is read from ServerManager's static getter, not from the binder passed
	 * in.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			server = ServerManager.getSqueezeCmd();
			bound = true;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	/**
	 * Cleared in onResume and set in onPause; guards UI updates from the receiver and the onStart
	 * runnable.
	 */
	private boolean paused;

	/**
	 * Appends each child to items without clearing first, preparing it with its index, the icon
	 * URL and the art flag; the stored rows are the same map objects held in "item_loop".
	 */
	private void loadItems() {
		Object[] children = (Object[]) baseItem.get("item_loop");
		int count = children.length;

		for (int i = 0; i < count; i++) {
			ContentHelper.prepareSimpleItem((Map<String, Object>) children[i], iconUrl, i, hasArt, false);
			//noinspection unchecked
			items.add((HashMap<String, Object>) children[i]);
		}
	}

	/**
	 * "\n" here is a real newline, so "Alarm" + newline + "Settings" becomes "Alarm - Settings".
	 * During onCreate the broadcast manager is still null, so the title is only stored and
	 * onResume sends it.
	 */
	private void setTitle(String title) {
		// Remove the newline character that may exist in the header title.
		title2 = title.replaceAll("\n", " - ");

		if (broadcastManager != null) {
			broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", title2));
		}
	}

	/**
	 * Writes into the caller's bundle. The callback id joins the class name and the current time
	 * in milliseconds; the int cast keeps only the low 32 bits of that time for the context group.
	 */
	public static SubMenuFragment newInstance(Bundle args) {
		args.putString("callbackId", SubMenuFragment.class.getCanonicalName() + '.' + System.currentTimeMillis());
		// Use a unique number as context group ID.
		args.putInt("contextGroup", (int) System.currentTimeMillis());

		final SubMenuFragment fragment = new SubMenuFragment();

		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public HashMap<String, Object> getMenuData() {
		return null;
	}


	@Override
	public HashMap<String, Object> getContentData() {
		return baseItem;
	}


	@Override
	public HashMap<String, Object> getPlaylistData() {
		return action;
	}


	@Override
	public CategoryType getCategoryType() {
		return listType;
	}


	@Override
	public ArrayList<Object> getNowPlayingItems() {
		return items;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_list_with_fastscroller, container, false);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// Get an instance of the preferences store.
		prefs = PreferenceHelper.getPreferences(getActivity());

		intentFilter = new IntentFilter();
		intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_CONTENT_FRAGMENT");
		intentFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_COMPLETE");
		// title is the inherited field. An intent matches only if every category it carries is in
		// this filter, so it may carry the content-fragment category, this title, or both.
		intentFilter.addCategory(title);
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN");
		intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT");

		// Get the base menu item.
		baseItem = (HashMap<String, Object>) args.getSerializable("baseItem");
		// Get the index of the base menu item.
		baseIndex = args.getInt("baseIndex");
		hasArt = args.getBoolean("hasArt");
		// Get the action map for this item.
		action = (HashMap<String, Object>) args.getSerializable("action");
		listType = (CategoryType) args.getSerializable("listType");
		iconUrl = args.getString("iconUrl");

		// Runs before broadcastManager is assigned below, so no title broadcast is sent from here.
		setTitle((String) baseItem.get("text"));

		final float SCALE = SqueezeCtrl.density;

		adapter = new EditItemAdapter(getActivity());
		// Set padding for normal, single-line list items.
		adapter.setPaddings((int) (10 * SCALE + 0.5f), (int) (2 * SCALE + 0.5f));

		adapter.setItemListener(new RowListener());

		broadcastManager = LocalBroadcastManager.getInstance(getActivity());

		if (savedInstanceState != null) {
			firstIndex = savedInstanceState.getInt("firstIndex");
			firstOffset = savedInstanceState.getInt("firstOffset");
		}
	}


	/**
	 * This event is triggered soon after onCreateView().<br />
	 * Any view setup should occur here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = view.findViewById(R.id.list);
		recyclerView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// The two-argument getDrawable with a theme needs API 21, so older releases use the
		// deprecated one-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			//noinspection deprecation
			recyclerView.addItemDecoration(new SimpleListDividerDecorator(requireContext().getResources().getDrawable(android.R.drawable.divider_horizontal_dark), true), -1);
		} else {
			recyclerView.addItemDecoration(new SimpleListDividerDecorator(requireContext().getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null), true), -1);
		}

		fastScroller = view.findViewById(R.id.fast_scroller);

		if (fastScroller != null) {
			fastScroller.setOnTouchListener(new FastScrollerTouchListener(fastScroller));
			fastScroller.setRecyclerView(recyclerView);
			// Scroll listener for fast scroller.
			recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
		}

		recyclerView.setAdapter(adapter);

		// Items are only collected here; onStart's posted runnable hands them to the adapter.
		// Cleared first, as a view made again on return from the back stack finds them filled.
		items.clear();
		// Paired with the clear above, this rebuilds the row list every time the view is created.
		loadItems();
	}


	@Override
	public void loadStack(Stack<String> parentStack) {
		// The parent, addressed by its callback id as category, is asked to reload with a stack
		// holding only this fragment's title.
		Stack<String> reloadStack = new Stack<String>();

		reloadStack.push(title);

		broadcastManager.sendBroadcast(
				new Intent("com.garmerex.android.squeezectrl.RELOAD")
				.addCategory("com.garmerex.android.squeezectrl.EVENT_CONTENT_FRAGMENT")
				.addCategory(parentCallbackId)
				.putExtra("reloadStack", reloadStack)
				);
	}


	@Override
	public void onResume() {
		super.onResume();

		paused = false;

		if (!bound) {
			getActivity().bindService(new Intent(getActivity(), ServerManager.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Re-read on each resume, so a changed icon setting applies when the fragment returns.
		adapter.showIcons = ServerManager.areIconsEnabled();

		broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", title2));
		// Registered only while resumed; onPause unregisters it, so dialog results that arrive
		// while paused are not handled.
		broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("firstIndex", firstIndex);
		outState.putInt("firstOffset", firstOffset);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		broadcastManager.unregisterReceiver(broadcastReceiver);

		// Cleared before unbinding so the next onResume binds again; any exception from
		// unbindService, such as for a connection that was never bound, is ignored.
		bound = false;

		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception ex) {
			// Do nothing.
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (recyclerView != null && fastScroller != null) {
			// Removes the scroll listener added in onViewCreated so the old list does not keep it.
			recyclerView.removeOnScrollListener(fastScroller.getOnScrollListener());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Publish items asynchronously
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!paused) {
					adapter.setItems(items);

					if (!paused) {
						if (items.size() > 30 && !prefs.getBoolean("disableFastScroller", false)) {
							fastScroller.setVisibility(View.VISIBLE);
							recyclerView.setVerticalScrollBarEnabled(false);
						} else {
							fastScroller.setVisibility(View.GONE);
							recyclerView.setVerticalScrollBarEnabled(true);
						}

						adapter.notifyDataSetChanged();
						// Restore scroll position.
						layoutManager.scrollToPositionWithOffset(firstIndex, firstOffset);
					}
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		if (recyclerView != null) {
			// Example: if row 12 is the first visible and its top is 35 px above the list edge, 12
			// and -35 are stored and onStart scrolls back to that spot. With no rows the offset
			// defaults to 0.
			firstIndex = layoutManager.findFirstVisibleItemPosition();
			View v = recyclerView.getChildAt(0);
			firstOffset = (v == null) ? 0 : v.getTop();
		}
	}


	final class RowListener extends BaseItemAdapter.BaseItemListener {
		@Override
		public void onSpinnerSelected(Spinner view, int position) {
			@SuppressWarnings("unchecked") HashMap<String, Object> tag = (HashMap<String, Object>) view.getTag();

			// The tag's "selectedIndex" is one-based and the spinner position zero-based, so a
			// stored 3 with position 2 is the same choice and is ignored; a missing index gives -1
			// - 1 = -2, which matches no position.
			if (SqueezeUtils.asInt(tag.get("selectedIndex"), -1) - 1 == position) {
				return;
			}

			tag.put("selectedIndex", position + 1);

			ContentListFragment.handleItemClick(server, SubMenuFragment.this, title, position, tag, null, ClickAction.Mode.SPINNER, false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(View view) {
			int position = SubMenuFragment.this.recyclerView.getChildAdapterPosition(view);

			// A position of RecyclerView.NO_POSITION ends the click with no action.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}

			ClickAction.Mode clickMode = ClickAction.Mode.DEFAULT;

			HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);

			if (item.containsKey("viewType")) {
				int viewType = ((Number) item.get("viewType")).intValue();

				switch (viewType) {
					// Radio item.
					case EditItemAdapter.ViewType.RADIO: {
						// Clicking the row that is already selected changes nothing here, but the
						// click still reaches handleItemClick below.
						final int selectedRadio = adapter.selectedRadio;

						if (position != selectedRadio) {
							if (selectedRadio >= 0) {
								View previousSelected = null;
								// Only a row with childIndex in 0 to getChildCount() - 1 can be unchecked
								// directly; otherwise the item's "radio" flag below is still reset.
								int childIndex = selectedRadio - layoutManager.findFirstVisibleItemPosition();

								// Example: selected row 7 with first visible row 5 gives child 2,
								// which is unchecked if fewer than three children are not on
								// screen... only when 2 is below the child count.
								if (childIndex >= 0 && childIndex < layoutManager.getChildCount()) {
									previousSelected = layoutManager.getChildAt(childIndex);
								} else {
									Log.w("SubMenuFragment", "Unable to get view for desired position, because it's not being displayed on screen.");
								}

								if (previousSelected != null) {
									CheckedTextView textView = previousSelected.findViewById(R.id.text);
									if (textView != null) {
										textView.setChecked(false);
									}
								}

								((HashMap<String, Object>) items.get(selectedRadio)).put("radio", 0);
							}

							adapter.selectedRadio = position;
							item.put("radio", 1);
							((CheckedTextView) view.findViewById(R.id.text)).setChecked(true);
						}
					}
					break;

					// Checkbox item.
					case EditItemAdapter.ViewType.CHECKBOX: {
						// The box is toggled first and its new state stored as 1 or 0, so
						// handleItemClick sees the value after the click.
						clickMode = ClickAction.Mode.CHECKBOX;

						CheckedTextView cb = (CheckedTextView) view.findViewById(R.id.text);
						cb.toggle();

						item.put("checkbox", cb.isChecked() ? 1 : 0);
					}
					break;
				}
			}

			// Every row click ends here: checkboxes use CHECKBOX mode and all other rows, radios
			// included, use DEFAULT.
			ContentListFragment.handleItemClick(server, SubMenuFragment.this, title, position, item, null, clickMode, false);
		}
	}
}
