/*
 * Full-screen panel that lists names with right-aligned values and shows a scrollable, wrapped
 * description of the selected entry. The constructor derives all layout from the screen size.
 * handleKey scrolls the description with keys 3 and 9, passes other keys to a selected subPanel,
 * or else moves the selection with wraparound. The caller must fill names, values and details to
 * the same length, because paint and loadDetails index all three with one index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.engine.Display2;
import app.scene.OptionList;
import app.scene.Widget;

/**
 * 强化界面
 * 强化由子面板和主面板组成: 
 * 	1)道具选择;
 * 	2)道具详情;
 *  3)能强化的道具类型;
 *  4)强化需要消耗的龙心石.
 */
public final class UpgradePanel extends app.scene.Widget
{
	// 标题文本
	String title;

	/** 子面板-道具选择面板 */
	OptionList subPanel;
	
	// -----------------需要初始化的部分-------------------
	// 游戏画布
	GameScreen gameCanvas;
	/**
	 * Used to switch selection between the panels and to clear keys.
	 */
	Display2 canvas;	
	

	// 道具属性名称
	String[] names = new String[0];
	
	// 能升级的类型
	byte[] types=new byte[0];
	
	// 道具属性描述
	private String[] descLines = new String[0];
	
	// 道具属性详情
	String[] details = new String[0];
	
	// 道具属性值
	String[] values=new String[0];

	// -----------------------------------------------

	// 组件文字XY
	private int textX, textY;

	// 可正确显示行数
	private int visibleRows;
	
	// 当前选择列表索引
	int selectedIndex; 
	
	
	// 道具名列X
	private int nameColumnX;
	// 道具属性表顶部Y
	private int listTopY;
	// 列宽
	private int columnWidth;
	// 道具属性表高度
	private int listHeight;	
	
	// 道具描述可显示的行数
	private int descRows;
	// 道具描述的滚动位置
	private int scrollOffset;	
	
	// 道具描述的位置
	private int descX, descY;
	// 道具描述的宽度
	private int descWidth;
	// 道具描述的高度
	private int descHeight;
	
	// 当前角色
	Entity player;
	
	
	//构造函数
	public UpgradePanel(OptionList subPanel, GameScreen game, Display2 display)
	{
		this.subPanel = subPanel;
		this.gameCanvas = game;
		this.canvas = display;
		
		setSize(Display2.width, Display2.height);

		// Description rows by height: 240 or more gives 6, 161 to 239 gives 4, otherwise 3.
		if(this.height>=240)
			this.descRows=6;
		else if(this.height>160)
			this.descRows=4;
		else
			this.descRows=3;
			
		this.textX = this.x + Widget.getCornerWidth() + 2;
		this.textY = this.y + Widget.getCornerHeight() + 2;
			
		this.nameColumnX = this.x + Widget.getCornerWidth() + 1;	
		this.columnWidth = this.width - (Widget.getCornerWidth()<<1) - 4;
		// The list starts below the title row, leaving room for the two separator lines.
		this.listTopY = this.y + Widget.getCornerHeight() + 1 + Display2.fontHeight +2 +1+4;
	
		this.descX=this.nameColumnX;
		this.descWidth=this.columnWidth;
		// Each row adds one pixel of gap, plus one more. With fontHeight 12 and 6 rows: 72 + 7 =
		// 79.
		this.descHeight=Display2.fontHeight*descRows+(descRows+1);

		// The description box is anchored to the bottom of the panel.
		this.descY=this.y+this.height-Widget.getCornerHeight()-2-this.descHeight;
					
		// The list gets the height left after the corners, the description, the title row and 8
		// pixels of separators.
		this.listHeight = this.height - (Widget.getCornerHeight()<<1) - this.descHeight-Display2.fontHeight-4-4;
		
		// Each list row takes fontHeight + 1. With listHeight 130 and font 12, 10 rows are
		// visible.
		this.visibleRows = this.listHeight / (Display2.fontHeight + 1);
	}
	
	
	/** 更新道具详情 */
	final void loadDetails(int index){
		// index must be valid in details. The text wraps 14 pixels narrower than the box.
		String desc=details[index];
		
		Vector lines=new Vector();
		Display2.wrapText(lines, desc, this.descWidth - 2 -12);
		
		// The whole line array is replaced, so scrollOffset must be reset by the caller.
		this.descLines = null;
		this.descLines = new String[lines.size()];
		lines.copyInto(this.descLines);
	}
	

