package game.engine;

import app.util.ResourcePack;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite drawn from fragment images (.frg) described by a sprite table (.dat).
 * Loaded sprites, frame data and images are kept in shared static caches.
 */
public final class RangeOverlay {

    private static Hashtable loadedNames = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable frameCache = new Hashtable();

    private Image[] images;
    private byte[][] frames;
    private byte[][][] sequences;
    public byte frame;
    public byte frameCount;
    public int posX;
    public int posY;

    RangeOverlay() {
    }

    private RangeOverlay(String name, byte count) {
        frameCount = count;
        sequences = new byte[count][][];
    }

    /**
     * With copy true, returns a new instance sharing the cached arrays but with its own frame and
     * position. With false, all callers share one cached instance. Null when key is absent.
     */
    public static RangeOverlay getSprite(String key, boolean copy) {
        RangeOverlay cached = (RangeOverlay) (sprites.get(key));
        if (cached == null) {
            System.out.println("sprite: " + key + " is null");
        }
        if (copy) {
            if (cached == null) {
                return null;
            }
            RangeOverlay sprite = new RangeOverlay();
            sprite.images = cached.images;
            sprite.frames = cached.frames;
            sprite.sequences = cached.sequences;
            sprite.frameCount = cached.frameCount;
            return sprite;
        } else {
            return cached;
        }
    }

    public static void initLoader() {
        ResourcePack.clear();
    }

