package unnamed;

import app.core.Display2;
import app.core.GameState;
import app.core.RangeOverlay;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.PagedTextBox;
import app.util.ByteUtil;
import app.util.RecordStoreUtil;
import app.util.ResourcePack;
import app.util.StringTable;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//game runtime: battle win/loss handling, shop, party recruiting, hp/sp popups.
public final class GameScreen
		implements GameState, Listener, Runnable, CommandListener
{
	//fields
	Display2 display;

	private GameMIDlet midlet;

	int viewWidth;

	int viewHeight;

	int cameraX;

	int cameraY;

	ItemListScreen choiceMenu;

	Graphics graphics;

	Sprite[] characters;

	private byte[] heroIds;

	byte heroCount;

	private byte[] flags;

	private int[] extraInts;

	private byte[] recruitedIds;

	short[] itemCounts;

	byte[] buffer2;

	static byte currentSlot;

	static String[] labels;

	static byte[] defaultRoleData;

	private byte currentMap;

	private int recruitCount;

	boolean dirty;

	private byte activeIndex;

	private Entity activeHero;

	private int turns;

	boolean busy2;

	private Hashtable cache;

	private byte[] savedFlags;

	private int savedCount;

	byte mode;

	/** 全灭后战斗经验，收尾再结算个人经验加成。 */
	private int battleReward;

	UnitRecord[] enemies;

	private int enemyCount;

	boolean inBattle;

	/** 本场出战位标记：1=出战，0=未出战。 */
	byte[] battleMembers;

	private int allyCount;

	private int actionCount;

	private byte expBonus;

	private short chapter;

	boolean busy;

	final void queueDialog(String paramString, int paramInt, byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, boolean paramBoolean, byte paramByte5)
	{
		if (extraInts != null && extraInts.length > 0)
		{
			for (int i = 0; i < extraInts.length; i++)
			{
				// Packed entry: map id in the top byte, two coordinates in the middle bytes, kind
				// in the low byte; only kind 17 on the current map blocks the dialog.
				if (extraInts[i] >>> 24 == currentMap && (extraInts[i] & 0xFF) == 17)
				{
					int j = ByteUtil.toUnsignedByte(extraInts[i] >> 16 & 0xFF);
					int k = ByteUtil.toUnsignedByte(extraInts[i] >> 8 & 0xFF);
					// A kind-17 entry at the same two coordinates suppresses the unit entirely, so
					// it is never added on this map.
					if (j == paramByte2 && k == paramByte3)
					{
						System.out.println("return");
						return;
					}
				}
			}
		}

		// already recruited, nothing to add
		for (int i = 0; i < recruitCount; i++)
		{
			if (paramInt == recruitedIds[i])
				return;
		}
		ReverseMoveUnit unit;
		(unit = new ReverseMoveUnit(paramString, paramInt, paramByte1, paramByte2, paramByte3, paramByte4, paramBoolean, true)).faceId = paramByte5;
		Entity.addEntity(unit);
		// enemyCount tracks every unit queued here, so it must rise exactly once per added unit.
		enemyCount += 1;
		System.gc();
	}

	final void showPopup(int paramInt, String paramString, byte paramByte)
	{
		Entity speaker;
		if ((speaker = Entity.findById(paramInt)) != null)
		{
			// Outside battle, the leader (entity id 0) is switched to state 7 while the text
			// shows, keeping its current facing.
			if (!this.inBattle && this.characters[0].entityId == 0 && this.characters[0].state != 7)
			{
				this.characters[0].setDirection(this.characters[0].facing);
				this.characters[0].state = 7;
			}
			PagedTextBox textBox;
			(textBox = new PagedTextBox(this.display, true)).setListener(this);
			textBox.setText("#" + speaker.name + ":\n" + paramString, 3, true);
			Image faceImage;
			if (speaker.typeId != -1 && (faceImage = speaker.getFaceImage()) != null)
				textBox.setIcon(faceImage, paramByte);
			this.display.show(textBox);
			// Keeps the world animating under the text box; the loop ends only when the box
			// reports its scroll is done, not when it closes.
			while (!textBox.isScrollDone())
			{
				Entity.updateAll();
				render(this.graphics);
				this.display.repaintScene();
				if (textBox.finished)
				{
					textBox.finished = false;
					this.display.closeScene();
				}
				try
				{
					Thread.sleep(16L);
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
			}
		}
		// Runs even when no speaker with that id exists, so the menu is refreshed in either case.
		refreshMenu();
	}

	final void closeShop()
	{
		if (this.characters[0].target != null)
		{
			((ReverseMoveUnit)this.characters[0].target).resetSprite();
			this.characters[0].target = null;
		}
		refreshMenu();
	}

	final void openShop(int paramInt)
	{
		// The shop menu is built once and reused; later calls only append items, so a closed shop
		// must set choiceMenu to null to start fresh.
		if (this.choiceMenu == null)
		{
			String[] options = { "购买" };
			byte[] optionIds = { 5 };
			OptionList optionList;
			(optionList = new OptionList(options, null, null, optionIds, this.display)).resetScroll();
			optionList.setListener(this);
			this.choiceMenu = new ItemListScreen(optionList, this, this.display);
			// The title depends on busy2 at creation time only; a later money change does not
			// update it.
			if (this.busy2)
			{
				this.choiceMenu.title = "商城";
			}
			else
			{
				this.choiceMenu.title = "金钱:" + this.itemCounts[0];
			}
			this.choiceMenu.showCount = true;
			this.choiceMenu.showPrice = true;
			this.choiceMenu.setListener(this);
			this.choiceMenu.setSoftKeys((byte) 0, (byte) 1);
		}
		// Assumes findItem returns a definition for every id offered; a missing id would fail on
		// name.
		ItemDef localItemDef = ItemDef.findItem((byte) paramInt);
		this.choiceMenu.addItem(localItemDef.name, (byte) paramInt, localItemDef.price);
	}

	final void repaintShop()
	{
		this.display.show(this.choiceMenu);
	}

	final void buyItem(int paramInt)
	{
		ItemDef localItemDef = ItemDef.findItem((byte) paramInt);
		if (this.busy2)
		{
			boolean paid;
			if (askConfirm("亲爱的用户，只需0元，" + localItemDef.name + "就是您的了，你确定要购买吗？", (byte) 0, (byte) 1, true, true, true) == 0 && (paid = checkCondition(0, 1, this.display)))
			{
				// Item 118 grants money directly instead of stock.
				if (paramInt == 118)
				{
					this.itemCounts[0] += 2000;
					askConfirm("你获得了2000欧元！", (byte) 0, (byte) 1, false, false, true);
				}
				else if (paramInt != 127)
				{
					// Indexed by id - 114, so this table covers ids 114 to 123; any other id
					// except 118 and 127 falls outside it.
					byte[] amounts = { 50, 1, 8, 1, 0, 8, 2, 8, 8, 4 };
					addStat(paramInt, amounts[(paramInt - 114)]);
					askConfirm("你获得了" + localItemDef.name + amounts[(paramInt - 114)] + "个", (byte) 0, (byte) 1, false, false, true);
				}
				else
				{
					addStat(paramInt, 2);
					askConfirm("你获得了" + localItemDef.name + "2个！", (byte) 0, (byte) 1, false, false, true);
				}
				// Clearing busy2 and choiceMenu means the next openShop rebuilds the menu as a
				// normal money shop.
				this.busy2 = false;
				this.choiceMenu = null;
			}
			else
			{
				this.display.show(this.choiceMenu);
			}
		}
		else if (this.itemCounts[0] >= localItemDef.price)
		{
			this.itemCounts[0] -= localItemDef.price;
			addStat(paramInt, 1);
			askConfirm("你购买了" + localItemDef.name + "一个！", (byte) 0, (byte) -1, false, false, true);
		}
		else
		{
			askConfirm("对不起，你金钱不足！", (byte) 0, (byte) -1, false, false, true);
		}
	}

	final void setFlag(byte paramByte1, byte paramByte2)
	{
		this.flags[paramByte1] = paramByte2;
	}

	final void recruitRole(byte paramByte)
	{
		try
		{
			// saved role data of the current slot, if any
			DataInputStream stream;
			// -1 means no save slot, so the role always comes from the cache or role.s.
			if (currentSlot == -1)
			{
				stream = null;
			}
			else
			{
				RecordStoreUtil.openStore("slot" + currentSlot, 5, null);
				// Role records start at record id 2, so role n sits at n + 2; a record of one byte
				// or less counts as empty.
				byte[] data = RecordStoreUtil.readRecord(paramByte + 2);
				RecordStoreUtil.closeStore();
				stream = data != null && data.length > 1 ? new DataInputStream(new ByteArrayInputStream(data)) : null;
			}
			// The cache takes priority over saved data; the entry is removed so a role is taken
			// from it only once.
			if (this.cache != null && this.cache.containsKey(new Byte(paramByte)))
			{
				System.out.println("get role from tmpRole!");
				this.characters[this.heroCount] = ((Sprite)this.cache.remove(new Byte(paramByte)));
			}
			else if (stream == null)
			{
				System.out.println("get role from role.s!");
				StringTable roleTable;
				String[] roleData = (roleTable = new StringTable("/role.s")).getStrings(new StringBuffer().append("").append(paramByte).toString());
				this.characters[this.heroCount] = new Sprite(paramByte, roleData[0], Byte.parseByte(roleData[3]), roleData, false);
			}
			else
			{
				System.out.println("get role from rms!");
				this.characters[this.heroCount] = new Sprite(stream, false);
			}
			// Writes at index heroCount before incrementing, so characters and heroIds must have
			// room for one more hero.
			this.characters[this.heroCount].faceId = this.characters[this.heroCount].typeId;
			this.heroIds[this.heroCount] = paramByte;
			this.heroCount = ((byte)(this.heroCount + 1));
			drawSideBar(this.graphics);
			sleep(500L);
			drawHud(this.graphics);
			askConfirm(this.characters[(this.heroCount - 1)].name + "加入了队伍", (byte) 0, (byte) -1, true, true, false);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	final void addHp(int paramInt)
	{
		System.out.println("addHp:" + paramInt);
		this.mode = 0;
		Entity unit;
		if (this.inBattle)
			unit = this.activeHero;
		else
			unit = this.characters[this.activeIndex];
		this.display.closeScene();
		// Waits until the closing scene is fully gone before changing the value, so the popup
		// draws over the map.
		while (this.display.getScene() != null)
		{
			render(this.graphics);
			this.display.repaintScene();
			sleep(16L);
		}
		short s = unit.hp;
		// Clamped to maxHp, then paramInt becomes the amount actually gained; e.g. hp 90 of 100
		// plus 30 shows +10.
		unit.hp += paramInt;
		if (unit.hp > unit.maxHp)
			unit.hp = unit.maxHp;
		paramInt = unit.hp - s;
		if (!this.inBattle)
			unit = this.characters[0];
		int i = 0;
		int j = 1;
		// float the gained amount above the unit for 16 frames
		while (j != 0)
		{
			Entity.updateAll();
			render(this.graphics);
			if (i >= 16)
			{
				j = 0;
			}
			else
			{
				int k = unit.sprite.x + 8 - this.cameraX;
				int l = unit.sprite.y + 8 - this.cameraY;
				i++;
				this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				// Rises one pixel per frame for 16 frames, anchored 8 pixels into the sprite.
				Display2.drawOutlinedString(paramInt > 0 ? "+" + paramInt : "" + paramInt, k, l - i, 16777215, 16711680, Graphics.HCENTER | Graphics.BOTTOM, this.graphics);
			}
			this.display.flushGraphics();
			sleep(16L);
		}
	}

	final void addSp(int paramInt)
	{
		System.out.println("addSp:" + paramInt);
		this.mode = 0;
		Entity unit;
		if (this.inBattle)
			unit = this.activeHero;
		else
			unit = this.characters[this.activeIndex];
		this.display.closeScene();
		while (this.display.getScene() != null)
		{
			render(this.graphics);
			this.display.repaintScene();
			sleep(16L);
		}
		short s = unit.mp;
		unit.mp += paramInt;
		if (unit.mp > unit.maxMp)
			unit.mp = unit.maxMp;
		// Same clamping as addHp: the shown value is the real gain after capping at maxMp.
		paramInt = unit.mp - s;
		if (!this.inBattle)
			unit = this.characters[0];
		int i = 0;
		int j = 1;
		// float the gained amount above the unit for 16 frames
		while (j != 0)
		{
			Entity.updateAll();
			render(this.graphics);
			if (i >= 16)
			{
				j = 0;
			}
			else
			{
				int k = unit.sprite.x + 8 - this.cameraX;
				int l = unit.sprite.y + 8 - this.cameraY;
				i++;
				this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				Display2.drawOutlinedString("+" + paramInt, k, l - i, 16777215, 52224, Graphics.HCENTER | Graphics.BOTTOM, this.graphics);
			}
			this.display.flushGraphics();
			sleep(16L);
		}
	}

	final void showBattleText()
	{
		if (this.inBattle)
			askConfirm("战斗失败", (byte) 0, (byte) -1, true, true, true);
		String[] quotes = { "蔑视比杀戮更能刺痛敌人的心。\n――维克提乌斯 古罗马军事理论家和著作家", "懦夫的母亲不会哭泣\n――拉丁谚语", "我不曾学会演奏美妙的音乐，但我知道如何让一个默默无闻的小城变得光荣与伟大。\n――地米斯托克利 雅典海军之父", "如果波斯人的箭雨真能遮天蔽日，那我们正好在荫凉下作战。\n――斯巴达王迪奥尼斯 在温泉关战役时对波斯军队的不屑答复", "狮子率领的羊群战斗力远胜由绵羊率领的狮子\n――亚历山大大帝" };
		Random random;
		// Math.abs of the remainder keeps the index inside 0 to length - 1 for negative random
		// values.
		int quoteIndex = Math.abs((random = new Random()).nextInt() % quotes.length);
		Vector wrapped;
		Display2.wrapText(wrapped = new Vector(), quotes[quoteIndex], this.viewWidth - 8);
		String[] lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		setScreenMode((byte) 1, (byte) -1);
		this.display.setSoftKeys((byte) 0, (byte) -1);
		int line = 0;
		int chars = 0;
		// Centres the block of lines vertically, with lines placed 24 pixels apart.
		int top = (this.viewHeight - ((Display2.width << 2) + 24 * (lines.length - 1)) >> 1) + Display2.height;
		this.display.clearKeys();
		int curtain = 0;
		int lastLine = lines.length - 1;
		// typewriter effect over a closing curtain; a key press shows all lines, the next one leaves
		while (true)
		{
			int y = top;
			this.graphics.setColor(0);
			for (int row = 0; row < curtain; row += 2)
				this.graphics.drawLine(0, row, this.viewWidth, row);
			// The curtain grows 10 rows per frame until it passes the view height plus 10, drawing
			// every other row in black.
			if (curtain <= this.viewHeight + 10)
				curtain += 10;
			this.graphics.setColor(16777215);
			for (int k = 0; k <= line; k++)
			{
				if (k == line)
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.viewWidth, Display2.width);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[k].substring(0, chars), this.viewWidth - Display2.screen.stringWidth(lines[k]) >> 1, y, 20);
				}
				else
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.viewWidth, Display2.width);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[k], this.viewWidth - Display2.screen.stringWidth(lines[k]) >> 1, y, 20);
				}
				y += 24;
			}
			int key;
			// Any poll result other than 32 or 16 just advances the typing by one character.
			if ((key = this.display.pollKey()) != 32 && key != 16)
			{
				if (line < lastLine)
				{
					chars++;
					if (chars >= lines[line].length())
					{
						line++;
						chars = 0;
					}
				}
				else if (chars < lines[line].length())
					chars++;
				this.display.flushGraphics();
				sleep(80L);
				continue;
			}
			// First qualifying key reveals every line; a second one on the last line leaves the
			// loop.
			if (line >= lastLine)
				break;
			line = lastLine;
			chars = lines[lastLine].length();
			this.display.clearKeys();
		}
		setPhase(false);
		if (askPayment("还有希望！付费0元即可当场复活所有角色，加满红蓝，还附赠红蓝罐，多爽啊！同意付费吗？", (byte) 7))
		{
			restoreSavedBattle();
			setPhase(true);
			askConfirm("所有角色已经复活！", (byte) 0, (byte) -1, true, true, true);
		}
		else
		{
			askConfirm("角色已死，正义的战士请提进度", (byte) 0, (byte) -1, true, true, true);
			this.midlet.showGame((byte) 1);
		}
	}

	private void restoreSavedBattle()
	{
		try
		{
			ResourcePack.load("wi");
			StringTable battleTable = new StringTable(ResourcePack.getBytes("w" + this.chapter + ".s"));
			ResourcePack.clear();
			this.allyCount = this.savedCount;
			// Restores the fielded-member flags and ally count saved at battle start, so only
			// those heroes return.
			System.arraycopy(this.savedFlags, 0, this.battleMembers, 0, this.savedFlags.length);
			String[] heroPlacement = battleTable.getStrings("r");
			// Placement strings hold three values per hero: tile x, tile y, direction.
			for (int i = 0; i < this.heroCount; i++)
				if (this.battleMembers[i] == 1)
				{
					this.characters[i].tileX = Integer.parseInt(heroPlacement[(i * 3)]);
					this.characters[i].tileY = Integer.parseInt(heroPlacement[(i * 3 + 1)]);
					this.characters[i].setDirection(Integer.parseInt(heroPlacement[(i * 3 + 2)]));
					// Tiles are 16 pixels, so pixel position is tile << 4.
					this.characters[i].sprite.setX(this.characters[i].tileX << 4);
					this.characters[i].sprite.setY(this.characters[i].tileY << 4);
					this.characters[i].hp = this.characters[i].maxHp;
					this.characters[i].mp = this.characters[i].maxMp;
					Entity.addEntity(this.characters[i]);
				}
			Random random = new Random();
			for (int j = 0; j < this.enemies.length; j++)
			{
				// Enemies in state 5 are left where they are; others are moved to a random free
				// cell inside the area from fields 6 to 9 of their entry.
				if (this.enemies[j] != null && this.enemies[j].state != 5)
				{
					String[] enemyData = battleTable.getStrings("e" + (j + 1));
					byte[] cell = randomFreeCell(random, Byte.parseByte(enemyData[6]), Byte.parseByte(enemyData[7]), Byte.parseByte(enemyData[8]), Byte.parseByte(enemyData[9]));
					Entity.moveEntity(this.enemies[j], cell[0], cell[1]);
					this.enemies[j].sprite.setX(this.enemies[j].tileX << 4);
					this.enemies[j].sprite.setY(this.enemies[j].tileY << 4);
				}
			}
			addStat(123, 5);
			askConfirm("获得1个红蓝罐", (byte) 0, (byte) -1, true, true, true);
			// actionCount is reset to 100 before the next round starts.
			this.actionCount = 100;
			startNextRound();
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	final void winBattle()
	{
		this.activeHero = null;
		askConfirm("战斗胜利", (byte) 0, (byte) -1, true, true, true);
		// Share per fielded member: battleReward * (1 + allyCount) / (2 * allyCount); with a
		// reward of 100 and 3 allies that is 100*4/6 = 66 (integer division). Divides by zero if
		// allyCount is 0, so a win must follow at least one fielded member.
		int i = this.battleReward * (1 + this.allyCount) / (2 * this.allyCount);
		// The share is multiplied by expBonus, so an expBonus of 0 gives every member zero
		// experience.
		int j = i * this.expBonus;
		for (int k = 0; k < this.battleMembers.length; k++)
			if (this.battleMembers[k] == 1)
			{
				this.characters[k].bonus += j;
				centerViewOn(this.characters[k], 6);
				this.characters[k].showDefeat();
				// Waits for the state-8 animation to finish before showing the experience message.
				while (this.characters[k].state == 8)
				{
					Entity.updateAll();
					render(this.graphics);
					this.display.flushGraphics();
					sleep(20L);
				}
				this.characters[k].setDirection(2);
				String str = this.characters[k].name + "获得了经验:" + j + "点";
				if (levelUpHero(this.characters[k], true))
					str += "\n等级提升到了" + this.characters[k].level + "级";
				askConfirm(str, (byte) 0, (byte) -1, true, true, true);
			}
		System.out.println("win: " + this.turns);
		// A nonzero turns value is appended to extraInts and then reset, so each win records it
		// once.
		if (this.turns != 0)
		{
			if (this.extraInts == null)
			{
				this.extraInts = new int[1];
				this.extraInts[0] = this.turns;
			}
			else
			{
				int[] grown = new int[this.extraInts.length + 1];
				System.arraycopy(this.extraInts, 0, grown, 0, this.extraInts.length);
				grown[(grown.length - 1)] = this.turns;
				this.extraInts = grown;
			}
			this.turns = 0;
		}
		clearBattle();
	}

	final void setPhase(boolean paramBoolean)
	{
		// true selects mode 0 and redraws the HUD; false selects mode 2.
		this.mode = (byte)(paramBoolean ? 0 : 2);
		if (this.mode == 0)
			drawHud(this.graphics);
	}

	final void pause(long paramLong)
	{
		try
		{
			Entity.updateAll();
			render(this.graphics);
			this.display.flushGraphics();
			Thread.sleep(paramLong);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	static void setRoleProperty(byte paramByte1, byte paramByte2)
	{
		// Assumes the id exists; unlike setRoleFlag there is no null check.
		Entity.findById(paramByte1).showBubble(RangeOverlay.load("f" + paramByte2, false));
	}

	static void setRoleFlag(byte paramByte1, byte paramByte2)
	{
		Entity entity;
		if ((entity = Entity.findById(paramByte1)) != null)
			entity.setDirection(paramByte2);
	}

	static
	{
		currentSlot = -1;
		String[] noneLabels = new String[3];
		noneLabels[0] = "无";
		noneLabels[1] = "无";
		noneLabels[2] = "无";
		labels = noneLabels;
		byte[] roleData = new byte[6];
		roleData[0] = 17;
		roleData[1] = 0;
		roleData[2] = 0;
		roleData[3] = 0;
		roleData[4] = 4;
		roleData[5] = 0;
		defaultRoleData = roleData;
	}
}