	/** 选择确定 
	 * @return 选择状态
	 */
	final boolean closeSubPanel()
	{
		// 子面板存在
		if(this.subPanel != null)
		{
			// 已选择状态
			if(this.subPanel.selected == true)
			{
				// 撤销子面板选择状态
				this.subPanel.select(false, this.canvas);
				// 确定主面板选择状态
				this.select(true, this.canvas);
				
				// 完成选择重新绘制
				this.canvas.clearKeys();
				
				// 已完成选择
				return true;
			}
			else
			{
				// Returns true only when a subPanel exists and was selected; focus then moves back
				// to this panel.
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	

	/** 按键事件 */
	public final void handleKey(int key){

		// Scroll keys are checked before the subPanel, so 3 and 9 scroll even while the subPanel
		// is selected.
		if(key==Canvas.KEY_NUM3){			// 数字键3: 描述上滚
			if(this.scrollOffset>0)
				this.scrollOffset--;
		} 
		else if(key==Canvas.KEY_NUM9){			// 数字键9: 描述下滚
			// scrollOffset stops at descLines.length - descRows. With 8 lines and 4 rows, it stops
			// at 4.
			if(this.scrollOffset+this.descRows<this.descLines.length)
				this.scrollOffset++;
		}
		else{
			// 子面板优先
			if(this.subPanel != null && this.subPanel.selected)
				this.subPanel.handleKey(key);
			else {
				// Values 1 and 2 step back and forward with wraparound: with 5 names, stepping
				// back from 0 gives 4. The description is reloaded and scrolled to the top.
				if(key==1){
					this.selectedIndex--;
					if(this.selectedIndex<0){
						this.selectedIndex=names.length-1;
					}
					this.loadDetails(selectedIndex);
					this.scrollOffset=0;
				}else if(key==2){
					this.selectedIndex++;
					if(selectedIndex==names.length){
						selectedIndex=0;
					}
					this.loadDetails(selectedIndex);
					this.scrollOffset=0;
				}
			}			
		}		
	}// handleKey
	

	/** 动画 */
	public final boolean animate()
	{
		return true;
	}

	/** 绘制强化面板 */
	public final void paint(Graphics g)
	{
		Widget.drawFrame(x,y,width,height,g);
		
		g.setColor(0xffffff);

		//标题
		g.drawString(title,textX,textY,Graphics.TOP | Graphics.LEFT);
		// 列标题
		g.drawString("升级需龙心石",textX+columnWidth,textY,Graphics.TOP | Graphics.RIGHT);
		
		// 显示分割线
		g.setColor(0x383028);
		g.drawLine(nameColumnX, listTopY-4, nameColumnX+columnWidth, listTopY-4);
		g.setColor(0xcccccc);
		g.drawLine(nameColumnX, listTopY-3, nameColumnX+columnWidth, listTopY-3);
			
		// Keeps the selection on the last visible row once past the first page. selectedIndex 12
		// with 10 visible rows shows 3 to 12.
		int fromIndex=this.selectedIndex-this.visibleRows+1;
		if(fromIndex<0)
			fromIndex=0;
			
		int end=names.length;
		
		
		g.setColor(0x111111);
		// 显示道具属性列表
		int i, j;
		// j is the pixel offset of the row and grows by fontHeight + 1.
		for(i=fromIndex, j=0; i<fromIndex+this.visibleRows&&i<end; i++,j=j+Display2.fontHeight+1){
			
			if(i==this.selectedIndex){
				g.setColor(0xfffcde);
				g.fillRect(this.nameColumnX, this.listTopY+j, this.columnWidth,Display2.fontHeight);

				g.setColor(0x111111);
				g.drawString(names[i],this.nameColumnX,this.listTopY + j,
							Graphics.TOP | Graphics.LEFT);
				g.drawString(values[i],this.nameColumnX+this.columnWidth,this.listTopY + j,
							Graphics.TOP | Graphics.RIGHT);
			
				g.setColor(0x111111);
			}else{
				g.drawString(names[i],this.nameColumnX, this.listTopY + j,
							Graphics.TOP | Graphics.LEFT);
				g.drawString(values[i],this.nameColumnX+this.columnWidth,this.listTopY + j,
							Graphics.TOP | Graphics.RIGHT);			
			}
		}
		
		// 道具描述的起始y
		int descTop=this.descY+1;
		g.setColor(0x383028);
		g.drawLine(this.descX,descTop,this.descX+descWidth, descTop);
		g.setColor(0xcccccc);
		g.drawLine(this.descX,descTop+1,this.descX+descWidth, descTop+1);
		// Moves past the second separator line so text starts below it.
		descTop++;

		g.setColor(0x111111);
		for(i=scrollOffset,j=0;i<scrollOffset+descRows&&i<descLines.length;i++,j=j+Display2.fontHeight+1)
		    g.drawString(descLines[i],this.descX+1,descTop+j+1,Graphics.TOP|Graphics.LEFT);
		
		//显示滚动提示
		if(fromIndex>0){
			// Shown when rows are hidden above; nextFrame advances the marker on each paint.
			highlightImage.draw((this.width>>1)-6,
							this.listTopY-12,
							g);
			highlightImage.nextFrame();
		}
		// Shown when rows remain below the visible window.
		if(end-fromIndex>this.visibleRows){
			shadowImage.draw((this.width>>1)-6,
							this.listTopY+this.listHeight-12,
							g);
			shadowImage.nextFrame();
		}
		
		// The clip is reset to the panel before the digit markers and the subPanel are drawn.
		g.setClip(this.x,this.y, this.width,this.height);
		
		// 绘制文字
		g.setColor(0xffffff);
		// 可以向上滚动
		if (scrollOffset>0)
			g.drawString("3",this.descX+this.descWidth,descTop,Graphics.TOP | Graphics.RIGHT);	
		// 可以向下滚动
		if(scrollOffset+ this.descRows<descLines.length)
			g.drawString("9",this.descX+this.descWidth,descTop+this.descHeight,Graphics.BOTTOM | Graphics.RIGHT);
		
		//子面板
		if (this.subPanel != null && this.subPanel.selected){
			this.subPanel.paint(g);
		}
			
		// Each paint forces gameCanvas.viewMode to 1.
		if(this.gameCanvas.viewMode!=1)
			this.gameCanvas.viewMode=1;
			
	}//end paint
}
