/*
 * Scans an MP3 byte stream for audio frames, skipping a leading ID3v2 tag and any bytes that do
 * not form a valid header. readFrame slides a 32-bit window over the input until isFrameHeader
 * accepts it, parseHeader decodes it and readFrameData reads the body. checkNextFrame then reads
 * ahead one or two more headers to confirm the match and pushes everything back. The first
 * confirmed frame fixes headerMask, which later headers must match, and a Xing or Info frame found
 * at that point is recorded and skipped. Results are left in shared public fields, with frame and
 * header overwritten on every call.
 */
package com.garmerex.android.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** An input stream parser for MP3 audio. */
public final class Mp3Parser extends AudioParser
{

    private static final Logger LOGGER = Logger.getLogger("MP3Parser");

    /**
     * Bitrates, indexed by the layer field plus an offset for the version (-1 for version 2 and
     * 2.5, 2 for version 1), then by the bitrate index.
     */
    private static final int[][] BITRATES = {
            { -1, 8000, 16000, 24000, 32000, 40000, 48000, 56000, // V2/V2.5, L3
                    64000, 80000, 96000, 112000, 128000, 144000, 160000, -1 },
            { -1, 8000, 16000, 24000, 32000, 40000, 48000, 56000, // V2/V2.5, L2
                    64000, 80000, 96000, 112000, 128000, 144000, 160000, -1 },
            { -1, 32000, 48000, 56000, 64000, 80000, 96000, 112000, // V2/V2.5, L1
                    128000, 144000, 160000, 176000, 192000, 224000, 256000, -1 },
            { -1, 32000, 40000, 48000, 56000, 64000, 80000, 96000, // V1, L3
                    112000, 128000, 160000, 192000, 224000, 256000, 320000, -1 },
            { -1, 32000, 48000, 56000, 64000, 80000, 96000, 112000, // V1, L2
                    128000, 160000, 192000, 224000, 256000, 320000, 384000, -1 },
            { -1, 32000, 64000, 96000, 128000, 160000, 192000, 224000, // V1, L1
                    256000, 288000, 320000, 352000, 384000, 416000, 448000, -1 }, };

    /**
     * Sample rates, indexed by the version field (0: version 2.5, 1: reserved, 2: version 2,
     * 3: version 1) and the sample rate index.
     */
    private static final int[][] SAMPLE_RATES = {
            { 11025, 12000, 8000 },
            {},
            { 22050, 24000, 16000 },
            { 44100, 48000, 32000 }, };

    /**
     * Samples per frame, indexed by the version field and the layer field minus one, note
     * inverted order (the layer field is 1 for layer III).
     */
    private static final int[][] SAMPLES_PER_FRAME = {
            { 576, 1152, 384 },
            {},
            { 576, 1152, 384 },
            { 1152, 1152, 384 }, };

    /**
     * A temporary buffer for the header that may follow the current frame. Used by
     * {@link #checkNextFrame}.
     */
    private final byte[] headerBuf = new byte[4];

    /** A similar buffer for the header after that. Used by {@link #checkNextFrame}. */
    private final byte[] nextHeaderBuf = new byte[4];

    /**
     * The frame data. The first 4 bytes of it correspond to the last read frame header.
     */
    public final byte[] frame = new byte[2881];

    /** This is where the next frame is read in by {@link #checkNextFrame()}. */
    private final byte[] nextFrame = new byte[2881];

    /** The frame header of the frame got to last, in the form of separate fields. */
    public final FrameHeader header = new FrameHeader();

    /**
     * A second instance of frame header, for the frame that follows the current one.
     */
    private final FrameHeader candidate = new FrameHeader();

    /** The raw ID3v2 data. */
    public byte[] id3v2Tag = null;

    /** The raw ID3v1 data. */
    public byte[] id3v1Tag = null;

    /** Size of the first sound frame, including the header. */
    public int firstFrameSize = 0;

    /** Current track time, in microseconds. */
    private long currentTime = 0;

    /** The current frame start, in microseconds. */
    private long frameStartTime = 0;

    /** The current frame length in samples. */
    private int frameSamples = 0;

    /**
     * The raw Xing or Info data following its flags, if it was found. Otherwise, null.
     */
    public byte[] xingData = null;

