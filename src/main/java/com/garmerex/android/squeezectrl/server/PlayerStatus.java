/*
 * Holds one player's status as read from a JSON-decoded map, and gives every field a fallback when
 * its key is missing or of the wrong type. The no-argument constructor allocates ten preset slots.
 * fromJSON then fills the scalar fields through SqueezeUtils converters and copies at most ten
 * preset entries and preset numbers. Some keys contain spaces ("mixer volume", "playlist repeat")
 * and others underscores, so they must be looked up exactly as written.
 */
package com.garmerex.android.squeezectrl.server;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Player status, read from a JSON map.
 */
public final class PlayerStatus extends Timestamped implements JSON.Convertible {
    public Map<String, Object> base;
    public String alarmState;
    public long alarmNext;
    public long alarmTimeoutSeconds;
    public long alarmSnoozeSeconds;
    public boolean canSeek;
    public long count;
    public boolean digitalVolumeControl;
    public Object[] itemLoop;
    public double duration;
    public String mode;
    public long mixerVolume;
    public long rate;
    public long seqNo;
    public boolean offsetIsDash;
    public long offset;
    public boolean playerConnected;
    public String playerIp;
    public String playerName;
    public String playlistMode;
    public long playlistRepeat;
    public long playlistShuffle;
    public long playlistCurIndex;
    public double playlistTimestamp;
    public long playlistTracks;
    public long signalStrength;
    public long sleep;
    public double willSleepIn;
    public double time;
    public String syncMaster;
    public String syncSlaves;
    public boolean power;
    /**
     * Fixed at ten slots by the constructor; a slot stays null until a preset map supplies a URL
     * or text.
     */
    public PresetEntry presetData[];
    /**
     * Ten preset numbers, zero unless preset_loop supplies a value.
     */
    public int presetLoop[];

    public PlayerStatus() {
        this.presetData = new PresetEntry[10];
        this.presetLoop = new int[10];
        // fromJSON only ever sets offsetIsDash to true, so false comes from here.
        this.offsetIsDash = false;
    }

    public PlayerStatus(final Map<String, Object> m) {
        // this() must run first so the preset arrays exist before fromJSON writes into them.
        this();
        this.fromJSON(m);
    }

