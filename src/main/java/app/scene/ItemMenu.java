package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.engine.Display2;

/**
 * Paged text box. It slides open from its centre, reveals one more line per paint, and switches
 * pages with keys 4 and 8, wrapping at both ends.
 */
public final class ItemMenu extends Widget {
   
   private String[] lines;
   private int slideOffset; 
   private int slideTarget; 
   private Display2 canvas;

   private int linesPerPage;
   private int pageCount; 
   private int currentPage; 
   private boolean scrollable; 
   private int scrollBarX;
   private int scrollBarY;
   private int scrollBarWidth;
   private int scrollBarHeight = 3; 
   private int thumbBaseX;
   private int thumbY;
   private int thumbStep;
   private int thumbHeight;
   private int thumbRemainder;

   
   private int visibleLines;
   private int slideStep = Display2.fontHeight; 

   public ItemMenu(String message, String title, int linesPerPage, Display2 canvas) {
      this.canvas = canvas;
      String text = message;
      if (title != null) {
         text =  (new StringBuffer()).append(title).append("：\n").append(message).toString();
      }
      Vector tempList = new Vector();
      int menuWidth = Display2.width;
      
      // The wrap width leaves cornerWidth + 2 pixels free on each side.
      Display2.wrapText(tempList, text, menuWidth - ((getCornerWidth() + 2) << 1));
      if (this.lines != null) {
         this.lines = null;
      }

      this.lines = new String[tempList.size()];

      for(int i = 0; i < this.lines.length; ++i) {
         this.lines[i] = (String)tempList.elementAt(i);
      }

      this.linesPerPage = linesPerPage;
      // Each line takes fontHeight + 1 pixels, plus one pixel and a corner at top and bottom.
      // Example: 5 lines, fontHeight 12, corner 4 gives 1 + 5 + 60 + 8 = 74. If this exceeds the
      // screen, lines per page are recomputed from the screen height.
      int menuHeight = 1 + this.linesPerPage + this.linesPerPage * Display2.fontHeight + (getCornerHeight() << 1);
      if (menuHeight > Display2.height) {
         menuHeight = Display2.height;
         this.linesPerPage =
            (menuHeight - ((getCornerHeight() + 1) << 1)) / (Display2.fontHeight + 1);
      }

      this.setSize(Display2.width, menuHeight);
      this.setPosition((Display2.width - this.getWidth()) >> 1, (Display2.height - this.getHeight()) >> 1);
      // slideOffset starts at half the height, so the frame is drawn with zero height until
      // animate closes the gap.
      this.slideTarget = this.getHeight() >> 1;
      this.slideOffset = this.slideTarget;
      if (this.linesPerPage < this.lines.length) {
    	  // When paging, the scroll bar (scrollBarHeight + 1 pixels) is taken from the text area,
    	  // and pageCount rounds up. Example: 25 lines at 6 per page gives 5 pages.
    	  this.linesPerPage = (menuHeight - ((getCornerHeight() + 1) << 1) - scrollBarHeight - 1) / (Display2.fontHeight + 1);
         this.pageCount = this.lines.length / this.linesPerPage;
         if (this.lines.length % this.linesPerPage != 0) {
            ++this.pageCount;
         }

         this.scrollable = true;
         this.scrollBarWidth = this.getWidth() - ((getCornerWidth() + 1) << 1) - getCornerWidth();
         this.scrollBarX = this.x + getCornerWidth() + 1;
         this.scrollBarY = this.y + this.getHeight() - getCornerHeight() - 1 - scrollBarHeight;
         this.thumbBaseX = this.scrollBarX + 1;
         this.thumbY = this.scrollBarY + 1;
         // The bar interior is split evenly per page. The remainder is added to every page after
         // the first, so the last thumb ends at the bar end. Example: interior 100 with 3 pages
         // gives step 33, remainder 1, and offsets 0, 34, 67.
         this.thumbStep = (this.scrollBarWidth - 2) / this.pageCount;
         this.thumbRemainder = (this.scrollBarWidth - 2) % this.pageCount;
         this.thumbHeight = scrollBarHeight - 2;
         this.visibleLines = 0;
      } else {
         this.pageCount = 1;
         this.scrollable = false;
         this.visibleLines = 0;
      }

      this.currentPage = 0;
   }

  
   public final void handleKey(int keycode) {
      switch(keycode) {
      case 4:
         --this.currentPage;
         if (this.currentPage < 0) {
            this.currentPage = this.pageCount - 1;
         }

         // Resetting visibleLines makes the new page reveal line by line again.
         this.visibleLines = 0;
         return;
      case 8:
         ++this.currentPage;
         if (this.currentPage >= this.pageCount) {
            this.currentPage = 0;
         }

         this.visibleLines = 0;
         break;
      default:
         break;
      }

   }

   
   /**
    * Moves slideStep pixels per call, toward 0 while selected and toward half height otherwise.
    * Returns true only on the call that reaches the end.
    */
   public final boolean animate() {
      if (this.selected) {
         if (this.slideOffset != 0) {
            this.slideOffset -= this.slideStep;
            if (this.slideOffset <= 0) {
               this.slideOffset = 0;
               return true;
            }
         }
      } else if (this.slideOffset != this.slideTarget) {
         this.slideOffset += this.slideStep;
         if (this.slideOffset >= this.slideTarget) {
            this.slideOffset = this.slideTarget;
            return true;
         }
      }

      return false;
   }

   public final void paint(Graphics g) {
      drawFrame(this.x, this.y + this.slideOffset, this.getWidth(), this.getHeight() - (this.slideOffset << 1), g);
      int offset = Display2.fontHeight;
      // Text and scroll bar are drawn only once the box is fully open.
      if (this.slideOffset == 0) {
         g.setClip(this.x + getCornerWidth() + 1, this.y + getCornerHeight() + 1, this.getWidth() - ((getCornerWidth() + 1) << 1), this.getHeight() - ((getCornerHeight() + 1) << 1));
         g.setColor(1118481);
         int i = this.currentPage * this.linesPerPage;
         // visibleLines grows by one per paint up to linesPerPage; the loop also stops at the last
         // line of a short final page.
         if (this.visibleLines != this.linesPerPage) {
            ++this.visibleLines;
         }
         
         for(int j = 0; j < this.visibleLines && j + i < this.lines.length; ++j) {
            g.drawString(this.lines[j + i], this.x + getCornerWidth() + 1, this.y + getCornerHeight() + 1 + j * (offset + 1), Graphics.TOP | Graphics.LEFT);
         }

         if (this.scrollable) {
            g.setClip(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
            g.setColor(16776414);
            g.fillRect(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
            g.setColor(10592405);
            g.fillRect(this.thumbBaseX + this.currentPage * this.thumbStep + (this.currentPage == 0 ? 0 : 1) * this.thumbRemainder, this.thumbY, this.thumbStep, this.thumbHeight);
         }

         g.setClip(0, 0, Display2.width, Display2.height);
      }

   }
}
