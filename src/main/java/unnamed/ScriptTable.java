/*
 * Loads rule groups from a binary stream into static storage and evaluates them against a
 * GameScreen host. For each group and rule, load reads a condition count, then each condition's
 * opcode, combiner and typed parameters, then an action count and each action's opcode and
 * parameters. The parameter types for each opcode come from the two static type tables. Each entry
 * point picks a group: runStartup tries every rule of group 0 once and then drops the group, while
 * runSecondary and runCurrent scan group 1 or group currentGroup and stop at the first rule that
 * fires. A rule fires when checkConditions accepts its conditions, and executeActions then hands
 * each action opcode, in order, to a host method. The groups array is shared static state, so load
 * must run before any entry point, and after clear only runCurrent checks for the missing data.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Scripted rules: each rule evaluates its conditions and, when they hold,
 * runs its actions. Rules are loaded in groups.
 */
public final class ScriptTable {

    // ---- Condition opcode parameter type table ----

    /** Opcode-indexed parameter type descriptors for condition evaluation (24 entries). */
    private static byte[][] conditionParamTypes = {
        {0},                                    // 0: opcode — 1 param
        {1, 1},                                 // 1: opcode — 2 params
        {0},                                    // 2: opcode
        {6},                                    // 3: opcode
        {0, 0},                                 // 4: opcode — 2 params
        {0},                                    // 5: opcode
        {0},                                    // 6: opcode
        {0, 0},                                 // 7: opcode — 2 params
        {0},                                    // 8: opcode
        {0, 0},                                 // 9: opcode — 2 params
        {0, 0},                                 // 10: opcode — 2 params
        {0, 0},                                 // 11: opcode — 2 params
        {4, 4, 0, 4, 4},                       // 12: opcode — 5 params (short×4, byte×1)
        {0, 0},                                 // 13: opcode — 2 params
        {0, 0},                                 // 14: opcode — 2 params
        {0},                                    // 15: opcode
        {0, 0},                                 // 16: opcode — 2 params
        {0, 0},                                 // 17: opcode — 2 params
        {0},                                    // 18: opcode
        {0},                                    // 19: opcode
        {6, 0},                                 // 20: opcode — 2 params (string + byte)
        {0, 0},                                 // 21: opcode — 2 params
        {},                                     // 22: opcode — 0 params
        {0, 0}                                  // 23: opcode — 2 params
    };

    /** Opcode-indexed parameter type descriptors for action execution (48 entries). */
    private static byte[][] actionParamTypes = {
        {6},                                    // 0: opcode — 1 string param
        {0, 0, 0, 0},                          // 1: opcode — 4 byte params
        {6, 4, 0, 0, 0, 0, 2, 0},             // 2: opcode — 8 params (string + short + 4 bytes + boolean + byte)
        {0, 6, 0},                             // 3: opcode — 3 params (byte + string + byte)
        {},                                     // 4: opcode — no params
        {0, 0},                                 // 5: opcode — 2 params
        {},                                     // 6: opcode — no params
        {0, 0},                                 // 7: opcode — 2 params
        {6, 0},                                 // 8: opcode — 2 params
        {0},                                    // 9: opcode — 1 param
        {0},                                    // 10: opcode — 1 param
        {0},                                    // 11: opcode — 1 param
        {},                                     // 12: opcode — no params
        {},                                     // 13: opcode — no params
        {2},                                    // 14: opcode — 1 param
        {5},                                    // 15: opcode — 1 param (long)
        {0, 0},                                 // 16: opcode — 2 params
        {0, 0, 0, 0},                          // 17: opcode — 4 params
        {0, 0},                                 // 18: opcode — 2 params
        {0, 2, 0, 0, 0},                       // 19: opcode — 5 params
        {0},                                    // 20: opcode — 1 param
        {},                                     // 21: opcode — no params
        {0, 0},                                 // 22: opcode — 2 params
        {6, 6},                                 // 23: opcode — 2 params (string + string)
        {4},                                    // 24: opcode — 1 param (short)
        {0, 0},                                 // 25: opcode — 2 params
        {1},                                    // 26: opcode — 1 param (int)
        {0, 2, 0, 0, 0},                       // 27: opcode — 5 params
        {6},                                    // 28: opcode — 1 param (string)
        {6, 0, 0, 0, 0, 0, 2, 0},             // 29: opcode — 8 params (string + 5 bytes + boolean + byte)
        {0, 6},                                 // 30: opcode — 2 params
        {0, 0},                                 // 31: opcode — 2 params
        {0},                                    // 32: opcode — 1 param
        {0, 0, 0},                             // 33: opcode — 3 params
        {0},                                    // 34: opcode — 1 param
        {0, 0, 6, 6},                          // 35: opcode — 4 params (2 bytes + 2 strings)
        {0, 0},                                 // 36: opcode — 2 params
        {4, 0, 0},                             // 37: opcode — 3 params (short + 2 bytes)
        {},                                     // 38: opcode — no params
        {0, 0, 0},                             // 39: opcode — 3 params
        {0, 0},                                 // 40: opcode — 2 params
        {0, 0},                                 // 41: opcode — 2 params
        {},                                     // 42: opcode — no params
        {},                                     // 43: opcode — no params
        {},                                     // 44: opcode — no params
        {6},                                    // 45: opcode — 1 param (string)
        {46},                                   // 46: opcode — type 46 matches no reader, so nothing is read
        {0, 0}                                  // 47: opcode — 2 params
    };

