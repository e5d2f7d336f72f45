/*
 * Starts the game: on the first start it reads global save data from record store slot 1, builds
 * the Display2 canvas and shows screen 0. On a later start it only notifies the canvas. pauseApp
 * hides the canvas, and showGame requests a state and makes the canvas current.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.engine.Display2;
import app.util.RecordStoreUtil;

public class GameMIDlet extends MIDlet
{
	Display display;
	
	/** 游戏画布-位图显示 */
	private Display2 canvas;
	
	
	/** 启动应用 */
	protected void startApp() {
		// A null canvas marks the first start; startApp runs again after pauseApp, and must not
		// reload or rebuild.
		if(canvas==null){
			// 初始化游戏画布参数
			display = Display.getDisplay(this);
			
			
			// 读取游戏存档
			RecordStoreUtil.createStore("global000",1, null);
			// The store is opened before slot 1 is read and closed right after, all before the
			// canvas exists.
			GameScreen.loadGlobal(RecordStoreUtil.loadStream(1));
			RecordStoreUtil.closeStore();
			
			// 创建位图显示
			canvas = new Display2(this);

			// 初始化游戏画布
			canvas.setGameMidlet(this);
			
			// 显示主游戏画面
			showGame((byte)0);
		}else{
			canvas.showNotify();
		}
	}
	
	
	/** 必需实现 */
	protected void destroyApp(boolean unconditional) {
	}
	
	/** 必需实现 */
	protected void pauseApp(){ canvas.hideNotify(); }
	
	
	// ------------------- GameMIDlet业务方法 --------------------
	
	/** 显示指定画面 */
	public final void showGame(byte screen) {
		// Setting the display only when the canvas is not already current makes repeated calls
		// cheap.
		canvas.requestState(screen);
		
		// 将游戏位图显示作为当前
		if(display.getCurrent() != canvas)
			display.setCurrent(canvas);
	}
	
	
	/** 退出游戏 */
	public final void quit(){
		try{
			// notifyDestroyed does not call destroyApp, so quit calls it first.
			destroyApp(false);
			notifyDestroyed();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
