import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingPromptThenMainMenu() throws Exception {
        BattleCanvas g = GameDriver.start();
        GameDriver.waitFor("the prompt", () -> g.screenState == 0 && g.subState == 4 && g.animStep == 1);
        assertNotNull(g.b1Image);
        assertNotNull(g.titleImage);
        GameDriver.press(-5);
        GameDriver.waitFor("the main menu", () -> g.screenState == 1 && g.subState == 0);
    }
}