    /** Index of the group run by runCurrent. */
    private static int currentGroup = 3;

    /** All loaded script groups — outer: group, inner: rules. */
    static ScriptTable[][] groups;

    /** Back-reference to the host game screen. */
    private GameScreen host;
    /**
     * runCurrent and runSecondary skip rules whose state is 4; every rule starts at 3 and so is
     * eligible. runStartup does not read this field.
     */
    private byte state = 3;
    /**
     * Holds one condition opcode per condition. During loading the value selects a row of
     * conditionParamTypes, and during evaluation it selects a case in checkConditions. It runs
     * parallel to conditionCombiners and conditionArgs, which have the same length.
     */
    private byte[] conditionTypes;
    /**
     * Sets how each condition's result is folded in: 0 requires true, 1 requires false and 2 adds
     * the result to an OR group.
     */
    private byte[] conditionCombiners;
    /**
     * Holds one Vector of boxed parameters per condition, in the order of its opcode's row in
     * conditionParamTypes. checkConditions casts the parameters by position, so a type that does
     * not match throws ClassCastException.
     */
    private Vector[] conditionArgs;
    /**
     * Holds the action opcodes in execution order, parallel to actionArgs.
     */
    private byte[] actionTypes;
    /**
     * Holds one Vector per action with its boxed arguments, in the order and types given by
     * actionParamTypes for that opcode.
     */
    private Vector[] actionArgs;

    // ---- Construction / loading ----

    public ScriptTable(byte[] conditionTypes, byte[] conditionCombiners,
                       Vector[] conditionArgs, byte[] actionTypes,
                       Vector[] actionArgs, GameScreen host) {
        // Keeps the given arrays and Vectors themselves, not copies, so later changes made through
        // the caller's references show up in this rule. The arrays must be parallel, as described
        // on the fields.
        this.host = host;
        this.conditionTypes = conditionTypes;
        this.conditionCombiners = conditionCombiners;
        this.conditionArgs = conditionArgs;
        this.actionTypes = actionTypes;
        this.actionArgs = actionArgs;
    }

