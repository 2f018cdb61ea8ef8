/*
 * Publishes the player's media session and a browsable menu tree to car head units, translating
 * between the platform media browser and session APIs and commands sent to the server through
 * SqueezeCmd. Browsing starts at onGetRoot, which answers only in car UI mode. onLoadChildren
 * serves a fixed root menu and builds the radio and random-mix lists from ServerManager's cached
 * menus; for other nodes it detaches the result and fills it later from ListCallback or
 * RequestCallback. Media ids of playable and submenu items carry a JSON-encoded server command,
 * which onPlayFromMediaId and the submenu branch of onLoadChildren parse back into command words.
 * Transport controls from the session become local broadcasts to the server manager. Two receivers
 * registered in onCreate turn status and playlist broadcasts into session metadata, playback state
 * and the queue, sharing the repeat, shuffle and time fields.
 */
package com.garmerex.android.squeezectrl

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import com.garmerex.android.squeezectrl.server.SqueezeCmd
import com.beust.klaxon.JsonArray
import com.beust.klaxon.Parser
import com.beust.klaxon.json
import java.util.HashMap

/**
 * mSession and lbm are lateinit and are set in onCreate, so every callback, receiver and browse
 * method depends on onCreate having run first.
 */
class AndroidAutoMediaService : MediaBrowserServiceCompat() {
    private lateinit var mSession: MediaSessionCompat
    private lateinit var lbm: LocalBroadcastManager
    /**
     * Repeat mode last reported by a PLAYER_STATUS broadcast. createPlaybackState maps 0, 1 and 2
     * to the repeat button it offers; any other value adds no repeat action at all.
     */
    private var repeatMode: Int = 0
    /**
     * Shuffle mode last reported by a PLAYER_STATUS broadcast, mapped by createPlaybackState in
     * the same way: 0, 1 and 2 each get a button, and other values get none.
     */
    private var shuffleMode: Int = 0

    /**
     * Extra keys and values read by browsing clients to style items. List hint 1 is set for the
     * root in onGetRoot, and grid hint 2 is set per item in createMediaDescription.
     */
    private val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
    private val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
    private val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
    private val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2
    private val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
    private val CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"

    /**
     * Ids of the fixed root nodes. onLoadChildren compares parentMediaId with these exactly,
     * except SUBMENU_ID, which is matched with contains and prefixes every id built by
     * createSubmenuMediaItem.
     */
    val MEDIA_ROOT_ID = "root"
    val FAVORITES_ID = "favorites"
    val PLAYLISTS_ID = "playlists"
    val RADIO_ID = "radio"
    val NEWMUSIC_ID = "newmusic"
    val RANDOMMIX_ID = "random"
    val SUBMENU_ID = "submenu"
    /**
     * Custom action names placed in the playback state by createPlaybackState and dispatched by
     * name in onCustomAction.
     */
    private val ACTION_REPEAT = "ACTION_REPEAT"
    private val ACTION_SHUFFLE = "ACTION_SHUFFLE"

    /**
     * Added as a category to the playlist filter in onCreate, and also passed to
     * PlaylistManager.broadcastChange in onGetRoot.
     */
    private val callbackId = "com.garmerex.android.squeezectrl.AndroidAutoMediaService_CALLBACK"

    /**
     * Playback position from the latest PLAYER_STATUS or POSITION_CHANGED broadcast, passed
     * unchanged to setState, which reads it as milliseconds. The value -1 means unknown and is
     * reported as PLAYBACK_POSITION_UNKNOWN.
     */
    private var time: Long = -1

