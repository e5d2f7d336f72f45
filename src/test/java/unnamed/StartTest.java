package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTitleWhoseMenuOpensAndMoves() throws Exception {
        Emulator.start().requestState((byte) 0);
        Emulator.await(SplashScreen.class, 15000);
        TitleMenu title = (TitleMenu) Emulator.await(TitleMenu.class, 15000);
        assertEquals((byte) 1, Emulator.get(title, "state"));
        Emulator.press(Emulator.FIRE);
        assertEquals((byte) 2, Emulator.get(title, "state"));
        int before = ((Integer) Emulator.get(TitleMenu.class, "selectedIndex")).intValue();
        Emulator.press(Emulator.DOWN);
        assertEquals(before + 1, ((Integer) Emulator.get(TitleMenu.class, "selectedIndex")).intValue());
    }
}