    /**
     * Load the script table from a DataInputStream.
     * Outer loop: group count. Middle loop: rule count per group.
     * Inner loops: per-rule conditions and actions.
     */
    public static void load(DataInputStream dis, GameScreen host) {
        // Any exception from here on is caught below and stops loading at the point of failure.
        // Examples are EOFException on a stream that ends early and an index error from an opcode
        // outside its table.
        try {
            // Counts are signed bytes, so wire values 128 to 255 read as negative numbers and the
            // array allocation throws NegativeArraySizeException. The usable range for every count
            // is therefore 0 to 127.
            int groupCount = dis.readByte();
            // groups is replaced before any rule is read, so a failed load leaves the new, partly
            // filled array, with null rule slots, in place of the old one.
            groups = new ScriptTable[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                int ruleCount = dis.readByte();
                groups[i] = new ScriptTable[ruleCount];
                for (int j = 0; j < ruleCount; j++) {
                    // Uses the private constructor, which sets only the host; the arrays are
                    // allocated just below, sized from the counts read.
                    groups[i][j] = new ScriptTable(host);
                    ScriptTable rule = groups[i][j];
                    byte condCount = dis.readByte();
                    rule.conditionTypes = new byte[condCount];
                    rule.conditionCombiners = new byte[condCount];
                    rule.conditionArgs = new Vector[condCount];
                    // Every Vector is created before reading, so each condition slot is non-null
                    // even when its opcode has no parameters.
                    for (int k = 0; k < condCount; k++) {
                        rule.conditionArgs[k] = new Vector();
                    }
                    for (int k = 0; k < condCount; k++) {
                        // Each condition on the wire is its opcode byte, then its combiner byte,
                        // then its parameters.
                        rule.conditionTypes[k] = dis.readByte();
                        rule.conditionCombiners[k] = dis.readByte();
                        byte opType = rule.conditionTypes[k];
                        // The opcode indexes conditionParamTypes directly, so an opcode outside 0
                        // to 23 throws ArrayIndexOutOfBoundsException and ends the load. Row 22 is
                        // empty, so that opcode carries no parameter bytes.
                        int paramCount = conditionParamTypes[opType].length;
                        for (int p = 0; p < paramCount; p++) {
                            // Type codes map to DataInputStream reads: 0 byte, 1 int, 2 boolean, 3
                            // char, 4 short, 5 long and 6 modified UTF-8 string. For example,
                            // condition opcode 4 with combiner 0 takes the bytes 4, 0, x, y and
                            // stores two Byte objects, x and y.
                            switch (conditionParamTypes[opType][p]) {
                                case 0: rule.conditionArgs[k].addElement(new Byte(dis.readByte())); break;
                                case 1: rule.conditionArgs[k].addElement(new Integer(dis.readInt())); break;
                                case 2: rule.conditionArgs[k].addElement(new Boolean(dis.readBoolean())); break;
                                case 3: rule.conditionArgs[k].addElement(new Character(dis.readChar())); break;
                                case 4: rule.conditionArgs[k].addElement(new Short(dis.readShort())); break;
                                case 5: rule.conditionArgs[k].addElement(new Long(dis.readLong())); break;
                                case 6: rule.conditionArgs[k].addElement(dis.readUTF()); break;
                            }
                        }
                    }
                    // Actions follow the rule's last condition with no separator. The wire holds a
                    // count byte, then, for each action, an opcode byte and its parameters; unlike
                    // conditions, actions carry no combiner byte.
                    byte actCount = dis.readByte();
                    rule.actionTypes = new byte[actCount];
                    rule.actionArgs = new Vector[actCount];
                    for (int k = 0; k < actCount; k++) {
                        rule.actionArgs[k] = new Vector();
                    }
                    for (int k = 0; k < actCount; k++) {
                        rule.actionTypes[k] = dis.readByte();
                        byte opType = rule.actionTypes[k];
                        // Uses the same direct lookup against actionParamTypes, whose 48 rows
                        // allow opcodes 0 to 47. Opcode 2, for instance, reads a UTF string, a
                        // short, four bytes, a boolean and a byte, eight values in all.
                        int paramCount = actionParamTypes[opType].length;
                        for (int p = 0; p < paramCount; p++) {
                            // Decodes with the same type codes as the condition loop, so each
                            // Vector ends up holding Byte, Integer, Boolean, Character, Short,
                            // Long or String objects.
                            switch (actionParamTypes[opType][p]) {
                                case 0: rule.actionArgs[k].addElement(new Byte(dis.readByte())); break;
                                case 1: rule.actionArgs[k].addElement(new Integer(dis.readInt())); break;
                                case 2: rule.actionArgs[k].addElement(new Boolean(dis.readBoolean())); break;
                                case 3: rule.actionArgs[k].addElement(new Character(dis.readChar())); break;
                                case 4: rule.actionArgs[k].addElement(new Short(dis.readShort())); break;
                                case 5: rule.actionArgs[k].addElement(new Long(dis.readLong())); break;
                                case 6: rule.actionArgs[k].addElement(dis.readUTF()); break;
                            }
                        }
                    }
                }
            }
            // Closes the stream after the last group, so the caller cannot read anything that
            // follows the script data.
            dis.close();
        } catch (Exception e) {
            // The failure is only printed; the caller gets no signal, and groups keeps whatever
            // was built before the exception.
            e.printStackTrace();
        }
    }

