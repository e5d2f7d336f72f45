/*
 * Runs a full-screen game canvas on its own thread and drives one GameState at a time in frames of
 * about 16 ms. Key and pointer events write one value into the shared keys field. Each frame,
 * updateScene lets the active or paused Widget use it first, and the state's update receives what
 * is left. Switching state runs in steps: requestState moves to leave mode, the run loop lets any
 * scene close and then disposes the state, and create mode builds the next one. Static helpers
 * split images, draw outlined or shadowed text, wrap and type text, and read or write save data
 * through RecordStoreUtil.
 */
package game.engine;

import app.scene.Widget;
import app.util.RecordStoreUtil;

import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMIDlet;
import unnamed.GameScreen;
import unnamed.SplashScreen;
import unnamed.TitleMenu;

public final class Display2 extends JavaMagicGameCanvas implements Runnable {

    /**
     * Small plain system font used for all text measuring and wrapping here, and set on the screen
     * graphics in the constructor.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * Half the font height by shift, e.g. a height of 13 gives 6.
     */
    public static final int halfFontHeight = fontHeight >> 1;

    /**
     * Button sheet cut into 14x12 tiles at class load; leftSoftKey and rightSoftKey index into it,
     * and null comes back if the image fails to load.
     */
    private static Image[] buttonImages = splitImage(loadImage("/button.png"), 14,
            12);
    /**
     * Tile index drawn at the bottom corner by flushGraphics; -1 draws nothing.
     */
    private byte leftSoftKey;
    private byte rightSoftKey;

    /**
     * Starts at -1, so the thread only sleeps until the first requestState.
     */
    private byte mode = -1;//-1: pause 0: create state 1: play 2: leave state
    private byte shownMode = 1;//the mode that showNotify goes back to
    /**
     * Id built in create mode; nextStateId holds the id to request once leave mode has disposed
     * the current state.
     */
    private byte pendingState;
    private byte nextStateId;

    // ------- input handling

    // Set by the key events, read by the game thread; the battle's target cursor spins on it with
    // no pause while a key points off its range, so a cached read would never see the release.
    private volatile int keys;

    // MIDlet access

    private MIDlet midlet;
    /**
     * While null, create mode builds no state.
     */
    private GameMIDlet gameMidlet;

    // ------- Game State

    private GameState state;

    /**
     * pausedScene has finished animating while selected and gets key events until resumed.
     * activeScene is animating and takes every key. queuedScene is selected after the paused one
     * finishes closing.
     */
    private Widget pausedScene;
    private Widget activeScene;
    private Widget queuedScene;
    private Graphics graphics;

    public static int width, height;

    private long frameStart;
    private long frameTime;

    // ---- constructor
    public Display2(MIDlet m){
      super(false);
      midlet = m;
      setFullScreenMode(true);
      width = super.getWidth();
      height = super.getHeight();
      graphics = super.getGraphics();
      if(graphics != null){
        graphics.setFont(font);
      }
    // The loop starts at once but idles in mode -1 until a state is requested.
    new Thread(this).start( );
    }

    public final Graphics getScreenGraphics( ){
      return graphics;
    }

    public final MIDlet getMidlet( ){
      return midlet;
    }

    /**
     * With a scene paused, that scene is reselected with false so it plays out first, and newScene
     * waits in queuedScene. Otherwise newScene is selected at once. Keys are cleared so the press
     * that caused the switch does not reach the new scene.
     */
    public final void setScene(Widget newScene){
      if(pausedScene != null){
        activeScene = pausedScene;
        activeScene.select(false,this);
        pausedScene = null;
        queuedScene = newScene;
      }else{
        activeScene = newScene;
        activeScene.select(true,this);
      }
      keys = 0;
    }

    public final Widget getPausedScene( ){
      return pausedScene;
    }

    public final Widget getActiveScene( ){
      return activeScene;
    }

    /**
     * Reselects the paused scene with false so it animates out; it does not bring in a queued
     * scene.
     */
    public final void resumeScene( ){
      activeScene = pausedScene;
      if(activeScene != null){
        activeScene.select(false,this);
      }
      pausedScene = null;
      keys = 0;
    }

