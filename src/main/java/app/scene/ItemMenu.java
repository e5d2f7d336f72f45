package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.engine.Display2;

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

   public ItemMenu(String title, String headerText, int linesPerPage, Display2 canvas) {
      this.canvas = canvas;
      String title1 = title;
      String text = headerText;
      ItemMenu itemMenu = this;
      if (text != null) {
         title1 =  (new StringBuffer()).append(text).append("：\n").append(title).toString();
      }
      Vector tempList = new Vector();
      int menuWidth = Display2.width;
      
      Display2.wrapText(tempList, title1, menuWidth - ((getCornerWidth() + 2) << 1));
      if (itemMenu.lines != null) {
         itemMenu.lines = null;
      }

      itemMenu.lines = new String[tempList.size()];

      for(int i = 0; i < itemMenu.lines.length; ++i) {
         itemMenu.lines[i] = (String)tempList.elementAt(i);
      }

      itemMenu.linesPerPage = linesPerPage;
      int menuHeight = 1 + itemMenu.linesPerPage + itemMenu.linesPerPage * Display2.fontHeight + (getCornerHeight() << 1);
      if (menuHeight > Display2.height) {
         menuHeight = Display2.height;
         itemMenu.linesPerPage =
            (menuHeight - ((getCornerHeight() + 1) << 1)) / (Display2.fontHeight + 1);
      }

      itemMenu.setSize(Display2.width, menuHeight);
      itemMenu.setPosition((Display2.width - itemMenu.getWidth()) >> 1, (Display2.height - itemMenu.getHeight()) >> 1);
      itemMenu.slideTarget = itemMenu.getHeight() >> 1;
      itemMenu.slideOffset = itemMenu.slideTarget;
      if (itemMenu.linesPerPage < itemMenu.lines.length) {
    	  itemMenu.linesPerPage = (menuHeight - ((getCornerHeight() + 1) << 1) - scrollBarHeight - 1) / (Display2.fontHeight + 1);
         itemMenu.pageCount = itemMenu.lines.length / itemMenu.linesPerPage;
         if (itemMenu.lines.length % itemMenu.linesPerPage != 0) {
            ++itemMenu.pageCount;
         }

         itemMenu.scrollable = true;
         itemMenu.scrollBarWidth = itemMenu.getWidth() - ((getCornerWidth() + 1) << 1) - getCornerWidth();
         itemMenu.scrollBarX = itemMenu.x + getCornerWidth() + 1;
         itemMenu.scrollBarY = itemMenu.y + itemMenu.getHeight() - getCornerHeight() - 1 - scrollBarHeight;
         itemMenu.thumbBaseX = itemMenu.scrollBarX + 1;
         itemMenu.thumbY = itemMenu.scrollBarY + 1;
         itemMenu.thumbStep = (itemMenu.scrollBarWidth - 2) / itemMenu.pageCount;
         itemMenu.thumbRemainder = (itemMenu.scrollBarWidth - 2) % itemMenu.pageCount;
         itemMenu.thumbHeight = scrollBarHeight - 2;
         itemMenu.visibleLines = 0;
      } else {
         itemMenu.pageCount = 1;
         itemMenu.scrollable = false;
         itemMenu.visibleLines = 0;
      }

      itemMenu.currentPage = 0;
   }

  
   public final void handleKey(int keycode) {
      switch(keycode) {
      case 4:
         --this.currentPage;
         if (this.currentPage < 0) {
            this.currentPage = this.pageCount - 1;
         }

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
      if (this.slideOffset == 0) {
         g.setClip(this.x + getCornerWidth() + 1, this.y + getCornerHeight() + 1, this.getWidth() - ((getCornerWidth() + 1) << 1), this.getHeight() - ((getCornerHeight() + 1) << 1));
         g.setColor(1118481);
         int i = this.currentPage * this.linesPerPage;
         if (this.visibleLines != this.linesPerPage) {
            ++this.visibleLines;
         }
         
         for(int j = 0; j < this.visibleLines && j + i < this.lines.length; ++j) {
            g.drawString(this.lines[j + i], this.x + getCornerWidth() + 1, this.y + getCornerHeight() + 1 + j * (offset + 1), 20);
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
