/*
 * Checks the new-game path: Liu Bei's start on the map with city 2 selected on turn 2, and that
 * choosing Cao Cao while locked opens the unlock purchase and returns to the hero choice without
 * unlocking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void historyHeroChoiceAndLiuBeiOnTheMap() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        assertEquals(1, g.playerFaction);
        assertEquals(2, g.cursorCity);
        assertEquals(2, g.gameTurn);
        // The map marker's x is 9 more than city 2's column 11.
        assertEquals(g.cityStats[2][11] + 9, g.markerX);
    }

    @Test
    public void lockedCaoCaoOpensTheUnlockPurchase() throws Exception {
        BattleCanvas g = GameDriver.start();
        GameDriver.mainMenu();
        // With unlockFlag 0, confirming hero 4 leads to the purchase screen; the -5 press there
        // must leave the flag at 0 when no payment is made.
        g.unlockFlag = 0;
        GameDriver.press(-5);
        GameDriver.waitFor("the history text", () -> g.subState == 10);
        GameDriver.press(-7);
        GameDriver.waitFor("the hero choice", () -> g.subState == 11);
        GameDriver.press(-4);
        assertEquals(4, g.playerFaction);
        GameDriver.press(-5);
        GameDriver.waitFor("the unlock purchase", () -> g.screenState == 4 && g.menuState == 0);
        GameDriver.press(-5);
        assertEquals(0, g.unlockFlag);
        GameDriver.press(-7);
        GameDriver.waitFor("the hero choice", () -> g.screenState == 1 && g.subState == 11);
    }
}