    //---- returns the key bitfield left for the game state
    private int updateScene( ){
      // Example: with any active scene the result is 0 whatever was pressed. With only a paused
      // scene, keys pass on unless handleKeyEvent returns true.
      int processedKeys = keys;
      if(activeScene != null){
        final boolean finished = activeScene.animate( );
        if(finished){
          // A selected scene that finishes becomes paused and waits for input. An unselected one
          // is done, so the queued scene, if any, takes its place.
          if(activeScene.isSelected( )){
            pausedScene = activeScene;
            activeScene = null;
          }else{
            activeScene = queuedScene;
            queuedScene = null;
            if(activeScene != null){
              activeScene.select(true,this);
            }
          }
        }
        processedKeys = 0;
      }else if(pausedScene != null){
        if( pausedScene.handleKeyEvent(keys)){
          processedKeys = 0;
        }
      }

      return processedKeys;
    }

    /**
     * From play mode this starts leaving and keeps the id for later. From any other mode it goes
     * straight to creation, which is how the leave step in run reaches mode 0.
     */
    public final void requestState(byte id){
      if(mode == 1){
        mode = 2;
        nextStateId = id;
      }else{
        pendingState = id;
        mode = 0;
      }
    }

    public final void run(){
      while(true){
        try{

          // Timestamp for pacing, compared after the frame's work.
          frameStart = System.currentTimeMillis( );

          if(mode == 1){
            state.update(updateScene( ));
            flushGraphics( );
          }else if(mode == 0){
            if(gameMidlet != null){
              // Ids 0, 1 and 4 map to states here; other ids give null.
              state = (
              pendingState == 0?(GameState)new SplashScreen( ) :
              pendingState == 1?(GameState)new TitleMenu( ) :
              pendingState == 4?(GameState)new GameScreen( ) :
              null);
              state.init(this);
            }
            // Play begins on the next pass, even when no state was built because gameMidlet was
            // null.
            mode = 1;
          }else if(mode == 2){
            // Leaving takes several frames: a paused scene is first resumed, its closing animation
            // runs over a black screen, and the state is disposed only once no scene is left.
            if(pausedScene != null){
              resumeScene( );
            }else if(activeScene != null){
              updateScene( );
              graphics.setColor(0x000000);
              graphics.fillRect(0,0,width,height);
              flushGraphics( );
            }else{
              clearSoftKeys( );
              state.dispose( );
              state = null;
              System.gc( );
              // mode is 2 here, so requestState takes its else branch and sets mode 0 with
              // nextStateId pending.
              requestState(nextStateId);
              keys=0;
            }
          }else{
            //---- waiting state
            Thread.sleep(16);
          }

          // Pads to 16 ms per frame, e.g. 5 ms of work sleeps 11 ms, while 20 ms sleeps 2 ms so
          // the event thread still gets time.
          frameTime = System.currentTimeMillis( ) - frameStart;
          if(frameTime < 16){
            Thread.sleep(16 - frameTime);
          }else{
            Thread.sleep(2);
          }
        } catch (Exception e){
          e.printStackTrace( );
        }
      }
    }

    /**
     * One scene step and repaint, for code that blocks the run loop and still needs scenes drawn.
     */
    public final void tick(){
      updateScene( );
      flushGraphics( );
    }

    public final void setGameMidlet(GameMIDlet gm){
      gameMidlet = gm;
    }

    public final int getKeys( ){
      return keys;
    }

    public final void clearKeys( ){
      keys = 0;
    }

