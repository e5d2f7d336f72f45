/*
 * Loads a tile map and its tile images from a resource pack, while a second thread reports loading
 * progress by polling the same stream. Each map cell holds a tile image index, and its high bit
 * marks a blocked tile. centerOn turns a pixel position into a first visible tile and a sub-tile
 * offset, and writes the camera back only in mode 0. updateAnimations cycles animated tiles every
 * 500 ms by swapping image slots. findPath runs A* over the four-neighbour grid, using those
 * blocked bits.
 */
package unnamed;

import game.engine.Display2;
import app.util.ByteUtil;
import app.util.ResourcePack;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable
{
    String mapName = "";
    int xSize;
    int ySize;
    /**
     * Indexed [row][column]. loadMap stores the tile index, turning 255 into 127, then ORs in the
     * blocked bit as bit 7, so a blocked cell reads negative.
     */
    byte[][] mapData;
    Image[] images;
    Image[][] animFrames;
    /**
     * Each row holds the current frame, the frame count and the image slot the animation writes
     * into.
     */
    byte[][] animStates;
    GameScreen parent;
    int startCol;
    int startRow;
    /**
     * The defaults of 8 hold until setViewSize is called.
     */
    int viewCols = 8;
    int viewRows = 8;
    int viewWidth;
    int viewHeight;
    int pixelWidth;
    int pixelHeight;
    byte[][] overlay;
    private DataInputStream stream;
    /**
     * Set to the last image slot, which holds 9.png after construction.
     */
    int specialTileIndex = -1;
    int offsetY;
    int offsetX;
    private long lastAnimTime;
    /**
     * In mode 0, centerOn writes the camera back to the parent. resetMode clears the state of
     * modes 1 to 3 and returns to 0.
     */
    byte mode;
    boolean enabled = true;
    byte counter;
    /**
     * Added to the camera position in centerOn. resetMode zeroes them when leaving mode 1.
     */
    int shakeX;
    int shakeY;
    int shakeDirection = -1;
    int shakeStep = 4;
    int shakeLimit = 4;
    int savedCameraX;
    int savedCameraY;
    int shakeCount;
    boolean shakeTurned;

    public TileMap(String name, GameScreen screen)
    {
        try
        {
            parent = screen;
            viewWidth = screen.viewWidth;
            viewHeight = screen.viewHeight;
            ResourcePack.load("m");
            stream = ResourcePack.getStream((new StringBuilder()).append(name).append(".me").toString());
            (new Thread(this)).start();
            // The progress thread started just above polls this stream while loadMap reads it to
            // the end and then closes it.
            loadMap();
            Image image = ResourcePack.getImage("9.png");
            // 9.png must be fetched before the pack is cleared.
            ResourcePack.clear();
            int last = images.length - 1;
            if(images != null && last < images.length)
            {
                // loadMap sizes images as imageCount + 1, which leaves the last slot free for this
                // image.
                images[last] = image;
            }
            specialTileIndex = images.length - 1;
            // Tiles are 16 pixels square; for example, 20 columns give 320 pixels.
            pixelWidth = xSize << 4;
            pixelHeight = ySize << 4;
            System.out.println((new StringBuilder()).append("\u5730\u56FE\u52A0\u8F7D\u5B8C\u6BD5:").append(xSize).append(" x ").append(ySize).toString());
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public final void setTile(int tx, int ty, int tile)
    {
        // Out-of-range coordinates are ignored. A tile value above 127 is stored as a negative
        // byte, which findPath treats as blocked.
        if(tx >= 0 && tx < xSize && ty >= 0 && ty < ySize)
        {
            mapData[ty][tx] = (byte)tile;
        }
    }

    public final void setViewSize(int width, int height)
    {
        // The extra column and rows cover partly visible edge tiles; for example, 176x208 gives 12
        // columns and 15 rows.
        viewCols = width / 16 + 1;
        viewRows = height / 16 + 2;
    }

    public final void centerOn(int cx, int cy)
    {
        // The shake offsets shift the whole view.
        int px = cx + shakeX;
        int py = cy + shakeY;
        startCol = px / 16;
        startRow = py / 16;
        // For example, px 100 gives startCol 6 and offsetX 96 - 100 = -4, so drawing starts 4
        // pixels to the left.
        offsetX = (startCol << 4) - px;
        offsetY = (startRow << 4) - py;
        if(mode == 0)
        {
            parent.cameraX = px;
            parent.cameraY = py;
        }
    }

    public final boolean isXInRange(int cameraX)
    {
        // The view fits only if it lies fully inside the map; for example, a pixelWidth of 320 and
        // a viewWidth of 176 accept x from 0 to 144.
        if(cameraX >= 0 && cameraX + viewWidth <= pixelWidth)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean isYInRange(int cameraY)
    {
        if(cameraY >= 0 && cameraY + viewHeight <= pixelHeight)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void updateAnimations()
    {
        long now;
        // Runs at most once every 500 ms; between calls it does nothing.
        if(animFrames != null && (now = System.currentTimeMillis()) - lastAnimTime >= 500L)
        {
            int i = animFrames.length;
            for(int j = 0; j < i; j++)
            {
                byte frame = animStates[j][0];
                // Overwriting the slot is harmless, because loadMap copied the frame images into
                // animFrames beforehand.
                images[ByteUtil.toUnsignedByte(animStates[j][2])] = animFrames[j][frame];
                byte next = (byte)(frame + 1);
                // With a frame count of 3, the frame goes 0, 1, 2, 0.
                if(next >= animStates[j][1])
                {
                    next = 0;
                }
                animStates[j][0] = next;
            }

            lastAnimTime = now;
        }
    }

    // draws a horizontal line on every second row
    static void drawGridLines(int x, int y, int width, int height, int color, Graphics g)
    {
        g.setColor(color);
        for(int dy = 0; dy < 14; dy += 2)
        {
            g.drawLine(x, y + dy, x + width, y + dy);
        }
    }

    final void resetMode()
    {
        // Clears only the state that belongs to the mode being left.
        switch(mode)
        {
        case 1:
            shakeDirection = -1;
            shakeX = 0;
            shakeY = 0;
            break;
        case 2:
            enabled = true;
            counter = 0;
            break;
        case 3:
            enabled = true;
            break;
        default:
            break;
        }
        mode = 0;
    }

    public final Vector findPath(int startx, int starty, int tox, int toy)
    {
        Hashtable openList = new Hashtable();
        Hashtable closeList = new Hashtable();
        Vector path = new Vector();
        // The heuristic is the Manhattan distance times 10, in the same units as the step costs.
        TreeNode node = new TreeNode(startx, starty, 0, (Math.abs(tox - startx) + Math.abs(toy - starty)) * 10);
        putNode(node, openList);
        boolean found = false;
        // Read as (dy, dx) pairs, these are left, up, down and right, so each node has at most
        // four neighbours.
        byte offsets[] = {
            0, -1, -1, 0, 1, 0, 0, 1
        };
        do
        {
            if(openList.size() <= 0)
            {
                break;
            }
            // The node with the lowest total moves from the open list to the closed list. Reaching
            // the goal ends the search.
            TreeNode minNode = getMinNode(openList);
            openList.remove(new Integer((minNode.x << 16) + minNode.y));
            putNode(minNode, closeList);
            if(minNode.x == tox && minNode.y == toy)
            {
                found = true;
                break;
            }
            for(int i = 0; i < 8; i += 2)
            {
                int yy = minNode.y + offsets[i];
                if(yy < 0 || yy >= ySize)
                {
                    continue;
                }
                int xx = minNode.x + offsets[i + 1];
                if(xx == minNode.x && yy == minNode.y)
                {
                    continue;
                }
                // tiles with the high bit set block movement
                if(xx < 0 || xx >= xSize || mapData[yy][xx] < 0 || getNode(xx, yy, closeList) != null)
                {
                    continue;
                }
                TreeNode nextNode = getNode(xx, yy, openList);
                if(nextNode == null)
                {
                    int estimate = (Math.abs(tox - xx) + Math.abs(toy - yy)) * 10;
                    // A straight step costs 10 and a diagonal one 14.
                    nextNode = Math.abs(xx - minNode.x) != Math.abs(yy - minNode.y) ? new TreeNode(xx, yy, minNode.cost + 10, estimate) : new TreeNode(xx, yy, minNode.cost + 14, estimate);
                    nextNode.parent = minNode;
                    putNode(nextNode, openList);
                    continue;
                }
                // A shorter route to an open node replaces its cost, parent and total.
                int cost = nextNode.x != minNode.x && nextNode.y != minNode.y ? minNode.cost + 14 : minNode.cost + 10;
                if(nextNode.cost > cost)
                {
                    nextNode.cost = cost;
                    nextNode.parent = minNode;
                    nextNode.total = nextNode.cost + nextNode.estimate;
                }
            }

        } while(true);
        Vector v = new Vector();
        if(found)
        {
            // Follows parents from the goal back to the start. The start tile is included and is
            // never checked for blocking.
            for(TreeNode p = getNode(tox, toy, closeList); p != null; p = p.parent)
            {
                v.addElement(new byte[] {
                    (byte)p.x, (byte)p.y
                });
                System.out.println((new StringBuilder()).append(p.x).append(",").append(p.y).toString());
            }

        }
        // Reverses the list so the path runs from the start to the goal. If the goal is
        // unreachable or blocked, the result is empty.
        for(int z = v.size() - 1; z >= 0; z--)
        {
            path.addElement(v.elementAt(z));
        }

        return path;
    }

    /**
     * Linear scan that returns null on an empty list. On equal totals, the later node in
     * enumeration order wins.
     */
    private static TreeNode getMinNode(Hashtable list)
    {
        TreeNode best = null;
        Enumeration e = list.elements();
        do
        {
            if(!e.hasMoreElements())
            {
                break;
            }
            TreeNode n = (TreeNode)e.nextElement();
            if(best == null)
            {
                best = n;
            } else
            if(best.total >= n.total)
            {
                best = n;
            }
        } while(true);
        return best;
    }

    private static void putNode(TreeNode node, Hashtable list)
    {
        // The key packs x above bit 16 and y below it; for example, (3, 5) gives 196613.
        list.put(new Integer((node.x << 16) + node.y), node);
    }

    private static TreeNode getNode(int x, int y, Hashtable list)
    {
        return (TreeNode)list.get(new Integer((x << 16) + y));
    }

    public final void run()
    {
        try
        {
            Random r = new Random();
            // nextInt() % 9 lies in -8..8, so hint lies in 0..8.
            int hint = Math.abs(r.nextInt() % 9);
            // Stays 1 when there is no stream.
            int size = 1;
            // The loading thread closes and clears the field when it is done, so the stream is
            // read through a copy taken once.
            DataInputStream in = stream;
            if(in != null)
            {
                // The total is taken once, before loadMap has read much, so later values of
                // available() measure the remaining bytes against it.
                size = in.available();
            }
            do
            {
                if(in == null)
                {
                    break;
                }
                if(in.available() == 0)
                {
                    break;
                }
                // For example, a size of 5000 with 3000 bytes still available reports 2000 loaded.
                int loaded = size - in.available();
                parent.drawHintBar(hint, loaded, size);
                GameScreen.sleep(10L);
            } while(true);
            // Draws a full bar once the stream is drained.
            parent.drawHintBar(hint, size, size);
            GameScreen.sleep(10L);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadMap()
        throws IOException
    {
        // The header is a skipped byte, width - 1, height - 1, two skipped bytes, the sheet count
        // and the image count. The width and height bytes are unsigned, so maps run from 1 to 256
        // tiles a side.
        stream.readByte();
        xSize = ByteUtil.toUnsignedByte(stream.readByte()) + 1;
        ySize = ByteUtil.toUnsignedByte(stream.readByte()) + 1;
        stream.readByte();
        stream.readByte();
        int sheetCount = ByteUtil.toUnsignedByte(stream.readByte());
        int imageCount = ByteUtil.toUnsignedByte(stream.readByte());
        int imageIndex = 0;
        images = new Image[imageCount + 1];
        for(int sheet = 0; sheet < sheetCount; sheet++)
        {
            int w = ByteUtil.toUnsignedByte(stream.readByte());
            int h = ByteUtil.toUnsignedByte(stream.readByte());
            String sheetName = stream.readUTF();
            Image image = ResourcePack.getImage((new StringBuilder()).append(sheetName).append(".png").toString());
            // Sheets are split into w x h tiles and appended in order, so sheet order fixes the
            // tile indices.
            Image tiles[] = Display2.splitImage(image, w, h);
            System.arraycopy(tiles, 0, images, imageIndex, tiles.length);
            imageIndex += tiles.length;
        }

        byte animCount = stream.readByte();
        if(animCount > 0)
        {
            animFrames = new Image[animCount][];
            animStates = new byte[animCount][3];
            for(int anim = 0; anim < animCount; anim++)
            {
                int baseTile = ByteUtil.toUnsignedByte(stream.readByte());
                byte frameCount = stream.readByte();
                animStates[anim][0] = 0;
                animStates[anim][1] = frameCount;
                animStates[anim][2] = (byte)baseTile;
                animFrames[anim] = new Image[frameCount];
                for(int t = 0; t < frameCount; t++)
                {
                    // An animation's frames are the frameCount tiles that follow its base tile
                    // baseTile.
                    animFrames[anim][t] = images[baseTile + t];
                }

            }

        }
        mapData = new byte[ySize][xSize];
        for(int tileY = 0; tileY < ySize; tileY++)
        {
            for(int tileX = 0; tileX < xSize; tileX++)
            {
                int tile = ByteUtil.toUnsignedByte(stream.readByte());
                // A raw 255 is stored as 127.
                if(tile == 255)
                {
                    mapData[tileY][tileX] = 127;
                } else
                {
                    mapData[tileY][tileX] = (byte)tile;
                }
            }

        }

        // one bit per tile, stored into the tile's high bit
        int n = xSize * ySize;
        // Rounds up to whole longs; for example, 300 tiles need 4 full words plus 1 for the last
        // 44 bits.
        long blockedBits[] = new long[n / 64 + (n % 64 > 0 ? 1 : 0)];
        for(int i = 0; i < blockedBits.length; i++)
        {
            blockedBits[i] = stream.readLong();
        }

        for(int idx = 0; idx < xSize * ySize; idx++)
        {
            int r = idx / xSize;
            int c = idx % xSize;
            int word = idx / 64;
            int bit = idx % 64;
            // Tile idx uses bit idx % 64 of word idx / 64, counted from the least significant bit.
            // For example, idx 70 reads bit 6 of word 1.
            mapData[r][c] = (byte)(mapData[r][c] | ((byte)(blockedBits[word] >> bit & 1L) << 7 & 0xff));
        }

        stream.close();
        // The field is cleared here, while run keeps its own copy and stops once available()
        // reaches 0.
        stream = null;
    }
}
