/*
 * Drives the game through GameDriver.game as a player would, pressing keys and waiting on its
 * state fields, to test attacks, battles, retreats and the game endings. The helpers share that
 * one game: attack() opens the order, picks a target and generals, then fight() or choose()
 * carries on from the formation screen. Each test starts with newGame() and changes fields in the
 * arrays directly to force the case it checks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WarTest {
    /** Orders an attack from city 2 on the neighbour that the key reaches, with the given rows. */
    static void attack(int key, int target, int... rows) throws Exception {
        BattleCanvas g = GameDriver.game;
        GameDriver.order(1, 1);
        GameDriver.waitFor("the target choice", () -> g.menuMode == 11);
        // pressUntil repeats the key until the map cursor reaches the target, so the target must
        // be reachable from the current cursor with that key.
        GameDriver.pressUntil(key, () -> g.cursorCity == target);
        GameDriver.press(-5);
        GameDriver.waitFor("the general list", () -> g.subState == 6);
        // The rows are walked in order, each move counted from the last row chosen, so they must
        // ascend; for rows {1}, the cursor moves down once and that row is chosen, and for rows
        // {0}, none is pressed.
        int at = 0;
        for (int row : rows) {
            GameDriver.pressTimes(-2, row - at);
            GameDriver.press(-5);
            at = row;
        }
        GameDriver.press(-6);
    }

    /**
     * Chooses a tactic menu item as a player does, until the check shows the menu took it. The
     * enemy's effect may start on any frame and take a key; then the player waits for it to end,
     * brings the menu back with fire and chooses again. An effect that wipes out a weak army ends
     * the battle before any choice; then there is nothing to choose.
     */
    static void choose(int item, GameDriver.Check taken) throws Exception {
        BattleCanvas g = GameDriver.game;
        while (true) {
            // Proceeds when the battle has left the tactic state or the menu is idle, with
            // battleAction at -2 and no input pending.
            GameDriver.waitFor("the tactic menu", () -> g.subState != 3 || g.battleAction == -2 && !g.inputPending);
            if (g.subState != 3) {
                return;
            } else if (g.battleBusy == 1) {
                GameDriver.press(-5);
            } else if (g.tacticCursor != item) {
                // Moves the cursor only one step per loop, so each step waits again for an idle
                // menu and any enemy effect that starts is handled first.
                GameDriver.press(g.tacticCursor < item ? -2 : -1);
            } else {
                GameDriver.press(-5);
                if (taken.ok()) {
                    return;
                }
                // A choice that was not taken must still have set an action; the message it raised
                // is read and the loop tries again.
                assertTrue("the menu did not take item " + item, g.battleAction >= 0);
                GameDriver.message();
            }
        }
    }

    /** From the formation screen: sends the first general and charges with the infantry. */
    static void fight() throws Exception {
        BattleCanvas g = GameDriver.game;
        GameDriver.waitFor("the formation", () -> g.screenState == 3 && g.subState == 2);
        GameDriver.press(-5);
        // Item 1 counts as taken once chargeOrders[0] becomes 1.
        choose(1, () -> g.chargeOrders[0] == 1);
        GameDriver.waitFor("the result", () -> g.subState != 3);
    }

    @Test
    public void attackNeedsGrainTakesEmptyCitiesAndFightsOwnedOnes() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // At 150, the attack is refused and nothing is taken from cityStats[2][10].
        g.cityStats[2][10] = 150;
        attack(-3, 1, 0);
        assertEquals("粮食不够发动战争，需要两百单位粮食", GameDriver.message());
        assertEquals(150, g.cityStats[2][10]);
        g.cityStats[2][10] = 310;
        GameDriver.press(-6);
        assertEquals("成功占领西安阳", GameDriver.message());
        assertEquals(1, g.cityStats[1][4]);
        assertEquals(1, g.generalStats[0][13]);
        // The capture takes 200: 310 becomes 110.
        assertEquals(110, g.cityStats[2][10]);
        GameDriver.toMap();
        g.cityStats[2][10] = 310;
        g.cursorCity = 2;
        // City 3 is owned, so the same order starts a battle instead, and the 200 is taken again.
        attack(-4, 3, 0);
        GameDriver.waitFor("the battle", () -> g.screenState == 3);
        assertEquals(110, g.cityStats[2][10]);
    }

    @Test
    public void neighbourAttacksInTheThirdMonthAndTheBattleRuns() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        g.gameTurn = 3;
        GameDriver.endMonth(() -> g.subState == 9);
        assertEquals("翼州进攻我方城市", GameDriver.message());
        GameDriver.press(-5);
        GameDriver.press(-6);
        GameDriver.waitFor("the battle", () -> g.screenState == 3);
        assertEquals(1, g.playerSide);
        fight();
    }

    @Test
    public void chargeWinsTheCitySkillNeedsSpiritWeakArmyRetreats() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        g.generalStats[16][8] = 1;
        g.generalStats[16][9] = g.generalStats[16][10] = 0;
        g.generalStats[1][2] = 0;
        // A full army of twelve, so the enemy's effects (two units each) cannot wipe it out.
        g.generalStats[1][8] = 10;
        attack(-4, 3, 1);
        GameDriver.waitFor("the formation", () -> g.screenState == 3 && g.subState == 2);
        GameDriver.press(-5);
        // Item 4 counts as taken when input is pending and no effect is running; here it is
        // refused with a message.
        choose(4, () -> g.inputPending && g.battleBusy == 0);
        assertEquals("魔法值不足", GameDriver.message());
        choose(1, () -> g.chargeOrders[0] == 1);
        GameDriver.waitFor("the win", () -> g.screenState == 2);
        assertEquals("成功占领幽州", GameDriver.message());
        assertEquals(1, g.cityStats[3][4]);
        assertEquals(3, g.generalStats[1][13]);

        GameDriver.toMap();
        g.cursorCity = 2;
        g.cityStats[2][10] = 310;
        g.generalStats[2][8] = 1;
        g.generalStats[2][9] = g.generalStats[2][10] = 0;
        g.generalStats[2][1] = 100;
        // General 2 is stripped and given a low value, so the charge fails, the army retreats and
        // city 7 stays at 0.
        attack(-2, 7, 1);
        fight();
        GameDriver.waitFor("the retreat", () -> g.screenState == 2);
        assertEquals("兵力不足，我方从翼州撤退", GameDriver.message());
        assertEquals(0, g.cityStats[7][4]);
    }

    @Test
    public void victoryWhenOnlyThePlayerOwnsCitiesDefeatWhenOnlyOthersDo() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // Column 4 is the one a capture sets to 1; here it is cleared for every city but 2 and 3,
        // so taking 3 leaves only the player with cities.
        for (int c = 1; c < 26; c++) {
            if (c != 2 && c != 3) {
                g.cityStats[c][4] = -1;
            }
        }
        g.generalStats[16][8] = g.generalStats[16][9] = g.generalStats[16][10] = 0;
        g.generalStats[1][8] = 10;
        attack(-4, 3, 1);
        fight();
        GameDriver.waitFor("the ending", () -> g.screenState == 2 && g.subState == 10);
        assertEquals(1, g.playerFaction);
        assertEquals("成功占领幽州", GameDriver.message());
        GameDriver.press(-7);
        GameDriver.waitFor("the title", () -> g.screenState == 1 && g.subState == 0);

        GameDriver.newGame();
        g.gameTurn = 3;
        // With generals 0 to 2 zeroed, the neighbour's attack takes city 2, and the ending gives
        // playerFaction 5.
        for (int i = 0; i < 3; i++) {
            g.generalStats[i][8] = g.generalStats[i][9] = g.generalStats[i][10] = 0;
        }
        GameDriver.endMonth(() -> g.subState == 9);
        GameDriver.message();
        GameDriver.press(-5);
        GameDriver.press(-6);
        GameDriver.waitFor("the ending", () -> g.screenState == 2 && g.subState == 10);
        assertEquals(5, g.playerFaction);
        assertEquals(0, g.cityStats[2][4]);
        GameDriver.message();
        GameDriver.press(-7);
        GameDriver.waitFor("the title", () -> g.screenState == 1 && g.subState == 0);
    }
}