    // ---- Public static entry points ----

    /**
     * Run the startup script (group 0), trying every rule once,
     * then clear the group so it never re-runs.
     */
    public static void runStartup() {
        // Unlike runCurrent, this tries every rule of group 0 in order, whether or not an earlier
        // one fired, and it ignores the state field. It needs load to have run and group 0 to
        // still exist, so a second call finds groups[0] null.
        for (int rule = 0; rule < groups[0].length; rule++) {
            groups[0][rule].tryFire();
            // Stop if an action cleared the script data.
            if (groups == null || groups[0] == null) return;
        }
        groups[0] = null;  // Group 0 runs only once
    }

    /** Resets the current group to 3; the argument is ignored. */
    public static void resetGroup(int group) {
        // runCurrent selects its group only through currentGroup, so after this call it scans
        // group 3.
        currentGroup = 3;
    }

    /** Clear all script data. */
    public static void clear() {
        // Drops every group at once. After this, runCurrent returns false, and the check inside
        // runStartup's loop ends that loop early.
        groups = null;
    }

    /** Runs group 1 until a rule fires; the argument is unused. */
    public static void runSecondary(byte group) {
        // At most one rule fires per call, because the scan returns at the first rule whose
        // conditions hold. groups is not checked for null, so this needs load to have run and
        // clear not to have run since.
        for (int rule = 0; rule < groups[1].length; rule++) {
            if (groups[1][rule].state != 4) {
                if (groups[1][rule].tryFire()) return;
            }
        }
    }

    /**
     * Run the current group's rules, skipping those in state 4,
     * until one fires. Returns true if any rule fired.
     */
    public static boolean runCurrent() {
        // groups must hold at least currentGroup + 1 groups, which is four while currentGroup is
        // 3.
        if (groups == null) return false;
        // Rules are tried in array order, so an earlier rule whose conditions hold hides every
        // later rule for this call.
        for (int rule = 0; rule < groups[currentGroup].length; rule++) {
            if (groups[currentGroup][rule].state != 4) {
                if (groups[currentGroup][rule].tryFire()) return true;
            }
        }
        // Reached when the group is empty or no eligible rule had its conditions hold.
        return false;
    }

    /**
     * Only load calls this, and it fills in the condition and action arrays right after
     * construction; until then they are null.
     */
    private ScriptTable(GameScreen host) {
        this.host = host;
    }

    /** Try to fire this rule: check conditions, execute actions if met. */
    private boolean tryFire() {
        // Passes this rule's own arrays to the static helpers, which keep no state between calls.
        if (checkConditions(conditionTypes, conditionCombiners, conditionArgs, host)) {
            // The return value of executeActions is not used, so once the conditions pass, the
            // rule counts as fired even if an action throws.
            executeActions(actionTypes, actionArgs, host);
            return true;
        }
        return false;
    }

