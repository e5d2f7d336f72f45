package unnamed;

import java.io.DataInputStream;

/**
 * Entity that, while visible, turns to face away from a requested direction and can later restore
 * the facing, sprite frame, frame count, active flag and state it had before.
 */
public final class ReverseMoveUnit extends Entity
{
    private int   savedFacing;
    private int   savedSpeed;
    private int   savedStamina;
    private boolean savedActive;
    private byte savedTurns;

    public ReverseMoveUnit(final String name, final int typeId, final byte firstByte, final byte secondByte, final byte thirdByte, final byte fourthByte, final boolean active, final boolean ignored) {
        super(typeId, name, firstByte, secondByte, thirdByte, fourthByte, (byte)2, true);
        this.active = active;
        this.moveStep = 2;
        this.showInfo = false;
        this.nameColor = 16777215;
    }
    
    public final void readExtra(final DataInputStream stream) {}
    
    /**
     * Does nothing while invisible. Snapshots the current values before changing them, so a second
     * call before resetSprite overwrites the snapshot with the already reversed values.
     */
    public final void canStep(int direction) {
        if (!this.visible) {
            return;
        }
        // turn to the opposite direction
        switch (direction) {
            case 0: {
                direction = 1;
                break;
            }
            case 1: {
                direction = 0;
                break;
            }
            case 2: {
                direction = 3;
                break;
            }
            case 3: {
                direction = 2;
                break;
            }
            // Any value outside 0..3 is treated as a request to face 0.
            default: {
                direction = 0;
                break;
            }
        }
        this.savedFacing = this.facing;
        this.savedSpeed = this.sprite.getFrame();
        this.savedStamina = this.sprite.frameCount;
        this.savedActive = this.active;
        this.savedTurns = this.state;
        this.setDirection(direction);
        this.active = false;
        this.state = 0;
    }
    
    /**
     * Restores what canStep saved; if canStep never ran, the saved fields are still zero or false.
     */
    public final void resetSprite() {
        if (!this.visible) {
            return;
        }
        this.setDirection(this.savedFacing);
        // Frame and frame count are narrowed back to byte, matching how they were stored.
        this.sprite.setFrame((byte)this.savedSpeed);
        this.sprite.frameCount = (byte)this.savedStamina;
        this.active = this.savedActive;
        this.state = this.savedTurns;
    }
}
