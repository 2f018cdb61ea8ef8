/*
 * Builds MP3 streams in memory from zero-filled frames behind a header, with ID3 tags, a Xing
 * frame, junk and damage around them. Each test checks what Mp3Parser finds on construction and
 * how many frames readFrame then returns.
 */
package com.garmerex.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Mp3ParserTest {

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417-byte frames, 32 bytes of side info. */
    private static final int MPEG1_HEADER = 0xFFFB9000;

    /** MPEG-2 Layer III, 64 kbit/s, 22.05 kHz, mono: 208-byte frames, 9 bytes of side info. */
    private static final int MPEG2_MONO_HEADER = 0xFFF380C0;

    /**
     * Makes a frame of size bytes: the header big-endian in the first four bytes and zeros after;
     * with xing, the marker follows the side info at offset 4 + sideInfo.
     */
    private static byte[] frame(int header, int size, int sideInfo, boolean xing) {
        byte[] f = new byte[size];
        f[0] = (byte) (header >>> 24);
        f[1] = (byte) (header >>> 16);
        f[2] = (byte) (header >>> 8);
        f[3] = (byte) header;
        if (xing) {
            int o = 4 + sideInfo;
            System.arraycopy("Xing".getBytes(StandardCharsets.US_ASCII), 0, f, o, 4);
            f[o + 7] = 3; // frame count and byte count follow
            // 42 lands in the last frame-count byte and 0x10 in the third byte-count byte; the
            // assertions show that xingData holds the eight bytes after the flags, so they appear
            // at indexes 3 and 6.
            f[o + 11] = 42;
            f[o + 14] = 0x10;
        }
        return f;
    }

    private static int countFrames(Mp3Parser parser, int size) throws IOException {
        // Starts at 1, so the result is one more than the number of sizes readFrame returns; each
        // returned size must equal size.
        int n = 1;
        int r;
        while ((r = parser.readFrame()) > 0) {
            assertEquals(size, r);
            n++;
        }
        return n;
    }

    @Test
    public void readsTagsXingAndFrames() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        byte[] id3v2 = new byte[10 + 200];
        // The size bytes hold 7 bits each: 1 and 0x48 give 128 + 72 = 200, the body length after
        // the 10-byte header.
        System.arraycopy(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0x48 }, 0, id3v2, 0, 10); // 200, sync safe
        id3v2[10] = 'T';
        s.write(id3v2);
        s.write(frame(MPEG1_HEADER, 417, 32, true));
        for (int i = 0; i < 6; i++) {
            s.write(frame(MPEG1_HEADER, 417, 32, false));
        }
        byte[] id3v1 = new byte[128];
        System.arraycopy("TAGTitle".getBytes(StandardCharsets.US_ASCII), 0, id3v1, 0, 8);
        s.write(id3v1);

        Mp3Parser parser = new Mp3Parser(new ByteArrayInputStream(s.toByteArray()));
        // The whole ID3v2 tag, header included, is kept as read.
        assertArrayEquals(id3v2, parser.id3v2Tag);
        assertEquals(417, parser.firstFrameSize);
        assertEquals(128000, parser.header.bitrate);
        assertArrayEquals(new byte[] { 0, 0, 0, 42, 0, 0, 0x10, 0 }, parser.xingData);
        // the Xing frame is skipped; a frame counts once the next two headers confirm it, which the
        // last two frames before the ID3v1 tag lack
        assertEquals(4, countFrames(parser, 417));
        assertArrayEquals(id3v1, parser.id3v1Tag);
    }

    @Test
    public void findsXingAfterMpeg2MonoSideInfo() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(frame(MPEG2_MONO_HEADER, 208, 9, true));
        for (int i = 0; i < 3; i++) {
            s.write(frame(MPEG2_MONO_HEADER, 208, 9, false));
        }
        Mp3Parser parser = new Mp3Parser(new ByteArrayInputStream(s.toByteArray()));
        assertNull(parser.id3v2Tag);
        assertEquals(208, parser.firstFrameSize);
        // The side info size depends on the MPEG version and channel mode: 9 here, against 32 in
        // the MPEG-1 stereo stream.
        assertEquals(9, parser.getSideInfoSize());
        assertEquals(42, parser.xingData[3]);
        assertEquals(3, countFrames(parser, 208));
    }

    @Test
    public void resyncsOverDamageAndTakesNoJunkForATag() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(new byte[33]); // junk before the first frame
        for (int i = 0; i < 3; i++) {
            s.write(frame(MPEG1_HEADER, 417, 32, false));
        }
        s.write(new byte[] { 0x12, 0x34, 0x56 }); // a broken frame
        for (int i = 0; i < 3; i++) {
            s.write(frame(MPEG1_HEADER, 417, 32, false));
        }
        // These trailing bytes start with 0xff like a frame header but are neither a whole frame
        // nor "TAG", and they must give no ID3v1 tag.
        s.write(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x55, 0x55 });

        Mp3Parser parser = new Mp3Parser(new ByteArrayInputStream(s.toByteArray()));
        assertEquals(417, parser.firstFrameSize);
        assertNull(parser.xingData);
        // the first frame, and the first after the damage whose next two headers confirm it
        assertEquals(2, countFrames(parser, 417));
        assertNull(parser.id3v1Tag);

        try {
            // 500 zero bytes hold no frame header, so the constructor must throw IOException.
            new Mp3Parser(new ByteArrayInputStream(new byte[500]));
            fail("a stream without frames was accepted");
        } catch (IOException expected) {
            // no MP3 data found
        }
    }
}
