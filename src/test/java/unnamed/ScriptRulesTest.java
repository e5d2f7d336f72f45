package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the map scripts and paths rest on. Scripts go through ScriptTable.load and its
 * run entry points with a GameScreen as host, whose flags the conditions (4, flag equals) read and
 * the actions (7, set flag) write; paths through ReachMap as the battle uses it.
 */
public class ScriptRulesTest {

    /**
     * These are the combiner codes that load reads after each condition opcode.
     */
    private static final int AND = 0, AND_NOT = 1, OR = 2;
    /**
     * T and F are flag indices, not values.
     */
    private static final int T = 1, F = 2;                      // flags[1] == 1 holds, flags[2] == 1 does not

    private final GameScreen host = new GameScreen();
    /**
     * This is the host's own array, so the scripts' writes show up here.
     */
    private final byte[] flags = flags(host);

    @Test
    public void combinersAndAndNotAndOrGroupsDecideEachRule() throws Exception {
        flags[T] = 1;
        int[][][] rules = {                                      // {flag, combiner} per condition
            {{T, AND}},                                          // 10 fires
            {{T, AND}, {F, AND}},                                // 11
            {{F, AND_NOT}},                                      // 12 fires
            {{T, AND_NOT}},                                      // 13
            {{F, OR}, {T, OR}},                                  // 14 fires: a group open at the end
            {{F, OR}, {F, OR}},                                  // 15
            {{F, OR}, {T, OR}, {T, AND}},                        // 16 fires
            {{F, OR}, {F, OR}, {T, AND}},                        // 17: AND closes a group with no true member
            {{T, OR}, {F, AND_NOT}},                             // 18 fires: AND NOT closes it too
            {{T, OR}, {F, AND}},                                 // 19
            {},                                                  // 20 fires: no conditions
        };
        Script s = new Script(4);
        s.group(0, rules.length);
        for (int r = 0; r < rules.length; r++) {
            s.rule(rules[r].length);
            for (int[] c : rules[r]) {
                s.flagIs(c[0], 1, c[1]);
            }
            // Rule r sets flag 10 + r, so the fired string below reads in rule order.
            s.actions(1).setFlag(10 + r, 1);
        }
        // Groups 1 to 3 must still be declared, with zero rules each.
        s.group(1, 0).group(2, 0).group(3, 0).load(host);

        ScriptTable.runStartup();
        StringBuilder fired = new StringBuilder();
        for (int r = 10; r <= 20; r++) {
            fired.append(flags[r]);
        }
        // There is one digit per rule, 10 to 20, where 1 means the rule fired.
        assertEquals("10101010101", fired.toString());
        assertNull(ScriptTable.groups[0]);                       // group 0 runs once
    }

    @Test
    public void runCurrentFiresOnlyTheFirstPassingRuleOfGroupThree() throws Exception {
        flags[T] = 1;
        // Only group 3 has rules, so runCurrent has exactly three to try.
        Script s = new Script(4).group(0, 0).group(1, 0).group(2, 0).group(3, 3);
        s.rule(1).flagIs(F, 1, AND).actions(1).setFlag(30, 1);
        s.rule(1).flagIs(T, 1, AND).actions(1).setFlag(31, 1);
        s.rule(0).actions(1).setFlag(32, 1);
        s.load(host);

        // In the first round, rule 31 passes and stops the scan, so rule 32 does not fire even
        // though it has no conditions.
        assertTrue(ScriptTable.runCurrent());
        assertEquals("010", "" + flags[30] + flags[31] + flags[32]);
        // With T cleared, rule 31 fails and the unconditional rule 32 fires. Flag 31 stays 1 from
        // the first round.
        flags[T] = 0;
        assertTrue(ScriptTable.runCurrent());
        assertEquals(1, flags[32]);
    }

    /**
     * Actions 42 and 43 have a type row but no case: they read nothing, do nothing, and the rule
     * goes on. A condition opcode past the type table ends the load there: what was read stays,
     * later groups stay null.
     */
    @Test
    public void unknownOpcodes() throws Exception {
        Script s = new Script(4).group(0, 1);
        // Three actions: set flag 40, opcode 42 with no operand bytes, then set flag 41, which
        // must still run.
        s.rule(0).actions(3).setFlag(40, 1).op(42).setFlag(41, 1);
        // The condition opcode is followed by a combiner byte. Load stops at opcode 24.
        s.group(1, 1).rule(1).op(24).op(AND);                    // condition 24: no row
        s.load(host);

        ScriptTable.runStartup();
        assertEquals(1, flags[40]);
        assertEquals(1, flags[41]);
        assertNotNull(ScriptTable.groups[1][0]);
        assertNull(ScriptTable.groups[2]);
        assertNull(ScriptTable.groups[3]);
    }

