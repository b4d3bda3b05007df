import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;

    static int screenHeight;
    static int centerX;

    static String lastMessage = "";
    /** Game images (159 total) */
    static Image[] images = new Image[159];

    static int cursorX3;
    static final int cellHeight = fourteenSlot + 1;
    static final int cellWidth = cellHeight + 1;
    static final int[] bitCounts = new int[36];
    static final boolean[] flags2 = new boolean[13];
    static long bits = 0;
    static final int[][] lookupTables = new int[12][0x40];
    static Image imageLoading = null;
    static Graphics currentGraphics;
    private static Player player = null;
    /** Cache for RMS record stores */
    static Hashtable cache;
    /** Shared random number generator */
    static final Random random;

    /** Palette replacement tables */
    static byte[] dataBytes;
    /** Offset of each table in dataBytes */
    static short[] dataShorts;
    public static boolean saveRecord(String storeName, byte[] data, int offset, int length) {
        boolean ok = false;
        RecordStore rs = (RecordStore) cache.get(storeName);
        try {
            if (rs == null) {
                rs = RecordStore.openRecordStore(storeName, true);
                cache.put(storeName, rs);
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, offset, length);
            } else {
                rs.addRecord(data, offset, length);
            }
            ok = true;
        } catch (Exception ex) {}

        return ok;
    }

    public static boolean deleteRecord(String storeName) {
        boolean ok = false;

        try {
            RecordStore rs;
            if ((rs = (RecordStore) cache.get(storeName)) != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {}
            }
            RecordStore.deleteRecordStore(storeName);
            ok = true;
        } catch (Exception ex) {}

        return ok;
    }

    public static byte[] loadRecord(String storeName) {
        RecordStore rs = (RecordStore) cache.get(storeName);
        byte[] result = null;

        try {
            if (rs == null) {
                rs = RecordStore.openRecordStore(storeName, false);
                cache.put(storeName, rs);
            }
            result = rs.getRecord(1);
        } catch (Exception ex) {}

        return result;
    }

    public static void closeAllStores() {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            RecordStore rs = (RecordStore) cache.get(keys.nextElement());
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    private static boolean storeExists(String name) {
        boolean exists = false;
        try {
        	RecordStore.openRecordStore(name, false).closeRecordStore();
            exists = true;
        } catch (Exception ex) {}
        return exists;
    }

    /**
     * Reads from the stream until exactly {@code len} bytes are read or the stream
     * ends. Returns total bytes read, or -1 if nothing was read.
     */
    private static int readFully(InputStream is, byte[] buf, int off, int len) {
        int totalRead = 0;
        try {
            if (is == null || buf == null || len + off > buf.length) {
                return -1;
            }
            while (totalRead < len) {
                int n = is.read(buf, off + totalRead, len - totalRead);
                if (n <= 0) {
                    break;
                }
                totalRead += n;
            }
        } catch (Exception ex) {}
        return totalRead > 0 ? totalRead : -1;
    }

    /**
     * Generates a random integer in range [0..upper) from the given generator.
     */
    private static int nextBounded(int upper, Random rng) {
        return (rng.nextInt() & 0x7FFFFFFF) % upper;
    }

    static int nextRandom(int upper) {
        return nextBounded(upper, random);
    }

    /**
     * Loads images from the packed resource file. For each of the 159 images it
     * holds a 32-bit mask, a 16-bit data size and, if the size is not 0, another
     * 32-bit mask followed by the data. Data is read when loading is forced or a
     * mask matches; an image without data of its own reuses the last data read.
     * Reports the progress while loading.
     */
    private static void loadImages(int byteCount, boolean forceAll) {
        InputStream is = lastMessage.getClass().getResourceAsStream(lastMessage);
        DataInputStream dis = new DataInputStream(is);
        byte[] buf = null;
        int actualSize = 0;
        try {
            buf = new byte[6752];
            for (int i = 0; i < 159; i++) {
                int chunkSize = dis.readInt();
                boolean shouldLoad = forceAll || (chunkSize & byteCount) != 0;
                int dataSize = dis.readUnsignedShort();
                if (dataSize != 0) {
                    int dataMask = dis.readInt();
                    if (shouldLoad || (dataMask & byteCount) != 0) {
                        actualSize = dataSize;
                        readFully(dis, buf, 0, dataSize);
                    } else {
                        dis.skipBytes(dataSize);
                    }
                }
                if (shouldLoad && images[i] == null) {
                    loadImage(i, buf, 0, actualSize);
                    updateProgress(i * 100 / 159);
                }
            }
            dis.close();
        } catch (Exception ex) {}
        updateProgress(-1);
    }

    /**
     * Searches back to the start of the group containing categoryIndex (marked
     * by '\0'), then forward through the group for a loaded image whose code
     * matches gradeIndex outside the bits of variantMask.
     */
    private static int findImage(int categoryIndex, int gradeIndex, int variantMask) {
        while ("".charAt(categoryIndex) != 0) {
            --categoryIndex;
        }
        do {
            if (images[categoryIndex] != null && ((gradeIndex ^ "".charAt(categoryIndex)) & ~variantMask) == 0) {
                return categoryIndex;
            }
            ++categoryIndex;
        } while (categoryIndex < "".length() && "".charAt(categoryIndex) != 0);
        return -1;
    }

    /**
     * Loads the palette replacement tables: a table count, then for each table
     * an entry count followed by 6-byte entries (original RGB, replacement RGB).
     * The offset where each table begins is stored in dataShorts.
     */
    private static void loadTables() {
        InputStream is = lastMessage.getClass().getResourceAsStream("");
        dataBytes = new byte[1382];
        readFully(is, dataBytes, 0, 1382);
        byte tableCount = dataBytes[0];
        short offset = 1;
        dataShorts = new short[tableCount];
        for (int i = 0; i < tableCount; i++) {
            byte entryCount = dataBytes[offset];
            dataShorts[i] = offset;
            offset += (short) (1 + entryCount * 6);
        }
    }

    /** Releases parsed table data. */
    private static void clearTables() {
        dataBytes = null;
        dataShorts = null;
    }

    /**
     * Transforms raw PNG data by flipping and palette swapping.
     * The mode parameter encodes: bit 0 = horizontal flip, bit 1 = vertical flip,
     * bit 2 = enable palette swap, bits 8+ = palette group index.
     * Processes IHDR for dimensions, PLTE for palette recolor, IDAT for flipping
     * the pixels, and rewrites the affected checksums.
     */
    private static byte[] decodeImage(byte[] png, int offset, int length, int mode) {
        if (mode == 0) {
            return png;
        }
        int pngOff = offset;
        int outOff = 0;
        if (dataBytesB == null) {
            dataBytesB = new byte[6752];
            System.arraycopy(png, pngOff, dataBytesB, 0, 8);
        }
        boolean flipH = (mode & 1) != 0;
        boolean flipV = (mode & 2) != 0;
        boolean swapColors = (mode & 4) != 0;
        int paletteGroup = mode >> 8;
        pngOff += 8;
        outOff += 8;
        int imgW = 0;
        int imgH = 0;
        byte bitDepth = 0;
        int pixX = 0;
        int mask = 0;
        int bpp = 0;
        while (pngOff < offset + length - 8) {
            if (!swapColors && !flipH && !flipV) {
                System.arraycopy(png, pngOff, dataBytesB, outOff, length - pngOff);
                break;
            }
            int blockSize = readBigEndianInt(png, pngOff, 4);
            int chunkType = readBigEndianInt(png, pngOff + 4, 4);
            System.arraycopy(png, pngOff, dataBytesB, outOff, blockSize + 12);
            if (swapColors && chunkType == 0x504c5445) {
                int tableIdx = dataShorts[paletteGroup];
                int colorCount = dataBytes[tableIdx++] & 0xFF;
                for (int i = 0; i < blockSize / 3; i++) {
                    byte r = dataBytesB[outOff + 8 + i * 3];
                    byte g = dataBytesB[outOff + 8 + i * 3 + 1];
                    byte b = dataBytesB[outOff + 8 + i * 3 + 2];
                    int match = -1;
                    for (int j = 0; j < colorCount; j++) {
                        if (r == dataBytes[tableIdx + j * 6] && g == dataBytes[tableIdx + j * 6 + 1] && b == dataBytes[tableIdx + j * 6 + 2]) {
                            match = j;
                            break;
                        }
                    }
                    int entryOff = tableIdx + 6 * match;
                    if (match != -1) {
                        System.arraycopy(dataBytes, entryOff + 3, dataBytesB, outOff + 8 + i * 3, 3);
                    }
                }
                int crc = crc32(dataBytesB, outOff + 4, blockSize + 4);
                writeBigEndianInt(dataBytesB, crc, outOff + blockSize + 8, 4);
                swapColors = false;
            } else if (flipH || flipV) {
                if (chunkType == 0x49484452) {
                    imgW = readBigEndianInt(png, pngOff + 8, 4);
                    imgH = readBigEndianInt(png, pngOff + 12, 4);
                    bitDepth = png[pngOff + 16];
                    pixX = 8 / bitDepth;
                    mask = (1 << bitDepth) - 1;
                    bpp = imgW * bitDepth / 8 + 1;
                    if (imgW * bitDepth % 8 != 0) {
                        ++bpp;
                    }
                } else if (chunkType == 0x49444154) {
                    int rowStart = outOff + 15;
                    int varA;
                    int varB;
                    if (flipH) {
                        varA = imgW / 2 + imgW % 2;
                        varB = imgH;
                    } else {
                        varA = imgW;
                        varB = imgH / 2 + imgH % 2;
                    }
                    boolean isOdd = (flipH && flipV && imgW % 2 != 0) ? true : false;
                    for (int x = 0; x < varA; x++) {
                        if (isOdd && x == varA - 1) {
                            varB /= 2;
                        }
                        for (int y = 0; y < varB; y++) {
                            if (!isOdd || x != varA - 1 || y <= imgH / 2) {
                                int byteX = y * bpp + 1 + x / pixX;
                                int bitX = x % pixX;
                                int byteY;
                                int bitY;
                                if (flipH & flipV) {
                                    byteY = (imgH - y - 1) * bpp + 1 + (imgW - x - 1) / pixX;
                                    bitY = (imgW - x - 1) % pixX;
                                } else if (flipH) {
                                    byteY = y * bpp + 1 + (imgW - x - 1) / pixX;
                                    bitY = (imgW - x - 1) % pixX;
                                } else {
                                    byteY = (imgH - y - 1) * bpp + 1 + x / pixX;
                                    bitY = x % pixX;
                                }
                                int shiftX = (pixX - bitX - 1) * bitDepth;
                                int shiftY = (pixX - bitY - 1) * bitDepth;
                                int idxX = byteX + rowStart;
                                int idxY = byteY + rowStart;
                                int pixelXVal = dataBytesB[idxX] >> shiftX & mask;
                                int pixelYVal = dataBytesB[idxY] >> shiftY & mask;
                                dataBytesB[idxX] &= ~(mask << shiftX);
                                dataBytesB[idxY] &= ~(mask << shiftY);
                                dataBytesB[idxX] |= pixelYVal << shiftX;
                                dataBytesB[idxY] |= pixelXVal << shiftY;
                            }
                        }
                    }
                    int adler = adler32(dataBytesB, rowStart, blockSize - 11);
                    writeBigEndianInt(dataBytesB, adler, outOff + blockSize + 4, 4);
                    int crc = crc32(dataBytesB, outOff + 4, blockSize + 4);
                    writeBigEndianInt(dataBytesB, crc, outOff + blockSize + 8, 4);
                    flipH = false;
                    flipV = false;
                }
            }
            pngOff += blockSize + 12;
            outOff += blockSize + 12;
        }
        return dataBytesB;
    }

    /** Reads an N-byte big-endian integer from the byte array. */
    public static final int readBigEndianInt(byte[] data, int offset, int bytes) {
        int result = 0;
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            result |= (data[offset + i] & 0xFF) << s - 8 * i;
        }
        return result;
    }

    /** Writes an N-byte big-endian integer into the byte array. */
    public static void writeBigEndianInt(byte[] data, int value, int offset, int bytes) {
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte) (value >> s - 8 * i & 0xFF);
        }
    }

    /** Reads an N-byte big-endian long from the byte array. */
    public static final long readBigEndianLong(byte[] data, int offset, int bytes) {
        long result = 0L;
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            result |= (data[offset + i] & 0xFFL) << s - 8 * i;
        }
        return result;
    }

    /** Writes an N-byte big-endian long into the byte array. */
    public static void writeBigEndianLong(byte[] data, long value, int offset, int bytes) {
        int s = (bytes - 1) * 8;
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte) (int) (value >> s - 8 * i & 0xFFL);
        }
    }

    /** Reads a little-endian char (u16) from two bytes. */
    public static char readLittleEndianChar(byte[] data, int offset) {
        return (char) ((data[offset] & 0xFF) + (data[offset + 1] << 8));
    }

    /** Writes a little-endian char (u16) into two bytes. */
    public static void writeLittleEndianChar(byte[] data, char value, int offset) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) (value >> 8 & 0xFF);
    }

    /** CRC32 lookup table for PNG chunk CRC computation. */
    private static int[] crcTable;

    /** Output buffer for transformed PNG data. */
    static byte[] dataBytesB;

    /**
     * Computes CRC32 using the polynomial 0xEDB88320 (used for PNG chunk CRC).
     */
    private static int crc32(byte[] data, int i, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n <= 255; ++n) {
                int c = n;
                for (int k = 8; k > 0; --k) {
                    if ((c & 1) == 1) {
                        c = c >>> 1 ^ 0xEDB88320;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        while (length-- != 0) {
            crc = crc >>> 8 ^ crcTable[(crc ^ data[i++]) & 0xFF];
        }
        return ~crc;
    }

    /** Adler-32 checksum used in PNG IDAT chunk. */
    private static int adler32(byte[] data, int i, int length) {
        int s1 = 1;
        int s2 = 0;
        for (int end = i + length; i < end; s2 = (s1 + s2) % 65521) {
            s1 = (s1 + (data[i++] & 0xFF)) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static int bitCount(int x) {
        int n = 0;
        if (x < 0) {
            ++n;
            x &= 2147483647;
        }
        while (x != 0) {
            x &= x - 1;
            ++n;
        }
        return n;
    }

    /** Returns the bit position of the lowest set bit in {@code bits} >= start. */
    static int lowestSetBit(long bits, int start) {
        bits >>= start;
        for (int pos = 0; bits != 0L; bits >>= 1, pos++) {
            if ((bits & 1L) == 1L) {
                return start + pos;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the highest set bit, or -1 if {@code bits} is 0.
     * Fills all bits below the highest one (x |= x >> n) and counts them.
     */
    static int lowestSetBit(long bits) {
        if (bits == 0L) {
            return -1;
        }
        long v = bits;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return bitCount64((v |= v >> 32) >> 1);
    }

    /**
     * Counts the number of bits set in a long, using a table-free divide-and-conquer
     * approach.
     */
    static int bitCount64(long v) {
        v -= v >>> 1 & 0x5555555555555555L;
        v = (v >>> 2 & 0x3333333333333333L) + (v & 0x3333333333333333L);
        return (int) ((v + (v >>> 4) & 0xF0F0F0F0F0F0F0FL) * 0x101010101010101L >>> 56);
    }
}