    /**
     * The input stream, buffered, with room to push back two frames.
     */
    private final PushbackInputStream input;

    /**
     * Tells whether the next frame we will get will be the first audio frame. Starts with true,
     * cleared once the first frame has been found.
     */
    private boolean firstFrame = true;

    /**
     * The sync, version and sample rate bits of the first frame header; later frame headers
     * must match them.
     */
    private int headerMask;

    /** The stream constructor reads the ID3V2 header and tries to read the first frame. */
    public Mp3Parser(final InputStream inputStream) throws IOException {
        // Pushback capacity is twice the frame buffer size, 2 × 2881 = 5762. checkNextFrame can
        // leave 4 + 2877 + 4 = 2885 bytes pushed back, and readFrame then pushes up to 2877 bytes
        // of a rejected frame on top, 5762 in all. 2881 is the largest frameSize the tables allow:
        // version 2.5 layer II at 160000 bps and 8000 Hz with padding gives 1152 / 8 × 160000 /
        // 8000 + 1 = 2881.
        input = new PushbackInputStream(new BufferedInputStream(inputStream), 5762);
        // Must run before the first readFrame so that a tag's bytes are consumed rather than
        // scanned for headers. A stream shorter than 10 bytes makes this throw EOFException.
        readId3v2();

        firstFrameSize = readFrame();
        // readFrame reports end of stream as -1, so a stream with no confirmed frame fails
        // construction here.
        if (firstFrameSize < 0) {
            throw new IOException("No MP3 data found in stream");
        }
    }

    /** Interprets a 4-byte value as a sync safe number. */
    private static int decodeSyncSafe(final int syncSafe) {
        // Each pass shifts the result right by one and ORs in the next 7-bit group, so the top
        // group ends up shifted three places, the next two and so on, closing the gaps left by the
        // zero high bits. Example: 0x00000201 gives 0x200 after the third pass and 0x100 | 0x01 =
        // 257 after the fourth, which is 2 × 128 + 1. The loop stops once the mask shifts down to
        // zero.
        int ret = 0;
        int mask = 0x7f000000;
        while (mask > 0) {
            ret = ret >>> 1;
            ret = ret | (syncSafe & mask);
            mask = mask >>> 8;
        }
        return ret;
    }

    /**
     * Reads frame data immediately after the header, except for decoding the actual data. It is
     * separated out because it is needed to check if the next frame starts just after the end of
     * the last one.
     *
     * @param input The input from which to read
     * @param buf   A buffer where the data should be stored.
     * @param hdr   The frame header that has been read.
     * @return The size of the frame data following the header
     */
    private static int readFrameData(final PushbackInputStream input, final byte[] buf,
                                     final FrameHeader hdr) throws IOException {
        // Starts at 4 because buf[0..3] is reserved for the header, whose bytes were already
        // consumed. frameSize counts the header, so frameSize - 4 body bytes are read.
        int n = 4;
        try {
            while (n < hdr.frameSize) {
                final int r = input.read(buf, n, hdr.frameSize - n);
                if (r < 0) {
                    throw new EOFException();
                }

                n += r;
            }
        } catch (final EOFException ee) {
            throw ee;
        } catch (final IOException ie) {
            // On any other read error the body bytes already read are pushed back before
            // rethrowing, leaving the stream at the start of the body.
            input.unread(buf, 4, n - 4);
            throw ie;
        }
        return n - 4;
    }

