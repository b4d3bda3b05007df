import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenHeight;
    static int centerX;
    static boolean paused = false;
    static String currentText = "";
    static Image[] images = new Image[138];
    static int cursorStep;
    static final int indexB = ((PuzzleCanvas)null).indexA + 1;
    static final int frameLimit = ((PuzzleCanvas)null).indexD + 1;
    static final int[] charWidths = new int[36];
    static final long[] bitFlags = new long[((PuzzleCanvas)null).stateLength];
    static long randomSeed = 0L;
    static final int[][] lookupTable;
    static Image logoImage;
    static final Graphics backGraphics;
    private static Player player;
    static int activeScreen;
    static long lastRepaintTime;
    static long endTime;
    static final Random random;
    static byte[] paletteData;
    static short[] paletteOffsets;
    static byte[] outputBuffer;

    private static void updateProgress(int progress) {
        if (activeScreen < 0 && progress >= 0) {
            endTime = System.currentTimeMillis();
        }
        if (progress >= 0 && !paused) {
            activeScreen = progress;
            long now = System.currentTimeMillis();
            long delay;
            if ((delay = (long)(5000 * progress / 100) - (now - endTime)) > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (Exception ignored) {
                }
            }
            if (now - lastRepaintTime > 100L) {
                instance.repaint();
                instance.serviceRepaints();
                lastRepaintTime = now;
            }
        }
        if (progress < 0) {
            activeScreen = 100;
            instance.repaint();
            instance.serviceRepaints();
            activeScreen = progress;
            clearLogo();
        }
    }

    public static boolean saveRecord(String name, byte[] buffer, int offset, int length) {
        boolean ok = false;
        Object ignored = null;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored1) {
        }
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, true)).addRecord(buffer, offset, length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception ignored1) {
        }
        return ok;
    }

    public static byte[] loadRecord(String name) {
        Object ignored = null;
        byte[] data = null;
        try {
            RecordStore store;
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
        } catch (Exception ignored1) {
        }
        return data;
    }

    public static boolean recordStoreExists(String name) {
        Object ignored = null;
        int ignored2 = 0;
        boolean exists;
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, false)).closeRecordStore();
            exists = true;
        } catch (Exception ignored1) {
            exists = false;
        }
        return exists;
    }

    private static int readFully(InputStream stream, byte[] b, int offs, int len) {
        int accum = 0;
        int read = 0;
        try {
            if (stream != null && b != null && len + offs <= b.length) {
                int i;
                for (;;) {
                    if (accum >= len || (i = stream.read(b, offs + accum, len - accum)) <= 0) {
                        break;
                    }
                    accum += i;
                }
            }
        } catch (Exception ignored) {
        }
        if (accum > 0) {
            read = accum;
        } else {
            read = -1;
        }
        return read;
    }

    private static int nextRandomInt(int mod, Random random) {
        return (random.nextInt() & 2147483647) % mod;
    }

    static int randomInt(int mod) {
        return nextRandomInt(mod, random);
    }

    private static void loadImages(int type, boolean forceAll) {
        InputStream resourceAsStream = currentText.getClass().getResourceAsStream(currentText);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        int imageSize = 0;
        try {
            byte[] buffer = new byte[3322];
            int lastLength = 0;
            for (int i = 0; i < 138; i++) {
                int flags = stream.readInt();
                boolean shouldLoad = forceAll ? true : (flags & type) != 0;
                int length;
                if ((length = stream.readUnsignedShort()) != 0) {
                    int dataFlags = stream.readInt();
                    if (!shouldLoad && (dataFlags & type) == 0) {
                        stream.skipBytes(length);
                    } else {
                        lastLength = length;
                        readFully(stream, buffer, 0, length);
                    }
                }
                if (shouldLoad && images[i] == null) {
                    loadImage(i, buffer, 0, lastLength);
                    updateProgress(i * 100 / 138);
                }
            }
            stream.close();
        } catch (Exception ignored) {
        }
        updateProgress(-1);
    }

    private static int findImageIndex(int baseIndex, int type, int mask) {
        while (""
                .charAt(baseIndex) != '\u0000') {
            --baseIndex;
        }
        do {
            if (images[baseIndex] != null) {
                if (((type ^ ""
                        .charAt(baseIndex)) & ~mask) == 0) {
                    return baseIndex;
                }
            }
        } while (++baseIndex < ""
                .length() && ""
                .charAt(baseIndex) != '\u0000');
        return -1;
    }

    private static void loadPalette() {
        InputStream resourceAsStream = currentText.getClass().getResourceAsStream("");
        paletteData = new byte[1425];
        readFully(resourceAsStream, paletteData, 0, 1425);
        short count = paletteData[0];
        short offset = 1;
        paletteOffsets = new short[count];
        for (int i = 0; i < count; i++) {
            short current;
            paletteOffsets[i] = offset;
            offset += 1 + (current = paletteData[offset]) * 6;
        }
    }

    private static byte[] unpackImage(byte[] src, int offset, int length, int processMask) {
        if (processMask == 0) {
            return src;
        }
        int srcOffset = offset;
        int destOffset = 0;
        if (outputBuffer == null) {
            outputBuffer = new byte[3322];
            System.arraycopy(src, srcOffset, outputBuffer, 0, 8);
        }
        boolean mirrorH = (processMask & 1) != 0;
        boolean mirrorV = (processMask & 2) != 0;
        boolean swapPalette = (processMask & 4) != 0;
        int paletteIndex = processMask >> 8;
        srcOffset += 8;
        destOffset += 8;
        int byteLength = 0;
        int adlerValue = 0;
        int imageWidth = 0;
        int imageHeight = 0;
        byte imageBitDepth = 0;
        int imagePixelMask = 0;
        int imageRowBytes = 0;
        int ppu = 0;
        while (srcOffset < offset + length - 8) {
            if (!swapPalette && !mirrorH && !mirrorV) {
                System.arraycopy(src, srcOffset, outputBuffer, destOffset, length - srcOffset);
                break;
            }
            byteLength = readIntBE(src, srcOffset, 4);
            int type = readIntBE(src, srcOffset + 4, 4);
            System.arraycopy(src, srcOffset, outputBuffer, destOffset, byteLength + 12);
            // PLTE chunk: replace matching colours from the selected palette
            if (swapPalette && type == 1347179589) {
                int paletteOffset = paletteOffsets[paletteIndex];
                int numColors = paletteData[paletteOffset++] & 255;
                for (int i = 0; i < byteLength / 3; i++) {
                    byte r = outputBuffer[destOffset + 8 + i * 3];
                    byte g = outputBuffer[destOffset + 8 + i * 3 + 1];
                    byte b = outputBuffer[destOffset + 8 + i * 3 + 2];
                    int foundIndex = -1;
                    for (int j = 0; j < numColors; j++) {
                        if (r == paletteData[paletteOffset + j * 6] && g == paletteData[paletteOffset + j * 6 + 1] && b == paletteData[paletteOffset + j * 6 + 2]) {
                            foundIndex = j;
                            break;
                        }
                    }
                    int entryOffset = paletteOffset + 6 * foundIndex;
                    if (foundIndex != -1) {
                        System.arraycopy(paletteData, entryOffset + 3, outputBuffer, destOffset + 8 + i * 3, 3);
                    }
                }
                int crcValue = crc32(outputBuffer, destOffset + 4, byteLength + 4);
                writeIntBE(outputBuffer, crcValue, destOffset + byteLength + 8, 4);
                swapPalette = false;
            } else if (mirrorH || mirrorV) {
                // IHDR chunk: read the image geometry
                if (type == 1229472850) {
                    imageWidth = readIntBE(src, srcOffset + 8, 4);
                    imageHeight = readIntBE(src, srcOffset + 12, 4);
                    imageBitDepth = src[srcOffset + 16];
                    ppu = 8 / imageBitDepth;
                    imagePixelMask = (1 << imageBitDepth) - 1;
                    imageRowBytes = imageWidth * imageBitDepth / 8 + 1;
                    if (imageWidth * imageBitDepth % 8 != 0) {
                        ++imageRowBytes;
                    }
                // IDAT chunk: swap pixels in place to mirror the image
                } else if (type == 1229209940) {
                    int dataStart = destOffset + 15;
                    int xLimit;
                    int yLimit;
                    if (mirrorH) {
                        xLimit = imageWidth / 2 + imageWidth % 2;
                        yLimit = imageHeight;
                    } else {
                        xLimit = imageWidth;
                        yLimit = imageHeight / 2 + imageHeight % 2;
                    }
                    boolean oddWidth = mirrorH && mirrorV && imageWidth % 2 != 0;
                    for (int x = 0; x < xLimit; x++) {
                        if (oddWidth && x == xLimit - 1) {
                            yLimit /= 2;
                        }
                        for (int y = 0; y < yLimit && (!oddWidth || x != xLimit - 1 || y <= imageHeight / 2); ++y) {
                            int srcPixelIndex = 1 + y * imageRowBytes + x / ppu;
                            int srcBitOffset = x % ppu;
                            int destPixelIndex;
                            int destBitOffset;
                            if (mirrorH && mirrorV) {
                                destPixelIndex = 1 + (imageHeight - y - 1) * imageRowBytes + (imageWidth - x - 1) / ppu;
                                destBitOffset = (imageWidth - x - 1) % ppu;
                            } else if (mirrorH) {
                                destPixelIndex = 1 + y * imageRowBytes + (imageWidth - x - 1) / ppu;
                                destBitOffset = (imageWidth - x - 1) % ppu;
                            } else {
                                destPixelIndex = 1 + (imageHeight - y - 1) * imageRowBytes + x / ppu;
                                destBitOffset = x % ppu;
                            }
                            int srcShift = (ppu - srcBitOffset - 1) * imageBitDepth;
                            int destShift = (ppu - destBitOffset - 1) * imageBitDepth;
                            int srcByteIndex = dataStart + srcPixelIndex;
                            int destByteIndex = dataStart + destPixelIndex;
                            int srcValue = outputBuffer[srcByteIndex] >> srcShift & imagePixelMask;
                            int destValue = outputBuffer[destByteIndex] >> destShift & imagePixelMask;
                            outputBuffer[srcByteIndex] &= (byte) (imagePixelMask << srcShift ^ -1);
                            outputBuffer[destByteIndex] &= (byte) (imagePixelMask << destShift ^ -1);
                            outputBuffer[srcByteIndex] = (byte) (outputBuffer[srcByteIndex] | destValue << srcShift);
                            outputBuffer[destByteIndex] = (byte) (outputBuffer[destByteIndex] | srcValue << destShift);
                        }
                    }
                    int adlerResult = adler32(outputBuffer, dataStart, byteLength - 11);
                    writeIntBE(outputBuffer, adlerResult, destOffset + byteLength + 4, 4);
                    int crcValue = crc32(outputBuffer, destOffset + 4, byteLength + 4);
                    writeIntBE(outputBuffer, crcValue, destOffset + byteLength + 8, 4);
                    mirrorH = false;
                    mirrorV = false;
                }
            }
            srcOffset += byteLength + 12;
            destOffset += byteLength + 12;
        }
        return outputBuffer;
    }

    public static final int readIntBE(byte[] buf, int offset, int size) {
        int result = 0;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= (buf[offset + i] & 255) << shift - 8 * i;
        }
        return result;
    }

    public static void writeIntBE(byte[] buf, int value, int offset, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) (value >> shift - 8 * i & 255);
        }
    }

    public static final long readLongBE(byte[] buf, int offset, int size) {
        long result = 0L;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= ((long) buf[offset + i] & 255L) << shift - 8 * i;
        }
        return result;
    }

    public static void writeLongBE(byte[] buf, long value, int offset, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) ((int) (value >> shift - 8 * i & 255L));
        }
    }

    public static char readCharLE(byte[] buf, int offset) {
        return (char) ((buf[offset] & 255) + (buf[offset + 1] << 8));
    }

    public static void writeCharLE(byte[] buf, char value,
                                   int offset) {
        buf[offset] = (byte) (value & 255);
        buf[offset + 1] = (byte) (value >> 8 & 255);
    }

    private static int[] crcTable;

    private static int crc32(byte[] buf, int offset, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i <= 255; i++) {
                int value = i;
                for (int j = 8; j > 0; j--) {
                    if ((value & 1) == 1) {
                        value = value >>> 1 ^ 0xedb88320;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        int result = -1;
        int index = offset;
        while (len-- != 0) {
            result = result >>> 8 ^ crcTable[(result ^ buf[index++]) & 255];
        }
        return ~result;
    }

    private static int adler32(byte[] buf, int offset, int len
    ) {
        int b1 = 1;
        int b2 = 0;
        int limit = offset + len;
        while (offset < limit) {
            b2 = (b1 = (b1 + (buf[offset++] & 255)) % 65521) + b2 % 65521;
        }
        return (b2 % 65521 << 16) + b1 % 65521;
    }

    private static int bitCount(int n) {
        int count = 0;
        if (n < 0) {
            ++count;
            n &= 2147483647;
        }
        while (n != 0) {
            n &= n - 1;
            ++count;
        }
        return count;
    }

    static int findNextSetBit(long bits, int offset) {
        bits >>= offset;
        int result = 0;
        while (bits != 0L) {
            if ((bits & 1L) == 1L) {
                return offset + result;
            }
            bits >>= 1;
            ++result;
        }
        return -1;
    }

    static int highestBitIndex(long n) {
        if (n == 0L) {
            return -1;
        }
        long result = n |
                n >> 1;
        result |= result >> 2;
        result |= result >> 4;
        result |= result >> 8;
        result |= result >> 16;
        result |= result >> 32;
        return bitCountLong(result >>> 1);
    }

    static int bitCountLong(long count) {
        count -= count >>> 1 & 6148914691236517205L;
        count = (count >>> 2 & 3689348814741910323L) + (count & 3689348814741910323L);
        count = (count >>> 4) + count & 1085102592571150095L;
        return (int) (count * 72340172838076673L >>> 56);
    }

}