    /**
     * These helpers take the service as an explicit argument because they live in the companion
     * object but read and write its private fields.
     */
    companion object {
        /**
         * Pushes the current song's title, artist, album, duration and artwork into the session
         * and returns the playlist index. With a negative index it returns -1 and leaves the
         * metadata untouched. With a valid index but no current song it still returns the index
         * and keeps the previous metadata.
         */
        private fun setSessionMetadata(service: AndroidAutoMediaService): Int {
            val index = PlaylistManager.getCurrentIndex()
            if (index < 0) {
                return -1
            }

            val current = PlaylistManager.getCurrentSong()
            if (current != null) {
                val metadata: MediaMetadataCompat.Builder = MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, current["track"].toString())
                // The trackartist value takes precedence over artist; when both are absent, no
                // artist key is set.
                if (current["trackartist"] != null) {
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current["trackartist"].toString())
                } else if (current["artist"] != null) {
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current["artist"].toString())
                }
                if (current["album"] != null) {
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, current["album"].toString())
                }
                // The duration is converted from seconds to milliseconds, so 215.5 becomes 215500.
                // A zero or negative duration leaves the key unset.
                val duration = PlaylistManager.getDuration()
                if (duration > 0) {
                    metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (duration * 1000.0).toLong())
                }
                val server: SqueezeCmd? = ServerManager.getSqueezeCmd()
                if (server != null) {
                    // Artwork is added only while a server is connected and the builder returns a
                    // String. SqueezeCtrl.albumArtSize is used for both the width and the height.
                    val artwork = SqueezeUtils.buildArtworkUrl(server.baseUrl, current, SqueezeCtrl.albumArtSize, SqueezeCtrl.albumArtSize, "o")
                    if (artwork is String) {
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artwork)
                    }
                }
                service.mSession.setMetadata(metadata.build())
            }
            return index
        }

        /**
         * Builds a state that advertises the full set of transport actions, one repeat and one
         * shuffle custom action, the play or pause state with the stored position, and the active
         * queue item id set to the given playlist index.
         */
        private fun createPlaybackState(service: AndroidAutoMediaService, playing: Boolean, current: Int): PlaybackStateCompat {
            val stateBuilder: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder()
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
                    or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND
                    or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or PlaybackStateCompat.ACTION_PREPARE)
            // Each custom action offers the next repeat/shuffle mode of the cycle.
            when (service.repeatMode) {
                // Each button stores the mode to switch to in its nextMode extra, and
                // onCustomAction sends that mode to the server. Repeat cycles 0 → 1 → 2 → 0, so in
                // mode 2 the Repeat Playlist button asks for 0.
                0 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 1)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_REPEAT, "Repeat Off", R.drawable.repeat_off).setExtras(extras).build())
                }
                2 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 0)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_REPEAT, "Repeat Playlist", R.drawable.repeat_all).setExtras(extras).build())
                }
                1 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 2)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_REPEAT, "Repeat Song", R.drawable.repeat_one).setExtras(extras).build())
                }
            }
            // Shuffle cycles the same way: off 0 → song 1 → album 2 → off 0. For example, in mode
            // 1 the Shuffle Song button carries nextMode 2.
            when (service.shuffleMode) {
                0 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 1)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_SHUFFLE, "Shuffle Off", R.drawable.shuffle_off).setExtras(extras).build())
                }
                1 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 2)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_SHUFFLE, "Shuffle Song", R.drawable.shuffle_song).setExtras(extras).build())
                }
                2 -> {
                    val extras: Bundle = Bundle()
                    extras.putInt("nextMode", 0)
                    stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.Builder(service.ACTION_SHUFFLE, "Shuffle Album", R.drawable.shuffle_album).setExtras(extras).build())
                }
            }
            // Any state other than playing is reported as paused, and the playback speed is always
            // 1.0.
            stateBuilder.setState(if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    if (service.time > -1) service.time else PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    1.0f)
            // The queue item id equals the playlist index, matching the ids given to the queue in
            // PLAYLIST_RETURN. A -1 from setSessionMetadata is passed through unchanged.
            stateBuilder.setActiveQueueItemId(current.toLong())
            return stateBuilder.build()
        }

        /**
         * These setters are used by statusReceiver to update the shared fields before it rebuilds
         * the playback state.
         */
        private fun setRepeatMode(service: AndroidAutoMediaService, mode: Int) {
            service.repeatMode = mode
        }

        private fun setShuffleMode(service: AndroidAutoMediaService, mode: Int) {
            service.shuffleMode = mode
        }

        private fun setTime(service: AndroidAutoMediaService,
                            time: Long) {
            service.time = time
        }

    }

    /**
     * Turns session transport controls into server commands or local broadcasts to the server
     * manager. None of these methods waits for a reply; the resulting player state arrives later
     * through statusReceiver.
     */
    private inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onSkipToQueueItem(id: Long) {
            // Queue item ids are playlist indexes, as assigned when eventReceiver builds the
            // queue, so the id maps directly to a track position.
            PlaylistManager.jumpToIndex(id.toInt())
        }

        /**
         * Playable media ids are the JSON arrays built in onLoadChildren, ListCallback and
         * RequestCallback. A null or empty id is ignored, and the command is dropped when no
         * server is connected.
         */
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            if (!mediaId.isNullOrEmpty()) {
                // The media id is a JSON-encoded server command.
                val json: JsonArray<Any> =
                         Parser.default().parse(StringBuilder(mediaId)) as JsonArray<Any>
                val srv: SqueezeCmd? = ServerManager.getSqueezeCmd()
                // The array's elements become the command's words in order. For example, a
                // playlist entry sends "playlistcontrol", "cmd:load", "menu:1", followed by that
                // playlist's own key:value params.
                srv?.sendCommand(null, *json.toTypedArray())
            }
        }

        /**
         * Turns a voice search into exactly one INTERNAL_SEARCH broadcast to the server manager.
         * The media focus selects a genre, artist or album search. When the extra for that focus
         * is present, only that field is sent; otherwise the field-based search further down runs.
         */
        override fun onPlayFromSearch(searchTerm: String?, extras: Bundle?) {
            var artist: Boolean = false
            var album: Boolean = false
            var genre: Boolean = false
            var genreExtra: String? = null
            var playlistExtra: String? = null
            var artistExtra: String? = null
            var albumExtra: String? = null
            var titleExtra: String? = null

            // An empty or null query sends a search with no extras and returns straight away.
            if (searchTerm == null || searchTerm.isEmpty()) {
                lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH")
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
                return
            } else {
                val focus: String? = extras?.getString(MediaStore.EXTRA_MEDIA_FOCUS)
                // The focus is compared with MediaStore content types. An unknown focus leaves all
                // three flags false and falls through to the field-based search.
                if (focus != null) {
                    if (focus == MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE) {
                        artist = true
                    } else if (focus == MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE) {
                        genre = true
                    } else if (focus == MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE) {
                        album = true
                    }
                }
                // The playlist and genre extras are read only on API 21 and later; on older
                // devices they stay null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playlistExtra = extras?.getString(MediaStore.EXTRA_MEDIA_PLAYLIST)
                    genreExtra = extras?.getString(MediaStore.EXTRA_MEDIA_GENRE)
                }
                artistExtra = extras?.getString(MediaStore.EXTRA_MEDIA_ARTIST)
                albumExtra = extras?.getString(MediaStore.EXTRA_MEDIA_ALBUM)
                titleExtra = extras?.getString(MediaStore.EXTRA_MEDIA_TITLE)
            }

            // A focused search sends only its own field. For example, an artist focus with an
            // artist extra sends just the artist and ignores any title or album.
            if (genre) {
                if (genreExtra != null) {
                    lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                            .putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_GENRE", genreExtra))
                }
            } else if (artist) {
                if (artistExtra != null) {
                    lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                            .putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ARTIST", artistExtra))
                }
            } else if (album) {
                if (albumExtra != null) {
                    lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                            .putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ALBUM", albumExtra))
                }
            }

            // Runs when no focus applied or when the focused field was missing, so every query
            // ends in one broadcast. A non-empty playlist extra is sent alone; otherwise each
            // non-empty genre, artist, album and title extra is added.
            if (!(genre || artist || album) || (genre && genreExtra == null) || (artist && artistExtra == null) || (album && albumExtra == null)) {
                val intent: Intent = Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH")
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                if (!playlistExtra.isNullOrEmpty()) {
                    intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_PLAYLIST", playlistExtra)
                } else {
                    if (!genreExtra.isNullOrEmpty()) {
                        intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_GENRE", genreExtra)
                    }
                    if (!artistExtra.isNullOrEmpty()) {
                        intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ARTIST", artistExtra)
                    }
                    if (!albumExtra.isNullOrEmpty()) {
                        intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ALBUM", albumExtra)
                    }
                    if (!titleExtra.isNullOrEmpty()) {
                        intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_TITLE", titleExtra)
                    } else if (genreExtra.isNullOrEmpty() && artistExtra.isNullOrEmpty() && albumExtra.isNullOrEmpty()) {
                        // A free-text search without fields searches the titles for its term.
                        intent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_TITLE", searchTerm)
                    }
                }
                lbm.sendBroadcast(intent)
            }
        }

        /**
         * Loads the current metadata and activates the session without sending anything to the
         * server.
         */
        override fun onPrepare() {
            setSessionMetadata(this@AndroidAutoMediaService)
            if (!mSession.isActive) {
                mSession.isActive = true
            }
        }

        /**
         * Sends the mode stored in the action's nextMode extra, which defaults to 0 when the key
         * is missing; with null extras the argument is null. The repeatMode and shuffleMode fields
         * change only when the next PLAYER_STATUS arrives.
         */
        override fun onCustomAction(action: String?, extras: Bundle?) {
            when (action) {
                ACTION_REPEAT -> {
                    val srv: SqueezeCmd? = ServerManager.getSqueezeCmd()
                    srv?.sendCommand(null, "playlist",
                            "repeat", extras?.getInt("nextMode", 0))
                }
                ACTION_SHUFFLE -> {
                    val srv: SqueezeCmd? = ServerManager.getSqueezeCmd()
                    srv?.sendCommand(null, "playlist",
                            "shuffle", extras?.getInt("nextMode", 0))
                }
            }
        }

        /**
         * Activates the session before asking the server manager to play, so that later controls
         * and state updates go to an active session.
         */
        override fun onPlay() {
            if (!mSession.isActive) {
                mSession.isActive = true
            }
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_PLAY")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        override fun onPause() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_FORCE_PAUSE")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        override fun onFastForward() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEEK_FWD")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        override fun onRewind() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_SEEK_REW")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        override fun onSkipToNext() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_FWD")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        override fun onSkipToPrevious() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_REW")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
        }

        /**
         * Session positions are in milliseconds, while the server manager receives whole seconds,
         * truncated; 95800 becomes 95.
         */
        override fun onSeekTo(position: Long) {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_POSITION")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                    .putExtra("value", (position.toDouble() / 1000.0).toInt()))
        }

        /**
         * The session is deactivated after the stop request. It becomes active again on the next
         * play or prepare, or when a non-empty queue arrives.
         */
        override fun onStop() {
            lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.INTERNAL_STOP")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"))
            mSession.isActive = false
        }
    }

    /**
     * Returns null, refusing the connection, unless the device is in car UI mode. For a car it
     * asks PlaylistManager and the server manager to broadcast the playlist and player status
     * again, so the session is filled before browsing. It also marks both browsable and playable
     * items as list style.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        val uiModeManager: UiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_CAR) {
            return null
        }
        PlaylistManager.broadcastChange(callbackId)
        lbm.sendBroadcast(Intent("com.garmerex.android.squeezectrl.SEND_STATUS")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                .putExtra("type", "com.garmerex.android.squeezectrl.PLAYER_STATUS"))
        val extras: Bundle = Bundle()
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true)
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
        return BrowserRoot(MEDIA_ROOT_ID, extras)
    }

    /**
     * Handles a server menu response for a result that onLoadChildren detached, and always
     * completes that result. Items of type playlist or audio become submenu or playable entries
     * through createMediaItem. Other items with a go command become submenus, and everything else
     * is skipped.
     */
    private inner class ListCallback(val baseUrl: String) : SqueezeCmd.ResponseCallback() {
        override fun onSuccess(response: Any?, request: Any?) {
            // The Result object passed to sendCommandTo is handed back here as the request
            // argument.
            val result: Result<MutableList<MediaBrowserCompat.MediaItem>> = request as Result<MutableList<MediaBrowserCompat.MediaItem>>
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()

            if (response is HashMap<*, *>) {
                // The response's base actions are shared command templates used by
                // createMediaItem; they stay null when the response has none.
                var actions: Map<*, *>? = null
                if (response.containsKey("base")) {
                    val base: Map<*, *> = response["base"] as Map<*, *>
                    if (base.containsKey("actions")) {
                        actions = base["actions"] as Map<*, *>
                    }
                }
                if (response.containsKey("item_loop")) {
                    val items: Array<*> = response["item_loop"] as Array<*>
                    for (item in items) {
                        val data: HashMap<*, *> = item as HashMap<*, *>
                        lateinit var media: MediaBrowserCompat.MediaItem
                        // A playlist or audio item without a usable command is skipped with
                        // continue instead of being added.
                        if ("playlist" == data["type"]) {
                            media = createMediaItem(actions, data, false) ?: continue
                        } else if ("audio" == data["type"]) {
                            media = createMediaItem(actions, data, true) ?: continue
                        } else if (data.containsKey("actions")) {
                            val itemActions: HashMap<*, *> = data["actions"] as HashMap<*, *>
                            if (!itemActions.containsKey("go")) {
                                continue
                            }
                            val go: HashMap<*, *> = itemActions["go"] as HashMap<*, *>
                            if (!go.containsKey("cmd")) {
                                continue
                            }
                            // The go command becomes a listing command. The numbers 0 and 200
                            // follow the command words, then each param is added as key:value,
                            // skipping null values and the useContextMenu and slideshow keys. For
                            // example, ["a","items"] with params {menu:x} becomes
                            // ["a","items",0,200,"menu:x"].
                            val cmd: MutableList<Any> = (go["cmd"] as Array<Any>).toMutableList()
                            cmd.add(0)
                            cmd.add(200)
                            // A params value equal to the string fix adds nothing to the command.
                            if (go["params"] != null && "fix" != go["params"]) {
                                val params: Map<*, *> = go["params"] as Map<*, *>
                                for (key in params.keys) {
                                    if (params[key] == null || "useContextMenu" == key || "slideshow" == key) {
                                        continue
                                    }
                                    cmd.add("$key:${params[key]}")
                                }
                            }
                            var uri: Uri = Uri.EMPTY
                            // Artwork for icon-id goes through getArtworkUrl rather than
                            // buildArtworkUrl. An item without an icon-id gets no icon.
                            if (data.containsKey("icon-id")) {
                                val artwork: Any? = SqueezeUtils.getArtworkUrl(baseUrl, data["icon-id"] as String)
                                if (artwork is String) {
                                    uri = Uri.parse(artwork)
                                }
                            }
                            // The submenu's id carries this JSON command, which the SUBMENU_ID
                            // branch of onLoadChildren parses to list the item's children.
                            media = createSubmenuMediaItem(json { array(cmd) }.toJsonString(), data["text"] as String, uri, "")
                        } else {
                            continue
                        }
                        mediaItems.add(media)
                    }
                }
            }
            // The result is sent even when the response is not a map or has no item_loop; in that
            // case the list is empty.
            result.sendResult(mediaItems)
        }


        /**
         * Completes the detached result with an empty list so the client is not left waiting, and
         * returns true to SqueezeCmd.
         */
        override fun onFailure(response: Any?, request: Any?): Boolean {
            (request as Result<MutableList<MediaBrowserCompat.MediaItem>>).sendResult(mutableListOf())
            return true
        }

        /**
         * Picks a command template from the shared base actions, trying them in order: play (for
         * playable items only), then the action named by the item's goAction, then go. The
         * template's command words are followed by its fixed params and then by the item's map
         * stored under the template's itemsParams key. For example, itemsParams "commonParams"
         * with the item map {id:7} appends "id:7". Returns null when no template matches, no
         * itemsParams name is given, or the item lacks that map.
         */
        private fun createMediaItem(base: Map<*, *>?, item: HashMap<*, *>, playable: Boolean): MediaBrowserCompat.MediaItem? {
            var mediaItem: MediaBrowserCompat.MediaItem? = null
            var cmd: MutableList<Any>? = null
            var params: String? = null
            if (base != null) {
                val action: Any? = base["play"]
                if (playable && action is Map<*, *>) {
                    if (action["cmd"] is Array<*>) {
                        cmd = (action["cmd"] as Array<Any>).toMutableList()
                        params = action["itemsParams"]?.toString()
                        if (action["params"] is Map<*, *>) {
                            val actionParams: Map<*, *> = action["params"] as Map<*, *>
                            for (key in actionParams.keys) {
                                cmd.add("$key:${actionParams[key]}")
                            }
                        }
                    }
                }
                if (cmd == null) {
                    // Falls back to the base action whose key equals the item's goAction value.
                    val namedAction: Any? = base[item["goAction"].toString()]
                    if (namedAction is Map<*, *>) {
                        if (namedAction["cmd"] is Array<*>) {
                            cmd = (namedAction["cmd"] as Array<Any>).toMutableList()
                            params = namedAction["itemsParams"]?.toString()
                            if (namedAction["params"] is Map<*, *>) {
                                val actionParams: Map<*, *> = namedAction["params"] as Map<*, *>
                                for (key in actionParams.keys) {
                                    cmd.add("$key:${actionParams[key]}")
                                }
                            }
                        }
                    }
                }
                if (cmd == null) {
                    val goAction: Any? = base["go"]
                    if (goAction is Map<*, *>) {
                        if (goAction["cmd"] is Array<*>) {
                            cmd = (goAction["cmd"] as Array<Any>).toMutableList()
                            params = goAction["itemsParams"]?.toString()
                            if (goAction["params"] is Map<*, *>) {
                                val actionParams: Map<*, *> = goAction["params"] as Map<*, *>
                                for (key in actionParams.keys) {
                                    cmd.add("$key:${actionParams[key]}")
                                }
                            }
                        }
                    }
                }
            }
            // Both a template and its itemsParams name are needed. The item's own params are what
            // make the command specific to this entry.
            if (cmd != null && params != null) {
                val itemParams = item[params]
                if (itemParams is Map<*, *>) {
                    for (key in itemParams.keys) {
                        cmd.add("$key:${itemParams[key]}")
                    }
                    val playCmd: String = json { array(cmd) }.toJsonString()
                    val text: String = item["text"] as String
                    var uri: Uri = Uri.EMPTY
                    if (item.containsKey("icon")) {
                        // Icon URLs here are always built at 200 by 200.
                        val artwork: Any? = SqueezeUtils.buildArtworkUrl(baseUrl, item["icon"] as String, 200, 200, null)
                        if (artwork is String) {
                            uri = Uri.parse(artwork)
                        }
                    }
                    // Playable items use the JSON directly as their media id, which
                    // onPlayFromMediaId parses. Submenus get the SUBMENU_ID prefix.
                    mediaItem = if (playable) {
                        createPlayableMediaItem(playCmd, text, uri, "")
                    } else {
                        createSubmenuMediaItem(playCmd, text, uri, "")
                    }
                }
            }
            return mediaItem
        }
    }

    /**
     * Builds playable items for favorites and playlists. Each kept item's media id is cmdParams,
     * fixed at construction, followed by that item's commonParams and then its params, each as
     * key:value.
     */
    private inner class RequestCallback(val baseUrl: String, val cmdParams: MutableList<String>) : SqueezeCmd.ResponseCallback() {
        override fun onSuccess(response: Any?, request: Any?) {
            val result: Result<MutableList<MediaBrowserCompat.MediaItem>> = request as Result<MutableList<MediaBrowserCompat.MediaItem>>
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()

            if (response is HashMap<*, *>) {
                if (response.containsKey("item_loop")) {
                    val items: Array<*> = response["item_loop"] as Array<*>
                    for (item in items) {
                        val data: HashMap<*, *> = item as HashMap<*, *>
                        val type: Any? = data["type"]
                        // Keeps only items of type playlist, audio or text whose action is not
                        // none; for example, a text item with action none is dropped.
                        if (type != null && "none" != data["action"]
                                && ("playlist" == type || "audio" == type || "text" == type)) {
                            val text: String = data["text"] as String
                            var uri: Uri = Uri.EMPTY
                            val artwork: Any? = SqueezeUtils.buildArtworkUrl(baseUrl, data, SqueezeCtrl.thumbSize, SqueezeCtrl.thumbSize, null)
                            if (artwork is String) {
                                uri = Uri.parse(artwork)
                            }
                            // Each item's command is the list's own command with that item's params.
                            val itemCmd: MutableList<String> = cmdParams.toMutableList()
                            if (data.containsKey("commonParams")) {
                                // commonParams come before params. With cmdParams
                                // ["favorites","playlist","play","menu:favorites"], commonParams
                                // {a:1} and params {b:2}, the media id is
                                // ["favorites","playlist","play","menu:favorites","a:1","b:2"].
                                val params: Map<*, *> = data["commonParams"] as HashMap<*, *>
                                for (key in params.keys) {
                                    itemCmd.add("$key:${params[key]}")
                                }
                            }
                            if (data.containsKey("params")) {
                                val params: Map<*, *> = data["params"] as HashMap<*, *>
                                for (key in params.keys) {
                                    itemCmd.add("$key:${params[key]}")
                                }
                            }
                            // Every kept item, including those of type playlist, is added as
                            // playable and never as browsable.
                            mediaItems.add(createPlayableMediaItem(json { array(itemCmd) }.toJsonString(), text, uri, ""))
                        }
                    }
                }
            }
            result.sendResult(mediaItems)
        }

        /**
         * Completes the detached result with an empty list so the client is not left waiting.
         */
        override fun onFailure(response: Any?, request: Any?): Boolean {
            val result: Result<MutableList<MediaBrowserCompat.MediaItem>> = request as Result<MutableList<MediaBrowserCompat.MediaItem>>
            result.sendResult(mutableListOf())
            return true
        }
    }

    /**
     * Starts ServerManager with REMOTE_CONNECT when it is not running, then serves the requested
     * node. The root, radio and random-mix nodes are answered at once. Favorites, playlists, new
     * music and submenus detach the result and answer from a server callback. Unknown ids get a
     * null result.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        if (!ServerManager.isRunning) {
            // From API 26 a background app has to start the service as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(Intent("com.garmerex.android.squeezectrl.REMOTE_CONNECT",
                        null,
                        this,
                        ServerManager::class.java)
                )
            } else {
                startService(Intent("com.garmerex.android.squeezectrl.REMOTE_CONNECT",
                        null,
                        this,
                        ServerManager::class.java)
                )
            }
        }
        // The root is answered before the server check, so it appears even while disconnected.
        // Only the new-music entry is shown as a grid.
        if (MEDIA_ROOT_ID == parentMediaId) {
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
            mediaItems.add(createRootMenuMediaItem(FAVORITES_ID, getString(R.string.favorites), "", false))
            mediaItems.add(createRootMenuMediaItem(PLAYLISTS_ID, getString(R.string.playlists), "", false))
            mediaItems.add(createRootMenuMediaItem(NEWMUSIC_ID, getString(R.string.new_music), "", true))
            mediaItems.add(createRootMenuMediaItem(RANDOMMIX_ID, getString(R.string.random_mix), "", false))
            mediaItems.add(createRootMenuMediaItem(RADIO_ID, getString(R.string.radio), "", false))
            result.sendResult(mediaItems)
            return
        }
        // Without a server connection, every node other than the root gets an empty list.
        val server: SqueezeCmd? = ServerManager.getSqueezeCmd()
        if (server == null) {
            result.sendResult(mutableListOf())
            return
        }
        if (parentMediaId == FAVORITES_ID) {
            // detach() lets the result be sent later from the callback. Each detached branch
            // relies on its callback calling sendResult once, which both callbacks do on success
            // and on failure.
            result.detach()
            val request: RequestCallback = RequestCallback(server.baseUrl, mutableListOf("favorites", "playlist", "play", "menu:favorites"))
            // The reply goes to RequestCallback, which puts the play command given here in front
            // of each favorite's params.
            server.sendCommandTo(result, request, "favorites", "items",
                    0,
                    100,
                    "menu:favorites",
                    "useContextMenu:1")
            return
        }
        if (parentMediaId == PLAYLISTS_ID) {
            result.detach()
            // Each playlist's media id starts with the playlistcontrol load command, followed by
            // that playlist's params.
            val request: RequestCallback = RequestCallback(server.baseUrl,
                    mutableListOf("playlistcontrol", "cmd:load" ,"menu:1"))
            server.sendCommandTo(result, request, "browselibrary", "items",
                    0,
                    100,
                    "mode:playlists",
                    "menu:1")
            return
        }
        if (parentMediaId == NEWMUSIC_ID) {
            result.detach()
            // New albums go through ListCallback, so the response's base actions decide whether
            // each album is a submenu or playable.
            val request: ListCallback = ListCallback(server.baseUrl)
            server.sendCommandTo(result, request, "browselibrary", "items",
                    0,
                    100,
                    "mode:albums",
                    "sort:new",
                    "menu:1",
                    "useContextMenu:1")
            return
        }
        if (parentMediaId == RANDOMMIX_ID) {
            // Built from ServerManager's cached randomplay menu without a request to the server.
            // Only itemplay items with an actions map are kept, play is preferred over go, and the
            // params are added except nulls, useContextMenu and slideshow.
            val menuItems: List<Map<String, Any>?>? = ServerManager.getMenuItems("randomplay")
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
            if (menuItems != null) {
                for (item in menuItems) {
                    if (item == null || "itemplay" != item["style"]
                            || item["actions"] !is HashMap<*, *>) {
                        continue
                    }
                    val actions: HashMap<*, *> = item["actions"] as HashMap<*, *>
                    var play: HashMap<*, *>? = null
                    if (actions["play"] is HashMap<*, *>) {
                        play = actions["play"] as HashMap<*, *>
                    } else if (actions["go"] is HashMap<*, *>) {
                        play = actions["go"] as HashMap<*, *>
                    }
                    if (play != null && play["cmd"] is Array<*>) {
                        val playCmd: MutableList<Any> = (play["cmd"] as Array<Any>).toMutableList()
                        if (play["params"] is Map<*, *>) {
                            val params: Map<*, *> = play["params"] as Map<*, *>
                            for (key in params.keys) {
                                if (params[key] == null || "useContextMenu" == key || "slideshow" == key) {
                                    continue
                                }
                                playCmd.add("$key:${params[key]}")
                            }
                        }
                        var uri: Uri = Uri.EMPTY
                        val artwork: Any? = SqueezeUtils.buildArtworkUrl(server.baseUrl, item, SqueezeCtrl.thumbSize, SqueezeCtrl.thumbSize, null)
                        if (artwork is String) {
                            uri = Uri.parse(artwork)
                        }
                        mediaItems.add(createPlayableMediaItem(json { array(playCmd) }.toJsonString(), item["text"].toString(), uri, ""))
                    }
                }
            }
            result.sendResult(mediaItems)
            return
        }
        if (parentMediaId == RADIO_ID) {
            // Built from the cached radios menu. The opmlsearch entry and items without a go
            // command are left out, and each remaining entry becomes a submenu whose command gets
            // 0 and 200 appended, as in ListCallback.
            val menuItems: List<Map<String, Any>?>? = ServerManager.getMenuItems("radios")
            val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
            if (menuItems != null) {
                for (item in menuItems) {
                    if (item == null || "opmlsearch" == item["id"]
                            || item["actions"] !is HashMap<*, *>) {
                        continue
                    }
                    val actions: HashMap<*, *> = item["actions"] as HashMap<*, *>
                    if (actions["go"] is HashMap<*, *>) {
                        val go: HashMap<*, *> = actions["go"] as HashMap<*, *>
                        if (go["cmd"] is Array<*>) {
                            val goCmd: MutableList<Any> = (go["cmd"] as Array<Any>).toMutableList()
                            goCmd.add(0)
                            goCmd.add(200)
                            if (go["params"] is Map<*, *>) {
                                val params: Map<*, *> = go["params"] as Map<*, *>
                                for (key in params.keys) {
                                    if (params[key] == null || "useContextMenu" == key || "slideshow" == key) {
                                        continue
                                    }
                                    goCmd.add("$key:${params[key]}")
                                }
                            }
                            var uri: Uri = Uri.EMPTY
                            val artwork: Any? = SqueezeUtils.buildArtworkUrl(server.baseUrl, item, SqueezeCtrl.thumbSize, SqueezeCtrl.thumbSize, null)
                            if (artwork is String) {
                                uri = Uri.parse(artwork)
                            }
                            mediaItems.add(createSubmenuMediaItem(json { array(goCmd) }.toJsonString(), item["text"].toString(), uri, ""))
                        }
                    }
                }
            }
            result.sendResult(mediaItems)
            return
        }
        // The JSON starts after the prefix and its hyphen, so "submenu-[\"a\",\"items\"]" is
        // parsed as ["a","items"] and sent as the listing command.
        if (parentMediaId.contains(SUBMENU_ID)) {
            result.detach()
            // Submenu ids are "submenu-" followed by the JSON-encoded command that lists the children.
            val json: JsonArray<Any> = Parser.default().parse(StringBuilder(parentMediaId.substring(SUBMENU_ID.length + 1))) as JsonArray<Any>
            val request: ListCallback = ListCallback(server.baseUrl)
            server.sendCommandTo(result, request, *json.toTypedArray())
            return
        }

        // Any other id is answered with null.
        result.sendResult(null)
    }

    /**
     * Creates the session and publishes its token, then registers both receivers. This has to
     * happen before onGetRoot or any callback runs, because those use mSession and lbm.
     */
    override fun onCreate() {
        super.onCreate()
        mSession = MediaSessionCompat(this, javaClass.simpleName)
        sessionToken = mSession.sessionToken
        mSession.setCallback(MediaSessionCallback())
        // These flags let the session receive media button and transport control callbacks.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        lbm = LocalBroadcastManager.getInstance(this)

        // An intent matches only when every category it carries is in this filter, so events
        // tagged with the playlist-manager category, with callbackId, or with both are accepted.
        val playlistFilter: IntentFilter = IntentFilter()
        playlistFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER")
        playlistFilter.addCategory(callbackId)
        playlistFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE")
        playlistFilter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE")
        playlistFilter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE")
        playlistFilter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK")
        playlistFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN")
        playlistFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST")
        lbm.registerReceiver(eventReceiver, playlistFilter)

        val filter: IntentFilter = IntentFilter()
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
        filter.addAction("com.garmerex.android.squeezectrl.PLAYER_STATUS")
        filter.addAction("com.garmerex.android.squeezectrl.DISPLAY_STATUS")
        filter.addAction("com.garmerex.android.squeezectrl.FAVORITES_CHANGED")
        filter.addAction("com.garmerex.android.squeezectrl.SERVER_CONNECTED")
        filter.addAction("com.garmerex.android.squeezectrl.POSITION_CHANGED")
        lbm.registerReceiver(statusReceiver, filter)
    }

    override fun onDestroy() {
        // The receivers are unregistered before the session is released, so no later broadcast
        // reaches a released session.
        lbm.unregisterReceiver(eventReceiver)
        lbm.unregisterReceiver(statusReceiver)
        mSession.release()
        super.onDestroy()
    }

    private fun createRootMenuMediaItem(mediaId: String, text: CharSequence, group: String, useGrid: Boolean): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(createMediaDescription(mediaId, text, Uri.EMPTY, group, useGrid),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * Adds the SUBMENU_ID prefix and a hyphen, which onLoadChildren recognises and strips before
     * parsing the command.
     */
    private fun createSubmenuMediaItem(mediaId: String, description: CharSequence, imgUrl: Uri, groupTitle: String): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(createMediaDescription(SUBMENU_ID + "-" + mediaId, description, imgUrl, groupTitle, false),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    private fun createPlayableMediaItem(mediaId: String, description: CharSequence, imgUrl: Uri, groupTitle: String): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(createMediaDescription(mediaId, description, imgUrl, groupTitle, false),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Splits the text at its first newline into title and subtitle, so "Album\nArtist" gives the
     * title Album and the subtitle Artist. Empty text leaves both unset. Extras are attached only
     * when a grid hint or a group title was added.
     */
    private fun createMediaDescription(mediaId: String, description: CharSequence, imgUrl: Uri, groupTitle: String, useGrid: Boolean): MediaDescriptionCompat {
        val builder: MediaDescriptionCompat.Builder = MediaDescriptionCompat.Builder()
        builder.setMediaId(mediaId)
        if (description.isNotEmpty()) {
            val lineBreak: Int = description.indexOf("\n", 0)
            if (lineBreak >= 0) {
                builder.setTitle(description.substring(0, lineBreak))
                builder.setSubtitle(description.substring(lineBreak + 1))
            } else {
                builder.setTitle(description)
            }
        }
        // Uri.EMPTY stands for no icon, and the icon is left unset.
        if (imgUrl != Uri.EMPTY) {
            builder.setIconUri(imgUrl)
        }
        val extras: Bundle = Bundle()
        if (useGrid) {
            extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE)
        }
        if (groupTitle.isNotEmpty()) {
            extras.putString(CONTENT_STYLE_GROUP_TITLE_HINT, groupTitle)
        }
        if (!extras.isEmpty) {
            builder.setExtras(extras)
        }
        return builder.build()
    }

    /**
     * Keeps the session queue in step with PlaylistManager. Change broadcasts trigger a track
     * request, and PLAYLIST_RETURN rebuilds the queue from the tracks loaded so far.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        private fun jumpToIndex(intent: Intent) {
            // Calls PlaylistManager.requestTracks with the broadcast's index and 20; a missing or
            // negative index does nothing.
            val index: Int = intent.getIntExtra("index", -1)
            if (index >= 0) {
                PlaylistManager.requestTracks(index, 20)
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            // An intent without an action is ignored, and UPDATE_TRACK is accepted but does
            // nothing.
            if (intent.action == null) return
            when (intent.action) {
                "com.garmerex.android.squeezectrl.PLAYLIST_CHANGE" -> {
                    jumpToIndex(intent)
                }
                "com.garmerex.android.squeezectrl.DURATION_CHANGE" -> {
                    jumpToIndex(intent)
                }
                "com.garmerex.android.squeezectrl.TRACK_CHANGE" -> {
                    jumpToIndex(intent)
                }
                "com.garmerex.android.squeezectrl.UPDATE_TRACK" -> {
                }
                "com.garmerex.android.squeezectrl.RELOAD_PLAYLIST" -> {
                    jumpToIndex(intent)
                }
                "com.garmerex.android.squeezectrl.PLAYLIST_RETURN" -> {
                    // Rebuilds the queue from up to 10 tracks starting at the current index. With
                    // 25 tracks and index 20 the count is 5, covering 20 to 24. Tracks not yet
                    // loaded are skipped. Each item's id and media id is its playlist index, which
                    // onSkipToQueueItem relies on.
                    val offset: Int = PlaylistManager.getCurrentIndex()
                    val count: Int = if (PlaylistManager.getTrackCount() < offset + 10) PlaylistManager.getTrackCount() - offset else 10
                    val queue = mutableListOf<MediaSessionCompat.QueueItem>()
                    for (i: Int in 0 until count) {
                        val index = offset + i
                        val track = PlaylistManager.getTrack(index) ?: continue
                        val item = MediaSessionCompat.QueueItem(createMediaDescription(index.toString(), track["song_title"]?.toString() ?: "", Uri.EMPTY, "", false),
                                index.toLong()
                        )
                        queue.add(item)
                    }
                    mSession.setQueue(queue)
                    // An empty queue never activates the session.
                    if (queue.size > 0 && !mSession.isActive) {
                        mSession.isActive = true
                    }
                }
            }
        }
    }

    /**
     * Applies server-manager broadcasts to the session. Status broadcasts rebuild the metadata and
     * state, position broadcasts update only the position, and connection or favorites changes
     * tell clients to reload nodes.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.garmerex.android.squeezectrl.PLAYER_STATUS" -> {
                    // The metadata is set first to obtain the index. The repeat, shuffle and time
                    // fields are stored before createPlaybackState reads them.
                    val index = setSessionMetadata(this@AndroidAutoMediaService)
                    setRepeatMode(this@AndroidAutoMediaService, intent.getIntExtra("playlistRepeat", 0))
                    setShuffleMode(this@AndroidAutoMediaService, intent.getIntExtra("playlistShuffle", 0))
                    setTime(this@AndroidAutoMediaService, intent.getLongExtra("time", -1L))
                    mSession.setPlaybackState(createPlaybackState(this@AndroidAutoMediaService, intent.getBooleanExtra("isPlaying", false), index))
                }
                "com.garmerex.android.squeezectrl.DISPLAY_STATUS" -> {
                    // DISPLAY_STATUS reuses the repeat, shuffle and time values already stored.
                    val index = setSessionMetadata(this@AndroidAutoMediaService)
                    mSession.setPlaybackState(createPlaybackState(this@AndroidAutoMediaService, intent.getBooleanExtra("isPlaying", false), index))
                }
                "com.garmerex.android.squeezectrl.POSITION_CHANGED" ->
                        mSession.setPlaybackState(
                                if (mSession.controller.playbackState != null)
                                    PlaybackStateCompat.Builder(mSession.controller.playbackState).also { (setTime(this@AndroidAutoMediaService, intent.getLongExtra("value", -1L)));
                                        // POSITION_CHANGED stores the new position and copies the
                                        // existing state, replacing only its position and speed. A
                                        // value of -1 makes the position unknown.
                                        if (time > -1) { it.setState(mSession.controller.playbackState.state, time, 1.0f); } else { it.setState(mSession.controller.playbackState.state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f); } }.build()
                                else {
                                    // When no state exists yet, a full state is built from
                                    // ServerManager.isPlaying() and the current metadata index.
                                    createPlaybackState(this@AndroidAutoMediaService, ServerManager.isPlaying(), setSessionMetadata(this@AndroidAutoMediaService))
                                })
                "com.garmerex.android.squeezectrl.SERVER_CONNECTED" -> {
                    // On connect, the server-backed nodes are refreshed so clients reload them.
                    // The radio and random-mix nodes, which come from cached menus, are not
                    // refreshed.
                    notifyChildrenChanged(FAVORITES_ID)
                    notifyChildrenChanged(PLAYLISTS_ID)
                    notifyChildrenChanged(NEWMUSIC_ID)
                }
                "com.garmerex.android.squeezectrl.FAVORITES_CHANGED" -> {
                    // A favorites change refreshes only the favorites node.
                    notifyChildrenChanged(FAVORITES_ID)
                }
            }
        }
    }
}