    /** Parses a MP3 frame header and fills a {@link FrameHeader} with the parsed values. */
    private static void parseHeader(final int headerWord, final FrameHeader hdr) {
        final int bitrateIndex = (headerWord & 0xf000) >>> 12;
        final int sampleRateIndex = (headerWord & 0x0c00) >>> 10;
        hdr.version = (headerWord & 0x180000) >>> 19;
        hdr.layer = (headerWord & 0x060000) >>> 17;
        hdr.padding = (headerWord & 0x000200) >>> 9;
        hdr.channelMode = (headerWord & 0x0000c0) >>> 6;
        // Version field 3 (version 1) selects rows 3 to 5 of BITRATES and any other version
        // selects rows 0 to 2, for layer field values 1 to 3. The lookups rely on isFrameHeader
        // having rejected layer 0, version field 1 (an empty SAMPLE_RATES row) and sample rate
        // index 3.
        final int versionOffset = hdr.version == 3 ? 2 : -1;
        hdr.bitrate = BITRATES[versionOffset + hdr.layer][bitrateIndex];
        hdr.sampleRate = SAMPLE_RATES[hdr.version][sampleRateIndex];
        hdr.samplesPerFrame = SAMPLES_PER_FRAME[hdr.version][hdr.layer - 1];
        if (hdr.layer == 3) {
            // Layer field 3 is layer I, whose size is counted in 4-byte slots: 12 × bitrate /
            // sampleRate plus the padding slot, then multiplied by 4 by the shift. Example:
            // version 1 at 128000 bps and 44100 Hz gives 1536000 / 44100 = 34 slots, so 136 bytes.
            hdr.frameSize = hdr.bitrate * 12 / hdr.sampleRate + hdr.padding;
            hdr.frameSize = hdr.frameSize << 2;
        } else {
            // Example for version 1, layer field 1 (layer III), bitrate index 9 and sample rate
            // index 0: the tables give 128000 bps, 44100 Hz and 1152 samples, so 1152 / 8 × 128000
            // / 44100 = 417 bytes, or 418 with padding.
            hdr.frameSize = hdr.samplesPerFrame / 8 * hdr.bitrate / hdr.sampleRate + hdr.padding;
        }
    }

    /** Tells whether a number could be an MP3 frame header. */
    private boolean isFrameHeader(final int headerWord) {
        // first let's just check if we have the right frame header mask
        boolean valid;
        // Until a frame is confirmed only the 11 sync bits are required. After that, the sync,
        // version and sample rate bits must equal headerMask, so headers with a different version
        // or sample rate are rejected. checkNextFrame uses this same test for its lookahead
        // headers.
        if (firstFrame) {
            // in the first frame, only the sync bits are checked
            valid = (headerWord & 0xffe00000) == 0xffe00000;
        } else {
            // otherwise, we compare the mask with the one we expect
            valid = (headerWord & 0xfff80c00) == headerMask;
        }

        // next, we check that the version ID is not reserved [01]
        if (valid && (headerWord & 0x180000) >>> 19 != 1) {
            valid = true;
        } else {
            valid = false;
        }

        // then check that layer is not reserved [00] either
        if (valid && (headerWord & 0x060000) >>> 17 != 0) {
            valid = true;
        } else {
            valid = false;
        }

        // then check that bitrate [1111] isn't reserved either
        if (valid && (headerWord & 0xf000) >>> 12 != 15) {
            valid = true;
        } else {
            valid = false;
        }

        // and finally sample rate [11] is not reserved
        if (valid && (headerWord & 0xc00) >>> 10 != 3) {
            valid = true;
        } else {
            valid = false;
        }

        // Each check is ANDed with the previous result, so a single reserved field rejects the
        // word. The rejected values are exactly those that parseHeader's tables cannot map to a
        // usable entry.
        return valid;
    }

