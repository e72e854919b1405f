import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs its own thread. It holds the city table, the purchase prompts and the
 * confirm/cancel handling for paid unlocks. The constructor publishes the newest instance in the
 * static field.
 */
public class BattleCanvas extends Canvas implements Runnable {
    public static BattleCanvas instance = null;

    public static int screenWidth;
    public static int screenHeight;
    public static int cellCols;
    public static int cellRows;
    public static int mapCursorX;
    public static int mapCursorY;

    public static int bufferWidth;
    public static int bufferHeight;

    public static boolean initialized;
    Image panelImage;

    int screenState; // 游戏场景
    int subState;
    int keyCode = 0;

    short gridWidth = 0;
    byte[][] mapData = (byte[][]) null;
    byte[][] cityOwners = (byte[][]) null;

    short cityIndexShort = 0;
    short armyShort = 0;
    byte selectedCity2 = 0;
    byte mode = 0;
    byte cursorRow = 0;
    byte menuMode = 1;
    byte flagState = 0;
    short gameTurn;

    /**
     * One row per city, 13 stats per row. Row 0 is never filled by initCityData, so city ids run
     * 1..25.
     */
    short[][] cityStats = new short[26][13];
    String[] cityNames = new String[26];

    public Image backImage;

    SmsSender billing = null;
    Image backgroundImage2;
    boolean billingReady = false;

    /**
     * Byte counters. handleMenuAction adds 15 each time, so repeated purchases wrap past 127 into
     * negative values.
     */
    byte[] buyPrices = new byte[3];
    int menuState = 0;
    /**
     * One flag per milestone, set to 1 by menuState 8 when gameTurn / 12 is 10, 20 or 30.
     */
    int[] paymentCosts = {0, 0, 0};
    int paymentIndex = 0;

    String[] purchaseTitles = {"开启人物曹操，", "需要收费3元"};
    String[] purchaseLines = {"游戏时间每过", "10年,会提示需", "要开启之后的", "剧情，收费2元", "此后免费"};
    /**
     * Face 64 is FACE_PROPORTIONAL, style 1 is STYLE_BOLD and size 8 is SIZE_SMALL. Centring uses
     * this font's stringWidth, so it should match the font actually used to draw.
     */
    Font font = Font.getFont(64, 1, 8);

    private int frameCounter = 0;

    boolean busy = false;
    byte animStep = 0;
    int extraCounter = 0;

    byte[] generalLevels = {2, 1, 3, 1, 1, 3};

    boolean battleStarted = false;
    byte extraFlag = 0;
    byte actionTimer = 0;
    byte pendingFlag;

    int[] amounts = new int[3];
    String statusText = "";

