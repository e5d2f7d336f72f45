/*
 * Starts the game in headless MicroEmulator and checks its opening. The splash screen gives way to
 * the title menu, whose state goes from 1 to 2 on fire and whose selected row then moves down by
 * one. It also checks that both music resources parse as single-track MIDI sequences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTitleWhoseMenuOpensAndMoves() throws Exception {
        Emulator.start();
        Emulator.await("SplashScreen", 15000);
        Object title = Emulator.await("TitleMenu", 15000);
        assertEquals((byte) 1, Emulator.get(title, "state"));
        Emulator.press(Emulator.FIRE);
        assertEquals((byte) 2, Emulator.get(title, "state"));
        // The row is read from the TitleMenu type rather than the instance, so the check holds
        // whatever row the menu opened on.
        int before = ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue();
        Emulator.press(Emulator.DOWN);
        assertEquals(before + 1, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
    }

    @Test
    public void bothMusicTracksLoadAsMidiSequences() throws Exception {
        Emulator.start();
        // Tracks 0 and 1 inclusive, both resolved against the class loader that loaded
        // SoundPlayer.
        for (int track = 0; track <= 1; track++) {              // SoundPlayer.play opens "/<id>.mid"
            InputStream stream = Emulator.type("SoundPlayer").getResourceAsStream("/" + track + ".mid");
            assertNotNull("track " + track, stream);
            // what the host's MIDI player reads from the stream once it has a sound line
            assertEquals(1, MidiSystem.getSequence(stream).getTracks().length);
        }
    }
}
