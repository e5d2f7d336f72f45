/*
 * Runnable that redraws GameScreen about every 25 ms while busy is true, and skips drawing while
 * phase is 5. When phase is above 0, it draws a row of ten squares with one highlighted square
 * that moves along. It then paints the message box if it is dirty, and flushes to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * @see GameScreen
 */
final class RenderLoop implements Runnable
{
	/** 循环图标位移 */
	private int scrollPos;

	/** 游戏画面 */
	private final GameScreen canvas;
	
	// 构造方法
	RenderLoop(GameScreen canvas)
	{
		this.canvas = canvas;
		this.scrollPos = 0;
	}
	
	// GameScreen 绘制方法
	public final void run()
	{
		while(canvas.busy == true)
		{
			if(canvas.phase != 5)
			{
				// 绘制主画面
				canvas.graphics.setColor(0x0);
				canvas.graphics.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				
				// 绘制循环图标
				if(canvas.phase > 0)
				{
					Graphics g = canvas.graphics;
					
					// 起始坐标
					final int x = (canvas.viewWidth >> 1) -40 -4-1;
					// With viewWidth 240, x is 75 and the row spans 75 to 173.
					final int y = (canvas.viewHeight - 8)>>1;
					
					// 绘制状态块
					for(int i=0; i<10; i++)
					{
						// scrollPos cycles from 0 to 39, and shifting it right by 2 picks square 0
						// to 9. Each square stays highlighted for 4 frames; scrollPos 13 selects
						// square 3.
						if(i != (scrollPos>>2))
						{
							g.setColor(0xeeeeee);
							g.fillRect(x+i*10, y, 8, 8);
						}
						else
						{
							g.setColor(0x777777);
							g.fillRect(x+i*10-1, y-1, 10, 10);
						}
					}
					
					// 下一帧状态块
					if((++scrollPos) == 40)
						scrollPos = 0;
				}
				
				// 绘制消息盒
				synchronized(canvas.messageBox){
					// The dirty flag stays set while messages remain, so the box is repainted
					// every frame until it is empty.
					if(canvas.messageBoxDirty)
	        		{
						canvas.graphics.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
		        		canvas.messageBox.paint(canvas.graphics);
		        		
		        		// 刷新消息脏标
		        		canvas.messageBoxDirty = canvas.messageBox.hasMessages();
	        		}
				}
				
				// 数据交换到缓存
				canvas.screen.flushGraphics();
			}
			
			// The sleep also runs in phase 5, so the loop keeps polling busy.
			GameScreen.sleep(25);
		}
	}
}
