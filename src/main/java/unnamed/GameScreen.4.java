package unnamed;

import app.Display2;
import app.GameState;
import app.scene.Listener;
import app.scene.OptionList;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameState, Listener, Runnable,
		CommandListener {

	private byte[] dataBuffer;

	private byte[] buffer;

	private byte[] effectBuffer;

	/** 窗口显示 */
	Display2 display;

	/** 游戏进程 */
	private GameMIDlet midlet;

	/** 地图数据 */
	private TileMap tileMap;

	int viewWidth;

	int viewHeight;

	int viewX;

	int viewY;

	/** 菜单 */
	private OptionList exitDialog;

	private OptionList confirmMenu;

	private OptionList charMenu;

	private OptionList resultMenu;

	private OptionList dialogMenu;

	/** 物品菜单 */
	ItemListScreen choiceMenu;

	UpgradePanel resources;

	/** 绘图坐标系 */
	Graphics graphics;

	Sprite[] characters;

	byte memberCount;

	/** 物品种类 */
	short[] itemCounts;

	/** 已装备物品 */
	byte[] buffer2;

	/** 存档名称 */
	static String[] labels = { "\u65E0", "\u65E0", "\u65E0" };

	static byte[] defaultRoleData = { 17, 0, 0, 0, 4, 0 };

	/** 当前单位id */
	private byte activeIndex;

	/** 当前单位角色 */
	private Entity activeHero;

	boolean busy2;

	byte mode;

	private int enemyCount;

	boolean inBattle;

	/** 经验倍率 */
	private byte expBonus;

	byte cursorTile;

	byte phase;
	
	
	/**
	 * Every element of the vector must be an ItemDef, or the cast throws ClassCastException. An
	 * empty vector gives an empty array.
	 */
	private static String[] extractNames(Vector vector) {
		String[] names = new String[vector.size()];
		for (int idx = 0; idx < vector.size(); idx++)
			names[idx] = ((ItemDef) vector.elementAt(idx)).name;
		return names;
	}

	private static byte[] extractCodes(Vector vector) {
		byte[] codes = new byte[vector.size()];
		for (int idx = 0; idx < vector.size(); idx++)
			codes[idx] = ((ItemDef) vector.elementAt(idx)).id;
		return codes;
	}
	
	/* 显示存档菜单 */
	private void showSaveMenu() {
		exitDialog = new OptionList(new String[] { labels[0], labels[1],
				labels[2] }, null, "保存游戏", buffer, display);
		// One more row than there are slots, so all three save slots fit on screen at once.
		exitDialog.setVisibleRows(exitDialog.size() + 1);
		exitDialog.setListener(this);
		exitDialog.setSoftKeys((byte) 0, (byte) 1);
		display.show(exitDialog);
	}
	
	/** 物品功能菜单项 */
	private void showItemMenu(byte subType) {
		Vector vector = null;
		OptionList opts;
		byte[] codes2;
		String[] names2;
		// Codes 32+n select party member n, 35 means use in battle, 10 means strengthen and 7
		// means discard. With 3 members outside battle, the list is members 0..2 with codes
		// 32..34, then 强化 (10) and 丢弃 (7), five entries in all.
		if (subType == 3) {
			int i = 3;
			if (!inBattle) {
				i = memberCount + 2;
				String[] names = getMemberNames();
				names2 = new String[i];
				codes2 = new byte[i];
				for (int i1 = 0; i1 < memberCount; i1++) {
					names2[i1] = names[i1] + "使用";
					codes2[i1] = (byte) (i1 + 32);
				}
			} else {
				names2 = new String[3];
				codes2 = new byte[3];
				names2[0] = "使用";
				codes2[0] = 35;
			}
			// The last two entries sit at i-2 and i-1, which works for both sizes of i set above.
			names2[i - 2] = "强化";
			codes2[i - 2] = 10;
			names2[i - 1] = "丢弃";
			codes2[i - 1] = 7;
			opts = new OptionList(names2, null, null, codes2, display);
		} else if (inBattle || subType != 0 && subType != 1) {
			if (subType == 5) {
				int i = 2;
				if (!inBattle) {
					i = memberCount + 1;
					String[] names = getMemberNames();
					names2 = new String[i];
					codes2 = new byte[i];
					for (int i1 = 0; i1 < memberCount; i1++) {
						names2[i1] = names[i1] + "使用";
						codes2[i1] = (byte) (i1 + 32);
					}
				} else {
					names2 = new String[2];
					codes2 = new byte[2];
					names2[0] = "使用";
					codes2[0] = 35;
				}
				names2[i - 1] = "丢弃";
				codes2[i - 1] = 7;
				opts = new OptionList(names2, null, null, codes2, display);
			} else {
				names2 = new String[1];
				codes2 = new byte[1];
				names2[0] = "丢弃";
				codes2[0] = 7;
				opts = new OptionList(names2, null, null, codes2, display);
			}
		} else {
			String[] name2 = getMemberNames();
			names2 = new String[memberCount + 2];
			codes2 = new byte[memberCount + 2];
			for (int i = 0; i < memberCount; i++) {
				names2[i] = name2[i] + "装备";
				codes2[i] = (byte) (i + 32);
			}
			names2[memberCount] = "强化";
			codes2[memberCount] = 10;
			names2[memberCount + 1] = "丢弃";
			codes2[memberCount + 1] = 7;
			opts = new OptionList(names2, null, null, codes2, display);
		}
		opts.consumeKeys();
		opts.setListener(this);
		choiceMenu = new ItemListScreen(opts, this, display);
		// The title is indexed by the current selection of charMenu, so charMenu must be set
		// before this is called.
		choiceMenu.title = ItemDef.getCategoryNames()[charMenu.getSelected()];
		choiceMenu.showCount = true;
		vector = findItemsOfType(subType);
		names2 = extractNames(vector);
		codes2 = extractCodes(vector);
		choiceMenu.itemNames = names2;
		choiceMenu.itemTypes = codes2;
		choiceMenu.itemPrices = new String[codes2.length];
		choiceMenu.selectedIndex = 0;
		// Detail is shown only when the list has at least one item. An empty category opens with
		// nothing selected for detail.
		if (names2 != null && names2.length > 0)
			choiceMenu.showItemDetail(choiceMenu.selectedIndex);
		choiceMenu.setListener(this);
		choiceMenu.setSoftKeys((byte) 0, (byte) 1);
		display.show(choiceMenu);
	}
	
	final void useItem(byte charIdx, byte itemType) {
		ItemDef itemDef = ItemDef.findItem(itemType);
		Entity hero = characters[charIdx];
		activeIndex = charIdx;
		choiceMenu.confirmPopup();
		// Type 3 items restore HP and SP by their weight and durability values and consume one
		// item.
		if (itemDef.type == 3) {
			if (itemDef.weight != 0)
				addHp(itemDef.weight);
			if (itemDef.durability != 0)
				addSp(itemDef.durability);
			choiceMenu = null;
			resultMenu = null;
			reduceStat(itemType, 1);
			refreshMenu();
			if (inBattle) {
				deselectUnit();
				return;
			}
		} else {
			if (itemDef.type == 0 || itemDef.type == 1) {
				if (itemDef.canUse(hero)) {
					int heroId = hero.entityId;
					// The count drops only when one is held. The confirmation below is shown
					// either way.
					if (itemCounts[itemType] > 0) {
						ItemDef equipDef = ItemDef.findItem(itemType);
						if (equipDef.type == 0) {
							clearFlag((byte) heroId, (byte) 0);
							// buffer2 holds two slots per hero: slot heroId*2 for type 0 items and
							// heroId*2+1 for type 1 items. For example, hero 3 uses slots 6 and 7.
							buffer2[heroId << 1] = itemType;
						} else {
							clearFlag((byte) heroId, (byte) 1);
							buffer2[(heroId << 1) + 1] = itemType;
						}
						itemCounts[itemType]--;
					}
					askConfirm(hero.name + "已经装备了"
							+ itemDef.name, (byte) 0, (byte) -1, true,
							true, true);
					choiceMenu = null;
					refreshMenu();

					return;
				}
				askConfirm(hero.name + "没有达到装备"
						+ itemDef.name + "的条件！", (byte) 0, (byte) -1,
						false, false, true);
				return;
			}
			if (itemDef.type == 5) {
				if (itemDef.id == 114) {
					return;
				}
				// Item 116 is consumed before the save menu opens, so backing out of that menu
				// does not return it.
				if (itemDef.id == 116) {
					if (inBattle) {
						askConfirm("战斗中不能这样做！", (byte) 0,
								(byte) -1, false, false, true);
						return;
					}
					charMenu = null;
					choiceMenu = null;
					reduceStat(116, 1);
					showSaveMenu();
					return;
				}
				if (itemDef.id == 117) {
					charMenu = null;
					choiceMenu = null;
					reduceStat(117, 1);
					addStat(40, 100);
					askConfirm("你获得了100个龙心石！", (byte) 0,
							(byte) -1, true, true, true);
					if (inBattle) {
						resultMenu = null;
						deselectUnit();
					}
					return;
				}
				if (itemDef.id == 118) {
					charMenu = null;
					choiceMenu = null;
					reduceStat(118, 1);
					// Slot 0 of itemCounts holds the money total here, not an item count.
					itemCounts[0] += 2000;
					askConfirm("你获得了2000欧元！", (byte) 0,
							(byte) -1, true, true, true);
					if (inBattle) {
						resultMenu = null;
						deselectUnit();
					}
					return;
				}
				// Items 119, 121 and 122 act only in battle. Outside battle they return without
				// using up the item.
				if (itemDef.id == 119) {
					if (!inBattle) {
						return;
					}
					activeHero.powerMultiplier = 2;
					charMenu = null;
					choiceMenu = null;
					reduceStat(119, 1);
					askConfirm(activeHero.name + "的战斗力加倍了！",
							(byte) 0, (byte) -1, true, true, true);
					return;
				}
				if (itemDef.id == 120) {
					Entity hero2 = hero;
					if (inBattle) {
						hero2 = activeHero;
					}
					if (hero2.level < 30) {
						charMenu = null;
						choiceMenu = null;
						reduceStat(120, 1);
						// Adds exactly one level's threshold to bonus, so a hero below 30 gains at
						// least one level. Any leftover bonus may carry it further.
						hero2.bonus += hero2.computeMaxHp();
						levelUpHero(hero2, true);
						askConfirm(hero2.name + "的等级提升到了"
								+ hero2.level + "级！", (byte) 0,
								(byte) -1, true, true, true);
						if (inBattle) {
							resultMenu = null;
							deselectUnit();
						}
					} else {
						askConfirm(hero2.name + "已经满级了，不能再提高！",
								(byte) 0, (byte) -1, true, true, true);
					}
					return;
				}
				if (itemDef.id == 121) {
					if (!inBattle) {
						return;
					}
					activeHero.reserved = 7;
					charMenu = null;
					choiceMenu = null;
					reduceStat(121, 1);
					askConfirm(activeHero.name + "的移动速度达到最大值！",
							(byte) 0, (byte) -1, true, true, true);
					resultMenu = null;
					deselectUnit();
					return;
				}
				if (itemDef.id == 122) {
					if (!inBattle) {
						return;
					}
					expBonus = 2;
					charMenu = null;
					choiceMenu = null;
					reduceStat(122, 1);
					askConfirm("所有角色获得的经验加倍！", (byte) 0,
							(byte) -1, true, true, true);
					resultMenu = null;
					deselectUnit();
					return;
				}
				if (itemDef.id == 123) {
					for (int k1 = 0; k1 < memberCount; k1++) {
						characters[k1].hp = characters[k1].maxHp;
						characters[k1].mp = characters[k1].maxMp;
					}

					reduceStat(123, 1);
					charMenu = null;
					choiceMenu = null;
					if (inBattle) {
						resultMenu = null;
						deselectUnit();
					}
					askConfirm("所有角色的HP和SP已加满！", (byte) 0,
							(byte) -1, true, true, true);
					return;
				}
				// Clearing enemyCount in battle removes the enemy total. Outside battle the item
				// is neither used nor consumed.
				if (itemDef.id == 127) {
					if (inBattle) {
						enemyCount = 0;
						charMenu = null;
						choiceMenu = null;
						resultMenu = null;
						deselectUnit();
						reduceStat(127, 1);
					}
					return;
				}
			}
		}
	}

	
	private static boolean levelUpHero(Entity hero, boolean resetStats) {
		boolean levelChanged = false;
		// Loops so one call can raise several levels, stopping at the cap of 30. The threshold is
		// taken from computeMaxHp() before level++, so each step pays the cost of the level being
		// left. For example, bonus 250 with a threshold of 100 at each level gives two levels and
		// leaves 50.
		while (hero.level < 30 && hero.bonus >= hero.computeMaxHp()) {
			levelChanged = true;
			hero.bonus -= hero.computeMaxHp();
			hero.level++;
			if (resetStats)
				hero.initStats();
		}

		return levelChanged;
	}

	/**
	 * Always returns true, whatever the arguments are.
	 */
	private boolean checkCondition(int condId, int unused, Display2 param) {
		return true;
	}

}
