import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Runnable {

    public static int SCREEN_W;
    public static int SCREEN_H;

    int index;
    int subIndex;
    int dist;
    int target;
    int digitIndex;
    int enemyUnitSlot;

    Image mapImage;
    Image flagImage;
    Image buttonImage;
    Image b1Image;
    Image[] frameImages = new Image[2];
    Image bannerImage;
    Image cityMarker;
    Image panelImage;
    Image arrowImage;

    int screenState;
    int subState;
    int keyCode = 0;
    short stepCount = 0;
    byte[][] mapData = (byte[][]) null;
    byte[][] generalData2;
    String[] generalNames2;
    int playerFaction = 1;
    short cityIndexShort = 0;
    short armyShort = 0;
    byte selectedCity2 = 0;
    byte selectedCity = 0;
    byte mode = 0;
    byte flagState = 0;
    short gameTurn;

    short[][] cityStats = new short[26][13];
    String[] cityNames = new String[26];

    int spareInt = 0;

    public boolean musicOn = true;

    byte menuCount = 0;
    byte commandIndex = 0;
    String currentText;
    int timer = 0;
    byte subState2 = 0;
    byte activeFaction = 0;
    byte pageIndex = 0;
    byte moveCount = 0;
    byte buildingType = 0;
    byte[] pendingOrders = new byte[5];
    String[] statNames = {"农业", "商业", "人口", "民忠", "武将", "士兵"};
    byte actionCounter = 0;
    byte subCursor = 0;
    byte actionTimer = 0;
    int counter = 0;
    int auxValue;

    short routeIndex = 0; // scrolling offset

    byte actionsLeft = 3;
    byte defenseState = 0;

    short[][] pathRects = {
        {0, 0, 175, 49}, {1, 1, 173, 47}, {2, 2, 171, 45}, {3, 3, 169, 43}, {41, 11, 43, 11}, {40, 32, 59, 11}, {108, 32, 59, 11}
    };
    int[] colorRects = {0, 0xCEA249, 0x31414A, 0x405360, 0x31414A, 0x31414A, 0x31414A};
    byte flagFrame = 0;
    int flagX;
    int flagY;
    byte menuCursor = 0;

    String[] menuItems = {"返回游戏", "保存进度", "读取进度", "游戏帮助", "声音", "回主菜单"};

    byte[] hpValues = new byte[5];
    byte[] mpValues = new byte[5];
    byte[] activeGenerals;
    byte attackerSide = 0;

    byte[][] formationData = {
        {1, 3, 70, 20, 15, 10}, {2, 5, 100, 20, 15, 15}, {1, 3, 40, 80, 80, 4}
    };
    short[][] battleUnits = new short[24][5];

    byte generalCursor = 0;
    byte rightSelectedIndex = 0;
    byte battleBusy = 0;
    byte flag = 0;
    byte battleStep = 0;
    byte[] battleFlags = new byte[3];
    byte battleAction = -1;
    byte skillSide = -1;

    String[] battleMenuItems = {"返回战场", "步兵冲锋", "骑兵冲锋", "弓兵冲锋", "武将技能"};

    int battleMenuIndex = 0;
    int[] amounts = new int[3];
    byte formationIndex = 0;
    int frameCount = 0;
    String statusText = "";

    /**
     * Trade dialog: resource -1 buys grain with gold, 1 sells grain for gold; counter holds the
     * number of 100-grain units.
     */
    void drawTradeDialog(Graphics g, int resource) {
        drawPanel(g, 12, 70, 157, 83, 0x6F0000, 0x360000);
        g.setColor(0);
        g.setColor(0xFFFFFF);
        g.drawString("用上下键选择数量", SCREEN_W >> 1, 81, 17);
        g.drawString(new StringBuffer().append("交易金币 ").append(counter * (resource == -1 ? 120 : 80)).toString(), SCREEN_W >> 1, 102, 17);
        g.drawString(new StringBuffer().append("粮食数量 ").append(counter * 100).toString(), SCREEN_W >> 1, 123, 17);

        switch (keyCode) {
            case -7:
                actionTimer = 3;
                break;
            case 53:
            case -6:
                actionTimer = 3;
                switch (resource) {
                    case -1:
                        // Buying spends 120 gold per unit for 100 grain; these shorts are not
                        // range checked here.
                        cityStats[selectedCity2][9] -= counter * 120;
                        cityStats[selectedCity2][10] += counter * 100;
                        break;
                    case 1:
                        cityStats[selectedCity2][9] += counter * 80;
                        cityStats[selectedCity2][10] -= counter * 100;
                        break;
                }
                appendText("交易成功", -1);
                break;
            case -1:
                switch (resource) {
                    case -1:
                        // The gold check uses the next step's cost, so the count only rises while
                        // the city can pay 120 per unit; for example 300 gold allows at most 2.
                        if ((counter + 1) * 120 <= cityStats[selectedCity2][9]) {
                            counter++;
                        } else {
                            appendText("金币不足，不能增加", -1);
                        }
                        break;
                    case 1:
                        // Grain allows a raise only while the next step's 100 per unit is held;
                        // the price of 80 gold per unit is only shown.
                        if ((counter + 1) * 100 <= cityStats[selectedCity2][10]) {
                            counter++;
                        } else {
                            appendText("粮食不足，不能增加", -1);
                        }
                        break;
                }
                break;
            case -2:
                // The count never drops below 1, so a confirmed trade always moves at least one
                // unit when the count starts at 1.
                if (counter > 1) {
                    counter--;
                }
                break;
        }
        // 8888 matches no handled key, so the same press is not handled again on the next frame.
        keyCode = 8888;
    }

    void drawNumber(Graphics g, int value, int x, int y) {
        digitIndex = 0;
        // A negative value draws a fixed four-glyph marker from offset 96 in the strip, and no
        // digits follow since the loop below only runs for positive values.
        if (value < 0) {
            while (digitIndex < 4) {
                drawImageClipped(g, buttonImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9 - 96, y);
                digitIndex++;
            }
        }
        // Zero needs its own glyph because the digit loop below draws nothing for it.
        if (value == 0) {
            drawImageClipped(g, buttonImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9, y);
        }
        // digits[9] holds the digit count, lowest digit first
        byte[] digits = new byte[10];
        while (value > 0) {
            digits[digits[9]] = (byte) (value % 10);
            value /= 10;
            digits[9]++;
        }
        digitIndex = 0;
        while (digits[9] > 0) {
            digits[9]--;
            // Digits come out highest first because the count is decremented before indexing; each
            // glyph is 8 pixels wide in the strip, spaced 9 apart.
            drawImageClipped(g, buttonImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9 - digits[digits[9]] * 8, y);
            digitIndex++;
        }
    }

    void drawMap(Graphics g) {
        if (SCREEN_W >> 1 < cityIndexShort) {
            // Scroll offset centres the marker horizontally but clamps to the map's 256-pixel
            // width, so the view never runs past either edge.
            if (cityIndexShort + (SCREEN_W >> 1) < 256) {
                // With SCREEN_W 176 and a marker at x 150, the offset is 150 - 88 = 62.
                routeIndex = (short) (cityIndexShort - (SCREEN_W >> 1));
            } else {
                // Near the right edge the offset pins to 256 - SCREEN_W, 80 on a 176-wide screen,
                // so the map's right border sits on the screen edge.
                routeIndex = (short) (256 - SCREEN_W);
            }
        } else {
            routeIndex = 0;
        }
        drawCities(g);
        drawFlagMarker(g);
        drawCityPanel(g);
    }

    void drawCityPanel(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // draw city info panel box
        g.setColor(0x526C7C);
        g.fillRect(4, 4, 168, 42);
        g.setColor(0x405360);
        g.fillRect(6, 6, 164, 38);
        g.setColor(0x13303E);
        g.fillRect(42, 12, 42, 10);
        g.fillRect(41, 33, 58, 10);
        g.fillRect(109, 33, 58, 10);
        for (index = 0; index < pathRects.length; index++) {
            g.setColor(colorRects[index]);
            g.drawRect(pathRects[index][0], pathRects[index][1], pathRects[index][2], pathRects[index][3]);
        }
        if (actionsLeft != 0) {
            drawOutlinedText(g, cityNames[selectedCity2], 62, 9, 0xFFED76, 0, false, 17);
            if (cityStats[selectedCity2][4] == playerFaction) {
                drawOutlinedText(g, new StringBuffer().append("金  ").append(cityStats[selectedCity2][9]).toString(), 42, 29, 0xD4D6D5, 0, false, 20);
                drawOutlinedText(g, new StringBuffer().append("粮  ").append(cityStats[selectedCity2][10]).toString(), 109, 29, 0xD4D6D5, 0, false, 20);
            } else {
                drawOutlinedText(g, "金  ????", 42, 29, 0xD4D6D5, 0, false, 20);
                drawOutlinedText(g, "粮  ????", 109, 29, 0xD4D6D5, 0, false, 20);
            }
            // The banner strip holds one 30-pixel frame per faction, chosen by the owner in column
            // 4.
            drawImageClipped(g, bannerImage, 7, 7, 30, 36, 7 - 30 * cityStats[selectedCity2][4], 7);
        }
        // actionsLeft 1 and 2 count defenseState down or up over frames; 2 reaches 0 after 8
        // frames and 1 returns to 3 at 0.
        switch (actionsLeft) {
            case 1:
                defenseState--;
                if (defenseState <= 0) {
                    actionsLeft = 3;
                    defenseState = 0;
                }
                break;
            case 2:
                defenseState++;
                if (defenseState >= 8) {
                    actionsLeft = 0;
                    defenseState = 0;
                }
                break;
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(panelImage, 89, 5, 20);
        // The calendar starts in year 189: gameTurn 14 shows year 190, month 3.
        drawOutlinedText(g, new StringBuffer().append(189 + gameTurn / 12).append("年").append(gameTurn % 12 + 1).append("月").toString(), 106, 8, 0xF0FFFD, 0, false, 20);
    }

    void drawCities(Graphics g) {
        g.drawImage(mapImage, -routeIndex, 50, 20);
        for (index = 0; index < 26; index++) {
            if (cityStats[index][4] >= 0) {
                // Owners of -1 or lower are skipped; the marker frame is picked 14 pixels per
                // faction from the strip.
                drawImageClipped(g, cityMarker, cityStats[index][11] - routeIndex + 1, cityStats[index][12] - 4, 14, 9, cityStats[index][11] - cityStats[index][4] * 14 - routeIndex + 1, cityStats[index][12] - 4);
            }
        }
    }

    void drawFlag(Graphics g, int x, int y, boolean animate) {
        drawImageClipped(g, flagImage, x, y, 14, 10, x - flagFrame * 14, y);
        if (animate) {
            // The flag loops through four 14-pixel frames, advancing one per animated draw.
            flagFrame = (byte) ((flagFrame + 1) % 4);
        }
    }

    void drawFlagMarker(Graphics g) {
        flagX = cityIndexShort - routeIndex - 7;
        flagY = armyShort - 14;
        drawFlag(g, flagX, flagY, true);
    }

    void handleInput() {
        if (flagState == 0) {
            // handle keyboard navigation
            switch (keyCode) {
                case -1: // up: move to neighbor city
                    // Columns 5 to 8 hold the up, down, left and right neighbour; 0 or negative
                    // means none, so city 0 can never be reached this way.
                    target = cityStats[selectedCity2][5];
                    if (target > 0) {
                        // Cursor coordinates are kept offset from the city's map point by 9 and 6
                        // so the flag marker lands over it.
                        cityIndexShort = (short) (cityStats[target][11] + 9);
                        armyShort = (short) (cityStats[target][12] + 6);
                        selectedCity2 = (byte) target;
                    }
                    break;
                case -2: // down: move to neighbor city
                    target = cityStats[selectedCity2][6];
                    if (target > 0) {
                        cityIndexShort = (short) (cityStats[target][11] + 9);
                        armyShort = (short) (cityStats[target][12] + 6);
                        selectedCity2 = (byte) target;
                    }
                    break;
                case -3: // left: move to neighbor city
                    target = cityStats[selectedCity2][7];
                    if (target > 0) {
                        cityIndexShort = (short) (cityStats[target][11] + 9);
                        armyShort = (short) (cityStats[target][12] + 6);
                        selectedCity2 = (byte) target;
                    }
                    break;
                case -4: // right key
                    target = cityStats[selectedCity2][8];
                    if (target > 0) {
                        cityIndexShort = (short) (cityStats[target][11] + 9);
                        armyShort = (short) (cityStats[target][12] + 6);
                        selectedCity2 = (byte) target;
                    }
                    break;
                case -7: // cancel
                    if (subState == 1) {
                        commitCommand();
                        clearCommand();
                    }
                    break;
                case 53: // select
                    clearCommand();
                    // Only a player-owned city opens the command menu, and it is remembered as the
                    // source of the order.
                    if (subState == 0 && cityStats[selectedCity2][4] == playerFaction) {
                        subState = 1; // show command menu
                        actionCounter = 0;
                        actionTimer = 0;
                        subState2 = 5;
                        selectedCity = selectedCity2; // remember current city
                    } else if (subState == 1 && actionTimer > 10) {
                        // targeting a city to perform action
                        index = 0;
                        // Only direct neighbours of the source city can be targeted, checked
                        // through the four neighbour columns.
                        for (subIndex = 0; subIndex < 4; subIndex++) {
                            if (cityStats[selectedCity][5 + subIndex] == selectedCity2) {
                                index = 1;
                                break;
                            }
                        }
                        if (index == 0) {
                            appendText("目标不在可达范围内", -1);
                        } else {
                            switch (actionTimer) {
                                case 23:
                                    // own city only
                                    if (cityStats[selectedCity2][4] != playerFaction) {
                                        appendText("不是己方城池", -1);
                                    } else {
                                        resetSelection();
                                    }
                                    break;
                                case 11:
                                    // attack
                                    if (cityStats[selectedCity2][4] == playerFaction) {
                                        appendText("不能攻打己方城池", -1);
                                    } else {
                                        resetSelection();
                                    }
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Opens order setup: subState 6 with every order slot cleared to -1, which later code reads as
     * empty.
     */
    void resetSelection() {
        subState = 6;
        pageIndex = 0;
        moveCount = 0;
        buildingType = 0;
        for (subIndex = 0; subIndex < 5; subIndex++) {
            pendingOrders[subIndex] = -1;
        }
    }

    void drawMainMenu(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0);
        // The loop bound is 7 but menuItems has 6 entries.
        for (dist = 0; dist < 7; dist++) {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            currentText = menuItems[dist];
            switch (dist) {
                case 4: // music toggle
                    currentText = new StringBuffer().append(currentText).append(musicOn ? "已开" : "已关").toString();
                    break;
            }
            if (menuCursor == dist) {
                target = 9;
            } else {
                target = 0;
            }
            g.drawImage(b1Image, 37 - target, 21 + 29 * dist - 20, 20); // shift left when selected
            drawOutlinedText(g, currentText, 37 - target + 20, 21 + 29 * dist + 6 - 20, 0, 0xFFFFFF, false, 20);
        }
        switch (keyCode) {
            case -1: // up
                // The cursor wraps around the six entries in both directions.
                menuCursor = (byte) (menuCursor == 0 ? 5 : menuCursor - 1);
                break;
            case -2: // down
                menuCursor = (byte) ((menuCursor + 1) % 6);
                break;
            case -7: // cancel
                subState = 0;
                break;
            case 53:
            case -6: // select
                switch (menuCursor) {
                    case 0: // return to game
                        subState = 0;
                        commandIndex = 0;
                        break;
                    case 1: // save
                        saveGame();
                        break;
                    case 2: // load
                        loadGame();
                        break;
                    case 3: // help
                        subState = 5;
                        break;
                    case 4: // toggle sound
                        musicOn = !musicOn;
                        // menuCount is set so the sound change can be acted on elsewhere.
                        menuCount = 1;
                        break;
                    case 5: // back to title
                        screenState = 1;
                        subState = 0;
                        break;
                }
                break;
        }
        clearCommand();
    }

    /**
     * Fills both sides' general lists; hpValues starts as the player's chosen orders and mpValues
     * as the computer city's generals.
     */
    void prepareBattle(byte attacker, byte defender) {
        screenState = 3; // switch to battle
        subState = 0;
        generalCursor = 0;
        rightSelectedIndex = 0;
        attackerSide = 0;
        for (index = 0; index < 5; index++) {
            hpValues[index] = pendingOrders[index];
        }
        // The computer-controlled side is whichever of the two cities the player does not own.
        byte cityIdx = cityStats[attacker][4] == playerFaction ? defender : attacker; // the non-player city
        countCityUnits(cityIdx, 0);
        for (index = 0; index < 6; index++) {
            target = findGeneral(cityIdx, index);
            if (target >= 0) {
                if (index == 5) {
                    break;
                }
                mpValues[index] = (byte) target;
                // A general whose score is 0 gets column 8 set to 1, keeping one troop so it can
                // still be listed.
                if (calcScore(target) == 0) {
                    generalData2[target][8] = 1;
                }
            } else {
                if (index < 5) {
                    mpValues[index] = -1;
                }
                if (cityStats[attacker][4] != playerFaction && digitIndex == index && digitIndex != 0) {
                    mpValues[index - 1] = -1;
                }
            }
        }
        // When the computer attacks, the two lists are swapped so hpValues always holds the
        // attacker and attackerSide records that the player defends.
        activeGenerals = hpValues;
        if (cityStats[attacker][4] != playerFaction) {
            hpValues = mpValues;
            mpValues = activeGenerals;
            // activeGenerals ends up on the player's list in both cases, which the cursor checks
            // use.
            activeGenerals = mpValues;
            attackerSide = 1;
        }
    }

    void drawGame(Graphics g) {
        switch (subState) {
            case 0: // loading text
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                g.setColor(0xFFFFFF);
                g.drawString("正在载入", SCREEN_W >> 1, (SCREEN_H >> 1) - 10, 17);
                subState = 1;
                subState2 = 0;
                break;
            case 1: // animate
                if (subState2 == 0) {
                    loadImages2();
                    subState2++;
                    frameCount = 0;
                }
                drawFormation(g);
                // A balance of -1 sets faction 5 then falls through to the same end screen as 1; 0
                // keeps playing.
                switch (getCityControlBalance()) {
                    case -1:
                        playerFaction = 5;
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                }
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                if (!drawTransition(g, true)) {
                    subState = 2;
                }
                break;
            case 2: // normal
                drawFormation(g);
                switch (getCityControlBalance()) {
                    case -1:
                        playerFaction = 5;
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                    case 0:
                        break;
                }
                break;
            case 3:
                drawBattle(g);
                break;
        }
    }

    void drawFormation(Graphics g) {
        drawMap2(g);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawPanel(g, 0, 34, 85, 146, 0x826E2D, 0x564D15);
        drawPanel(g, SCREEN_W - 85, 34, 85, 146, 0x6F0000, 0x360000);
        drawPanel(g, -7, SCREEN_H - 29, 250, 29, 0x6D6D6D, 0);
        g.setColor(0xFFFFFF);
        g.drawString("请选择出战将领", SCREEN_W >> 1, SCREEN_H - 29 + 6, 17);
        g.setColor(0x6F0000);
        // The highlighted opponent row is on the side opposite the player's cursor, each column 90
        // pixels apart.
        g.fillRect(5 + (1 - attackerSide) * 90, 55 + rightSelectedIndex * 22, 76, 19);
        boolean leftHasGeneral2 = false, rightHasGeneral = false;
        for (index = 0; index < 5; index++) {
            if (index == generalCursor) {
                g.setColor(0x6F0000);
                g.fillRect(5 + attackerSide * 90, 55 + index * 22, 76, 19);
            }
            if (hpValues[index] >= 0) {
                if (calcScore(hpValues[index]) > 0) {
                    g.setColor(0xF1EFC8);
                    leftHasGeneral2 = true;
                } else {
                    g.setColor(0x8E726F);
                }
                g.drawString(generalNames2[hpValues[index]], 11, 56 + index * 22, 20);
            }
            if (mpValues[index] >= 0) {
                if (calcScore(mpValues[index]) > 0) {
                    g.setColor(0xF1EFC8);
                    rightHasGeneral = true;
                } else {
                    g.setColor(0x8E726F);
                }
                g.drawString(generalNames2[mpValues[index]], 99, 56 + index * 22, 20);
            }
        }
        // A side with no usable general ends the battle: no defenders means the city is taken, no
        // attackers means retreat.
        if (attackerSide == 0) {
            if (!rightHasGeneral) {
                for (index = 0; index < generalData2.length; index++) {
                    // Generals of the taken city with column 14 below -1 are reset to -1.
                    if (generalData2[index][13] == selectedCity2 && generalData2[index][14] < -1) {
                        generalData2[index][14] = -1;
                    }
                }
                for (index = 0; index < 5; index++) {
                    if (pendingOrders[index] >= 0) {
                        // The surviving attacking generals are moved into the captured city.
                        generalData2[pendingOrders[index]][13] = selectedCity2;
                    }
                }
                appendText(new StringBuffer().append("成功占领").append(cityNames[selectedCity2]).toString(), -1);
                setCityOwner(playerFaction, selectedCity2);
                commitCommand();
                return;
            }
            if (!leftHasGeneral2) {
                appendText(new StringBuffer().append("兵力不足，我方从").append(cityNames[selectedCity2]).append("撤退").toString(), -1);
                commitCommand();
                return;
            }
        } else if (attackerSide == 1) {
            if (!rightHasGeneral) {
                setCityOwner(activeFaction, selectedCity2);
                for (index = 0; index < generalData2.length; index++) {
                    if (generalData2[index][13] == selectedCity2 && generalData2[index][14] < -1) {
                        generalData2[index][14] = -1;
                    }
                }
                for (index = 0; index < 5; index++) {
                    if (hpValues[index] >= 0) {
                        generalData2[hpValues[index]][13] = selectedCity2;
                    }
                }
                screenState = 2;
                subState = 8;
                return;
            }
            if (!leftHasGeneral2) {
                screenState = 2;
                subState = 8;
                return;
            }
        }
        drawHud(g);
        switch (keyCode) {
            case -1:
                if (generalCursor > 0) {
                    generalCursor--;
                }
                break;
            case -2:
                // The cursor stops at the last filled slot because empty slots hold a negative
                // index.
                if (generalCursor < 4 && activeGenerals[generalCursor + 1] >= 0) {
                    generalCursor++;
                }
                break;
            case 53:
                if (attackerSide == 0) {
                    target = hpValues[generalCursor];
                    digitIndex = mpValues[rightSelectedIndex];
                    // A general with no troops cannot be sent into battle.
                    if (calcScore(target) <= 0) {
                        break;
                    }
                } else {
                    target = hpValues[rightSelectedIndex];
                    digitIndex = mpValues[generalCursor];
                    if (calcScore(digitIndex) <= 0) {
                        break;
                    }
                }
                // left side units fill slots from 0, right side from 12
                dist = 0;
                enemyUnitSlot = 12;
                for (index = 0; index < 24; index++) {
                    battleUnits[index][3] = 0;
                }
                // Unit types are placed from 2 down to 0, each count taken from general columns 8
                // to 10, with health from formationData column 2.
                for (index = 2; index >= 0; index--) {
                    for (subIndex = 0; subIndex < generalData2[target][8 + index]; subIndex++) {
                        battleUnits[dist][0] = (short) index;
                        battleUnits[dist][1] = cityPositions[dist][0];
                        battleUnits[dist][2] = cityPositions[dist][1];
                        battleUnits[dist][3] = formationData[index][2];
                        battleUnits[dist][4] = 0;
                        dist++;
                    }
                    for (subIndex = 0; subIndex < generalData2[digitIndex][8 + index]; subIndex++) {
                        battleUnits[enemyUnitSlot][0] = (short) index;
                        battleUnits[enemyUnitSlot][1] = cityPositions[enemyUnitSlot][0];
                        battleUnits[enemyUnitSlot][2] = cityPositions[enemyUnitSlot][1];
                        battleUnits[enemyUnitSlot][3] = formationData[index][2];
                        battleUnits[enemyUnitSlot][4] = 0;
                        enemyUnitSlot++;
                    }
                }
                battleBusy = 0;
                flag = 0;
                battleStep = 0;
                // -2 marks no skill in progress, so updateUnits runs as soon as battleBusy is set.
                battleAction = -2;
                for (int i = 0; i < 3; i++) {
                    battleFlags[i] = 0;
                }
                subState = 3; // enter battle
                break;
            default:
                break;
        }
        clearCommand();
    }

    void drawBattle(Graphics g) {
        drawMap2(g);
        // Units only move once the player has picked a tactic and no skill is running.
        if (battleBusy == 1 && battleAction < 0) {
            switch (updateUnits()) {
                // Result 0 or 1 names the losing side; that side's next general is brought forward
                // before returning to selection.
                case 0:
                    if (attackerSide == 0) {
                        rightSelectedIndex++;
                    }
                    subState = 2;
                    generalCursor = 0;
                    break;
                case 1:
                    if (attackerSide == 1) {
                        rightSelectedIndex++;
                    }
                    subState = 2;
                    generalCursor = 0;
                    break;
            }
        }
        drawUnits(g, battleMenuIndex);
        drawHud(g);
        if (battleBusy == 0) {
            drawTacticMenu(g);
        }
    }

    void drawTacticMenu(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawPanel(g, 40, 50, 90, 120, 0x6F0000, 0x360000);
        for (index = 0; index < 5; index++) {
            if (index == flag) {
                g.setColor(0x6F0000);
                g.fillRect(45, 55 + index * 20 + 3, 81, 20);
            }
            g.setColor(0xFFFFFF);
            g.drawString(battleMenuItems[index], 52, 60 + index * 20, 20);
        }
        switch (keyCode) {
            case -1:
                if (flag > 0) {
                    flag--;
                }
                break;
            case -2:
                if (flag < 4) {
                    flag++;
                }
                break;
            case 53:
                switch (flag) {
                    case 1:
                    case 2:
                    case 3:
                        // Items 1 to 3 set the charge flag for unit types 0 to 2; item 0 only sets
                        // battleBusy, returning to the field.
                        battleFlags[flag - 1] = 1;
                        break;
                    case 4:
                        formationIndex = activeGenerals[generalCursor];
                        // The skill costs 90 below 50 points of column 2, otherwise 120 minus
                        // column 6.
                        if (generalData2[formationIndex][2] < 50) {
                            target = 90;
                        } else {
                            target = 120;
                            target -= generalData2[formationIndex][6];
                        }
                        // Below 50 the cost of 90 always exceeds the points held, so the skill is
                        // refused at that level.
                        if (generalData2[formationIndex][2] < target) {
                            appendText("魔法值不足", -1);
                            break;
                        }
                        generalData2[formationIndex][2] -= target;
                        // Clamping keeps the points from going negative if the cost exceeded them.
                        if (generalData2[formationIndex][2] < 0) {
                            generalData2[formationIndex][2] = 0;
                        }
                        battleAction = 0;
                        battleBusy = 1;
                        if (attackerSide == 0) {
                            skillSide = 0;
                        } else {
                            skillSide = 1;
                        }
                        break;
                }
                // The skill branch sets battleBusy itself and skips this only when accepted; a
                // refused skill leaves the menu open.
                if (flag < 4) {
                    battleBusy = 1;
                }
        }
        clearCommand();
    }

}