    /**
     * Fills cities 1..25 with fixed starting stats and names, then sets gameTurn to 2. Columns
     * 4..8 hold either -1 or another city id, so a table edit must keep those ids inside 1..25.
     * Columns 11 and 12 vary per city and fit within the 176x220 logical screen.
     */
    void initCityData() {
        byte cityId = 1;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = 5;
        cityStats[cityId][7] = -1;
        cityStats[cityId][8] = 2;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 300;
        cityStats[cityId][11] = 99;
        cityStats[cityId][12] = 58;
        cityNames[cityId] = "西安阳";
        cityId = 2;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 1;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = 7;
        cityStats[cityId][7] = 1;
        cityStats[cityId][8] = 3;
        cityStats[cityId][9] = 310;
        cityStats[cityId][10] = 310;
        cityStats[cityId][11] = 138;
        cityStats[cityId][12] = 66;
        cityNames[cityId] = "并州";
        cityId = 3;
        cityStats[cityId][0] = 1484;
        cityStats[cityId][1] = 1836;
        cityStats[cityId][2] = 1896;
        cityStats[cityId][3] = 795;
        cityStats[cityId][4] = 3;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 2;
        cityStats[cityId][8] = 8;
        cityStats[cityId][9] = 34;
        cityStats[cityId][10] = 400;
        cityStats[cityId][11] = 170;
        cityStats[cityId][12] = 56;
        cityNames[cityId] = "幽州";
        cityId = 4;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = 9;
        cityStats[cityId][7] = -1;
        cityStats[cityId][8] = 5;
        cityStats[cityId][9] = 250;
        cityStats[cityId][10] = 250;
        cityStats[cityId][11] = 50;
        cityStats[cityId][12] = 76;
        cityNames[cityId] = "凉州";
        cityId = 5;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 1;
        cityStats[cityId][6] = 9;
        cityStats[cityId][7] = 4;
        cityStats[cityId][8] = 6;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 400;
        cityStats[cityId][11] = 80;
        cityStats[cityId][12] = 92;
        cityNames[cityId] = "安定";
        cityId = 6;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 2;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = 13;
        cityStats[cityId][7] = 5;
        cityStats[cityId][8] = 10;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 350;
        cityStats[cityId][11] = 105;
        cityStats[cityId][12] = 99;
        cityNames[cityId] = "长安";
        cityId = 7;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 0;
        cityStats[cityId][5] = 2;
        cityStats[cityId][6] = 11;
        cityStats[cityId][7] = 10;
        cityStats[cityId][8] = 8;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 450;
        cityStats[cityId][11] = 162;
        cityStats[cityId][12] = 90;
        cityNames[cityId] = "翼州";
        cityId = 8;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 0;
        cityStats[cityId][5] = 3;
        cityStats[cityId][6] = 12;
        cityStats[cityId][7] = 7;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 340;
        cityStats[cityId][10] = 350;
        cityStats[cityId][11] = 200;
        cityStats[cityId][12] = 74;
        cityNames[cityId] = "青州";
        cityId = 9;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 4;
        cityStats[cityId][6] = 13;
        cityStats[cityId][7] = -1;
        cityStats[cityId][8] = 5;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 250;
        cityStats[cityId][11] = 50;
        cityStats[cityId][12] = 101;
        cityNames[cityId] = "西平关";
        cityId = 10;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 2;
        cityStats[cityId][5] = 7;
        cityStats[cityId][6] = 14;
        cityStats[cityId][7] = 6;
        cityStats[cityId][8] = 11;
        cityStats[cityId][9] = 280;
        cityStats[cityId][10] = 150;
        cityStats[cityId][11] = 137;
        cityStats[cityId][12] = 108;
        cityNames[cityId] = "新野";
        cityId = 11;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 2;
        cityStats[cityId][5] = 7;
        cityStats[cityId][6] = 14;
        cityStats[cityId][7] = 10;
        cityStats[cityId][8] = 12;
        cityStats[cityId][9] = 400;
        cityStats[cityId][10] = 400;
        cityStats[cityId][11] = 171;
        cityStats[cityId][12] = 107;
        cityNames[cityId] = "洛阳";
        cityId = 12;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 8;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 11;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 400;
        cityStats[cityId][11] = 201;
        cityStats[cityId][12] = 99;
        cityNames[cityId] = "徐州";
        cityId = 13;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 3;
        cityStats[cityId][5] = 9;
        cityStats[cityId][6] = 16;
        cityStats[cityId][7] = 15;
        cityStats[cityId][8] = 6;
        cityStats[cityId][9] = 350;
        cityStats[cityId][10] = 200;
        cityStats[cityId][11] = 73;
        cityStats[cityId][12] = 115;
        cityNames[cityId] = "汉中";
        cityId = 14;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 4;
        cityStats[cityId][5] = 11;
        cityStats[cityId][6] = 18;
        cityStats[cityId][7] = 10;
        cityStats[cityId][8] = 19;
        cityStats[cityId][9] = 350;
        cityStats[cityId][10] = 300;
        cityStats[cityId][11] = 161;
        cityStats[cityId][12] = 123;
        cityNames[cityId] = "予州";
        cityId = 15;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 3;
        cityStats[cityId][5] = 13;
        cityStats[cityId][6] = 21;
        cityStats[cityId][7] = 20;
        cityStats[cityId][8] = 16;
        cityStats[cityId][9] = 280;
        cityStats[cityId][10] = 250;
        cityStats[cityId][11] = 48;
        cityStats[cityId][12] = 131;
        cityNames[cityId] = "成都";
        cityId = 16;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 3;
        cityStats[cityId][5] = 13;
        cityStats[cityId][6] = 21;
        cityStats[cityId][7] = 15;
        cityStats[cityId][8] = 23;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 290;
        cityStats[cityId][11] = 82;
        cityStats[cityId][12] = 139;
        cityNames[cityId] = "涪陵";
        cityId = 17;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = 24;
        cityStats[cityId][7] = 23;
        cityStats[cityId][8] = 18;
        cityStats[cityId][9] = 360;
        cityStats[cityId][10] = 280;
        cityStats[cityId][11] = 129;
        cityStats[cityId][12] = 137;
        cityNames[cityId] = "荆州";
        cityId = 18;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 5;
        cityStats[cityId][5] = 14;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 17;
        cityStats[cityId][8] = 25;
        cityStats[cityId][9] = 330;
        cityStats[cityId][10] = 380;
        cityStats[cityId][11] = 164;
        cityStats[cityId][12] = 142;
        cityNames[cityId] = "江夏";
        cityId = 19;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 5;
        cityStats[cityId][5] = 14;
        cityStats[cityId][6] = 25;
        cityStats[cityId][7] = 18;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 400;
        cityStats[cityId][10] = 250;
        cityStats[cityId][11] = 189;
        cityStats[cityId][12] = 132;
        cityNames[cityId] = "扬州";
        cityId = 20;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 15;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = -1;
        cityStats[cityId][8] = 21;
        cityStats[cityId][9] = 360;
        cityStats[cityId][10] = 200;
        cityStats[cityId][11] = 9;
        cityStats[cityId][12] = 155;
        cityNames[cityId] = "永昌";
        cityId = 21;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 21;
        cityStats[cityId][5] = 15;
        cityStats[cityId][6] = 22;
        cityStats[cityId][7] = 20;
        cityStats[cityId][8] = 16;
        cityStats[cityId][9] = 380;
        cityStats[cityId][10] = 380;
        cityStats[cityId][11] = 55;
        cityStats[cityId][12] = 154;
        cityNames[cityId] = "云南";
        cityId = 22;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = -1;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 21;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 300;
        cityStats[cityId][10] = 300;
        cityStats[cityId][11] = 95;
        cityStats[cityId][12] = 172;
        cityNames[cityId] = "郁林";
        cityId = 23;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 17;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 16;
        cityStats[cityId][8] = 24;
        cityStats[cityId][9] = 350;
        cityStats[cityId][10] = 260;
        cityStats[cityId][11] = 107;
        cityStats[cityId][12] = 149;
        cityNames[cityId] = "衡阳";
        cityId = 24;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = -1;
        cityStats[cityId][5] = 17;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 23;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 250;
        cityStats[cityId][10] = 280;
        cityStats[cityId][11] = 146;
        cityStats[cityId][12] = 158;
        cityNames[cityId] = "长沙";
        cityId = 25;
        cityStats[cityId][0] = 900;
        cityStats[cityId][1] = 900;
        cityStats[cityId][2] = 1000;
        cityStats[cityId][3] = 500;
        cityStats[cityId][4] = 5;
        cityStats[cityId][5] = 19;
        cityStats[cityId][6] = -1;
        cityStats[cityId][7] = 18;
        cityStats[cityId][8] = -1;
        cityStats[cityId][9] = 290;
        cityStats[cityId][10] = 300;
        cityStats[cityId][11] = 203;
        cityStats[cityId][12] = 148;
        cityNames[cityId] = "建安";
        gameTurn = 2;
    }

