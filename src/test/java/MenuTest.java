/*
 * Drives the in-game menu through each of its six entries and checks that a save is restored by a
 * later load, both from that menu and from the main menu's second entry. It also checks that the
 * music player follows the sound setting and the canvas being hidden. The tests share the one
 * running game through GameDriver, so they put soundOn back to true at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /** Opens the in-game menu and picks an entry. */
    static void pause(int entry) throws Exception {
        BattleCanvas g = GameDriver.game;
        // The menu is opened only when it is not already showing, so a call made after returning
        // from help reuses the open menu.
        if (g.subState != 2) {
            GameDriver.press(-6);
            GameDriver.waitFor("the in-game menu", () -> g.subState == 2);
        }
        // The six entries wrap, so (entry - menuCursor + 6) % 6 down presses reach the entry from
        // wherever the cursor was left; for example, cursor 4 and entry 1 give (1 - 4 + 6) % 6 = 3
        // presses.
        GameDriver.pressTimes(-2, (entry - g.menuCursor + 6) % 6);
        GameDriver.press(-5);
    }

    @Test
    public void everyInGameMenuEntry() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        pause(0);
        GameDriver.waitFor("the map", () -> g.subState == 0);
        pause(1);
        assertEquals("\u4fdd\u5b58\u6210\u529f", GameDriver.message());
        pause(2);
        GameDriver.waitFor("the loaded map", () -> g.subState == 0);
        pause(3);
        GameDriver.waitFor("help", () -> g.subState == 5);
        GameDriver.press(-7);
        GameDriver.waitFor("the in-game menu", () -> g.subState == 2);
        // Entry 4 flips the sound setting and leaves the menu open, which is why a -7 press
        // follows to get back to the map.
        boolean sound = g.soundOn;
        pause(4);
        assertEquals(!sound, g.soundOn);
        GameDriver.press(-7);
        GameDriver.waitFor("the map", () -> g.subState == 0);
        pause(5);
        GameDriver.waitFor("the title", () -> g.screenState == 1 && g.subState == 0);
        g.soundOn = true;
    }

    @Test
    public void saveThenLoadInGameAndFromTheMainMenu() throws Exception {
        BattleCanvas g = GameDriver.start();
        try {
            // Removes the save store so that the main menu's load has nothing to read; an
            // exception, such as for a store that does not exist, is ignored.
            RecordStore.deleteRecordStore("sunx_sanguo");
        } catch (Exception e) {
        }
        GameDriver.mainMenu();
        GameDriver.press(-2);
        GameDriver.press(-5);
        assertEquals("\u6ca1\u6709\u8fdb\u5ea6", GameDriver.message());
        assertEquals(1, g.screenState);

        GameDriver.newGame();
        // These values are saved and then changed, so the load must bring back 9, 1234 and 1, not
        // 20, 5 and 2.
        g.gameTurn = 9;
        g.cityStats[2][9] = 1234;
        g.generalStats[1][13] = 1;
        pause(1);
        GameDriver.message();
        g.gameTurn = 20;
        g.cityStats[2][9] = 5;
        g.generalStats[1][13] = 2;
        pause(2);
        GameDriver.waitFor("the loaded map", () -> g.subState == 0);
        assertEquals(9, g.gameTurn);
        assertEquals(1234, g.cityStats[2][9]);
        assertEquals(1, g.generalStats[1][13]);

        pause(5);
        GameDriver.waitFor("the title", () -> g.screenState == 1);
        g.gameTurn = 20;
        // Clearing every city name shows that loading from the title restores names and column 6
        // of city 2 as well as the saved values.
        java.util.Arrays.fill(g.cityNames, null);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("the loaded map", () -> g.screenState == 2 && g.subState == 0);
        assertEquals(9, g.gameTurn);
        assertEquals("并州", g.cityNames[2]);
        assertEquals(7, g.cityStats[2][6]);
    }

    @Test
    public void musicFollowsTheSoundSettingAndHiding() throws Exception {
        BattleCanvas g = GameDriver.start();
        GameDriver.mainMenu();
        g.soundOn = true;
        // The wait allows for the player not existing yet, and for it existing but not yet being
        // STARTED.
        GameDriver.waitFor("the music", () -> g.musicPlayer != null && g.musicPlayer.getState() == Player.STARTED);
        // Four presses down reach the sound entry; the first fire turns sound off and stops the
        // player, and the second turns both back on.
        GameDriver.pressTimes(-2, 4);
        GameDriver.press(-5);
        GameDriver.waitFor("the music to stop", () -> !g.soundOn && g.musicPlayer != null && g.musicPlayer.getState() != Player.STARTED);
        GameDriver.press(-5);
        GameDriver.waitFor("the music", () -> g.soundOn && g.musicPlayer != null && g.musicPlayer.getState() == Player.STARTED);

        Display display = Display.getDisplay(GameMidlet.instance);
        // Making another Displayable current hides the canvas; the game is expected to switch
        // soundOn off and stop the player, then restore both once the canvas is current again.
        display.setCurrent(new Form("call"));
        GameDriver.waitFor("hiding", () -> !g.soundOn);
        assertNotEquals(Player.STARTED, g.musicPlayer.getState());
        display.setCurrent(g);
        GameDriver.waitFor("the music again", () -> g.soundOn && g.musicPlayer != null && g.musicPlayer.getState() == Player.STARTED);
    }
}