    /**
     * Evaluate conditions. Uses combiners to build boolean expressions.
     * Short-circuit: returns false as soon as an AND condition fails.
     * Returns true if all conditions pass (or list is empty).
     */
    private static boolean checkConditions(byte[] types, byte[] combiners,
                                           Vector[] args, GameScreen host) {
        // result holds only the latest condition's value. hasCompound is the OR of the results in
        // the open group, and compoundMode says whether such a group is open.
        boolean result = false;
        boolean hasCompound = false;
        boolean compoundMode = false;
        int i = 0;
        try {
            int n = types.length;
            // Conditions are evaluated left to right, and evaluation stops at the first failing
            // AND or AND NOT, so the host calls of later conditions do not happen on that pass.
            for (i = 0; i < n; i++) {
                // An opcode with no case leaves result as the previous condition set it, which is
                // false for the first condition.
                switch (types[i]) {
                    // Opcode 0 always yields true; its one byte parameter is stored but never
                    // read.
                    case 0: result = true; break;
                    // Opcode 1 is the only condition with int parameters, matching its row {1, 1}.
                    case 1: result = host.isLeaderAt(
                            ((Integer) args[i].elementAt(0)).intValue(),
                            ((Integer) args[i].elementAt(1)).intValue()); break;
                    case 2: result = host.isLeaderTargeting(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 3: result = host.isConfirmed(
                            (String) args[i].elementAt(0)); break;
                    case 4: result = host.isFlagSet(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 5: result = host.hasHero(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    // Opcode 6 negates opcode 5 for the same argument.
                    case 6: result = !host.hasHero(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 7: result = GameScreen.isHpLow(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 8: result = host.isSideDefeated(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 9: result = GameScreen.hasFacing(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 10: result = host.isFlagBelow(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 11: result = host.isFlagAbove(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    // The argument positions follow row {4, 4, 0, 4, 4}: Short, Short, Byte,
                    // Short, Short, with only the third unboxed as a byte.
                    case 12: result = host.openChest(
                            ((Short) args[i].elementAt(0)).shortValue(),
                            ((Short) args[i].elementAt(1)).shortValue(),
                            ((Byte) args[i].elementAt(2)).byteValue(),
                            ((Short) args[i].elementAt(3)).shortValue(),
                            ((Short) args[i].elementAt(4)).shortValue()); break;
                    case 13: result = host.tryJoinParty(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 14: result = host.hasItemCount(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 15: result = host.selectTargetEntity(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 16: result = host.hasCountAtLeast(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 17: result = host.hasEquipped(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 18: result = host.hasEnoughHeroes(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 19: result = host.hasFewerHeroes(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 20: result = host.confirmAndPause(
                            (String) args[i].elementAt(0),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 21: result = GameScreen.hasStatusEffect(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    // Opcode 22 has an empty parameter row, so args[i] is an empty Vector and is
                    // not read.
                    case 22: result = host.hasPendingText(); break;
                    case 23: result = host.setFlagValue(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                }

                // Example: combiners 2, 2, 0 with results false, true, true. The first two open an
                // OR group in which hasCompound becomes true; the AND on the third sees result
                // true and a group that held, so it closes the group and evaluation goes on. With
                // results false, false, true, the AND returns false because no member of the group
                // held.
                byte combiner = combiners[i];
                // A combiner other than 0, 1 or 2 matches no branch, so that condition's result
                // has no effect.
                if (combiner == 0) {          // AND
                    // An AND also closes any open OR group, and that group must have had at least
                    // one true member.
                    if (!result) return false;
                    if (compoundMode) {
                        if (!hasCompound) return false;
                        compoundMode = false;
                        hasCompound = false;
                    }
                } else if (combiner == 1) {   // AND NOT
                    // AND NOT requires the condition to be false, and it closes an open OR group
                    // the same way AND does.
                    if (result) return false;
                    if (compoundMode) {
                        if (!hasCompound) return false;
                        compoundMode = false;
                        hasCompound = false;
                    }
                } else if (combiner == 2) {   // OR group
                    // Combiner 2 never fails on its own; a false member matters only if no member
                    // of the group is true when the group closes.
                    if (!compoundMode) compoundMode = true;
                    hasCompound = hasCompound || result;
                }
            }
        } catch (Exception e) {
            // An exception, such as a ClassCastException from arguments that do not match the
            // opcode, ends the loop. The returns below then decide the outcome from the state
            // reached so far.
            System.out.println("error on conditionType:" + types[i]);
            e.printStackTrace();
        }
        // A trailing OR group with no AND after it decides the outcome. For example, combiners 0,
        // 2, 2 with results true, false, true return true. Without an open group, reaching this
        // point means every AND and AND NOT held; an empty list also returns true.
        if (compoundMode) return hasCompound;
        return true;
    }

    /** Execute all action opcodes in order. */
    private static boolean executeActions(byte[] types, Vector[] args, GameScreen host) {
        // i is declared outside the try so the catch can report which opcode failed.
        int i = 0;
        try {
            int n = types.length;
            // Actions run strictly in array order, and an exception stops the rest of this rule's
            // actions.
            for (i = 0; i < n; i++) {
                switch (types[i]) {
                    case 0: host.displayMessage(
                            (String) args[i].elementAt(0)); break;
                    case 1: host.enterArea(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue(),
                            ((Byte) args[i].elementAt(2)).byteValue(),
                            ((Byte) args[i].elementAt(3)).byteValue()); break;
                    // The argument order follows row 2 of actionParamTypes: String, Short, four
                    // Bytes, Boolean, Byte. Only the second value is unboxed with shortValue.
                    case 2: GameScreen.spawnNpc(
                            (String) args[i].elementAt(0),
                            ((Short) args[i].elementAt(1)).shortValue(),
                            ((Byte) args[i].elementAt(2)).byteValue(),
                            ((Byte) args[i].elementAt(3)).byteValue(),
                            ((Byte) args[i].elementAt(4)).byteValue(),
                            ((Byte) args[i].elementAt(5)).byteValue(),
                            ((Boolean) args[i].elementAt(6)).booleanValue(),
                            ((Byte) args[i].elementAt(7)).byteValue()); break;
                    case 3: host.showPopup(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            (String) args[i].elementAt(1),
                            ((Byte) args[i].elementAt(2)).byteValue()); break;
                    case 4: host.closeShop(); break;
                    case 5: {
                        byte a = ((Byte) args[i].elementAt(0)).byteValue();
                        byte b = ((Byte) args[i].elementAt(1)).byteValue();
                        host.openShop(a);
                        break;
                    }
                    case 6: host.repaintShop(); break;
                    // Passes the boxed Byte objects themselves rather than unboxed values; opcodes
                    // 16, 18, 25, 40, 41 and 47 do the same.
                    case 7: host.setFlag(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    case 8: {
                        // The role id is the second value of row {6, 0}, after the string, hence
                        // index 1.
                        byte roleId = ((Byte) args[i].elementAt(1)).byteValue();
                        host.recruitRole(roleId);
                        break;
                    }
                    case 9: {
                        ((Byte) args[i].elementAt(0)).byteValue();
                        break;
                    }
                    case 10: host.addHp(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 11: host.addSp(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 12: host.loseBattle(); break;
                    case 13: host.winBattle(); break;
                    case 14: host.setMapVisible(
                            ((Boolean) args[i].elementAt(0)).booleanValue()); break;
                    // Opcode 15 is the only action with a long parameter, which load reads with
                    // readLong.
                    case 15: host.pause(
                            ((Long) args[i].elementAt(0)).longValue()); break;
                    case 16: GameScreen.showRoleBubble(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    case 17: {
                        byte roleId = ((Byte) args[i].elementAt(0)).byteValue();
                        byte field = ((Byte) args[i].elementAt(1)).byteValue();
                        byte oldVal = ((Byte) args[i].elementAt(2)).byteValue();
                        byte newVal = ((Byte) args[i].elementAt(3)).byteValue();
                        break;
                    }
                    case 18: GameScreen.setRoleDirection(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    case 19: host.moveRole(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Boolean) args[i].elementAt(1)).booleanValue(),
                            ((Byte) args[i].elementAt(2)).byteValue(),
                            ((Byte) args[i].elementAt(3)).byteValue(),
                            ((Byte) args[i].elementAt(4)).byteValue()); break;
                    case 20: GameScreen.removeRole(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 21: host.repaint(); break;
                    // The first byte is turned into an Entity through Entity.findById before the
                    // call; the second byte is passed as is.
                    case 22: host.centerCamera(
                            Entity.findById(((Byte) args[i].elementAt(0)).byteValue()),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 23: host.showDialog(
                            (String) args[i].elementAt(0),
                            (String) args[i].elementAt(1)); break;
                    // The level id arrives as a short, and the second argument is always true
                    // here.
                    case 24: host.loadLevel(
                            ((Short) args[i].elementAt(0)).shortValue(), true); break;
                    case 25: host.changeItemCount(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    // Opcode 26 carries the only int parameter among the actions, so the amount is
                    // not limited to the byte range.
                    case 26: host.addMoney(
                            ((Integer) args[i].elementAt(0)).intValue()); break;
                    case 27: {
                        byte roleId = ((Byte) args[i].elementAt(0)).byteValue();
                        boolean refreshEachStep = ((Boolean) args[i].elementAt(1)).booleanValue();
                        byte targetX = ((Byte) args[i].elementAt(2)).byteValue();
                        byte targetY = ((Byte) args[i].elementAt(3)).byteValue();
                        byte moveSpeed = ((Byte) args[i].elementAt(4)).byteValue();
                        // The parameters arrive in the order roleId, refresh flag, then three
                        // bytes, matching type row 27 of actionParamTypes.
                        host.moveRoleByPath(roleId, refreshEachStep, targetX, targetY, moveSpeed);
                        break;
                    }
                    case 28: host.setMapName(
                            (String) args[i].elementAt(0)); break;
                    // Uses the same layout as opcode 2, except that the second value is a byte
                    // rather than a short: String, five Bytes, Boolean, Byte.
                    case 29: host.spawnEnemy(
                            (String) args[i].elementAt(0),
                            ((Byte) args[i].elementAt(1)).byteValue(),
                            ((Byte) args[i].elementAt(2)).byteValue(),
                            ((Byte) args[i].elementAt(3)).byteValue(),
                            ((Byte) args[i].elementAt(4)).byteValue(),
                            ((Byte) args[i].elementAt(5)).byteValue(),
                            ((Boolean) args[i].elementAt(6)).booleanValue(),
                            ((Byte) args[i].elementAt(7)).byteValue()); break;
                    case 30: GameScreen.setRoleName(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            (String) args[i].elementAt(1)); break;
                    case 31: GameScreen.setRoleLevel(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue()); break;
                    case 32: GameScreen.clearRoleStatus(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 33: host.setRoleStat(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue(),
                            ((Byte) args[i].elementAt(2)).byteValue()); break;
                    case 34: host.removeFromTeam(
                            ((Byte) args[i].elementAt(0)).byteValue()); break;
                    case 35: {
                        byte highlightRole = ((Byte) args[i].elementAt(0)).byteValue();
                        byte dialogRole = ((Byte) args[i].elementAt(1)).byteValue();
                        String question = (String) args[i].elementAt(2);
                        String options = (String) args[i].elementAt(3);
                        // The two strings come after the two bytes, matching row {0, 0, 6, 6}.
                        host.showChoiceMenu(highlightRole, dialogRole, question, options);
                        break;
                    }
                    case 36: {
                        byte a = ((Byte) args[i].elementAt(0)).byteValue();
                        byte b = ((Byte) args[i].elementAt(1)).byteValue();
                        break;
                    }
                    // Row 37 starts with a short, so the first value is unboxed with shortValue
                    // and the other two with byteValue.
                    case 37: host.setMissionResult(
                            ((Short) args[i].elementAt(0)).shortValue(),
                            ((Byte) args[i].elementAt(1)).byteValue(),
                            ((Byte) args[i].elementAt(2)).byteValue()); break;
                    case 38: host.endWar(); break;
                    case 39: host.applyRoleEffect(
                            ((Byte) args[i].elementAt(0)).byteValue(),
                            ((Byte) args[i].elementAt(1)).byteValue(),
                            ((Byte) args[i].elementAt(2)).byteValue()); break;
                    case 40: host.randomMissionResult(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    case 41: GameScreen.swapRoleFrames(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                    // Opcode 44 reads no parameters; its row is empty.
                    case 44: host.showSaveMenuAndWait(); break;
                    case 45: host.showToast(
                            (String) args[i].elementAt(0)); break;
                    case 46: host.closeScreen(); break;
                    case 47: GameScreen.addRoleLevel(
                            (Byte) args[i].elementAt(0),
                            (Byte) args[i].elementAt(1)); break;
                }
            }
            // Returns true whether the loop finishes or an exception is caught below.
            return true;
        } catch (Exception e) {
            // Prints the opcode of the failing action, then falls through to the final return
            // true.
            System.out.println("error on funType:" + types[i]);
            e.printStackTrace();
        }
        return true;
    }
}
