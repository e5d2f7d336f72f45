/*
 * Shows a chat overlay that covers the whole screen. Each added message gets a bracketed label, is
 * wrapped to the widget width and is stored line by line, with one timestamp per line kept in a
 * parallel vector. paint stacks the lines upward from the bottom edge, drops expired lines from
 * the front, and splits a leading label off to draw it in its own colour.
 */
package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.engine.Display2;

public final class ChatBox extends Widget{
    /**
     * Milliseconds a line stays on screen after it was added.
     */
    private long timeout = 5000;
    private Vector messages;
    /**
     * Holds Long timestamps, one for each entry in messages at the same index, so both vectors
     * must grow and shrink together.
     */
    private Vector times;
    private int lineHeight;
    private int prefixIndex;
    private String[] prefixes = new String[]{"【系统】: ","【私聊】: ","【场景】: ","【世界】: "};
    private int[] prefixColors = new int[]{0xFF0000,0xFFFF00,0x00FF00,0x0000FF};
    private int prefixWidth;
    
    public ChatBox(Display2 screen){
        messages = new Vector();
        times = new Vector();
        lineHeight = Display2.fontHeight+2;
        setSize(Display2.width,Display2.height);
        setPosition(0,0);
        // The system prefix width is cached once; only slot 3 of prefixes is ever overwritten, so
        // slot 0 and this width stay valid.
        prefixWidth = Display2.font.stringWidth(prefixes[0]);
    }
    
    public final void addSystemMessage(String message,int imsi){
        prefixIndex = 0;
        // Every message here gets the system prefix.
        message = new StringBuffer().append(prefixes[0]).append(message).toString();
        Vector lines = new Vector();
        // Four pixels are left for margins, and every wrapped line gets the same timestamp, so all
        // of them expire together.
        Display2.wrapText(lines,message,this.width-4);
        int size = lines.size();
        for(int i=0;i<size;i++){
            messages.addElement(lines.elementAt(i));
            times.addElement(new Long(System.currentTimeMillis()));
        }
    }
    
    public final void addNamedMessage(String message,String alias){
        prefixIndex = 3;
        // The alias goes into slot 3; each line keeps its own label in its text, which paint reads.
        prefixes[prefixIndex] = alias;
        message = new StringBuffer().append("【").append(alias).append("】: ").append(message).toString();
        Vector lines = new Vector();
        Display2.wrapText(lines,message,this.width-4);
        int size = lines.size();
        for(int i=0;i<size;i++){
            messages.addElement(lines.elementAt(i));
            times.addElement(new Long(System.currentTimeMillis()));
        }
    }
    
    public final void handleKey(int gameKey){
        
    }
    
    public final boolean animate(){
        // Returns true on every frame; this widget has no slide animation.
        return true;
    }
    
    public final boolean hasMessages(){
        if(messages.size()>0) return true;
        return false;
    }
    
    public final void paint(Graphics g){
        int size = messages.size();
        // Lines are stored in insertion order, so timestamps never decrease; once the first
        // unexpired line is found, every later one is newer and the check stops.
        boolean needClean = true;
        for(int a=0;a<size;a++){
            if(needClean){
                if(System.currentTimeMillis()-((Long)times.elementAt(a)).longValue()>=timeout){
                    messages.removeElementAt(a);
                    times.removeElementAt(a);
                    size--;
                    a--;
                    continue;
                }
                needClean = false;
            }
            String message = (String)messages.elementAt(a);
            int x = this.x+1,y = this.height-(size-a)*lineHeight;
            int end;
            if(message.charAt(0)=='【'&&(end=message.indexOf("】: "))>0){
                // The bracketed prefix up to "】: " is cut off and drawn as the line's label: the
                // system prefix in its colour, or a named message's alias in the colour of slot 3.
                int kind = message.startsWith(prefixes[0])?0:3;
                String label = kind==0?prefixes[0]:message.substring(1,end);
                message = message.substring(end+3);
                Display2.drawOutlinedString(label,x,y,0xFFFFFF,prefixColors[kind],Graphics.TOP|Graphics.LEFT,g);
                x+=kind==0?prefixWidth:Display2.font.stringWidth(label);
            }
            Display2.drawShadowedString(message,x,y,0xFFFFFF,0x000000,Graphics.TOP|Graphics.LEFT,g);
        }
    }
}
