/*
 * Shows a centred, framed menu of text items with optional icons, a title, greyed disabled entries
 * and a scroll bar when items outrun the visible rows. layout derives all pixel geometry from
 * position and size, so setVisibleRows, setWidth and moveTo call it after changing those.
 * handleKey moves the selection while keeping scrollTop (list offset) and scrollLine (the
 * selection's row inside the window) in step. animate slides the frame open or shut, and paint
 * draws the content only once the frame is fully open.
 */
package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;

public final class OptionList extends Widget{
    
    private String[] items;
    private boolean[] disabled;
    private int selectedIndex;
    private int rowHeight;
    private int textColor = 0xFFFFFF;
    private int disabledColor = 0x666666;
    private int maxScroll,scrollY;
    private boolean scrollable;
    private int trackX,trackY,trackWidth,trackHeight;
    private int thumbX,thumbY,thumbWidth,thumbHeight,thumbRemainder;
    private int visibleRows;
    private int contentX,contentY,contentWidth,contentHeight;
    private int scrollTop,scrollLine;
    private Image[] icons;
    private boolean hasIcons;
    private int iconWidth,iconHeight;
    private int textX,textY,iconX,iconY;
    private Display2 display;
    private String title;
    /**
     * Holds one code per item; getCode returns the one for the current selection, so it needs at
     * least as many entries as items.
     */
    private byte[] codes;
    private int scrollStepSize = Display2.fontHeight<<1,scrollSpeed = scrollStepSize;
    private int marqueeOffset;
    private boolean marqueeForward = true;
    
    public OptionList(String[] items,Image[] icons,String title,byte[] codes,Display2 display){
        this.display = display;
        this.codes = codes;
        this.items = items;
        this.icons = icons;
        this.title = title;
        if(items.length+(title!=null?1:0)>visibleRows) scrollable = true;
        selectedIndex = 0;
        if(icons!=null){
            hasIcons = true;
            // Every icon is laid out with the first icon's size, and paint draws icons[a] for each
            // item.
            iconWidth = icons[0].getWidth();
            iconHeight = icons[0].getHeight();
        }
        // rowHeight must be set before setVisibleRows, which sizes the box from it and calls
        // layout; layout sets scrollable again from the final row count.
        rowHeight = Display2.fontHeight+2;
        setVisibleRows(this.items.length);
        // The list starts collapsed at half its height; animate brings scrollY to zero while the
        // widget is selected.
        maxScroll = height>>1;
        scrollY = maxScroll;
        setSoftKeys((byte)0,(byte)1);
    }
    
    public OptionList(String[] items,boolean[] disabled,Image[] icons,String title,byte[] codes,Display2 display){
        this(items,icons,title,codes,display);
        // disabled is still null while the other constructor runs, so layout skipped it; the first
        // enabled item is chosen here instead.
        this.disabled = disabled;
        if(disabled!=null){
            for(int a=0;a<disabled.length;a++){
                if(disabled[a]==false){
                    select(a);
                    break;
                }
            }
        }
    }
    
    public final void setItem(String content,int index){
        items[index] = content;
    }
    
    public final String getItem(int index){
        return items[index];
    }
    

    public final void setVisibleRows(int rows){
        this.visibleRows = rows;
        // Width is three quarters of the screen (240 gives 120+60=180); height fits the rows plus
        // both corners and four pixels of padding.
        setSize((Display2.width>>1)+(Display2.width>>2),rows*rowHeight+(cornerHeight<<1)+2+2);
        // Shifts bind looser than minus, so this is (screen - size) >> 1, which centres the box:
        // (240-180)>>1 = 30.
        setPosition(Display2.width-width>>1,Display2.height-height>>1);
        layout();
    }
    
    public final void setWidth(int width){
        setSize(width,getHeight()); 
        setPosition(Display2.width-width>>1,getY());
        layout();
    }
    
    public final void moveTo(int x,int y){
        setPosition(x,y);
        layout();
    }
    
    public final int size(){
        return items.length;
    }
    