    /**
     * Calls loadProgress before the fixed defaults below. Any field loadProgress restores among
     * cityIndexShort, armyShort, mode, cursorRow, menuMode or flagState is overwritten here.
     */
    public BattleCanvas() {
        setFullScreenMode(true);
        loadProgress();
        instance = this;
        initialized = true;
        clearCommand();
        // A missing title image only prints a stack trace, and backgroundImage2 stays null.
        // Drawing code must tolerate that.
        try {
            this.backgroundImage2 = Image.createImage("/imgTitle .png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        cityIndexShort = 3;
        armyShort = 3;
        mode = 0;
        cursorRow = 0;
        menuMode = 1;
        flagState = 0;
        // Layout works on a fixed 176x220 logical screen. The real canvas size goes into
        // bufferWidth/bufferHeight instead.
        screenHeight = 220;
        screenWidth = 176;
        bufferWidth = getWidth();
        bufferHeight = getHeight();
        // 16-pixel cells give 13 rows (220/16) and 11 columns (176/16), with integer division
        // dropping the remainder.
        cellRows = screenHeight / 16;
        cellCols = screenWidth / 16;
        mapCursorX = 5;
        mapCursorY = 7;
        // Failure here is silently ignored, leaving backImage null.
        try {
            this.backImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }

        // The render/update thread starts only after every field above is set, so run() never sees
        // partial state.
        new Thread(this).start();

        setFullScreenMode(true);
    }

    /**
     * Sends the billing message once, and only if no earlier send in this call succeeded. It then
     * applies the reward chosen by menuState. billingReady is always cleared at the end, so each
     * confirm sends a new message.
     */
    public void handleMenuAction() {
        if (!this.billingReady) {
            this.billing = SmsSender.getInstance();

            // Both branches configure identical values, so isExpired() currently changes nothing
            // here.
            if (isExpired()) {
                this.billing.configure("1060000000", "0000000000");
            } else {
                this.billing.configure("1060000000", "0000000000");
            }
            // The reward switch runs only when send() reports success. On failure the state is
            // left untouched apart from clearing billingReady.
            this.billingReady = this.billing.send();
        }

        if (this.billingReady) {
            switch (this.menuState) {
                // State 0 unlocks the character. Progress is saved before the scene switch so the
                // unlock persists. animStep -2 and battleStarted restart the battle scene.
                case 0:
                    this.paymentIndex = 1;
                    saveProgress();
                    this.screenState = 1;
                    this.subState = 11;
                    this.animStep = -2;
                    this.battleStarted = true;
                    this.busy = true;
                    break;
                // States 1..4 add to one column of the selected city's row. selectedCity2 must be
                // a valid row index (0..25) or this throws. Values are shorts, so repeated
                // purchases can overflow past 32767.
                case 1:
                    this.cityStats[this.selectedCity2][9] += 1000;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 2:
                    this.cityStats[this.selectedCity2][1] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 3:
                    this.cityStats[this.selectedCity2][0] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 4:
                    this.cityStats[this.selectedCity2][3] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                // States 5..7 raise one buyPrices entry and arm a pending action with a 12-tick
                // timer on screenState 2, subState 1.
                case 5:
                    this.buyPrices[0] += 15;
                    this.pendingFlag = 1;
                    this.actionTimer = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 6:
                    this.buyPrices[1] += 15;
                    this.pendingFlag = 1;
                    this.actionTimer = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 7:
                    this.buyPrices[2] += 15;
                    this.pendingFlag = 1;
                    this.actionTimer = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.frameCounter = 0;
                    this.busy = true;
                    break;
                // The milestone is keyed to gameTurn / 12. With 12 turns per year, case 10 covers
                // turns 120..131, and turns outside the three windows set no flag but still leave
                // the screen.
                case 8:
                    switch (this.gameTurn / 12) {
                        case 10:
                            this.paymentCosts[0] = 1;
                            break;
                        case 20:
                            this.paymentCosts[1] = 1;
                            break;
                        case 30:
                            this.paymentCosts[2] = 1;
                            break;
                        default:
                            break;
                    }
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                default:
                    break;
            }
        }
        this.billingReady = false;
    }

    /**
     * Draws the purchase overlay for the current menuState and consumes keyCode in the same pass.
     * Input is handled inside painting, so a key takes effect on the next repaint. Key -6 or 53
     * ('5') confirms, and -7 cancels.
     */
    public void paintScreen(Graphics g) {
        switch (this.menuState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Confirm/cancel for states 1..7 runs before the second switch draws their text.
                // The panel starts 40 px above the bottom third. For 220 high that is y = 146-40 =
                // 106, height 73+40 = 113.
                drawPanel(g, 0, (screenHeight / 3) * 2 - 40, screenWidth, screenHeight / 3 + 40, 7274496, 3538944);
                switch (this.keyCode) {
                    case -7:
                        // Cancel from a stat/price purchase goes to screenState 6.
                        this.screenState = 6;
                        this.subState = 0;
                        break;
                    case -6:
                    case 53:
                        handleMenuAction();
                        break;
                    default:
                        break;
                }
                // keyCode is reset after each handled frame so one press triggers one action.
                clearCommand();
                break;
            default:
                break;
        }
        switch (this.menuState) {
            case 0:
                // The panel starts 20 px above the bottom third: y = 126, height 93.
                drawPanel(g, 0, (screenHeight / 3) * 2 - 20, screenWidth, screenHeight / 3 + 20, 7274496, 3538944);
                g.setColor(16777215);
                for (int i = 0; i < this.purchaseTitles.length; i++) {
                    // (screenHeight/3)*4/2 is 146 for 220 high, so lines sit at y = 156, 176.
                    // Anchor 20 is TOP|LEFT, and x centres the text by its measured width.
                    g.drawString(this.purchaseTitles[i], (screenWidth - this.font.stringWidth(this.purchaseTitles[i])) / 2, ((screenHeight / 3) * 4) / 2 + (i * 20) + 10, 20);
                }
                switch (this.keyCode) {
                    case -7:
                        // Declining the unlock returns to the same scene that a successful
                        // purchase opens.
                        this.screenState = 1;
                        this.subState = 11;
                        break;
                    case -6:
                    case 53:
                        handleMenuAction();
                        break;
                    default:
                        break;
                }
                clearCommand();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // menu states 1..7 show the matching text block
                g.setColor(16777215);
                // Row menuState-1 of purchaseInfo belongs to states 1..7. (i - 1) puts the first
                // line 20 px above y = 146.
                for (int i = 0; i < this.purchaseInfo[this.menuState - 1].length; i++) {
                    g.drawString(this.purchaseInfo[this.menuState - 1][i], (screenWidth - this.font.stringWidth(this.purchaseInfo[this.menuState - 1][i])) / 2, ((screenHeight / 3) * 4) / 2 + ((i - 1) * 20), 20);
                }
                break;
            case 8:
                // State 8 covers the whole screen and centres the five lines vertically. For 220
                // high this gives (220-100)/2 + 10 = 70 for the first line.
                drawPanel(g, 0, 0, screenWidth, screenHeight, 7274496, 3538944);
                g.setColor(16777215);
                for (int i = 0; i < this.purchaseLines.length; i++) {
                    g.drawString(this.purchaseLines[i], (screenWidth - this.font.stringWidth(this.purchaseLines[i])) / 2, ((screenHeight - (this.purchaseLines.length * 20)) / 2) + (i * 20) + 10, 20);
                }
                switch (this.keyCode) {
                    // Cancel returns early without clearCommand, so keyCode stays -7 until another
                    // path resets it. The soft-key labels are drawn here as well, because the
                    // return skips the common ones at the bottom.
                    case -7:
                        this.screenState = 2;
                        this.subState = 10;
                        g.setColor(255, 255, 0);
                        g.drawString("确定", 0, screenHeight - 20, 20);
                        g.drawString("取消", screenWidth - 40, screenHeight - 20, 20);
                        return;
                    case -6:
                    case 53:
                        handleMenuAction();
                        clearCommand();
                        break;
                    default:
                        break;
                }
                g.setColor(255, 255, 0);
                g.drawString("确定", 0, screenHeight - 20, 20);
                g.drawString("取消", screenWidth - 40, screenHeight - 20, 20);
                return;
            default:
                break;
        }
        // Soft-key labels drawn for every state except 8, which draws its own. The left one
        // confirms and the right one cancels.
        g.setColor(255, 255, 0);
        g.drawString("确定", 0, screenHeight - 20, 20);
        g.drawString("取消", screenWidth - 40, screenHeight - 20, 20);
    }
}
