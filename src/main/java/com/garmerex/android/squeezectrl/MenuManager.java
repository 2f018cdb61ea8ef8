/*
 * Builds and keeps up to date the player's menu tree: a map of MenuNode entries keyed by node id,
 * filled from server "menu" replies and from later menu events the server sends. An INIT_MENU
 * broadcast clears the tree and starts MenuLoadTask, which sets up the fixed nodes and sends the
 * home request. responseCallback then files each returned item into its node through
 * getOrCreateNode and mergeItem, may send child requests for radio and My Apps items, sorts every
 * node and broadcasts RCVD_MENU. Later server events pass through onEvent into updateMenu, which
 * adds or removes items and broadcasts RELOAD_MENU or UPDATE_MENU for each node touched. "home"
 * holds the home screen in the player's saved order, while "orig_home" holds the server's own home
 * items. nodeLock and the pendingRequests monitor guard this shared state, and source switching
 * rebuilds the "source" node when servers are discovered.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.server.DefaultServerEvents;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import org.eclipse.jetty.util.ajax.JSON;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class MenuManager implements SqueezeCmd.StateListener
{
	/**
	 * menuReceiver is registered right away, so INIT_MENU works from construction on.
	 * discoveryFilter is only built here; it is registered at the end of each menu load, and only
	 * when source switching is on.
	 */
	public MenuManager(Context appContext, ServerManager serverManager, DefaultServerEvents listener)
	{
		this.nodes = new HashMap<String, MenuNode>();
		this.pendingRequests = new Vector<Long>();
		this.currentServer = null;
		this.serverSubscription = null;
		this.currentPlayer = null;
		this.menuComparator = new MenuComparator();
		this.nodeLock = new Object();
		this.serverManager = serverManager;
		this.serverListener = listener;
		this.pendingCount = 0;

		IntentFilter menuIntents = new IntentFilter();
		menuIntents.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER");
		menuIntents.addAction("com.garmerex.android.squeezectrl.INIT_MENU");
		discoveryFilter = new IntentFilter();
		discoveryFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
		discoveryFilter.addAction("com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS");

		broadcaster = LocalBroadcastManager.getInstance(appContext);
		broadcaster.registerReceiver(menuReceiver, menuIntents);

		// These preferences hold the per-player home order, the default order, the auto-load id
		// and the useLocal and useMySB source flags.
		prefs = PreferenceHelper.getPreferences(appContext);

		resources = appContext.getResources();
		sourceSwitching = resources.getBoolean(R.bool.use_source_switching);

		// Add placeholder for home menu
		nodes.put("home", new MenuNode("home", "Home", new ArrayList<Map<String, Object>>(), null));
	}

	/**
	 * Clearing pendingRequests first matters: a reply still in flight then fails the remove check
	 * in onSuccess and is dropped, so it cannot refill the new tree. The tree is cut back to a
	 * single empty home node, so orig_home, settings, source and the other fixed nodes only come
	 * back with the next MenuLoadTask.
	 */
	final void clearMenu()
	{
		synchronized (pendingRequests)
		{
			pendingRequests.clear();
		}
        broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.CLEAR_MENU")
				.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
		synchronized (nodeLock)
		{
			nodes.clear();
			nodes.put("home", new MenuNode("home", "Home", new ArrayList<Map<String, Object>>(), null));
		}
		// Reset so that the child-reply countdown in onSuccess starts from zero on the next load.
		pendingCount = 0;
	}

	/**
	 * Drops the server subscription and forgets the current server and player. Without a server,
	 * the next MenuLoadTask subscribes again.
	 */
	public final void release()
	{
		unregisterServerReceiver();
		// The field is read once into a local. The null check and the removeListener call then act
		// on the same subscription.
		final SqueezeCmd.NotifyQueue subscription = serverSubscription;
		if (subscription != null)
		{
			subscription.server.removeListener(serverSubscription.type, serverSubscription);
		}
		currentServer = null;
		serverSubscription = null;
		currentPlayer = null;
		clearMenu();
	}

	/**
	 * The discovery receiver is only registered when sourceSwitching is on, so there is nothing to
	 * undo otherwise. Any running SourceListTask is cancelled while holding the task's own
	 * monitor, which its onPostExecute also holds. A cancel therefore never lands in the middle of
	 * its menu update.
	 */
	final void unregisterServerReceiver()
	{
		if (sourceSwitching)
		{
			try
			{
				broadcaster.unregisterReceiver(serverChangeReceiver);
				if (sourceTask != null)
				{
					synchronized(sourceTask)
					{
						sourceTask.cancel(true);
					}
				}
			}
			catch (Exception e)
			{
				// Do nothing if receiver wasn't registered
			}
		}
	}

	/**
	 * The context object is the {timestamp, request id, cbCase} array built by sendMenuRequest.
	 * cbCase 0 is the home request and cbCase 1 is a child request for the radios or My Apps node.
	 * Any other value broadcasts RCVD_MENU tagged with the request id as an extra category.
	 */
	private SqueezeCmd.ResponseCallback responseCallback = new SqueezeCmd.ResponseCallback()
	{
		@Override
		public void onSuccess(Object resp, Object obj)
		{
			final Object[] call = (Object[])obj;

			synchronized(pendingRequests)
			{
				// The cast to Long picks Vector.remove(Object), not remove(int index). A false
				// result means clearMenu has already discarded this request, so the reply is
				// ignored.
				if (!pendingRequests.remove((Long)call[0]))
				{
					return;
				}

				final Map<String, Object> response = (Map<String, Object>)resp;
				final String request = (String)call[1];
				final int cbCase = (int)call[2];
				final HashMap<String, Object> actions = new HashMap<String, Object>();

				// A missing or zero count, as in the empty map passed by onFailure, skips the
				// merging but still reaches the countdown and broadcasts below. A null item_loop
				// or a missing server returns at once and skips them as well.
				if (SqueezeUtils.asInt(response.get("count"), 0) > 0)
				{
					try
					{
						final Object[] items = (Object[])response.get("item_loop");
						if (items == null)
						{
							return;
						}
						final SqueezeCmd server = ServerManager.getSqueezeCmd();
						if (server == null)
						{
							return;
						}
						final String baseUrl = server.getBaseUrl();
						// null when there is no current player or no saved or default order.
						// mergeItem then falls back to the unordered home rules.
						final List<String> order = loadNodeOrder();		// load saved order if any
						final MenuNode homeNode = nodes.get("home");
						// The home node's list receives the ordered copies of items. orig_home
						// receives the items themselves.
						final ArrayList<Map<String, Object>> orderedItems = homeNode != null ? homeNode.items : null;
						Map<String, Object> node;
						for (Object temp : items)
						{
							node = (Map<String, Object>)temp;
							boolean isApp = SqueezeUtils.asBoolean(node.get("isApp"), false);
							String id = (String)node.get("id");
							// A blank id counts as no id. isSameItem then matches by text, and
							// mergeItem never adds such an item as a new entry.
							if (id != null && id.trim().isEmpty())
							{
								id = null;
							}
							String nodeType;
							// Child replies are filed under the id that requested them, which is
							// written into each item's "node" key.
							if (cbCase == 1)
							{
								node.put("node", request);
								nodeType = request;
							}
							else
							{
								nodeType = (String)node.get("node");
							}
							if (nodeType == null)
							{
								nodeType = "";
							}
							if (SqueezeCtrl.menuFiltering
								&& !"opmlappgallery".equals(id)
								&& !"opmlappgallery".equals(nodeType)
								&& !"extras".equals(nodeType))
							{
								"settingsFixedVolume".equals(id);
							}
							// Done before merging, so static icons, artwork URLs and flattened
							// choice commands are already in place when the item is stored.
							prepareItem(nodeType, node, baseUrl, currentPlayer);
							// In the home reply, a radios or My Apps item that is not yet a node
							// gets a child request from its go action, or its play action if there
							// is no go. The command is built by MenuFragment.buildCommand(action,
							// 0, 200), keyed by id, and sent after the loop. Setting isANode makes
							// getOrCreateNode register a node under that id to receive the
							// children.
							if (cbCase == 0
								&& ("radios".equals(id) || "opmlmyapps".equals(id)))
							{
								if (!SqueezeUtils.asBoolean(node.get("isANode"), false))
								{
									// Request children of radio/My Apps nodes
									final HashMap actionMap = (HashMap)node.get("actions");
									Map action = null;
									if (actionMap != null)
									{
										if (actionMap.containsKey("go"))
										{
											action = (Map)actionMap.get("go");
										}
										else if (actionMap.containsKey("play"))
										{
											action = (Map)actionMap.get("play");
										}
										if (action != null)
										{
											actions.put(id, MenuFragment.buildCommand(action, 0, 200));
										}
									}
								}
								node.put("isANode", 1);
							}
							// Returns the node for nodeType, with "home" mapped to orig_home, or
							// null when no such node exists.
							final MenuNode n = getOrCreateNode(node, id, nodeType);
							if (n != null)
							{
								mergeItem(node, id, n, nodeType, order, orderedItems, null, null);
							}
							// App items are also copied into My Apps when that node exists. Home
							// items pass a null order, so the copy does not add a second ordered
							// home entry.
							if (isApp
								&& !"opmlmyapps".equals(nodeType))
							{
								final MenuNode appNode = nodes.get("opmlmyapps");
								if (appNode != null)
								{
									// Copy node to My Apps
									Map<String, Object> appItem = new HashMap<String, Object>(node);
									appItem.put("node", "opmlmyapps");
									mergeItem(appItem, id, appNode, "opmlmyapps",
										"home".equals(nodeType) ? null : order, orderedItems, null, null);
								}
							}
						}
					}					
					catch(Exception e)
					{
						Log.e("MenuFragment", "Menu items return", e);
					}
				}

				// pendingCount is set, not added to. Each cbCase 1 reply then counts it down. For
				// example, with both radios and opmlmyapps found, the count is 2 and RCVD_MENU
				// goes out only after the second child reply. The home reply itself sends no
				// RCVD_MENU in this case.
				if (actions.size() > 0)
				{
					// Send any pending requests for radio/My Apps stations
					pendingCount = actions.size();
					for (final String id : actions.keySet())
					{
						sendMenuRequest(id, 1, (Object[])actions.get(id));
					}
				}
				else
				{
					// Child replies never schedule more requests, because only cbCase 0 fills
					// actions, so each one reaches this countdown.
					if (cbCase == 1)
					{
						// If last "grandchild" response processed, notify UI
						if (--pendingCount == 0)
						{
							endAutoLoadWait();
							for (final MenuNode n : nodes.values())
							{
								Collections.sort(n.items, menuComparator);
							}
							broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RCVD_MENU")
									.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
						}
					}
					else
					{
						// Sort menu items
						for (final MenuNode n : nodes.values())
						{
							Collections.sort(n.items, menuComparator);
						}

						// A home reply with no children completes the load, so every listener is
						// notified. Other request ids are broadcast with their id as a category,
						// so only the matching node reacts.
						if (cbCase == 0)
						{
							endAutoLoadWait();
							// Notify all nodes
							broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RCVD_MENU")
									.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
						}
						else
						{
							broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RCVD_MENU")
									.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER")
									.addCategory(request));
						}
					}
				}

				// The spinner is hidden only once no request is pending at all, children included.
				if (pendingRequests.size() == 0)
				{
					broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER")
							.putExtra("visible", false));
				}
			}
		}

		// The empty map has no count, so nothing is merged, and the error broadcast follows the
		// normal completion broadcasts.
		@Override
		public boolean onFailure(Object error, Object obj)
		{
			// Taken as an empty reply, so a failed child or home request still ends the load.
			onSuccess(new HashMap<String, Object>(), obj);
			broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR")
					.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER")
					.putExtra("message", "Error retrieving main menu: " + error.toString()));
			return false;
		}
	};

	/**
	 * The send time in milliseconds is both the pending key and the first element of the callback
	 * context. Two requests sent in the same millisecond share a key, and Vector.remove takes out
	 * one occurrence per reply. The key is recorded before the server check, so with no server it
	 * stays pending until clearMenu.
	 */
	final void sendMenuRequest(final String request, final int cbCase, final Object... command)
	{
		final Long now = System.currentTimeMillis();
		pendingRequests.add(now);
		final SqueezeCmd server = ServerManager.getSqueezeCmd();
		if (server != null)
		{
			server.sendCommandTo(new Object[] {now, request, cbCase}, responseCallback, command);
		}
	}

	/**
	 * items is final. MenuLoadTask and the source updates clear and refill it rather than
	 * replacing it, so any list reference taken from a node stays the one the node shows.
	 */
	static final class MenuNode
	{
		public MenuNode(final String id, final String title, final ArrayList<Map<String, Object>> items,
				final Object icon)
		{
			this.id = id;
			this.title = title;
			this.items = items;
			this.icon = icon;
		}

		public String id;
		public String title;
		public Object icon;
		public final ArrayList<Map<String, Object>> items;
	}

	/**
	 * A weight of 0 (missing) on either side, or equal weights, means compare by text. If either
	 * text is null, the weights decide. Examples: weights 10 and 20 give -1; weights 0 and 20 with
	 * texts "B" and "A" give a positive result from the text; weights 30 and 30 with a null text
	 * give 0.
	 */
	private static final class MenuComparator implements Comparator<Map<String, Object>>
	{
		@Override
		public int compare(final Map<String, Object> map1, final Map<String, Object> map2)
		{
			final long w1 = SqueezeUtils.asLong(map1.get("weight"), 0);
			final long w2 = SqueezeUtils.asLong(map2.get("weight"), 0);
			if ((w1 == 0 || w2 == 0) || w1 == w2)
			{
				// If weights same use text
				final String text1 = (String)map1.get("text");
				final String text2 = (String)map2.get("text");
				if (text1 != null && text2 != null)
				{
					return text1.compareTo(text2);
				}
			}
			if (w1 < w2)
			{
				return -1;
			}

			if (w1 > w2)
			{
				return 1;
			}
			return 0;
		}
	}

	// Subscription receiver
	final void updateMenu(final Object[] data, final String mode)
	{
		// allNodes collects nodes whose item set changed (an added or removed item), and each gets
		// RELOAD_MENU. updatedNodes collects nodes where an existing item was replaced in place,
		// and each gets UPDATE_MENU. mergeItem keeps a node out of updatedNodes once it is in
		// allNodes. Modes other than "add" and "remove" change nothing.
		if (ServerManager.getSqueezeCmd() == null)
		{
			return;
		}
		final String baseUrl = ServerManager.getSqueezeCmd().getBaseUrl();
		final Set<String> updatedNodes = new HashSet<String>();
		final Set<String> allNodes = new HashSet<String>();
		final List<String> order = loadNodeOrder();
		final MenuNode homeNode = nodes.get("home");
		final ArrayList<Map<String, Object>> list = homeNode != null ? homeNode.items : null;
		for (final Object temp : data)
		{
			if (temp instanceof Map)
			{
				final Map<String, Object> item = (Map<String, Object>)temp;
				final String id = (String)item.get("id");
				if ("opmlappgallery".equals(id))
				{
					continue;		// Bypass App Gallery menu
				}
				if ("add".equals(mode))
				{
					addItem(baseUrl, item, allNodes, updatedNodes, order, list);
				}
				else if ("remove".equals(mode))
				{
					removeItem(id, allNodes);
				}
			}
		}
		// A home reload also re-sorts orig_home, because removeItem and mergeItem change both
		// lists together.
		if (allNodes.size() > 0)
		{
			for (final String nodeId : allNodes)
			{
				final MenuNode node = nodes.get(nodeId);
				if (node != null)
				{
					Collections.sort(node.items, menuComparator);
				}
				if ("home".equals(nodeId))
				{
					final MenuNode origNode = nodes.get("orig_home");
					if (origNode != null)
					{
						Collections.sort(origNode.items, menuComparator);
					}
				}
				broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RELOAD_MENU")
					.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER").addCategory(nodeId));
			}
		}
		if (updatedNodes.size() > 0)
		{
			for (final String updId : updatedNodes)
			{
				broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.UPDATE_MENU")
					.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER").addCategory(updId));
			}
		}
	}

	/**
	 * Unlike the reply path, blank ids are kept as they are here. mergeItem runs under nodeLock
	 * because it writes into the home list shared with the UI side. getOrCreateNode runs outside
	 * the lock.
	 */
	private void addItem(final String baseUrl, final Map<String, Object> node,
		final Set<String> allNodes, final Set<String> updatedNodes, final List<String> order,
		final List<Map<String, Object>> homeList)
	{
		final Object n = node.get("node");
		final String nodeType = n instanceof String ? (String)n : "";
		if ("opmlappgallery".equals(nodeType)
			|| "extras".equals(nodeType))
		{
			return;		// Exclude App Gallery and Extras items
		}
		boolean isApp = SqueezeUtils.asBoolean(node.get("isApp"), false);
		String id = (String)node.get("id");
		prepareItem(nodeType, node, baseUrl, currentPlayer);

		// Marking radios and My Apps as nodes makes getOrCreateNode register them, so their
		// children have a node to go into.
		if ("radios".equals(id) || "opmlmyapps".equals(id))
		{
			node.put("isANode", 1);
		}
		final MenuNode menuNode = getOrCreateNode(node, id, nodeType);
		if (menuNode != null)
		{
			synchronized (nodeLock)
			{
				// Lock home node's list
				mergeItem(node, id, menuNode, nodeType, order, homeList, allNodes,
					updatedNodes);
			}
		}

		// Same copy into My Apps as in the reply path. Home-level apps pass a null order, so only
		// one ordered home entry results.
		if (isApp)
		{
			// Also add to My Apps node
			if (!"opmlmyapps".equals(nodeType))
			{
				final MenuNode appNode = nodes.get("opmlmyapps");
				if (appNode != null)
				{
					final Map<String, Object> myApp = new HashMap<String, Object>(node);
					myApp.put("node", "opmlmyapps");
					synchronized (nodeLock)
					{
						mergeItem(myApp, id, appNode, "opmlmyapps",
							"home".equals(nodeType) ? null : order, homeList, allNodes,
							updatedNodes);
					}
				}
			}
		}
	}

	/**
	 * In each node, only the first item with a matching id is removed, and then the search moves
	 * on to the next node. A null id removes nothing. home and orig_home mirror each other, so
	 * removing from one also removes the first match from the other, and home is marked for
	 * reload.
	 */
	private void removeItem(final String id, final Set<String> allNodes)
	{
		for (final MenuNode node : nodes.values())
		{
			final int count = node.items.size();
			for (int i = 0; i < count; i++)
			{
				final Map<String, Object> item = node.items.get(i);
				if (id != null && id.equals(item.get("id")))
				{
					if ("home".equals(node.id))
					{
						synchronized (nodeLock)
						{
							// Lock home node's list
							node.items.remove(i);
						}
					}
					else
					{
						// Modify node items in place
						node.items.remove(i);
					}
					allNodes.add(node.id);

					List<Map<String, Object>> homeItems = null;
					switch (node.id)
					{
						case "home":
						{
							homeItems = nodes.get("orig_home").items;
							break;
						}
						case "orig_home":
						{
							allNodes.add("home");
							homeItems = nodes.get("home").items;
							break;
						}
					}
					if (homeItems != null)
					{
						for (int j = 0; j < homeItems.size(); j++)
						{
							if (id.equals(homeItems.get(j).get("id")))
							{
								synchronized (nodeLock)
								{
									homeItems.remove(j);
								}
								break;
							}
						}
					}
					// Leaving the index loop here means the size captured before the removal is
					// never used again.
					break;
				}
			}
		}
	}

	// Must synchronize on list when updating
	private static void mergeItem(final Map<String, Object> item, final String newId,
		final MenuNode node, final String nodeType, final List<String> order,
		final List<Map<String, Object>> orderedItems, final Set<String> allNodes,
		final Set<String> updatedNodes)
	{
		// First looks for an existing item that isSameItem matches. If found, the new map replaces
		// it in place, keeping the old id and weight, and its copy in orderedItems is refreshed.
		// With a saved order the copy is found by id; without one, only home-type items are
		// matched. If nothing matches and newId is non-null, the item is added as new. Items
		// without an id are never added.
		final ArrayList<Map<String, Object>> nodeItems = node.items;
		final int count = nodeItems.size();

		int i;
		for (i = 0; i < count; i++)
		{
			final Map<String, Object> existingItem = nodeItems.get(i);
			if (existingItem == null)
			{
				continue;
			}
			final String existingId = (String)existingItem.get("id");
			if (isSameItem(nodeType, item, newId, existingItem, existingId))
			{
				item.put("id", existingId);
				item.put("weight", existingItem.get("weight"));	// Restore existing weight
				// A bundled static icon takes precedence over whatever icon the incoming map
				// carries.
				final int staticIcon = iconForId(item);
				if (staticIcon >= 0)
				{
					item.put("icon", staticIcon);
				}
				nodeItems.set(i, item);	// Modify node items in place
				if (order != null)
				{
					// Only items named in the saved order have a home copy to refresh. The copy
					// keeps its order weight and its autoLoad flag.
					if (order.indexOf(existingId) != -1)
					{
						for (int j = 0; j < orderedItems.size(); j++)
						{
							final Map<String, Object> o = orderedItems.get(j);
							if (existingId.equals(o.get("id")))
							{
								final Object weight = o.get("weight");
								boolean autoLoad = o.containsKey("autoLoad");
								final Map<String, Object> copy = new HashMap<String, Object>(item);
								final Object iconObj = copy.get("icon");
								if (iconObj == null)
								{
									// An ordered copy with no icon borrows the icon of the node
									// that holds it.
									copy.put("icon", node.icon);
								}
								if (autoLoad)
								{
									copy.put("autoLoad", Boolean.TRUE);
								}
								copy.put("weight", weight);	// Retain list order
								orderedItems.set(j, copy);
								break;
							}
						}
					}
				}
				else if ("home".equals(nodeType) && orderedItems != null)
				{
					// Home screen
					for (int j = 0; j < orderedItems.size(); j++)
					{
						// Without a saved order, the home copy is matched the same way as the node
						// item and gets the generic icon when it has none.
						final Map<String, Object> o = orderedItems.get(j);
						if (o != null && isSameItem(nodeType, item, newId, o, (String)o.get("id")))
						{
							final Map<String, Object> copy = new HashMap<String, Object>(item);
							Object iconObj = copy.get("icon");
							if (iconObj == null)
							{
								copy.put("icon", R.drawable.menu_no_icon);
							}
							if (o.containsKey("autoLoad"))
							{
								copy.put("autoLoad", Boolean.TRUE);
							}
							orderedItems.set(j, copy);	// Replace existing item
							break;
						}
					}
				}
				// Both sets are passed only from updateMenu. An in-place change marks the node as
				// updated unless it is already due a full reload.
				if (updatedNodes != null && allNodes != null)
				{
					if (!allNodes.contains(nodeType))
					{
						updatedNodes.add(nodeType);
					}
				}
				break;
			}
		}

		// The index equals the size only when the loop ended without a break. Example: a weight of
		// "75.5" becomes 75 through asFloat, and a missing weight becomes 50.
		if (i == nodeItems.size() && newId != null)
		{
			// Brand new item
			item.put("weight", (int)SqueezeUtils.asFloat(item.get("weight"), 50.0f));
			nodeItems.add(item);
			if (order != null)
			{
				// true only when the id is in the saved order. The home list then gained an entry,
				// so home needs a reload.
				if (addOrderedItem(order, item, newId, orderedItems, node.icon) && allNodes != null)
				{
					allNodes.add("home");
				}
			}
			else if ("home".equals(nodeType))
			{
				// Home screen
				final Map<String, Object> copy = new HashMap<String, Object>(item);
				final Object iconObj = copy.get("icon");
				if (iconObj == null)
				{
					copy.put("icon", R.drawable.menu_no_icon);
				}
				applyAutoLoad(copy);
				if (orderedItems != null)
				{
					orderedItems.add(copy);
				}
			}
			if (allNodes != null)
			{
				allNodes.add(nodeType);
				if (updatedNodes != null)
				{
					// The node now gets a full reload, so it is dropped from the update set to
					// avoid a second broadcast.
					updatedNodes.remove(nodeType);
				}
			}
		}
	}

	/**
	 * An id's weight on the home screen is its position in the saved order times ten. For example,
	 * with order ["favorites","myMusic","settings"], myMusic has pos 1 and gets weight 20. Ids not
	 * in the order get no home entry and false is returned. The copy keeps the home entry separate
	 * from the node's own map, and the weight is never 0, so MenuComparator always orders these by
	 * weight.
	 */
	private static boolean addOrderedItem(final List<String> order, final Map<String, Object> item,
		final String id, final List<Map<String, Object>> orderedItems, final Object nodeIcon)
	{
		final int pos = order.indexOf(id);
		if (pos != -1)
		{
			final Map<String, Object> copy = new HashMap<String, Object>(item);
			final Object weight = (pos + 1) * 10;	// Set weight to menu position
			copy.put("weight", weight);
			if (nodeIcon != null)
			{
				final Object iconObj = copy.get("icon");
				if (iconObj == null)
				{
					copy.put("icon", nodeIcon);
				}
			}
			applyAutoLoad(copy);
			orderedItems.add(copy);
			return true;
		}
		return false;
	}

	/**
	 * When both ids are present, only the ids decide, so two items with the same text but
	 * different ids differ. Otherwise the texts must be equal. For My Apps, if both artwork URLs
	 * are strings, they must also match; for example, two "Podcasts" entries with different
	 * artwork are different items.
	 */
	private static boolean isSameItem(final String nodeType, final Map<String, Object> newItem,
		final String newId, final Map<String, Object> existingItem, final String id)
	{
		if (id != null && newId != null)
		{
			return (id.equals(newId));
		}
		else
		{
			final String text = (String)existingItem.get("text");
			final String newItemText = (String)newItem.get("text");
			if (text != null && text.equals(newItemText))
			{
				// "My Apps" can have more than one item with same name
				if ("opmlmyapps".equals(nodeType))
				{
					final Object artwork = SqueezeUtils.getArtworkUrl("", existingItem);
					if (artwork instanceof String)
					{
						final Object newArtwork = SqueezeUtils.getArtworkUrl("", newItem);
						if (newArtwork instanceof String)
						{
							return (((String)artwork).equals((String)newArtwork));
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	final MenuNode getOrCreateNode(final Map<String, Object> item, final String id, final String nodeType)
	{
		// The parent is looked up with "home" mapped to orig_home, because server home items live
		// there.
		MenuNode node = nodes.get("home".equals(nodeType) ? "orig_home" : nodeType);
		// An item that opens a submenu registers, or refreshes, a node under its own id. The icon
		// comes from the item, otherwise from the parent node, otherwise the generic icon when
		// there is no parent.
		if (SqueezeUtils.asBoolean(item.get("isANode"), false) && id != null)
		{
			// Register a node for items that open a submenu
			Object nodeIcon = item.get("icon");
			if (nodeIcon == null)
			{
				nodeIcon = (node == null) ? R.drawable.menu_no_icon : node.icon;
			}
			if (!nodes.containsKey(id))
			{
				nodes.put(id, new MenuNode(id, (String)item.get("text"),
				               new ArrayList<Map<String, Object>>(), nodeIcon));
			}
			else
			{
				final MenuNode existingNode = nodes.get(id);
				if (existingNode != null)
				{
					// Update existing node data
					existingNode.id = id;
					existingNode.title = (String)item.get("text");
					existingNode.icon = nodeIcon;
				}
			}
		}
		// A parent that is not yet known gets a placeholder titled with its id, so items arriving
		// before their parent still have somewhere to go. nodeType must be non-null; an empty type
		// creates nothing and usually yields null.
		if (!nodeType.isEmpty() && !nodes.containsKey(nodeType))
		{
			// Create MenuNode for items added to non-home node
			node = new MenuNode(nodeType, nodeType,
				           new ArrayList<Map<String, Object>>(), null);
			nodes.put(nodeType, node);
		}
		return node;
	}

	/**
	 * Reads the JSON array stored under "<playerId>_menu". An empty one falls back to
	 * "default_home_menu", and if that is also empty the result is null, as it is with no current
	 * player. Arrays.copyOf into String[] throws ArrayStoreException if any element is not a
	 * string.
	 */
	final List<String> loadNodeOrder()
	{
		List<String> order = null;
		if (serverManager != null && prefs != null)
		{
			final ServerManager.PlayerEntry player = serverManager.getCurrentPlayer();
			if (player == null)
			{
				return null;
			}
			Object[] orderArray =
				(Object[])JSON.parse(prefs.getString(player.id + "_menu", "[]"));
			if (orderArray == null)
			{
				return null;
			}
			if (orderArray.length == 0)
			{
				// Use default order if player doesn't have one
				orderArray = (Object[])JSON.parse(prefs.getString("default_home_menu", "[]"));
			}
			if (orderArray.length == 0)
			{
				return null;
			}
			order = new ArrayList<>(Arrays.asList(Arrays.copyOf(orderArray,
				orderArray.length, String[].class)));
		}
		return order;
	}

	/**
	 * Writes under the same key loadNodeOrder reads, so the next menu load uses this order.
	 * Nothing is saved without a current player.
	 */
	final void saveNodeOrder(final ArrayList<String> list)
	{
		if (serverManager != null)
		{
			final ServerManager.PlayerEntry player = serverManager.getCurrentPlayer();
			if (player != null)
			{
				prefs.edit().putString(player.id + "_menu",
						JSON.toString(list.toArray())).apply();
			}
		}
	}

	/**
	 * Runs on a background thread. It detaches the discovery receiver, records the player,
	 * re-subscribes if the server instance changed, rebuilds the fixed nodes under nodeLock, sends
	 * the home request and then registers the discovery receiver again.
	 */
	final class MenuLoadTask extends AsyncTask<ServerManager.PlayerEntry, Void, Void>
	{
		@Override
		protected Void doInBackground(final ServerManager.PlayerEntry... player)
		{
			unregisterServerReceiver();
			currentPlayer = player[0];
			boolean isHttp = false;
			if (currentPlayer != null)
			{
				if ("http".equals(currentPlayer.protocol))
				{
					isHttp = true;
				}
			}
			if (serverManager == null)
			{
				return null;
			}
			pendingCount = 0;
			final SqueezeCmd server = ServerManager.getSqueezeCmd();
			if (server == null)
			{
				return null;
			}
			// A reload for the same server instance keeps its existing subscription. Only a new
			// instance moves the listener.
			if (server != currentServer)
			{
				if (serverSubscription != null)
				{
					serverSubscription.server.removeListener(serverSubscription.type, serverSubscription);
				}
				currentServer = server;
				serverSubscription = server.addListener(2, MenuManager.this, "MenuManager");
			}
			// The nodes are built under nodeLock, which the main thread's menu reset and source
			// updates hold too.
			synchronized (nodeLock)
			{
				Map<String, Object> fake;
				final ArrayList<Map<String, Object>> originalHomeItems;
				// Existing nodes have their lists cleared rather than replaced, because
				// MenuNode.items is final and other holders keep those list references.
				final MenuNode originalHomeNode = nodes.get("orig_home");
				if (originalHomeNode == null)
				{
					originalHomeItems = new ArrayList<>();
					nodes.put("orig_home", new MenuNode("orig_home", "Home",
						   originalHomeItems, R.drawable.menu_no_icon));
				}
				else
				{
					originalHomeItems = originalHomeNode.items;
					originalHomeItems.clear();
				}
				final ArrayList<Map<String, Object>> homeItems;
				final MenuNode homeNode = nodes.get("home");
				if (homeNode == null)
				{
					homeItems = new ArrayList<>();
					nodes.put("home", new MenuNode("home", "Home",
						   homeItems, R.drawable.menu_no_icon));
				}
				else
				{
					homeItems = homeNode.items;
					// nodeLock is already held here. Java monitors are reentrant, so this block
					// simply re-enters it.
					synchronized (nodeLock)
					{
						// Lock home node's list
						homeItems.clear();
					}
				}

				final ArrayList<Map<String, Object>> settingsItems;
				final MenuNode settingsNode = nodes.get("settings");
				if (settingsNode == null)
				{
					settingsItems = new ArrayList<>();
					nodes.put("settings", new MenuNode("settings", "Settings",
							   settingsItems, R.drawable.menu_settings));
				}
				else
				{
					settingsItems = settingsNode.items;
					settingsItems.clear();
				}
				final ArrayList<Map<String, Object>> sourceItems;
				final MenuNode sourceNode = nodes.get("source");
				if (sourceNode == null)
				{
					sourceItems = new ArrayList<>();
					nodes.put("source", new MenuNode("source", "Music Source",
							   sourceItems, R.drawable.menu_source));
				}
				else
				{
					sourceItems = sourceNode.items;
					sourceItems.clear();
				}
				if (!nodes.containsKey("extras"))
				{
					nodes.put("extras", new MenuNode("extras", "Extras",
						new ArrayList<Map<String, Object>>(), R.drawable.menu_extras));
				}
				if (!nodes.containsKey("advancedSettings"))
				{
					nodes.put("advancedSettings", new MenuNode("advancedSettings", "Advanced",
						new ArrayList<Map<String, Object>>(), R.drawable.menu_advanced));
				}

				// The order is read after the lists are cleared and before any fixed item is
				// built, since every fixed item consults it.
				final List<String> order = loadNodeOrder();
				autoLoadId = prefs.getString("autoLoad", null);	// Load every time in case user has changed

				// Each fixed item always goes into orig_home. It reaches home only through the
				// saved order, or, with no order, as a separate copy checked for auto-load.
				// Without an order, the weights sort home as extras 95, settings 105, source 300.
				Map<String, Object> settings = new HashMap<String, Object>();
				settings.put("id", "settings");
				settings.put("isANode", 1L);
				settings.put("text", resources.getString(R.string.settings));
				settings.put("icon", R.drawable.menu_settings);
				settings.put("weight", 105L);
				fake = new HashMap<String, Object>();
				fake.put("titleStyle", "settings");
				settings.put("window", fake);
				originalHomeItems.add(settings);
				if (order != null)
				{
					addOrderedItem(order, settings, "settings", homeItems, null);
				}
				else
				{
					// Show Settings node on the player's home menu
					settings = new HashMap<String, Object>(settings);
					applyAutoLoad(settings);
					homeItems.add(settings);		
				}
				final boolean menuFiltering = SqueezeCtrl.menuFiltering;
				final boolean menuFilteringAgain = SqueezeCtrl.menuFiltering;
				settings = new HashMap<String, Object>();
				settings.put("id", "extras");
				settings.put("isANode", 1L);
				settings.put("text", resources.getString(R.string.extras));
				settings.put("icon", R.drawable.menu_extras);
				settings.put("weight", 95L);
				fake = new HashMap<String, Object>();
				fake.put("titleStyle", "extras");
				settings.put("window", fake);
				originalHomeItems.add(settings);
				if (order != null)
				{
					addOrderedItem(order, settings, "extras", homeItems, null);
				}
				else
				{
					// Show Extras node on the player's home menu
					settings = new HashMap<>(settings);
					applyAutoLoad(settings);
					homeItems.add(settings);
				}
				// Local servers are listed when useLocal is on (default true) and any were
				// discovered. The extra entry is weighted after them: with two servers at 400 and
				// 410, it gets 2*100+400 = 600.
				if (sourceSwitching && !isHttp)
				{
					// No source selection for HTTP players
					if (prefs.getBoolean("useLocal", true) && ServerManager.discoveredServers.size() > 0)
					{
						// Local servers discovered
						sourceItems.addAll(buildSourceList(server));
					}
					if (prefs.getBoolean("useMySB", false) && server.serverId == 0)
					{
						sourceItems.add(buildMySqueezeboxNode((sourceItems.size() * 100) + 400));
					}
			
					// Add Music Source node to Home
					if (sourceItems.size() > 0)
					{
						// The Source entry appears on home only if there is at least one source
						// item.
						settings = buildSourceNode(MenuManager.this);
						originalHomeItems.add(settings);
						if (order != null)
						{
							addOrderedItem(order, settings, "source", homeItems, null);
							for (final Map<String, Object> entry : sourceItems)
							{
								// Build ordered Home menu entries for servers
								Object o = entry.get("id");
								if (o instanceof String)
								{
									// With a saved order, a server entry named in it also appears
									// directly on home, with the source icon as a fallback.
									addOrderedItem(order, entry, o.toString(), homeItems, R.drawable.menu_source);
								}
							}
						}
						else
						{
							// Show Source node on the player's home menu
							settings = new HashMap<String, Object>(settings);
							applyAutoLoad(settings);
							homeItems.add(settings);
						}
					}
				}
				// Advanced sits inside the settings node, not in orig_home. It reaches home only
				// when the saved order names it.
				settings = new HashMap<String, Object>();
				settings.put("id", "advancedSettings");
				settings.put("isANode", 1L);
				settings.put("icon", R.drawable.menu_advanced);
				settings.put("text", resources.getString(R.string.advanced));
				settings.put("weight", 200L);
				fake = new HashMap<String, Object>();
				fake.put("titleStyle", "advancedSettings");
				settings.put("window", fake);
				settingsItems.add(settings);
				if (order != null)
				{
					addOrderedItem(order, settings, "advancedSettings", homeItems, null);
				}
			}
			broadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER")
					.putExtra("visible", true));
			// Sent with cbCase 0, so responseCallback treats this as the home reply that may
			// schedule child requests.
			sendMenuRequest("home", 0, "menu", 0, 100, "direct:1");
			// Unregistering at the start of the task keeps this to a single registration per load.
			if (sourceSwitching)
			{
				broadcaster.registerReceiver(serverChangeReceiver, discoveryFilter);
			}
			return null;
		}
	}

	/**
	 * Builds the server list off the main thread, since buildSourceList resolves addresses.
	 * onPostExecute then reconciles it with the live source node.
	 */
	final class SourceListTask extends AsyncTask<Void, Void, Object>
	{
		@Override
		protected Object doInBackground(Void... args)
		{
			final SqueezeCmd server = ServerManager.getSqueezeCmd();
			if (server == null)
			{
				return null;
			}
			return buildSourceList(server);
		}
	
		@Override
		protected void onPostExecute(final Object result)
		{
			final ArrayList<Map<String, Object>> sourceItems = (ArrayList<Map<String, Object>>)result;
			// This is the monitor that cancellers hold. isCancelled is checked inside it, so a
			// cancelled task applies nothing.
			synchronized(this)
			{
				if (sourceItems == null || isCancelled())
				{
					return;
				}
				synchronized (nodeLock)
				{
					final MenuNode sourceNode = nodes.get("source");
					if (sourceNode != null)
					{
						// The extra entry is weighted after the servers just found, as in
						// MenuLoadTask.
						if (prefs.getBoolean("useMySB", false))
						{
							sourceItems.add(buildMySqueezeboxNode((sourceItems.size() * 100) + 400));
						}
						final ArrayList<Map<String, Object>> currentNodeItems = sourceNode.items;
						// Current items found again are dropped from the new list, and those not
						// found are removed. For example, current [A, B] and new [B, C] remove A
						// and add only C. Ids of current items are assumed non-null.
						if (currentNodeItems.size() > 0)
						{
							final ArrayList<Map<String, Object>> removeList = new ArrayList<>();
							if (sourceItems.size() > 0)
							{
								// Loop through servers already in Source menu
								for (final Map<String, Object> e1 : currentNodeItems)
								{
									boolean found = false;
									final Object id1 = e1.get("id");
									for (int j = sourceItems.size() - 1; j >= 0; j--)
									{
										final Map<String, Object> e2 = sourceItems.get(j);
										final Object id2 = e2.get("id");
										if (id1.equals(id2))
										{
											// Remove server item from new list if already in Source menu
											sourceItems.remove(j);
											found = true;
											break;
										}
									}
									if (!found)
									{
										// Server in Source menu not in new list
										removeList.add(e1);
									}
								}
								// Remove servers not in new list
								if (removeList.size() > 0)
								{
									updateMenu(removeList.toArray(), "remove");
								}
							}
							else
							{
								// Remove all servers from Source menu
								updateMenu(currentNodeItems.toArray(), "remove");
							}
						}
						// The Source entry is appended so that home shows it, or merges it by its
						// "source" id if it is already there. currentNodeItems is the live list,
						// so it is checked after the removals above; once it is empty and nothing
						// is new, the Source entry leaves home.
						if (sourceItems.size() > 0)
						{
							// Add any servers not already in Source menu
							sourceItems.add(buildSourceNode(MenuManager.this));
							updateMenu(sourceItems.toArray(), "add");
						}
						else if (currentNodeItems.size() == 0)
						{
							updateMenu(new Object[] {buildSourceNode(MenuManager.this)}, "remove");
						}
					}
				}
			}
		}
	}

	/**
	 * Items whose do action carries choices have each choice flattened into a command array: cmd
	 * followed by "key:value" strings from params, in the map's key order. For example, cmd
	 * ["a","b"] with params {x=1} becomes ["a","b","x:1"]. These go into "items" and actions is
	 * removed. Other items without a static icon but with some icon reference get an artwork URL
	 * at SqueezeCtrl.iconSize. player must be non-null.
	 */
	private static void prepareItem(final String node, final Map<String, Object> item,
		String baseUrl, final ServerManager.PlayerEntry player)
	{
		final int staticIcon = iconForId(item);
		final Map<String, Object> actions = (Map<String, Object>)item.get("actions");
		Map<String, Object> action = null;
		if (actions != null)
		{
			if (actions.containsKey("do"))
			{
				action = (Map<String, Object>)actions.get("do");
			}
		}
		if (action == null || !action.containsKey("choices"))
		{
			if (player.model != null)
			{
				final AppConfig config = SqueezeCtrl.config;
			}
			if ((staticIcon == -1 || "digitalinput".equals(item.get("id")))
				&& (item.containsKey("window") &&
					((Map<String, Object>)item.get("window")).containsKey("icon-id")
						|| item.containsKey("icon") || item.containsKey("icon-id")))
			{
				final int iconSize = SqueezeCtrl.iconSize;
				// Replace icon-id with icon URL
				item.put("icon", SqueezeUtils.buildArtworkUrl(baseUrl, item, iconSize, iconSize, null));
			}
		}
		else
		{
			// Flatten choice commands and their parameters

			final ArrayList<Object[]> cmds = new ArrayList<>();
			final Object[] choices = (Object[])action.get("choices");
			if (choices != null)
			{
				for (Object temp : choices)
				{
					Map<String, Object> choice = (Map<String, Object>)temp;
					Object[] cmd = (Object[])choice.get("cmd");
					if (cmd != null)
					{
						ArrayList<Object> filteredCmd = new ArrayList<>(Arrays.asList(cmd));
						if (choice.containsKey("params"))
						{
							Set<String> keys;
							Map<String, Object> params = (Map<String, Object>)choice.get("params");
							if (params != null)
							{
								keys = params.keySet();
								for (String key : keys)
								{
									filteredCmd.add(key + ":" + params.get(key));
								}
							}
						}
						cmds.add(filteredCmd.toArray());
					}
				}
			}
			item.put("items", cmds.toArray());
			item.remove("actions");
		}
		// A bundled icon overrides any URL set above.
		if (staticIcon >= 0)
		{
			item.put("icon", staticIcon);
		}
		// My Music items with no icon get a server image path: a fixed one for randomplay,
		// otherwise the id from its eighth character, lowercased with spaces removed. For example,
		// "myMusicArtists" becomes "html/images/artists.png". An id shorter than seven characters
		// throws StringIndexOutOfBoundsException.
		if ("myMusic".equals(node))
		{
			boolean localArt = false;
			if (item.get("icon") == null)
			{
				final String id = (String)item.get("id");
				if (id != null)
				{
					if (id.equals("randomplay"))
					{
						item.put("icon", "plugins/RandomPlay/html/images/icon.png");
					}
					else
					{
						item.put("icon", "html/images/" + id.substring(7).toLowerCase(
						 Locale.ENGLISH).replaceAll(" ", "") + ".png");
					}
					localArt = true;
				}
			}
			if (localArt)
			{
				final int iconSize = SqueezeCtrl.iconSize;
				// Build icon URL for local artwork
				item.put("icon", SqueezeUtils.buildArtworkUrl(baseUrl, item, iconSize, iconSize, null));
			}
		}
	}

	/**
	 * Maps known ids to bundled drawables. Any other id, or a null id, returns -1, which the
	 * callers treat as "no static icon".
	 */
	private static int iconForId(final Map<String, Object> item)
	{
		int icon = -1;
		final String id = (String)item.get("id");	// Check if we have static icon for this item
		if (id != null)
		{
			final AppConfig config = SqueezeCtrl.config;
			switch (id)
			{
				case "radios":
					icon = R.drawable.menu_radio;
					break;
				case "myMusic":
					icon = R.drawable.menu_mymusic;
					break;
				case "favorites":
					icon = R.drawable.menu_favorites;
					break;
				case "playerpower":
					icon = R.drawable.menu_power;
					break;
				case "linein":
					icon = R.drawable.menu_linein;
					break;
				case "digitalinput":
					icon = R.drawable.menu_digitalinput;
					break;
				case "settingsSync":
					icon = R.drawable.menu_sync;
					break;
				case "settingsPlayerNameChange":
					icon = R.drawable.menu_name;
					break;
				case "settingsAudio":
					icon = R.drawable.menu_audio;
					break;
				case "settingsSleep":
					icon = R.drawable.menu_sleep;
					break;
				case "settingsAlarm":
					icon = R.drawable.menu_alarm;
					break;
				case "settingsShuffle":
					icon = R.drawable.menu_shuffle;
					break;
				case "settingsRepeat":
					icon = R.drawable.menu_repeat;
					break;
				case "globalSearch":
				case "homeSearchRecent":
					icon = R.drawable.menu_search;
					break;
			}
		}
		return icon;
	}

	/**
	 * Reacts only to INIT_MENU carrying the manager category. The tree is cleared on the receiving
	 * thread before the load task starts. With no matching player, the menu stays as a single
	 * empty home node.
	 */
	final class MenuReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (serverManager == null || intent == null)
			{
				return;
			}
			final String action = intent.getAction();
			final Set<String> categories = intent.getCategories();
			if (action == null || categories == null)
			{
				return;
			}	
			if (!categories.contains("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"))
			{
				return;
			}
			else if (action.equals("com.garmerex.android.squeezectrl.INIT_MENU"))
			{
				clearMenu();
				ServerManager.PlayerEntry player = null;
				if (intent.hasExtra("playerId"))
				{
					player = serverManager.getPlayer(intent.getStringExtra("playerId"));
				}
				else
				{
					player = serverManager.getCurrentPlayer();
				}
				if (player != null)
				{
					final MenuLoadTask task = new MenuLoadTask();
					task.execute(player);
				}
			}
		}
	}

	/**
	 * Acts only when the connected server has serverId 0. When servers are present, the previous
	 * source task is cancelled and a new one is started. When none are left, every source item is
	 * removed. With useMySB, the Source entry and the extra entry at weight 400 are then added
	 * back; otherwise the Source entry is removed from home if it is there.
	 */
	final class ServerChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (serverManager != null)
			{
				final SqueezeCmd server = ServerManager.getSqueezeCmd();
				if (server != null)
				{
					if (server.serverId == 0)
					{
						// Local server only
						final boolean useMySb = prefs.getBoolean("useMySB", false);
						if (ServerManager.discoveredServers.size() > 0)
						{
							if (sourceTask != null)
							{
								synchronized (sourceTask)
								{
									sourceTask.cancel(true);	// Ensure only one task running
								}
							}						
							sourceTask = new SourceListTask();
							sourceTask.execute();
						}
						else
						{
							synchronized (nodeLock)
							{
								ArrayList<Map<String, Object>> sourceItems = null;
								final MenuNode sourceNode = nodes.get("source");
								if (sourceNode != null)
								{
									sourceItems = sourceNode.items;
									if (sourceItems != null)
									{
										// toArray takes a snapshot, because updateMenu removes
										// from this very list.
										updateMenu(sourceItems.toArray(), "remove");
									}
								}
								if (useMySb)
								{
									updateMenu(new Object[] {buildSourceNode(MenuManager.this), buildMySqueezeboxNode(400)}, "add");
								}
								else
								{
									final MenuNode homeNode = nodes.get("home");
									if (homeNode != null)
									{
										// Remove Source menu on home if last local server removed and not using MySB
										final ArrayList<Map<String, Object>> homeItems = homeNode.items;
										final int hItems = homeItems.size();
										boolean found = false;
										for (int i = 0; i < hItems; i++)
										{
											if ("source".equals(homeItems.get(i).get("id")))
											{
												found = true;
												break;
											}
										}
										if (found)
										{
											updateMenu(new Object[] {buildSourceNode(MenuManager.this)}, "remove");
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Failure to resolve the current address yields an empty list. A discovered server is skipped
	 * when it is the current one on a serverId 0 connection, or when either address is not
	 * site-local. Weights run 400, 410, 420 in discovery order, and each id is "source_" plus the
	 * host.
	 */
	static ArrayList<Map<String, Object>> buildSourceList(final SqueezeCmd server)
	{
		final ArrayList<Map<String, Object>> sourceItems = new ArrayList<>();
		final InetAddress currentAddress;
		try
		{
			currentAddress = InetAddress.getByName(ServerManager.getCurrentAddress());
		}
		catch (Exception e)
		{
			Log.w("MenuManager", "buildSourceList error checking address", e);
			return sourceItems;
		}
		long weight = 400;
		final String serverHost = System.getProperty("squeezectrl.mysb", "www.mysqueezebox.com");
		for (final ServerInfo s : ServerManager.discoveredServers)
		{
			if ((server.serverId == 0 && ServerManager.isCurrentServer(s))
				|| !isLocalServer(currentAddress, s.host))
			{
				continue;
			}
			final Map<String, Object> item = new HashMap<>();
			final HashMap<String, Object> actions = new HashMap<>();
			final HashMap<String, Object> action = new HashMap<>();
			// With serverId 1 the entry disconnects the player toward the host named by the system
			// property, or its default. Otherwise it connects to the discovered host.
			if (server.serverId == 1)
			{
				// Disconnect the player from mysqueezebox.com
				action.put("cmd", new String[] {"disconnect", server.playerId, serverHost});
			}
			else
			{
				action.put("cmd", new String[] {"connect", s.host});
			}
			action.put("nextWindow", "home");
			actions.put("do", action);
			item.put("actions", actions);
			item.put("node", "source");
			item.put("id", "source_" + s.host);
			item.put("isANode", 0L);
			item.put("text", s.name);
			item.put("weight", weight);
			weight += 10;
			item.put("server", s);
			HashMap<String, Object> window = new HashMap<>();
			window.put("titleStyle", "localSource");
			item.put("window", window);
			sourceItems.add(item);
		}
		return sourceItems;
	}

	/**
	 * A new map on every call, so callers can keep or change it. The Source entry sits on home at
	 * weight 300 and opens the "source" node. The manager is only needed for its resources.
	 */
	static Map buildSourceNode(final MenuManager manager)
	{
		final HashMap<String, Object> sourceMenu = new HashMap<>();
		final HashMap<String, Object> sourceWindow = new HashMap<>();
		sourceMenu.put("id", "source");
		sourceMenu.put("node", "home");
		sourceMenu.put("isANode", 1L);
		sourceMenu.put("text", manager.resources.getString(R.string.music_source));
		sourceMenu.put("icon", R.drawable.menu_source);
		sourceMenu.put("weight", 300);
		sourceWindow.put("titleStyle", "source");
		sourceMenu.put("window", sourceWindow);
		return sourceMenu;
	}

	/**
	 * The extra source entry with the fixed id "source_mysb". Its connect command targets the host
	 * from the system property, or its default.
	 */
	static Map buildMySqueezeboxNode(final long weight)
	{
		final HashMap<String, Object> item = new HashMap<>();
		final HashMap<String, Object> action = new HashMap<>();
		final HashMap<String, Object> actions = new HashMap<>();
		action.put("cmd", new String[] {"connect", System.getProperty("squeezectrl.mysb", "www.mysqueezebox.com")});
		action.put("nextWindow", "home");
		actions.put("do", action);
		item.put("actions", actions);
		item.put("node", "source");
		item.put("id", "source_mysb");
		item.put("isANode", 0L);
		item.put("text", "MySqueezebox.com");
		item.put("weight", weight);
		HashMap<String, Object> sourceWindow = new HashMap<>();
		sourceWindow.put("titleStyle", "mySqueezebox");
		item.put("window", sourceWindow);
		return item;
	}
	
	// A whole menu was built without the auto-load item: none opens until the next connect, so an
	// item ticked later opens at the next start.
	private static void endAutoLoadWait()
	{
		// Only WAITING moves to done. AUTO_LOAD_PENDING is left alone, so an item already flagged
		// can still open.
		if (ServerManager.autoLoadState == ServerManager.LoadState.WAITING)
		{
			ServerManager.autoLoadState = ServerManager.LoadState.AUTO_LOAD_DONE;
		}
	}

	// Marks the item to be opened automatically if it is the saved auto-load item
	final static void applyAutoLoad(final Map<String, Object> item)
	{
		// autoLoadId is static and is reloaded by every MenuLoadTask. The flag is a Boolean.TRUE
		// under "autoLoad", and mergeItem copies it onto replacement entries.
		if (autoLoadId != null)
		{
			// Moving the state to AUTO_LOAD_PENDING means only the first matching item is flagged until the
			// state is set back to WAITING.
			if (ServerManager.autoLoadState == ServerManager.LoadState.WAITING)
			{
				final String itemId = (String)item.get("id");
				if (autoLoadId.equals(itemId))
				{
					item.put("autoLoad", Boolean.TRUE);
					ServerManager.autoLoadState = ServerManager.LoadState.AUTO_LOAD_PENDING;
				}
			}
		}		
	}

	/**
	 * true only when both addresses are site-local, that is the private IPv4 ranges 10/8,
	 * 172.16/12 and 192.168/16. A host that cannot be resolved is logged and gives false.
	 */
	private final static boolean isLocalServer(final InetAddress current, final String previous)
	{
		final String error;
		if (!current.isSiteLocalAddress())
		{
			error = "current sb not local";
		}
		else
		{
			final InetAddress previousAddress;
			try
			{
				previousAddress = InetAddress.getByName(previous);
			}
			catch (UnknownHostException e)
			{
				error = "UnknownHostException " + e.toString();
				Log.w("MenuManager", error);
				return false;
			}
			if (previousAddress.isSiteLocalAddress())
			{
				return true;
			}
			error = "new sb not local";
		}
		Log.w("MenuManager", error);
		return false;
	}

	/**
	 * Handles events only for the current server's player. data[1] must be the item array and
	 * data[2] the mode, usually "add" or "remove". Anything thrown while applying the update is
	 * logged, so malformed data does not reach the caller.
	 */
	@Override
	public final void onEvent(final int state, final String playerId, final Object o, 
						final SqueezeCmd server)
	{
		final SqueezeCmd currentServer = ServerManager.getSqueezeCmd();
		if (currentServer == null || !playerId.equals(currentServer.playerId))
		{
			return;
		}
		else if (!nodes.isEmpty())
		{
			final Object[] data = (Object[])o;
			if (data != null && data.length > 2)
			{
				if (data[1] instanceof Object[] && data[2] != null)
				{
					try
					{
						updateMenu((Object[])data[1], data[2].toString());
					}
					catch (Exception e)
					{
						Log.e("MenuManager", "menustatus error: data invalid", e);
					}
				}
			}
		}
	}

	/**
	 * Read once from resources. It decides whether source menus and the discovery receiver are
	 * used at all.
	 */
	final boolean sourceSwitching;
	final Resources resources;
	BroadcastReceiver menuReceiver = new MenuReceiver();
	BroadcastReceiver serverChangeReceiver = new ServerChangeReceiver();
	/**
	 * Send times of requests still in flight. The Vector doubles as the monitor that serialises
	 * reply handling.
	 */
	final Vector<Long> pendingRequests;
	/**
	 * Child replies still expected before RCVD_MENU is broadcast.
	 */
	int pendingCount;
	ServerManager serverManager;
	private final DefaultServerEvents serverListener;
	LocalBroadcastManager broadcaster;
	/**
	 * The server the subscription belongs to. MenuLoadTask compares it to the current server to
	 * decide whether to re-subscribe.
	 */
	SqueezeCmd currentServer;
	SqueezeCmd.NotifyQueue serverSubscription;
	SharedPreferences prefs;
	final IntentFilter discoveryFilter;
	final MenuComparator menuComparator;
	/**
	 * Node lists keyed by node id. "home" is always present, and a load adds orig_home, settings,
	 * source, extras and advancedSettings.
	 */
	final HashMap<String, MenuNode> nodes;
	/**
	 * The most recent source task. Each new one cancels its predecessor.
	 */
	SourceListTask sourceTask;
	/**
	 * Set by MenuLoadTask and passed to prepareItem for every item.
	 */
	ServerManager.PlayerEntry currentPlayer;
	/**
	 * Guards the node lists shared by the load task and the main-thread source updates.
	 */
	final Object nodeLock;
	
	// Id of the item to open automatically
	static String autoLoadId;
}