    private void layout(){
        if(items.length+(title!=null?1:0)>visibleRows){
            scrollable = true;
            trackWidth = 3;
            trackX = x+width-trackWidth-cornerWidth-2-1;
            trackY = y+cornerHeight+1+(title!=null?Display2.fontHeight:0);
            trackHeight = height-(cornerHeight<<1)-2-2-(title!=null?Display2.fontHeight+2:0);
            thumbX = trackX+1;
            thumbY = trackY+1;
            thumbWidth = trackWidth-2;
            // The track interior is split into one slot per item, and paint adds the leftover
            // pixels to every slot after the first. With an inner height of 47 and 5 items, slots
            // are 9 high with 2 spare, so item 4 ends at 2+36+9 = 47.
            thumbHeight = (trackHeight-2)/items.length;
            thumbRemainder = (trackHeight-2)%items.length;
        }else{
            scrollable = false;
            trackWidth = 0;
        }
        contentX = x+cornerWidth+1;
        contentY = y+cornerHeight+1+(title!=null?Display2.fontHeight:0);
        // Besides both corners, this leaves 8 pixels with a 3-pixel track and 4 without one.
        contentWidth = width-(cornerWidth<<1)-trackWidth-3-(trackWidth==0?1:2);
        contentHeight = height-(cornerHeight<<1)-2-2-(title!=null?Display2.fontHeight:0);
        // Scroll state goes back to the top while selectedIndex is kept; with a disabled array,
        // the first enabled item is selected again below.
        scrollTop = scrollLine = 0;
        if(hasIcons){
            textX = contentX+1+1+1+iconWidth;
            textY = contentY+1;
            iconX = contentX+1;
            iconY = contentY+(((rowHeight-iconHeight)>>1));
        }else{
            textX = contentX+1+1;
            textY = contentY+1;
        }
        if(disabled!=null){
            for(int a=0;a<disabled.length;a++){
                if(disabled[a]==false){
                    select(a);
                    break;
                }
            }
        }
    }
    
    public final int getSelected(){
        return selectedIndex;
    }
    
    private void select(int index){
        // Index 0 is rejected, which leaves the constructor's default of 0. With visibleRows 5 and
        // rowHeight 14, index 7 goes on the last visible row: scrollLine 56 and scrollTop 3*14 =
        // 42.
        if(index>0&&index<items.length){
            selectedIndex = index;
            scrollLine = (selectedIndex>=visibleRows?visibleRows-1:selectedIndex)*rowHeight;
            scrollTop = (selectedIndex>=visibleRows?selectedIndex-(visibleRows-1):0)*rowHeight;
        }
    }

    
    public final byte getCode(){
        return codes[selectedIndex];
    }

    public final void handleKey(int gameKey){
        int visibleCount = visibleRows;
        // With every item disabled the search stops back at the item it started from.
        int start = selectedIndex;
        // When the list scrolls, a title takes one visible row, so the selection window is one row
        // shorter.
        if(title!=null&&scrollable) visibleCount--;
        switch(gameKey){
            case 1:{
                do{
                    selectedIndex--;
                    if(selectedIndex<0){
                        selectedIndex = items.length-1;
                        // Wrapping back from the first item jumps to the last one with the window
                        // at the bottom: 8 items, 5 visible rows and rowHeight 14 give scrollTop
                        // 42 and scrollLine 56.
                        scrollTop = items.length>visibleCount?(items.length-visibleCount)*rowHeight:0;
                        scrollLine = (visibleCount-1)*rowHeight;
                    }else{
                        if(scrollLine>0){
                            scrollLine-=rowHeight;
                        }else{
                            scrollTop-=rowHeight;
                        }
                    }
                }while(disabled!=null&&disabled[selectedIndex]==true&&selectedIndex!=start);
                marqueeOffset = 0;
                marqueeForward = true;
                break;
            }
            case 2:{
                do{
                    selectedIndex++;
                    if(selectedIndex>=items.length){
                        selectedIndex = 0;
                        scrollLine = scrollTop = 0;
                    }else{
                        if(scrollLine<(visibleCount-1)*rowHeight){
                            scrollLine+=rowHeight;
                        }else{
                            scrollTop+=rowHeight;
                        }
                    }
                }while(disabled!=null&&disabled[selectedIndex]==true&&selectedIndex!=start);
                marqueeOffset = 0;
                marqueeForward = true;
                break;
            }
        }
    }
    
