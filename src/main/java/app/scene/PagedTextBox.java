/*
 * Shows text page by page in a framed box at the bottom of the screen, revealing the current row
 * one character per paint. setText wraps the text, sizes the box and resets paging. animate slides
 * the frame open while the widget is selected and shut otherwise. handleKey and advance move
 * through the pages and set finished after the last one. paint itself advances the reveal
 * position, so the text moves on only while the box is drawn open.
 */
package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;

public final class PagedTextBox extends Widget{
    private String[] lines;
    private int pageIndex,scrollOffset,scrollTarget;
    private Display2 screen;
    private int linesPerPage = 3;
    private int pageCount;
    private int textX,textY,lineSpacing;
    /**
     * These are the row within the page being revealed and how many of its characters show; a
     * linePartIndex equal to linesPerPage means the whole page is shown.
     */
    private int linePartIndex,charOffset;
    private boolean noArrows;
    private final int scrollStep = Display2.fontHeight;
    public boolean finished;
    private Image icon;
    private int iconAlign;
    
    public PagedTextBox(Display2 screen,boolean noArrows){
        this.screen = screen;
        this.noArrows = noArrows;
        lineSpacing = Display2.fontHeight+1;
        setSoftKeys((byte)-1,(byte)-1);
    }
    
    public final void setText(String text,int maxLines,boolean pack){
        Vector lineCache = new Vector();
        Display2.wrapText(lineCache,text,Display2.width-((cornerWidth+2)<<1)-4);
        int count = lineCache.size();
        if(pack){
            if(count<maxLines){
                linesPerPage = count;
                // A one-line text still gets a two-line box.
                if(count==1) linesPerPage++;
            }else{
                linesPerPage = maxLines;
            }
        }else{
            linesPerPage = maxLines;
        }
        // Height covers both corners with a pixel each, the lines, one pixel between lines and two
        // pixels of padding; the box then sits at the bottom, centred.
        setSize(Display2.width,((cornerHeight+1)<<1)+linesPerPage*Display2.fontHeight+(linesPerPage-1)+2);
        setPosition(Display2.width-width>>1,Display2.height-height);
        lines = new String[count];
        for(int a = 0;a<count;a++) lines[a] = (String)lineCache.elementAt(a);
        scrollOffset = scrollTarget = height>>1;
        if(lines.length>linesPerPage){
            // The page count rounds up: 7 lines at 3 per page give 2 pages plus one for the
            // leftover line.
            pageCount = lines.length/linesPerPage;
            if(lines.length%linesPerPage!=0) pageCount++;
        }else{
            pageCount = 1;
        }
        textX = x+cornerWidth+1;
        textY = y+cornerHeight+1;
        pageIndex = linePartIndex = charOffset = 0;
        finished = false;
    }
    
    public final boolean animate(){
        // The slide runs at a constant font-height step each frame and returns true only on the
        // frame it ends.
        if(selected){
            if(scrollOffset!=0){
                scrollOffset-=scrollStep;
                if(scrollOffset<=0){
                    scrollOffset = 0;
                    return true;
                }
            }
            return false;
        }else if(scrollOffset!=scrollTarget){
            scrollOffset+=scrollStep;
            if(scrollOffset>=scrollTarget){
                scrollOffset = scrollTarget;
                return true;
            }
        }
        return false;
    }
    
    public final void resetScroll(){
        scrollOffset=0;
    }
    
    public final boolean isScrollDone(){
        if(!selected&&scrollOffset==scrollTarget) return true;
        return false;
    }
    
    public final void handleKey(int gameKey){
        if(gameKey==2) advance();
        else{
            if(gameKey==1&&pageIndex>0){
                pageIndex--;
                linePartIndex = charOffset = 0;
                screen.clearKeys();
            }
        }
    }
    
    public final void advance(){
        // Pressing on a page still being typed shows the whole page at once; pressing on a fully
        // shown page turns to the next one or, on the last, sets finished.
        if(linePartIndex==linesPerPage&&charOffset==0){
            if(pageIndex<(pageCount-1)){
                pageIndex++;
                linePartIndex = charOffset = 0;
                screen.clearKeys();
            }else{
                finished = true;
            }
        }else{
            linePartIndex = linesPerPage;
            charOffset = 0;
        }
    }
    
    public final void setIcon(Image img,int align){
        icon = img;
        iconAlign = align;
    }
    public final void paint(Graphics g){
        // The frame shrinks equally from top and bottom by scrollOffset, so it opens from the
        // middle.
        drawFrame(x,y+scrollOffset,width,height-(scrollOffset<<1),g);
        g.setClip(x,y,width,height);
        if(scrollOffset==0){
            g.setColor(0x111111);
            int lineIndex = pageIndex*linesPerPage;
            int b;
            for(b = 0;b<linesPerPage&&lineIndex<lines.length;b++,lineIndex++){
                String line = lines[lineIndex];
                // A '#' at the very start of the text is dropped, and that first line is drawn
                // white; the dark colour returns once the line is fully drawn.
                if(lineIndex==0&&line.charAt(0)=='#'){
                    line = line.substring(1);
                    g.setColor(0xFFFFFF);
                }
                // Rows above linePartIndex are drawn whole. The row being revealed is cut at
                // charOffset and ends the loop, so later rows stay hidden; each paint adds one
                // character, and at the end of the row the reveal moves to the next.
                if(linePartIndex!=b){
                    g.drawString(line,textX,textY+b*lineSpacing,Graphics.TOP|Graphics.LEFT);
                    if(lineIndex==0) g.setColor(0x111111);
                }else{
                    // typewriter effect: reveal the current line one character per frame
                    g.drawString(line.substring(0,charOffset),textX,textY+b*lineSpacing,Graphics.TOP|Graphics.LEFT);
                    if((++charOffset)==line.length()){
                        linePartIndex++;
                        charOffset = 0;
                    }
                    break;
                }
            }
            if(!noArrows){
                g.setColor(0x888888);
                if(pageIndex>0) g.drawString("3",x+width-cornerWidth-2,y+cornerHeight+2,Graphics.TOP|Graphics.RIGHT);
                if(noArrows) g.drawString("9",x+width-cornerWidth-2,y+height-cornerHeight-2,Graphics.BOTTOM|Graphics.RIGHT);
                else if(lineIndex<lines.length) g.drawString("9",x+width-cornerWidth-2,y+height-cornerHeight-2,Graphics.BOTTOM|Graphics.RIGHT);
            }
            if(icon!=null){
                // The icon sits above the box, outside its clip, so the clip is widened first;
                // align 0 puts it at the left, any other value at the right.
                g.setClip(0,0,Display2.width,Display2.height);
                if(iconAlign==0) g.drawImage(icon,x+2,y,Graphics.BOTTOM|Graphics.LEFT);
                else g.drawImage(icon,x+width-2,y,Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
        g.setClip(0,0,Display2.width,Display2.height);
    }
}