    /**
     * Only one value is held: each press replaces the last. The number keys map to bits 0x01 to
     * 0x10 and the codes -6 and -7 map to 0x20 and 0x40. Code 0 clears the value.
     */
    public final void keyPress_m(int KeyCode){
      if(KeyCode == 0){
        keys = 0;
        return;
      }

      /*Up*/if(KeyCode == Canvas.KEY_NUM2){
        keys = 0x00000001;
        return;
      }
      /*Down*/if(KeyCode == Canvas.KEY_NUM8){
        keys = 0x00000002;
        return;
      }
      /*Left*/if(KeyCode == Canvas.KEY_NUM4){
        keys = 0x00000004;
        return;
      }
      /*Right*/if(KeyCode == Canvas.KEY_NUM6){
        keys = 0x00000008;
        return;
      }

      /*Fire*/if(KeyCode == Canvas.KEY_NUM5){
        keys = 0x00000010;
        return;
      }

      if (KeyCode == -6){
        keys = 0x00000020;
        return ;
      }
      if (KeyCode == -7){
        keys = 0x00000040;
        return ;
      }
      /*Handle game keys*/
      try{
        // getGameAction throws IllegalArgumentException for a code with no meaning on the device.
        // That is caught, and the raw code is stored below.
        int gameKey = this.getGameAction(KeyCode);
        if(gameKey == Canvas.UP){
          keys = 0x00000001;
          return;
        }
        if(gameKey == Canvas.DOWN){
          keys = 0x00000002;
          return;
        }
        if(gameKey == Canvas.LEFT){
          keys = 0x00000004;
          return;
        }
        if(gameKey == Canvas.RIGHT){
          keys = 0x00000008;
          return;
        }
        if(gameKey == Canvas.FIRE){
          keys = 0x00000010;
          return;
        }
      }catch ( Exception e) {
       e.printStackTrace( );
      }
      /*Other keys are passed through unchanged*/
      keys = KeyCode;
    }

    public final void pointerPressed(int x,int y){
      // Touches within 60 px of the bottom-left or bottom-right corner act as the left or right
      // soft key.
      if(x > 0 && x < 60){
        if(y > height - 60){
          keys = 0x00000020;
          return;
        }
      }
      if(x > width - 60 && x < width){
        if(y > height - 60){
          keys = 0x00000040;
          return;
        }
      }
    }
    public final void keyReleas_m(int KeyCode){
      // Any release clears the whole value, even if another key is still held.
      keys = 0;
    }

    public final void setSoftKeys(byte leftSoft,byte rightSoft){
      leftSoftKey = leftSoft;
      rightSoftKey = rightSoft;
    }

    public final void clearSoftKeys( ){
      leftSoftKey = -1;
      rightSoftKey = -1;
    }

    /**
     * Tiles go row by row, and leftover edge pixels are dropped. Example: a 42x24 image with 14x12
     * tiles gives 3 columns by 2 rows, and index 4 is row 1, column 1.
     */
    public static Image[] splitImage(Image img,int tileWidth,int tileHeight){
      final int cols = img.getWidth( ) / tileWidth;
      final int rows = img.getHeight( ) / tileHeight;

      Image[] images = new Image[cols * rows];
      int count = 0;
      int y0 = 0;
      for(int i=0;i<rows;i++){
        int x0 = 0;
        for(int j=0;j<cols;j++){
          images[count] = Image.createImage(img,x0,y0,tileWidth,
          tileHeight,0);
          x0 += tileWidth;
          count++;
        }
        y0 += tileHeight;
      }
      return images;
    }

    public static void drawOutlinedString(String text,int x,int y,
    int color,int outlineColor,int anchor,Graphics g){
      // Four copies shifted by one pixel in each direction form the outline, and the main text is
      // drawn over them last.
      g.setColor(outlineColor);
      g.drawString(text,x - 1,y,anchor);
      g.drawString(text,x,y - 1,anchor);
      g.drawString(text,x + 1,y,anchor);
      g.drawString(text,x,y + 1,anchor);
      g.setColor(color);
      g.drawString(text,x,y,anchor);
    }

    public static void drawShadowedString(String text, int x, int y,
    int color, int shadowColor, int anchor,
    Graphics g) {
      // Shadow copies are always black and anchored left-top, and the text is also anchored
      // left-top; the shadowColor and anchor arguments are not read.
      final int lay = Graphics.LEFT | Graphics.TOP;

  		g.setColor(0x000000);
  		g.drawString(text, x + 1, y, lay);
  		g.drawString(text, x + 2, y, lay);
  		g.drawString(text, x, y + 1, lay);

        g.drawString(text, x, y + 2, lay);
        g.drawString(text, x + 1, y + 1, lay);
        g.drawString(text, x + 2, y + 2, lay);

  		g.setColor(color);
        g.drawString(text, x, y, lay);
  	}


    public final void showNotify( ){
      if(state != null){
        // Play resumes in the mode saved by hideNotify, so a state switch that was under way
        // carries on.
        mode = shownMode;
        state.onShow( );
      }
    }

