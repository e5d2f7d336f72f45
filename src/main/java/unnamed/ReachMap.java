/*
 * Works out which grid tiles a unit can reach and the route to one of them. computeReach builds a
 * per-tile step cost from the terrain and marks tiles held by units as blocked. floodFill spends a
 * movement budget over that cost grid, writing the best remaining budget per tile. findPath then
 * climbs those budgets back from a chosen tile to the start. computeReach must run before
 * floodFill, since costAt reads the reach grid it builds.
 */
package unnamed;

import java.util.Vector;

public final class ReachMap
{
    /**
     * Step cost per tile, indexed [y][x]: 1 for non-negative terrain, 12 for negative terrain or a
     * tile blocked by a unit.
     */
    byte[][]  reach;
    byte[][]  terrain;
    private byte      width;
    private byte      height;
    private GameScreen    battle;

    public ReachMap(final byte width, final byte height, final byte[][] terrain, final GameScreen battle) {
        super();
        this.width = width;
        this.height = height;
        this.terrain = terrain;
        this.battle = battle;
    }
    
    /**
     * Mode 0 blocks the tile of every non-null enemy, and mode 1 blocks the tiles of heroes whose
     * battleMembers entry is 1. Any other mode keeps only the terrain costs. The grid is rebuilt
     * on every call, so blocks from an earlier mode do not carry over.
     */
    public final void computeReach(final int mode) {
        this.reach = null;
        this.reach = new byte[this.height][this.width];
        for (int i = 0; i < this.reach.length; ++i) {
            for (int j = 0; j < this.reach[i].length; ++j) {
                this.reach[i][j] = (byte)((this.terrain[i][j] >= 0) ? 1 : 12);
            }
        }
        if (mode == 0) {
            for (int k = 0; k < this.battle.enemies.length; ++k) {
                if (this.battle.enemies[k] != null) {
                    this.reach[this.battle.enemies[k].tileY][this.battle.enemies[k].tileX] = 12;
                }
            }
            return;
        }
        if (mode != 1) {
            return;
        }
        for (int l = 0; l < this.battle.heroCount; ++l) {
            if (this.battle.battleMembers[l] == 1) {
                this.reach[this.battle.characters[l].tileY][this.battle.characters[l].tileX] = 12;
            }
        }
    }
    
    /**
     * A tile is entered only when the budget arriving there beats the value already in distances,
     * so distances must start below any budget that should count. Each entry is appended to
     * visited at index count, and the new count is returned, so a tile reached again with a larger
     * budget is appended twice. Example: a budget of 3 on open ground leaves 2 one step away and 0
     * three steps away.
     */
    public final int floodFill(final byte[][] distances, final byte x, final byte y, final int remaining, final int fromDirection, int count, final byte[][] visited) {
        if (remaining > distances[y][x]) {
            distances[y][x] = (byte)remaining;
            visited[count][0] = x;
            visited[count][1] = y;
            ++count;
            // fromDirection names the tile the call came from (2 above, 3 below, 0 left, 1 right),
            // so the step straight back is skipped.
            if (fromDirection != 2) {
                final int nextY = y - 1;
                final int rest;
                if ((rest = remaining - this.costAt(x, nextY)) >= 0) {
                    count = this.floodFill(distances, x, (byte)nextY, rest, 3, count, visited);
                }
            }
            if (fromDirection != 3) {
                final int nextY = y + 1;
                final int rest;
                if ((rest = remaining - this.costAt(x, nextY)) >= 0) {
                    count = this.floodFill(distances, x, (byte)nextY, rest, 2, count, visited);
                }
            }
            if (fromDirection != 0) {
                final int nextX = x - 1;
                final int rest;
                if ((rest = remaining - this.costAt(nextX, y)) >= 0) {
                    count = this.floodFill(distances, (byte)nextX, y, rest, 1, count, visited);
                }
            }
            if (fromDirection != 1) {
                final int nextX = x + 1;
                final int rest;
                if ((rest = remaining - this.costAt(nextX, y)) >= 0) {
                    count = this.floodFill(distances, (byte)nextX, y, rest, 0, count, visited);
                }
            }
            return count;
        }
        return count;
    }

    /**
     * Off-grid coordinates cost 12, the same as a blocked tile.
     */
    private int costAt(final int x, final int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            return this.reach[y][x];
        }
        return 12;
    }

    // walks back from the target towards the start along the highest remaining reach
    public final Vector findPath(final byte[][] distances, final byte fromX, final byte fromY, final byte x, final byte y) {
        final byte[] tile = {
                x, y };
        // Reaching the start ends the recursion with a one-element vector. Each outer call then
        // appends its own tile, so the result runs from the start to the target.
        if (fromX == x && fromY == y) {
            final Vector<byte[]> vector = new Vector<byte[]>();
            vector.addElement(tile);
            return vector;
        }
        // Off-grid neighbours read as 0.
        byte left = 0;
        byte right = 0;
        byte up = 0;
        byte down = 0;
        if (y > 0) {
            up = distances[y - 1][x];
        }
        if (y < this.height - 1) {
            down = distances[y + 1][x];
        }
        if (x > 0) {
            left = distances[y][x - 1];
        }
        if (x < this.width - 1) {
            right = distances[y][x + 1];
        }
        final int best;
        final Vector path;
        // Ties go to up, then down, then left, then right. Example: up 3 and right 3 picks up.
        if ((best = Math.max((left > right) ? left : right, (up > down) ? up : down)) == up) {
            path = this.findPath(distances, fromX, fromY, x, (byte)(y - 1));
        }
        else if (best == down) {
            path = this.findPath(distances, fromX, fromY, x, (byte)(y + 1));
        }
        else if (best == left) {
            path = this.findPath(distances, fromX, fromY, (byte)(x - 1), y);
        }
        else {
            path = this.findPath(distances, fromX, fromY, (byte)(x + 1), y);
        }
        path.addElement(tile);
        return path;
    }
}