    /**
     * Reads a possible ID3v2 header. It applies to all versions of the standard. post: id3v2Tag
     * contains the ID3v2 tag if one was found; otherwise the bytes read are pushed back.
     */
    private void readId3v2() throws IOException {
        final byte[] id3Header = new byte[10];
        int r = 0;
        int offs = 0;

        try {
            do {
                // Loops because read may return fewer bytes than asked. Hitting end of stream
                // before all 10 bytes is thrown as EOFException, logged and rethrown.
                r = input.read(id3Header, offs, 10 - offs);
                if (r < 0) {
                    throw new EOFException();
                }

                offs += r;
            } while (offs < 10);
        } catch (final IOException ie) {
            LOGGER.log(Level.SEVERE, "ID3V2 read header", ie);
            throw ie;
        }
        try {
            // Matches the ASCII "ID3" marker, rejects 0xff in either version byte, and requires
            // the high bit clear in all four size bytes, as a sync-safe size needs.
            if (id3Header[0] == 0x49
                    && id3Header[1] == 0x44
                    && id3Header[2] == 0x33
                    && (id3Header[3] & 0xff) != 0xff
                    && (id3Header[4] & 0xff) != 0xff
                    && (id3Header[6] & 0x80) == 0
                    && (id3Header[7] & 0x80) == 0
                    && (id3Header[8] & 0x80) == 0
                    && (id3Header[9] & 0x80) == 0) {
                // we have an ID3V2 header.
                // byte 5 holds the flags, bytes 6 to 9 the size
                final boolean xh = (id3Header[5] & 0x10) >>> 4 == 1;
                // The size bytes are signed, but their high bits were checked clear above, so each
                // one shifts in as a non-negative 7-bit value.
                final int headerSize = id3Header[6] << 24 | id3Header[7] << 16
                        | id3Header[8] << 8 | id3Header[9];
                // only 28 of the 32 bits are used;
                // this gives a sync-safe number that we need to decode
                final int headerSize1 = decodeSyncSafe(headerSize);
                // the flag adds another 10 bytes to the tag
                final int frameSize = headerSize1 + (xh ? 10 : 0);
                // the tag grows with the bytes actually read rather than the declared size
                final ByteArrayOutputStream tag = new ByteArrayOutputStream();
                // The 10 header bytes are kept at the start of id3v2Tag, so its length is 10 plus
                // the bytes read after them.
                tag.write(id3Header, 0, 10);
                final byte[] chunk = new byte[8192];
                offs = 0;
                r = 0;
                do {
                    // Each pass reads at most the remaining declared bytes. A declared size of 0
                    // makes read return 0, so the loop ends after one pass.
                    r = input.read(chunk, 0, Math.min(chunk.length, frameSize - offs));
                    if (r < 0) {
                        throw new EOFException();
                    }

                    tag.write(chunk, 0, r);
                    offs += r;
                } while (offs < frameSize);
                id3v2Tag = tag.toByteArray();
            } else {
                // When no tag is found, all 10 bytes go back so frame scanning starts at the first
                // byte of the stream.
                input.unread(id3Header, 0, 10);
            }
        } catch (final IOException ie) {
            LOGGER.log(Level.SEVERE, "ID3V2 check", ie);
            throw ie;
        }
    }

    /**
     * Checks that another frame follows the one we just received. Doing so requires reading
     * whatever comes next, which is pushed back afterwards. Returns true if another frame was
     * found after the current one, or the stream ends right after it. Returns false if we hit
     * some unexpected data, such as a possible ID3v1 tag.
     */
    private boolean checkNextFrame() throws IOException {
        // Next, we read another header to check that we actually have a valid
        // header.
        // - read as far as we can, up to four bytes
        int r = 0;
        int offs = 0;

        do {
            r = input.read(headerBuf, offs, 4 - offs);
            if (r < 0) {
                break;
            }

            offs += r;
        } while (offs < 4);

        // Nothing left after the current frame counts as confirmation, so the last frame of a
        // stream is accepted.
        if (offs == 0) {
            return true;
        }

        try {
            // A partial header of 1 to 3 bytes skips both branches and yields false after the
            // pushback in the outer finally.
            if (offs == 4) {
                int nextFrameHeader = (headerBuf[0] << 24) & 0xff000000 | (headerBuf[1] << 16)
                        & 0xff0000 | (headerBuf[2] << 8) & 0xff00 | (headerBuf[3]) & 0xff;
                if (isFrameHeader(nextFrameHeader)) {
                    // pick apart the frame header
                    parseHeader(nextFrameHeader, candidate);
                    // read the frame data into nextFrame.
                    final int dataSize = readFrameData(input, nextFrame, candidate);
                    // The header after the candidate is read too, so confirmation needs a valid
                    // candidate plus either a third valid header or end of stream right after the
                    // candidate.
                    try {
                        int nextOffs = 0;
                        do {
                            r = input.read(nextHeaderBuf, nextOffs, 4 - nextOffs);
                            if (r < 0) {
                                break;
                            }
                            nextOffs += r;
                        } while (nextOffs < 4);
                        if (nextOffs == 0) {
                            return true;
                        } else if (nextOffs == 4) {
                            try {
                                nextFrameHeader = (nextHeaderBuf[0] << 24) & 0xff000000
                                        | (nextHeaderBuf[1] << 16) & 0xff0000
                                        | (nextHeaderBuf[2] << 8) & 0xff00
                                        | (nextHeaderBuf[3]) & 0xff;
                                return isFrameHeader(nextFrameHeader);
                            } finally {
                                input.unread(nextHeaderBuf, 0, nextOffs);
                            }
                        } else {
                            // A partial third header of 1 to 3 bytes is pushed back and the method
                            // falls through to false.
                            input.unread(nextHeaderBuf, 0, nextOffs);
                        }
                    } finally {
                        // Runs after the third-header pushback above, because pushback is last in,
                        // first out. The order is third header, then this body, then headerBuf in
                        // the outer finally, which leaves the stream exactly as it was before the
                        // call.
                        input.unread(nextFrame, 4, dataSize);
                    }
                } else if ((nextFrameHeader & 0xffffff00) == 0x54414700) {
                    // if "TAG" detected, read in 128 bytes
                    id3v1Tag = new byte[128];
                    // The four bytes already read are copied in, the last one taken from headerBuf
                    // since only the first three are fixed. The remaining 124 bytes are read next.
                    id3v1Tag[0] = 0x54;
                    id3v1Tag[1] = 0x41;
                    id3v1Tag[2] = 0x47;
                    id3v1Tag[3] = headerBuf[3];
                    int tagOffs = 0;
                    try {
                        do {
                            // If fewer than 124 bytes remain, the end of id3v1Tag stays
                            // zero-filled. Only the bytes actually read are pushed back, and
                            // headerBuf is then pushed in front of them.
                            r = input.read(id3v1Tag, 4 + tagOffs, 128 - 4 - tagOffs);
                            if (r < 0) {
                                break;
                            }
                            tagOffs += r;
                        } while (tagOffs < 128 - 4);
                    } finally {
                        // push the rest of the tag back as well
                        input.unread(id3v1Tag, 4, tagOffs);
                    }
                }
            }
        } finally {
            input.unread(headerBuf, 0, offs);
        }

        return false;
    }

