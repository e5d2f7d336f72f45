package unnamed;
import app.Display2;
import app.GameState;
import app.RangeOverlay;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.Widget;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameState, Listener, Runnable, CommandListener
{

	private byte[] directionCodes = {0, 49, 1, 2, 3};
	private byte[] buffer;
	private byte[] auxBuffer;
	private byte[] tempBuffer;

	// display 对象
	Display2 display;

	// midlet 对象
	private GameMIDlet midlet;

	private TileMap map;

	private byte baseValue;
	int viewWidth;
	int viewHeight;
	int cameraX;
	int cameraY;
	ChatBox messageBox;
	private OptionList mainMenu;
	private OptionList exitDialog;
	private OptionList confirmMenu;
	private OptionList exitCommand;
	private OptionList statMenu;
	private OptionList charMenu;
	Dialog choiceMenu;
	private CharacterDetailScreen battleMenu;
	ItemMenu resources;
	Graphics graphics;
	Sprite[] characters;
	byte heroCount;
	short[] itemCounts;
	byte[] buffer2;
	
	static String[] labels;
	static byte[] defaultRoleData;
	boolean dirty;
	private Entity activeHero;
	private boolean autoTurn;
	boolean busy2;
	byte mode;
	UnitRecord[] enemies;
	private int enemyCount;
	boolean busy;
	byte[] battleMembers;
	private int allyCount;
	private int actionCount;
	private ReachMap pathfinder;
	private byte expBonus;
	byte cursorTile;
	static String encodedKey;
	byte phase;
	boolean inBattle;

	static
	{
		labels = (new String[] {"无", "无", "无"});
		encodedKey = "0A08";
		defaultRoleData = (new byte[] {17, 0, 0, 0, 4, 0});
	}

	private void performAction(byte skillId, byte targetX, byte targetY) {
		display.beginInput();
		while ( display.nextKey() != null )
		{
			Entity.updateAll();
			render(graphics);

			display.endInput();
			sleep( 16L );
		}
		
		Skill skill = Skill.getSkill(skillId);
		if ( activeHero instanceof Sprite )
		{
			byte direction = -1;
			if ( skill.kind == 0 )
			{
				// 选择攻击方向
				int lineA = activeHero.sprite.pixelX - cameraX;
				int lineB = activeHero.sprite.pixelY - cameraY - 8;
				int lineD = lineB - 16;
				RangeOverlay dirUp = RangeOverlay.load("r-2_3", false);
				int posA = lineA;
				int posB = lineB + 16;
				RangeOverlay dirDown = RangeOverlay.load("r-2_2", false);
				int posC = lineA - 16;
				int posD = lineB;
				RangeOverlay dirLeft = RangeOverlay.load("r-2_1", false);
				int minX = lineA + 16;
				int startY = lineB;
				RangeOverlay dirRight = RangeOverlay.load("r-2_0", false);
				display.beginSelection();
				display.setKeyRange((byte)-1, (byte)1);
				for(; direction == -1; )
				{
					int key;
					if((key = display.readKey()) == 64)
					{
						finishMove((Sprite)activeHero);
						return;
					}
					switch(key)
					{
					default:
						break;

					case 8: // '\b'
						direction = 0;
						break;

					case 1: // '\001'
						direction = 3;
						break;

					case 2: // '\002'
						direction = 2;
						break;

					case 4: // '\004'
						direction = 1;
						break;
					}
					Entity.updateAll();
					render(graphics);
					dirUp.draw(lineA, lineD, graphics);
					dirUp.advance();
					dirDown.draw(posA, posB, graphics);
					dirDown.advance();
					dirLeft.draw(posC, posD, graphics);
					dirLeft.advance();
					dirRight.draw(minX, startY, graphics);
					dirRight.advance();
					display.flushGraphics();
					sleep( 16L );
				}

			} else
			{
				byte rangeRadius = skill.healRange;
				int reachSpan = rangeRadius * 2 - 1;//单方向攻击范围
				// Array holds (span*span/2 + 1) * 2 coordinate pairs; for healRange 3, span is 5,
				// giving (12 + 1) * 2 = 26 entries of [x, y].
				byte[][] reachData = new byte[(reachSpan * reachSpan >> 1) + 1 << 1][2];//遍历路径，（攻击范围）
				byte[][] blockedGrid = new byte[map.height][map.width];
				pathfinder.setMode(2);
				pathfinder.computeReach(blockedGrid, (byte)activeHero.tileX, (byte)activeHero.tileY, rangeRadius, 4, 0, reachData);
				// computeReach fills blockedGrid with positive values on reachable cells; the
				// cursor may only step onto those, and the draw loop outlines them while map.flags
				// points here.
				map.flags = blockedGrid;
				display.beginInput();
				byte[][] zoneGrid = skill.computeTargets((byte)activeHero.tileX, (byte)activeHero.tileY, (byte)0);
				display.setKeyRange((byte) 0, (byte)1);
				display.beginSelection();
				RangeOverlay cursor = Widget.getCursorImage();
				byte tileX = (byte)activeHero.tileX;
				byte tileY = (byte)activeHero.tileY;
				int offsetX = 0;
				int offsetY = 0;
				boolean running = true;
				// 本地滚动余量，超出地图可滚动范围时累积
				int slideX = activeHero.slideX;
				int slideY = activeHero.slideY;
				byte[] selectedTile;
				select:
				while(true)
				{
					if(!running)
					{
						selectedTile = null;
						break;
					}
					// A new key is read only once the previous one-tile step has fully scrolled
					// out; each step takes two frames of 8 pixels to cover a 16-pixel tile.
					if (offsetX == 0 && offsetY == 0) {
						switch(display.readKey())
						{
						case 1: // '\001'
							if(tileY - 1 >= 0 && blockedGrid[tileY - 1][tileX] > 0)
							{
								offsetY = -16;
								tileY--;
							}
							// continue skips drawing for this frame, so the offset set here is
							// consumed starting on the next pass.
							continue;
						case 2: // '\002'
							if(tileY + 1 < map.height && blockedGrid[tileY + 1][tileX] > 0)
							{
								offsetY = 16;
								tileY++;
							}
							continue;
						case 4: // '\004'
							if(tileX - 1 >= 0 && blockedGrid[tileY][tileX - 1] > 0)
							{
								offsetX = -16;
								tileX--;
							}
							continue;
						case 8: // '\b'
							if(tileX + 1 < map.width && blockedGrid[tileY][tileX + 1] > 0)
							{
								offsetX = 16;
								tileX++;
							}
							continue;
						case 16: // '\020'
						case 32: // ' '
							selectedTile = new byte[] {tileX, tileY};
							break select;
						// Key 64 backs out: running becomes false and the next pass leaves with
						// selectedTile set to null, which is handled as a cancel.
						case 64: // '@'
							running = false;
							break;
						default:
							break;
						}
					} else {
						// 光标移动时逐步滚动地图
						if (offsetX > 0) {
							offsetX -= 8;
							int startX = cameraX + 8;
							// For a step right, if cameraX + 8 is out of range or a slide is still
							// owed leftward, the 8 pixels are added to slideX and the camera stays
							// put.
							if (map.isXInRange(startX) && slideX >= 0) {
								map.centerOn(startX, cameraY);
							} else {
								slideX += 8;
							}
						} else if (offsetX < 0) {
							offsetX += 8;
							int startX = cameraX - 8;
							if (map.isXInRange(startX) && slideX <= 0) {
								map.centerOn(startX, cameraY);
							} else {
								slideX -= 8;
							}
						}
						if ( offsetY > 0 ) {
							offsetY -= 8;
							int nextY = cameraY + 8;
							if (map.isYInRange(nextY) && slideY >= 0) {
								map.centerOn(cameraX, nextY);
							} else {
								slideY += 8;
							}
						} else if ( offsetY < 0 ) {
							offsetY += 8;
							int nextY = cameraY - 8;
							if (map.isYInRange(nextY) && slideY <= 0) {
								map.centerOn(cameraX, nextY);
							} else {
								slideY -= 8;
							}
						}
					}
					Graphics g = graphics;
					// rx, ry shift the skill's zone, computed around the hero's tile, so it is
					// drawn centred on the cursor tile.
					byte rx = (byte)(tileX - activeHero.tileX);
					byte ry = (byte)(tileY - activeHero.tileY);
					g.setColor(0);
					g.fillRect(0, 0, viewWidth, viewHeight);
					if(mode == 0)
					{
						Entity.updateAll();
						TileMap tm = map;
						int drawHeight;
						// Two extra rows are drawn so tiles taller than 16 pixels, drawn
						// bottom-anchored from bottomY, show at the lower edge of the view.
						if((drawHeight = tm.tileY + tm.viewTilesY + 2) > tm.height)
							drawHeight = tm.height;
						int drawWidth;
						if((drawWidth = tm.tileX + tm.viewTilesX) > tm.width)
							drawWidth = tm.width;
						int dy;
						if((dy = drawHeight + 1) > tm.height)
							dy = tm.height;
						int bottomY = tm.offsetY + 16;
						int screenRow = tm.tileY;
						int screenY = tm.offsetY;
						Entity hiddenEntity = null;
						for(; screenRow < dy; screenRow++)
						{
							if(screenRow >= 0)
							{
								int screenCol = tm.tileX;
								int screenX = tm.offsetX;
								for(; screenCol < drawWidth; screenCol++)
								{
									if(screenCol < 0)
										break;
									int tileType;
									// The low 7 bits give the tile type; 127 means no tile image
									// is drawn in that cell.
									if(screenRow < drawHeight && (tileType = tm.grid[screenRow][screenCol] & 0x7f) != 127)
									{
										if(tm.tileImages[tileType].getHeight() > 16)
											g.drawImage(tm.tileImages[tileType], screenX, bottomY, 32 | 0x4);
										else
											g.drawImage(tm.tileImages[tileType], screenX, screenY, 16 | 0x4);
									}
									if(tm.flags[screenRow][screenCol] > 0)
										TileMap.drawGridLines( screenX + 1,  screenY + 1, 14, 14, 0xFFFFFF, g );
									screenX += 16;
								}

								// 标出技能作用范围
								int zoneCount = zoneGrid.length;
								for(int idx = 0; idx < zoneCount; idx++)
								{
									int zoneRow = zoneGrid[idx][1] + ry;
									if(zoneRow == screenRow)
									{
										g.setColor(0xffff00);
										// x is the zone column in pixels (<< 4 = *16) minus the
										// host grid width; only the zone cells in the current row
										// are outlined.
										g.drawRect((zoneGrid[idx][0] + rx << 4) - tm.host.gridWidth + 1, screenY, 14, 14);
									}
								}

								for(int colScan = tm.tileX; colScan < drawWidth; colScan++)
								{
									if(colScan < 0)
										break;
									Entity entityAtCell;
									// Visible entities are drawn in column order; the last hidden
									// one in the row is kept and drawn after the scan, so it ends
									// up above the rest of that row.
									if((entityAtCell = Entity.entityAt(colScan, screenRow)) != null)
										if(entityAtCell.visible)
										{
											entityAtCell.draw(g);
											// entity drawing may change the clip, so it is set
											// back to the full map area after each one.
											g.setClip(0, 0, tm.pixelWidth, tm.pixelHeight);
										} else
										{
											hiddenEntity = entityAtCell;
										}
								}

								if(hiddenEntity != null)
								{
									hiddenEntity.draw(g);
									hiddenEntity = null;
									g.setClip(0, 0, tm.pixelWidth, tm.pixelHeight);
								}
							}
							screenY += 16;
							bottomY += 16;
						}
						map.finishDraw();
						g.setColor(0);
					}
					if(dirty)
					{
						g.setClip(0, 0, viewWidth, viewHeight);
						messageBox.paint(g);
						dirty = messageBox.hasMessages();
					}
					
					cursor.draw((tileX<<4) - cameraX - offsetX - 8, (tileY<<4) - cameraY - offsetY, graphics);
					cursor.advance();
					display.endInput();
					sleep( 16L );

				}
				// Flags are cleared before the result is checked so the reach outline is not left
				// on the map after a cancel.
				map.flags = null;

				if(selectedTile == null)
				{
					finishMove((Sprite)activeHero);
					return;
				}
				targetX = selectedTile[0];
				targetY = selectedTile[1];
				// The hero turns toward the chosen tile, so facing can change even for a ranged
				// skill.
				direction = (byte)directionFrom(activeHero.tileX, activeHero.tileY, targetX, targetY);//设置朝向，方向可能改了。

			}
			display.endSelection();
			activeHero.setDirection(direction);
			activeHero.pendingState=skillId;
		}
		activeHero.setZoneGrid((byte[][])null);
		map.flags = null;
		activeHero.playAttackAnim(skillId);
		byte[][] zoneGrid;
		// Kind 0 skills hit in the chosen facing from the hero's own tile; all other kinds hit
		// around the selected tile.
		if(skill.kind == 0) {
			zoneGrid = skill.computeTargets((byte)activeHero.tileX, (byte)activeHero.tileY, (byte)activeHero.facing);
			targetX = (byte)activeHero.tileX;
			targetY = (byte)activeHero.tileY;
		} else {	
			System.out.println( "curaction pos: "+ activeHero.tileX  +  ","+activeHero.tileY);
			System.out.println( "goal pos: "+ targetX  +  ","+ targetY);
			zoneGrid = skill.computeTargets(targetX, targetY, (byte)0);
			
			// 镜头移到目标位置
			int posX = targetX << 4;
			int posY = targetY << 4;
			// Camera target places the 16-pixel target tile in the centre: the left edge is target
			// x minus (half view - 8).
			int left = posX - (viewWidth / 2 - 8);
			int top = posY - (viewHeight / 2 - 8);
			
			// The camera goes straight to the centred spot only when the whole view stays within
			// the world; otherwise each axis is clamped to [0, world - view].
			if(left >= 0 && left + viewWidth < map.worldWidth && top >= 0 && top + viewHeight < map.worldHeight)
			{
				moveCamera(cameraX, cameraY, left, top, 8);
				map.centerOn(left, top);
			} else
			{
				int clampX;
				if(left < 0)
					clampX = 0;
				else
				if(left + viewWidth >= map.worldWidth)
					clampX = map.worldWidth - viewWidth;
				else
					clampX = left;
				int clampY;
				if(top < 0)
					clampY = 0;
				else
				if(top + viewHeight >= map.worldHeight)
					clampY = map.worldHeight - viewHeight;
				else
					clampY = top;
				moveCamera(cameraX, cameraY, clampX, clampY, 8);
				map.centerOn(clampX, clampY);
			}
		}
		activeHero.mp-=skill.spCost;
		int expGained = 0;
		int hitCount = 0;
		Entity[] targets = new Entity[zoneGrid.length];
		Entity[] killedUnits = new Entity[zoneGrid.length];
		int killedCount = 0;
		boolean isLevelUp = false;
		short[] damageByIndex = new short[zoneGrid.length];
		for ( int j = 0; j < zoneGrid.length; j++ )
		{
			Entity target;
			if(zoneGrid[j][0]!=-1&& zoneGrid[j][1]!=-1 && (target = Entity.entityAt(zoneGrid[j][0],zoneGrid[j][1])) != null)
			{
				// Kinds other than 2 damage units of another team; kind 2 heals units of the same
				// team only. Any other pairing is skipped and not counted in hitCount.
				if(skill.kind!=2&&target.team!=activeHero.team){
					targets[hitCount]=target;
					Entity sourceUnit = activeHero;
					Random dice=new Random();
					ItemDef weapon = null;
					ItemDef armor = null;
					int damage;
					int base;
					if ( sourceUnit instanceof Sprite ) {//攻方
						// buffer2 stores two item ids per hero: weapon at 2*id and armour at
						// 2*id+1; id 0 means empty slot, and only ids below 5 are looked up.
						if(sourceUnit.entityId < 5 && buffer2[sourceUnit.entityId << 1] != 0) 
							weapon = ItemDef.findItem(buffer2[sourceUnit.entityId << 1]);
						if(sourceUnit.entityId < 5 && buffer2[(sourceUnit.entityId << 1) + 1] != 0) 
							armor = ItemDef.findItem(buffer2[(sourceUnit.entityId << 1) + 1]);

						if(sourceUnit.profession == 0)
						{
							base = sourceUnit.attack;
						} else if(sourceUnit.profession == 1) {
							// Profession 1 and the rest use (2*wisdom with item bonuses + attack)
							// / 3; e.g. wisdom 10, attack 7 gives (20 + 7) / 3 = 9.
							base = ((sourceUnit.wisdom + (weapon != null ? weapon.wisdomBonus : 0) + (armor != null ? armor.wisdomBonus : 0)) * 2 + sourceUnit.attack) / 3;
						} else {
							base = ((sourceUnit.wisdom + (weapon  != null ? weapon.wisdomBonus : 0) + (armor  != null ? armor.wisdomBonus : 0)) * 2 + sourceUnit.attack) / 3;
						}
						base += skill.healPower;
						if ( weapon != null) base += weapon.attackBonus;
						if ( armor != null) base += armor.attackBonus;//计算攻击加成
						  
						// nextInt() % 3 may be negative, so the random part ranges from -2 to 2.
						damage = base + (dice.nextInt() % 3);
					} else {	
						damage = sourceUnit.attack + skill.healPower + (dice.nextInt() % 3);
					}
					damage *= activeHero.powerScale;//伤害系数
					int defense;
					if(target instanceof Sprite) { //受方
						// weapon and armor are not reset here, so a target without an item in a
						// slot keeps the attacker's item for that slot in its defense.
						if(target.entityId < 5 && buffer2[target.entityId << 1] != 0) 
							weapon = ItemDef.findItem(buffer2[target.entityId << 1]);
						if(target.entityId < 5 && buffer2[(target.entityId << 1) + 1] != 0) 
							armor = ItemDef.findItem(buffer2[(target.entityId << 1) + 1]);
						defense = target.defense;
						if ( weapon != null) defense += weapon.defenseBonus;
						if ( armor != null) defense += armor.defenseBonus;
					} else {
						defense = target.defense;
					}
					
					int dealt;
					// Every hit does at least 1 damage, even when defense is at or above the
					// attack.
					if((dealt = damage - defense) <= 0 ) {
						dealt = 1;
					}
					damageByIndex[hitCount] = (short)dealt;
					target.hp -= damageByIndex[hitCount];
					if ( target.hp <=0) {
						// A unit with state 3 that dies no longer counts toward actionCount.
						if(target.state == 3)
							actionCount--;
						expGained += target.bonus;
						target.state=5;
						killedUnits[killedCount++] = target;//记录阵亡单位
					}
					hitCount++;
				} else  if(skill.kind == 2&&target.team==activeHero.team) {
					targets[hitCount]=target;
					//回血
					damageByIndex[hitCount] = skill.healPower;
					short oldHp = target.hp;
					target.hp += damageByIndex[hitCount];
					if(target.hp > target.maxHp) {
						// Healing is capped at maxHp, and the shown amount becomes the real gain;
						// e.g. 30 healPower on 90/100 shows +10.
						damageByIndex[hitCount] = (short)(target.maxHp - oldHp);
						target.hp = target.maxHp;
					}
					hitCount++;
				} 
			}
		}
		if ( activeHero instanceof Sprite  && killedCount>0 )
		{
			// Experience is added only when something died and the acting unit is a Sprite, scaled
			// by expBonus.
			activeHero.bonus += expGained * expBonus;//经验值加成
			isLevelUp = levelUpHero(activeHero, false);
		}
		 
		int textRise = 0;
		boolean isAction = true;
		boolean idle = true;
		boolean showDamage = true;
		boolean sndEffect = false;
		boolean skillTarget = false;
		int flashTimer = 0;
		int dmgStart = 0;
		
		// 载入技能特效
		if (skill.hpBonus == 0) {
			autoTurn = true;
		} else {
			int actorDirection = activeHero.facing;
			if(Skill.spareCache == null)
			{
				Skill.spareCache = new Hashtable();
			}
			
			int effectId;
			// Effect ids -35 and -50 load the effect of the next id.
			if ((effectId = skill.skillId) == -35) effectId++;
			else
			if (effectId == -50) effectId++;
			String key = "eff" + effectId;
			
			if(skill.hpBonus == 1 )
			{
				RangeOverlay.loadInto(key, Skill.spareCache, false);
				// Kind 0 effects come with one entry per direction, keyed by suffix "-" + facing.
				if(skill.kind == 0) key = key + "-" + actorDirection;
				skill.effect = (RangeOverlay)Skill.spareCache.get(key);
			}
			System.out.println( "get sprite: "+ key + (skill.effect!=null?" ok!":" false!"));
			// The cache is cleared once the effect is stored in skill.effect, so only that one
			// sprite stays held.
			Skill.spareCache.clear();
		}
		Entity lastTarget=null;
		activeHero.setShowInfo(false);
		while ( idle )
		{ 	
			if(autoTurn&&isAction)
			{
				// Hit reactions start at frame mpBonus; if the animation is shorter than that,
				// they start on its last frame instead.
				if((activeHero.sprite.step >= skill.mpBonus || activeHero.sprite.stepCount < skill.mpBonus && activeHero.sprite.step >= activeHero.sprite.stepCount - 1) && !sndEffect ) 
				{
					sndEffect = true;
					for ( int j = 0; j < hitCount&&skill.kind!=0x02; j++ ){
						if(targets[j].state != 5)
							targets[j].playSkill(oppositeDirection(activeHero.tileX, activeHero.tileY, targets[j].tileX, targets[j].tileY));
					}
				}
			} else if(isAction) {
				if (!sndEffect && activeHero.sprite.step >= activeHero.sprite.stepCount - 1)
				{
					sndEffect = true;
				} else if(!skillTarget && skill.effect.frame >= skill.mpBonus)
				{
					skillTarget = true;
					for ( int j = 0; j < hitCount&&skill.kind!=0x02; j++ ){
						if(targets[j].state != 5)
							targets[j].playSkill(oppositeDirection(activeHero.tileX, activeHero.tileY, targets[j].tileX, targets[j].tileY));
					}
				}
			}
				
			// 地图震动等效果
			if(skill.dmgBonus != 0 && dmgStart != 2)
			{
				// dmgStart goes 0 -> 1 -> 2: wait for frame defBonus, run the map effect, then
				// stop it exactly once.
				if(dmgStart == 0)
				{
					byte step = autoTurn?activeHero.sprite.step:skill.effect.frame;
					if(step >= skill.defBonus)
					{
						byte b2=skill.dmgBonus;
						map.pendingAction=b2;
						map.pathCount=0;//控制动画播放次数
						map.lastX=map.host.gridWidth;
						map.lastY=map.host.gridHeight;
						dmgStart=1;
					}
				}
				else 
				if(dmgStart == 1)
				{
					switch(map.pendingAction)
					{
					case 1 :
						TileMap currentmap= map;
						// Shake picks a random direction, swings by stepX until past ±stepY,
						// reverses, and counts one cycle each time it returns to 0; after 3 cycles
						// it stops.
						if(currentmap.shakeDirection == -1) { //初始化震动
							currentmap.shakeDirection = Math.abs(new Random().nextInt() % 4);
							currentmap.targetAction = true;
						}
						if(currentmap.shakeDirection == 3) {
							if(currentmap.targetAction ) 
								currentmap.targetAction = false;
							currentmap.vertOffset -=currentmap.stepX ;
							if(currentmap.vertOffset <  -currentmap.stepY) {
								currentmap.targetAction = true;
								currentmap.shakeDirection = 2;
							} else 
							if(currentmap.vertOffset == 0) {
								currentmap.shakeDirection = -1;
								currentmap.pathCount++;
							}
						} else 
						if(currentmap.shakeDirection == 2) {
							if(currentmap.targetAction ) 
								currentmap.targetAction = false;
							currentmap.vertOffset +=currentmap.stepX  ;
							if(currentmap.vertOffset > currentmap.stepY) {
								currentmap.targetAction = true;
								currentmap.shakeDirection = 3;
							} else 
							if(currentmap.vertOffset == 0) {
								currentmap.shakeDirection = -1;
								currentmap.pathCount++;
							}
						} else 
						if(currentmap.shakeDirection == 1) {
							if(currentmap.targetAction ) 
								currentmap.targetAction = false;
							currentmap.horizOffset -=currentmap.stepX  ;
							if(currentmap.horizOffset < -currentmap.stepY) {
								currentmap.targetAction = true;
								currentmap.shakeDirection = 0;
							} else 
							if(currentmap.horizOffset == 0) {
								currentmap.shakeDirection = -1;
								currentmap.pathCount++;
							}
						} else 
						if(currentmap.shakeDirection == 0) {
							if(currentmap.targetAction  ) 
								currentmap.targetAction  = false;
							currentmap.horizOffset +=currentmap.stepX   ;
							if(currentmap.horizOffset > currentmap.stepY) {
								currentmap.targetAction = true;
								currentmap.shakeDirection = 1;
							} else 
							if(currentmap.horizOffset == 0) {
								currentmap.shakeDirection = -1;
								currentmap.pathCount++;
							}
						}
					
						if(currentmap.pathCount >=3)
						{
							currentmap.applyPendingAction();	//停止抖动
						}
						currentmap.centerOn(currentmap.lastX, currentmap.lastY);
						break;
					case 2 :
						TileMap mapr= map;
						// Effect 2 toggles map.ready every 6 frames, making the map blink.
						mapr.pendingParam++;
						if(mapr.pendingParam  >=  6)
						{
							mapr.ready=!mapr.ready;
							mapr.pendingParam=0;
						}
						break;
					case 3 :
						map.ready = false;
						break;
					default:
						break;
					}
				}
			}

			Entity.updateAll();
			render(graphics);
			
			if (skill.effect!=null&&skill.effect.frame!=skill.effect.frameCount&&sndEffect)//播放特效
			{
				if(skill.kind == 2)
				{
					skill.drawRange(targets, hitCount,  cameraX,cameraY, graphics);
				} else
				{
					final int centerX = targetX << 4;
					final int centerY = targetY << 4;
					int x = centerX + 8 - cameraX;
					int y = centerY + 16 - cameraY;
					int actorDirection =  activeHero.facing;
					if(skill.kind == 0)
					{
						if(actorDirection ==  3) {
							y = y -24  ;
						} else {
							if( actorDirection ==  2) {
								y += 24 ;  
							} else if( actorDirection ==  1) {
								x= x-16;
							} else
								x +=16;  
						} 
					}
					skill.effect.draw(x, y, graphics);
				}
				skill.tick();
			}
			else if (activeHero.state == 3&&noneDead(targets))
			{
				if(autoTurn)
				{
					autoTurn=false;
					isAction=false;
				} else if(skill.dmgBonus != 0 && dmgStart != 2)
				{
					dmgStart = 2;
					map.applyPendingAction();
				} else if(activeHero.state==3&&showDamage) {
					// 伤害数字上浮
					if(hitCount!=0&&textRise<24)
					{
						textRise+=2;
						graphics.setClip(0, 0, viewWidth, viewHeight);
						for ( int j = 0; j < hitCount; j++ ) 
						{
							int dx=targets[j].sprite.pixelX - cameraX;
							int dy=targets[j].sprite.pixelY +8 - cameraY;
							if(skill.kind!=2){
								String s="-"+ damageByIndex[j] ;
								Display2.drawText( s, dx, dy-textRise,0xFFFFFF,0xFF0000,Graphics.HCENTER | Graphics.BOTTOM,graphics);
							} else
							{
								String s="+"+ damageByIndex[j] ;
								Display2.drawText( s, dx, dy-textRise,0xFFFFFF,0xFF0000,Graphics.HCENTER | Graphics.BOTTOM,graphics);
							}
						}
					} else {
						showDamage=false;
					}
				} else if(killedCount>0&&flashTimer < 8)
				{
					flashTimer++;
					for(int j=0;j<killedCount;j++){//最后闪烁动画。
						// Units with special frames run celebrate once (only the first one found)
						// and take one off enemyCount.
						if 	(killedUnits[j].useSpecialFrames)
						{
							if(lastTarget==null)
							{
								lastTarget=killedUnits[j];
								lastTarget.celebrate();	
								enemyCount--;
							}
							sleep( 50L );
						}else {
							Entity unit;
							unit=killedUnits[j];//阵亡单位转向
							// Dead units turn one quarter each frame (3->1->2->0->3), spinning
							// over the 8 flash frames.
							if(unit.facing == 3)
							{
								unit.setDirectionQuiet(1);
							} else
							if(unit.facing == 1)
							{
								unit.setDirectionQuiet(2);
							} else
							if(unit.facing == 2)
							{
								unit.setDirectionQuiet(0);
							} else
							if(unit.facing == 0)
							{
								unit.setDirectionQuiet(3);
							}
							
							// On the last flash frame the dead are removed; a fallen hero is
							// marked -127 in battleMembers and gets hp and mp set to 10.
							if(flashTimer ==8)
							{
								if(killedUnits[j] instanceof Sprite)
								{
									allyCount--;
									for(int m = 0; m < heroCount; m++) {
										if(characters[m] == killedUnits[j]) {
											battleMembers[m] = -127;
											break;
										}
									}
									killedUnits[j].hp=10;
									killedUnits[j].mp=10;
								} else
								{
									for(int i1 =0; i1< enemies.length; i1++)
									{
										if(enemies[i1] == killedUnits[j])
										{
											System.out.println("remove enemy:"+enemies[i1].name);
											enemies[i1] = null;
											break;
										}
									}
									enemyCount--;
								}
								Entity.removeEntity(killedUnits[j]);
							} 
						}	    
					}
					sleep( 32L );
				} else {
					idle=false;
				}
			}
			display.flushGraphics();
			sleep( 16L );
		}
		Entity unit = activeHero;
		deselectUnit();
		skill.effect=null;
		if(isLevelUp) {
			centerViewOn(unit, 8);
			unit.showDefeat();
			// State 8 is the level-up animation; the loop runs until it ends, then the unit goes
			// back to state 3 and its stats are rebuilt before the message.
			while(unit.state == 8) {
				Entity.updateAll();
				render(graphics);
				display.flushGraphics();
				sleep( 20L );
			}
			unit.state = 3;
			unit.initStats();
			askConfirm(new StringBuffer().append(unit.name)
			.append("的等级升到了").append(unit.level)
			.append("级!").toString(), (byte)0, (byte)-1, true, true, true);
		}
	}

}