    /**
     * Once a name is recorded, later calls skip parsing and only look up the sprite whose key
     * equals the file name. Loading into a caller's buffer records nothing, so that file is parsed
     * again next time. parseSprites catches its own errors, so a file that fails partway is still
     * recorded.
     */
    public static RangeOverlay loadSprite(String name, Hashtable buffer, boolean copy) {
        try {
            if (loadedNames.containsKey(name)) {
                System.out.println(name + " is in memory!not to load!");
                return getSprite(name, copy);
            }
            if (!ResourcePack.hasData()) {
                ResourcePack.load("s");
            }
            parseSprites(ResourcePack.getStream(name + ".dat"), buffer);
            if (buffer == null) {
                loadedNames.put(name, "");
            }
            System.out.println("load sprite " + name + " succeful");
            return getSprite(name, copy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Nulls the arrays of cached instances so they can no longer draw. Copies made with copy true
     * keep their own references.
     */
    public static void unloadAll() {
        ResourcePack.clear();
        loadedNames.clear();
        imageCache.clear();
        frameCache.clear();
        Enumeration e = sprites.elements();
        while (e.hasMoreElements()) {
            RangeOverlay sprite = (RangeOverlay) e.nextElement();
            sprite.frames = null;
            sprite.images = null;
            sprite.sequences = null;
        }
        sprites.clear();
        System.gc();
    }

    public final void setPosX(int posX) {
        this.posX = posX;
    }

    public final void setPosY(int posY) {
        this.posY = posY;
    }

    public final void setFrame(byte frame) {
        this.frame = frame;
    }

    public final void nextFrame() {
        // Wraps to 0 on reaching frameCount, so 3 frames run 0, 1, 2, 0. advanceFrame never wraps,
        // so its callers must keep frame below frameCount before draw.
        this.frame = (((++this.frame) == this.frameCount) ? 0 : this.frame);
    }

    public final void advanceFrame() {
        ++this.frame;
    }

    public final byte getFrame() {
        return frame;
    }

    public final void draw(int dx, int dy, Graphics g) {
        // Each sequence entry holds the fragment index, the low and high bytes of an offset into
        // that fragment's frame data, and signed x and y offsets.
        byte[][] sequence = sequences[frame];
        for (int i = 0, length = sequence.length; i < length; ++i) {
            byte fragment = sequence[i][0];
            // Offset 0x0104, stored as low byte 0x04 and high byte 0x01, gives 260, the start of
            // frame entry 65.
            int offset = (sequence[i][1] & 0xFF) | ((sequence[i][2] & 0xFF) << 8);
            int cellX = dx + sequence[i][3];
            int cellY = dy + sequence[i][4];

            // frame entry: height, width, x offset, y offset
            byte[] frameData = frames[fragment];
            // Height and width are signed, so only 0..127 give a usable clip. The cell position is
            // unsigned, 0..255.
            byte h = frameData[offset++];
            byte w = frameData[offset++];
            int sourceX = toUnsigned(frameData[offset++]);
            int sourceY = toUnsigned(frameData[offset]);

            // The clip cuts the w by h cell out of the whole fragment image, which is shifted so
            // that cell lands at cellX, cellY. The clip stays set afterwards.
            g.setClip(cellX, cellY, w, h);
            g.drawImage(images[fragment], cellX - sourceX, cellY - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * -1 gives 255 and -128 gives 128.
     */
    private static int toUnsigned(int b) {
        if (b < 0) {
            return 256 + b;
        }
        return b;
    }

    /**
     * Reads a .dat sprite table: the fragment images with their frame data,
     * the shared sequences and the named sprites built from them.
     *
     * @param dis
     *               stream of the .dat file
     * @param buffer
     *               table that receives the sprites; when null they go into
     *               the shared caches
     */
    private static void parseSprites(DataInputStream dis, Hashtable buffer) {
        try {
            // Counts read with readByte are signed, so at most 127 fragments or sprites.
            int fragmentCount = dis.readByte();

            Image[] imgs = new Image[fragmentCount];
            byte[][] frames = new byte[fragmentCount][];

            for (int i = 0; i < fragmentCount; ++i) {
                // Indices may come in any order but must be below fragmentCount. Slots never named
                // stay null.
                byte imgIndex = dis.readByte();

                String fragmentName = dis.readUTF();

                if (frameCache.containsKey(fragmentName)) {
                    // ---- reuse already loaded → get from cache
                    frames[imgIndex] = (byte[]) frameCache.get(fragmentName);
                    imgs[imgIndex] = (Image) imageCache.get(fragmentName);
                } else {
                    // ---- load frame data, the rest of the file is the image

                    DataInputStream fragmentStream = ResourcePack.getStream(fragmentName + ".frg");

                    frames[imgIndex] = readFrameData(fragmentStream);

                    // Whatever follows the frame data, as counted by available(), is decoded as
                    // the image.
                    byte[] data = new byte[fragmentStream.available()];
                    fragmentStream.read(data);
                    fragmentStream.close();

                    imgs[imgIndex] = Image.createImage(data, 0, data.length);
                    // With a caller's buffer nothing is cached, so unloadAll does not release it.
                    if (buffer == null) {
                        frameCache.put(fragmentName, frames[imgIndex]);
                        if (imgs[imgIndex] != null) {
                            imageCache.put(fragmentName, imgs[imgIndex]);
                        }
                    }

                }
            }

            // ---- sequence table shared by the sprites
            byte[][][] seqs = new byte[toUnsigned(dis.readByte())][][];

            for (int i = 0, ii = seqs.length; i < ii; ++i) {
                int index = toUnsigned(dis.readByte());
                byte[][] sequence = new byte[toUnsigned(dis.readByte())][5];
                for (int j = 0, jj = sequence.length; j < jj; ++j) {
                    sequence[j][0] = dis.readByte();
                    // offset into the frame data (4 bytes per frame), stored in two bytes
                    short offset = (short) (dis.readByte() << 2);
                    sequence[j][1] = (byte) (offset);
                    sequence[j][2] = (byte) (offset >> 8);
                    sequence[j][3] = dis.readByte();
                    sequence[j][4] = dis.readByte();
                }
                seqs[index] = sequence;
            }

            final int count = dis.readByte();
            for (int i = 0; i < count; ++i) {
                String key = dis.readUTF();

                // This byte is both frameCount and the number of sequence indices that follow.
                RangeOverlay sprite = new RangeOverlay(key, dis.readByte());
                byte[][][] spriteSequences = sprite.sequences;
                for (int j = 0, jj = spriteSequences.length; j < jj; ++j) {
                    spriteSequences[j] = seqs[toUnsigned(dis.readByte())];
                }

                // Every sprite from one .dat shares these arrays.
                sprite.images = imgs;
                sprite.frames = frames;

                if (buffer == null) {
                    sprites.put(key, sprite);
                } else {
                    buffer.put(key, sprite);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is five bytes in the file and the last four are kept. A count of 2 gives an
     * 8-byte array with entry 1 at offset 4.
     */
    private static byte[] readFrameData(DataInputStream dis) throws IOException {
        byte[] frames = new byte[dis.readByte() << 2];
        for (int i = 0, c = frames.length >> 2; i < c; ++i) {
            int offset = i << 2;
            dis.readByte(); // leading byte of each entry is not kept

            for (int j = offset, jj = offset + 4; j < jj; ++j)
                frames[j] = dis.readByte();
        }
        return frames;
    }

}
