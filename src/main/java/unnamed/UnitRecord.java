/*
 * A unit built from one row of text fields parsed into numbers. Its starting HP and MP are also
 * taken as its maxima, and it reads nothing extra from a stream.
 */
package unnamed;

import java.io.DataInputStream;

public final class UnitRecord extends Entity {
    /**
     * Needs at least 20 fields. Fields 0 to 2 and 10 go to the superclass. 3 is the face, 4 and 5
     * are HP and MP, 11 is the level, 12 to 15 are the four stats, 16 to 18 are skills and 19 is
     * exp. Fields 6 to 9 are not read. Any non-numeric value throws NumberFormatException.
     */
    public UnitRecord(String[] fields, byte originX, byte originY, boolean hasResources) {
        super(Integer.parseInt(fields[0]), fields[1], Byte.parseByte(fields[2]), originX, originY, Byte.parseByte(fields[10]), (byte) 3, false);
        this.faceId = Byte.parseByte(fields[3]);
        this.hp = Short.parseShort(fields[4]);
        this.mp = Short.parseShort(fields[5]);
        this.maxHp = this.hp;
        this.maxMp = this.mp;
        this.level = Byte.parseByte(fields[11]);
        this.attack = Short.parseShort(fields[12]);
        this.defense = Short.parseShort(fields[13]);
        this.agility = Short.parseShort(fields[14]);
        this.wisdom = Short.parseShort(fields[15]);
        this.skills = new byte[3];
        this.skills[0] = Byte.parseByte(fields[16]);
        this.skills[1] = Byte.parseByte(fields[17]);
        this.skills[2] = Byte.parseByte(fields[18]);
        this.exp = Short.parseShort(fields[19]);
        this.nameColor = 16776960;
    }

    public final void readExtra(DataInputStream stream) {
    }
}
