/*
 * Tests the download helpers on files built byte by byte. writeXingHeader must put a Xing or Info
 * frame before the audio, do it only once, and leave a file it cannot handle unchanged. writeTags
 * fills only missing ID3 tags, and DownloadDatabase refuses a second queued download of the same
 * URL. frame(), file(), concat() and xing() build the input files and the exact bytes expected
 * after a rewrite.
 */
package com.garmerex.android.squeezectrl.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules downloads rest on: duplicates, the Xing rewrite and its failure, the tag mapping. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** MPEG-1 Layer III, 44.1 kHz, stereo (32 bytes of side info), at 128 or 160 kbit/s: 417 or 522 bytes. */
    private static byte[] frame(boolean fast) {
        // Only the 4-byte header is set; the rest of the frame stays zero.
        byte[] f = new byte[fast ? 522 : 417];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB;
        f[2] = (byte) (fast ? 0xA0 : 0x90);
        return f;
    }

    private static File file(File dir, byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        // The file is always named song.mp3, so each file needs its own folder.
        File f = new File(dir, "song.mp3");
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    /** The Xing frame the rewrite puts first: the first frame's header, then after the side info its name and counts. */
    private static byte[] xing(byte[] first, String name, int frames, int bytes) {
        // The Xing frame is as long as the first audio frame; its header is copied from that
        // frame, and the 32 bytes of side info stay zero.
        ByteBuffer x = ByteBuffer.allocate(first.length);
        x.put(first, 0, 4).position(4 + 32);
        // After the name come the flags 3, marking the frame count and byte count as present in
        // the Xing layout, then both counts as big-endian ints; the rest stays zero.
        x.put(name.getBytes()).putInt(3).putInt(frames).putInt(bytes);
        return x.array();
    }

    @Test
    public void theXingRewriteCountsTheFramesAndTheStreamAndIsDoneOnce() throws Exception {
        byte[] id3v2 = new byte[30];
        // An ID3v2.4 header whose size field says 20 gives a 30-byte tag, which the rewrite must
        // step over and keep in front.
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 20}, 0, id3v2, 0, 10);
        byte[] a = frame(false), b = frame(true);
        File constant = file(folder.newFolder(), id3v2, a, a, a, a);
        DownloadHelper.writeXingHeader(constant);
        // Equal frames give an Info frame; its frame count of 4 leaves itself out, but its byte
        // count 5 × 417 includes itself and not the ID3 tag.
        assertArrayEquals(concat(id3v2, xing(a, "Info", 4, 5 * 417), a, a, a, a), Files.readAllBytes(constant.toPath()));
        // a second rewrite finds the header there and leaves the file
        DownloadHelper.writeXingHeader(constant);
        assertArrayEquals(concat(id3v2, xing(a, "Info", 4, 5 * 417), a, a, a, a), Files.readAllBytes(constant.toPath()));

        // Mixed bitrates give a Xing frame; its byte count is 417 (itself) + 417 + 522 + 417.
        File variable = file(folder.newFolder(), a, b, a);
        DownloadHelper.writeXingHeader(variable);
        assertArrayEquals(concat(xing(a, "Xing", 3, 2 * 417 + 522 + 417), a, b, a), Files.readAllBytes(variable.toPath()));
    }

    @Test
    public void aFailedRewriteLeavesTheFileAsItWas() throws Exception {
        // MPEG-2 Layer III at 8 kbit/s, 24 kHz, stereo: 24-byte frames, too small for the Xing data after 17 bytes of side info
        byte[] tiny = new byte[24];
        tiny[0] = (byte) 0xFF;
        tiny[1] = (byte) 0xF3;
        tiny[2] = 0x14;
        File dir = folder.newFolder();
        File song = file(dir, tiny, tiny, tiny, tiny);
        byte[] before = Files.readAllBytes(song.toPath());
        DownloadHelper.writeXingHeader(song);
        // The bytes are unchanged, and nothing else, such as a temporary file, is left in the
        // folder.
        assertArrayEquals(before, Files.readAllBytes(song.toPath()));
        assertEquals(Arrays.asList("song.mp3"), Arrays.asList(dir.list()));
        // no MPEG audio at all
        File text = file(folder.newFolder(), "<html>not found</html>".getBytes());
        DownloadHelper.writeXingHeader(text);
        assertEquals("<html>not found</html>", new String(Files.readAllBytes(text.toPath())));
    }

    @Test
    public void theTagsTheFileLacksAreWrittenAndTheOthersKept() throws Exception {
        byte[] a = frame(false);
        File song = file(folder.newFolder(), a, a, a, a, a, a);
        Id3Tags writer = new Id3Tags();
        DownloadItem item = new DownloadItem("song.mp3", "Padding Bit", "The Quiet Frames", "Null Samples", "Synthwave",
                215.6f, "http://host/music/3/cover.jpg", "mp3", "http://host/music/3/download", "/music", null);
        // a song without a picture asks for its cover
        assertTrue(DownloadHelper.writeTags(writer, item, song));
        ID3v2 tag = new Mp3File(song).getId3v2Tag();
        assertEquals("Padding Bit|The Quiet Frames|Null Samples|Synthwave", tag.getTitle() + "|" + tag.getArtist() + "|"
                + tag.getAlbum() + "|" + tag.getGenreDescription());
        // 215.6 seconds is stored rounded to 216.
        assertEquals(216L, Id3Tags.read(song).tags.get("duration_seconds"));

        DownloadItem other = new DownloadItem("song.mp3", "Other", "Someone", "Elsewhere", "Jazz", 100f, null, "mp3",
                "http://host/music/4/download", "/music", null);
        // The file already has every tag, so nothing is overwritten; the call returns false for
        // this item, which also has no cover URL.
        assertFalse(DownloadHelper.writeTags(writer, other, song));
        tag = new Mp3File(song).getId3v2Tag();
        assertEquals("Padding Bit|The Quiet Frames|Null Samples|Synthwave", tag.getTitle() + "|" + tag.getArtist() + "|"
                + tag.getAlbum() + "|" + tag.getGenreDescription());
        assertEquals(216L, Id3Tags.read(song).tags.get("duration_seconds"));
    }

    @Test
    public void aSongIsADuplicateWhileItsUrlIsQueued() {
        DownloadDatabase database = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());
        DownloadItem song = new DownloadItem("a.mp3", "Same", "A", "B", null, 1, null, "mp3", "http://host/music/1/download", "/m", null);
        assertTrue(database.addDownload(song));
        // Ticket 1 on the first add relies on the database being empty when the test starts.
        assertEquals(1, song.ticket);
        DownloadItem again = new DownloadItem("b.mp3", "Other", "A", "B", null, 1, null, "mp3", "http://host/music/1/download", "/m", null);
        // It has the same URL as the queued song, so it is refused and keeps ticket -1 even though
        // its title and file name differ.
        assertFalse(database.addDownload(again));
        assertEquals(-1, again.ticket);
        // the same title from another url is another song
        DownloadItem namesake = new DownloadItem("a.mp3", "Same", "A", "B", null, 1, null, "mp3", "http://host/music/2/download", "/m", null);
        assertTrue(database.addDownload(namesake));
        // once its row is gone, the song can be queued again
        database.openDatabase().delete("downloads", "_id = ?", new String[]{"1"});
        database.close();
        assertTrue(database.addDownload(again));
    }
}
