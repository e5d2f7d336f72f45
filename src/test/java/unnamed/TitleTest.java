/*
 * Drives each title-menu action through key presses and then reads the game's fields back by
 * reflection to see the outcome. menu() reuses a running menu in state 2 that has no paused or
 * active scene; otherwise restart() brings one up, so a test that runs alone still starts from the
 * menu. choose() turns an action code into a row and walks the cursor there the short way round
 * before pressing fire. The static log list and Emulator.screen are the only state shared between
 * tests; the log captures emulator messages so a test can look for the platform request after the
 * MIDlet has quit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.key;
import static unnamed.Emulator.record;
import static unnamed.Emulator.settle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The title menu's eight entries (TitleMenu.update, optionOrder codes 0-7), the exit dialog and
 * pause/resume, run through GameMIDlet in headless MicroEmulator. A restart starts a new GameMIDlet
 * in a new class loader of the same emulator, so the in-memory record stores outlive it as on a
 * phone while the game's statics start fresh. Each test finds or makes its own starting point; the
 * name order only lets tests that stay on the menu share one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /**
     * Filled by the appender that the first restart() installs, and read by logged(); each access
     * locks the list because emulator threads append while the test thread scans it.
     */
    private static final List<String> log = new ArrayList<String>();

    // ---- jobs 0 and 1

    @Test
    public void a0_continueWithoutSavedSlotStartsNewGame() throws Exception {
        // Clearing every record store leaves no slot flagged, so continue falls through to a new
        // game with currentSlot -1.
        restart(true);
        choose(0);
        Emulator.await("GameScreen", 10000);
        assertEquals((byte) -1, Emulator.get("GameScreen", "currentSlot"));
    }

    @Test
    public void a1_newGameStartsGameScreen() throws Exception {
        menu();
        choose(1);
        Emulator.await("GameScreen", 10000);
        assertEquals((byte) -1, Emulator.get("GameScreen", "currentSlot"));
    }

    /**
     * The slot is marked the way the save does it (globalData[slot+1] = 1, labels[slot],
     * then saveGlobal into global000, here reached through setGlobalMode); the save itself is only
     * reachable from a running game.
     */
    @Test
    public void b0_continueWithSavedSlotOpensLoadListAndLoadsOnlyFlaggedSlot() throws Exception {
        menu();
        ((byte[]) Emulator.get("GameScreen", "globalData"))[2] = 1;
        ((String[]) Emulator.get("GameScreen", "labels"))[1] = "9:5:3 2024-3-2";
        // globalData[2] is slot 1's flag (slot + 1), matching labels[1] above.
        Emulator.call("GameScreen", "setGlobalMode", Byte.valueOf((byte) 4));
        // Keeps the stores, so the fresh GameScreen statics must read the flag and label back from
        // global000.
        restart(false);
        Object title = choose(0);
        settle();
        Object list = Emulator.get(title, "loadMenu");
        // The load list is shown as the screen's pausedScene rather than as a separate display.
        assertSame(list, Emulator.get(Emulator.screen, "pausedScene"));
        // Row 1 shows the label written before the restart, which proves it was read back from the
        // store.
        assertEquals("9:5:3 2024-3-2", Emulator.call(list, "getItem", Integer.valueOf(1)));
        key(Emulator.FIRE); // slot 0 holds no save: nothing happens
        assertSame(title, Emulator.state());
        key(Emulator.DOWN);
        key(Emulator.FIRE); // slot 1 is flagged (its store is empty, so loadSlot falls back to a new game)
        Emulator.await("GameScreen", 10000);
    }

    // ---- job 2

    @Test
    public void b2_settingsAreStoredInGlobal000AndSurviveRestartAfterInvalidVersion() throws Exception {
        // Only when no emulator has been started yet, so that global000 exists before setRecord
        // opens it without creating it.
        if (Emulator.screen == null) {
            restart(false);
        }
        // Record 1 now claims version 7; the restart should reject it and write version 8 with
        // defaults: byte 0 becomes 8, byte 2 becomes 0x11 and byte 3 becomes 0.
        setRecord("global000", 1, new byte[] {7, 6, 0, 1});
        restart(false);
        byte[] rewritten = record("global000", 1);
        assertEquals(8, rewritten[0]);
        assertEquals(0x11, rewritten[2]);
        assertEquals(0, rewritten[3]); // the stored 7-version data was not taken
        choose(2);
        settle();
        // The settings list opens on row 0, so the first fire changes the sound entry; the list is
        // then reopened before the second change.
        key(Emulator.FIRE); // sound off
        settle();
        choose(2);
        settle();
        key(Emulator.DOWN);
        key(Emulator.FIRE); // move speed fast
        settle();
        // Only the first eight bytes are compared, so the check does not depend on the record's
        // full length.
        assertArrayEquals(new byte[] {8, 6, 0, 0, 0, 0, 8, 0},
                java.util.Arrays.copyOf(record("global000", 1), 8));
        restart(false);
        // Both settings come back through a new GameScreen, so they were read from global000 and
        // not kept in memory.
        assertEquals(Boolean.FALSE, Emulator.call("GameScreen", "isMusicOn"));
        assertEquals(Boolean.TRUE, Emulator.call("GameScreen", "isFastMove"));
        Object title = choose(2);
        settle();
        Object list = Emulator.get(title, "settingsMenu");
        assertEquals("声音已关", Emulator.call(list, "getItem", Integer.valueOf(0)));
        assertEquals("移动速度-快", Emulator.call(list, "getItem", Integer.valueOf(1)));
        // Closes the settings list so that the next test finds the menu free.
        key(Emulator.RIGHT_SOFT);
        settle();
    }

    // ---- job 3

    @Test
    public void c3_storyIsPagedAndClosedWithRightSoftKey() throws Exception {
        Object title = menu();
        choose(3);
        settle();
        Object story = Emulator.get(title, "storyPanel");
        assertSame(story, Emulator.get(Emulator.screen, "pausedScene"));
        int page = ((Integer) Emulator.get(story, "pageIndex")).intValue();
        // One fire finishes the current page: linePartIndex jumps to linesPerPage while pageIndex
        // stays put; only a second fire turns the page.
        key(Emulator.FIRE); // the page is shown whole
        assertEquals(Emulator.get(story, "linesPerPage"), Emulator.get(story, "linePartIndex"));
        assertEquals(page, ((Integer) Emulator.get(story, "pageIndex")).intValue());
        key(Emulator.FIRE); // the next page
        assertEquals(page + 1, ((Integer) Emulator.get(story, "pageIndex")).intValue());
        key(Emulator.RIGHT_SOFT);
        settle();
        assertNull(Emulator.get(title, "storyPanel"));
        assertNull(Emulator.get(Emulator.screen, "pausedScene"));
        assertEquals((byte) 2, Emulator.get(title, "state"));
    }

    // ---- job 5

    @Test
    public void c5_creditsAreTypedLetterByLetterAndSkippedWithFire() throws Exception {
        Object title = menu();
        choose(5);
        // Counts white pixels as a measure of text drawn so far; a rising count across two samples
        // shows the credits being typed over time.
        Emulator.waitFor(() -> lit() > 0);
        int early = lit();
        Emulator.waitFor(() -> lit() > early);
        int later = lit();
        // A held fire completes the typing, so the count grows again within the next 100 ms.
        hold(Emulator.FIRE);
        Thread.sleep(100);
        assertTrue(lit() > later);
        // Holds fire until the screen's leftSoftKey is 0, capped at ten holds so that a stuck
        // screen fails the assertion below instead of hanging.
        for (int i = 0; i < 10 && ((Byte) Emulator.get(Emulator.screen, "leftSoftKey")).byteValue() != 0; i++) {
            hold(Emulator.FIRE);
        }
        assertEquals((byte) 0, Emulator.get(Emulator.screen, "leftSoftKey"));
        assertEquals((byte) 2, Emulator.get(title, "state"));
        int row = ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue();
        key(Emulator.DOWN);
        // The modulo covers the wrap from the last of the eight rows back to row 0.
        assertEquals((row + 1) % 8, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
    }

    // ---- job 6

    @Test
    public void c6_accountFormStoresFilledFieldsAndShowsThemAgain() throws Exception {
        Object title = menu();
        choose(6);
        Form form = awaitForm();
        TextField id = (TextField) Emulator.get(title, "accountIdField");
        TextField password = (TextField) Emulator.get(title, "passwordField");
        assertEquals("", id.getString());
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
        id.setString("player1");
        // With the password still empty, ok leaves the form on display and stores nothing.
        command(form, (Command) Emulator.get(title, "okCommand")); // password empty
        assertSame(form, current());
        // The surrounding spaces are trimmed before storing, since record 6 holds "pw9".
        password.setString(" pw9 ");
        command(form, (Command) Emulator.get(title, "okCommand"));
        assertSame(Emulator.screen, current());
        // The id goes to record 5 and the password to record 6 of the "live" store, as UTF-8.
        assertEquals("player1", new String(record("live", 5), "UTF-8"));
        assertEquals("pw9", new String(record("live", 6), "UTF-8"));
        // Reopening the form shows both fields refilled from those records.
        choose(6);
        form = awaitForm();
        assertEquals("player1", ((TextField) Emulator.get(title, "accountIdField")).getString());
        assertEquals("pw9", ((TextField) Emulator.get(title, "passwordField")).getString());
        command(form, (Command) Emulator.get(title, "cancelCommand"));
        assertSame(Emulator.screen, current());
    }

    // ---- job 7

    @Test
    public void c7_otherAdScreenRightSoftKeyReturnsToMenu() throws Exception {
        Object title = menu();
        choose(7);
        // The menu holds state 126 while this ad shows; right soft returns it to 2 and drops the
        // image.
        assertEquals((byte) 126, Emulator.get(title, "state"));
        key(Emulator.RIGHT_SOFT);
        assertEquals((byte) 2, Emulator.get(title, "state"));
        assertNull(Emulator.get(title, "adImage"));
    }

    // ---- pause and resume

    @Test
    public void c8_pauseAndResumeReachTheStateAndPlayGoesOn() throws Exception {
        Object title = menu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        int row = ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue();
        // Calls pauseApp straight through the MIDlet access, as the emulator does when the app is
        // interrupted.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // While mode is -1, the down key leaves the row unchanged; after startApp, mode 1 lets the
        // same key move it again.
        assertEquals((byte) -1, Emulator.get(Emulator.screen, "mode"));
        assertEquals(Boolean.TRUE, Emulator.get(title, "soundPaused"));
        key(Emulator.DOWN);
        assertEquals(row, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals((byte) 1, Emulator.get(Emulator.screen, "mode"));
        assertEquals(Boolean.FALSE, Emulator.get(title, "soundPaused"));
        assertSame(title, Emulator.state());
        key(Emulator.DOWN);
        assertEquals((row + 1) % 8, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
    }

    // ---- job 4 and the exit dialog

    @Test
    public void d4_exitAdScreenDialogCancelsBackAndRightSoftKeyQuits() throws Exception {
        Object title = menu();
        choose(4);
        assertEquals((byte) 127, Emulator.get(title, "state"));
        // Left soft opens the confirm dialog as the screen's pausedScene.
        key(Emulator.LEFT_SOFT);
        settle();
        assertNotNull(Emulator.get(Emulator.screen, "pausedScene"));
        // The first right soft cancels the dialog and leaves the exit ad in state 127; the second
        // right soft quits the MIDlet.
        key(Emulator.RIGHT_SOFT);
        settle();
        assertNull(Emulator.get(title, "confirmDialog"));
        assertEquals((byte) 127, Emulator.get(title, "state"));
        key(Emulator.RIGHT_SOFT);
        awaitQuit();
    }

    /** MicroEmulator answers platformRequest only with an info message; nothing is fetched. */
    @Test
    public void e4_exitDialogConfirmRequestsSiteAndQuits() throws Exception {
        menu();
        choose(7);
        // Job 7's ad screen leads to the same dialog, where left soft opens it and a second left
        // soft confirms.
        key(Emulator.LEFT_SOFT);
        settle();
        key(Emulator.LEFT_SOFT);
        awaitQuit();
        // The request message can be logged after the MIDlet has gone, so this polls for up to
        // about two seconds (40 × 50 ms) before asserting.
        for (int i = 0; i < 40 && !logged("http://www.game-studio.example/wap/xy/?gameCode=0A08"); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged("MIDlet requests that the device handle the following URL: "
                + "http://www.game-studio.example/wap/xy/?gameCode=0A08"));
    }

    // ---- helpers

    /** The title menu of a running GameMIDlet with no scene open, restarting when there is none. */
    private static Object menu() throws Exception {
        // Reuse needs the game canvas on display, a TitleMenu in state 2 and no scene open;
        // anything else restarts.
        if (Emulator.screen != null && current() == Emulator.screen) {
            Object s = Emulator.state();
            if (s != null && s.getClass().getName().equals("unnamed.TitleMenu")
                    && ((Byte) Emulator.get(s, "state")).byteValue() == 2
                    && Emulator.get(Emulator.screen, "pausedScene") == null
                    && Emulator.get(Emulator.screen, "activeScene") == null) {
                return s;
            }
        }
        return restart(false);
    }

    /** Starts GameMIDlet again (the first time, the emulator), optionally on empty record stores. */
    private static Object restart(boolean clearStores) throws Exception {
        // The first call installs the log appender before the emulator starts, so start-up
        // messages are captured as well.
        if (Emulator.screen == null) {
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    synchronized (log) {
                        log.add(event.getMessage());
                    }
                }
            });
            Emulator.start();
        } else {
            if (clearStores) {
                RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
                String[] names = rms.listRecordStores();
                // listRecordStores may return null when there are none, hence the guard.
                for (int i = 0; names != null && i < names.length; i++) {
                    rms.deleteRecordStore(names[i]);
                }
            }
            Emulator.restart();
        }
        // The menu first appears in state 1; one fire brings it to state 2, where rows can be
        // picked.
        Object title = Emulator.await("TitleMenu", 15000);
        key(Emulator.FIRE);
        assertEquals((byte) 2, Emulator.get(title, "state"));
        return title;
    }

    /** Moves the menu to the row of an action code and picks it with fire. */
    private static Object choose(int code) throws Exception {
        Object title = Emulator.state();
        byte[] order = (byte[]) Emulator.get(title, "optionOrder");
        int row = 0;
        // Row r's action code sits at optionOrder[r + 1]; the code passed in must be present,
        // because the search has no upper bound.
        while (order[row + 1] != code) {
            row++;
        }
        // Steps downward modulo 8. For row 6 with row 1 selected, (6 - 1 + 8) % 8 = 5, which is
        // more than 4, so the cursor goes up 8 - 5 = 3 times: 1, 0, 7, 6.
        int steps = (row - ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue() + 8) % 8;
        // Exactly one of these two loops runs: down for 0 to 4 steps, up for 5 to 7.
        for (int i = 0; i < steps && steps <= 4; i++) {
            key(Emulator.DOWN);
        }
        for (int i = steps; i < 8 && steps > 4; i++) {
            key(Emulator.UP);
        }
        assertEquals(row, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
        key(Emulator.FIRE);
        return title;
    }

    /** A press held long enough for typeText's 60 ms ticks to see it. */
    private static void hold(int code) throws Exception {
        Emulator.keypadPress(code, 200);
        // The extra wait lets the game act on the held key before the caller checks again.
        Thread.sleep(100);
    }

    /** White pixels in the canvas's off-screen buffer. */
    private static int lit() throws Exception {
        // offscreenBuffer is private to MIDP's GameCanvas, so reflection reads what the game drew
        // before it was flushed.
        Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image image = (Image) f.get(Emulator.screen);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, so only RGB pure white is counted.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    private static Form awaitForm() throws Exception {
        // Waits up to about three seconds (100 × 30 ms); the cast then throws if something other
        // than a Form is showing.
        for (int i = 0; i < 100 && !(current() instanceof Form); i++) {
            Thread.sleep(30);
        }
        return (Form) current();
    }

    /** Hands a form command to the MIDlet the way the emulator does for a soft key. */
    private static void command(Form form, Command command) throws Exception {
        // Goes through the display access so that the MIDlet's own CommandListener receives the
        // command.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(command, form);
        // Gives the listener time to switch displays or write records before the test asserts.
        Thread.sleep(100);
    }

    private static void awaitQuit() throws Exception {
        // Waits up to about three seconds for the current MIDlet to change from GameMIDlet, which
        // shows that the game quit.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet"); i++) {
            Thread.sleep(30);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet"));
    }

    private static boolean logged(String text) {
        synchronized (log) {
            for (String s : log) {
                // A substring match, because the emulator wraps the URL in a longer message.
                if (s != null && s.indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void setRecord(String store, int id, byte[] data) throws Exception {
        // Opened with false, so an absent store is not created; setRecord replaces the existing
        // record with this id, and the finally block closes the store even when that throws.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        try {
            rs.setRecord(id, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
