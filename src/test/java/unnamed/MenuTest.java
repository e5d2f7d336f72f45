/*
 * Menu jobs and their refusals, run against one shared game in name order: a_ to h_ each call
 * map() first, and z_ goes last because it leaves for the title screen. Each test sets up the bag
 * and the worn gear by writing into the arrays that counts and equipment return. It then drives
 * the menus with soft keys, FIRE and list picks, and checks the prompt texts and the counts, slots
 * and labels that follow. openItems, row and indexOf reach a row of an item list, and step moves
 * the leader a single tile on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.counts;
import static unnamed.Emulator.key;
import static unnamed.Emulator.leader;
import static unnamed.Emulator.pick;
import static unnamed.Emulator.prompt;
import static unnamed.Emulator.record;
import static unnamed.Emulator.set;
import static unnamed.Emulator.settle;
import static unnamed.Emulator.waitFor;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 7: the map's main menu (人物, 商城, 物品, 技能, 系统: GameScreen.handleCommand, onConfirm,
 * onCancel), the item, character and skill screens and the merchant's shop, run through GameMIDlet
 * in headless MicroEmulator on map 1 as a player reaches it. The tests share one game; each one
 * starts on the map with no menu open and leaves it so.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Key code of the keypad's 0 key (Canvas.KEY_NUM0), which opens the 商城 from the map in b_.
     */
    static final int ZERO = 48;

    // ---- jobs

    @Test
    public void a_partyOpensMemberDetailAndUnequipAsksThenEmptiesSlot() throws Exception {
        Object game = map();
        // An empty stack of item 1, so the sword coming back from the slot shows as a count of
        // exactly 1.
        counts(game)[1] = 0;
        equipment(game)[0] = 1;                                  // 雷昂 wears a 铁剑
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 0);                                     // 人物
        pick("profileMemberMenu", 0);                                  // 雷昂
        Object detail = Emulator.get(game, "detailScreen");
        String[] labels = (String[]) Emulator.get(detail, "labels");
        Object leader = leader(game);
        assertEquals("铁剑", labels[10]);
        // The shown attack is the member's own attack plus the sword's 5, e.g. 20 is shown as 25.
        assertEquals(String.valueOf(((Short) Emulator.get(leader, "attack")) + 5), labels[6]);
        assertEquals(Emulator.get(leader, "level") + "", labels[0]);
        key(Emulator.FIRE);                                      // 卸载 / 装备资料
        key(Emulator.FIRE);                                      // 卸载
        assertEquals("你确定要卸载当前装备吗？", prompt());
        // Until the prompt is confirmed the slot still holds the sword.
        assertEquals(1, equipment(game)[0]);
        key(Emulator.FIRE);
        settle();
        assertEquals(0, equipment(game)[0]);
        assertEquals(1, counts(game)[1]);
        assertEquals("无", ((String[]) Emulator.get(detail, "labels"))[10]);
    }

    @Test
    public void b_mallOfferGrantsItemAndSpecialItemActsWhenUsed() throws Exception {
        Object game = map();
        // No item 40 at the start, so the 100 that item 117 gives can be checked exactly.
        counts(game)[40] = 0;
        key(ZERO);
        waitFor(() -> Emulator.get(game, "itemScreen") != null);
        Object shop = Emulator.get(game, "itemScreen");
        assertEquals("商城", Emulator.get(shop, "title"));
        // The mall's rows in this order put item 117 at row 3, the row chosen next.
        assertEquals("[114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 127]",
                Arrays.toString((byte[]) Emulator.get(shop, "itemTypes")));
        row(shop, 3);                                            // 龙心石袋
        key(Emulator.FIRE);                                      // 购买
        key(Emulator.FIRE);
        assertEquals("亲爱的用户，只需0元，龙心石袋就是您的了，你确定要购买吗？", prompt());
        key(Emulator.FIRE);
        assertEquals("你获得了龙心石袋1个", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(1, counts(game)[117]);

        Object list = openItems(4);                              // 特殊
        // The row is looked up rather than fixed, because the 特殊 list holds whatever the bag
        // holds.
        row(list, indexOf(list, 117));
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 雷昂使用
        assertEquals("你获得了100个龙心石！", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(0, counts(game)[117]);
        assertEquals(100, counts(game)[40]);
    }

    @Test
    public void c1_medicineRestoresHpAndSpOfChosenMemberAndUsesOne() throws Exception {
        Object game = map();
        counts(game)[4] = 2;
        Object leader = leader(game);
        short maxHp = (Short) Emulator.get(leader, "maxHp");
        short maxMp = (Short) Emulator.get(leader, "maxMp");
        set(leader, "hp", (short) (maxHp - 60));
        set(leader, "mp", (short) (maxMp - 30));
        // HP starts 60 below max and MP 30 below; one medicine ends at 10 below each, so it
        // restores 50 HP and 20 MP.
        Object list = openItems(2);                              // 药品
        assertEquals("[4]", Arrays.toString((byte[]) Emulator.get(list, "itemTypes")));
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 雷昂使用
        // The screen closing is not enough on its own; waiting for the MP value as well makes sure
        // the use has been applied before the HP is read.
        waitFor(() -> Emulator.get(game, "itemScreen") == null
                && ((Short) Emulator.get(leader, "mp")) == maxMp - 10);
        settle();
        assertEquals((short) (maxHp - 10), Emulator.get(leader, "hp"));
        assertEquals(1, counts(game)[4]);
    }

    @Test
    public void c2_equipWeaponPutsItInMembersSlot() throws Exception {
        Object game = map();
        counts(game)[1] = 1;
        // One sword in the bag and an empty weapon slot, so equipping moves the count from 1 to 0.
        equipment(game)[0] = 0;
        openItems(0);                                            // 武器
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 雷昂装备
        assertEquals("雷昂已经装备了铁剑", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(1, equipment(game)[0]);
        assertEquals(0, counts(game)[1]);
    }

    @Test
    public void c3_dropAsksThenRemovesTheWholeStack() throws Exception {
        Object game = map();
        counts(game)[3] = 2;
        Object list = openItems(1);                              // 饰品
        key(Emulator.FIRE);
        // Popup rows are 使用/装备, 强化 and 丢弃; row 2 discards.
        pick(Emulator.get(list, "popup"), 2);                    // 丢弃
        assertEquals("你确定要丢弃\"皮靴\"吗？", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(0, counts(game)[3]);
        // The whole stack of two goes, not one, and the list is rebuilt empty.
        assertEquals(0, ((byte[]) Emulator.get(list, "itemTypes")).length);
    }

    @Test
    public void c4_strengthenTradesItemAndStonesForTheStrongerItem() throws Exception {
        Object game = map();
        counts(game)[1] = 1;
        counts(game)[2] = 0;
        // 12 stones against a cost of 10, so 2 are left afterwards.
        counts(game)[40] = 12;
        Object list = openItems(0);
        row(list, indexOf(list, 1));
        key(Emulator.FIRE);
        pick(Emulator.get(list, "popup"), 1);                    // 强化
        assertEquals("强化\"铁剑\"需要消耗龙心石10个，你确定要这样做吗？", prompt());
        key(Emulator.FIRE);
        assertEquals("强化\"铁剑\"，获得了\"精钢剑\"!", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(0, counts(game)[1]);
        assertEquals(1, counts(game)[2]);
        assertEquals(2, counts(game)[40]);
        assertEquals("[2]", Arrays.toString((byte[]) Emulator.get(list, "itemTypes")));
    }

    @Test
    public void d_skillPanelDescribesAndUpgradesSkillForStones() throws Exception {
        Object game = map();
        // 15 stones against a cost of 10 leaves 5, and skill level 1 renames 斩击 to 重斩.
        counts(game)[40] = 15;
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 3);                                     // 技能
        pick("skillMemberMenu", 0);                                  // 雷昂
        Object panel = Emulator.get(game, "upgradePanel");
        assertEquals("1. 斩击", ((String[]) Emulator.get(panel, "names"))[0]);
        assertEquals("10", ((String[]) Emulator.get(panel, "values"))[0]);
        assertTrue(((String[]) Emulator.get(panel, "details"))[0].startsWith("近身攻击"));
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 升级技能
        assertEquals("你目前拥有龙心石的数量为15个，你要用10个龙心石升级该技能吗？", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(1, ((byte[]) Emulator.get(leader(game), "skills"))[0]);
        assertEquals("1. 重斩", ((String[]) Emulator.get(panel, "names"))[0]);
        assertEquals(5, counts(game)[40]);
    }

    @Test
    public void e_merchantSellsForMoneyAndRefusesWithoutEnough() throws Exception {
        Object game = map();
        Object leader = leader(game);
        // from the arrival tile (3,4), facing down: to (5,4), facing the merchant at (5,3)
        for (int k : new int[] {Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.UP}) {
            // step rather than key: the key is let go as soon as the leader turns or starts, so a
            // press never yields two tiles.
            step(k);
        }
        assertEquals(5, Emulator.get(leader, "tileX"));
        assertEquals(4, Emulator.get(leader, "tileY"));
        // 150 money pays for one 铁剑 at 100 and leaves 50, too little for a second, which the
        // second purchase checks.
        counts(game)[0] = 150;
        counts(game)[1] = 0;
        key(Emulator.FIRE);                                      // 欢迎光临！
        // Gives the greeting time to show before FIRE moves on to the shop.
        Thread.sleep(600);
        key(Emulator.FIRE);
        waitFor(() -> Emulator.get(game, "itemScreen") != null);
        settle();
        Object shop = Emulator.get(game, "itemScreen");
        assertEquals("金钱:150", Emulator.get(shop, "title"));
        assertEquals("[1, 3, 4]", Arrays.toString((byte[]) Emulator.get(shop, "itemTypes")));
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 购买 铁剑
        assertEquals("你购买了铁剑一个！", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(50, counts(game)[0]);
        assertEquals(1, counts(game)[1]);
        assertEquals("金钱:50", Emulator.get(shop, "title"));
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        assertEquals("对不起，你金钱不足！", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(50, counts(game)[0]);
        assertEquals(1, counts(game)[1]);
    }

    @Test
    public void f_optionsToggleSoundAndMoveSpeedAndKeepThemInGlobal000() throws Exception {
        Object game = map();
        // Bit 0 of byte 0 is the sound switch; it must start on for the toggle to read 声音已关
        // afterwards.
        byte[] global = (byte[]) Emulator.get("GameScreen", "globalData");
        assertEquals(1, global[0] & 1);
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 4);                                     // 系统
        pick("systemMenu", 1);                                  // 选项
        assertEquals("声音已开", Emulator.call(Emulator.get(game, "settingsMenu"), "getItem", 0));
        pick("settingsMenu", 0);
        settle();
        assertEquals(0, global[0] & 1);
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 4);
        pick("systemMenu", 1);
        assertEquals("声音已关", Emulator.call(Emulator.get(game, "settingsMenu"), "getItem", 0));
        assertEquals("移动速度-慢", Emulator.call(Emulator.get(game, "settingsMenu"), "getItem", 1));
        pick("settingsMenu", 1);
        settle();
        // Speed 8 is the slow step: byte 4 of the settings and the leader's moveStep both take it
        // at once.
        assertEquals(8, global[4]);
        assertEquals(8, Emulator.get(leader(game), "moveStep"));
        // Record 1 of the store global000 holds the settings two bytes further on than globalData:
        // byte 0 at index 2 and byte 4 at index 6.
        byte[] record = record("global000", 1);
        assertEquals(8, record[0]);
        assertEquals(0, record[2]);                              // byte 0 of the settings: sound off
        assertEquals(8, record[6]);                              // byte 4: move speed
        // No menu is left open, so the next test's map() need not back out.
        assertNull(Emulator.get(Emulator.screen, "pausedScene"));
    }

    // ---- rules

    /** A member below an item's level may not wear it; wearing a new one returns the old one. */
    @Test
    public void g_equipRefusedBelowItemLevelAndReplacedItemGoesBackToBag() throws Exception {
        Object game = map();
        Object leader = leader(game);
        // The real level is kept so it can be put back after the refused try.
        byte level = (Byte) Emulator.get(leader, "level");
        counts(game)[1] = 0;
        counts(game)[2] = 1;
        counts(game)[3] = 1;
        equipment(game)[0] = 1;                                  // 铁剑 worn
        equipment(game)[1] = 0;
        set(leader, "level", (byte) 0);
        openItems(0);
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 雷昂装备 精钢剑
        assertEquals("雷昂没有达到装备精钢剑的条件！", prompt());
        key(Emulator.FIRE);
        settle();
        assertEquals(1, equipment(game)[0]);
        assertEquals(1, counts(game)[2]);
        set(leader, "level", level);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        assertEquals("雷昂已经装备了精钢剑", prompt());
        key(Emulator.FIRE);
        settle();
        openItems(1);
        key(Emulator.FIRE);
        key(Emulator.FIRE);                                      // 皮靴, the second slot
        key(Emulator.FIRE);
        settle();
        // Slot 0 holds 精钢剑 (2) and slot 1 皮靴 (3); the bag counts below show each moved out and the
        // old sword moved in.
        assertEquals("[2, 3, 0, 0, 0, 0, 0, 0]", Arrays.toString(equipment(game)));
        assertEquals(1, counts(game)[1]);
        assertEquals(0, counts(game)[2]);
        assertEquals(0, counts(game)[3]);
    }

    /** Strengthening and a skill upgrade without enough item 40 are refused and change nothing. */
    @Test
    public void h_strengthenAndSkillUpgradeRefusedWithoutEnoughStones() throws Exception {
        Object game = map();
        counts(game)[1] = 1;
        counts(game)[40] = 4;
        // Whatever count of item 2 there is must be the same after the refusal.
        short strong = counts(game)[2];
        Object list = openItems(0);
        row(list, indexOf(list, 1));
        key(Emulator.FIRE);
        pick(Emulator.get(list, "popup"), 1);                    // 强化
        assertEquals("对不起，强化\"铁剑\"需要消耗10个龙心石,你目前拥有4个，还需6个！你可以在商城花0元购买100个龙心石！",
                prompt());
        key(Emulator.FIRE);
        assertEquals("你要花0元购买100个龙心石吗？", prompt());
        // Declining the offer to buy stones leaves every count untouched.
        key(Emulator.RIGHT_SOFT);
        settle();
        assertEquals(1, counts(game)[1]);
        assertEquals(strong, counts(game)[2]);
        assertEquals(4, counts(game)[40]);

        ((byte[]) Emulator.get(leader(game), "skills"))[0] = 2;   // 斩击 again
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 3);
        pick("skillMemberMenu", 0);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        assertEquals("你的龙心石数量不够，无法升级！你可以在商城花0元购买100个龙心石！", prompt());
        key(Emulator.FIRE);
        key(Emulator.RIGHT_SOFT);
        settle();
        // The skill level stays at 2 and the 4 stones stay, so the refusal changed nothing.
        assertEquals(2, ((byte[]) Emulator.get(leader(game), "skills"))[0]);
        assertEquals(4, counts(game)[40]);
        // Backs out of the skill screens still open, so z_ starts from the map.
        map();
    }

    @Test
    public void z_exitAsksThenReturnsToTitle() throws Exception {
        map();
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 4);
        pick("systemMenu", 2);                                  // 退出
        assertEquals("你确定要退出游戏吗?", prompt());
        key(Emulator.FIRE);
        // Confirming exit must bring up TitleMenu within 10 seconds.
        Emulator.await("TitleMenu", 10000);
    }

    // ---- helpers

    /**
     * The game on map 1 with no menu open. The first call starts the MIDlet and reaches map 1 as a
     * new game (Emulator.newGameOnMapOne).
     */
    static Object map() throws Exception {
        // No screen yet means no MIDlet has run in this JVM; the first test pays for starting a
        // new game.
        if (Emulator.screen == null) {
            Emulator.newGameOnMapOne();
        }
        Object game = Emulator.await("GameScreen", 5000);
        // Each RIGHT_SOFT closes one open menu level; at most six presses, after which a menu
        // still open fails the check below.
        for (int i = 0; i < 6 && Emulator.get(Emulator.screen, "pausedScene") != null; i++) {
            key(Emulator.RIGHT_SOFT);
            settle();
        }
        assertNull(Emulator.get(Emulator.screen, "pausedScene"));
        // The tests rely on map 1's layout, such as the merchant at (5,3).
        assertEquals((byte) 1, Emulator.get(game, "currentMap"));
        return game;
    }

    /**
     * From the map, opens 物品 and the category at row cat (武器, 饰品, 药品, 宝物, 特殊); returns the
     * item list.
     */
    static Object openItems(int cat) throws Exception {
        // Emulator.state() gives the running game without passing it in.
        Object game = Emulator.state();
        key(Emulator.LEFT_SOFT);
        pick("mainMenu", 2);
        pick("itemCategoryMenu", cat);
        // The list must also be the paused scene, so the keys that follow reach it and not the
        // category menu.
        waitFor(() -> Emulator.get(game, "itemScreen") != null
                && Emulator.get(game, "itemScreen") == Emulator.get(Emulator.screen, "pausedScene"));
        Object list = Emulator.get(game, "itemScreen");
        assertNotNull(list);
        return list;
    }

    /** Moves an item list (ItemListScreen) to a row. */
    static void row(Object list, int row) throws Exception {
        // Lets the list finish drawing before its selection is read.
        settle();
        int size = ((byte[]) Emulator.get(list, "itemTypes")).length;
        // At most one press per row, so a row that cannot be reached fails the assertion instead
        // of looping.
        for (int i = 0; i < size && ((Integer) Emulator.get(list, "selectedIndex")).intValue() != row; i++) {
            key(Emulator.DOWN);
        }
        assertEquals(row, ((Integer) Emulator.get(list, "selectedIndex")).intValue());
    }

    static int indexOf(Object list, int type) throws Exception {
        byte[] types = (byte[]) Emulator.get(list, "itemTypes");
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        // Fails the test, naming the missing item type, when the list lacks it.
        throw new AssertionError("no item " + type);
    }

    static byte[] equipment(Object game) throws Exception {
        return (byte[]) Emulator.get(game, "equipment");
    }

    /**
     * A tap on a direction key that turns the leader or walks one tile: the key is let go as soon
     * as the game takes it (the leader turns or starts walking), then the walk is waited out.
     */
    static void step(int code) throws Exception {
        // The leader's facing is read before the press, so a turn alone shows the key was taken.
        Object leader = leader(Emulator.state());
        Object facing = Emulator.get(leader, "facing");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        // Polls for up to about 300 ms until the leader turns or leaves state 0 (idle).
        for (int i = 0; i < 300 && facing.equals(Emulator.get(leader, "facing"))
                && ((Byte) Emulator.get(leader, "state")).byteValue() == 0; i++) {
            Thread.sleep(1);
        }
        // Releasing right away keeps key repeat from starting a second step.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        // State 0 again means the step has ended; the short sleep lets the frame after it pass.
        waitFor(() -> ((Byte) Emulator.get(leader, "state")).byteValue() == 0);
        Thread.sleep(50);
    }
}
