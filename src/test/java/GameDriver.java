import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host, in this JVM, and plays it by keys as a user
 * would: press, let the game's frames handle it, release.
 */
public class GameDriver {
    static BattleCanvas game;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts a fresh MIDlet and stops at its "press any key" prompt. */
    static BattleCanvas launch() throws Exception {
        // The canvas left by an earlier test is kept aside, so the wait ends only on the new
        // launch's own canvas.
        BattleCanvas old = BattleCanvas.instance;
        // With the system class loader, the MIDlet shares classes and statics with this JVM. That
        // is how the tests reach BattleCanvas.instance.
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        waitFor("the canvas", () -> BattleCanvas.instance != null && BattleCanvas.instance != old);
        game = BattleCanvas.instance;
        waitFor("the prompt", () -> game.screenState == 0 && game.subState == 4 && game.animStep == 1);
        return game;
    }

    /** The running game, at its main menu the first time. */
    static BattleCanvas start() throws Exception {
        // A new launch is needed when no game has run yet, or when the game loop has ended and
        // initialized went false (as after the exit test).
        if (game == null || !BattleCanvas.initialized) {
            launch();
            press(-5);
            waitFor("the main menu", () -> game.screenState == 1 && game.subState == 0);
        }
        return game;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Checks are polled every 10 ms for up to 40 s before the wait fails.
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws InterruptedException {
        // One frame is taken as 125 ms of wall time; frames(8) sleeps 1 s. This only sleeps and is
        // not synchronised with the game loop.
        Thread.sleep(125L * n);
    }

    /** Presses a key until a frame has taken it, then releases it. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        // A frame shows it has taken the key by changing keyCode.
        int code = game.keyCode;
        // This waits at most 60 × 10 ms = 600 ms, then releases anyway, so a key nobody takes does
        // not fail here.
        for (int i = 0; i < 60 && game.keyCode == code; i++) {
            Thread.sleep(10);
        }
        game.keyReleased(key);
        frames(1);
    }

    /** Holds a key until the check holds (a map move), then releases it. */
    static void pressUntil(int key, Check check) throws Exception {
        game.keyPressed(key);
        waitFor("key " + key, check);
        game.keyReleased(key);
        frames(1);
    }

    static void pressTimes(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(key);
        }
    }

    /** Reads the pending message box and closes it. */
    static String message() throws Exception {
        frames(1);
        String text = game.messageText;
        // The text is read before closing, because closing the box clears messageText. More than
        // 41 presses of -6 without the box closing fails the test.
        for (int i = 0; game.inputPending; i++) {
            if (i > 40) {
                throw new AssertionError("the message box stays open");
            }
            press(-6);
        }
        return text;
    }

    /** Leaves the game loop with nothing to draw, so a test may call its methods. */
    static BattleCanvas park() throws Exception {
        start();
        // The pending flag is cleared first, so no open message box is left holding input.
        game.inputPending = false;
        game.screenState = 99;
        frames(2);
        return game;
    }

    static void mainMenu() throws Exception {
        park();
        // The state is reset by hand rather than by keys, so this reaches the main menu from any
        // screen. A leftover message is dropped.
        game.messageText = "";
        game.commandIndex = 0;
        game.subState = 0;
        game.screenState = 1;
        frames(2);
    }

    /** New game as Liu Bei, on the map with city 2 selected. */
    static BattleCanvas newGame() throws Exception {
        mainMenu();
        press(-5);
        waitFor("the history text", () -> game.subState == 10);
        press(-7);
        waitFor("the hero choice", () -> game.subState == 11);
        press(-5);
        waitFor("the confirm dialog", () -> game.confirmVisible && game.slideStep == 0);
        press(-5);
        waitFor("the map", () -> game.screenState == 2 && game.subState == 0);
        return game;
    }

    /** Opens an order from the map's command menu, for the selected own city. */
    static void order(int menu, int item) throws Exception {
        press(-5);
        waitFor("the command menu", () -> game.subState == 1 && game.menuMode == 0 && game.subStep == 0);
        // The cursor starts on the first entry, so menu presses move it to entry number menu.
        pressTimes(-2, menu);
        press(-5);
        waitFor("the sub-menu", () -> game.menuMode == 3 && game.subStep == 0);
        pressTimes(-2, item);
        press(-5);
    }

    /** Back from a general list or sub-menu to the map. */
    static void toMap() throws Exception {
        // There is no timeout here; frames(8) gives each step back about 1 s.
        while (game.subState != 0) {
            press(-7);
            frames(8);
        }
    }

    /** Ends the month and waits for the next one to start (or the state the AI turn leads to). */
    static void endMonth(Check until) throws Exception {
        press(-7);
        waitFor("the end-month dialog", () -> game.subState == 7 && game.slideStep == 0);
        press(-5);
        waitFor("the month's end", until);
    }

    static void endMonth() throws Exception {
        // The month is captured before ending, so the check compares against the month that was
        // current.
        short month = game.gameTurn;
        endMonth(() -> game.gameTurn == month + 1 && game.subState == 0);
    }

    /** Keeps the strings that a draw call writes, and draws nothing else. */
    static class Strings extends Graphics {
        /**
         * Strings are kept in draw order, so tests can check them by index.
         */
        List<String> drawn = new ArrayList<String>();

        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(s);
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int c) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void drawImage(Image i, int x, int y, int anchor) {
        }
    }
}