    public final boolean animate(){
        // Opening slows down: with scrollStepSize 24 and scrollY 50, the frames give 26, then 6,
        // then 0, returning true and resetting the speed. The speed never drops below 4, while
        // closing speeds up by 4 each frame.
        if(selected){
            if(scrollY!=0){
                scrollY-=scrollSpeed;
                scrollSpeed-=4;
                if(scrollSpeed<4) scrollSpeed = 4;
                if(scrollY<=0){
                    scrollY = 0;
                    scrollSpeed = scrollStepSize;
                    return true;
                }
            }
            return false;
        }else if(scrollY!=maxScroll){
            scrollY+=scrollSpeed;
            scrollSpeed+=4;
            if(scrollY>=maxScroll){
                scrollY = maxScroll;
                scrollSpeed = scrollStepSize;
                return true;
            }
        }
        return false;
    }
    
    public final void resetScroll(){
        scrollY=0;
    }
    
    public final void paint(Graphics g){
        // While sliding, only the frame is drawn, inset from the top by scrollY.
        drawFrame(x,y+scrollY,width,height-scrollY,g);
        int selectedY = 0;
        if(scrollY==0){
            if(title!=null){
                g.setClip(x,y,width,height);
                g.setColor(textColor);
                g.drawString(title,contentX+(contentWidth>>1),contentY,Graphics.BOTTOM|Graphics.HCENTER);
            }
            g.setClip(contentX,contentY,contentWidth,contentHeight);
            for(int a=0;items!=null&&a<items.length;a++){
                if(hasIcons) g.drawImage(icons[a],iconX,iconY+a*rowHeight-scrollTop,Graphics.TOP|Graphics.LEFT);
                if(a==selectedIndex){
                    selectedY = textY+a*rowHeight-scrollTop;
                    g.setColor(0xFFFFFF);
                    int limit = 0;
                    // scroll the selected item back and forth when it is wider than the list
                    if((limit=(Display2.font.stringWidth(items[a])-contentWidth))>0){
                        if(marqueeForward){
                            marqueeOffset-=2;
                        }else{
                            marqueeOffset+=2;
                        }
                        if(marqueeOffset>10||marqueeOffset<-limit-10){
                            marqueeForward = !marqueeForward;
                        }
                    }
                    g.drawString(items[a],textX+marqueeOffset,selectedY,Graphics.TOP|Graphics.LEFT);
                }else if(disabled!=null&&disabled[a]==true){
                    g.setColor(disabledColor);
                    g.drawString(items[a],textX,textY+a*rowHeight-scrollTop,Graphics.TOP|Graphics.LEFT);
                }else{
                    g.setColor(0x111111);
                    g.drawString(items[a],textX,textY+a*rowHeight-scrollTop,Graphics.TOP|Graphics.LEFT);
                }
            }
            if(scrollable){
                g.setClip(trackX,trackY,trackWidth,trackHeight);
                g.setColor(0xFFFCDE);
                g.fillRect(trackX,trackY,trackWidth,trackHeight);
                g.setColor(0xA1A095);
                // This is the selection's slot, with the remainder added for every index after 0,
                // as set up in layout.
                g.fillRect(thumbX,thumbY+selectedIndex*thumbHeight+(selectedIndex==0?0:1)*thumbRemainder,thumbWidth,thumbHeight);
            }
            g.setClip(0,0,Display2.width,Display2.height);
            // The cursor is drawn at the widget's left edge beside the selected row and steps one
            // animation frame per paint.
            cursorImage.draw(x,selectedY,g);
            cursorImage.nextFrame();
        }
    }
}
