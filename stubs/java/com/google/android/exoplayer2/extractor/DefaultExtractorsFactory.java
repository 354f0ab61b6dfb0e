/*
 * Stand-in for ExoPlayer's extractors factory (DefaultExtractorsFactory).
 * It decodes nothing: it finds an MP4 file's movie header and reads the duration from it.
 */
package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultExtractorsFactory {
    /** The duration in ms of an MP4 file (moov/mvhd). */
    public long durationMs(byte[] file) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(file);
        int end = file.length;
        while (data.position() + 8 <= end) {
            int start = data.position();
            long size = data.getInt() & 0xffffffffL;
            String type = new String(file, start + 4, 4, "US-ASCII");
            data.position(start + 8);
            if (type.equals("moov")) {
                end = (int) Math.min(end, start + size);
                continue;
            }
            if (type.equals("mvhd")) {
                int version = data.get();
                data.position(data.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = data.getInt() & 0xffffffffL;
                long duration = version == 1 ? data.getLong() : data.getInt() & 0xffffffffL;
                return duration * 1000 / Math.max(1, timescale);
            }
            if (size < 8) {
                break;
            }
            data.position((int) Math.min(end, start + size));
        }
        throw new IOException("no MP4 movie header");
    }
}
