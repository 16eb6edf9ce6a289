/*
 * Decodes a GIF byte stream into a list of fully composed frames, each an Image paired with its
 * delay in milliseconds. decode resets state, reads the header and global color table, then
 * readFrames dispatches on block introducers: a graphic control extension sets the disposal,
 * transparency and delay for the next image, and each image descriptor is LZW-decoded by
 * readPixels into the reused pixels buffer. composeFrame paints that buffer over the previous
 * result according to the prior frame's disposal method, and commitFrame then records this frame's
 * rectangle and disposal for the next one. Errors are reported through status rather than
 * exceptions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {

    public int ownerId;

    /**
     * Holds one data sub-block; its length comes from a single byte, so at most 255 bytes are read
     * into it.
     */
    public byte[] blockBuffer = new byte[256];
    /**
     * Length byte of the last sub-block: 0 for a terminator and -1 at end of stream. The skip
     * loops stop on either.
     */
    public int blockSize = 0;

    public DataInputStream in;

    public int width;
    public int height;
    public boolean hasGlobalTable;
    public int globalTableSize;
    /**
     * Every table has 256 ARGB slots whatever its declared size. activeColors points at the
     * current image's local table, or at the global table when there is no local one.
     */
    public int[] globalColors;
    public int[] localColors;
    public int[] activeColors;
    public int backgroundIndex;
    /**
     * previousBackground is the background committed with the last frame, used when disposal 2
     * clears its rectangle.
     */
    public int backgroundColor;
    public int previousBackground;
    /**
     * disposalMethod comes from the latest graphic control block. pendingDisposal is the previous
     * frame's method, applied before the current image is drawn.
     */
    public int disposalMethod = 0;
    public int pendingDisposal = 0;
    public boolean hasTransparency = false;
    public int delay = 0;
    public int transparentIndex;
    public boolean hasLocalTable;
    public boolean interlaced;
    public int localTableSize;
    public int frameLeft;
    public int frameTop;
    public int frameWidth;
    public int frameHeight;
    /**
     * Rectangle of the previously committed frame.
     */
    public int rectLeft;
    public int rectTop;
    public int rectWidth;
    public int rectHeight;

    /**
     * The LZW dictionary (prefix code and last byte per code), the stack that reverses each code's
     * string, and the decoded color indices. All are allocated once and reused across frames.
     */
    public short[] prefixes;
    public byte[] suffixes;
    public byte[] pixelStack;
    public byte[] pixels;

    /**
     * These are static, so every decoder instance shares them. frameImage is the canvas being
     * built and previousImage is the source copied in under a pending disposal.
     */
    public static Image frameImage;
    public static Image previousImage;
    public int[] framePixels;
    public int[] previousPixels;

    public Vector frames;
    public int frameCount;
    /**
     * 0 on success, 1 on a format or read error, 2 when decode gets no stream.
     */
    public int status;

    public GifDecoder(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Returns -1 when index is outside 0..frameCount-1, and also stores the result in the shared
     * delay field.
     */
    public final int getFrameDelay(int index) {
        delay = -1;
        if (index >= 0 && index < frameCount) {
            delay = ((GifFrame) frames.elementAt(index)).delay;
        }
        return delay;
    }

    public final Image getImage() {
        return getFrameImage(0);
    }

    /**
     * Starts from the blank canvas, applies the previous frame's disposal, overlays the decoded
     * pixels, and then replaces frameImage with an alpha-enabled RGB image.
     */
    private void composeFrame() {

        int i, to;

        try {
            framePixels = new int[width * height];
            frameImage.getRGB(framePixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            System.out.println("setPixel error - " + e.toString());
        }

        // Under disposal 1 or 2 the previous frame is copied in, and 2 then clears its rectangle.
        // Under 3 the frame before that one is copied in.
        if (pendingDisposal > 0) {
            if (pendingDisposal == 3) {
                // frameCount already includes the current image, so previousIndex is the previous
                // frame and previousIndex - 1 the one before it. For the third image that is frame
                // 0. If the previous frame is frame 0, nothing is copied and the blank canvas
                // stays.
                int previousIndex = frameCount - 2;
                if (previousIndex > 0) {
                    previousImage = getFrameImage(previousIndex - 1);
                } else {
                    previousImage = null;
                }
            }
            if (previousImage != null) {
                try {
                    previousPixels = new int[width * height];
                    previousImage.getRGB(previousPixels, 0, width, 0, 0, width, height);
                } catch (Exception e) {
                    System.out.println("setPixel error - " + e.toString());
                }
                System.arraycopy(previousPixels, 0, framePixels, 0, width * height);
                if (pendingDisposal == 2) {
                    int disposalColor;
                    // The cleared area is a transparent hole when the current image uses
                    // transparency, and otherwise the background saved with the previous frame.
                    if (hasTransparency) {
                        disposalColor = 0;
                    } else {
                        disposalColor = previousBackground;
                    }
                    int rowOffset;
                    // Stops at the bottom edge and trims each row at the right edge, so no write
                    // spills into the next canvas row.
                    for (rowOffset = 0; rowOffset < rectHeight; rowOffset++) {
                        int row = rectTop + rowOffset;
                        if (row >= height) {
                            break;
                        }
                        int colOffset = row * width + rectLeft;
                        int rowEnd = colOffset + rectWidth;
                        int lineEnd = row * width + width;
                        if (rowEnd > lineEnd) {
                            rowEnd = lineEnd;
                        }
                        for (i = colOffset; i < rowEnd; i++) {
                            framePixels[i] = disposalColor;
                        }
                    }
                }
            }
        }

        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. With frameHeight 10, decoded rows land on 0, 8, 4, 2, 6,
        // 1, 3, 5, 7, 9.
        int passType = 1;
        int passIncrement = 8;
        int rowIndex = 0;
        for (i = 0; i < frameHeight; i++) {
            int sourceRow = i;
            if (interlaced) {
                if (rowIndex >= frameHeight) {
                    passType++;
                    switch (passType) {
                        case 2:
                            rowIndex = 4;
                            break;
                        case 3:
                            rowIndex = 2;
                            passIncrement = 4;
                            break;
                        case 4:
                            rowIndex = 1;
                            passIncrement = 2;
                            break;
                        default:
                            break;
                    }
                }
                sourceRow = rowIndex;
                rowIndex += passIncrement;
            }
            // Rows below the canvas are skipped and each row is clipped at the right edge.
            // pixelRowStart still reads source row i in stream order.
            int canvasRow = sourceRow + frameTop;
            if (canvasRow < height) {
                int lineStart = canvasRow * width;
                int rowBase = lineStart + frameLeft;
                to = rowBase + frameWidth;
                if (lineStart + width < to) {
                    to = lineStart + width;
                }

                int pixelRowStart = i * frameWidth;
                while (rowBase < to) {
                    int color = activeColors[pixels[pixelRowStart++] & 255];
                    // A zero color leaves the canvas pixel as it is. This covers the transparent
                    // entry that readImage zeroes and the unfilled table slots past the declared
                    // size.
                    if (color != 0) {
                        framePixels[rowBase++] = color;
                    } else {
                        rowBase++;
                    }
                }
            }
        }

        frameImage = Image.createRGBImage(framePixels, width, height, true);
    }

    public final Image getFrameImage(int index) {
        Image image = null;
        if (index >= 0 && index < frameCount) {
            image = ((GifFrame) frames.elementAt(index)).image;
        }
        return image;
    }

    /**
     * The stream is closed whether or not decoding succeeds.
     */
    public final int decode(DataInputStream source) {
        reset();
        if (source != null) {
            in = source;
            readHeader();
            if (!hasError()) {
                readFrames();
                if (frameCount < 0) {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
        return status;
    }

    /**
     * Codes are read least-significant bit first from sub-blocks. Each code's string is pushed
     * reversed onto pixelStack by walking its prefix chain, then popped one byte per output pixel.
     * With a minimum code size of 8, clear is 256, end is 257, new entries start at 258 and codes
     * start at 9 bits.
     */
    private void readPixels() {
        int dataSize;
        int clearCode;
        int endOfInfoCode;
        int available;
        int codeSize;
        int codeMask;
        int code;
        int oldCode;
        int inCode;
        int first;
        int top;
        int bits;
        int datum;
        int count;
        int bi;
        int pi;
        int i;
        int npix = frameWidth * frameHeight;
        // Only grown, never shrunk, so it may be longer than npix.
        if (pixels == null || pixels.length < npix) {
            pixels = new byte[npix];
        }
        if (prefixes == null) {
            // 4096 entries cover 12-bit codes. The stack has one extra slot for the byte pushed in
            // the code == available case.
            prefixes = new short[4096];
        }
        if (suffixes == null) {
            suffixes = new byte[4096];
        }
        if (pixelStack == null) {
            pixelStack = new byte[4097];
        }
        dataSize = readByte();
        // A size above 11 would leave no room for codes in the 4096-entry table. The -1 returned
        // at end of stream is rejected here too.
        if (dataSize < 0 || dataSize > 11) {
            status = 1;
            return;
        }
        clearCode = 1 << dataSize;
        endOfInfoCode = clearCode + 1;
        available = clearCode + 2;
        oldCode = -1;
        codeSize = dataSize + 1;
        codeMask = (1 << codeSize) - 1;
        for (code = 0; code < clearCode; code++) {
            prefixes[code] = 0;
            suffixes[code] = (byte) code;
        }
        datum = bits = count = first = top = pi = bi = 0;
        for (i = 0; i < npix; ) {
            if (top == 0) {
                if (bits < codeSize) {
                    // The bit buffer is refilled one byte at a time, fetching the next sub-block
                    // when the current one is used up. An empty or missing block ends the data.
                    if (count == 0) {
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (blockBuffer[bi] & 255) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free slot cannot be valid, and the end code stops
                // decoding. Unwritten pixels are zeroed afterwards.
                if (code > available || code == endOfInfoCode) {
                    break;
                }
                // Clear resets the code width and forgets every added entry, so the next code is
                // emitted as a root.
                if (code == clearCode) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clearCode + 2;
                    oldCode = -1;
                    continue;
                }
                if (oldCode == -1) {
                    pixelStack[top++] = suffixes[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                inCode = code;
                // This handles a code that is being defined right now. Its string is the previous
                // string plus that string's first byte, which is pushed first so that it comes out
                // last.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows the prefix chain to a root, whose byte becomes the string's first byte.
                while (code > clearCode) {
                    pixelStack[top++] = suffixes[code];
                    code = prefixes[code];
                }
                first = suffixes[code] & 255;
                // A full table ends decoding instead of adding an entry past 4095.
                if (available >= 4096) {
                    break;
                }
                pixelStack[top++] = (byte) first;
                prefixes[available] = (short) oldCode;
                suffixes[available] = (byte) first;
                available++;
                // With 9-bit codes, available 512 gives 512 & 511 == 0, so codeSize becomes 10 and
                // codeMask becomes 511 + 512 = 1023. The width stops growing at 12 bits.
                if ((available & codeMask) == 0 && available < 4096) {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = pixelStack[top];
            i++;
        }
        // If the data ends early, the rest of the image is filled with color index 0.
        for (i = pi; i < npix; i++) {
            pixels[i] = 0;
        }
    }

    private boolean hasError() {
        if (status != 0) {
            return true;
        }
        return false;
    }

    /**
     * The LZW buffers and the static frameImage survive across decodes.
     */
    private void reset() {
        status = 0;
        frameCount = 0;
        frames = new Vector();
        globalColors = null;
        localColors = null;
        disposalMethod = 0;
        pendingDisposal = 0;
        hasTransparency = false;
        delay = 0;
        previousImage = null;
    }

    /**
     * Returns 0..255, or -1 at end of stream. Only an IOException sets status.
     */
    private int readByte() {
        int data = 0;
        try {
            data = in.read();
        } catch (IOException ie) {
            status = 1;
        }
        return data;
    }

    /**
     * read may return fewer bytes than asked, hence the loop. A block cut short sets status to 1,
     * and the returned count is the number of bytes actually read.
     */
    private int readBlock() {
        blockSize = readByte();
        int count = 0;
        if (blockSize > 0) {
            try {
                int bytesRead = 0;
                while (count < blockSize) {
                    if ((bytesRead = in.read(blockBuffer, count, blockSize - count)) == -1) {
                        break;
                    }
                    count += bytesRead;
                }
            } catch (IOException ignored) {
            }
            if (count < blockSize) {
                status = 1;
            }
        }
        return count;
    }

    /**
     * Bytes 0x12, 0x34, 0x56 become opaque 0xFF123456. The 256-slot table keeps any 8-bit index in
     * bounds. If the stream ends first, this returns null and sets status.
     */
    private int[] readColorTable(int numColors) {
        int nbytes = 3 * numColors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            for (n = 0; n < nbytes; n++) {
                c[n] = in.readByte();
            }
        } catch (IOException ignored) {
        }
        if (n < nbytes) {
            status = 1;
        } else {
            tab = new int[256]; // max size to
            // avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < numColors) {
                int r = c[j++] & 255;
                int g = c[j++] & 255;
                int b = c[j++] & 255;
                tab[i++] = 255 << 24 | r << 16 | g << 8 | b;
            }
        }
        return tab;
    }

    /**
     * Runs until the trailer 59 (0x3B), an unknown byte, or an error. 33 (0x21) starts an
     * extension whose label follows, 44 (0x2C) an image descriptor, and stray 0 bytes are ignored.
     */
    private void readFrames() {
        boolean done = false;
        outer:
        while (!done && !hasError()) {
            int code = readByte();
            switch (code) {
                case 33:
                    code = readByte();
                    switch (code) {
                        case 249:
                            readGraphicControl();
                            continue outer;
                        // The first sub-block of an application extension is its 11-byte
                        // identifier. The remaining sub-blocks are skipped on either branch.
                        case 255:
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char) blockBuffer[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                skipSubBlocks();
                            }
                            else {
                                skipExtension();
                            }
                            break;
                        default:
                            skipExtension();
                            break;
                    }
                    break;
                case 44:
                    readImage();
                    break;
                case 0:
                    continue;
                case 59:
                    done = true;
                    break;
                default:
                    status = 1;
                    break;
            }
        }
    }

    /**
     * Reads size byte, packed flags, delay, transparent index and terminator. Bits 2..4 (mask 28)
     * give the disposal, with 0 treated as 1. Bit 0 flags transparency. The delay is in hundredths
     * of a second, so 5 becomes 50 ms.
     */
    private void readGraphicControl() {
        int bitField;
        readByte();
        bitField = readByte();
        disposalMethod = (bitField & 28) >> 2;
        if (disposalMethod == 0) {
            disposalMethod = 1;
        }
        hasTransparency = (bitField & 1) != 0;
        delay = readUnsignedShort() * 10;
        transparentIndex = readByte();
        readByte();
    }

    private void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = 1;
            return;
        }
        readScreenDescriptor();
        // composeFrame allocates width * height ints, so a product beyond int range is rejected.
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
            status = 1;
            return;
        }
        if (hasGlobalTable && !hasError()) {
            globalColors = readColorTable(globalTableSize);
            if (globalColors != null && backgroundIndex >= 0
                    && backgroundIndex < globalColors.length) {
                backgroundColor = globalColors[backgroundIndex];
            }
        }
    }

    private void readImage() {
        frameLeft = readUnsignedShort();
        frameTop = readUnsignedShort();
        frameWidth = readUnsignedShort();
        frameHeight = readUnsignedShort();
        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = 1;
            return;
        }
        int packedFields = readByte();
        hasLocalTable = (packedFields & 128) != 0;
        interlaced = (packedFields & 64) != 0;
        // The low bits encode 2 to the power of (bits + 1): bits 0 give 2 entries and bits 7 give
        // 256.
        localTableSize = 2 << (packedFields & 7);
        if (hasLocalTable) {
            localColors = readColorTable(localTableSize);
            activeColors = localColors;
        } else {
            activeColors = globalColors;
            if (backgroundIndex == transparentIndex) {
                backgroundColor = 0;
            }
        }
        if (activeColors == null) {
            status = 1;
        } else if (hasTransparency
                && (transparentIndex < 0 || transparentIndex >= activeColors.length)) {
            status = 1;
        }
        if (hasError()) {
            return;
        }
        int save = 0;
        // The transparent entry is zeroed only while composing and then restored, because the
        // global table is reused by later images.
        if (hasTransparency) {
            save = activeColors[transparentIndex];
            activeColors[transparentIndex] = 0;
        }

        readPixels();
        // Consumes any sub-blocks left after the LZW data, up to the terminator.
        skipExtension();

        if (hasError()) {
            return;
        }

        // Incremented before composeFrame, whose disposal-3 index relies on it.
        frameCount++;
        // A fresh blank canvas, which composeFrame reads back as its starting pixels.
        frameImage = Image.createImage(width, height);

        composeFrame();
        frames.addElement(new GifFrame(frameImage, delay));

        if (hasTransparency) {
            activeColors[transparentIndex] = save;
        }
        // Must run after composeFrame: it turns this frame into the previous one for the next
        // image.
        commitFrame();
    }

    /**
     * The packed byte carries the global table flag in bit 7 and the size in the low three bits.
     * The pixel aspect byte is skipped.
     */
    private void readScreenDescriptor() {
        width = readUnsignedShort();
        height = readUnsignedShort();

        int packedFields = readByte();
        hasGlobalTable = (packedFields & 128) != 0;
        globalTableSize = 2 << (packedFields & 7);

        backgroundIndex = readByte();
        readByte();
    }

    private void skipSubBlocks() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Little-endian: bytes 0x40, 0x01 give 0x0140 = 320.
     */
    private int readUnsignedShort() {
        return readByte() | (readByte() << 8);
    }

    /**
     * Also clears localColors so the next image only uses a local table it brings itself.
     */
    private void commitFrame() {
        pendingDisposal = disposalMethod;
        rectLeft = frameLeft;
        rectTop = frameTop;
        rectWidth = frameWidth;
        rectHeight = frameHeight;
        previousImage = frameImage;
        previousBackground = backgroundColor;
        localColors = null;
    }

    private void skipExtension() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }
}