    /** Condition 9 (an entity faces a way) on an entity that is not there fails its rule. */
    @Test
    public void facingOfAnAbsentEntityFailsTheRule() throws Exception {
        Script s = new Script(4).group(0, 1);
        // Condition 9 reads the opcode, the combiner, entity id 99 and a direction.
        s.rule(1).op(9).op(AND).op(99).op(0).actions(1).setFlag(50, 1);
        s.group(1, 0).group(2, 0).group(3, 0).load(host);
        // This is set after the load and before the run, so the lookup finds no entity 99.
        Entity.byId = new java.util.Hashtable();                 // a map with no entity 99

        ScriptTable.runStartup();
        assertEquals(0, flags[50]);
    }

    /**
     * A wall on column 2 down to row 2: the path from (1,0) to (3,0) with 8 moves goes down, through
     * the gap at (2,3) and back up, one tile a step and never on a wall. With an enemy in the gap
     * (mode 0) the way round is 10 and the target is out of reach; 3 moves next to the wall do not
     * reach it. (Walls and the map edge cost 12, more than any move range, which the game keeps
     * at 7.)
     */
    @Test
    public void reachMapPathsGoAroundBlockedTilesAndEnemies() throws Exception {
        // The terrain is indexed [y][x]. The value -128 sets the high bit, which marks the tile as
        // blocked.
        byte[][] terrain = new byte[5][5];
        for (int y = 0; y < 3; y++) {
            terrain[y][2] = -128;                                // blocked bit
        }
        ReachMap reach = new ReachMap((byte) 5, (byte) 5, terrain, host);
        reach.computeReach(2);
        byte[][] left = spread(reach, 1, 0, 8);
        Vector path = reach.findPath(left, (byte) 1, (byte) 0, (byte) 3, (byte) 0);
        // There are 9 entries: the start plus 8 moves, which are 3 down, 2 across through (2,3),
        // and 3 up.
        assertEquals(9, path.size());
        int[] at = {1, 0};
        boolean gap = false;
        for (int i = 0; i < path.size(); i++) {
            byte[] p = (byte[]) path.elementAt(i);
            // The first entry is the start tile itself.
            assertEquals(i == 0 ? 0 : 1, Math.abs(p[0] - at[0]) + Math.abs(p[1] - at[1]));
            // A non-negative byte means the blocked bit is clear.
            assertTrue(terrain[p[1]][p[0]] >= 0);
            gap |= p[0] == 2 && p[1] == 3;
            at = new int[] {p[0], p[1]};
        }
        assertTrue(gap);
        assertEquals(3, at[0]);
        assertEquals(0, at[1]);

        // The enemy stands at (2,3), which is the only gap in the wall.
        host.enemies = new UnitRecord[] {new UnitRecord(
                "100,野狼,30,30,60,20,0,0,0,0,1,1,12,3,25,0,2,0,0,20".split(","), (byte) 2, (byte) 3, false)};
        reach.computeReach(0);
        // In mode 0 the enemy closes the gap, so (3,0) stays unreached at -1.
        assertEquals(-1, spread(reach, 1, 0, 8)[0][3]);
        reach.computeReach(2);
        // The wall tile (2,1), right beside the start, costs 12, which is more than 3 moves.
        assertEquals(-1, spread(reach, 1, 1, 3)[1][2]);
    }

    private static byte[][] spread(ReachMap reach, int x, int y, int moves) {
        // The value -1 marks a tile that floodFill has not reached.
        byte[][] left = new byte[5][5];
        for (byte[] row : left) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        reach.floodFill(left, (byte) x, (byte) y, moves, 4, 0, new byte[400][2]);
        return left;
    }

    private static byte[] flags(GameScreen game) {
        try {
            return (byte[]) Emulator.get(game, "flags");
        } catch (Exception e) {
            // A reflection failure becomes a test error instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Writes a script in the byte layout that ScriptTable.load reads. */
    private static final class Script {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Script(int groups) throws Exception {
            out.writeByte(groups);
        }

        Script group(int index, int rules) throws Exception {
            out.writeByte(rules);
            return this;
        }

        Script rule(int conditions) throws Exception {
            out.writeByte(conditions);
            return this;
        }

        /** Condition 4: flags[index] == value. */
        Script flagIs(int index, int value, int combiner) throws Exception {
            // The combiner comes right after the opcode, ahead of the operands.
            out.write(new byte[] {4, (byte) combiner, (byte) index, (byte) value});
            return this;
        }

        Script actions(int count) throws Exception {
            out.writeByte(count);
            return this;
        }

        /** Action 7: flags[index] = value. */
        Script setFlag(int index, int value) throws Exception {
            // Actions carry no combiner, only the opcode and its operands.
            out.write(new byte[] {7, (byte) index, (byte) value});
            return this;
        }

        Script op(int b) throws Exception {
            out.writeByte(b);
            return this;
        }

        void load(GameScreen host) {
            ScriptTable.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), host);
        }
    }
}
