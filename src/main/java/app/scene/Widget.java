package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;
import game.engine.RangeOverlay;

/**
 * Base for on-screen boxes. Holds position and size and the shared frame images, and turns raw key
 * codes into listener calls or handleKey calls with auto-repeat.
 */
public abstract class Widget {  
   protected static RangeOverlay cursorImage;
   protected static RangeOverlay highlightImage;
   protected static RangeOverlay shadowImage;
   /**
    * Defaults for when the frame images fail to load; the static block replaces them with the
    * image sizes.
    */
   protected static int cornerWidth = 4;
   protected static int cornerHeight = 4;
   private static Image frameTop;
   private static Image frameBottom; 
   private static Image frameLeft;
   private static Image frameRight; 
   protected int x;
   protected int y;
   protected int width;
   protected int height;
   private boolean consumeKeys = true; 
   private Listener keyListener;
   private byte softLeftKey;
   private byte softRightKey;
   private static long lastRepeatTime;
   public boolean selected; 
   private int heldKey; 
   private long pressStartTime;
  
   public static void loadImages() {
      RangeOverlay.loadSprite("allgui", null, false);
      cursorImage = RangeOverlay.getSprite("cursor", false);
      highlightImage = RangeOverlay.getSprite("r-2_3", false);
      shadowImage = RangeOverlay.getSprite("r-2_2", false);
      RangeOverlay.getSprite("r-2_1", false);
      RangeOverlay.getSprite("r-2_0", false);
   }

   public static int getCornerWidth() {
      return cornerWidth;
   }

   public static int getCornerHeight() {
      return cornerHeight;
   }

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }


   public final int getWidth() {
	   return width;
   }

   public final int getHeight() {
	   return height;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final int getY() {
      return y;
   }

   public static RangeOverlay getCursorImage() {
      return cursorImage;
   }

   
   /**
    * Codes 32, 64 and 16 go only to the listener, never to handleKey, and 0 ends a hold. A new or
    * changed key is handled at once. Holding the same key repeats after 300 ms, at most once per
    * 80 ms. lastRepeatTime is static, so that rate is shared by all widgets. Without a listener
    * this returns false and handleKey is never called.
    */
   public final boolean handleKeyEvent(int keyCode) {
      long currentTime;
      if (keyListener != null) {
         if (keyCode == 32) {  //确认
            keyListener.onConfirm(this);
         } else if (keyCode == 64) {  //右软键
        	 keyListener.onCancel(this);
         } else if (keyCode == 16) { //左软键
        	 keyListener.onSelect(this);
         }  else if (keyCode == 0) {
    		if (heldKey != 0) {
               heldKey = 0;
            }
         } else if (heldKey == 0) {
            heldKey = keyCode;
            pressStartTime = System.currentTimeMillis();
            handleKey(keyCode);
         } else if (heldKey != keyCode) {
            heldKey = keyCode;
            pressStartTime = System.currentTimeMillis();
            handleKey(keyCode);
         } else {
            currentTime = System.currentTimeMillis();
            if (currentTime - pressStartTime < 300L) { //连按时间
               return consumeKeys;
            }

            if (currentTime - lastRepeatTime >= 80L) { //上下选择时间
               lastRepeatTime = currentTime;
               handleKey(keyCode);
            }
         }

         return consumeKeys;
      }

      return false;
   }

   
   public final void setListener(Listener listener) {
      keyListener = listener;
   }
 
  
   public final boolean isSelected() {
      return selected;
   }

   public final void setSoftKeys(byte left, byte right) {
      softLeftKey = left;
      softRightKey = right;
   }

  
   /**
    * Soft keys are always cleared, and only a selected widget sets its own.
    */
   public final void select(boolean selected, Display2 canvas) {
      this.selected = selected;
      canvas.clearSoftKeys();
      if (this.selected) {
         canvas.setSoftKeys(softLeftKey, softRightKey);
      }

   }

    
   public abstract void handleKey(int keyCode);

   
   public abstract boolean animate();

   
   public abstract void paint(Graphics g);

  
   /**
    * Draws nothing when frameTop failed to load. Edges are drawn centred, with each side image
    * stacked twice. Corners are then clipped from both ends of the top and bottom images.
    */
   public static void drawFrame(int x, int y, int width, int height, Graphics g) {
      if (frameTop != null) {
         g.setColor(10592405);
         g.fillRect(x, y, width, height);
         g.setClip(x, y, width, height);
         g.drawImage(frameTop, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(frameBottom, x + (width >> 1), y + height, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawImage(frameLeft, x, y + cornerHeight, Graphics.TOP | Graphics.LEFT);
         g.drawImage(frameRight, x + width, y + cornerHeight, Graphics.TOP | Graphics.RIGHT);
         g.drawImage(frameLeft, x, y + cornerHeight + frameLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
         g.drawImage(frameRight, x + width, y + cornerHeight + frameRight.getHeight(), Graphics.TOP | Graphics.RIGHT);

         // Corner pieces take 46 pixels from each end. When the box is no wider than half the top
         // image, they take half the box width instead.
         int left = 46;
         if (width <= (frameTop.getWidth() >> 1)) {
        	 left = (width >> 1);
         }
         
         g.setClip(x, y, left, cornerHeight);
         g.drawImage(frameTop, x, y, Graphics.TOP | Graphics.LEFT);
         g.setClip(x + width - left, y, left, cornerHeight);
         g.drawImage(frameTop, x + width, y, Graphics.TOP | Graphics.RIGHT);
         g.setClip(x, y + height - cornerHeight, left, cornerHeight);
         g.drawImage(frameBottom, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
         g.setClip(x + width - left, y + height - cornerHeight, left, cornerHeight);
         g.drawImage(frameBottom, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
         // The clip is left set to the box, so callers set their own clip afterwards.
         g.setClip(x, y, width, height);
      }

   }

   static {
      try {
         frameTop = Image.createImage("/ft.png");
         // The bottom and right pieces are the top and left images with transform 3, so only two
         // files are loaded. Corner sizes then come from the images.
         frameBottom = Image.createImage(frameTop, 0, 0, frameTop.getWidth(), frameTop.getHeight(), 3);
         frameLeft = Image.createImage("/fl.png");
         frameRight = Image.createImage(frameLeft, 0, 0, frameLeft.getWidth(), frameLeft.getHeight(), 3);
         cornerWidth = frameLeft.getWidth();
         cornerHeight = frameBottom.getHeight();
      } catch (Exception e) { 
          // On a load failure the default corner sizes are kept.
          e.printStackTrace();
      }

   }
}