    /**
     * Reads the next frame and returns its size. Returns -1 if no further frame was found;
     * other read errors are thrown.
     */
    public int readFrame() throws IOException {
        int n, headerWord;
        boolean goodFrame = false;
        // set when the first frame found is a Xing or Info frame, which is skipped
        boolean xingFrame;

        try {
            do {
                // xingFrame is reset on every pass, and only a pass that confirms the first frame
                // can set it. So at most one Xing or Info frame is skipped, and the loop repeats
                // until a confirmed frame that is not one.
                xingFrame = false;
                // first three bytes can be read easily
                n = input.read();
                if (n < 0) {
                    throw new EOFException();
                }

                // The first three bytes fill bits 23 to 0. Each pass of the inner loop shifts them
                // up and adds one more byte, so headerWord always holds the last four bytes read.
                // The scan moves forward one byte at a time until isFrameHeader accepts the word.
                headerWord = 0;
                headerWord |= n << 16 & 0xff0000;
                n = input.read();
                if (n < 0) {
                    throw new EOFException();
                }

                headerWord |= n << 8 & 0xff00;
                n = input.read();
                if (n < 0) {
                    throw new EOFException();
                }

                headerWord |= n & 0xff;
                do {
                    headerWord = headerWord << 8;
                    n = input.read();
                    if (n < 0) {
                        throw new EOFException();
                    }

                    headerWord |= n & 0xff;
                } while (!isFrameHeader(headerWord));
                // pick apart the frame header
                parseHeader(headerWord, header);
                // read the frame data into frame.
                n = readFrameData(input, frame, header);
                goodFrame = checkNextFrame();
                // A rejected frame's body goes back, but its four header bytes stay consumed, so
                // the scan restarts at the byte after them.
                if (!goodFrame) {
                    // not the right kind of frame, put
                    // it back
                    input.unread(frame, 4, n);
                }
                // also if this was the first frame found, let's
                // record
                // the frame header mask and look for Xing/Info in
                // the side info

                if (goodFrame && firstFrame) {
                    // headerMask and firstFrame change only here, once, from the first confirmed
                    // frame. From then on isFrameHeader compares every header against that mask.
                    firstFrame = false;
                    headerMask = headerWord & 0xfff80c00;
                    // the Xing / Info tag follows the side info

                    final int offset = 4 + getSideInfoSize();

                    // The tag sits right after the 4-byte header and the side info. For version 1
                    // stereo layer III that is 4 + 32 = 36; for any other layer it is offset 4.
                    // The bytes are decoded with the platform default charset.
                    final String xingTag = new String(frame, offset, 4);
                    xingFrame = "Xing".equals(xingTag) || "Info".equals(xingTag);
                    if (xingFrame) {
                        // Xing frame was detected.
                        int xingDataLen = 0;
                        byte xingDataFlags = 0;
                        final byte[] xingData;
                        // Flags come from the last byte of the 4-byte field after the tag, and the
                        // data starts at offset + 8. With all four flags set, 4 + 4 + 100 + 4 =
                        // 112 bytes are copied.
                        xingDataFlags = frame[offset + 7];
                        xingDataLen += (xingDataFlags & 1) > 0 ? 4 : 0; // number of frames
                        xingDataLen += (xingDataFlags & 2) > 0 ? 4 : 0; // file size
                        xingDataLen += (xingDataFlags & 4) > 0 ? 100 : 0; // table of contents
                        xingDataLen += (xingDataFlags & 8) > 0 ? 4 : 0; // quality indicator
                        // With no flags set, the field xingData stays null even though this frame
                        // is still skipped.
                        if (xingDataLen > 0) {
                            xingData = this.xingData = new byte[xingDataLen];
                            System.arraycopy(frame, offset + 8, xingData, 0, xingDataLen);
                        }
                    }
                }

            } while (!goodFrame || xingFrame);
        } catch (final EOFException ee) {
            // End of stream anywhere in the search, whether during the header scan, the body read
            // or the lookahead, ends it with -1.
            return -1;
        }

        // Update the start time and sample count now that we know we have a
        // good frame
        frameStartTime = currentTime;
        frameSamples = header.samplesPerFrame;
        // Frame duration is rounded to whole microseconds: 1152 samples at 44100 Hz gives 1152 ×
        // 1000000 / 44100 ≈ 26122.4, so 26122 is added.
        currentTime += Math.round((frameSamples) * 1000000f / header.sampleRate);

        // ok, we are good.
        // to simplify processing, we copy the frame header to 0..3
        frame[0] = (byte) (headerWord >>> 24 & 0xff);
        // readFrameData fills from index 4, so the header bytes are written into frame[0..3] here,
        // after the loop, from the final headerWord.
        frame[1] = (byte) (headerWord >>> 16 & 0xff);
        frame[2] = (byte) (headerWord >>> 8 & 0xff);
        frame[3] = (byte) (headerWord & 0xff);
        // The returned size includes the 4 header bytes. Bytes in frame past this size are left
        // over from earlier, larger frames.
        return header.frameSize;
    }

