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

    private RangeOverlay(String s, byte b) {
        frameCount = b;
        sequences = new byte[b][][];
    }

    /**
     * With ho true, returns a new instance sharing the cached arrays but with its own frame and
     * position. With false, all callers share one cached instance. Null when key is absent.
     */
    public static RangeOverlay getSprite(String key, boolean ho) {
        RangeOverlay worker = (RangeOverlay) (sprites.get(key));
        if (worker == null) {
            System.out.println("sprite: " + key + " is null");
        }
        if (ho) {
            if (worker == null) {
                return null;
            }
            RangeOverlay abc = new RangeOverlay();
            abc.images = worker.images;
            abc.frames = worker.frames;
            abc.sequences = worker.sequences;
            abc.frameCount = worker.frameCount;
            return abc;
        } else {
            return worker;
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
    public static RangeOverlay loadSprite(String name, Hashtable buffer, boolean bogo) {
        try {
            if (loadedNames.containsKey(name)) {
                System.out.println(name + " is in memory!not to load!");
                return getSprite(name, bogo);
            }
            if (!ResourcePack.hasData()) {
                ResourcePack.load("s");
            }
            parseSprites(ResourcePack.getStream(name + ".dat"), buffer);
            if (buffer == null) {
                loadedNames.put(name, "");
            }
            System.out.println("load sprite " + name + " succeful");
            return getSprite(name, bogo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Nulls the arrays of cached instances so they can no longer draw. Copies made with ho true
     * keep their own references.
     */
    public static void unloadAll() {
        ResourcePack.clear();
        loadedNames.clear();
        imageCache.clear();
        frameCache.clear();
        Enumeration e = sprites.elements();
        while (e.hasMoreElements()) {
            RangeOverlay rs = (RangeOverlay) e.nextElement();
            rs.frames = null;
            rs.images = null;
            rs.sequences = null;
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
        this.frame = (byte) (((++this.frame) == this.frameCount) ? 0 : this.frame);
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
        byte[][] s = sequences[frame];
        for (int i = 0, length = s.length; i < length; ++i) {
            byte frm = s[i][0];
            // Offset 0x0104, stored as low byte 0x04 and high byte 0x01, gives 260, the start of
            // frame entry 65.
            int oi = (s[i][1] & 0xFF) | ((s[i][2] & 0xFF) << 8);
            int xx = dx + s[i][3];
            int yy = dy + s[i][4];

            // frame entry: height, width, x offset, y offset
            byte[] a = frames[frm];
            // Height and width are signed, so only 0..127 give a usable clip. The cell position is
            // unsigned, 0..255.
            byte h = a[oi++];
            byte w = a[oi++];
            int xp = toUnsigned(a[oi++]);
            int yp = toUnsigned(a[oi]);

            // The clip cuts the w by h cell out of the whole fragment image, which is shifted so
            // that cell lands at xx, yy. Anchor 20 is TOP | LEFT. The clip stays set afterwards.
            g.setClip(xx, yy, w, h);
            g.drawImage(images[frm], xx - xp, yy - yp, 20);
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
            int cntKeyFrame = dis.readByte();

            Image[] imgs = new Image[cntKeyFrame];
            byte[][] frames = new byte[cntKeyFrame][];

            for (int i = 0; i < cntKeyFrame; ++i) {
                // Indices may come in any order but must be below cntKeyFrame. Slots never named
                // stay null.
                byte imgIndex = dis.readByte();

                String keyFile = dis.readUTF();

                if (frameCache.containsKey(keyFile)) {
                    // ---- reuse already loaded → get from cache
                    frames[imgIndex] = (byte[]) frameCache.get(keyFile);
                    imgs[imgIndex] = (Image) imageCache.get(keyFile);
                } else {
                    // ---- load frame data, the rest of the file is the image

                    DataInputStream dis2 = ResourcePack.getStream(keyFile + ".frg");

                    frames[imgIndex] = readFrameData(dis2);

                    // Whatever follows the frame data, as counted by available(), is decoded as
                    // the image.
                    byte[] data = new byte[dis2.available()];
                    dis2.read(data);
                    dis2.close();

                    imgs[imgIndex] = Image.createImage(data, 0, data.length);
                    // With a caller's buffer nothing is cached, so unloadAll does not release it.
                    if (buffer == null) {
                        frameCache.put(keyFile, frames[imgIndex]);
                        if (imgs[imgIndex] != null) {
                            imageCache.put(keyFile, imgs[imgIndex]);
                        }
                    }

                }
            }

            // ---- sequence table shared by the sprites
            byte[][][] seqs = new byte[toUnsigned(dis.readByte())][][];

            for (int i = 0, ii = seqs.length; i < ii; ++i) {
                int index = toUnsigned(dis.readByte());
                byte[][] s = new byte[toUnsigned(dis.readByte())][5];
                for (int j = 0, jj = s.length; j < jj; ++j) {
                    s[j][0] = dis.readByte();
                    // offset into the frame data (4 bytes per frame), stored in two bytes
                    short aa = (short) (dis.readByte() << 2);
                    s[j][1] = (byte) (aa);
                    s[j][2] = (byte) (aa >> 8);
                    s[j][3] = dis.readByte();
                    s[j][4] = dis.readByte();
                }
                seqs[index] = s;
            }

            final int count = dis.readByte();
            for (int i = 0; i < count; ++i) {
                String key = dis.readUTF();

                // This byte is both frameCount and the number of sequence indices that follow.
                RangeOverlay obj = new RangeOverlay(key, dis.readByte());
                byte[][][] a = obj.sequences;
                for (int j = 0, jj = a.length; j < jj; ++j) {
                    a[j] = seqs[toUnsigned(dis.readByte())];
                }

                // Every sprite from one .dat shares these arrays.
                obj.images = imgs;
                obj.frames = frames;

                if (buffer == null) {
                    sprites.put(key, obj);
                } else {
                    buffer.put(key, obj);
                }
            }

        } catch (Exception m) {
            m.printStackTrace();
        }
    }

    /**
     * Each entry is five bytes in the file and the last four are kept. A count of 2 gives an
     * 8-byte array with entry 1 at offset 4.
     */
    private static byte[] readFrameData(DataInputStream m) throws IOException {
        byte[] frames = new byte[m.readByte() << 2];
        for (int i = 0, c = frames.length >> 2; i < c; ++i) {
            int offset = i << 2;
            m.readByte(); // leading byte of each entry is not kept

            for (int j = offset, jj = offset + 4; j < jj; ++j)
                frames[j] = m.readByte();
        }
        return frames;
    }

}