    /**
     * mode -1 leaves the run loop only sleeping, and showNotify resumes the mode it was in, so a
     * state switch under way goes on. Neither acts before a state exists.
     */
    public final void hideNotify( ){
      if(state != null){
        if(mode != -1) shownMode = mode;
        mode = -1;
        state.onHide( );
      }
    }

    /**
     * Returns null if the image cannot be created; the error is only printed.
     */
    public static Image loadImage(String path){
      try{
        return Image.createImage(path);
      }catch (Exception e) {
        System.out.println("=====Error on loadImage======");
        System.out.println("image file is: " + path);
        e.printStackTrace( );
      }
      return null;
    }

    /**
     * Blocks the caller while drawing wrapped, centred text a letter every delay ms, page by page.
     * Fire or the left soft key first completes the page and then moves on; a page waits for that
     * key even when fully shown.
     */
    public final void typeText(String text,long delay){
      Vector vec = new Vector( );
      wrapText(vec, text, width - 10);
      String[] lines = new String[vec.size( )];
      vec.copyInto(lines);
      int rowHeight = fontHeight+1;
      final int lineHeight = rowHeight;
      rowHeight += 1;
      // Pages use rowHeight, one pixel taller than the drawing step lineHeight. Example: height
      // 320 and fontHeight 13 give a rowHeight of 15 and 21 lines per page, so 45 lines make pages
      // of 21, 21 and 3.
      final int linesPerPage = height / rowHeight;
      final int pageCount = lines.length / linesPerPage +
      (lines.length % linesPerPage != 0? 1:0);
      for(int i=0;i<pageCount;i++){
        int start = i*linesPerPage;
        String[] pageLines = new String[(start + linesPerPage) <
        lines.length? linesPerPage : (lines.length - start)];
        System.arraycopy(lines, start, pageLines, 0, pageLines.length);
        int cursorLetter = 0;
        int cursorLine = 0;
        final int beginY = (height-(lineHeight *
        pageLines.length)) >> 1;
        final int max = pageLines.length - 1;
        while(true){
          //-----clear screen
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, width, height);
          // ----- render
          int y = beginY;
          graphics.setColor(16777215);
          for(int j=0;j<=cursorLine;j++){
            if(j == cursorLine){
              graphics.drawString(pageLines[j].substring(0, cursorLetter),
              (width - font.stringWidth(pageLines[j])) >> 1, y,
              Graphics.TOP|Graphics.LEFT);

            }else{
              graphics.drawString(pageLines[j], (width - font.stringWidth(pageLines[j])) >> 1
              , y, Graphics.TOP|Graphics.LEFT);
            }
            y += lineHeight;
          }
          // ----- skip or delay
          if (keys == 0x00000020 || keys == 0x00000010){
            if(cursorLine<max){
              cursorLine = max;
              cursorLetter = pageLines[max].length( );
              keys = 0;
              continue;
            }else{
              keys = 0;
              break;
            }
          }
          // Letters on earlier lines advance until a line is complete, then move to the next line;
          // the last line only grows to its length.
          if(cursorLine < max){
            cursorLetter++;
            if(cursorLetter>= pageLines[cursorLine].length( )){
              cursorLine++;
              cursorLetter = 0;
            }
          }else{
            if(cursorLetter < pageLines[cursorLine].length( )){
              cursorLetter++;
            }
          }
          flushGraphics( );
          try{
            Thread.sleep(delay);
          }catch (Exception e) {

          }
        }
      }
    }

    /**
     * Adds lines to data, ending each before the character that overflows width, so words may be
     * split. A newline ends a line and is dropped.
     */
    public static void wrapText(Vector data, String chain, int width){
      try{
        boolean more = true;
        while(more){
          int max = width;
          final String text = chain;
          int last = 0;
          int lineWidth = 0;
          int breakPoint = 0;
          for(int i = 0; i < text.length( ); i++){
            if(text.charAt(i) == '\n' ){
              // Example: for "ab\ncd", last is 1 at the newline, so breakPoint 3 gives "ab" and
              // "cd" remains. A leading newline gives breakPoint 1 and an empty line.
              breakPoint = ( i == 0? last + 1 : last + 2);
              break;
            }else{
              lineWidth += font.charWidth(text.charAt(i));
              if(lineWidth >max)
              {
                breakPoint = last + 1;
                break;
              }
              else{
                last = i;
              }
            }
          }

          // No break found means the rest fits, so it is the final line.
          if(breakPoint == 0) {
            more = false;
            data.addElement(chain);
          }else{
            if(chain.charAt(breakPoint - 1) == '\n'){

              data.addElement(chain.substring(0, breakPoint - 1));
            }else{
              data.addElement(chain.substring(0, breakPoint));
            }
            chain = chain.substring(breakPoint, chain.length( ));
          }
        }
      }catch(Exception e){
        e.printStackTrace( );
      }
    }

    public static int stringWidth(String str){
      return font.stringWidth(str);
    }

    public final void flushGraphics( ){

      // Scenes are painted over what the state drew, paused first and then active, and the soft
      // key tiles go on top.
      if(pausedScene != null){
        pausedScene.paint(graphics);
      }

      if(activeScene != null){
        activeScene.paint(graphics);
      }

      // Resets the clip, which earlier drawing may have narrowed, so the button tiles are never
      // cut off.
      graphics.setClip(0,0,width,height);
      if(leftSoftKey != -1){
        graphics.drawImage(buttonImages[leftSoftKey],1,height - 1,(Graphics.BOTTOM |Graphics.LEFT));
      }
      if(rightSoftKey != -1){
        graphics.drawImage(buttonImages[rightSoftKey],width - 1,height - 1,(Graphics.BOTTOM |Graphics.RIGHT));
      }
      super.flushGraphics( );
    }
    /**
     * Writes the six config strings as one store, then makes sure a further one-byte record exists
     * for the flag read by loadFlag.
     */
    public static void initSaveData( ){
        // ---- init config--------------
      String[] saveConfig = new String[]{"gameislive","game","v1.0","null","null","null"};
			byte[][] data = new byte[saveConfig.length][];

			for (int i=0; i < saveConfig.length; i++){
				data[i] = saveConfig[i].getBytes( );
			}

			RecordStoreUtil.createStore("live", saveConfig.length, data);
      // ---- init player data save -----
      try{
        // When the store does not hold seven records, a record holding -1 is added as the flag's
        // starting value.
        if(RecordStoreUtil.store.getNumRecords( ) != 7 ){
          RecordStoreUtil.store.addRecord(new byte[]{-1}, 0, 1);
        }
      }catch (Exception e) {
        e.printStackTrace( );
      }
		}

    public static void closeSaveData( ){
      RecordStoreUtil.closeStore( );
    }

    /**
     * saveLabel, saveAccount and the flag use indices 4, 5, 6 and 7 in RecordStoreUtil.
     */
    public static void saveLabel(String data){
      try{
        final byte[] bytes = data.getBytes("UTF-8");
        RecordStoreUtil.saveRecord(bytes, 4);
      }catch (Exception e) {
        e.printStackTrace( );
      }
    }

    public static void saveAccount(String accountId,String password){
      try{
        final byte[] idBytes = accountId.getBytes("UTF-8");
        RecordStoreUtil.saveRecord(idBytes, 5);
        final byte[] passwordBytes = password.getBytes("UTF-8");
        RecordStoreUtil.saveRecord(passwordBytes, 6);
      }catch (Exception e) {
        e.printStackTrace( );
      }
    }

    /**
     * Returns null if loading or decoding throws.
     */
    public static String loadAccountId( ){
      try{
        final byte[] bytes = RecordStoreUtil.loadRecord(5);
        return new String(bytes,"UTF-8");
      }catch (Exception e) {
        e.printStackTrace( );
      }
      return null;
    }

    public static String loadPassword( ){
      try{
        final byte[] bytes = RecordStoreUtil.loadRecord(6);
        return new String(bytes,"UTF-8");
      }catch (Exception e) {
        e.printStackTrace( );
      }
      return null;
    }

    public static byte loadFlag( ){
      // Unlike the other loaders, this lets any exception reach the caller.
      return RecordStoreUtil.loadRecord(7)[0];
    }

    public static void saveFlag(byte data){
      RecordStoreUtil.saveRecord(
        new byte[]{data}, 7);
    }
}
