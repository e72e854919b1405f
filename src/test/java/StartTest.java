/*
 * Checks start-up from launch to the prompt and the main menu, then walks the main menu's help,
 * about, sound and exit entries; exit ends the game loop, so GameDriver.start launches a fresh
 * MIDlet for the next test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingPromptThenMainMenu() throws Exception {
        BattleCanvas g = GameDriver.launch();
        // Both images are expected to be loaded by the time the prompt shows.
        assertNotNull(g.b1Image);
        assertNotNull(g.titleImage);
        GameDriver.press(-5);
        GameDriver.waitFor("the main menu", () -> g.screenState == 1 && g.subState == 0);
    }

    @Test
    public void mainMenuHelpAboutSoundAndExit() throws Exception {
        BattleCanvas g = GameDriver.start();
        GameDriver.mainMenu();
        GameDriver.pressTimes(-2, 2);
        GameDriver.press(-5);
        GameDriver.waitFor("help", () -> g.subState == 3);
        GameDriver.press(-7);
        GameDriver.waitFor("the menu", () -> g.subState == 0);
        // Each single down press from the restored cursor reaches the next entry: about, then
        // sound, then exit.
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("about", () -> g.subState == 4);
        GameDriver.press(-7);
        GameDriver.waitFor("the menu", () -> g.subState == 0);
        boolean sound = g.soundOn;
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("the sound toggle", () -> g.soundOn != sound && g.subState == 0);
        // Exit sits just below sound; the wait sees initialized turn false.
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("the game loop to end", () -> !BattleCanvas.initialized);
        // Sound is put back on because the toggle above may have left it off.
        g.soundOn = true;
    }
}
