/*
 * Keeps every character placed on the tile map: its cell, stats, skill list, sprite frames and
 * animation state, plus a static index of all registered entities. The index has two parts that
 * must stay in step: a Hashtable from id to entity, and a grid of cells where each cell holds the
 * head of a chain linked through nextInCell. setView and initMap must run before entities are
 * added, moved or updated, and resetGrid drops the index until initMap runs again. handleInput
 * turns key bits into turning, walking with camera scrolling, or talking to a team 2 entity in
 * front. updateAll is the per-tick driver: it branches on each entity's state byte to advance walk
 * steps, plan random wandering for team 2 entities through moveQueue, and play one-shot animations
 * back to a resting frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.Display2;
import game.engine.RangeOverlay;
import app.util.Queue;
import app.util.StringTable;

public abstract class Entity {
	/**
	 * Maps an Integer entityId to its entity; created by initMap, so updateAll only updates
	 * entities that addEntity registered.
	 */
	static Hashtable byId;
	/**
	 * Shared screen, set by setView; supplies the camera position, view size, the inBattle flag
	 * and the playerMoved flag.
	 */
	static GameScreen game;
	/**
	 * The map's own mapData array; when no zoneGrid is set, canStep treats a negative cell as
	 * blocked.
	 */
	private static byte[][] tileGrid;
	static int gridWidth, gridHeight;
	/**
	 * Indexed [y][x]; each cell holds the first entity of a chain continued through nextInCell, or
	 * null when empty.
	 */
	static Entity[][] grid;
	private static TileMap map;

	String name;
	/**
	 * homeX/homeY keep the spawn cell, the centre of the 5-tile wander area; stepProgress counts
	 * pixels moved in the current 16-pixel step.
	 */
	int entityId, tileX, homeX, tileY, homeY, stepProgress;
	/**
	 * Codes that updateAll handles: 0 idle, 1 walking, 3 after an attack, 4 attacking, 5 and 6
	 * skill, 8 defeat, 17 guard, 19 dodge, 20 celebrate.
	 */
	byte state;
	/**
	 * 0 right, 1 left, 2 down, 3 up, going by canStep's offsets; it indexes frames directly, and
	 * facing+4, +8 and +12 pick the other per-direction sets.
	 */
	int facing;
	byte team;
	Entity nextInCell;
	/**
	 * Holds Byte values: a direction 0 to 3 for each queued step, or -1 followed by a pause length
	 * in ticks.
	 */
	private Queue moveQueue;
	/**
	 * moveStep is pixels per tick; slideX/slideY collect the offset built up while the camera
	 * cannot scroll further.
	 */
	int spriteWidth, spriteHeight, moveStep, slideX, slideY;
	RangeOverlay[] frames;
	RangeOverlay sprite;
	RangeOverlay[] spareFrames;
	byte typeId;
	byte faceId;
	boolean active;
	boolean showInfo;
	//info data
	byte profession;
	byte level;
	short hp, maxHp, mp, maxMp,
	attack, defense, agility, wisdom, exp;
	/**
	 * A 0 entry marks an empty slot; addSkill fills the first one.
	 */
	byte[] skills;
	/**
	 * When set, canStep uses it instead of tileGrid: only cells above 0 are walkable, and a cell
	 * whose first occupant is on the same team can be entered.
	 */
	private byte[][] zoneGrid;
	private RangeOverlay speechBubble;
	private long bubbleStartTime;
	int nameColor;
	boolean visible;
	byte lastSkill;
	byte damageFactor, moveBonus;
	/**
	 * Set for typeId 67 and 61, whose 8 frames are used as 3 idle, 4 and 5 attack, 6 skill instead
	 * of by direction.
	 */
	boolean useSpecialFrames;
	public Entity target;
	
	public static int instanceCount = 0;
	
	/**
	 * Ticks left in a wander pause; updateAll counts it down before it reads moveQueue again.
	 */
	private int waitTicks;
	/**
	 * When true, resting states animate through tickSlowLoop at one frame per 500 ms.
	 */
	private boolean slowAnim;
	/**
	 * State to restore once a skill animation finishes in updateAll.
	 */
	private byte savedState;
	
	/**
	 * The spawn cell becomes home; a typeId of -1 skips frame loading, leaving sprite null.
	 */
	protected Entity(int entityId, String entityName, byte typeId, byte tileX, byte tileY, byte facing, byte team, boolean withFrames){
		active = true;
		visible = true;
		damageFactor = 1;
		moveBonus = 0;
		showInfo = false;
		moveStep = GameScreen.globalData[4];
		moveQueue = new Queue();
		this.entityId = entityId;
        name = entityName;
        this.typeId = typeId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
        this.team = team;
        homeX = tileX;
        homeY = tileY;
        if(typeId != -1){
        	loadFrames(withFrames);
        }
	}
	
	/**
	 * Starts facing down on team 0, then lets readExtra fill the fields; it runs before
	 * loadFrames, so the typeId it reads decides which frames load.
	 */
	protected Entity(DataInputStream din, byte faction, boolean withFrames) throws IOException{
		active = true;
		visible = true;
		damageFactor = 1;
		moveBonus = 0;
		showInfo = false;
		moveStep = GameScreen.globalData[4];
		moveQueue = new Queue();
		facing = 2;
		team = 0;
		readExtra(din);
		if(typeId != -1){
			loadFrames(withFrames);
		}
	}
	
	/**
	 * Reads subclass fields from the stream during construction, before any frames are loaded.
	 */
	public abstract void readExtra(DataInputStream din) throws IOException;

	
	/**
	 * draw shows the bubble above the entity until 2000 ms after this call.
	 */
	public final void showBubble(RangeOverlay r){
		speechBubble = r;
		bubbleStartTime = System.currentTimeMillis();
	}

	/**
	 * Loads frames only on the first call with withFrames set; resetAnimation runs either way and
	 * copes with frames still being null.
	 */
	private void loadFrames(boolean withFrames) {
		if(withFrames && sprite == null){
            frames = new RangeOverlay[8];
            if(typeId != -2)
            	RangeOverlay.loadSprite(("r" + typeId), null, true);
            // Types 67 and 61 load all 8 entries; other types load 0 to 3, and 4 to 7 too unless
            // the type is 21 or 4.
            if(typeId == 67 || typeId == 61){
            	useSpecialFrames = true;
                for(int i = 0; i < frames.length; i++)
                	frames[i] = RangeOverlay.getSprite(("r" + typeId + "_" + i), false);
            }else{
            	frames[3] = RangeOverlay.getSprite(("r" + typeId + "_" + 3), true);
            	frames[2] = RangeOverlay.getSprite(("r" + typeId + "_" + 2), true);
            	frames[1] = RangeOverlay.getSprite(("r" + typeId + "_" + 1), true);
            	frames[0] = RangeOverlay.getSprite(("r" + typeId + "_" + 0), true);
            	if(typeId != 21 && typeId != 4){
            		frames[7] = RangeOverlay.getSprite(("r" + typeId + "_" + 7), true);
            		frames[6] = RangeOverlay.getSprite(("r" + typeId + "_" + 6), true);
            		frames[5] = RangeOverlay.getSprite(("r" + typeId + "_" + 5), true);
            		frames[4] = RangeOverlay.getSprite(("r" + typeId + "_" + 4), true);
            	}
            }
        }
        System.out.println("curDir: " + facing);
        resetAnimation();
	}

	/**
	 * Replaces the frame table with a larger one; the later slots are what showDefeat,
	 * playAttackAnim and playSkill index.
	 */
	final void reloadFrames(){
        if(typeId != -2)
        	RangeOverlay.loadSprite(("r" + typeId), null, true);
        frames = null;
        if(typeId == 0){
        	frames = new RangeOverlay[18];
            int slot = 0, source = 0;
            do{
            	if(slot >= frames.length)
            		break;
            	// In battle type 0 skips sources 4 to 7: slot 4 reads source 8 and slot 17 reads
            	// source 21.
            	if(slot == 4 && game.inBattle)
            		source += 4;
            	frames[slot] = RangeOverlay.getSprite(("r" + typeId + "_" + source), false);
            	slot++; source++;
            }while(true);
        }else if(typeId == 67 || typeId == 61){
        	useSpecialFrames = true;
            frames = new RangeOverlay[8];
            for(int i = 0; i < frames.length; i++)
            	frames[i] = RangeOverlay.getSprite(("r" + typeId + "_" + i), true);
        }else
        if(typeId == 3 || typeId == 2){
        	frames = new RangeOverlay[17];
            for(int i = 0; i < frames.length; i++)
            	frames[i] = RangeOverlay.getSprite(("r" + typeId + "_" + i), false);
        }else
        if(typeId == 4){
        	frames = new RangeOverlay[29];
            for(int i = 0; i < frames.length; i++)
            	frames[i] = RangeOverlay.getSprite(("r" + typeId + "_" + i), false);
        }else{
        	frames = new RangeOverlay[16];
            for(int i = 0; i < frames.length; i++)
            	frames[i] = RangeOverlay.getSprite(("r" + typeId + "_" + i), true);
        }
        resetAnimation();
    }

	/**
	 * Base stats come from the "/exp.s" table keyed by profession at index level - 1, only for
	 * levels up to 31; above that, or if the lookup or parsing throws, the earlier values stay.
	 */
	final void initStats(){
        try{
        	if(level <= 31){
        		StringTable table = new StringTable("/exp.s");
        		String row = table.getString(profession + "", level - 1);
        		// The row holds four comma separated numbers; "12,8,5,3" gives attack 12, defense
        		// 8, agility 5, wisdom 3.
        		attack = Short.parseShort(row.substring(0, row.indexOf(',')));
                defense = Short.parseShort((row = row.substring(row.indexOf(',') + 1)).substring(0, row.indexOf(',')));
                agility = Short.parseShort((row = row.substring(row.indexOf(',') + 1)).substring(0, row.indexOf(',')));
                wisdom = Short.parseShort(row.substring(row.indexOf(',') + 1));
            }
        }catch(Exception e){e.printStackTrace();}
        // Refills HP and MP to the new maxima; profession 0 at level 3 with agility 5 gets maxHp
        // 3*10 + 5*5 = 55 and MP 100. Professions other than 0 to 2 keep their HP and MP.
        if(profession == 0){
        	maxHp = (short)(level * 10 + agility * 5);
            hp = maxHp;
            maxMp = 100;
            mp = maxMp;
        }else if(profession == 1){
        	maxHp = (short)(level * 8 + agility * 3);
            hp = maxHp;
            maxMp = (short)(20 + level * 10 + wisdom * 2);
            mp = maxMp;
        }else if(profession == 2){
        	maxHp = (short)(level * 8 + agility * 4);
            hp = maxHp;
            maxMp = (short)(10 + level * 12 + wisdom);
            mp = maxMp;
        }
    }

	
	/**
	 * Level 1 gives (3+7)*1 = 10; level 5 gives (15+7)*5 = 110.
	 */
	final int expToNextLevel(){
		return (level * 3 + 7) * level;
	}
	
	/**
	 * Puts the entity at rest: state 0, a 16x16 size, and its sprite snapped to the tile. It also
	 * clears nextInCell, so calling it after addEntity would drop any entities chained behind this
	 * one.
	 */
	private void resetAnimation(){
        if(useSpecialFrames){
           if(frames != null)
        	   sprite = frames[3];
           slowAnim = true;
        }else if(frames != null){
        	sprite = frames[facing];
            setDirection(facing);
            sprite.setFrame((byte)1);
        }
        if(sprite != null)
        	placeSprite();
        state = 0;
        spriteWidth = 16;
        spriteHeight = 16;
        nextInCell = null;
    }
	
	/**
	 * Does nothing when no slot holds 0.
	 */
	public final void addSkill(byte skillId){
		for(int i = 0; i < skills.length; i++){
			if(skills[i] == 0){
				skills[i] = skillId;
				return;
			}
		}
	}
	
	public final void setSkill(int index, byte skillId){
		skills[index] = skillId;
	}
	
	public final void removeSkill(byte skillId){
		// Removes only the first match and shifts later entries left, so empty slots stay at the
		// end, as addSkill expects.
		for(int i = 0; i < skills.length; i++){
			if(skills[i] == skillId){
				for(int j = i; j < skills.length - 1; j++)
					skills[j] = skills[j + 1];
				skills[skills.length - 1] = 0;
				return;
			}
		}
	}
	
	/**
	 * Loads "/face/r<faceId>.png" on each call.
	 */
	public final Image getFaceImage(){
		return Display2.loadImage("/face/r" + faceId + ".png");
	}
	
	public final void setShowInfo(boolean show){
		showInfo = show;
	}

	/**
	 * Tiles are 16 pixels; tile (3, 2) places the sprite at (48, 32).
	 */
	public final void placeSprite(){
		sprite.setPosX(tileX << 4);
		sprite.setPosY(tileY << 4);
	}
	
	/**
	 * Walks to the end of the chain, so later arrivals in a cell come after earlier ones.
	 */
	private void appendToCell(Entity e){
		if(nextInCell != null)
			nextInCell.appendToCell(e);
		else
			nextInCell = e;
	}
	
	/**
	 * Returns the chain head once removing is spliced out; removing must be in the chain that
	 * starts at first.
	 */
	private Entity unlink(Entity first, Entity removing){
		if(first != removing){
			first.nextInCell = unlink(first.nextInCell, removing);
			return first;
		}
		return removing.nextInCell;
	}
	
	/**
	 * Only the first set bit in the order up, down, left, right, action is acted on. Team 0 walks
	 * only if already facing that way, so its first press just turns; other teams walk at once.
	 */
	public final void handleInput(int keys){
		if((keys & 1) != 0){
			//up
			if(((team != 0) && canStep(3)) || ((facing == 3) && canStep(3))){
				walk(3);
                // Scrolls the camera unless the new position is out of range or the sprite is
                // still offset the other way; then slideY absorbs the move, so a player pushed
                // down at an edge comes back to centre before scrolling resumes.
                int cameraY = game.cameraY - moveStep;
                if(!map.isYInRange(cameraY) || slideY > 0)
                    slideY -= moveStep;
                else
                    map.centerOn(game.cameraX, cameraY);
			}else{
				setDirection(3);
			}
		}else if((keys & 2) != 0){
			//down
			if(((team != 0) && canStep(2)) || ((facing == 2) && canStep(2))){
				walk(2);
                int cameraY = game.cameraY + moveStep;
                if(!map.isYInRange(cameraY) || slideY < 0)
                    slideY += moveStep;
                else
                    map.centerOn(game.cameraX, cameraY);
			}else{
				setDirection(2);
			}
		}else if((keys & 4) != 0){
			//left
			if(((team != 0) && canStep(1)) || ((facing == 1) && canStep(1))){
				walk(1);
                int cameraX = game.cameraX - moveStep;
                if(!map.isXInRange(cameraX) || slideX > 0)
                    slideX -= moveStep;
                else
                    map.centerOn(cameraX, game.cameraY);
			}else{
				setDirection(1);
			}
		}else if((keys & 8) != 0){
			//right
			if(((team != 0) && canStep(0)) || ((facing == 0) && canStep(0))){
				walk(0);
                int cameraX = game.cameraX + moveStep;
                if(!map.isXInRange(cameraX) || slideX < 0)
                    slideX += moveStep;
                else
                    map.centerOn(cameraX, game.cameraY);
			}else{
				setDirection(0);
			}
		}else if((keys & 0x10) != 0){
			// The action key looks at the faced cell, checking map bounds first: right and down
			// against the map size, left and up against 0.
			int tileX = this.tileX, tileY = this.tileY;
			Entity entity = null;
			switch(facing){
			case 0:
				if(++tileX != map.xSize)
					entity = grid[tileY][tileX];
			break;
			case 2:
				if(++tileY != map.ySize)
					entity = grid[tileY][tileX];
			break;
			case 1:
				if(--tileX >= 0)
					entity = grid[tileY][tileX];
			break;
			case 3:
				if(--tileY >= 0)
					entity = grid[tileY][tileX];
			break;
			}
			if(entity != null){
				// first entity of team 2 in the faced cell that is not a placeholder
				Entity npc = null;
				while(!(entity == null || npc != null)){
					if(!(entity.team != 2 || entity.typeId == -2))
						npc = entity;
					else
						npc = null;
					entity = entity.nextInCell;
				}
				// The found entity becomes target and must be a ReverseMoveUnit; it turns
				// according to our facing before script 1 runs. An empty cell also runs script 1,
				// but a cell holding no match runs nothing.
				if(npc != null){
					target = npc;
					((ReverseMoveUnit)target).faceAwayFrom(facing);
					ScriptTable.runSecondary((byte)1);
				}
			}else
				ScriptTable.runSecondary((byte)1);
			// Pending keys are cleared after every action press.
			game.screen.clearKeys();
		}
    }
	
	/**
	 * Applies the same camera-or-slide step as handleInput for the current facing, without
	 * touching walk state or checking canStep.
	 */
	public final void autoMove(){
		if(facing == 3){
			int cameraY = game.cameraY - moveStep;
			if(!map.isYInRange(cameraY) || slideY > 0)
				slideY -= moveStep;
			else
				map.centerOn(game.cameraX, cameraY);
		}else if(facing == 2){
			int cameraY = game.cameraY + moveStep;
			if (!map.isYInRange(cameraY) || slideY < 0)
				slideY += moveStep;
			else
				map.centerOn(game.cameraX, cameraY);
		}else if(facing == 1){
			int cameraX = game.cameraX - moveStep;
			if(!map.isXInRange(cameraX) || slideX > 0)
				slideX -= moveStep;
			else
				map.centerOn(cameraX, game.cameraY);
		}else if(facing == 0){
			int cameraX = game.cameraX + moveStep;
			if(!map.isXInRange(cameraX) || slideX < 0)
				slideX += moveStep;
			else
				map.centerOn(cameraX, game.cameraY);
		}
	}
	
	/**
	 * Only types up to 4 have a defeat animation, in frames[16], which tables from reloadFrames
	 * have but the 8-slot table from loadFrames does not; updateAll plays it and then returns to
	 * idle.
	 */
	final void showDefeat(){
		if(typeId <= 4){
			int posX = sprite.posX, posY = sprite.posY;
			sprite = frames[16];
			sprite.frame = 0;
			state = 8;
			sprite.setPosX(posX);
			sprite.setPosY(posY);
		}
	}
	
	/**
	 * Swaps in the attack animation at the same pixel position and sets state 4; updateAll returns
	 * to the resting frame and sets state 3 once it ends.
	 */
	public final void playAttackAnim(byte direction){
		// For special frames, -1 picks frames[4] and -2 frames[5]; other values restart the
		// current sprite.
		if(useSpecialFrames){
			int posX = sprite.posX, posY = sprite.posY;
			if(direction == -1)
				sprite = frames[4];
			else if(direction == -2)
				sprite = frames[5];
			sprite.frame = 0;
			state = 4;
			sprite.setPosX(posX);
			sprite.setPosY(posY);
		}else{
			int posX = sprite.posX, posY = sprite.posY;
			if(direction == -39 || direction == -40 || direction == -41){
				// Each of -39, -40, -41 picks a group of four from 17: with facing 3 and -41 that
				// is 17 + 8 + 3 = 28, the last slot of type 4's 29-slot table.
				sprite = frames[17 + ((((byte)-direction) - 39) << 2) + facing];
		        showInfo = false;
			}else if(direction == -51){
				sprite = frames[17];
		        showInfo = false;
			}else
				sprite = frames[facing + 8];
			sprite.frame = 0;
			state = 4;
			sprite.setPosX(posX);
			sprite.setPosY(posY);
		}
	}
	
	/**
	 * Keeps the current state in savedState so updateAll can restore it when the skill animation
	 * ends.
	 */
	public final void playSkill(int direction){
		RangeOverlay sprite = null;
		if(useSpecialFrames){
			sprite = frames[6];
			sprite.frame = 0;
		}else{
			setDirection(direction);
			sprite = frames[facing + 12];
		}
		savedState = state;
		state = 6;
		// The local sprite shadows the field, so the position is copied from the outgoing sprite
		// before the swap.
		sprite.setPosX(this.sprite.posX);
		sprite.setPosY(this.sprite.posY);
		this.sprite = sprite;
	}
	
	/**
	 * Passing null goes back to tileGrid rules in canStep.
	 */
	public final void setZoneGrid(byte[][] grid){
		zoneGrid = grid;
	}
	
	/**
	 * Checks the neighbour cell in a direction and only the first entity of that cell's chain; a
	 * direction outside 0 to 3 checks the current cell.
	 */
	private boolean canStep(int direction){
		int nextTileX = tileX, nextTileY = tileY;
		if(direction == 3){
			nextTileY--;
			if(nextTileY < 0)
				return false;
		}else if(direction == 2){
			nextTileY++;
			if(nextTileY >= gridHeight)
				return false;
		}else if(direction == 1){
			nextTileX--;
			if(nextTileX < 0)
				return false;
		}else if(direction == 0){
			nextTileX++;
			if(nextTileX >= gridWidth)
				return false;
		}
		Entity occupant = grid[nextTileY][nextTileX];
		if(zoneGrid != null){
			if(zoneGrid[nextTileY][nextTileX] <= 0 ||
				(occupant != null) && team != occupant.team)
				return false;
		}else if(tileGrid[nextTileY][nextTileX] < 0 ||
				occupant != null && occupant.typeId != -2)
			return false;
		return true;
	}
	
	/**
	 * Starts a walk; advanceStep, driven by updateAll, then moves it. A call while already walking
	 * is ignored, direction included.
	 */
	public final void walk(int direction){
		if(state != 1){
			state = 1;
			if(facing != direction)
				setDirection(direction);
			RangeOverlay tmp = sprite;
			sprite = frames[facing];
			sprite.posX = tmp.posX;
			sprite.posY = tmp.posY;
			slowAnim = false;
		}
	}
	
	/**
	 * Unlike walk it uses frames[1] whatever the direction and sets facing without setDirection,
	 * so the next step moves that way with that animation.
	 */
	public final void faceDirection(int direction){
		if(state != 1){
			RangeOverlay tmp = sprite;
			sprite = frames[1];
			sprite.frame = 0;
			sprite.posX = tmp.posX;
			sprite.posY = tmp.posY;
			slowAnim = false;
		}
		state = 1;
		facing = direction;
	}
	
	/**
	 * State 17 just keeps ticking frames in updateAll until another call changes the state.
	 */
	public final void guard(){
		state = 17;
		RangeOverlay tmp = sprite;
		sprite = frames[0];
		sprite.frame = 0;
		sprite.posX = tmp.posX;
		sprite.posY = tmp.posY;
	}
	
	public final void dodge(){
		state = 19;
		RangeOverlay tmp = sprite;
		sprite = frames[2];
		sprite.frame = 0;
		sprite.posX = tmp.posX;
		sprite.posY = tmp.posY;
	}
	
	/**
	 * Leaves state unchanged; updateAll calls it for special-frame entities after an attack or
	 * skill.
	 */
	final void idle(){
		RangeOverlay tmp = sprite;
		sprite = frames[3];
		sprite.frame = 0;
		sprite.posX = tmp.posX;
		sprite.posY = tmp.posY;
		slowAnim = true;
	}
	
	/**
	 * Ignored while already celebrating so the animation is not restarted; updateAll holds the
	 * last frame.
	 */
	final void celebrate(){
		if(state != 20){
			RangeOverlay tmp = sprite;
			sprite = frames[7];
			sprite.frame = 0;
			sprite.posX = tmp.posX;
			sprite.posY = tmp.posY;
			state = 20;
		}
	}
	
	/**
	 * With moveStep 4, moving down changes cell on the first call (progress 4) and the step ends
	 * after four calls; moving up changes cell on the fourth, when progress reaches exactly 16, so
	 * moveStep is expected to divide 16.
	 */
	private void advanceStep(){
		stepProgress += moveStep;
		// moving up or left changes the cell at the end of the step, down or right at its start
		if(facing == 3){
        	sprite.posY -= moveStep;
        	if(stepProgress == 16)
        		moveEntity(this, tileX, tileY - 1);
        }else if(facing == 2){
        	sprite.posY += moveStep;
        	if(stepProgress == moveStep)
        		moveEntity(this, tileX, tileY + 1);
        }else if(facing == 1){
        	sprite.posX -= moveStep;
        	if(stepProgress == 16)
        		moveEntity(this, tileX - 1, tileY);
        }else if(facing == 0){
        	sprite.posX += moveStep;
        	if(stepProgress == moveStep)
        		moveEntity(this, tileX + 1, tileY);
        }
		tickFrame();
		if(sprite.frame >= sprite.frameCount)
			sprite.frame = 0;
		if(stepProgress >= 16){
			// Only Sprite instances raise game.playerMoved at the end of a step.
			if(this instanceof Sprite)
				game.playerMoved = true;
			state = 0;
			stepProgress = 0;
		}
	}
	
	private long lastFrameTime;
	
	/**
	 * Advances at most once per 150 ms and does not wrap, so callers compare frame with
	 * frameCount; it shares lastFrameTime with tickSlowLoop.
	 */
	public final void tickFrame(){
		long now = System.currentTimeMillis();
		if(now - lastFrameTime < 150L)
			return;
		lastFrameTime = now;
		sprite.frame++;
	}
	
	/**
	 * Same timer as tickFrame but 500 ms apart, and steps with nextFrame instead of a bare
	 * increment.
	 */
	private void tickSlowLoop(){
		long now = System.currentTimeMillis();
		if(now - lastFrameTime < 500L)
			return;
		lastFrameTime = now;
		sprite.nextFrame();
	}
	
	/**
	 * Prefers the set at facing+4 at frame 0 and falls back to the facing set at frame 1; types 21
	 * and 4 loaded by loadFrames have no slots 4 to 7, so facing 2 gives frames[2] at frame 1.
	 */
	public final void setDirection(int direction){
	    facing = direction;
	    if(sprite != null){
	        if(frames[facing + 4] != null){
	        	final RangeOverlay tmp = sprite;
	            sprite = frames[facing + 4];
	            sprite.setPosX(tmp.posX);
	            sprite.setPosY(tmp.posY);
	            sprite.setFrame((byte)0);
	        }else{
	        	final RangeOverlay tmp = sprite;
	            sprite = frames[facing];
	            sprite.setPosX(tmp.posX);
	            sprite.setPosY(tmp.posY);
	            sprite.setFrame((byte)1);
	        }
	    }
	}
	
	/**
	 * Always uses the facing set at frame 1, ignoring any facing+4 set.
	 */
	public final void setDirectionQuiet(int direction){
	    facing = direction;
	    if(sprite != null){
	    	final RangeOverlay tmp = sprite;
	        sprite = frames[facing];
	        sprite.setPosX(tmp.posX);
	        sprite.setPosY(tmp.posY);
	        sprite.setFrame((byte)1);
	    }
	}
	
	/**
	 * Frame 1 is set on the sprite being replaced; an incoming facing+4 sprite keeps its own frame
	 * and turns on the slow loop.
	 */
	public final void stopMoving(){
		if(sprite != null){
			sprite.setFrame((byte)1);
			if(frames[facing + 4] != null){
				final RangeOverlay tmp = sprite;
				sprite = frames[facing + 4];
				sprite.posX = tmp.posX;
				sprite.posY = tmp.posY;
				slowAnim = true;
			}else{
				final RangeOverlay tmp = sprite;
				sprite = frames[facing];
				sprite.posX = tmp.posX;
				sprite.posY = tmp.posY;
			}
		}
	}
    
    /**
     * Takes a screen-relative offset and stores it as a world position by adding the camera.
     */
    public final void setOffsetX(int x){
		sprite.setPosX(game.cameraX + x);
	}
	
	public final void setOffsetY(int y){
		sprite.setPosY(game.cameraY + y);
	}
	

	
	/**
	 * entityId, typeId, level and profession go out as single bytes and come back signed, so they
	 * round-trip only within -128 to 127; readFields must read the same order.
	 */
	public void writeFields(DataOutputStream dout) throws IOException{
		dout.writeByte(entityId);
		dout.writeByte(typeId);
		dout.writeUTF(name);
		dout.writeByte(level);
		dout.writeByte(profession);
		dout.writeShort(maxHp);
		dout.writeShort(hp);
		dout.writeShort(maxMp);
		dout.writeShort(mp);
		dout.writeShort(attack);
		dout.writeShort(defense);
		dout.writeShort(agility);
		dout.writeShort(wisdom);
		dout.writeShort(exp);
	}
    
    public final void readFields(DataInputStream din) throws IOException{
		entityId = din.readByte();
		typeId = din.readByte();
		name = din.readUTF();
		level = din.readByte();
		profession = din.readByte();
		maxHp = din.readShort();
		hp = din.readShort();
		maxMp = din.readShort();
		mp = din.readShort();
		attack = din.readShort();
		defense = din.readShort();
		agility = din.readShort();
		wisdom = din.readShort();
		exp = din.readShort();
	}
	
	/**
	 * Draws this entity and then, through nextInCell, the rest of its cell's chain, so one call on
	 * a cell head draws the whole cell.
	 */
	public final void draw(final Graphics g){
		if(visible){
	        final int x = sprite.posX - game.cameraX;
	        final int y = sprite.posY - game.cameraY;
	        // Sprites sit 8 right and 16 down from their world position; typeId -2 uses 4 right
	        // and none down.
	        if(typeId == -2)
	        	sprite.draw(4 + x, y, g);
	        else
	        	try{
	        		sprite.draw(8 + x, 16 + y, g);
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		System.out.println("error: " + name);
	        	}
	        if(speechBubble != null){
	        	speechBubble.draw(x - 2, (y - 32) - 8, g);
	        	// The bubble expires 2000 ms after showBubble, and advances a frame only on draws
	        	// where the elapsed milliseconds are even.
	        	if(System.currentTimeMillis() - bubbleStartTime >= 2000L)
	        		speechBubble = null;
	        	else if((System.currentTimeMillis() - bubbleStartTime) % 2L == 0L)
	        		speechBubble.nextFrame();
	        }
	    }else if(sprite != null){
        	final int x = sprite.posX - game.cameraX;
        	final int y = sprite.posY - game.cameraY;
        	sprite.draw(8 + x, 16 + y, g);
			// The name and HP and MP bars are drawn only in the branch taken when visible is
			// false.
			if(showInfo){
				g.setClip(0, 0, game.viewWidth, game.viewHeight);
				g.setColor(nameColor);
				int nameY = (y + 16) - 80;
				if(useSpecialFrames)
					nameY -= 32;
				Display2.drawOutlinedString(name, 8 + x, nameY, nameColor, 0, Graphics.TOP | Graphics.HCENTER, g);
				final int barY = nameY + Display2.fontHeight + 2;
				// Fill is the bar width scaled by the ratio: hp 30 of maxHp 60 gives
				// 40*30*10000/60/10000 = 20 of 40 pixels, red for HP and blue for MP.
				drawBar(8 + x - 20, barY, 40, 4, 40 * hp * 10000 / maxHp / 10000, 0, 16711680, g);
				drawBar(8 + x - 20, barY + 8, 40, 4, 40 * mp * 10000 / maxMp / 10000, 0, 13311, g);
			}
        }
        if(nextInCell != null)
        	nextInCell.draw(g);
	}
	
	/**
	 * Paints a yellow background one pixel wider than width, outlines it, then fills fill pixels
	 * inset by one; fill is not clamped to width.
	 */
	static void drawBar(int x, int y, int width, int height, int fill, int borderColor, int fillColor, Graphics g){
		g.setColor(0xffff00);
		g.fillRect(x, y, width + 1, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width + 1, height);
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, fill, height - 1);
	}

	public static void setView(final GameScreen g) {
		game = g;
	}

	/**
	 * After this, initMap must run again before any other static grid call.
	 */
	public static void resetGrid() {
		tileGrid = null;
		byId = null;
		grid = null;
	}

	/**
	 * The grid is sized [ySize][xSize] from the map, and tileGrid refers to the map's own mapData
	 * array.
	 */
	public static void initMap(final TileMap m) {
		map = m;
		gridWidth = m.xSize;
		gridHeight = map.ySize;
		tileGrid = map.mapData;
		byId = new Hashtable();
		grid = new Entity[gridHeight][gridWidth];
	}

	/**
	 * A duplicate id replaces the earlier Hashtable entry while the grid keeps both; the tile must
	 * lie inside the grid.
	 */
	public static void addEntity(final Entity e) {
		byId.put(new Integer(e.entityId), e);
		final int x = e.tileX, y = e.tileY;
		if(grid[y][x] != null)	//occupied
			grid[y][x].appendToCell(e);
		else
			grid[y][x] = e;
	}

	public static Entity findById(final int id) {
		return (Entity)byId.get(new Integer(id));
	}

	/**
	 * Returns only the first entity of the cell's chain, or null.
	 */
	public static Entity entityAt(final int x, final int y) {
		return grid[y][x];
	}

	/**
	 * Drops the entity from both indexes; its own nextInCell is left as it was.
	 */
	public static void removeEntity(final Entity e){
		byId.remove(new Integer(e.entityId));
		final int x = e.tileX, y = e.tileY;
		final Entity entity = grid[y][x];
		grid[y][x] = entity.unlink(entity, e);
	}

	public static void removeById(final int id){
		final Entity entity;
		if((entity = findById(id)) != null)
			removeEntity(entity);
	}
	
	/**
	 * Moves only the grid link and tile fields, not the sprite pixels; clearing nextInCell first
	 * keeps the entities behind it in the old cell.
	 */
	public static void moveEntity(final Entity e, final int newX, final int newY){
		if(e.tileX == newX && e.tileY == newY)
			return;
		final int oldX = e.tileX, oldY = e.tileY;
		final Entity entity = grid[oldY][oldX];
		grid[oldY][oldX] = entity.unlink(entity, e);
		e.nextInCell = null;
		if(grid[newY][newX] != null)
			grid[newY][newX].appendToCell(e);
		else
			grid[newY][newX] = e;
		e.tileX = newX;
		e.tileY = newY;
	}
	
	private static Random random = new Random();
	
	/**
	 * Visits entities in Hashtable order, which is unspecified, and handles each by its state; an
	 * entity changing state is handled under the new state on the next call.
	 */
	public static void updateAll(){
		Enumeration enumElements = Entity.byId.elements();
		while(enumElements.hasMoreElements()){
			final Entity current = (Entity)enumElements.nextElement();
			if(current.state == 1){
				current.advanceStep();
				continue;
			}
			if(current.state == 0){	//idle/walk
				// break wander skips the pause push after a walk is queued.
				wander: {
					if(current.team == 2 && current.active){
						if(current.waitTicks > 0)
							current.waitTicks--;
						else if(current.moveQueue.isEmpty()){
							current.stopMoving();
							// plan a straight walk that stays within 5 tiles of home
							int roll = Math.abs(random.nextInt() % 10);
							// A roll of 9 queues only the pause; other rolls seed the direction
							// tried first, and a rejected direction is redrawn from 0 to 3.
							if(roll < 9){
								byte direction = (byte)roll;
								while(true){
									int x = current.tileX, y = current.tileY;
									if(direction == 3)
										y--;
									else if(direction == 2)
										y++;
									else if(direction == 1)
										x--;
									else if(direction == 0)
										x++;
									// The first neighbouring cell must be within 5 tiles of home
									// before a step count is drawn.
									if(Math.abs(x - current.homeX) <= 5 && Math.abs(y - current.homeY) <= 5){
										int steps = Math.abs(random.nextInt() % 5);
										while(true){
											int endX = current.tileX, endY = current.tileY;
											if(direction == 3)
												endY -= steps;
											else if(direction == 2)
												endY += steps;
											else if(direction == 1)
												endX -= steps;
											else if(direction == 0)
												endX += steps;
											// The end cell must stay within 5 tiles of home and
											// inside the grid, excluding row and column 0; steps
											// is redrawn until it fits, and a roll of 0 steps
											// (no walk) always fits, so this loop ends.
											if(steps == 0 || Math.abs(endX - current.homeX) <= 5 && Math.abs(endY - current.homeY) <= 5 && endX > 0 && endX < gridWidth
													&& endY > 0 && endY < gridHeight){
												for(int i = 0; i < steps; i++)
													current.moveQueue.push(new Byte(direction));
												break wander;
											}
											steps = Math.abs(random.nextInt() % 5);
										}
									}
									direction = (byte)Math.abs(random.nextInt() % 4);
								}
							}
							// -1 marks a pause, followed by its length in ticks
							current.moveQueue.push(new Byte((byte)-1));
							current.moveQueue.push(new Byte((byte)100));
						}else{
			            	// A blocked step is dropped, not retried; a free one starts moving
			            	// this tick through advanceStep.
			            	byte direction = ((Byte)(current.moveQueue.pop())).byteValue();
			            	if(direction != -1){
			            		if(current.canStep(direction)){
			            			current.walk(direction);
		                        	current.advanceStep();
		                        }
			            	}else{
			            		final Byte ticks = (Byte)(current.moveQueue.pop());
			            		// The value after -1 becomes the countdown, 100 ticks for the
			            		// pauses queued above.
			            		current.waitTicks = ticks.byteValue();
			            	}
			            }
					}else if(!current.slowAnim){
						current.stopMoving();
					}
				}
				if(current.slowAnim)
					current.tickSlowLoop();
				continue;
	        }
			if(current.state == 4){
				current.tickFrame();
				// When the attack animation ends the entity goes back to its resting frame and
				// state 3, which only ticks the slow loop.
				if(current.sprite.frame == current.sprite.frameCount){
					current.sprite.setFrame((byte)0);
					if(current.useSpecialFrames)
						current.idle();
					else
						current.setDirection(current.facing);
					current.state = 3;
				}
				continue;
	        }
			if(current.state == 6 || current.state == 5){
				current.tickFrame();
				if(current.sprite.frame == current.sprite.frameCount){
					if(current.useSpecialFrames)
						current.idle();
					else{
						current.sprite.setFrame((byte)0);
						current.setDirection(current.facing);
					}
					// Restores the state saved by playSkill.
					current.state = current.savedState;
					System.out.println("endByAttack: " + current.state);
				}
				continue;
			}
			if(current.state == 3){
				if(current.slowAnim)
					current.tickSlowLoop();
				continue;
			}
			if(current.state == 17){
				current.tickFrame();
				continue;
			}
			if(current.state == 19){
				current.tickFrame();
				continue;
			}
			if(current.state == 20){
				// Stops ticking one frame before the end, so the celebration holds on its last
				// frame.
				if(current.sprite.frame < current.sprite.frameCount - 1)
					current.tickFrame();
				continue;
			}
			if(current.state == 8) {//showDefeat
				// Once the last frame is reached the entity returns to idle with its resting
				// frame.
				if(current.sprite.frame < current.sprite.frameCount - 1)
					current.tickFrame();
				else{
					current.state = 0;	//idle
					current.stopMoving();
				}
			}
		}
	}
}
