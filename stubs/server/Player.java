// Stand-in for the music server, written for this project: one simulated player with real state
// (power, play/pause/stop, elapsed time, volume and muting, queue, repeat, shuffle, sleep, name,
// line-in level, treble).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Player {
    public final String id;
    public String name, model;
    public boolean power = true, muted;
    /** On the network; an unplugged player leaves the server's player list. */
    boolean connected = true;
    public String mode = "stop";
    public int volume = 40, repeat, shuffle, index = -1, sleep;
    /** Line-in level (0-100) and treble (-1 low, 0 normal, 1 high), set through their settings items. */
    public int lineIn = 50, treble;
    public final List<Library.Track> queue = new ArrayList<>();
    double elapsed, timestamp;
    long since, sleepAt;

    Player(String id, String name, String model) {
        this.id = id;
        this.name = name;
        this.model = model;
        touch();
    }

    public Library.Track current() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    /** Elapsed seconds of the current track, advancing while playing. */
    public double time() {
        return "play".equals(mode) ? elapsed + (System.currentTimeMillis() - since) / 1000.0 : elapsed;
    }

    void seek(double t) {
        Library.Track c = current();
        elapsed = Math.max(0, c == null ? 0 : Math.min(t, c.duration));
        since = System.currentTimeMillis();
    }

    void setMode(String m) {
        double t = time();
        mode = current() == null ? "stop" : m;
        elapsed = "stop".equals(mode) ? 0 : t;
        since = System.currentTimeMillis();
    }

    /** Starts track i of the queue from its beginning (and powers on). */
    void jump(int i) {
        if (queue.isEmpty()) return;
        power = true;
        index = Math.floorMod(i, queue.size());
        setMode("play");
        seek(0);
    }

    /** The queue changed: a new playlist_timestamp, the index kept within the queue. */
    void touch() {
        timestamp = Math.max(System.currentTimeMillis() / 1000.0, timestamp + 0.001);
        if (index >= queue.size()) index = queue.size() - 1;
        if (queue.isEmpty()) {
            index = -1;
            setMode("stop");
        } else if (index < 0) index = 0;
    }

    void setShuffle(int s) {
        shuffle = s;
        if (s > 0 && queue.size() > 1) {
            Library.Track c = current();
            Collections.shuffle(queue);
            if (c != null) {
                queue.remove(c);
                queue.add(0, c);
                index = 0;
            }
            touch();
        }
    }

    void setSleep(int seconds) {
        sleep = seconds;
        sleepAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    void setPower(boolean on) {
        power = on;
        if (!on) {
            if ("play".equals(mode)) setMode("pause");
            setSleep(0);
        }
    }

    /** Called about twice a second: ends tracks and sleep; true when the state changed. */
    boolean tick() {
        if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) {
            setPower(false);
            return true;
        }
        Library.Track c = current();
        if (!"play".equals(mode) || c == null || c.duration <= 0 || time() < c.duration) return false;
        if (repeat == 1) jump(index);
        else if (index + 1 < queue.size() || repeat == 2) jump(index + 1);
        else setMode("stop");
        return true;
    }
}