    /**
     * Contains information from the most recently read frame header, used by {@link Mp3Parser} to
     * record the header data.
     */
    public static final class FrameHeader
    {

        /**
         * Raw field values as decoded by parseHeader, not the layer or version numbers themselves:
         * layer 1 means layer III and version 3 means version 1.
         */
        int version, layer, padding, channelMode;

        public int bitrate;

        /**
         * samplesPerFrame starts at 1152 and is replaced on every parseHeader call. frameSize
         * includes the 4 header bytes.
         */
        int sampleRate, frameSize, samplesPerFrame = 1152;

        /**
         * Only Mp3Parser creates instances: one for the current frame and one for the lookahead
         * candidate.
         */
        private FrameHeader() {
        }
    }

    /**
     * Returns the calculated size of the side info section in the frame, in bytes.
     *
     * @return The size of the side info section in bytes.
     */
    public int getSideInfoSize() {
        int sideInfoSize = 0;

        // Reads the header of the frame most recently parsed into header. Only layer field 1
        // (layer III) gets a nonzero size, channel mode 3 is mono, and version field 3 is version
        // 1.
        if (header.layer == 1) {
            // sideInfoSize is associated with Layer III frames only
            if (header.channelMode > 2) {
                // mono
                if (header.version > 2) {
                    sideInfoSize = 17;
                } else {
                    sideInfoSize = 9;
                }
            } else {
                // stereo, joint stereo, and dual channel
                if (header.version > 2) {
                    sideInfoSize = 32;
                } else {
                    sideInfoSize = 17;
                }
            }
        }

        return sideInfoSize;
    }

}
