/*
 * Builds a game entity whose name is drawn in white, either from a stream or from a string
 * parameter array. It writes and reads its tile position, facing, team, face and eight skill bytes
 * after the base entity fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Sprite extends Entity
{
    public Sprite(DataInputStream in, boolean withFrames)
        throws IOException
    {
        super(in, (byte)0, withFrames);
        // 0xffffff is white in packed RGB.
        nameColor = 0xffffff;
    }

    /**
     * params[1] holds the level, params[2] the profession, and params[4] onward hold up to 8
     * skills; more than 12 params overflows the skill array.
     */
    public Sprite(byte entityId, String name, byte typeId, String params[], boolean withFrames)
    {
        super(entityId, name, typeId, (byte)0, (byte)0, (byte)0, (byte)0, withFrames);
        level = Byte.parseByte(params[1]);
        profession = Byte.parseByte(params[2]);
        skills = new byte[8];
        // The skill count is params.length - 4; for example, 7 params fill skills[0..2] from
        // params[4..6] and leave skills[3..7] at zero.
        int i = params.length - 4;
        for(int j = 0; j < i; j++)
        {
            skills[j] = Byte.parseByte(params[4 + j]);
        }

        // Runs only after level, profession and skills have been set.
        initStats();
        nameColor = 0xffffff;
        if(typeId == 0)
        {
            // Only type 0 gets 10 of item 114.
            Entity.game.addItem(114, 10);
        }
    }

    public final void moveByKeys(int keys)
    {
        // In state 1 the keys are ignored and the sprite moves on its own.
        if(state == 1)
        {
            autoMove();
            return;
        } else
        {
            handleInput(keys);
            return;
        }
    }

    public final void writeFields(DataOutputStream out)
        throws IOException
    {
        // The byte order here must match readExtra: base fields, tileX, tileY, facing, team,
        // faceId, then the skill bytes.
        super.writeFields(out);
        out.writeByte(tileX);
        out.writeByte(tileY);
        out.writeByte(facing);
        out.writeByte(team);
        out.writeByte(faceId);
        for(int i = 0; i < skills.length; i++)
        {
            out.writeByte(skills[i]);
        }

    }

    public final void readExtra(DataInputStream in)
        throws IOException
    {
        super.readFields(in);
        tileX = in.readByte();
        tileY = in.readByte();
        facing = in.readByte();
        team = in.readByte();
        faceId = in.readByte();
        // The home position starts at the tile the sprite was loaded on.
        homeX = tileX;
        homeY = tileY;
        skills = new byte[8];
        for(int i = 0; i < 8; i++)
        {
            skills[i] = in.readByte();
        }

    }
}