    @Override
    public void fromJSON(final Map m) {
        this.alarmNext = SqueezeUtils.asLong(m.get("alarm_next"), 0L);
        this.alarmSnoozeSeconds = SqueezeUtils.asLong(m.get("alarm_snooze_seconds"), 0L);
        Object o = m.get("alarm_state");
        this.alarmState = (o instanceof String) ? (String)o : "none";
        this.alarmTimeoutSeconds = SqueezeUtils.asLong(m.get("alarm_timeout_seconds"), 0L);
        o = m.get("base");
        // The base map is kept by reference; a missing one becomes a fresh empty map rather than
        // null.
        this.base = ((o instanceof Map) ? ((Map<String, Object>)o) : new HashMap<String, Object>());
        this.canSeek = SqueezeUtils.asBoolean(m.get("can_seek"), false);
        this.count = SqueezeUtils.asLong(m.get("count"), 0L);
        this.digitalVolumeControl = SqueezeUtils.asBoolean(m.get("digital_volume_control"), true);
        // -1.0 is the fallback, which keeps a missing duration apart from a real value of zero.
        this.duration = SqueezeUtils.asDouble(m.get("duration"), -1.0);
        o = m.get("item_loop");
        // count is read first because it sizes the fallback: a count of 5 with no item_loop gives
        // five null slots, and a negative count gives an empty array.
        this.itemLoop = ((o instanceof Object[]) ? ((Object[])o) : new Object[(this.count >= 0L) ? ((int)this.count) : 0]);
        this.mixerVolume = SqueezeUtils.asLong(m.get("mixer volume"), 0L);
        o = m.get("mode");
        this.mode = ((o instanceof String) ? ((String)o) : "stop");
        final Object offset = m.get("offset");
        this.offset = SqueezeUtils.asLong(offset, 0L);
        // an offset of "-" is flagged separately
        if ("-".equals(offset)) {
            this.offsetIsDash = true;
        }
        this.playerConnected = SqueezeUtils.asBoolean(m.get("player_connected"), false);
        o = m.get("player_ip");
        this.playerIp = ((o instanceof String) ? ((String)o) : "0.0.0.0:0000");
        o = m.get("player_name");
        this.playerName = ((o instanceof String) ? ((String)o) : "Squeezebox");
        o = m.get("playlist mode");
        this.playlistMode = ((o instanceof String) ? ((String)o) : "stop");
        this.playlistRepeat = SqueezeUtils.asLong(m.get("playlist repeat"), 0L);
        this.playlistShuffle = SqueezeUtils.asLong(m.get("playlist shuffle"), 0L);
        // The fallback is -1 because 0 is a valid first index.
        this.playlistCurIndex = SqueezeUtils.asLong(m.get("playlist_cur_index"), -1L);
        this.playlistTimestamp = SqueezeUtils.asDouble(m.get("playlist_timestamp"), 0.0);
        this.playlistTracks = SqueezeUtils.asLong(m.get("playlist_tracks"), 0L);
        this.power = SqueezeUtils.asBoolean(m.get("power"), true);
        o = m.get("preset_data");
        if (o instanceof Object[]) {
            final Object[] objArray = (Object[])o;
            // Entries past index 9 are ignored, so a list of 12 presets fills slots 0 to 9 only.
            for (int i = 0; i < objArray.length && i <= 9; ++i) {
                // Entries that are not maps are skipped and leave their slot as it was.
                if (objArray[i] instanceof Map) {
                    final Map<String, Object> map = (Map<String, Object>)objArray[i];
                    o = map.get("URL");
                    if (o != null) {
                        // An entry is created only when a value exists and is reused across calls,
                        // so a slot filled once keeps its old url or text if a later map omits
                        // that key.
                        if (this.presetData[i] == null) {
                            this.presetData[i] = new PresetEntry();
                        }
                        this.presetData[i].url = o.toString();
                    }
                    o = map.get("text");
                    if (o != null) {
                        if (this.presetData[i] == null) {
                            this.presetData[i] = new PlayerStatus.PresetEntry();
                        }
                        this.presetData[i].text = o.toString();
                    }
                }
            }
        }
        o = m.get("preset_loop");
        if (o instanceof Object[]) {
            final Object[] objArray2 = (Object[])o;
            for (int j = 0; j < objArray2.length && j <= 9; ++j) {
                // Only slots up to the list's length are overwritten; the remaining slots keep
                // earlier values.
                this.presetLoop[j] = SqueezeUtils.asInt(objArray2[j], 0);
            }
        }
        this.rate = SqueezeUtils.asLong(m.get("rate"), 1L);
        this.seqNo = SqueezeUtils.asLong(m.get("seqNo"), 0L);
        this.signalStrength = SqueezeUtils.asLong(m.get("signalStrength"), 0L);
        this.time = SqueezeUtils.asDouble(m.get("time"), 0.0);
        this.sleep = SqueezeUtils.asLong(m.get("sleep"), 0L);
        this.willSleepIn = SqueezeUtils.asDouble(m.get("will_sleep_in"), 0.0);
        o = m.get("sync_master");
        // The sync fields are null, not "", when they are absent or are not strings.
        this.syncMaster = ((o instanceof String) ? ((String)o) : null);
        o = m.get("sync_slaves");
        this.syncSlaves = ((o instanceof String) ? ((String)o) : null);
    }

    @Override
    public void toJSON(JSON.Output out) {
    }

    /**
     * Inner class, so each instance belongs to a PlayerStatus; its fields hold the toString of
     * each preset value.
     */
    public final class PresetEntry {
        public String url;
        public String text;

        public PresetEntry() {
        }
    }
}
