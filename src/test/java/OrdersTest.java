/*
 * Plays the map's orders through the command menus — development, draft, appointment, search,
 * rest, moving and grain trade — then ends the month and checks the report and the changed city
 * and general columns. Each test starts a new game as Liu Bei in city 2 and writes stats directly
 * to reach a known case. The search result depends on the random source, so that test installs a
 * seeded Random first.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class OrdersTest {
    /** Gives the general in the list row an order (cursor starts on row 0). */
    static void pick(int row) throws Exception {
        // Waits for the general list, moves down row times and fires to give the order, then
        // presses -6; the message box that follows is read by the caller.
        BattleCanvas g = GameDriver.game;
        GameDriver.waitFor("the general list", () -> g.subState == 6);
        GameDriver.pressTimes(-2, row);
        GameDriver.press(-5);
        GameDriver.press(-6);
    }

    @Test
    public void developmentOrdersRaiseTheCityAfterTheMonth() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        short farm = g.cityStats[2][0], trade = g.cityStats[2][1], loyalty = g.cityStats[2][3];
        String[] reports = new String[3];
        // Development items 0, 1 and 2 go to list rows 0, 1 and 2, so three different generals
        // each take one job.
        for (int item = 0; item < 3; item++) {
            GameDriver.order(0, item);
            pick(item);
            reports[item] = GameDriver.message();
            GameDriver.toMap();
        }
        assertEquals("任务安排成功", reports[0]);
        // While on its job, the first general's status column reads -50; after the month it reads
        // -2 (checked below). Its column 1 reads 68 after the order.
        assertEquals(-50, g.generalStats[0][14]);
        assertEquals(68, g.generalStats[0][1]);
        // The cursor is moved off city 2 first, so the asserts below show that the month's end
        // puts it back on city 2 with the marker at 9 and 6 past columns 11 and 12.
        GameDriver.pressUntil(-2, () -> g.cursorCity != 2);
        GameDriver.endMonth();
        String report = GameDriver.message();
        assertTrue(report, report.contains(g.cityNames[2] + "-刘备：农业值上升"));
        assertEquals(2, g.cursorCity);
        assertEquals(g.cityStats[2][11] + 9, g.markerX);
        assertEquals(g.cityStats[2][12] + 6, g.markerY);
        assertTrue(g.cityStats[2][0] > farm);
        assertTrue(g.cityStats[2][1] > trade);
        assertTrue(g.cityStats[2][3] > loyalty);
        assertTrue(report, report.contains("农业值上升") && report.contains("商业值上升") && report.contains("民忠上升"));
        assertEquals(-2, g.generalStats[0][14]);
    }

    @Test
    public void draftSpendsGoldAndAssignsTroops() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // With 100 gold, three presses ask for three units but troops[0] stops at 2, and
        // confirming leaves 20 gold: 100 - 2 × 40 = 20, so each unit costs 40.
        g.cityStats[2][9] = 100;
        GameDriver.order(1, 0);
        GameDriver.waitFor("the draft", () -> g.menuMode == 10);
        GameDriver.pressTimes(-3, 3);
        assertEquals(2, g.troops[0]);
        GameDriver.press(-6);
        assertEquals(20, g.cityStats[2][9]);
        GameDriver.waitFor("the general list", () -> g.draftStep == 1);
        GameDriver.press(-5);
        GameDriver.waitFor("the assignment", () -> g.draftStep == 2);
        // In the assignment step the same key moves units from the pool to the general's column 8,
        // so the pool drops from 2 to 0 and column 8 rises by 2.
        byte infantry = g.generalStats[0][8];
        GameDriver.pressTimes(-3, 3);
        assertEquals(infantry + 2, g.generalStats[0][8]);
        assertEquals(0, g.troops[0]);
        GameDriver.press(-6);
        GameDriver.press(-6);
        GameDriver.waitFor("the sub-menu", () -> g.menuMode == 3);
    }

    @Test
    public void appointSearchRestAndMove() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // Columns 1 and 2 are set low so that, after the month, the rest order can be seen raising
        // both to 100.
        g.generalStats[2][1] = 40;
        g.generalStats[2][2] = 10;
        GameDriver.order(2, 0);
        pick(0);
        assertEquals("刘备任命为城主", GameDriver.message());
        GameDriver.toMap();
        GameDriver.order(2, 1);
        pick(1);
        GameDriver.message();
        GameDriver.toMap();
        GameDriver.order(2, 2);
        pick(2);
        assertEquals("张飞将进行修养", GameDriver.message());
        GameDriver.toMap();
        // A fixed seed makes the month's search result repeatable.
        g.random = new Random(1);
        GameDriver.endMonth();
        String report = GameDriver.message();
        assertTrue(report, report.contains("找到诸葛亮"));
        assertEquals(-2, g.generalStats[3][14]);
        assertEquals(100, g.generalStats[2][1]);
        assertEquals(100, g.generalStats[2][2]);

        // Column 4 holds a city's owner; giving city 1 to faction 1, the player, makes it a target
        // the move order accepts.
        g.cityStats[1][4] = 1;
        GameDriver.order(2, 3);
        GameDriver.waitFor("the target choice", () -> g.menuMode == 23);
        GameDriver.pressUntil(-3, () -> g.cursorCity == 1);
        GameDriver.press(-5);
        pick(3);
        assertEquals("移动成功", GameDriver.message());
        assertEquals(1, g.generalStats[3][13]);
        assertEquals(-27, g.generalStats[3][14]);
    }

    @Test
    public void buyAndSellGrainUpToTheLimit() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // With 250 gold and 100 grain, the buy stops at 2 units of 120 gold for 100 grain each
        // (250 - 240 = 10 gold, 100 + 200 = 300 grain), and the third press shows the shortage
        // message.
        g.cityStats[2][9] = 250;
        g.cityStats[2][10] = 100;
        GameDriver.order(3, 0);
        GameDriver.waitFor("the trade", () -> g.menuMode == 30);
        GameDriver.pressTimes(-1, 3);
        assertEquals(2, g.tradeAmount);
        assertEquals("金币不足，不能增加", GameDriver.message());
        GameDriver.press(-5);
        assertEquals(10, g.cityStats[2][9]);
        assertEquals(300, g.cityStats[2][10]);
        assertEquals("交易成功", GameDriver.message());
        GameDriver.waitFor("the sub-menu", () -> g.menuMode == 3 && g.subStep == 0);
        // Down selects the second trade item; selling all 300 grain as 3 units gives 240 gold (10
        // + 240 = 250), and the fourth press shows the shortage message.
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("the trade", () -> g.menuMode == 31);
        GameDriver.pressTimes(-1, 4);
        assertEquals(3, g.tradeAmount);
        assertEquals("粮食不足，不能增加", GameDriver.message());
        GameDriver.press(-5);
        assertEquals(250, g.cityStats[2][9]);
        assertEquals(0, g.cityStats[2][10]);
    }

    @Test
    public void monthEndPaysIncomeEveryThirdMonthAndTheAiGrows() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        // Sums columns 0, 1 and 3 over the cities of faction 2, so the same sum after the month
        // shows whether the AI's cities grew.
        int ai = 0;
        for (int c = 1; c < 26; c++) {
            if (g.cityStats[c][4] == 2) {
                ai += g.cityStats[c][0] + g.cityStats[c][1] + g.cityStats[c][3];
            }
        }
        GameDriver.endMonth();
        // City 2 starts with 310 gold and 310 grain; the month from turn 2 to 3 adds 22 to each.
        assertEquals(310 + 22, g.cityStats[2][9]);
        assertEquals(310 + 22, g.cityStats[2][10]);
        int grown = 0;
        for (int c = 1; c < 26; c++) {
            if (g.cityStats[c][4] == 2) {
                grown += g.cityStats[c][0] + g.cityStats[c][1] + g.cityStats[c][3];
            }
        }
        assertTrue(grown > ai);
        GameDriver.message();
        // From turn 4 to 5 no income is paid, so the gold stays at 332.
        g.gameTurn = 4;
        GameDriver.endMonth();
        assertEquals(310 + 22, g.cityStats[2][9]);
    }
}
