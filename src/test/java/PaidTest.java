/*
 * Checks paid features against the emulator's SMS connection: an unpaid shop item and a declined
 * year-ten story payment change nothing, while a paid shop item adds 1000 gold and sends exactly
 * one message. Connection.paid is reset after each test so an approved payment does not carry
 * over.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PaidTest {
    @After
    public void unpaid() {
        Connection.paid = false;
    }

    @Test
    public void shopItemChangesNothingUnpaidAndGivesGoldPaid() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // Key 42 opens the shop from the map.
        GameDriver.press(42);
        GameDriver.waitFor("the shop", () -> g.screenState == 6 && g.subState == 0);
        GameDriver.press(-5);
        GameDriver.waitFor("the gold item", () -> g.screenState == 4 && g.menuState == 1);
        GameDriver.press(-6);
        assertEquals(310, g.cityStats[2][9]);
        assertEquals(4, g.screenState);
        GameDriver.press(-7);
        GameDriver.waitFor("the shop", () -> g.screenState == 6);
        // With paid set, the same item gives gold: 310 + 1000 = 1310, and Connection.sent rises by
        // one.
        Connection.paid = true;
        int sent = Connection.sent;
        GameDriver.press(-5);
        GameDriver.waitFor("the gold item", () -> g.screenState == 4);
        GameDriver.press(-6);
        GameDriver.waitFor("the map", () -> g.screenState == 2);
        assertEquals(1310, g.cityStats[2][9]);
        assertEquals(sent + 1, Connection.sent);
    }

    @Test
    public void declinedStoryPaymentAtYearTenEndsTheGame() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // At turn 120 the month's end stops on the story payment (screenState 4, menuState 8)
        // rather than going on to the next month; declining keeps paymentCosts[0] at 0 and the -7
        // press leads to the title.
        g.gameTurn = 120;
        GameDriver.endMonth(() -> g.screenState == 4 && g.menuState == 8);
        GameDriver.press(-6);
        assertEquals(4, g.screenState);
        assertEquals(0, g.paymentCosts[0]);
        GameDriver.press(-7);
        GameDriver.waitFor("the title", () -> g.screenState == 1 && g.subState == 0);
    }
}
