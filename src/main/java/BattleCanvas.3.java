import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javassist.runtime.DotClass;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends Canvas implements Runnable {
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int FULL_WIDTH;
    public static int FULL_HEIGHT;
    public static boolean running;
    int loopIndex;
    int menuIndex;
    int offset;
    Image splashImage;
    Image iconImage2;
    Image titleImage;
    Image bannerImage;
    Image spareImage;
    Image auxImage;
    int gamestate;
    int gamestate2;
    boolean dialogActive = false;
    int keyCode = 0;
    String aboutText = " ";
    byte[][] battleData = null;
    byte[][] layerData = null;
    byte[][] unitData = null;
    int playerSide = 1;
    short cursorX = 0;
    short cursorY = 0;
    byte currentCity = 0;
    byte stateFlag = 0;
    short[][] cityData = new short[26][13];
    public Image frameImage;
    Image backImage;
    boolean tipEnabled = true;
    int pageIndex = 0;
    int unlockFlag = 0;
    Font font = Font.getFont(64, 1, 8);
    private int tipScrollX = 0;
    boolean showUnlockTip = false;
    long lastFrameTime;
    long sleepTime = 0L;
    int savedKeyCode;
    long splashStartTime;
    byte animStep = 0;
    short[] menuSlideX = {12, 163, 52, 123, 86, 86, 114, 60, 127, 48, 135, 40, 138, 37};
    boolean soundBeforeHide = true;
    int counter = 0;
    public boolean soundOn = true;
    public Player musicPlayer = null;
    byte musicRestart = 0;
    byte menuCursor = 0;
    String[] mainMenuItems = {"新的战争", "读取进度", "游戏帮助", "关于游戏", "声音", "退出游戏"};
    String text;
    byte[][] heroStartCity = {{7, 0}, {2, 0}, {11, 0}, {3, 0}, {14, 0}, {18, 0}};
    byte[] heroCityCount = {2, 1, 3, 1, 1, 3};
    String[] heroNames = {"袁绍", "刘备", "董卓", "刘璋", "曹操", "孙策"};
    short[][] heroPositions = {{31, 68}, {31, 90}, {114, 68}, {31, 123}, {114, 90}, {114, 123}};
    boolean confirmVisible = false;
    byte slideStep = 4;
    byte phase = 0;
    int extraValue;
    short dialogX;
    byte stage = 0;
    byte roundCount = 3;
    byte selection = 0;
    int[] values = new int[3];
    String messageText = "";

    /**
     * Draws a scrolling tip in a filled box. The tip text moves 10 pixels left on each call and is
     * clipped to the region right of the "温馨小提示：" label. When it has scrolled off, both
     * showUnlockTip and tipEnabled are cleared, so callers stop drawing it.
     */
    private void drawMessageBox(Graphics g, String str, int x, int y, int width, int height, int color) {
        // A zero scroll position means a new scroll is starting, so the text begins at the right
        // edge of the box. Because zero is also the reset value, a scroll that lands exactly on
        // zero mid-way starts over from the right.
        if (tipScrollX == 0) {
            tipScrollX = width;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width, height);
        g.setColor(16776960);
        g.drawString("温馨小提示：", x, y + 3, 0);
        // The clip starts at x=85, so the scrolling text can never overwrite the fixed label on
        // the left.
        g.setClip(85, y, SCREEN_WIDTH - 75, height);
        g.setColor(16777215);
        // The scroll position is decremented and used in the same expression. Each call therefore
        // draws the text 10 pixels further left than the call before.
        g.drawString(str, tipScrollX -= 10, y + 3, 0);
        // The tip has scrolled fully past the left edge
        if (tipScrollX < -(font.stringWidth(str) - 75)) {
            showUnlockTip = false;
            tipEnabled = false;
            tipScrollX = 0;
        }
    }

    public void drawStartMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(backImage, 0, 0, 20);
        for (loopIndex = shopMenuItems.length - 1; loopIndex >= 0; loopIndex--) {
            // Even rows use the first value of each menuSlideX pair, less 102, and odd rows use
            // the second. Rows therefore slide in from opposite sides as animStep goes from 0 to
            // 6. menuSlideX holds 7 pairs, so animStep must stay at 6 or below.
            g.drawImage(iconImage2, menuSlideX[(animStep * 2) + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0), ((loopIndex * 29) + 21) - 20, 20);
            this.text = shopMenuItems[loopIndex];
            drawOutlinedText(g, this.text, (menuSlideX[(animStep * 2) + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0)) + 20, ((((loopIndex * 29) + 21) + 6) - 20), 0, 16777215, false, 20);
        }
        // One slide frame is drawn per paint. After the frame at animStep 6, control moves to the
        // static menu in state 6 with the cursor on the first item.
        if (animStep < 6) {
            animStep++;
            return;
        }
        gamestate = 6;
        gamestate2 = 0;
        menuCursor = 0;
        clearCommand();
    }

    public void updateMainMenu(Graphics g) {
        switch (gamestate2) {
            case 0:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(backImage, 0, 0, 20);
                // Seven rows are drawn, so menuCursor wraps between 0 and 6 to match. The menu may
                // only be changed together with these bounds and shopMenuItems.
                for (menuIndex = 0; menuIndex < 7; menuIndex++) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    this.text = shopMenuItems[menuIndex];
                    if (menuCursor == menuIndex) {
                        offset = 9;
                    } else {
                        offset = 0;
                    }
                    // Rows are 29 pixels apart, starting at y=1 (21 - 20). The selected row is
                    // shifted 9 pixels to the left to mark it.
                    g.drawImage(iconImage2, 37 - offset, ((menuIndex * 29) + 21) - 20, 20);
                    drawOutlinedText(g, this.text, (37 - offset) + 20, ((((menuIndex * 29) + 21) + 6) - 20), 0, 16777215, false, 20);
                }
                switch (keyCode) {
                    case -7:
                        gamestate = 2;
                        clearCommand();
                        return;
                    case -6:
                    case 53:
                        // A purchase is only opened when cityData[currentCity][4] equals
                        // playerSide. Otherwise the game returns to state 2 with a message.
                        if (cityData[currentCity][4] == playerSide) {
                            // Sub-states 1 to 7 map one-to-one onto pageIndex 1 to 7 in state 4.
                            gamestate2 = menuCursor + 1;
                        } else {
                            gamestate = 2;
                            showMessage("不再您的城池内！请您选择您的城池后在购买！", -1);
                        }
                        clearCommand();
                        return;
                    case -2:
                        if (menuCursor < 6) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        clearCommand();
                        return;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 6;
                        }
                        clearCommand();
                        return;
                    default:
                        return;
                }
            case 1:
                gamestate = 4;
                pageIndex = 1;
                return;
            case 2:
                gamestate = 4;
                pageIndex = 2;
                return;
            case 3:
                gamestate = 4;
                pageIndex = 3;
                return;
            case 4:
                gamestate = 4;
                pageIndex = 4;
                return;
            case 5:
                gamestate = 4;
                pageIndex = 5;
                return;
            case 6:
                gamestate = 4;
                pageIndex = 6;
                return;
            case 7:
                gamestate = 4;
                pageIndex = 7;
                return;
            default:
                return;
        }
    }

    /**
     * Calendar field 1 is YEAR and field 2 is MONTH. MONTH is zero-based, hence the +1. The method
     * returns true from December 2007 onward.
     */
    public boolean isExpired() {
        Calendar now = Calendar.getInstance();
        int year = now.get(1);
        int month = now.get(2) + 1;
        if (year < 2007) {
            return false;
        }
        if (year == 2007 && month < 12) {
            return false;
        }
        return true;
    }

    /**
     * Stores only unlockFlag, as a single 4-byte int in record 1 of the "sanguo" store. Record 1
     * is overwritten once it exists and created otherwise. Any failure is logged and the previous
     * value stays stored.
     */
    public void saveProgress() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DataOutputStream(baos).writeInt(unlockFlag);
            byte[] buffer = baos.toByteArray();
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            } else {
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            baos.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads back the int written by saveProgress. If the store is empty, or reading fails,
     * unlockFlag keeps its current value.
     */
    public void loadProgress() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("sanguo", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream input = new DataInputStream(bais);
                unlockFlag = input.readInt();
                input.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    protected void paint(Graphics g) {
        // Centres the SCREEN_WIDTH x SCREEN_HEIGHT play area inside the full canvas. For example,
        // 240 full and 176 screen gives an offset of 32. Everything in drawFrame is drawn in
        // play-area coordinates.
        g.translate(FULL_WIDTH - SCREEN_WIDTH >> 1, FULL_HEIGHT - SCREEN_HEIGHT >> 1);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawFrame(g);
        // Undoes the centring so the frame overlay can be drawn at canvas origin. The minus sign
        // binds before the shift, and an arithmetic shift of a negative value rounds down. An odd
        // margin could therefore leave the origin off by one pixel.
        g.translate(-(FULL_WIDTH - SCREEN_WIDTH) >> 1, -(FULL_HEIGHT - SCREEN_HEIGHT) >> 1);
        g.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
        // The frame overlay is not drawn during the two splash screens and the loading screen
        // (state 0, sub-states 0 to 2). It is drawn in all later states.
        if (gamestate != 0 || (gamestate == 0 && gamestate2 > 2)) {
            g.drawImage(frameImage, 0, 0, 0);
        }
    }

    public void run() {
        reset();
        gamestate = 0;
        gamestate2 = 0;
        while (running) {
            try {
                repaint();
                serviceRepaints();
                // Targets about 120 ms per frame. When a frame overruns, the loop still sleeps 20
                // ms so other threads get time.
                sleepTime = 120 - (System.currentTimeMillis() - lastFrameTime);
                if (sleepTime <= 0) {
                    sleepTime = 20;
                }
                Thread.sleep(sleepTime);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }
    }

    private void drawFrame(Graphics g) {
        applyFont(g);
        // While a dialog box is open, the key is held back so the state handler below sees no
        // input. It is restored afterwards for the dialog's own use.
        if (dialogActive) {
            savedKeyCode = keyCode;
            clearCommand();
        }
        // Music is not touched during the intro, so the player is first created once the menus
        // start.
        if (gamestate != 0) {
            updateMusic();
        }
        switch (gamestate) {
            case 0:
                drawIntro(g);
                break;
            case 1:
                handleMenuState(g);
                break;
            case 2:
                runScreenState(g);
                break;
            case 3:
                drawGame(g);
                break;
            case 4:
                paintScreen(g);
                break;
            case 5:
                drawStartMenu(g);
                break;
            case 6:
                updateMainMenu(g);
                break;
            default:
                break;
        }
        if (dialogActive) {
            // 8888 marks that no key is pending
            if (savedKeyCode != 8888) {
                keyCode = savedKeyCode;
            }
            scrollText();
            drawTextBox(g);
            savedKeyCode = 8888;
        }
    }

    private void drawIntro(Graphics g) {
        switch (gamestate2) {
            case 0:
                try {
                    if (animStep == 0) {
                        splashImage = Image.createImage("/net.png");
                        splashStartTime = System.currentTimeMillis();
                        animStep = 1;
                    }
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(16777215);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(splashImage, SCREEN_WIDTH - splashImage.getWidth() >> 1, SCREEN_HEIGHT - splashImage.getHeight() >> 1, 20);
                    // Each splash screen stays up for 1500 ms unless a key arrives sooner.
                    if (1500 - (System.currentTimeMillis() - splashStartTime) > 0 && keyCode == 8888) {
                        return;
                    }
                    gamestate2++;
                    animStep = 0;
                    clearCommand();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                try {
                    if (animStep == 0) {
                        splashImage = Image.createImage("/sp.png");
                        splashStartTime = System.currentTimeMillis();
                        animStep = 1;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(splashImage, SCREEN_WIDTH - splashImage.getWidth() >> 1, SCREEN_HEIGHT - splashImage.getHeight() >> 1, 20);
                    if (1500 - (System.currentTimeMillis() - splashStartTime) > 0 && keyCode == 8888) {
                        return;
                    }
                    gamestate2++;
                    animStep = 0;
                    clearCommand();
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            // The sub-state is advanced before drawing, so the loading text is shown for exactly
            // one frame. The next frame then does the slow image loading while that text stays on
            // screen.
            case 2:
                gamestate2++;
                try {
                    splashImage = null;
                    // Drops the splash image before the large title and menu images are loaded, to
                    // reduce peak memory.
                    System.gc();
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.setColor(16777215);
                    g.drawString("正在载入", SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 10, 1 | 16);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 3:
                gamestate2++;
                try {
                    loadImages();
                    loadTitleImages();
                    animStep = 0;
                    clearCommand();
                    return;
                } catch (Exception e22) {
                    e22.printStackTrace();
                    return;
                }
            case 4:
                g.drawImage(backImage, 0, 0, 20);
                g.drawImage(titleImage, 0, 50, 20);
                // While the transition reports it is still running, the prompt is not drawn. Once
                // it finishes, animStep 1 waits for any key, and animStep 2 moves on.
                if (animStep == 0 && drawTransition(g, true)) {
                    return;
                }
                if (animStep == 0) {
                    animStep = 1;
                    clearCommand();
                }
                if (keyCode != 8888) {
                    animStep = 2;
                }
                g.setColor(16777215);
                // Alternates between 0 and 2 each frame, so the start prompt bobs by 2 pixels.
                offset = (offset + 2) % 4;
                g.drawString("按任意键开始", SCREEN_WIDTH >> 1, offset + 153, 17);
                if (animStep == 2) {
                    gamestate2++;
                    animStep = 0;
                    clearCommand();
                    return;
                }
                return;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(backImage, 0, 0, 20);
                for (loopIndex = mainMenuItems.length - 1; loopIndex >= 0; loopIndex--) {
                    g.drawImage(iconImage2, menuSlideX[(animStep * 2) + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0), ((loopIndex * 29) + 21) - 20, 20);
                    this.text = mainMenuItems[loopIndex];
                    // Row 4 is the sound toggle. Its label shows the current on/off state.
                    if (loopIndex == 4) {
                        this.text = new StringBuffer().append(this.text).append(soundOn ? "已开" : "已关").toString();
                    }
                    drawOutlinedText(g, this.text, (menuSlideX[(animStep * 2) + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0)) + 20, ((((loopIndex * 29) + 21) + 6) - 20), 0, 16777215, false, 20);
                }
                if (animStep < 6) {
                    animStep++;
                    return;
                }
                gamestate = 1;
                gamestate2 = 0;
                menuCursor = 0;
                clearCommand();
                return;
            default:
                return;
        }
    }

    /**
     * Remembers whether sound was on, silences it, and marks the player for recreation once the
     * canvas becomes visible again.
     */
    protected void hideNotify() {
        clearCommand();
        soundBeforeHide = soundOn;
        soundOn = false;
        updateMusic();
        musicRestart = 1;
    }

    /**
     * When drawShadow is true, a four-way outline in shadowColor is drawn; otherwise a single drop
     * shadow offset by (1, 1). Every draw, including the main text, is placed 5 pixels left of x.
     */
    void drawOutlinedText(Graphics g, String str, int x, int y, int color, int shadowColor, boolean drawShadow, int anchor) {
        g.setColor(shadowColor);
        if (drawShadow) {
            g.drawString(str, (1 + x) - 5, y, anchor);
            g.drawString(str, (x - 1) - 5, y, anchor);
            g.drawString(str, x - 5, y + 1, anchor);
            g.drawString(str, x - 5, y - 1, anchor);
        } else {
            g.drawString(str, (1 + x) - 5, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(str, x - 5, y, anchor);
    }

    void updateMusic() {
        // When a restart is requested, the existing player is released so that a fresh one is
        // built below.
        if (musicRestart == 1 && this.musicPlayer != null) {
            try {
                musicRestart = 0;
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer = null;
            } catch (Exception e) {
            }
        }
        if (this.musicPlayer == null) {
            try {
                musicRestart = 0;
                Class objClass;
                if ((Object) this instanceof XMessage) {
                    try {
                        objClass = Class.forName("javax.wireless.messaging.TextMessage");
                    } catch (ClassNotFoundException cne) {
                        throw DotClass.fail(cne);
                    }
                } else if ((Object) this instanceof XConnection) {
                    try {
                        objClass = Class.forName("javax.wireless.messaging.MessageConnection");
                    } catch (ClassNotFoundException cne) {
                        throw DotClass.fail(cne);
                    }
                } else {
                    objClass = getClass();
                }
                this.musicPlayer = Manager.createPlayer(objClass.getResourceAsStream("/0.dat"), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                // A loop count of -1 makes the MIDI repeat indefinitely.
                this.musicPlayer.setLoopCount(-1);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (soundOn) {
            try {
                // Starting or stopping is done only on a state change, so this can safely run
                // every frame. If creating the player failed, musicPlayer is null, and the
                // resulting exception is caught and printed.
                if (this.musicPlayer.getState() != Player.STARTED) {
                    this.musicPlayer.start();
                }
            } catch (Exception e12) {
                e12.printStackTrace();
            }
        } else {
            try {
                if (this.musicPlayer.getState() == Player.STARTED) {
                    this.musicPlayer.stop();
                }
            } catch (Exception e13) {
                e13.printStackTrace();
            }
        }
    }

    private void handleMenuState(Graphics g) {
        switch (gamestate2) {
            case 0:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(backImage, 0, 0, 20);
                // Six rows are drawn, so menuCursor wraps between 0 and 5. Selecting row N leads
                // to sub-state N+1.
                for (menuIndex = 0; menuIndex < 6; menuIndex++) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    this.text = mainMenuItems[menuIndex];
                    if (menuIndex == 4) {
                        this.text = new StringBuffer().append(this.text).append(soundOn ? "已开" : "已关").toString();
                    }
                    if (menuCursor == menuIndex) {
                        offset = 9;
                    } else {
                        offset = 0;
                    }
                    g.drawImage(iconImage2, 37 - offset, ((menuIndex * 29) + 21) - 20, 20);
                    drawOutlinedText(g, this.text, (37 - offset) + 20, ((((menuIndex * 29) + 21) + 6) - 20), 0, 16777215, false, 20);
                }
                switch (keyCode) {
                    case -6:
                    case 53:
                        gamestate2 = menuCursor + 1;
                        clearCommand();
                        return;
                    case -2:
                        if (menuCursor < 5) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        clearCommand();
                        return;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 5;
                        }
                        clearCommand();
                        return;
                    default:
                        return;
                }
            case 1:
                // A new game first shows the intro text in sub-state 10 and then goes to hero
                // selection in sub-state 11.
                gamestate2 = 10;
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                animStep = 0;
                return;
            case 2:
                if (loadGame() == 0) {
                    gamestate2 = 0;
                    return;
                }
                return;
            case 3:
                if (runTextScene(g, helpText, 0) != 0) {
                    gamestate2 = 0;
                    return;
                }
                return;
            case 4:
                if (runTextScene(g, aboutText, 0) != 0) {
                    gamestate2 = 0;
                    return;
                }
                return;
            case 5:
                // Flips the sound setting and forces the player to be rebuilt on the next
                // updateMusic call.
                soundOn = !soundOn;
                musicRestart = 1;
                gamestate2 = 0;
                return;
            case 6:
                running = false;
                return;
            case 10:
                if (runTextScene(g, introText, 1) != 0) {
                    gamestate2 = 11;
                    playerSide = 1;
                    // Starting hero selection at animStep 5 keeps the intro transition out of it.
                    // Only -2 (confirm dialog showing) and 0 carry meaning there.
                    animStep = 5;
                    initCityData();
                    return;
                }
                return;
            case 11:
                // drawCitySelect returns false only after the confirm dialog is accepted. Falling
                // through sets the chosen hero's starting city and puts the map cursor at its
                // coordinates offset by (9, 6).
                if (drawCitySelect(g)) {
                    break;
                }
                currentCity = heroStartCity[playerSide][0];
                cursorX = (short) (cityData[currentCity][11] + 9);
                cursorY = (short) (cityData[currentCity][12] + 6);
                roundCount = 3;
                gamestate = 2;
                gamestate2 = 3;
                battleData = null;
                return;
            default:
                return;
        }
    }

    /**
     * Returns true while selection is still in progress. Only indices 1 and 4 are drawn and
     * reachable with the left/right keys. Index 4 leads to pageIndex 0 in state 4 while unlockFlag
     * is 0.
     */
    boolean drawCitySelect(Graphics g) {
        g.drawImage(backImage, 0, 0, 20);
        g.drawImage(iconImage2, 40, 20, 20);
        drawOutlinedText(g, "选择枭雄", 58, 26, 0, 16777215, false, 20);
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            if (loopIndex == 1 || loopIndex == 4) {
                // Each hero's portrait is the 30-pixel-wide cell at column loopIndex of the banner
                // strip.
                drawImageClipped(g, bannerImage, heroPositions[loopIndex][0], heroPositions[loopIndex][1], 30, 36, heroPositions[loopIndex][0] - (loopIndex * 30), heroPositions[loopIndex][1]);
            }
        }
        drawFlag(g, heroPositions[playerSide][0] + 7, heroPositions[playerSide][1] - 10, true);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawOutlinedText(g, new StringBuffer().append(heroNames[playerSide]).append("  城池").append("X").append(heroCityCount[playerSide]).toString(), 43, 167, 16777215, 0, true, 20);
        if (showUnlockTip) {
            drawMessageBox(g, "开启人物成功,现在可以使用曹操了！", 0, 0, SCREEN_WIDTH, 20, 10529954);
        }
        // With the confirm dialog shown, a result of 0 accepts the choice and 1 cancels back to
        // browsing. -1 keeps the dialog open.
        if (animStep == -2) {
            offset = drawConfirmDialog(g, 80, true);
            switch (offset) {
                case 0:
                    return false;
                case 1:
                    animStep = 0;
                    break;
                default:
                    break;
            }
        }
        if (animStep != -2) {
            switch (keyCode) {
                case -4:
                    if (playerSide == 1) {
                        playerSide = 4;
                        break;
                    }
                    break;
                case -3:
                    if (playerSide == 4) {
                        playerSide = 1;
                        break;
                    }
                    break;
                case 53:
                    if (unlockFlag == 0) {
                        if (playerSide == 4) {
                            gamestate = 4;
                            pageIndex = 0;
                            break;
                        }
                        animStep = -2;
                        confirmVisible = true;
                        break;
                    }
                    animStep = -2;
                    confirmVisible = true;
                    break;
                default:
                    break;
            }
        }
        clearCommand();
        return true;
    }

    /**
     * Builds a panel of any width from the 102-pixel-wide icon image. The left part is taken
     * as-is, a middle stretch is repeated when width exceeds 102, and the image's last 7 pixels
     * close the right edge.
     */
    void drawPanel(Graphics g, int x, int y, int width) {
        drawImageClipped(g, iconImage2, x, y, width, 29, x, y);
        if (width > 102) {
            drawImageClipped(g, iconImage2, x + 94, y, width - 101, 29, x + 95 - 8, y);
        }
        drawImageClipped(g, iconImage2, (x + width) - 7, y, 7, 29, (x + width) - 7 - 95, y);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Returns -1 while hidden, sliding in, or waiting for input. It returns 0 on a confirm key and
     * 1 on -7. Either choice hides the dialog and resets the slide for its next showing.
     */
    byte drawConfirmDialog(Graphics g, int message, boolean isConfirm) {
        if (!confirmVisible) {
            return (byte) -1;
        }
        dialogX = 4;
        int options = SCREEN_HEIGHT - 29;
        // The panel starts 20 pixels below its resting place and rises 5 pixels per frame. Keys
        // are only accepted once it has settled.
        drawPanel(g, dialogX, options + (slideStep * 5), 168);
        g.setColor(16770578);
        drawOutlinedText(g, "确定", dialogX + 16, options + 6 + (slideStep * 5), 0, 16777215, false, 20);
        drawOutlinedText(g, "取消", dialogX + 119, options + 6 + (slideStep * 5), 0, 16777215, false, 20);
        if (slideStep > 0) {
            slideStep--;
        }
        if (isConfirm && slideStep == 0) {
            switch (keyCode) {
                case -7:
                    clearCommand();
                    confirmVisible = false;
                    slideStep = 4;
                    return (byte) 1;
                case -6:
                case 53:
                    clearCommand();
                    confirmVisible = false;
                    slideStep = 4;
                    return (byte) 0;
                default:
                    break;
            }
        }
        clearCommand();
        return (byte) -1;
    }
}
