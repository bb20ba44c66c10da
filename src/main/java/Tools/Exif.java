package Tools;

/**
 * Reads the orientation that a camera writes into a JPEG's EXIF block.
 */
public class Exif {

    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Returns the clockwise rotation in degrees that EXIF orientation 1, 3, 6 or 8 stands for: 0,
     * 180, 90 or 270. A JPEG without EXIF, without the orientation tag or with any other value
     * gives 0.
     */
    public static int getOrientation(byte[] jpeg) {
        // A JPEG starts with SOI (FF D8). Walk its segments up to the APP1 segment that holds
        // "Exif\0\0"; image data (SOS) or the end of the file means there is none.
        if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int offset = 2;
        int length = 0;
        while (offset + 3 < jpeg.length) {
            if ((jpeg[offset] & 0xFF) != 0xFF) {
                return 0;
            }
            int marker = jpeg[offset + 1] & 0xFF;
            // FF may repeat as padding before a marker
            if (marker == 0xFF) {
                offset++;
                continue;
            }
            offset += 2;
            // Standalone markers carry no length
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                return 0;
            }
            // The segment length counts its own two bytes
            int segmentLength = pack(jpeg, offset, 2, false);
            if (segmentLength < 2 || offset + segmentLength > jpeg.length) {
                return 0;
            }
            if (marker == 0xE1 && segmentLength >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966
                    && pack(jpeg, offset + 6, 2, false) == 0) {
                offset += 8;
                length = segmentLength - 8;
                break;
            }
            offset += segmentLength;
        }
        if (length <= 8) {
            return 0;
        }

        // The TIFF header: "II" (little-endian) or "MM" (big-endian), 42, then the offset of the
        // first IFD from the start of the header.
        int tiffStart = offset;
        int tiffEnd = offset + length;
        int byteOrder = pack(jpeg, tiffStart, 2, false);
        if (byteOrder != 0x4949 && byteOrder != 0x4D4D) {
            return 0;
        }
        boolean littleEndian = (byteOrder == 0x4949);
        if (pack(jpeg, tiffStart + 2, 2, littleEndian) != 42) {
            return 0;
        }
        int ifdOffset = pack(jpeg, tiffStart + 4, 4, littleEndian);
        if (ifdOffset < 8 || tiffStart + ifdOffset + 2 > tiffEnd) {
            return 0;
        }

        // IFD0: a count, then 12-byte entries of tag, type, count and value
        int entry = tiffStart + ifdOffset;
        int count = pack(jpeg, entry, 2, littleEndian);
        entry += 2;
        for (int i = 0; i < count && entry + 12 <= tiffEnd; i++, entry += 12) {
            if (pack(jpeg, entry, 2, littleEndian) == TAG_ORIENTATION) {
                // A SHORT value sits in the first two bytes of the value field
                int orientation = pack(jpeg, entry + 8, 2, littleEndian);
                switch (orientation) {
                    case 1:
                        return 0;
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Reads length bytes at offset as one unsigned number in the given byte order.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
}
