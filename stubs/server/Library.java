// Stand-in for the music server, written for this project: the library of the stand-in, scanned
// from the tagged MP3 files in a folder (stubs/server/music; tags read with mp3agic), plus the
// server's own lists (saved playlists, favorites, ratings) and streams added to a queue by URL.
package server;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Library {

    public static final class Track {
        public int id, year, tracknum, albumId, artistId, genreId, bitrate, samplerate;
        public String title, artist, album, genre;
        /** 0 for a stream, whose length is not known. */
        public double duration;
        /** null for a stream, which has its url instead. */
        public File file;
        public String url;
        byte[] art;
        long added;

        /** The value of an id filter (album_id, artist_id, genre_id, year, track_id) for this track. */
        int get(String key) {
            switch (key) {
                case "album_id": return albumId;
                case "artist_id": return artistId;
                case "genre_id": return genreId;
                case "year": return year;
                default: return id;
            }
        }
    }

    public static final class Album {
        public int id, artistId, year;
        public String name, artist;
        long added;
        final List<Track> tracks = new ArrayList<>();
    }

    /** An artist, genre, saved playlist or favorite. */
    public static final class Named {
        public final int id;
        public final String name;
        public final List<Track> tracks = new ArrayList<>();
        Named(int id, String name) { this.id = id; this.name = name; }
    }

    final File dir;
    public List<Track> tracks = new ArrayList<>();
    public List<Album> albums = new ArrayList<>();
    public List<Named> artists = new ArrayList<>(), genres = new ArrayList<>();
    /** Copy-on-write: tests read them while the server's threads change them. */
    public final List<Named> playlists = new CopyOnWriteArrayList<>(), favorites = new CopyOnWriteArrayList<>();
    public final Map<Integer, Integer> ratings = new HashMap<>();
    /** What each favorite plays, as an id parameter such as "album_id:2". */
    final Map<Integer, String> favoriteTargets = new HashMap<>();
    int nextListId = 1, streams;
    long lastScan;

    public Library(File dir) {
        this.dir = dir;
        scan();
    }

    /** Reads every *.mp3 below dir; ids follow the file order. */
    private void scan() {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        Collections.sort(files);
        List<Track> ts = new ArrayList<>();
        for (File f : files) {
            try {
                Mp3File mp3 = new Mp3File(f);
                ID3v2 tag = mp3.getId3v2Tag();
                Track t = new Track();
                t.id = ts.size() + 1;
                t.file = f;
                t.title = tag.getTitle();
                t.artist = tag.getArtist();
                t.album = tag.getAlbum();
                t.genre = tag.getGenreDescription();
                t.year = num(tag.getYear());
                t.tracknum = num(tag.getTrack());
                t.art = tag.getAlbumImage();
                // The files hold only a few silent frames; the TLEN tag (length in ms) gives the
                // playing time the players simulate.
                ID3v2FrameSet tlen = tag.getFrameSets().get("TLEN");
                byte[] d = tlen != null ? tlen.getFrames().get(0).getData() : new byte[1];
                long ms = num(new String(d, 1, d.length - 1, StandardCharsets.ISO_8859_1));
                t.duration = (ms > 0 ? ms : mp3.getLengthInMilliseconds()) / 1000.0;
                t.bitrate = mp3.getBitrate();
                t.samplerate = mp3.getSampleRate();
                t.added = f.lastModified();
                ts.add(t);
            } catch (Exception e) {
                System.out.println("music server: skipped " + f + " (needs an ID3v2 tag): " + e);
            }
        }
        artists = index(ts, true);
        genres = index(ts, false);
        List<Album> as = new ArrayList<>();
        for (Track t : ts) {
            t.artistId = find(artists, t.artist).id;
            t.genreId = find(genres, t.genre).id;
            Album a = null;
            for (Album x : as) if (x.name.equals(t.album) && x.artist.equals(t.artist)) a = x;
            if (a == null) {
                as.add(a = new Album());
                a.id = as.size();
                a.name = t.album;
                a.artist = t.artist;
                a.artistId = t.artistId;
                a.year = t.year;
            }
            a.tracks.add(t);
            a.added = Math.max(a.added, t.added);
            t.albumId = a.id;
        }
        for (Album a : as) a.tracks.sort(Comparator.comparingInt(t -> t.tracknum));
        tracks = ts;
        albums = as;
        lastScan = System.currentTimeMillis() / 1000;
    }

    private static void collect(File d, List<File> out) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().toLowerCase().endsWith(".mp3")) out.add(f);
        }
    }

    /** Artists (or genres) by name, each with its tracks. */
    private static List<Named> index(List<Track> ts, boolean artists) {
        TreeMap<String, Named> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Track t : ts) m.computeIfAbsent(artists ? t.artist : t.genre, k -> new Named(0, k));
        List<Named> out = new ArrayList<>();
        for (Named n : m.values()) out.add(new Named(out.size() + 1, n.name));
        for (Track t : ts) find(out, artists ? t.artist : t.genre).tracks.add(t);
        return out;
    }

    static Named find(List<Named> l, String name) {
        for (Named n : l) if (n.name.equalsIgnoreCase(name)) return n;
        return null;
    }

    static Named byId(List<Named> l, int id) {
        for (Named n : l) if (n.id == id) return n;
        return null;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** A stream added to a queue by its URL: no file, no tags, no known length; ids below 0. */
    Track stream(String url, String title) {
        Track t = new Track();
        t.id = -(++streams);
        t.url = url;
        t.title = title.isEmpty() ? url : title;
        t.artist = t.album = t.genre = "";
        return t;
    }

    public Track track(int id) {
        return id >= 1 && id <= tracks.size() ? tracks.get(id - 1) : null;
    }

    public Album album(int id) {
        return id >= 1 && id <= albums.size() ? albums.get(id - 1) : null;
    }

    /** The name of what an id filter picks: ("album_id", 2) gives the name of album 2. */
    String name(String key, int id) {
        Track t = track(id);
        Album a = album(id);
        Named n = byId(key.equals("artist_id") ? artists : key.equals("genre_id") ? genres : playlists, id);
        return key.equals("track_id") && t != null ? t.title : key.equals("album_id") && a != null ? a.name
                : key.equals("year") || n == null ? String.valueOf(id) : n.name;
    }

    static boolean match(String text, String search) {
        return search == null || text.toLowerCase().contains(search.toLowerCase());
    }

    /** Whether one of the tracks passes every id filter in p (not playlist_id). */
    private static boolean any(List<Track> ts, Map<String, String> p) {
        for (Track t : ts) {
            boolean ok = true;
            for (String k : new String[]{"track_id", "album_id", "artist_id", "genre_id", "year"})
                if (p.containsKey(k) && t.get(k) != num(p.get(k))) ok = false;
            if (ok) return true;
        }
        return false;
    }

    /**
     * Tracks that pass every filter in p (track_id, album_id, artist_id, genre_id, year,
     * playlist_id, search on the title), in album and track order; a saved playlist keeps its order.
     */
    public List<Track> tracks(Map<String, String> p) {
        Named pl = p.containsKey("playlist_id") ? byId(playlists, num(p.get("playlist_id"))) : null;
        List<Track> src = new ArrayList<>(pl != null ? pl.tracks : p.containsKey("playlist_id") ? new ArrayList<>() : tracks);
        if (pl == null) src.sort(Comparator.comparingInt((Track t) -> t.albumId).thenComparingInt(t -> t.tracknum));
        src.removeIf(t -> !any(Collections.singletonList(t), p) || !match(t.title, p.get("search")));
        return src;
    }

    /** Albums by filter (search on the name); sort "new" = newest files first, "artflow" = artist, year, album. */
    public List<Album> albums(Map<String, String> p) {
        List<Album> out = new ArrayList<>();
        for (Album a : albums) if (match(a.name, p.get("search")) && any(a.tracks, p)) out.add(a);
        String sort = p.getOrDefault("sort", "album");
        Comparator<Album> byName = Comparator.comparing((Album a) -> a.name, String.CASE_INSENSITIVE_ORDER);
        if (sort.equals("new")) out.sort(Comparator.comparingLong((Album a) -> -a.added).thenComparingInt(a -> -a.id));
        else if (sort.equals("artflow"))
            out.sort(Comparator.comparing((Album a) -> a.artist, String.CASE_INSENSITIVE_ORDER).thenComparingInt(a -> a.year).thenComparing(byName));
        else out.sort(byName);
        return out;
    }

    /** Artists (or genres) with a track that passes the filters of p, search on the name. */
    public List<Named> named(List<Named> l, Map<String, String> p) {
        List<Named> out = new ArrayList<>();
        for (Named n : l) if (match(n.name, p.get("search")) && any(n.tracks, p)) out.add(n);
        return out;
    }

    public List<Integer> years() {
        TreeSet<Integer> ys = new TreeSet<>(Collections.reverseOrder());
        for (Track t : tracks) if (t.year > 0) ys.add(t.year);
        return new ArrayList<>(ys);
    }

    /** The cover of a track: its own picture, else one from its album. */
    byte[] art(Track t) {
        for (Track o : album(t.albumId).tracks) if (t.art == null && o.art != null) return o.art;
        return t.art;
    }

    /** The fields of a track that a tags string asks for (id and title always). */
    Map<String, Object> fields(Track t, String tags) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("title", t.title);
        for (char c : tags.toCharArray()) {
            switch (c) {
                case 'a': m.put("artist", t.artist); break;
                case 'A': m.put("trackartist", t.artist); break;
                case 'l': m.put("album", t.album); break;
                case 'c': m.put("coverid", String.valueOf(t.id)); break;
                case 'd': if (t.duration > 0) m.put("duration", t.duration); break;
                case 'g': m.put("genre", t.genre); break;
                case 'o': m.put("type", "mp3"); break;
                case 'r': m.put("bitrate", t.bitrate + "kbps"); break;
                case 'T': m.put("samplerate", t.samplerate); break;
                case 't': m.put("tracknum", t.tracknum); break;
                case 'y': m.put("year", t.year); break;
                case 'u': m.put("url", t.file == null ? t.url : "file://" + t.file.getAbsoluteFile().toURI().getPath()); break;
                case 'x': m.put("remote", t.file == null ? 1 : 0); break;
                case 'C': m.put("compilation", 0); break;
            }
        }
        return m;
    }
}
