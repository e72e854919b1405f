import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless host, in this JVM, and plays it by keys.
 */
public class GameDriver {
    static BattleCanvas game;

    static synchronized BattleCanvas start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            waitFor("the canvas", () -> BattleCanvas.instance != null);
            game = BattleCanvas.instance;
        }
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(130L * n);
    }

    /** Presses a key for one frame, then releases it. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }
}
