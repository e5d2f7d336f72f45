package unnamed;

import static org.junit.Assert.assertEquals;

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
        int before = ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue();
        Emulator.press(Emulator.DOWN);
        assertEquals(before + 1, ((Integer) Emulator.get("TitleMenu", "selectedIndex")).intValue());
    }
}
