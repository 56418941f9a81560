/*
 * Scans a JPEG's segments for the EXIF block and keeps the SHORT and LONG entries of its first
 * directory in a tag map. readExif fills the map and getTagIntValue reads it, so a value is there
 * only after a read that found it.
 */
package com.zalnolio.camera.exif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the integer tags of a JPEG's first EXIF directory (IFD0).
 */
public class ExifReader {
    public static final int TAG_ORIENTATION = 0x0112;

    private final Map<Integer, Integer> tags = new HashMap<>();

    public void readExif(InputStream inputStream) throws IOException {
        // Tags from an earlier image never linger into this one.
        tags.clear();
        DataInputStream in = new DataInputStream(inputStream);
        if (in.readUnsignedShort() != 0xFFD8) {
            throw new IOException("not a JPEG");
        }
        while (true) {
            int marker = in.readUnsignedShort();
            // A segment's stored length counts its own two length bytes.
            int length = in.readUnsignedShort() - 2;
            byte[] segment = new byte[length];
            in.readFully(segment);
            // More than 14 bytes are needed for the 6-byte Exif header plus the 8-byte TIFF
            // header, which starts at offset 6.
            if (marker == 0xFFE1 && length > 14 && new String(segment, 0, 4, "ISO-8859-1").equals("Exif")) {
                readIfd0(segment, 6);
                return;
            }
            // Image data follows the start-of-scan marker, so no EXIF can come later and the map
            // stays empty.
            if (marker == 0xFFDA) {
                return;
            }
        }
    }

    /**
     * The tag's value, or null when the image has no such tag.
     */
    public Integer getTagIntValue(int tag) {
        return tags.get(tag);
    }

    private void readIfd0(byte[] data, int tiff) {
        boolean littleEndian = data[tiff] == 'I';
        // The directory offset counts from the TIFF header, not from the segment start.
        int ifd = tiff + read(data, tiff + 4, 4, littleEndian);
        int count = read(data, ifd, 2, littleEndian);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + 12 * i;
            int type = read(data, entry + 2, 2, littleEndian);
            // SHORT (3) and LONG (4) values stand in the entry itself
            if (type == 3 || type == 4) {
                tags.put(read(data, entry, 2, littleEndian), read(data, entry + 8, type == 3 ? 2 : 4, littleEndian));
            }
        }
    }

    private static int read(byte[] data, int offset, int size, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Bytes 0x34 0x12 give 0x1234 little-endian, where the last byte is read first, and
            // 0x3412 big-endian.
            int b = data[offset + (littleEndian ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
