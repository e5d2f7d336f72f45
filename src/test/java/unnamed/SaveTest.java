package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 7: saving from the save point (script action 44) and the save item into the record stores
 * slot0..slot2 and global000, loading through 系统/载入 and the title's continue entry, and the slot
 * record that GameScreen.loadSlot reads back, run through GameMIDlet in headless MicroEmulator. A
 * restart starts a new GameMIDlet in the same emulator, so the in-memory record stores outlive it
 * as on a phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Offset of the item counts: 1 version byte plus 1 map byte plus 128 flag bytes gives 130.
     * Item i is a big-endian short at ITEMS + 2 * i, so its low byte is at ITEMS + 2 * i + 1; for
     * item 4 that is 130 + 8 + 1 = 139.
     */
    private static final int ITEMS = 2 + 128;                  // version, map id, 128 flags
    /**
     * 130 + 256 + 8 = 394: the party member count, followed by one hero id per member.
     */
    private static final int PARTY = ITEMS + 256 + 8;          // 128 item counts, 8 equipment bytes

    @Test
    public void a_savePointSavesToChosenSlotWithTimeLabel() throws Exception {
        Object game = MenuTest.map();
        // Item 4's count is set to 3 so that the saved byte can be told apart from the starting
        // state.
        Emulator.counts(game)[4] = 3;
        MenuTest.step(Emulator.UP);
        MenuTest.step(Emulator.UP);                              // (3,3), facing the crystal at (3,2)
        // Facing the crystal, FIRE runs the save point and opens the slot list.
        Emulator.key(Emulator.FIRE);
        // The save menu appears on the game thread, so the test polls instead of reading it at
        // once.
        Emulator.waitFor(() -> Emulator.get(game, "saveMenu") != null);
        Object list = Emulator.get(game, "saveMenu");
        assertEquals("无", Emulator.call(list, "getItem", 0));
        Emulator.pick(list, 0);
        assertEquals("记录已经保存!", Emulator.prompt());
        Emulator.key(Emulator.FIRE);
        Emulator.settle();

        assertEquals((byte) 0, Emulator.get("GameScreen", "currentSlot"));
        // After this first save, byte 1 of the global data is 1.
        assertEquals(1, ((byte[]) Emulator.get("GameScreen", "globalData"))[1]);
        String label = ((String[]) Emulator.get("GameScreen", "labels"))[0];
        // The slot label is the save time then the date: hour:minute:second, a space, then
        // year-month-day, each part one or two digits except the four-digit year.
        assertTrue(label, label.matches("\\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}-\\d{1,2}-\\d{1,2}"));
        // Record 1 of the slot store holds the game record, and record 2 holds the sprite data of
        // the party.
        byte[] slot = Emulator.record("slot0", 1);
        assertEquals(1, slot[0]);                                // version
        assertEquals(1, slot[1]);                                // map 1
        assertEquals(3, slot[ITEMS + 2 * 4 + 1]);                // item 4: 3
        assertEquals(1, slot[PARTY]);                            // one member,
        assertEquals(0, slot[PARTY + 1]);                        // 雷昂, whose sprite is record 2
        assertTrue(Emulator.record("slot0", 2).length > 1);
        // The global store's first record carries the slot labels as UTF-8 text.
        assertTrue(new String(Emulator.record("global000", 1), "UTF-8").contains(label));
        // No menu or prompt is left paused once the confirmation has been dismissed.
        assertNull(Emulator.get(Emulator.screen, "pausedScene"));
    }

    @Test
    public void b_occupiedSlotAsksBeforeItIsOverwritten() throws Exception {
        Object game = MenuTest.map();
        // A new count of 5 makes it visible whether slot 0 was overwritten or kept its 3.
        Emulator.counts(game)[4] = 5;
        Emulator.key(Emulator.FIRE);                             // the crystal again
        Emulator.pick("saveMenu", 0);
        assertEquals("你确定要覆盖原来的记录吗?", Emulator.prompt());
        // The right soft key declines the overwrite, so the record must still hold the 3 from test
        // a.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.settle();
        assertEquals(3, Emulator.record("slot0", 1)[ITEMS + 2 * 4 + 1]);
        Emulator.key(Emulator.FIRE);
        Emulator.pick("saveMenu", 0);
        assertEquals("你确定要覆盖原来的记录吗?", Emulator.prompt());
        // FIRE confirms, and only then is the record rewritten with 5.
        Emulator.key(Emulator.FIRE);
        assertEquals("记录已经保存!", Emulator.prompt());
        Emulator.key(Emulator.FIRE);
        Emulator.settle();
        assertEquals(5, Emulator.record("slot0", 1)[ITEMS + 2 * 4 + 1]);
    }

    /**
     * The chest is opened, the save item saves into slot 2, then the game moves on; 载入 on the empty
     * slot 3 does nothing, and slot 2 brings back the map, the place, the items, the flags and the
     * opened chest.
     */
    @Test
    public void c_saveItemSavesAndSystemLoadRestoresTheSlot() throws Exception {
        Object game = MenuTest.map();
        for (int k : new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT}) {
            MenuTest.step(k);                                    // (2,4), facing the chest at (1,4)
        }
        // The money is read before the chest so that the loaded game can be checked for exactly
        // 1000 more.
        short money = Emulator.counts(game)[0];
        Emulator.key(Emulator.FIRE);
        assertEquals("你获得1000欧元", Emulator.prompt());
        Emulator.key(Emulator.FIRE);
        Emulator.settle();
        // The chest state kept in extraInts is captured here and must come back unchanged after
        // the load.
        int[] opened = (int[]) Emulator.get(game, "extraInts");
        assertNotNull(opened);
        ((byte[]) Emulator.get(game, "flags"))[5] = 9;
        // One save item is given. Using it consumes it, which is checked after the save.
        Emulator.counts(game)[116] = 1;
        Object items = MenuTest.openItems(4);
        MenuTest.row(items, MenuTest.indexOf(items, 116));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);                             // 雷昂使用
        Emulator.pick("saveMenu", 1);                          // 存档二, empty: no question
        assertEquals("记录已经保存!", Emulator.prompt());
        Emulator.key(Emulator.FIRE);
        Emulator.settle();
        assertEquals(0, Emulator.counts(game)[116]);
        assertEquals((byte) 1, Emulator.get("GameScreen", "currentSlot"));

        // The leader moves and the money, item 4 and flag 5 are wiped after the save, so only a
        // real load can bring back the saved values.
        MenuTest.step(Emulator.RIGHT);
        MenuTest.step(Emulator.RIGHT);
        Emulator.counts(game)[0] = 0;
        Emulator.counts(game)[4] = 0;
        ((byte[]) Emulator.get(game, "flags"))[5] = 0;
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.pick("mainMenu", 4);                            // 系统
        Emulator.pick("systemMenu", 0);                         // 载入
        Object load = Emulator.get(game, "loadMenu");
        // An empty slot leaves the load list paused on screen and changes nothing, as the next two
        // asserts check.
        Emulator.pick(load, 2);                                  // 存档三: empty
        assertSame(load, Emulator.get(Emulator.screen, "pausedScene"));
        assertEquals(0, Emulator.counts(game)[4]);
        Emulator.pick(load, 1);
        // The load rebuilds the map and the party on the game thread, so the test waits until the
        // leader exists.
        Emulator.waitFor(() -> Emulator.get(game, "map") != null && Emulator.get(game, "characters") != null
                && ((Object[]) Emulator.get(game, "characters"))[0] != null);
        Emulator.settle();

        Object leader = Emulator.leader(game);
        assertEquals((byte) 1, Emulator.get(game, "currentMap"));
        assertEquals("雷昂", Emulator.get(leader, "name"));
        // The leader is back at the saved (2,4), not where the two RIGHT steps took him.
        assertEquals(2, Emulator.get(leader, "tileX"));
        assertEquals(4, Emulator.get(leader, "tileY"));
        assertEquals(money + 1000, Emulator.counts(game)[0]);
        assertEquals(5, Emulator.counts(game)[4]);
        assertEquals(9, ((byte[]) Emulator.get(game, "flags"))[5]);
        assertArrayEquals(opened, (int[]) Emulator.get(game, "extraInts"));
        assertNull(Emulator.get(Emulator.screen, "pausedScene"));
    }

    @Test
    public void d_savedGameSurvivesRestartAndTitleContinueLoadsIt() throws Exception {
        // The restart keeps the in-memory record stores, so slot 1 from test c is still there.
        Emulator.restart();
        Object title = Emulator.await("TitleMenu", 15000);
        // Before any save or load in the new MIDlet, the current slot is -1.
        assertEquals((byte) -1, Emulator.get("GameScreen", "currentSlot"));
        Emulator.key(Emulator.FIRE);                             // any key: the menu
        Emulator.settle();
        Emulator.key(Emulator.FIRE);                             // first row: continue
        Emulator.waitFor(() -> Emulator.get(title, "loadMenu") != null);
        Object list = Emulator.get(title, "loadMenu");
        String[] labels = (String[]) Emulator.get("GameScreen", "labels");
        // The continue list shows the same labels that the global store holds.
        assertEquals(labels[1], Emulator.call(list, "getItem", 1));
        assertEquals("无", Emulator.call(list, "getItem", 2));
        Emulator.pick(list, 1);
        Object game = Emulator.await("GameScreen", 15000);
        assertEquals((byte) 1, Emulator.get("GameScreen", "currentSlot"));
        assertEquals(5, Emulator.counts(game)[4]);
        assertEquals(9, ((byte[]) Emulator.get(game, "flags"))[5]);
        assertEquals(2, Emulator.get(Emulator.leader(game), "tileX"));
    }

    /** loadSlot's read order is the record layout; any version but 1 leaves the game as it was. */
    @Test
    public void e_loadSlotReadsTheRecordLayoutAndSkipsAnInvalidVersion() throws Exception {
        // This test needs a running emulator but no particular screen, so it also works when run
        // on its own.
        if (Emulator.screen == null) {
            Emulator.start();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout in order: version, map, 128 flag bytes (flag 7 is 3), 128 shorts (item 0 is 500,
        // item 4 is 7), 8 equipment bytes, hero count 2 with ids 0 and 1, then a count of 1 and
        // one int.
        out.writeByte(1);
        out.writeByte(2);                                        // map 2
        for (int i = 0; i < 128; i++) {
            out.writeByte(i == 7 ? 3 : 0);
        }
        for (int i = 0; i < 128; i++) {
            out.writeShort(i == 0 ? 500 : i == 4 ? 7 : 0);
        }
        out.write(new byte[] {1, 3, 2, 0, 0, 0, 0, 0});
        out.writeByte(2);
        out.write(new byte[] {0, 1});
        out.writeByte(1);
        out.writeInt(0x01020304);
        byte[] record = bytes.toByteArray();
        write("slot2", record);

        Emulator.set("GameScreen", "currentSlot", (byte) 2);
        // The constructor reads the slot chosen by the static currentSlot set just above.
        Object loaded = Emulator.type("GameScreen").getDeclaredConstructor().newInstance();
        assertEquals((byte) 2, Emulator.get(loaded, "slotMap"));
        assertEquals(3, ((byte[]) Emulator.get(loaded, "flags"))[7]);
        assertEquals(500, Emulator.counts(loaded)[0]);
        assertEquals(7, Emulator.counts(loaded)[4]);
        assertEquals("[1, 3, 2, 0, 0, 0, 0, 0]", Arrays.toString(MenuTest.equipment(loaded)));
        assertEquals((byte) 2, Emulator.get(loaded, "heroCount"));
        // Hero id places past the count are filled with -127.
        assertEquals("[0, 1, -127, -127]", Arrays.toString((byte[]) Emulator.get(loaded, "heroIds")));
        // 0x01020304 read back as an int is 16909060.
        assertEquals("[16909060]", Arrays.toString((int[]) Emulator.get(loaded, "extraInts")));
        assertEquals((byte) 2, Emulator.get("GameScreen", "currentSlot"));

        // A version byte other than 1 makes the load skip the record.
        record[0] = 2;
        write("slot2", record);
        Object skipped = Emulator.type("GameScreen").getDeclaredConstructor().newInstance();
        // The skipped load resets currentSlot to -1, and the fields keep their new-game values:
        // map 1, one hero, no money and no extraInts.
        assertEquals((byte) -1, Emulator.get("GameScreen", "currentSlot"));
        assertEquals((byte) 1, Emulator.get(skipped, "slotMap"));
        assertEquals((byte) 1, Emulator.get(skipped, "heroCount"));
        assertEquals(0, Emulator.counts(skipped)[0]);
        assertNull(Emulator.get(skipped, "extraInts"));
    }

    /** Record 1 of a slot store of five records, as the game makes them. */
    private static void write(String store, byte[] data) throws Exception {
        // Passing true creates the store if it does not exist yet.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, true);
        try {
            // Padding with one-byte records up to five makes record 1 exist, so that setRecord can
            // replace it.
            while (rs.getNumRecords() < 5) {
                rs.addRecord(new byte[] {0}, 0, 1);
            }
            rs.setRecord(1, data, 0, data.length);
        } finally {
            // The store is closed in finally, so a failed write does not leave it open.
            rs.closeRecordStore();
        }
    }
}
