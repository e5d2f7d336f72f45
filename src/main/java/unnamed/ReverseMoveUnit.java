package unnamed;

import java.io.DataInputStream;

/**
 * Entity that, while visible, turns to face away from a requested direction and can later restore
 * the facing, sprite frame, frame count, active flag and state it had before.
 */
public final class ReverseMoveUnit extends Entity
{
    private int   savedFacing;
    private int   savedFrame;
    private int   savedFrameCount;
    private boolean savedActive;
    private byte savedState;

    public ReverseMoveUnit(final String name, final int entityId, final byte typeId, final byte tileX, final byte tileY, final byte facing, final boolean active, final boolean ignored) {
        super(entityId, name, typeId, tileX, tileY, facing, (byte)2, true);
        this.active = active;
        this.moveStep = 2;
        this.showInfo = false;
        this.nameColor = 16777215;
    }
    
    public final void readExtra(final DataInputStream stream) {}
    
    /**
     * Does nothing while invisible. Snapshots the current values before changing them, so a second
     * call before restoreSaved overwrites the snapshot with the already reversed values.
     */
    public final void faceAwayFrom(int direction) {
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
        this.savedFrame = this.sprite.getFrame();
        this.savedFrameCount = this.sprite.frameCount;
        this.savedActive = this.active;
        this.savedState = this.state;
        this.setDirection(direction);
        this.active = false;
        this.state = 0;
    }
    
    /**
     * Restores what faceAwayFrom saved; if faceAwayFrom never ran, the saved fields are still zero or false.
     */
    public final void restoreSaved() {
        if (!this.visible) {
            return;
        }
        this.setDirection(this.savedFacing);
        // Frame and frame count are narrowed back to byte, matching how they were stored.
        this.sprite.setFrame((byte)this.savedFrame);
        this.sprite.frameCount = (byte)this.savedFrameCount;
        this.active = this.savedActive;
        this.state = this.savedState;
    }
}
