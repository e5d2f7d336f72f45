/*
 * Holds one skill's stats and target pattern, parsed from a string table row, plus a static cache
 * of loaded skills keyed by id. loadSkill and loadSkillsFor build entries from the table that
 * openSkillFile opens, getSkill reads them back, and clearCache drops the cache. computeTargets
 * turns the offset pattern into grid tiles for a caster position and facing, and countTargets
 * counts team-0 entities on those tiles. tick and drawRange animate and draw the range overlay.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import game.engine.RangeOverlay;
import app.util.StringTable;

public final class Skill
{
    String         name;
    private String description;
    byte           skillId;
    byte           kind;
    /**
     * Paired with dyOffsets, entry i gives the i-th target tile relative to the caster, before any
     * turn by facing.
     */
    private byte[] dxOffsets;
    private byte[] dyOffsets;
    byte           radius;
    byte           spCost;
    short          power;
    RangeOverlay rangeOverlay;
    byte           effectType;
    byte           hitFrame;
    byte           screenEffect;
    byte           screenEffectFrame;
    short          upgradeCost;
    /**
     * Loaded skills keyed by a Byte id; null until the first load and again after clearCache.
     */
    static Hashtable     cache;
    /**
     * Time of the last overlay frame advance; 0 means tick has not run yet.
     */
    private long   lastTickTime;
    static Hashtable     effectCache;

    /**
     * Reads the table row named "sk" followed by the id, with fields 0 to 14 filling name,
     * description, kind, the offset lists and the numeric stats. A field that is not a valid
     * number throws NumberFormatException, which both load methods catch and print.
     */
    private Skill(final byte id, final StringTable table) {
        super();
        this.skillId = id;
        final String[] fields = table.getStrings(new StringBuffer().append("sk").append(id).toString());
        this.name = fields[0];
        this.description = fields[1];
        this.kind = Byte.parseByte(fields[2]);
        Byte.parseByte(fields[3]);
        final byte offsetCount = Byte.parseByte(fields[4]);                  // number of target offsets
        String xList = fields[5];
        String yList = fields[6];
        this.dxOffsets = new byte[offsetCount];
        this.dyOffsets = new byte[offsetCount];

        // Each list holds offsetCount values. The loop cuts off the first count-1 values at their
        // commas, and the remainder is the last value. Example: count 3 with "1,0,-1" yields 1, 0
        // and -1.
        if (offsetCount != 1) {
            int index = 0;
            // comma separated offset lists
            while (index < offsetCount - 1) {
                final int commaX = xList.indexOf(44);
                final int commaY = yList.indexOf(44);
                this.dxOffsets[index] = Byte.parseByte(xList.substring(0, commaX));
                this.dyOffsets[index] = Byte.parseByte(yList.substring(0, commaY));
                xList = xList.substring(commaX + 1);
                yList = yList.substring(commaY + 1);
                ++index;
            }
            this.dxOffsets[index] = Byte.parseByte(xList);
            this.dyOffsets[index] = Byte.parseByte(yList);
        }
        else {
            this.dxOffsets[0] = Byte.parseByte(xList);
            this.dyOffsets[0] = Byte.parseByte(yList);
        }
        this.radius = Byte.parseByte(fields[7]);
        this.spCost = Byte.parseByte(fields[8]);
        this.power = Short.parseShort(fields[9]);
        this.effectType = Byte.parseByte(fields[10]);
        this.hitFrame = Byte.parseByte(fields[11]);
        this.screenEffect = Byte.parseByte(fields[12]);
        this.screenEffectFrame = Byte.parseByte(fields[13]);
        this.upgradeCost = Short.parseShort(fields[14]);
    }

    /**
     * Returns how many target tiles hold an entity whose team is 0. Tiles marked -1 because they
     * are off the grid are skipped.
     */
    final int countTargets(final byte x, final byte y, final byte direction) {
        final byte[][] targetTiles = this.computeTargets(x, y, direction);
        int i = 0;
        int n = 0;
        while (i < targetTiles.length) {
            if (targetTiles[i][0] != -1 && targetTiles[i][1] != -1) {
                final Entity entityAt = Entity.entityAt(targetTiles[i][0], targetTiles[i][1]);
                if (entityAt != null && entityAt.team == 0) {
                    ++n;
                }
            }
            ++i;
        }
        return n;
    }

    final byte[][] computeTargets(final byte x, final byte y, final byte direction) {
        final int length = this.dxOffsets.length;
        byte[] ox = this.dxOffsets;
        byte[] oy = this.dyOffsets;
        int xSign = 1;
        int ySign = 1;
        final byte[][] array = new byte[length][2];
        // directional skills rotate their offset pattern
        if (this.kind == 0) {
            if (direction == 3) {
                ySign = -1;
                ox = this.dyOffsets;
                oy = this.dxOffsets;
            }
            else if (direction == 2) {
                ox = this.dyOffsets;
                oy = this.dxOffsets;
            }
            else if (direction == 1) {
                xSign = -1;
            }
        }
        for (int i = 0; i < length; ++i) {
            final byte tx = (byte)(x + ox[i] * xSign);
            final byte ty = (byte)(y + oy[i] * ySign);
            // Tiles outside the Entity grid become (-1, -1), so the array keeps one slot per
            // offset.
            if (tx >= 0 && tx < Entity.gridWidth && ty >= 0 && ty < Entity.gridHeight) {
                array[i][0] = tx;
                array[i][1] = ty;
            }
            else {
                array[i][0] = -1;
                array[i][1] = -1;
            }
        }
        return array;
    }

    /**
     * Advances the overlay by at most one frame per 150 ms; the first call only records the time.
     */
    final void tick() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.lastTickTime == 0L) {
            this.lastTickTime = currentTimeMillis;
        }
        if (currentTimeMillis - this.lastTickTime < 150L) {
            return;
        }
        this.lastTickTime = currentTimeMillis;
        this.rangeOverlay.advanceFrame();
    }

    /**
     * Kind 2 reads power as healing, other kinds as attack. When upgradeCost is above 0, the next
     * level is the skill with id one lower and must already be cached.
     */
    final String describe() {
        String s = null;
        if (this.kind == 2) {
            s = this.description + "\n" + "医疗能力:" + this.power + "\n" + "远程医疗移动半径:" + this.radius;
            s = s + "\nSP消耗:" + this.spCost;
            if (this.upgradeCost > 0) {
                final Skill nextLevel = getSkill((byte)(this.skillId - 1));
                s = s + "\n下一等级\n医疗加成:" + nextLevel.power;
                s = s + "\n远程医疗移动半径:" + nextLevel.radius;
            }
        }
        else {
            s = this.description + "\n" + "攻击加成:" + this.power + "\n" + "远程攻击移动半径:" + this.radius;
            s = s + "\nSP消耗:" + this.spCost;
            if (this.upgradeCost > 0) {
                final Skill nextLevel = getSkill((byte)(this.skillId - 1));
                s = s + "\n下一等级\n攻击加成:" + nextLevel.power;
                s = s + "\n远程攻击移动半径:" + nextLevel.radius;
            }
        }
        return s;
    }

    /**
     * Draws the overlay once for each of the first count entities, at its sprite position less the
     * view offset, shifted 8 pixels on both axes.
     */
    final void drawRange(final Entity[] entities, final int count, final int offsetX, final int offsetY, final Graphics graphics) {
        int drawX = 0;
        int drawY = 0;
        for (int i = 0; i < count; ++i) {
            drawX = entities[i].sprite.posX - offsetX + 8;
            drawY = entities[i].sprite.posY - offsetY + 8;
            this.rangeOverlay.draw(drawX, drawY, graphics);
        }
    }

    /**
     * The next load call creates a fresh table.
     */
    static void clearCache() {
        if (Skill.cache != null) {
            Skill.cache.clear();
            Skill.cache = null;
        }
    }

    /**
     * Returns null, after printing the exception, if the file cannot be opened.
     */
    static StringTable openSkillFile() {
        try {
            return new StringTable("/skills.s");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads each nonzero id in the entity's skills. A failure is printed and the loop goes
     * on with the next id.
     */
    static void loadSkillsFor(final Entity entity, final StringTable table) {
        final byte[] skills = entity.skills;
        for (int i = 0; i < skills.length; ++i) {
            if (skills[i] != 0) {
                final byte id = skills[i];
                // loads only this level, not the lower ones
                try {
                    if (Skill.cache == null) {
                        Skill.cache = new Hashtable();
                    }
                    final Byte key = new Byte(id);
                    // An id that is already cached is kept as it is and only reported.
                    if (!Skill.cache.containsKey(key)) {
                        final Skill value = new Skill(id, table);
                        Skill.cache.put(key, value);
                    }
                    else {
                        System.out.println(new StringBuffer().append("skill ").append(id).append(" is in memory,not to load!").toString());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Also loads id-1 recursively while upgradeCost is above 0, so the next-level entry that describe
     * needs is present.
     */
    static void loadSkill(final byte id, final StringTable table) {
        try {
            if (Skill.cache == null) {
                Skill.cache = new Hashtable();
            }
            final Byte key = new Byte(id);
            if (!Skill.cache.containsKey(key)) {
                final Skill value = new Skill(id, table);
                Skill.cache.put(key, value);
                if (value.upgradeCost > 0) {
                    // The recursion stops at the first lower id whose upgradeCost is 0 or less, or
                    // that is already cached. Example: loading 7, where 7 and 6 cost above 0 and 5
                    // costs 0, caches 7, 6 and 5.
                    loadSkill((byte)(id - 1), table);
                }
            }
            else {
                System.out.println(new StringBuffer().append("skill ").append(id).append(" is in memory,not to load!").toString());
            }
        }
        catch (Exception ex) {
            // A failure while building one id leaves that id uncached, and ids already put stay in
            // the cache.
            ex.printStackTrace();
        }
    }

    static Skill getSkill(final byte id) {
        // Id 0 means no skill. Any other id missing from the cache also yields null.
        if (id == 0) {
            return null;
        }
        return (Skill)Skill.cache.get(new Byte(id));
    }
}
