/*
 * A startup GameState that plays a short frame-counted animation and then opens the game with
 * GameMIDlet.showGame((byte) 1). update runs once per tick. It copies the display size into
 * Display2's static width and height, then acts on the current state. In state 1 it counts frames,
 * draws through drawFrame and sleeps 50 ms. After frame 44 it frees the images and switches to
 * state 2, whose next update hands over to the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;
import game.engine.GameState;

public final class SplashScreen implements GameState {
    private byte state;
    private Image background;
    /**
     * Loaded in init. drawFrame tests each entry for null before drawing it.
     */
    private Image[] gilbuFrames = new Image[4];
    /**
     * Incremented before each state-1 draw, so the first drawn frame is 1. drawFrame picks what to
     * show from this value.
     */
    private int frameCount;
    private Image gilImage;
    private int screenWidth;
    private int screenHeight;
    private Display2 display;

    /**
     * Caches the screen size and display, loads the four animation frames and the gil image, then
     * starts in state 1.
     */
    public final void init(Display2 instance) {
        this.screenWidth = instance.getWidth();
        this.screenHeight = instance.getHeight();
        this.display = instance;

        for (int i = 0; i < 4; ++i) {
            this.gilbuFrames[i] = Display2.loadImage("/gilbu_" + i + ".png");
        }

        this.gilImage = Display2.loadImage("/gil.png");
        // init() always begins in state 1, skipping state 0.
        this.state = 1;
        instance.clearSoftKeys();
    }

    public final void dispose() {
        this.background = null;
        this.gilbuFrames = null;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final void update(int keyCode) {
        // Refreshed every tick, so both drawFrame and the rest of the program see the display's
        // current size.
        Display2.width = this.display.getWidth();
        Display2.height = this.display.getHeight();
        switch (this.state) {
            case 0:
                if (System.currentTimeMillis() < 2000L) {
                    this.screenWidth = Display2.width;
                    this.screenHeight = Display2.height;
                    this.drawFrame(this.display.getScreenGraphics());
                } else {
                    this.background = null;
                    System.gc();
                    if (this.gilImage != null) {
                        this.state = 1;
                    } else {
                        this.state = 2;
                    }
                }
                break;
            case 1:
                ++this.frameCount;
                this.screenWidth = Display2.width;
                this.screenHeight = Display2.height;
                this.drawFrame(this.display.getScreenGraphics());
                // True once frameCount reaches 44. That is about 44 ticks of 50 ms each plus
                // drawing time.
                if (this.frameCount > 43) {
                    this.frameCount = 0;
                    // The images are dropped before state 2. drawFrame is never called there, so
                    // the null arrays are not touched again.
                    this.gilbuFrames = null;
                    this.gilImage = null;
                    System.gc();
                    this.state = 2;
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
                break;
            case 2:
                ((GameMIDlet) this.display.getMidlet()).showGame((byte) 1);
                break;
            case 3:
                if (System.currentTimeMillis() < 2000L) {
                    Graphics g = this.display.getScreenGraphics();
                    int renderWidth = Display2.width;
                    int renderHeight = Display2.height;
                    g.setColor(16777215);
                    g.fillRect(0, 0, renderWidth, renderHeight);
                    g.drawImage(this.gilImage, renderWidth >> 1, renderHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                ((GameMIDlet) this.display.getMidlet()).showGame((byte) 1);
        }

    }

    /**
     * Frame timeline: 1 to 5 show a green fill only, 6 and 7 add two half-screen blocks, and 8 and
     * 9 add three 80-pixel squares. 10 and 11 show three 70-pixel squares. 12 and 13 show gilbu
     * frame 0 and 14 shows frame 1, each on white. From 15 on, the gil image is drawn, with frame
     * 2 over it at 19 and 20 and frame 3 at 21 and 22.
     */
    private void drawFrame(Graphics g) {
        try {
            switch (this.state) {
                case 0:
                    break;
                case 1:
                    this.fillScreen(g, 6467659);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (this.frameCount < 6) {
                        break;
                    } else if (this.frameCount < 8) {
                        g.setColor(7584341);
                        // Two half-screen blocks, top left and bottom right.
                        g.fillRect(0, 0, this.screenWidth >> 1, this.screenHeight >> 1);
                        g.setColor(8963946);
                        g.fillRect(this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth >> 1, this.screenHeight >> 1);
                        break;
                    } else if (this.frameCount < 10) {
                        g.setColor(9817705);
                        // These squares use fixed pixel positions and are not scaled to the screen
                        // size.
                        g.fillRect(80, 15, 80, 80);
                        g.setColor(6665805);
                        g.fillRect(0, 96, 80, 80);
                        g.setColor(7584341);
                        g.fillRect(81, 16, 80, 80);
                        break;
                    } else if (this.frameCount < 12) {
                        g.setColor(7584341);
                        g.fillRect(0, 0, 70, 70);
                        g.setColor(7584341);
                        g.fillRect(71, 71, 70, 70);
                        g.setColor(7584341);
                        g.fillRect(0, 142, 70, 70);
                        break;
                    } else {
                        // If frame 0 or 1 is null, the break is skipped and that tick shows only
                        // the green fill.
                        if (this.frameCount < 14) {
                            if (this.gilbuFrames[0] != null) {
                                this.fillScreen(g, 16777215);
                                g.drawImage(this.gilbuFrames[0], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                        } else if (this.frameCount < 15) {
                            if (this.gilbuFrames[1] != null) {
                                this.fillScreen(g, 16777215);
                                g.drawImage(this.gilbuFrames[1], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                        } else {
                            this.fillScreen(g, 16777215);
                            if (this.gilImage != null) {
                                g.drawImage(this.gilImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            }

                            if (this.frameCount >= 19) {
                                if (this.frameCount < 21) {
                                    if (this.gilbuFrames[2] != null) {
                                        g.drawImage(this.gilbuFrames[2], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } else if (this.frameCount < 23 && this.gilbuFrames[3] != null) {
                                    g.drawImage(this.gilbuFrames[3], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
            }
        } catch (Exception e) {
            // Any drawing exception is printed and swallowed, so update keeps counting frames.
            e.printStackTrace();
        }

    }

    /**
     * Uses the cached screenWidth and screenHeight, which update sets just before each draw.
     */
    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
}
