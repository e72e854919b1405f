/*
 * Checks map navigation on a new game: arrow keys move the cursor between neighbouring cities, and
 * the city panel shows city 2's gold but only question marks for a neighbour's.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    /**
     * Parks the loop, draws the panel into a Graphics that only collects strings, then sets
     * screenState back to 2 so the map resumes, and returns the collected strings as one list
     * text.
     */
    static String panel(BattleCanvas g) throws Exception {
        GameDriver.park();
        GameDriver.Strings s = new GameDriver.Strings();
        g.drawCityPanel(s);
        g.screenState = 2;
        return s.drawn.toString();
    }

    @Test
    public void arrowsMoveToNeighboursAndThePanelHidesOtherCities() throws Exception {
        BattleCanvas g = GameDriver.newGame();
        assertTrue(panel(g), panel(g).contains("金  310"));
        GameDriver.pressUntil(-2, () -> g.cursorCity != 2);
        assertEquals(g.cityStats[2][6], g.cursorCity);
        assertTrue(panel(g), panel(g).contains("金  ????"));
        GameDriver.pressUntil(-1, () -> g.cursorCity != 7);
        assertEquals(2, g.cursorCity);
        GameDriver.pressUntil(-3, () -> g.cursorCity != 2);
        assertEquals(1, g.cursorCity);
        GameDriver.press(-3);
        assertEquals(1, g.cursorCity);
    }
}
