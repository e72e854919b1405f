/*
 * Runs a turn-based strategy game on one full-screen canvas. A thread repaints every 120 ms or so,
 * and drawFrame dispatches on screenState to the intro and main menu, the campaign map and its
 * command menus, the battle screens, and the shop and purchase screens. keyPressed stores a code
 * in keyCode, and the active screen reads it on the next paint and resets it with clearKey; an
 * open message box gets the key first. City rows live in cityStats and general rows in
 * generalStats, which loadMap fills. Scratch fields such as index, bestDist and dist are shared,
 * so nested helpers overwrite them. A month end runs one faction per second in map subState 8.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the constructor can start the frame loop in run on its own thread, while
 * paint does all drawing and key handling.
 */
public class BattleCanvas extends Canvas implements Runnable {
    public static BattleCanvas instance = null;           // 游戏画布单例实例
    public static int screenWidth;                         // 屏幕宽度
    public static int screenHeight;                        // 屏幕高度
    public static int cellCols;                            // 地图单元格列数
    public static int cellRows;                            // 地图单元格行数
    public static int mapCursorX;                          // 地图光标X坐标
    public static int mapCursorY;                          // 地图光标Y坐标
    public static int bufferWidth;                         // 缓冲区宽度
    public static int bufferHeight;                        // 缓冲区高度
    /**
     * The run loop repaints while this is true. Choosing the main menu's exit item sets it false,
     * which ends the loop and destroys the MIDlet.
     */
    public static boolean initialized;                     // 初始化标志
    /**
     * index, subIndex, dist, bestDist, digitIndex and enemySlot are shared scratch values.
     * findGeneral overwrites bestDist and dist, countCityUnits leaves its count in digitIndex and
     * its soldier sum in enemySlot, and crc32Step overwrites dist and subIndex. A caller must not
     * expect them to survive a helper call.
     */
    int index;                                             // 通用索引
    int subIndex;                                          // 子索引
    int dist;                                              // 距离计算
    int bestDist;                                          // 最佳距离值
    int digitIndex;                                        // 数字索引
    int enemySlot;                                         // 敌人槽位
    Image splashImage;                                 // 启动画面图片
    Image mapImage;                                        // 地图图片
    Image iconImage;                                       // 图标图片
    Image flagImage;                                       // 旗帜图片
    Image numberImage;                                     // 数字图片
    Image nameImage;                                       // 名称图片
    Image b1Image;                                         // b1图片
    Image b3Image;                                         // b3图片
    Image b2Image;                                         // b2图片
    Image titleImage;                                      // 标题图片
    Image[] bannerImages = new Image[2];                   // 旗帜动画图片数组
    Image headImage;                                       // 势力头像图片
    Image cityMarkImage;                                   // 城池标记图片
    Image generalImage;                                    // 武将图片
    Image panelImage;                                      // 面板图片
    Image soldierImage;                                    // 士兵图片
    Image fieldImage;                                      // 战场图块图片
    Image effectImage;                                     // 技能效果图片
    /**
     * Selects the painter in drawFrame: 0 intro, 1 main menu, 2 map, 3 battle, 4 purchase text, 5
     * shop slide-in, 6 shop menu. subState is the step inside that screen, and each screen gives
     * it its own meaning.
     */
    int screenState;                                       // 屏幕状态
    int subState;                                          // 子状态
    boolean isPaused = false;                              // 暂停标志
    /**
     * True while appendText's message box is open. drawFrame then hides keyCode from the current
     * screen and hands it to the box, and drawMessage sets this false once every page has been
     * shown.
     */
    boolean inputPending = false;                          // 输入等待标志
    /**
     * Last key after keyPressed's remapping, with 8888 meaning none. Most handlers call clearKey
     * after acting, so a press counts once. handleInput leaves direction keys set, so a held arrow
     * repeats each frame until keyReleased clears it.
     */
    int keyCode = 0;                                       // 当前按键码
    int scrollOffset = 0;                                  // 滚动偏移量
    String introText = "游戏简介\n本游戏是以三国历史为背景的模拟策略类游戏，玩家通过内政发展自己的经济，通过战争扩充自己的地盘。\n游戏说明:游戏中每隔3个月各城市增加一次金钱和粮食，增加数量与城市各项指标有关。玩家通过征兵打战占领城池最终消灭所有势力可获得胜利。\n操作说明\n方向按键/\n数字键2/4&/6/8：\n城镇选择/\n控制菜单选项\n左软键：系统菜单\n右软键：\n返回/结束回合\n数字键5：确定\n"; // 游戏简介文本
    String aboutText = " ";                                // 关于游戏文本
    String historyText = "公元189年汉灵帝驾崩，皇室因争夺帝位而生内乱，皇亲国戚与宦官阉党互相倾轧。诸侯割据一方互相攻伐，拉开了空前混乱、奇谋纷呈的三国历史帷幕。后人诗云：天下英雄谁敌手？曹刘！霸王的雄心壮志就此展开。"; // 历史说明
    byte fieldCols = 0;                                    // 战场列数
    byte fieldRows = 0;                                    // 战场行数
    /**
     * Indexed [column][row]. loadTiles fills both tables column by column from run-length data,
     * and drawField reads only fieldTiles.
     */
    byte[][] fieldTiles;                                   // 战场图块
    byte[][] fieldTileExtras;                              // 战场格子附加数据
    short gridWidth = 0;                                   // 网格世界宽度
    short gridHeight = 0;                                  // 地图网格行数
    /**
     * loadMap fills these three tables with the same [column][row] layout. The map screen and
     * loadGame test for mapGrid being null to decide that the map and generals still need loading.
     * A new game sets it to null again so fresh generals are read.
     */
    byte[][] mapGrid = null;                               // 地图网格数据
    byte[][] mapData = null;                               // 地图数据
    byte[][] cityOwners = null;                            // 城池所属势力数据
    byte[] resourceCounts = new byte[5];                   // 各势力资源数量
    short cityCount = 0;                                   // 城池总数
    int tileSheetCols = 8;                                 // 图块表每行格数
    /**
     * One 15-byte row per general, from loadMap. Columns as used: 0 stamina cap, 1 stamina, 2
     * energy, 3..7 the attributes named in generalAttrNames[3..7] (6 is the skill value, 7 is
     * shown divided by 10), 8..10 infantry, cavalry and archer units of 100 soldiers each, 12
     * skill effect set, 13 city id, 14 status. Status -2 is available and -1 unavailable. 0 or
     * more is the month from which a search can find the general. Below -2 is a queued task, the
     * command code minus 50.
     */
    byte[][] generalStats;                                 // 武将数据
    /**
     * Parallel to the generalStats rows; loadMap reads each name as UTF-8.
     */
    String[] generalNames;                                 // 武将名称
    /**
     * Index into factionNames and the other faction arrays. Hero select allows only 1 or 4. A
     * defeat sets it to 5, so endingTexts[5], the defeat text, is shown.
     */
    int playerFaction = 1;                                 // 玩家势力编号
    /**
     * Map-pixel position of the flag cursor. Every jump to a city sets it to the city's stored
     * position plus (9, 6), and drawMap scrolls so it stays in view.
     */
    short markerX = 0;                                     // 地图标记X坐标
    short markerY = 0;                                     // 地图标记Y坐标
    /**
     * City under the map cursor; the city panel, purchases, trades and attack targets all act on
     * it.
     */
    byte cursorCity = 0;                                   // 当前选中城池
    /**
     * Source city of a command, fixed when the command menu opens on a player city.
     * drawCommanderSelect lists the generals of this city.
     */
    byte selectedCity = 0;                                 // 命令出发城池
    /**
     * Marker position saved when a target pick starts; restoreCommandMenu puts it back.
     */
    short savedMarkerX = 0;                                // 保存的标记X坐标
    short savedMarkerY = 0;                                // 保存的标记Y坐标
    byte mode = 0;                                    // 模式
    byte cursorRow = 0;                                    // 光标行
    /**
     * runMapScreen reacts to the soft keys and the star key only while this is 1, the value the
     * constructor sets.
     */
    byte speed = 1;                                        // 速度
    byte maxSpeed = 4;                                     // 最大速度
    /**
     * handleInput moves the cursor and handles select and cancel only while this is 0.
     */
    byte flagState = 0;                                        // 地图输入状态
    /**
     * Months since the start. drawCityPanel adds gameTurn / 12 to a base year and shows month
     * gameTurn % 12 + 1, so the initial 2 shows month 3. Income is paid at month ends where
     * gameTurn % 3 == 2. The purchase gates compare gameTurn / 12 with 10, 20 and 30.
     */
    short gameTurn;                                    // 游戏回合（月）
    /**
     * One row per city id; row 0 is not set up by initCityData. Columns: 0 agriculture, 1
     * commerce, 2 population, 3 loyalty (capped at 2000), 4 owning faction or -1. Columns 5..8
     * hold the neighbor city up, down, left and right, or -1. Then 9 gold, 10 grain, 11 and 12 map
     * x and y. Only columns 0..4, 9 and 10 are saved.
     */
    short[][] cityStats = new short[26][13];               // 城池数值表
    /**
     * The length must stay 26 to match the rows of cityStats.
     */
    String[] cityNames = new String[26];                   // 城池名称
    public Image frameImage;                                // 边框图片
    long lastTime = 0L;                                    // 上次时间
    int frameCount = 0;                                    // 帧计数
    int tickCount = 0;                                     // 时间刻计数
    GameMidlet billing = null;                              // 所属MIDlet
    Image backgroundImage;                                 // 背景图片
    String moreGamesUrl = "http://portal.example/forward.jsp?from=kjavagame&bid=4"; // 更多游戏链接
    /**
     * Set by a successful send in handleMenuAction and reset at its end, so every purchase sends
     * again.
     */
    boolean billingReady = false;                          // 计费成功标志
    /**
     * Counts map frames that show no purchase notice. Each multiple of 300 turns the star-key hint
     * back on, about every 36 s at 120 ms per frame.
     */
    int exitFlag = 0;                                 // 提示计时帧数
    /**
     * Troop units bought per type (infantry, cavalry, archers), 15 per purchase. drawTroopDraft
     * adds them to the pool handed to generals and spends them before drafted troops.
     */
    byte[] prices = new byte[3];                    // 购买的兵力单位
    boolean messageVisible = true;                               // 提示显示标志
    /**
     * Which purchase screenState 4 shows: 0 hero unlock, 1..7 the shop items in shopMenuItems
     * order, 8 the decade gate.
     */
    int menuState = 0;                                  // 购买菜单状态
    /**
     * One flag per gate: index 0 for gameTurn / 12 == 10, 1 for 20, 2 for 30. While a flag is 0,
     * every month of that year ends on the purchase screen. The flags are part of the game save.
     */
    int[] paymentCosts = {0, 0, 0};                      // 剧情付费标志
    /**
     * Becomes 1 after the hero unlock purchase. saveProgress keeps it in its own record store,
     * apart from the game save. While it is 0, choosing faction 4 leads to the purchase screen.
     */
    int unlockFlag = 0;                                // 人物开启标志
    boolean purchaseDone = false;                          // 购买完成标志
    // 开启人物提示文本
    String[] purchaseTitles = {"开启人物曹操，", "需要收费3元"};
    // 开启剧情提示文本
    String[] purchaseLines = {"游戏时间每过", "10年,会提示需",
            "要开启之后的", "剧情，收费2元", "此后免费"};
    // 商店项目名称
    String[] shopMenuItems = {"购买金钱", "购买商业", "购买农业",
            "购买忠诚", "购买步兵", "购买骑兵",
            "购买弓兵"};
    /**
     * This class uses it only to measure string widths for centring and scrolling; the text itself
     * is drawn in the font setDefaultFont sets each frame.
     */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL); // 显示字体
    /**
     * 0 means no scroll is running; drawNotice then starts the text at the box width and moves it
     * left 10 px per call.
     */
    private int frameCounter = 0;                            // 滚动位置
    /**
     * Set by a successful purchase. While it is true, the map, hero select and draft screens draw
     * the matching notice, and drawNotice clears it once the text has scrolled away.
     */
    boolean busy = false;                           // 功能开启提示标志
    // 商店项目说明
    String[][] purchaseInfo = {{"使用此功能", "可以直接获得",
            "1000金币，收费3元"},
            {"购买商业能", "力点150点，", "收费3元"},
            {"购买农业能", "力点150点，", "收费3元"},
            {"购买民众忠", "诚能力150点，", "收费3元"},
            {"直接获得步", "兵1500，", "收费3元"},
            {"直接获得骑", "兵1500，", "收费3元"},
            {"直接获得弓", "兵1500，", "收费3元"}};
    /**
     * Taken after each sleep in run, so the next sleep subtracts only the time spent drawing since
     * then.
     */
    long lastFrameTime;                                        // 上帧时间
    long sleepTime = 0L;                                 // 休眠时间
    boolean timerRunning = false;                          // 计时标志
    int savedKeyCode;                                        // 暂存按键码
    long lastTickMillis;                                         // 上次时间刻
    /**
     * Step counter reused by several screens. The menu slide-ins count 0..6, and the splash
     * screens use it as a loaded flag. The history scene runs it 0..4 through its transitions, and
     * hero select uses -2 while the confirm dialog is up.
     */
    byte animStep = 0;                                     // 动画步骤
    /**
     * Seven pairs, one per animStep 0..6. The first of a pair, minus 102, is the x of even rows;
     * the second is the x of odd rows. Even rows move from -90 to 36 and odd rows from 163 to 37,
     * so both sides meet near the static menu's x of 37.
     */
    short[] menuSlideX = {                               // 菜单X偏移量数组
        12, 163, 52, 123, 86, 86, 114, 60, 127, 48, 135, 40, 138, 37
    };
    /**
     * Holds the sound setting while the canvas is hidden, so showNotify can give it back.
     */
    boolean soundBeforeHide = true;                            // 隐藏前声音开关
    int cursorPos = 0;                                     // 光标位置
    public boolean soundOn = true;                         // 音乐开关（默认开）
    public Player musicPlayer = null;                        // 背景音乐播放器
    /**
     * 1 asks updateMusic to stop and release the current player and build a new one on its next
     * call.
     */
    byte musicRestart = 0;                                    // 音乐重建标志
    /**
     * Row cursor of the main menu (0..5) and of the shop menu (0..6).
     */
    byte commandIndex = 0;                                 // 命令索引
    // 主菜单项数组：新的战争、读取进度、游戏帮助、关于游戏、声音、退出游戏
    String[] mainMenuItems = {"新的战争", "读取进度", "游戏帮助", "关于游戏", "声音", "退出游戏"};
    String currentText;                                    // 当前文本
    // 各势力初始数据
    byte[][] factionStartStats = {{7, 0}, {2, 0}, {11, 0}, {3, 0}, {14, 0}, {18, 0}};
    /**
     * Index i gives the starting city count for the faction named factionNames[i].
     */
    byte[] factionCityCounts = {2, 1, 3, 1, 1, 3};         // 各势力初始城池数
    /**
     * The order is the faction order shared with factionStartStats and factionCityCounts.
     */
    String[] factionNames = {"袁绍", "刘备", "董卓", "刘璋", "曹操", "孙策"}; // 势力名称（6个势力：袁绍、刘备、董卓、刘璋、曹操、孙策）
    /**
     * Portrait positions indexed by faction number. drawHeroSelect draws only entries 1 and 4 and
     * puts the flag over playerFaction's entry.
     */
    short[][] heroPositions = {                            // 枭雄头像位置数组
        {31, 68}, {31, 90}, {114, 68}, {31, 123}, {114, 90}, {114, 123}
    };
    /**
     * drawConfirmDialog draws only while this is true and clears it on either answer.
     */
    boolean confirmVisible = false;                         // 确认框显示标志
    /**
     * The dialog starts 20 px low (4 steps of 5) and rises one step per frame. Keys are read only
     * once it reaches 0, and answering sets it back to 4.
     */
    byte slideStep = 4;                                 // 确认框滑入步数
    /**
     * Page at which text scenes start; runTextScene resets it to 0 on exit.
     */
    int textPage = 0;                                      // 文本起始页
    /**
     * Pixels the text scene has scrolled. Text starts at y 180 - textScroll, and leaving the scene
     * resets this to 0.
     */
    int textScroll = 0;                                    // 文本滚动量
    int timeLimit = 0;                                     // 时间限制
    byte subStep = 0;                                      // 子步骤（滑动步数、载入标志）
    /**
     * Set to -1 for the income step of a month end, then to each faction number in turn. The
     * battle HUD and a city lost on defense read it as the acting computer faction.
     */
    byte activeFaction = 0;                                     // 当前行动势力
    /**
     * The product of three city columns, up to 9999 x 9999 x 2000, exceeds int range, so income is
     * computed in a long before dividing.
     */
    long incomeScratch = 0L;                               // 收入暂存
    // 结局文本数组（5个胜利结局+1个失败结局）
    String[] endingTexts = {
        "恭喜你平定天下！游戏结束\n",
        "恭喜你平定天下！游戏结束\n",
        "恭喜你平定天下！游戏结束\n",
        "恭喜你平定天下！游戏结束\n",
        "恭喜你平定天下！游戏结束\n",
        "在惨烈的战争中，你最终失败了，请不要泄气，再来一次！"
    };
    /**
     * Set when a computer city raids a player city; drawCommanderSelect in state 2 passes both
     * cities to startBattle.
     */
    byte attackerCity;                                     // 攻击方城池
    byte defenderCity;                                     // 防守方城池
    public Random random = new Random();                   // 随机数生成器
    String[] generalAttrNames = {"将领", "体力", "精力", "武力", "智力", "魅力", "将技", "等级", "步兵", "骑兵", "弓兵"}; // 属性名称：将领-弓兵
    /**
     * First of the two attribute columns shown in drawCommanderSelect. It runs 0..8, so columns
     * 1..10 can be displayed.
     */
    byte attrColumn = 0;                                   // 属性列起点
    /**
     * The highlighted general is findGeneral(selectedCity, listOffset + cursor); listOffset
     * scrolls the list and cursor is the visible row 0..3.
     */
    byte listOffset = 0;                                    // 列表偏移
    byte cursor = 0;                                 // 光标行
    /**
     * General ids picked in drawCommanderSelect, with -1 for an empty slot. Single-general
     * commands use only slot 0; attack, move and defense fill up to five slots.
     */
    byte[] playerChoices = new byte[5];                    // 已选武将列表
    /**
     * Task results collected by applyGeneralEffects. The month end adds a heading, shows the text
     * with the new-month message and empties it.
     */
    String monthReport = "";                               // 月报文本
    String[] menuNames = {"开发", "军事", "将领", "商业"}; // 命令分类名称
    // 经济值名称：农业→商业→人口→民忠→武将→士兵
    String[] economyNames = {"农业", "商业", "人口", "民忠", "武将", "士兵"};
    // 各分类菜单项
    String[][] subMenuNames = {
        {"农业", "商业", "救济"},      // 开发菜单
        {"征兵", "出征", "分配"},      // 军事菜单
        {"任命", "搜索", "修养", "移动"},  // 将领菜单
        {"买粮", "卖粮"}               // 商业菜单
    };
    /**
     * Same shape as subMenuNames. Entry [i][j] describes subMenuNames[i][j], so adding an action
     * needs a matching description here.
     */
    String[][] actionDescriptions = {
        {"可增加粮食收入", "可增加金币收入", "可增加民忠"},                          // 开发菜单副标题
        {"征集士兵", "攻打对方城池", "重新分配士兵"},                                // 军事菜单副标题
        {"任命城主", "寻找该城武将", "恢复武将体力和精力", "在己方城池之间移动"},          // 将领菜单副标题
        {"用金币换粮食", "用粮食换金币"}                                           // 商业菜单副标题
    };
    /**
     * Together with subMenuIndex it forms the command code menuIndex * 10 + subMenuIndex: 0
     * agriculture, 1 commerce, 2 relief, 10 draft, 11 attack, 12 distribute, 20 appoint, 21
     * search, 22 rest, 23 move, 30 buy grain, 31 sell grain.
     */
    byte menuIndex = 0;                                // 菜单索引
    byte subMenuIndex = 0;                                  // 子菜单索引
    byte savedMenuIndex = 0;                                   // 保存的菜单索引
    byte savedSubMenuIndex = 0;                                    // 保存的子菜单索引
    /**
     * State of the command menu. 0 is the left tabs, sliding in while subStep > 0; 1 slides out to
     * the map; 2 slides toward the submenu; 3 is the submenu. 10 and 12 are the draft screens, 11
     * and 23 pick an attack or move target, and 30 and 31 are trades.
     */
    byte menuMode = 0;                                  // 菜单模式
    /**
     * Step of the draft: 0 buy troops with gold, 1 pick a general, 2 hand units to that general.
     */
    byte draftStep;                                      // 征兵步骤
    /**
     * Troop units per type chosen this draft. One unit is 100 soldiers and costs 40, 50 or 60 gold
     * for infantry, cavalry or archers.
     */
    byte[] troops = new byte[3];                       // 士兵征集计数
    byte troopCursor;                                   // 兵种光标
    int tradeAmount = 0;                                   // 交易数量（百粮）
    int prevMoveFrom = 0;                                  // 上次移动出发城池
    int moveFrom;                                          // 本次移动出发城池
    int prevMoveTarget = 0;                                // 上次移动目标城池
    int backupState;                                       // 备份状态
    short posX;                                            // 绘制X坐标
    short posY;                                            // 绘制Y坐标
    /**
     * Horizontal map scroll set by drawMap. drawField reuses offsetX and offsetY as its tile
     * cursor and leaves them changed.
     */
    short offsetX = 0;                                     // X偏移量
    short offsetY = 0;                                     // Y偏移量
    int tileCol;                                           // 图块列
    int tileRow;                                         // 图块行
    byte attackState = 0;                                  // 攻击状态
    /**
     * 0 hides the city name, values and portrait in drawCityPanel; entering the map sets 3.
     */
    byte cityPanelState = 3;                               // 城池面板状态
    byte cityPanelStep = 0;                                // 城池面板动画步数
    // 按钮矩形区域数组：{x, y, width, height}（7个按钮）
    short[][] buttonRects = {
        {0, 0, 175, 49}, {1, 1, 173, 47}, {2, 2, 171, 45}, {3, 3, 169, 43},
        {41, 11, 43, 11}, {40, 32, 59, 11}, {108, 32, 59, 11}
    };
    // 按钮颜色数组（RGB值）
    int[] buttonColors = {
        0, 13541961, 3227978, 4215648, 3227978, 3227978, 3227978
    };
    byte flagFrame = 0;                                    // 旗帜帧
    int flagX;                                             // 旗帜X坐标
    int flagY;                                             // 旗帜Y坐标
    byte spawnIndex = 0;                                   // 生成索引
    byte spriteFlip = 0;                                   // 精灵翻转标志
    byte menuCursor = 0;                                   // 菜单光标
    // 游戏内系统菜单项：返回游戏、保存进度、读取进度、游戏帮助、声音、回主菜单
    String[] pauseMenuItems = {"返回游戏", "保存进度", "读取进度",
            "游戏帮助", "声音", "回主菜单"};
    byte[] attackerGenerals = new byte[5];                 // 攻方武将列表
    byte[] defenderGenerals = new byte[5];                 // 守方武将列表
    byte[] playerGenerals;                                 // 玩家方武将列表
    byte playerSide = 0;                                   // 玩家所在侧（0攻方，1守方）
    // 精灵边界数组：{x, y, w, h}
    short[][] spriteBounds = {
        {-42, -57, 12, 20}, {-54, -56, 11, 21}, {-62, 0, 27, 27}, {-90, 0, 27, 28},
        {0, -25, 21, 26}, {-21, -25, 21, 26}, {-66, -57, 12, 20}, {-78, -56, 12, 20},
        {-62, -28, 27, 27}, {-90, -27, 27, 29}, {0, -51, 21, 26}, {-21, -51, 21, 26}
    };
    // 编制数据数组
    byte[][] formationData = {
        {1, 3, 70, 20, 15, 10}, {2, 5, 100, 20, 15, 15}, {1, 3, 40, 80, 80, 4}
    };
    // 战斗单位数组
    short[][] battleUnits = new short[24][5];
    byte generalCursor = 0;                                  // 武将光标
    byte opponentIndex = 0;                                // 对方武将索引
    // 单位位置坐标数组（索引 → [X, Y]）
    short[][] unitStartPositions = {
        {5, 93}, {7, 111}, {5, 129}, {7, 147}, {34, 90}, {36, 108}, {34, 126}, {36, 144}, {56, 93}, {58, 111}, {56, 129}, {58, 147},
        {149, 93}, {151, 111}, {149, 129}, {151, 147}, {127, 90}, {129, 108}, {127, 126}, {129, 144}, {104, 93}, {102, 111}, {104, 129}, {102, 147}
    };
    byte battleBusy = 0;                                   // 战斗分支状态
    // 精灵动画区域数组
    short[][] spriteAreas = {
        {-41, -56, 0, -5, 23, 23}, {-64, -55, -1, -4, 21, 24}, {-41, -56, 0, -5, 23, 23}, {-64, -55, -1, -4, 21, 24}, {-85, -51, 0, 0, 23, 28}, {-108, -60, 0, 0, 28, 26},
        {-107, -32, 1, 1, 30, 28}, {-106, 0, 2, 2, 32, 32}, {-107, -32, 1, 1, 30, 28}, {-108, -60, 0, 0, 28, 26}, {-152, -79, 0, 0, 16, 33}, {0, -56, 0, 0, 38, 20},
        {-152, -79, 0, 0, 16, 33}, {0, -56, 0, 0, 38, 20}, {-75, -79, 0, 0, 34, 33}, {-138, -27, 0, 0, 30, 20}, {-138, -12, 0, 0, 30, 35}, {-138, 0, 0, 0, 30, 47}, {-138, -12, 0, 0, 30, 35},
        {-138, -27, 0, 0, 30, 20}, {-138, -52, 0, -4, 30, 31}, {-138, -52, 0, -4, 30, 31}, {-138, -52, 0, -4, 30, 31}, {-41, -84, -4, -5, 38, 33}, {-5, -83, -1, -6, 33, 35},
        {-107, -119, 4, -30, 7, 8}, {-119, -110, 0, -23, 16, 16}, {-119, -102, 0, -15, 16, 16}, {-136, -87, 0, -7, 16, 31}, {-136, -80, 0, 0, 16, 31}
    };
    byte tacticCursor = 0;                                 // 战术菜单光标
    byte battleStep = 0;                                   // 战斗步骤
    byte[] chargeOrders = new byte[3];                     // 各兵种冲锋标志
    byte battleAction = -1;                                // 战斗动作（-1为无）
    byte attackerSide = -1;                                // 攻方
    // 战斗菜单项数组
    String[] battleMenuItems = {
        "返回战场", "步兵冲锋", "骑兵冲锋", "弓兵冲锋", "武将技能"
    };
    int battleFrame = 0;                                   // 战斗帧计数
    int[] leftScores = new int[3];                         // 左侧得分行
    int[] rightScores = new int[3];                        // 右侧得分行
    byte armyDirection = 0;                                // 军队方向
    byte casterGeneral = 0;                                // 施放技能的武将
    /**
     * The length of 24 matches battleUnits and unitStartPositions.
     */
    short[] unitDrawn = new short[24];                    // 单位已绘制标志
    short[][] effectSpots = {
        {32, 99}, {34, 134}, {85, 113}, {126, 106},
        {23, 146}, {67, 161}, {125, 164}, {135, 150}
    };
    int transitionStep = 0;                                // 过场步数
    // 边框线段数组
    short[][] mapLayout = {
        {0, 0, 176, 2, 0, 0, 2, 208, 174, 0, 2, 208, 0, 207, 176, 2},
        {3, 1, 170, 1, 2, 2, 1, 1, 1, 3, 1, 203, 2, 206, 1, 1, 3, 207, 170, 1, 173, 206, 1, 1, 173, 2, 1, 203},
        {4, 2, 168, 1, 3, 3, 1, 1, 2, 4, 1, 201, 3, 205, 1, 1, 4, 206, 168, 1, 172, 205, 1, 1, 172, 4, 1, 201},
        {4, 3, 168, 2, 3, 4, 2, 201, 4, 204, 168, 2, 171, 4, 2, 201, 5, 5, 1, 1, 5, 203, 1, 1, 170, 203, 1, 1, 170, 5, 1, 1},
        {6, 5, 164, 5, 5, 6, 5, 197, 166, 6, 5, 197, 6, 198, 164, 6, 10, 10, 1, 1, 10, 197, 1, 1, 165, 197, 1, 1, 165, 10, 1, 1},
        {10, 11, 2, 186, 11, 196, 154, 2, 164, 11, 2, 186, 11, 10, 154, 2, 12, 12, 1, 1, 12, 195, 1, 1, 163, 195, 1, 1, 163, 12, 1, 1}
    };
    // 边框颜色数组
    int[] factionColors = {0, 11384493, 3550465, 8547885, 5655829, 4076800};
    byte[] lastCell = new byte[3];                         // 上一个解码格子
    String messageText = "";                                // 消息文本
    int messagePage;                                     // 消息页
    int messageWidth;                                      // 消息文本宽度
    public static int lineChars = 9;                    // 每行字符数

    void reset() {
        initCityData();
    }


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
     * markerX, markerY, mode, cursorRow, speed or flagState is overwritten here.
     */
    public BattleCanvas() {
        setFullScreenMode(true);
        loadProgress();
        instance = this;
        initialized = true;
        clearKey();
        // A missing title image only prints a stack trace, and backgroundImage stays null.
        // Drawing code must tolerate that.
        try {
            this.backgroundImage = Image.createImage("/imgTitle .png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        markerX = 3;
        markerY = 3;
        mode = 0;
        cursorRow = 0;
        speed = 1;
        flagState = 0;
        screenHeight = 220;
        screenWidth = 176;
        bufferWidth = getWidth();
        bufferHeight = getHeight();
        cellRows = screenHeight / 16;
        cellCols = screenWidth / 16;
        mapCursorX = 5;
        mapCursorY = 7;
        // Failure here is silently ignored, leaving frameImage null.
        try {
            this.frameImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }

        new Thread(this).start();

        setFullScreenMode(true);
    }


    public void handleMenuAction() {
        if (!this.billingReady) {
            this.billing = GameMidlet.getInstance();

            if (isExpired()) {
                this.billing.configure("1060000000", "0000000000");
            } else {
                this.billing.configure("1060000000", "0000000000");
            }
            this.billingReady = this.billing.send();
        }

        if (this.billingReady) {
            switch (this.menuState) {
                // State 0 unlocks the character. Progress is saved before the scene switch so the
                // unlock persists. animStep -2 and confirmVisible restart the battle scene.
                case 0:
                    this.unlockFlag = 1;
                    saveProgress();
                    this.screenState = 1;
                    this.subState = 11;
                    this.animStep = -2;
                    this.confirmVisible = true;
                    this.busy = true;
                    break;
                // States 1..4 add to one column of the selected city's row. cursorCity must be
                // a valid row index (0..25) or this throws. Values are shorts, so repeated
                // purchases can overflow past 32767.
                case 1:
                    this.cityStats[this.cursorCity][9] += 1000;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 2:
                    this.cityStats[this.cursorCity][1] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 3:
                    this.cityStats[this.cursorCity][0] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 4:
                    this.cityStats[this.cursorCity][3] += 150;
                    this.screenState = 2;
                    this.subState = 0;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                // States 5..7 raise one prices entry and arm a pending action with a 12-tick
                // timer on screenState 2, subState 1.
                case 5:
                    this.prices[0] += 15;
                    this.draftStep = 1;
                    this.menuMode = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 6:
                    this.prices[1] += 15;
                    this.draftStep = 1;
                    this.menuMode = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.busy = true;
                    this.frameCounter = 0;
                    break;
                case 7:
                    this.prices[2] += 15;
                    this.draftStep = 1;
                    this.menuMode = 12;
                    this.subState = 1;
                    this.screenState = 2;
                    this.frameCounter = 0;
                    this.busy = true;
                    break;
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


    public void drawPurchaseScreen(Graphics g) {
        switch (this.menuState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                drawPanel(g, 0, (screenHeight / 3) * 2 - 40, screenWidth, screenHeight / 3 + 40, 7274496, 3538944);
                switch (this.keyCode) {
                    case -7:
                        this.screenState = 6;
                        this.subState = 0;
                        break;
                    case -6:
                    case KEY_NUM5:
                        handleMenuAction();
                        break;
                    default:
                        break;
                }
                clearKey();
                break;
            default:
                break;
        }
        switch (this.menuState) {
            case 0:
                drawPanel(g, 0, (screenHeight / 3) * 2 - 20, screenWidth, screenHeight / 3 + 20, 7274496, 3538944);
                g.setColor(16777215);
                for (int i = 0; i < this.purchaseTitles.length; i++) {
                    // (screenHeight/3)*4/2 is 146 for 220 high, so lines sit at y = 156, 176.
                    // x centres the text by its measured width.
                    g.drawString(this.purchaseTitles[i], (screenWidth - this.font.stringWidth(this.purchaseTitles[i])) / 2, ((screenHeight / 3) * 4) / 2 + (i * 20) + 10, Graphics.TOP | Graphics.LEFT);
                }
                switch (this.keyCode) {
                    case -7:
                        this.screenState = 1;
                        this.subState = 11;
                        break;
                    case -6:
                    case KEY_NUM5:
                        handleMenuAction();
                        break;
                    default:
                        break;
                }
                clearKey();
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
                for (int i = 0; i < this.purchaseInfo[this.menuState - 1].length; i++) {
                    g.drawString(this.purchaseInfo[this.menuState - 1][i], (screenWidth - this.font.stringWidth(this.purchaseInfo[this.menuState - 1][i])) / 2, ((screenHeight / 3) * 4) / 2 + ((i - 1) * 20), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 8:
                drawPanel(g, 0, 0, screenWidth, screenHeight, 7274496, 3538944);
                g.setColor(16777215);
                for (int i = 0; i < this.purchaseLines.length; i++) {
                    g.drawString(this.purchaseLines[i], (screenWidth - this.font.stringWidth(this.purchaseLines[i])) / 2, ((screenHeight - (this.purchaseLines.length * 20)) / 2) + (i * 20) + 10, Graphics.TOP | Graphics.LEFT);
                }
                switch (this.keyCode) {
                    // Cancel returns early without clearKey, so keyCode stays -7 until another
                    // path resets it. The soft-key labels are drawn here as well, because the
                    // return skips the common ones at the bottom.
                    case -7:
                        this.screenState = 2;
                        this.subState = 10;
                        g.setColor(255, 255, 0);
                        g.drawString("确定", 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                        g.drawString("取消", screenWidth - 40, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                        return;
                    case -6:
                    case KEY_NUM5:
                        handleMenuAction();
                        clearKey();
                        break;
                    default:
                        break;
                }
                g.setColor(255, 255, 0);
                g.drawString("确定", 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("取消", screenWidth - 40, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                break;
        }
        g.setColor(255, 255, 0);
        g.drawString("确定", 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", screenWidth - 40, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws a scrolling tip in a filled box. The tip text moves 10 pixels left on each call and is
     * clipped to the region right of the "温馨小提示：" label. When it has scrolled off, both
     * busy and messageVisible are cleared, so callers stop drawing it.
     */
    private void drawNotice(Graphics g, String str, int x, int y, int width, int height, int color) {
        if (frameCounter == 0) {
            frameCounter = width;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width, height);
        g.setColor(16776960);
        g.drawString("温馨小提示：", x, y + 3, 0);
        g.setClip(85, y, screenWidth - 75, height);
        g.setColor(16777215);
        g.drawString(str, frameCounter -= 10, y + 3, 0);
        // The tip has scrolled fully past the left edge
        if (frameCounter < -(font.stringWidth(str) - 75)) {
            busy = false;
            messageVisible = false;
            frameCounter = 0;
        }
    }


    public void drawShopSlideIn(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (index = shopMenuItems.length - 1; index >= 0; index--) {
            g.drawImage(b1Image, menuSlideX[(animStep * 2) + (index % 2 == 0 ? 0 : 1)] - (index % 2 == 0 ? 102 : 0), ((index * 29) + 21) - 20, Graphics.TOP | Graphics.LEFT);
            this.currentText = shopMenuItems[index];
            drawOutlinedText(g, this.currentText, (menuSlideX[(animStep * 2) + (index % 2 == 0 ? 0 : 1)] - (index % 2 == 0 ? 102 : 0)) + 20, ((((index * 29) + 21) + 6) - 20), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        }
        if (animStep < 6) {
            animStep++;
            return;
        }
        screenState = 6;
        subState = 0;
        commandIndex = 0;
        clearKey();
    }


    public void updateShopMenu(Graphics g) {
        switch (subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Seven rows are drawn, so commandIndex wraps between 0 and 6 to match. The menu may
                // only be changed together with these bounds and shopMenuItems.
                for (subIndex = 0; subIndex < 7; subIndex++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    this.currentText = shopMenuItems[subIndex];
                    if (commandIndex == subIndex) {
                        dist = 9;
                    } else {
                        dist = 0;
                    }
                    g.drawImage(b1Image, 37 - dist, ((subIndex * 29) + 21) - 20, Graphics.TOP | Graphics.LEFT);
                    drawOutlinedText(g, this.currentText, (37 - dist) + 20, ((((subIndex * 29) + 21) + 6) - 20), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
                }
                switch (keyCode) {
                    case -7:
                        screenState = 2;
                        clearKey();
                        return;
                    case -6:
                    case KEY_NUM5:
                        // A purchase is only opened when cityStats[cursorCity][4] equals
                        // playerFaction. Otherwise the game returns to state 2 with a message.
                        if (cityStats[cursorCity][4] == playerFaction) {
                            // Sub-states 1 to 7 map one-to-one onto menuState 1 to 7 in state 4.
                            subState = commandIndex + 1;
                        } else {
                            screenState = 2;
                            appendText("不再您的城池内！请您选择您的城池后在购买！", -1);
                        }
                        clearKey();
                        return;
                    case -2:
                        if (commandIndex < 6) {
                            commandIndex++;
                        } else {
                            commandIndex = 0;
                        }
                        clearKey();
                        return;
                    case -1:
                        if (commandIndex > 0) {
                            commandIndex--;
                        } else {
                            commandIndex = 6;
                        }
                        clearKey();
                        return;
                    default:
                        return;
                }
            case 1:
                screenState = 4;
                menuState = 1;
                return;
            case 2:
                screenState = 4;
                menuState = 2;
                return;
            case 3:
                screenState = 4;
                menuState = 3;
                return;
            case 4:
                screenState = 4;
                menuState = 4;
                return;
            case 5:
                screenState = 4;
                menuState = 5;
                return;
            case 6:
                screenState = 4;
                menuState = 6;
                return;
            case 7:
                screenState = 4;
                menuState = 7;
                return;
            default:
                return;
        }
    }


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
        // Centres the screenWidth x screenHeight play area inside the full canvas. For example,
        // 240 full and 176 screen gives an offset of 32. Everything in drawFrame is drawn in
        // play-area coordinates.
        g.translate(bufferWidth - screenWidth >> 1, bufferHeight - screenHeight >> 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g);
        g.translate(-(bufferWidth - screenWidth) >> 1, -(bufferHeight - screenHeight) >> 1);
        g.setClip(0, 0, bufferWidth, bufferHeight);
        if (screenState != 0 || (screenState == 0 && subState > 2)) {
            g.drawImage(frameImage, 0, 0, 0);
        }
    }


    public void run() {
        reset();
        screenState = 0;
        subState = 0;
        while (initialized) {
            try {
                repaint();
                serviceRepaints();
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
        setDefaultFont(g);
        if (inputPending) {
            savedKeyCode = keyCode;
            clearKey();
        }
        if (screenState != 0) {
            updateMusic();
        }
        switch (screenState) {
            case 0:
                drawIntro(g);
                break;
            case 1:
                handleMenuState(g);
                break;
            case 2:
                runMapScreen(g);
                break;
            case 3:
                drawBattleScreen(g);
                break;
            case 4:
                drawPurchaseScreen(g);
                break;
            case 5:
                drawShopSlideIn(g);
                break;
            case 6:
                updateShopMenu(g);
                break;
            default:
                break;
        }
        if (inputPending) {
            // 8888 marks that no key is pending
            if (savedKeyCode != 8888) {
                keyCode = savedKeyCode;
            }
            handleMessageKey();
            drawMessage(g);
            savedKeyCode = 8888;
        }
    }


    private void drawIntro(Graphics g) {
        switch (subState) {
            case 0:
                try {
                    if (animStep == 0) {
                        splashImage = Image.createImage("/net.png");
                        lastTickMillis = System.currentTimeMillis();
                        animStep = 1;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    if (1500 - (System.currentTimeMillis() - lastTickMillis) > 0 && keyCode == 8888) {
                        return;
                    }
                    subState++;
                    animStep = 0;
                    clearKey();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                try {
                    if (animStep == 0) {
                        splashImage = Image.createImage("/sp.png");
                        lastTickMillis = System.currentTimeMillis();
                        animStep = 1;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    if (1500 - (System.currentTimeMillis() - lastTickMillis) > 0 && keyCode == 8888) {
                        return;
                    }
                    subState++;
                    animStep = 0;
                    clearKey();
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case 2:
                subState++;
                try {
                    splashImage = null;
                    System.gc();
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.drawString("正在载入", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 3:
                subState++;
                try {
                    loadMainImages();
                    loadTitleImages();
                    animStep = 0;
                    clearKey();
                    return;
                } catch (Exception e22) {
                    e22.printStackTrace();
                    return;
                }
            case 4:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 0, 50, Graphics.TOP | Graphics.LEFT);
                if (animStep == 0 && drawTransition(g, true)) {
                    return;
                }
                if (animStep == 0) {
                    animStep = 1;
                    clearKey();
                }
                if (keyCode != 8888) {
                    animStep = 2;
                }
                g.setColor(16777215);
                dist = (dist + 2) % 4;
                g.drawString("按任意键开始", screenWidth >> 1, dist + 153, Graphics.TOP | Graphics.HCENTER);
                if (animStep == 2) {
                    subState++;
                    animStep = 0;
                    clearKey();
                    return;
                }
                return;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                for (index = mainMenuItems.length - 1; index >= 0; index--) {
                    g.drawImage(b1Image, menuSlideX[(animStep * 2) + (index % 2 == 0 ? 0 : 1)] - (index % 2 == 0 ? 102 : 0), ((index * 29) + 21) - 20, Graphics.TOP | Graphics.LEFT);
                    this.currentText = mainMenuItems[index];
                    if (index == 4) {
                        this.currentText = this.currentText + (soundOn ? "已开" : "已关");
                    }
                    drawOutlinedText(g, this.currentText, (menuSlideX[(animStep * 2) + (index % 2 == 0 ? 0 : 1)] - (index % 2 == 0 ? 102 : 0)) + 20, ((((index * 29) + 21) + 6) - 20), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
                }
                if (animStep < 6) {
                    animStep++;
                    return;
                }
                screenState = 1;
                subState = 0;
                commandIndex = 0;
                clearKey();
                return;
            default:
                return;
        }
    }


    protected void hideNotify() {
        clearKey();
        soundBeforeHide = soundOn;
        soundOn = false;
        updateMusic();
        musicRestart = 1;
    }


    /**
     * Gives back the sound setting that hideNotify kept; updateMusic rebuilds the player on the
     * next frame.
     */
    protected void showNotify() {
        soundOn = soundBeforeHide;
    }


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
                if (this instanceof TextMessage) {
                    objClass = TextMessage.class;
                } else if (this instanceof MessageConnection) {
                    objClass = MessageConnection.class;
                } else {
                    objClass = getClass();
                }
                this.musicPlayer = Manager.createPlayer(objClass.getResourceAsStream("/0.dat"), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                this.musicPlayer.setLoopCount(-1);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        if (soundOn) {
            try {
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
        switch (subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Six rows are drawn, so commandIndex wraps between 0 and 5. Selecting row N leads
                // to sub-state N+1.
                for (subIndex = 0; subIndex < mainMenuItems.length; subIndex++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    this.currentText = mainMenuItems[subIndex];
                    if (subIndex == 4) {
                        this.currentText = this.currentText + (soundOn ? "已开" : "已关");
                    }
                    if (commandIndex == subIndex) {
                        dist = 9;
                    } else {
                        dist = 0;
                    }
                    g.drawImage(b1Image, 37 - dist, ((subIndex * 29) + 21) - 20, Graphics.TOP | Graphics.LEFT);
                    drawOutlinedText(g, this.currentText, (37 - dist) + 20, ((((subIndex * 29) + 21) + 6) - 20), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
                }
                switch (keyCode) {
                    case -6:
                    case KEY_NUM5:
                        subState = commandIndex + 1;
                        clearKey();
                        return;
                    case -2:
                        if (commandIndex < 5) {
                            commandIndex++;
                        } else {
                            commandIndex = 0;
                        }
                        clearKey();
                        return;
                    case -1:
                        if (commandIndex > 0) {
                            commandIndex--;
                        } else {
                            commandIndex = 5;
                        }
                        clearKey();
                        return;
                    default:
                        return;
                }
            case 1:
                subState = 10;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                animStep = 0;
                return;
            case 2:
                if (loadGame() == 0) {
                    subState = 0;
                    return;
                }
                return;
            case 3:
                if (runTextScene(g, introText, 0) != 0) {
                    subState = 0;
                    return;
                }
                return;
            case 4:
                if (runTextScene(g, aboutText, 0) != 0) {
                    subState = 0;
                    return;
                }
                return;
            case 5:
                soundOn = !soundOn;
                musicRestart = 1;
                subState = 0;
                return;
            case 6:
                initialized = false;
                return;
            case 10:
                if (runTextScene(g, historyText, 1) != 0) {
                    subState = 11;
                    playerFaction = 1;
                    animStep = 5;
                    initCityData();
                    return;
                }
                return;
            case 11:
                // drawHeroSelect returns false only after the confirm dialog is accepted. Falling
                // through sets the chosen hero's starting city and puts the map cursor at its
                // coordinates offset by (9, 6).
                if (drawHeroSelect(g)) {
                    break;
                }
                cursorCity = factionStartStats[playerFaction][0];
                markerX = (short) (cityStats[cursorCity][11] + 9);
                markerY = (short) (cityStats[cursorCity][12] + 6);
                cityPanelState = 3;
                screenState = 2;
                subState = 3;
                mapGrid = null;
                return;
            default:
                return;
        }
    }


    /**
     * Returns true while selection is still in progress. Only indices 1 and 4 are drawn and
     * reachable with the left/right keys. Index 4 leads to menuState 0 in state 4 while unlockFlag
     * is 0.
     */
    boolean drawHeroSelect(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(b1Image, 40, 20, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, "选择枭雄", 58, 26, 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        for (index = 0; index < heroPositions.length; index++) {
            if (index == 1 || index == 4) {
                // Each hero's portrait is the 30-pixel-wide cell at column index of the banner
                // strip.
                drawImageClipped(g, headImage, heroPositions[index][0], heroPositions[index][1], 30, 36, heroPositions[index][0] - (index * 30), heroPositions[index][1]);
            }
        }
        drawFlag(g, heroPositions[playerFaction][0] + 7, heroPositions[playerFaction][1] - 10, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawOutlinedText(g, factionNames[playerFaction] + "  城池" + "X" + factionCityCounts[playerFaction], 43, 167, 16777215, 0, true, Graphics.TOP | Graphics.LEFT);
        if (busy) {
            drawNotice(g, "开启人物成功,现在可以使用曹操了！", 0, 0, screenWidth, 20, 10529954);
        }
        if (animStep == -2) {
            dist = drawConfirmDialog(g, 80, true);
            switch (dist) {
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
                    if (playerFaction == 1) {
                        playerFaction = 4;
                        break;
                    }
                    break;
                case -3:
                    if (playerFaction == 4) {
                        playerFaction = 1;
                        break;
                    }
                    break;
                case KEY_NUM5:
                    if (unlockFlag == 0) {
                        if (playerFaction == 4) {
                            screenState = 4;
                            menuState = 0;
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
        clearKey();
        return true;
    }


    void drawPanel(Graphics g, int x, int y, int width) {
        drawImageClipped(g, b1Image, x, y, width, 29, x, y);
        if (width > 102) {
            drawImageClipped(g, b1Image, x + 94, y, width - 101, 29, x + 95 - 8, y);
        }
        drawImageClipped(g, b1Image, (x + width) - 7, y, 7, 29, (x + width) - 7 - 95, y);
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    byte drawConfirmDialog(Graphics g, int message, boolean isConfirm) {
        if (!confirmVisible) {
            return -1;
        }
        posX = 4;
        int panelY = screenHeight - 29;
        drawPanel(g, posX, panelY + (slideStep * 5), 168);
        g.setColor(16770578);
        drawOutlinedText(g, "确定", posX + 16, panelY + 6 + (slideStep * 5), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, "取消", posX + 119, panelY + 6 + (slideStep * 5), 0, 16777215, false, Graphics.TOP | Graphics.LEFT);
        if (slideStep > 0) {
            slideStep--;
        }
        if (isConfirm && slideStep == 0) {
            switch (keyCode) {
                case -7:
                    clearKey();
                    confirmVisible = false;
                    slideStep = 4;
                    return 1;
                case -6:
                case KEY_NUM5:
                    clearKey();
                    confirmVisible = false;
                    slideStep = 4;
                    return 0;
                default:
                    break;
            }
        }
        clearKey();
        return -1;
    }


  byte runTextScene(Graphics graphics, String text, int variant)
  {
    int unitTicks = 1000;
    int baseY = 180;
    int textX = 24;
    int textY = baseY - textScroll;

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    int pageCount = 0;
    int lineChars = 0;
    int charPos;
    // 找到当前已显示页数对应的文字位置
    for (charPos = 0; (charPos < text.length()) && (pageCount / unitTicks < this.textPage); charPos++) {
      if (text.charAt(charPos) == '&') lineChars = 0; 
      if ((++lineChars < 9) && (text.charAt(charPos) != '\n')) continue; pageCount++; lineChars = 0;
    }
    if (charPos < text.length()) {
      if (variant == 0) {
        graphics.setClip(0, 22, screenWidth, 174);
      } else {
        graphics.setClip(0, 115, screenWidth, 82);
      }
      graphics.setColor(16777215);
      drawWrappedText(graphics, text, textX - 16, textY, charPos, unitTicks, 8);
    }
    this.textScroll += 2;
    // The flag frame advances every 2 textScroll steps and cycles 4 frames 14 px wide.
    drawImageClipped(graphics, this.flagImage, 151, 184, 14, 10, 151 - (this.textScroll >> 1) % 4 * 14, 184);

    if (variant == 1)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      if (this.textScroll >> 1 < 42)
        graphics.drawImage(this.bannerImages[0], 29, 40, Graphics.TOP | Graphics.LEFT);
      else graphics.drawImage(this.bannerImages[1], 29, 40, Graphics.TOP | Graphics.LEFT);

      if ((this.textScroll >> 1 > 29) && (this.animStep == 1)) {
        this.animStep = 2;
      }
      if (this.animStep == 2) {
        graphics.setClip(29, 40, 118, 70);
        if (!drawTransition(graphics, false)) this.animStep = 3;
      }
      if (this.animStep == 3) {
        graphics.setClip(29, 40, 118, 70);
        if (!drawTransition(graphics, true)) this.animStep = 4;
      }
      if (this.animStep == 0) {
        graphics.setClip(29, 40, 118, 70);
        if (!drawTransition(graphics, true)) this.animStep = 1;
      }
    }

    if (variant == 0)
    {
      switch (this.keyCode) {
      case -5:
      case -2:
      case KEY_NUM5:
      case -6:
        clearKey();
        // Select keys scroll the text up 10 px (textY = 180 - textScroll). Key -1 scrolls it back
        // 40 px.
        textScroll += 10;
        break;
      case -1:
        clearKey();
        this.textScroll -= 40;
      }
    }
    //清键

    switch (this.keyCode)
    {
    // Key -7 leaves the scene and resets textPage and the scroll, so the next scene starts
    // from the top.
    case -7:
    	clearKey();
    	this.textPage = 0;
    	textScroll = 0;
      return 1;
    }return 0;
  }

  private void runMapScreen(Graphics graphics) {
	      switch (this.subState)
	      {
	      case 0:
	        if ((this.inputPending) || (this.isPaused));
	        else {
	          handleInput();
		      if (speed == 1) {
		        switch(keyCode) {
		        case -7:
					subState = 7;//结束回合
					confirmVisible = true;  
					clearKey();
					break;
		        case -6:
		          subState = 2;//菜单
		          commandIndex = 0;
					clearKey();
		          break;
		        case KEY_STAR:
		        	screenState=5;
		        	animStep = 0;
		        	if (playerFaction == 1) this.selectedCity = 2;
					else if (this.playerFaction == 4) this.selectedCity = 14;
					break;
		        }
		      }
	        }
	        drawMap(graphics);
	        if (busy) {
	          switch (menuState) {
	          case 1:
	            drawNotice(graphics, "功能已经开启，您现在的金钱是" + cityStats[cursorCity][9], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 2:
	            drawNotice(graphics, "功能已经开启，您现在的商业是" + cityStats[cursorCity][1], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 3:
	            drawNotice(graphics, "功能已经开启，您现在的农业是" + cityStats[cursorCity][0], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 4:
	            drawNotice(graphics, "功能已经开启，您现在的忠诚是" + cityStats[cursorCity][3], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 8:
	            drawNotice(graphics, "功能已经开启，现在您可以更好的进行游戏了。", 0, 0, screenWidth, 20, 3538944);
	            break;
	          }
	        }
	        if (!busy) exitFlag++;
	        else messageVisible = false;
	        if (!busy && exitFlag % 300 == 0) messageVisible = true;
	        if (messageVisible) {
	          drawNotice(graphics, "在游戏中按*键可以开启购买功能的哦！", 0, screenHeight - 20, screenWidth, 20, 3538944);
	        }
	        break;
	      case 1:
	        drawCommandMenu(graphics);
	        break;
	      case 2:
	        drawMap(graphics);
	        drawPauseMenu(graphics);
	        break;
	      case 3:
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        graphics.setColor(0);
	        graphics.fillRect(0, 0, screenWidth, screenHeight);
	        graphics.setColor(16777215);
	        graphics.drawString("正在载入", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
	        this.subState = 4;
	        this.subStep = 0;
	        break;
	      case 4:
	        if (subStep == 0) {
	          // The map is loaded only once, on the first entry into subState 4 (subStep 0).
	          if (mapGrid == null) loadMap();
	          subStep++;
	          transitionStep = 0;
	        }

	        this.drawMap(graphics);
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        if (!drawTransition(graphics, true)) this.subState = 0;
	        break;
	      case 5:
	        if (this.runTextScene(graphics, this.introText, 0) != 0) {
	          this.subState = 2;
	        }
	        break;
	      case 6:
	        drawCommanderSelect(graphics, 0);
	        break;
	      case 7:
		        drawMap(graphics);
	        switch (drawConfirmDialog(graphics, 80, true))
	        {
	        case 0:
	          this.subState = 8;
	          this.activeFaction = -1;
	          this.lastTickMillis = 0L;
	          break;
	        case 1:
	          this.subState = 0;
	          break;
	        }
	        drawPanel(graphics, -7, screenHeight - 69, 250, 29, 7171437, 0);
	        graphics.setColor(16777215);
	        graphics.drawString("是否结束本月指令？", screenWidth >> 1, screenHeight - 69 + 6, Graphics.TOP | Graphics.HCENTER);
	        break;
	      case 8:
	        if (1000L - (System.currentTimeMillis() - lastTickMillis) <= 0L) {
	          lastTickMillis = System.currentTimeMillis();
	        	if (activeFaction == -1) {
	        if (gameTurn % 3 == 2) {
	          for (index = 1; index < cityStats.length; index++) {
	        	  if (cityStats[index][4] >= 0) {
	            this.incomeScratch = ((long)cityStats[index][1] * cityStats[index][2] * cityStats[index][3]);
	            this.incomeScratch /= 20000000L;
	            this.cityStats[index][9] += incomeScratch;

	            if (cityStats[index][9] > 9999) {
	              cityStats[index][9] = 9999;
	            }
	            incomeScratch = ((long)cityStats[index][0] * cityStats[index][2] * cityStats[index][3]);
	            incomeScratch /= 20000000L;
	            cityStats[index][10] += incomeScratch;
	            if (cityStats[index][10] > 9999) {
	              cityStats[index][10] = 9999;
	            }
	            cityStats[index][2] += cityStats[index][3] / 10 + nextRandom(cityStats[index][2] / 80);
	            if (cityStats[index][2] > 9999) cityStats[index][2] = 9999;  }
	          }
	        }
	        }
	        bestDist = 0;
	        activeFaction++;
	        // 跳过已没有城市的势力
	        while ((bestDist == 0) && (this.activeFaction <= 4)) {
	          bestDist = 0;
	          for (index = 1; index < cityStats.length; index++) {
	            if (cityStats[index][4] == activeFaction) bestDist = 1;
	          }
	          if (bestDist == 1) break;
	          activeFaction++;
	        }
	        // The player's faction runs its queued general tasks instead of AI city turns; the
	        // next tick's own step moves on to the faction after it.
	        if (this.activeFaction == this.playerFaction) {
	           applyGeneralEffects();
	        }
	        else
	        {
	          for (index = 1; index < cityStats.length; index++) {
	        	  if (cityStats[index][4] == activeFaction) {
		            resolveCityTurn(index);
	        	  }
	          }
	        }
	        if (this.activeFaction > 4) {
	          if (!this.monthReport.equals("")) this.monthReport = ("上月任务结果报告：" + this.monthReport);
	          this.gameTurn = ((short)(this.gameTurn + 1));
	          if (this.gameTurn / 12 == 10) {
	            if (this.paymentCosts[0] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.monthReport + "新的回合开始了", -1);
	            }
	          } else if (this.gameTurn / 12 == 20) {
	            if (this.paymentCosts[1] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.monthReport + "新的回合开始了", -1);
	            }
	          } else if (this.gameTurn / 12 == 30) {
	            if (this.paymentCosts[2] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.monthReport + "新的回合开始了", -1);
	            }
	          }
	          else {
	            appendText(this.monthReport + "新的回合开始了", -1);
	          }

	          // The cursor goes back to the faction's starting city, the marker at its map position.
	          cursorCity = factionStartStats[playerFaction][0];
	          markerX = (short) (cityStats[cursorCity][11] + 9);
	          markerY = (short) (cityStats[cursorCity][12] + 6);
	          this.cityPanelState = 3;
	          subState = 4;

	          this.subStep = 1;
	          this.monthReport = "";

	          graphics.setColor(0);
	          graphics.fillRect(0, 0, screenWidth, screenHeight);
	          for (this.subIndex = 0; this.subIndex < this.generalStats.length; this.subIndex += 1) {
	            if (this.generalStats[this.subIndex][14] < -10) this.generalStats[this.subIndex][14] = -2;
	          }
	          break;
	        }
	      }

	        drawMap(graphics);
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        drawPanel(graphics, 30, 55, screenWidth - 60, 81, 7274496, 3538944);
	        drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
	        graphics.setColor(16777215);
	        graphics.drawString(this.factionNames[this.activeFaction] + "正在行动", screenWidth >> 1, screenHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
	        drawImageClipped(graphics, this.generalImage, 69, 76, 37, 37, 69 - this.flagFrame * 37, 76);
	        break;
	      case 9:
	        drawCommanderSelect(graphics, 2);
	        break;
	      case 10:
	        if (runTextScene(graphics, this.endingTexts[this.playerFaction] + "\n\n游戏结束", 0) != 0) {
	          this.screenState = 1;
	          this.subState = 0;
	        }
	      }
	}

  //统计城中可出战的武将：part 为 0 时返回人数，否则返回战力总和
  int countCityUnits(int cityIndex, int part)
  {
    this.digitIndex = 0;
    this.enemySlot = 0;
    for (this.subIndex = 0; this.subIndex < this.generalStats.length; this.subIndex += 1) {
      if ((this.generalStats[this.subIndex][13] == cityIndex) && (this.generalStats[this.subIndex][14] <= -2))
      {
        this.digitIndex += 1;
        this.enemySlot += calcScore(this.subIndex);

      }
    }
    return part == 0 ? this.digitIndex : this.enemySlot;
  }


  int getCityControlBalance() {
    this.digitIndex = 0;
    this.enemySlot = 0;
    for (this.subIndex = 1; this.subIndex < this.cityStats.length; this.subIndex += 1) {
      if (this.cityStats[this.subIndex][4] >= 0) {
        if (this.cityStats[this.subIndex][4] == this.playerFaction) this.digitIndex = 1;
        else this.enemySlot = 1;
      }
    }
    return this.digitIndex - this.enemySlot;
  }


  void resolveCityTurn(int city) {
    countCityUnits(city, 0);
    cityStats[city][0] += nextRandom(digitIndex * 30);
    cityStats[city][1] += nextRandom(digitIndex * 30);
    cityStats[city][3] += nextRandom(digitIndex * 11);
    if (cityStats[city][0] > 9999) {
      cityStats[city][0] = 9999;
    }
    if (cityStats[city][1] > 9999) {
        cityStats[city][1] = 9999;
    }
    if (this.cityStats[city][3] > 2000) {
      this.cityStats[city][3] = 2000;
    }
    for (subIndex = 0; subIndex < generalStats.length; subIndex += 1) {
      if (generalStats[subIndex][13] == city) {
        if ((generalStats[subIndex][14] >= 0) && (generalStats[subIndex][14] <= gameTurn) && (nextRandom(10) < 5)) {
          generalStats[subIndex][14] = -2;
        }
        bestDist = 12 - calcScore(subIndex) / 100;
        if ((generalStats[subIndex][14] == -2) && (cityStats[city][9] > 0) && (this.bestDist > 0))
        {
          if (bestDist * 60 > cityStats[city][9]) {
            bestDist = 1 + cityStats[city][9] / 60;
          }
          cityStats[city][9] -= bestDist * 60;
          if (cityStats[city][9] < 0) cityStats[city][9] = 0;
          dist = nextRandom(bestDist);
          generalStats[subIndex][8] += dist;
          bestDist -= dist;
          dist = nextRandom(bestDist);
          generalStats[subIndex][9] += dist;
          bestDist -= dist;
          generalStats[subIndex][10] += bestDist;
        }
      }
    }

    countCityUnits(city, 0);
    if ((digitIndex >= 3) && (gameTurn % 2 == 1)) {
      for (this.subIndex = 5; this.subIndex <= 8; this.subIndex += 1) { this.dist = cityStats[city][subIndex];
        if (this.dist < 0) {
        }
        else
        {
          if (this.cityStats[this.dist][4] == this.activeFaction) {
            continue;
          }
          if (this.cityStats[city][10] > 80) this.cityStats[city][10] -= 80;
          if (this.cityStats[this.dist][4] >= 0) {
            if (countCityUnits(city, 1) < countCityUnits(this.dist, 1)) return;
            if (this.cityStats[this.dist][4] == this.playerFaction) {
              resetSelection();
              this.subState = 9;
              appendText(this.cityNames[city] + "进攻我方城市", -1);
              this.attackerCity = ((byte)city);
              this.defenderCity = ((byte)dist);
              this.selectedCity = this.defenderCity;
              this.cursorCity = this.defenderCity;
              for (this.digitIndex = 0; this.digitIndex < 5; this.digitIndex += 1) {
                this.playerChoices[this.digitIndex] = -1;
              }
              return;
            }

            if (nextRandom(10) < 2) {
              for (this.digitIndex = 0; this.digitIndex < this.generalStats.length; this.digitIndex += 1) {
                if ((this.generalStats[this.digitIndex][13] != city) && (this.generalStats[this.digitIndex][13] != this.dist)) continue;
                this.generalStats[this.digitIndex][8] /= 2;
                this.generalStats[this.digitIndex][9] /= 2;
                this.generalStats[this.digitIndex][10] /= 2;
              }
              return;
            }
            this.enemySlot = 0;
            setCityOwner(this.cityStats[city][4], this.dist);
            for (this.digitIndex = 0; this.digitIndex < this.generalStats.length; this.digitIndex += 1) {
              // On capture the generals already in the new city get status -1, then up to two
              // generals move in and keep their status.
              if (this.generalStats[this.digitIndex][13] == this.dist) this.generalStats[this.digitIndex][14] = -1;
              if ((this.generalStats[this.digitIndex][13] == city) && (this.enemySlot < 2)) {
                this.generalStats[this.digitIndex][13] = ((byte)this.dist);
                this.enemySlot += 1;
              }
            }
            return;
          }
          setCityOwner(this.cityStats[city][4], this.dist);
          for (this.digitIndex = 0; this.digitIndex < this.generalStats.length; this.digitIndex += 1) {
            if (this.generalStats[this.digitIndex][13] != city) continue;
            this.generalStats[this.digitIndex][13] = ((byte)this.dist);
            return;
          }
          return;
        }
      }
      return;
    }
  }


  void applyGeneralEffects()
  {
    for (this.index = 0; this.index < generalStats.length; this.index += 1) {
      if (cityStats[generalStats[this.index][13]][4] == this.playerFaction)
      {
        if (generalStats[this.index][14] < -2) {
          // 任务代码以 -50 为基准
          switch (generalStats[this.index][14] + 50) {
          case 0:
            this.bestDist = ((generalStats[this.index][4] - 40) / (4 + nextRandom(2)) * 5);
            if (cityStats[generalStats[this.index][13]][0] + bestDist > 9999) {
              this.bestDist = (9999 - cityStats[generalStats[this.index][13]][0]);
              cityStats[generalStats[this.index][13]][0] = 9999;
            } else {
              cityStats[generalStats[this.index][13]][0] += this.bestDist;
            }
            monthReport = (monthReport + cityNames[generalStats[this.index][13]] + "-" + generalNames[this.index] + "：农业值上升" + this.bestDist + "点\n");
            break;
          case 1:
            this.bestDist = ((generalStats[this.index][4] - 40) / (4 + nextRandom(2)) * 5);
            if (cityStats[generalStats[this.index][13]][1] + bestDist > 9999) {
              this.bestDist = (9999 - cityStats[generalStats[this.index][13]][1]);
              cityStats[generalStats[this.index][13]][1] = 9999;
            } else {
              cityStats[generalStats[this.index][13]][1] += bestDist;
            }
            this.monthReport = (this.monthReport + this.cityNames[generalStats[this.index][13]] + "-" + this.generalNames[this.index] + 
              "：商业值上升" + this.bestDist + "点\n");
            break;
          case 2:
            this.bestDist = ((generalStats[this.index][5] - 40) / (4 + nextRandom(2)) * 2);
            if (cityStats[generalStats[this.index][13]][3] + bestDist > 2000) {
              this.bestDist = (2000 - cityStats[generalStats[this.index][13]][3]);
              cityStats[generalStats[this.index][13]][3] = 2000;
            } else {
              cityStats[generalStats[this.index][13]][3] += this.bestDist;
            }
            this.monthReport = (this.monthReport + this.cityNames[generalStats[this.index][13]] + "-" + this.generalNames[this.index] + 
              "：民忠上升" + this.bestDist + "点\n");
            break;
          case 21:
            this.bestDist = nextRandom(generalStats[this.index][5]);
            this.digitIndex = -1;

            if (this.bestDist >= 45) {
              for (this.subIndex = 0; this.subIndex < generalStats.length; this.subIndex += 1) {
                if ((generalStats[this.subIndex][13] != generalStats[this.index][13]) || (generalStats[this.subIndex][14] < 0) || (generalStats[this.subIndex][14] > gameTurn)) {
                  continue;
                }
                digitIndex = this.subIndex;
              }
            }
            if (digitIndex == -1) {
              monthReport = (monthReport + cityNames[generalStats[this.index][13]] + "-" + generalNames[this.index] + "：没有找到将领\n");
            } else {
              monthReport = (monthReport + cityNames[generalStats[this.index][13]] + "-" + generalNames[this.index] + "：找到" + generalNames[this.digitIndex] + "\n");
              generalStats[digitIndex][14] = -2;
            }
            break;
          case 22:
            this.generalStats[this.index][1] = generalStats[this.index][0];
            this.generalStats[this.index][2] = 100;
          }
        }
      }
    }
  }

  public int nextRandom(int bound)
  {
    return Math.abs(this.random.nextInt()) % (bound + 1);
  }


    void drawCommanderSelect(Graphics graphics,int state){
        drawMap(graphics);
        graphics.setClip(0,0, screenWidth, screenHeight);
        drawPanel(graphics,0,39,screenWidth,141,7274496,3538944);
        graphics.setColor(16769223);
        graphics.drawString(generalAttrNames[0],17,48,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(generalAttrNames[attrColumn+1],87,48,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(generalAttrNames[attrColumn+2],126,48,Graphics.TOP|Graphics.LEFT);
        short rowY =68;
        for(index=0;index<4;index++){
            // bestDist is reassigned from the return value here, because findGeneral clobbers it.
            // A negative result means the list ends before four rows.
            if((bestDist=findGeneral(selectedCity, listOffset +index))<0) break;
            graphics.setColor(7274496);
            for(subIndex=0;subIndex<5;subIndex++){
                if(playerChoices[subIndex] >=0 && playerChoices[subIndex] ==bestDist){
                    graphics.fillRect(5,rowY-2,167,20);
                }
            }
            if(generalStats[bestDist][14] ==-2 || state ==1){
                graphics.setColor(13480862);
            }else graphics.setColor(9335407);

            for(subIndex=1;subIndex<3;subIndex++){
                switch (attrColumn +subIndex){
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        digitIndex=generalStats[bestDist][attrColumn +subIndex];
                        break;
                    case 7:
                        digitIndex=generalStats[bestDist][attrColumn +subIndex]/10;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        digitIndex=generalStats[bestDist][attrColumn +subIndex]*100;
                        break;
                }
                graphics.drawString(String.valueOf(digitIndex),105+(subIndex-1)*40,rowY,Graphics.TOP|Graphics.HCENTER);
            }
            graphics.drawString(generalNames[bestDist],17,rowY,Graphics.TOP|Graphics.LEFT);
            rowY +=20;
        }
        drawFlag(graphics,0,75+cursor*20-5,state!=0);


//        选择按钮
        graphics.setClip(0,0, screenWidth, screenHeight);
        drawPanel(graphics,-7,screenHeight -29,250,29,7171437,0);
        graphics.setColor(16777215);
        graphics.drawString("请选择将领",screenWidth >>1, screenHeight -29+6,Graphics.TOP|Graphics.HCENTER);

        if(attrColumn >0){
            drawArrow(graphics,76,53,0,11565848,16767875);
        }
        if(attrColumn <8){
            drawArrow(graphics,163,53,1,11565848,16767875);
        }


        graphics.setClip(0,0, screenWidth, screenHeight);
//        确定/取消
        drawPanel(graphics,0,150,44,29,7274496,3538944);
        if(state ==0) drawPanel(graphics,screenWidth-47,150,44,29,7274496,3538944);
        graphics.setColor(16769223);
        graphics.drawString("确定",6,156,Graphics.TOP|Graphics.LEFT);
        if(state ==0) graphics.drawString("取消",screenWidth-41,156,Graphics.TOP|Graphics.LEFT);



        switch (keyCode){
            case -7:
                subState =1;
                clearKey();
            break;
            case -6:
                clearKey();
                if(state ==1){
                    menuMode =3;
                    break;
                }else if(state ==2){
                    startBattle(attackerCity, defenderCity);
                    break;
                }
//                判断最后一个操作
                if(playerChoices[0]==-1){
                    appendText("请选择武将",-1);
                    break;
                }
                switch (menuIndex*10 +subMenuIndex){
                    case 0:
                    case 1:
                    case 2:
                    case 21:
                        appendText("任务安排成功",-1);
                        break;
                    case 11:
//                        粮草不足时无法攻城
                        if(cityStats[selectedCity][10] <200){
                            appendText("粮食不够发动战争，需要两百单位粮食",-1);
                            return;
                        }
                        cityStats[selectedCity][10] -=200;
//                        目标城市有归属时进入战斗，否则直接占领
                        if(cityStats[cursorCity][4] >=0){
                            startBattle(selectedCity, cursorCity);
                            break;
                        }else {
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex] >=0){
                                    generalStats[playerChoices[subIndex]][13]=cursorCity;
                                }
                            }
                            appendText("成功占领" + (cityNames[cursorCity]), -1);
                            setCityOwner(playerFaction, cursorCity);
                            restoreCommandMenu();
                        }
                        break;
                    case 20:
                        appendText(generalNames[playerChoices[0]] +"任命为城主",-1);
                        break;
                    case 22:
                        appendText(generalNames[playerChoices[0]] +"将进行修养",-1);
                        break;
                    case 23:
                        for(subIndex=0;subIndex<5;subIndex++){
                            if(playerChoices[subIndex] >=0){
                                generalStats[playerChoices[subIndex]][13]=cursorCity;
                            }
                        }
                        restoreCommandMenu();
                        appendText("移动成功",-1);

                }
                switch (menuIndex*10 +subMenuIndex){
                    case 0:
                    case 1:
                    case 2:
                    case 11:
                    case 20:
                    case 21:
                    case 23:
                        for(subIndex=0;subIndex<5;subIndex++){
                            if(playerChoices[subIndex] >=0){
                                if(menuIndex*10 +subMenuIndex ==11)
                                    generalStats[playerChoices[subIndex]][1]=0;
                                generalStats[playerChoices[subIndex]][1] -=32;
                                if(generalStats[playerChoices[subIndex]][1] <0){
                                    generalStats[playerChoices[subIndex]][1]=0;
                                }
                            }
                        }
                        break;
                }
                switch (menuIndex*10 +subMenuIndex){
                    case 0:
                    case 1:
                    case 2:
                    case 20:
                    case 21:
                    case 22:
                        generalStats[playerChoices[0]][14]=(byte)(menuIndex*10 +subMenuIndex -50);
                        playerChoices[0]=-1;
                    break;
                    case 23:
                        for(subIndex=0;subIndex<5;subIndex++){
                            if(playerChoices[subIndex] >=0){
                                generalStats[playerChoices[subIndex]][14]=(byte)(menuIndex*10 +subMenuIndex -50);
                            }
                            playerChoices[subIndex]=-1;
                        }
                        break;
                }
                break;
            case -4:
                clearKey();
                if(attrColumn+1 <9){
                    attrColumn++;
                }
                break;
            case -3:
                clearKey();
                if(attrColumn >0){
                    attrColumn--;
                }
                break;
            case -2:
                clearKey();
                if(findGeneral(selectedCity, listOffset +cursor+1)>=0){
                    if(cursor<3){
                        cursor++;
                    }else {
                        listOffset++;
                    }
                }
                break;
            case -1:
                clearKey();
                if(cursor>0){
                    cursor--;
                }else if((listOffset>0) && (findGeneral(selectedCity, listOffset -1)>=0)){
                    listOffset--;
                }
                break;
            case KEY_NUM5:
                clearKey();
                bestDist =findGeneral(selectedCity, listOffset +cursor);
                if(((bestDist >=0)&&(generalStats[bestDist][14]!=-2))==((bestDist <0))||state==2){
                    if(state ==1){
                        troopCursor =0;
                        draftStep =2;
                        break;
                    }else if(menuIndex*10 +subMenuIndex ==22 || state==2 || generalStats[bestDist][1] -32 >=0) {
                        if((menuIndex ==1&&subMenuIndex==1)||(menuIndex ==2&&subMenuIndex==3) || state==2){
                            dist =0;
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex]<0) continue;
                                if(playerChoices[subIndex]==bestDist) {
                                    dist =1;
                                }
                            }
                            if(dist ==1) break;
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex]<0){
                                    playerChoices[subIndex]=(byte)bestDist;
                                    break;
                                }
                            }
                        }else{
                            playerChoices[0]=(byte)bestDist;
                        }
                    }else appendText("人物体力不足",-1);
                }
            break;
        }
    }

    void setCityOwner(int owner, int cityId){cityStats[cityId][4]=(short)owner;}

    // 恢复保存的菜单状态
    void restoreCommandMenu(){screenState =2;subState =1;menuMode =3;cursorCity= selectedCity;markerX =savedMarkerX;markerY =savedMarkerY;subStep=0;subMenuIndex=savedSubMenuIndex;menuIndex =savedMenuIndex;prevMoveFrom= moveFrom;prevMoveTarget =backupState;}


    // 按顺序查找城市中第position名将领的编号；position为负时返回该城将领总数
    int findGeneral(int cityId,int position){
        bestDist=0;
        for(dist=0;dist<generalStats.length;dist++){
            if(generalStats[dist][13]==cityId && generalStats[dist][14]<-1){
                if((position>=0 && bestDist==position)) return dist;
                bestDist++;
            }
        }
        return position<0?bestDist:-1;
    }


    void drawCommandMenu(Graphics graphics) {
        drawMap(graphics);
        graphics.setClip(0,0, screenWidth, screenHeight);
        switch (menuMode){
            case 0:
            case 1:
            case 2:
//                            画左侧菜单
                for(index=0;index<menuNames.length;index++){
                    if(menuIndex ==index && subStep ==0) bestDist=8;
                    else bestDist=0;
                    if(menuIndex ==index && menuMode ==2) {
                        drawImageClipped(graphics,b3Image,11-bestDist,50+index*30,55,26,11-bestDist,50+index*30);
                        graphics.setColor(16773586);
                        graphics.drawString(menuNames[index],11+11-bestDist,50+index*30+6,Graphics.TOP|Graphics.LEFT);
                    }else {
                        drawImageClipped(graphics,b3Image,11-bestDist-subStep*8,50+index*30,55,26,11-bestDist-subStep*8,50+index*30);
                        graphics.setColor(16773586);
                        graphics.drawString(menuNames[index],11+11-bestDist-subStep*8,50+index*30+6,Graphics.TOP|Graphics.LEFT);
                    }
                }
                // subStep runs from 0 to 8 as a slide step, with 8 pixels per step for this
                // panel and its text.
                drawPanel(graphics,59+subStep*8+6,48,111,129,2181475,2172994);
                graphics.setColor(16777191);
                for(index=0;index<economyNames.length;index++){
                    switch (index){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            bestDist=cityStats[cursorCity][index];
                            break;
                        case 4:
                        case 5:
                            bestDist=0;
                            for(subIndex=0;subIndex<generalStats.length;subIndex++){
                                if(generalStats[subIndex][13]==cursorCity && generalStats[subIndex][14]<-1){
                                    if(index==4)  bestDist++;
                                    else bestDist+=calcScore(subIndex);
                                }
                            }
                            break;
                    }
                    graphics.drawString(economyNames[index] +" " +bestDist,73+subStep*8,54+index*19,Graphics.TOP|Graphics.LEFT);
                }
//                进入/离开
                if(subStep >0){
                    if(menuMode ==0){
                        subStep--;
                    }else if(subStep <8){
                        subStep++;
                    }else{
                        switch (menuMode){
                            case 1:
                                subState =0;break;
                            case 2:
                                menuMode =3;
                                subStep =4;
                                subMenuIndex =0;
                        }
                    }
                }
                if (subStep == 0) {
                    switch (keyCode) {
                        case -7:
                            menuMode = 1;
                            subStep = 1;
                            break;
                        case -2:
                            if (menuIndex < 3) menuIndex++;
                            break;
                        case -1:
                            if (menuIndex > 0) menuIndex--;
                            break;
                        case KEY_NUM5:
                            subStep = 1;
                            menuMode = 2;
                            break;
                    }
                }
                clearKey();
                break;
            case 3:
                drawPanel(graphics,11,50+menuIndex*30,65,28,2181475,2181475);
                graphics.setColor(16777191);
                graphics.drawString(menuNames[menuIndex],11+11,50+menuIndex*30+6,Graphics.TOP|Graphics.LEFT);
                // The submenu slides 12 pixels per step. It closes when menuMode is no longer 3,
                // which the cancel key triggers by setting mode 0 and subStep to 5.
                drawPanel(graphics,76+subStep*12,50,73,110,4800585,0);
                for(index=0;index<subMenuNames[menuIndex].length;index++){
                    if(index == subMenuIndex){
                        graphics.setColor(7274496);
                        graphics.fillRect(81+subStep*12,50+8+25*index,65,20);
                    }
                    graphics.setColor(16777191);
                    graphics.drawString(subMenuNames[menuIndex][index],95+subStep*12,50+10+25*index,Graphics.TOP|Graphics.LEFT);
                }
                if(subStep >0){
                    if(menuMode ==3){
                        subStep--;
                    }else if(subStep <8){
                        subStep++;
                    }else {
                        subState =0;
                    }
                }
                if (subStep == 0){
                    drawPanel(graphics,-7,screenHeight -29,250,29,7171437,0);
                    graphics.setColor(16777215);
                    graphics.drawString(actionDescriptions[menuIndex][subMenuIndex],8, screenHeight -29+6,Graphics.TOP|Graphics.LEFT);
                    menuKeys:
                    switch(keyCode){
                        case -7:
                            menuMode =0;
                            subStep =5;
                            break;
                        case -2:
                            if(subMenuIndex < subMenuNames[menuIndex].length-1) subMenuIndex++;
                            break;
                        case -1:
                            if(subMenuIndex >0) subMenuIndex--;
                            break;
                        case KEY_NUM5:
                            switch (menuIndex*10 + subMenuIndex){
                                case 0:
                                case 1:
                                case 2:
                                case 20:
                                case 21:
                                case 22:
                                    resetSelection();
                                    break menuKeys;
                                case 10:
                                case 12:
                                    menuMode= (byte) (menuIndex*10 + subMenuIndex);
                                    if(menuMode==10) {
                                        draftStep=0;
                                    }else draftStep=1;
                                    attrColumn =7;
                                    troopCursor =0;
                                    troops[0] =0;
                                    troops[1] =0;
                                    troops[2] =0;
                                    for(index=0;index<5;index++){
                                        playerChoices[index]=0;
                                    }
                                    break menuKeys;
                                case 11:
                                    menuMode =11;
                                    break;
                                case 23:
                                    break;
                                case 30:
                                    menuMode =30;
                                    tradeAmount=0;
                                    break menuKeys;
                                case 31:
                                    menuMode =31;
                                    tradeAmount=0;
                                    break menuKeys;
                                default:
                                    break menuKeys;
                            }
                            // 保存当前菜单状态，进入选择城市
                            if(menuMode!=11) {
                                menuMode=23;
                            }
                            selectedCity =cursorCity;
                            savedMarkerX =markerX;savedMarkerY =markerY;savedSubMenuIndex =subMenuIndex;savedMenuIndex =menuIndex;moveFrom =prevMoveFrom;backupState =prevMoveTarget;
                            break;
                    }
                    clearKey();
                }
                break;
            case 10:
            case 12:
                switch (draftStep){
                    case 0:drawTroopDraft(graphics,0);
                        break;
                    case 1:drawCommanderSelect(graphics,1);
                        break;
                    case 2:drawTroopDraft(graphics,1);
                        break;
                }
                if(busy){
                    switch (menuState){
                        case 5:
                            drawNotice(graphics,"功能已经开启，您现在的步兵是"+((troops[0]+prices[0])*100),0,screenHeight -20, screenWidth,20,3538944);
                            break;
                        case 6:
                            drawNotice(graphics,"功能已经开启，您现在的骑兵是"+((troops[1]+prices[1])*100),0,0, screenWidth,20,3538944);
                            break;
                        case 7:
                            drawNotice(graphics,"功能已经开启，您现在的弓兵是"+((troops[2]+prices[2])*100),0,0, screenWidth,20,3538944);
                            break;
                    }
                }
                break;
            case 11:
            case 23:
                handleInput();
                graphics.setClip(0,0, screenWidth, screenHeight);
                drawPanel(graphics,-7,screenHeight -29,250,29,7171437,0);
                graphics.setColor(16777215);
                if(menuMode ==11)
                    graphics.drawString("请选择要攻打的城市",screenWidth >>1, screenHeight -29+6,Graphics.TOP|Graphics.HCENTER);
                else graphics.drawString("请选择移动目的地", screenWidth >>1, screenHeight -29+6,Graphics.TOP|Graphics.HCENTER);
                break;
            case 30:
                drawTradeDialog(graphics,-1);
                break;
            case 31:
                drawTradeDialog(graphics,1);
                break;
        }
    }

    void drawTroopDraft(Graphics graphics, int state){
        drawPanel(graphics,10,45,157,145,7274496,3538944);
        int[] t=new int[3];
        graphics.setColor(16777215);
        graphics.drawString(state ==0?"数量":"当前",62,52,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(state ==0?"金币":"剩余",112,52,Graphics.TOP|Graphics.LEFT);
        bestDist=0;
        for(index=0;index<3;index++){
            t[index]=troops[index]+prices[index];
            if(troopCursor==index){
                graphics.setColor(7274496);
                graphics.fillRect(14,72+20*index,149,19);
            }
            graphics.setColor(16777215);

            graphics.drawString(generalAttrNames[8+index],16,72+20*index,Graphics.TOP|Graphics.LEFT);
            switch (state){
                case 0:
                    graphics.drawString(String.valueOf(troops[index]*100),78,72+20*index,Graphics.TOP|Graphics.HCENTER);
                    dist=troops[index]*(40+index*10);
                    graphics.drawString(String.valueOf(dist),112,72+20*index,Graphics.TOP|Graphics.LEFT);
                    bestDist+=dist;
                    break;
                case 1:
                    bestDist=findGeneral(selectedCity, listOffset +cursor);
                    graphics.drawString(String.valueOf(generalStats[bestDist][8+index]*100),78,72+20*index,Graphics.TOP|Graphics.HCENTER);
                    graphics.drawString(String.valueOf(t[index]*100),112,72+20*index,Graphics.TOP|Graphics.LEFT);
                    break;
            }
            drawArrow(graphics,51,76+20*index,0,11565848,16767875);
            drawArrow(graphics,97,76+20*index,1,11565848,16767875);
        }

        if(state ==0){
            // Column 9 of the city holds gold. bestDist becomes the gold left after this draft,
            // and the key handling below relies on that value.
            bestDist=cityStats[cursorCity][9]-bestDist;
            graphics.drawString("剩余金钱"+bestDist,screenWidth >>1,135,Graphics.TOP|Graphics.HCENTER);
        }

        drawPanel(graphics,0,160,44,29,7274496,3538944);
        if(state ==0) drawPanel(graphics,screenWidth -47,160,44,29,7274496,3538944);
        graphics.setColor(16769223);
        graphics.drawString("确定",6,166,Graphics.TOP|Graphics.LEFT);
        if(state ==0) graphics.drawString("取消",screenWidth -41,166,Graphics.TOP|Graphics.LEFT);
        switch (keyCode){
            case -7:
                if(state ==0){
                    menuMode =3;
                }
                break;
            case -6:
                if(state ==0){
                    cityStats[cursorCity][9]=(short) bestDist;
                }
                draftStep =1;
                break;
            case -4:
                if(state ==0){
                    if(troops[troopCursor]>0){
                        troops[troopCursor]--;
                    }
                }else {
                    bestDist=findGeneral(selectedCity, listOffset +cursor);
                    if(generalStats[bestDist][8+troopCursor]>0){
                        generalStats[bestDist][8+troopCursor]--;
                        troops[troopCursor]++;
                    }
                }
                break;
            case -3:
                if(state ==0){
                    if((bestDist-(40+troopCursor*10))>= 0) {
                        troops[troopCursor]++;
                    }
                }else {
                    if(t[troopCursor]>0){
                        bestDist=findGeneral(selectedCity, listOffset +cursor);
                        if(calcScore(bestDist)<1200){
                            if(prices[troopCursor]==0)
                                troops[troopCursor]--;
                            else prices[troopCursor]--;
                            generalStats[bestDist][troopCursor+8]++;
                        }
                    }
                }
                break;
            case -2:
                if(troopCursor<2) troopCursor++;
                break;
            case -1:
                if(troopCursor>0) troopCursor--;
                break;
        }
        clearKey();
    }


    /**
     * Trade dialog: resource -1 buys grain with gold, 1 sells grain for gold; tradeAmount holds the
     * number of 100-grain units.
     */
    void drawTradeDialog(Graphics g, int resource) {
        drawPanel(g, 12, 70, 157, 83, 0x6F0000, 0x360000);
        g.setColor(0);
        g.setColor(0xFFFFFF);
        g.drawString("用上下键选择数量", screenWidth >> 1, 81, Graphics.TOP | Graphics.HCENTER);
        g.drawString("交易金币 " + tradeAmount * (resource == -1 ? 120 : 80), screenWidth >> 1, 102, Graphics.TOP | Graphics.HCENTER);
        g.drawString("粮食数量 " + tradeAmount * 100, screenWidth >> 1, 123, Graphics.TOP | Graphics.HCENTER);

        switch (keyCode) {
            case -7:
                menuMode = 3;
                break;
            case KEY_NUM5:
            case -6:
                menuMode = 3;
                switch (resource) {
                    case -1:
                        cityStats[cursorCity][9] -= tradeAmount * 120;
                        cityStats[cursorCity][10] += tradeAmount * 100;
                        break;
                    case 1:
                        cityStats[cursorCity][9] += tradeAmount * 80;
                        cityStats[cursorCity][10] -= tradeAmount * 100;
                        break;
                }
                appendText("交易成功", -1);
                break;
            case -1:
                switch (resource) {
                    case -1:
                        if ((tradeAmount + 1) * 120 <= cityStats[cursorCity][9]) {
                            tradeAmount++;
                        } else {
                            appendText("金币不足，不能增加", -1);
                        }
                        break;
                    case 1:
                        if ((tradeAmount + 1) * 100 <= cityStats[cursorCity][10]) {
                            tradeAmount++;
                        } else {
                            appendText("粮食不足，不能增加", -1);
                        }
                        break;
                }
                break;
            case -2:
                if (tradeAmount > 1) {
                    tradeAmount--;
                }
                break;
        }
        // The key is cleared so the same press is not handled again on the next frame.
        clearKey();
    }


    void drawNumber(Graphics g, int value, int x, int y) {
        digitIndex = 0;
        if (value < 0) {
            while (digitIndex < 4) {
                drawImageClipped(g, numberImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9 - 96, y);
                digitIndex++;
            }
        }
        if (value == 0) {
            drawImageClipped(g, numberImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9, y);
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
            drawImageClipped(g, numberImage, x + digitIndex * 9, y, 8, 11, x + digitIndex * 9 - digits[digits[9]] * 8, y);
            digitIndex++;
        }
    }


    void drawMap(Graphics g) {
        if (screenWidth >> 1 < markerX) {
            if (markerX + (screenWidth >> 1) < 256) {
                // With screenWidth 176 and a marker at x 150, the offset is 150 - 88 = 62.
                offsetX = (short) (markerX - (screenWidth >> 1));
            } else {
                // Near the right edge the offset pins to 256 - screenWidth, 80 on a 176-wide screen,
                // so the map's right border sits on the screen edge.
                offsetX = (short) (256 - screenWidth);
            }
        } else {
            offsetX = 0;
        }
        drawCities(g);
        drawFlagMarker(g);
        drawCityPanel(g);
    }


    void drawCityPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // draw city info panel box
        g.setColor(0x526C7C);
        g.fillRect(4, 4, 168, 42);
        g.setColor(0x405360);
        g.fillRect(6, 6, 164, 38);
        g.setColor(0x13303E);
        g.fillRect(42, 12, 42, 10);
        g.fillRect(41, 33, 58, 10);
        g.fillRect(109, 33, 58, 10);
        for (index = 0; index < buttonRects.length; index++) {
            g.setColor(buttonColors[index]);
            g.drawRect(buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3]);
        }
        if (cityPanelState != 0) {
            drawOutlinedText(g, cityNames[cursorCity], 62, 9, 0xFFED76, 0, false, Graphics.TOP | Graphics.HCENTER);
            if (cityStats[cursorCity][4] == playerFaction) {
                drawOutlinedText(g, "金  " + cityStats[cursorCity][9], 42, 29, 0xD4D6D5, 0, false, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, "粮  " + cityStats[cursorCity][10], 109, 29, 0xD4D6D5, 0, false, Graphics.TOP | Graphics.LEFT);
            } else {
                drawOutlinedText(g, "金  ????", 42, 29, 0xD4D6D5, 0, false, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, "粮  ????", 109, 29, 0xD4D6D5, 0, false, Graphics.TOP | Graphics.LEFT);
            }
            drawImageClipped(g, headImage, 7, 7, 30, 36, 7 - 30 * cityStats[cursorCity][4], 7);
        }
        // cityPanelState 1 and 2 count cityPanelStep down or up over frames; 2 reaches 0 after 8
        // frames and 1 returns to 3 at 0.
        switch (cityPanelState) {
            case 1:
                cityPanelStep--;
                if (cityPanelStep <= 0) {
                    cityPanelState = 3;
                    cityPanelStep = 0;
                }
                break;
            case 2:
                cityPanelStep++;
                if (cityPanelStep >= 8) {
                    cityPanelState = 0;
                    cityPanelStep = 0;
                }
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(panelImage, 89, 5, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, (189 + gameTurn / 12) + "年" + (gameTurn % 12 + 1) + "月", 106, 8, 0xF0FFFD, 0, false, Graphics.TOP | Graphics.LEFT);
    }


    void drawCities(Graphics g) {
        g.drawImage(mapImage, -offsetX, 50, Graphics.TOP | Graphics.LEFT);
        for (index = 0; index < cityStats.length; index++) {
            if (cityStats[index][4] >= 0) {
                drawImageClipped(g, cityMarkImage, cityStats[index][11] - offsetX + 1, cityStats[index][12] - 4, 14, 9, cityStats[index][11] - cityStats[index][4] * 14 - offsetX + 1, cityStats[index][12] - 4);
            }
        }
    }


    void drawFlag(Graphics g, int x, int y, boolean animate) {
        drawImageClipped(g, flagImage, x, y, 14, 10, x - flagFrame * 14, y);
        if (animate) {
            flagFrame = (byte) ((flagFrame + 1) % 4);
        }
    }


    void drawFlagMarker(Graphics g) {
        flagX = markerX - offsetX - 7;
        flagY = markerY - 14;
        drawFlag(g, flagX, flagY, true);
    }


    void handleInput() {
        if (flagState == 0) {
            // handle keyboard navigation
            switch (keyCode) {
                case -1: // up: move to neighbor city
                    bestDist = cityStats[cursorCity][5];
                    if (bestDist > 0) {
                        markerX = (short) (cityStats[bestDist][11] + 9);
                        markerY = (short) (cityStats[bestDist][12] + 6);
                        cursorCity = (byte) bestDist;
                    }
                    break;
                case -2: // down: move to neighbor city
                    bestDist = cityStats[cursorCity][6];
                    if (bestDist > 0) {
                        markerX = (short) (cityStats[bestDist][11] + 9);
                        markerY = (short) (cityStats[bestDist][12] + 6);
                        cursorCity = (byte) bestDist;
                    }
                    break;
                case -3: // left: move to neighbor city
                    bestDist = cityStats[cursorCity][7];
                    if (bestDist > 0) {
                        markerX = (short) (cityStats[bestDist][11] + 9);
                        markerY = (short) (cityStats[bestDist][12] + 6);
                        cursorCity = (byte) bestDist;
                    }
                    break;
                case -4: // right key
                    bestDist = cityStats[cursorCity][8];
                    if (bestDist > 0) {
                        markerX = (short) (cityStats[bestDist][11] + 9);
                        markerY = (short) (cityStats[bestDist][12] + 6);
                        cursorCity = (byte) bestDist;
                    }
                    break;
                case -7: // cancel
                    if (subState == 1) {
                        restoreCommandMenu();
                        clearKey();
                    }
                    break;
                case KEY_NUM5: // select
                    clearKey();
                    if (subState == 0 && cityStats[cursorCity][4] == playerFaction) {
                        subState = 1; // show command menu
                        menuIndex = 0;
                        menuMode = 0;
                        subStep = 5;
                        selectedCity = cursorCity; // remember current city
                    } else if (subState == 1 && menuMode > 10) {
                        // targeting a city to perform action
                        index = 0;
                        for (subIndex = 0; subIndex < 4; subIndex++) {
                            if (cityStats[selectedCity][5 + subIndex] == cursorCity) {
                                index = 1;
                                break;
                            }
                        }
                        if (index == 0) {
                            appendText("目标不在可达范围内", -1);
                        } else {
                            switch (menuMode) {
                                case 23:
                                    // own city only
                                    if (cityStats[cursorCity][4] != playerFaction) {
                                        appendText("不是己方城池", -1);
                                    } else {
                                        resetSelection();
                                    }
                                    break;
                                case 11:
                                    // attack
                                    if (cityStats[cursorCity][4] == playerFaction) {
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


    void resetSelection() {
        subState = 6;
        attrColumn = 0;
        listOffset = 0;
        cursor = 0;
        for (subIndex = 0; subIndex < 5; subIndex++) {
            playerChoices[subIndex] = -1;
        }
    }


    void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        for (dist = 0; dist < pauseMenuItems.length; dist++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            currentText = pauseMenuItems[dist];
            switch (dist) {
                case 4: // music toggle
                    currentText = currentText + (soundOn ? "已开" : "已关");
                    break;
            }
            if (menuCursor == dist) {
                bestDist = 9;
            } else {
                bestDist = 0;
            }
            g.drawImage(b1Image, 37 - bestDist, 21 + 29 * dist - 20, Graphics.TOP | Graphics.LEFT); // shift left when selected
            drawOutlinedText(g, currentText, 37 - bestDist + 20, 21 + 29 * dist + 6 - 20, 0, 0xFFFFFF, false, Graphics.TOP | Graphics.LEFT);
        }
        switch (keyCode) {
            case -1: // up
                menuCursor = (byte) (menuCursor == 0 ? pauseMenuItems.length - 1 : menuCursor - 1);
                break;
            case -2: // down
                menuCursor = (byte) ((menuCursor + 1) % pauseMenuItems.length);
                break;
            case -7: // cancel
                subState = 0;
                break;
            case KEY_NUM5:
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
                        soundOn = !soundOn;
                        // musicRestart is set so the sound change can be acted on elsewhere.
                        musicRestart = 1;
                        break;
                    case 5: // back to title
                        screenState = 1;
                        subState = 0;
                        break;
                }
                break;
        }
        clearKey();
    }


    /**
     * Fills both sides' general lists; attackerGenerals starts as the player's chosen orders and
     * defenderGenerals as the computer city's generals.
     */
    void startBattle(byte attacker, byte defender) {
        screenState = 3; // switch to battle
        subState = 0;
        generalCursor = 0;
        opponentIndex = 0;
        playerSide = 0;
        for (index = 0; index < 5; index++) {
            attackerGenerals[index] = playerChoices[index];
        }
        byte cityIdx = cityStats[attacker][4] == playerFaction ? defender : attacker; // the non-player city
        countCityUnits(cityIdx, 0);
        for (index = 0; index < 6; index++) {
            bestDist = findGeneral(cityIdx, index);
            if (bestDist >= 0) {
                if (index == 5) {
                    break;
                }
                defenderGenerals[index] = (byte) bestDist;
                if (calcScore(bestDist) == 0) {
                    generalStats[bestDist][8] = 1;
                }
            } else {
                if (index < 5) {
                    defenderGenerals[index] = -1;
                }
                if (cityStats[attacker][4] != playerFaction && digitIndex == index && digitIndex != 0) {
                    defenderGenerals[index - 1] = -1;
                }
            }
        }
        // When the computer attacks, the two lists are swapped so attackerGenerals always holds the
        // attacker and playerSide records that the player defends.
        playerGenerals = attackerGenerals;
        if (cityStats[attacker][4] != playerFaction) {
            attackerGenerals = defenderGenerals;
            defenderGenerals = playerGenerals;
            // playerGenerals ends up on the player's list in both cases, which the cursor checks
            // use.
            playerGenerals = defenderGenerals;
            playerSide = 1;
        }
    }


    void drawBattleScreen(Graphics g) {
        switch (subState) {
            case 0: // loading text
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("正在载入", screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
                subState = 1;
                subStep = 0;
                break;
            case 1: // animate
                if (subStep == 0) {
                    loadBattleImages();
                    subStep++;
                    transitionStep = 0;
                }
                drawFormation(g);
                switch (getCityControlBalance()) {
                    case -1:
                        playerFaction = 5;
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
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
        drawField(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, 0, 34, 85, 146, 0x826E2D, 0x564D15);
        drawPanel(g, screenWidth - 85, 34, 85, 146, 0x6F0000, 0x360000);
        drawPanel(g, -7, screenHeight - 29, 250, 29, 0x6D6D6D, 0);
        g.setColor(0xFFFFFF);
        g.drawString("请选择出战将领", screenWidth >> 1, screenHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x6F0000);
        g.fillRect(5 + (1 - playerSide) * 90, 55 + opponentIndex * 22, 76, 19);
        boolean leftHasGeneral = false, rightHasGeneral = false;
        for (index = 0; index < 5; index++) {
            if (index == generalCursor) {
                g.setColor(0x6F0000);
                g.fillRect(5 + playerSide * 90, 55 + index * 22, 76, 19);
            }
            if (attackerGenerals[index] >= 0) {
                if (calcScore(attackerGenerals[index]) > 0) {
                    g.setColor(0xF1EFC8);
                    leftHasGeneral = true;
                } else {
                    g.setColor(0x8E726F);
                }
                g.drawString(generalNames[attackerGenerals[index]], 11, 56 + index * 22, Graphics.TOP | Graphics.LEFT);
            }
            if (defenderGenerals[index] >= 0) {
                if (calcScore(defenderGenerals[index]) > 0) {
                    g.setColor(0xF1EFC8);
                    rightHasGeneral = true;
                } else {
                    g.setColor(0x8E726F);
                }
                g.drawString(generalNames[defenderGenerals[index]], 99, 56 + index * 22, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (playerSide == 0) {
            if (!rightHasGeneral) {
                for (index = 0; index < generalStats.length; index++) {
                    if (generalStats[index][13] == cursorCity && generalStats[index][14] < -1) {
                        generalStats[index][14] = -1;
                    }
                }
                for (index = 0; index < 5; index++) {
                    if (playerChoices[index] >= 0) {
                        generalStats[playerChoices[index]][13] = cursorCity;
                    }
                }
                appendText("成功占领" + cityNames[cursorCity], -1);
                setCityOwner(playerFaction, cursorCity);
                restoreCommandMenu();
                return;
            }
            if (!leftHasGeneral) {
                appendText("兵力不足，我方从" + cityNames[cursorCity] + "撤退", -1);
                restoreCommandMenu();
                return;
            }
        } else if (playerSide == 1) {
            if (!rightHasGeneral) {
                setCityOwner(activeFaction, cursorCity);
                for (index = 0; index < generalStats.length; index++) {
                    if (generalStats[index][13] == cursorCity && generalStats[index][14] < -1) {
                        generalStats[index][14] = -1;
                    }
                }
                for (index = 0; index < 5; index++) {
                    if (attackerGenerals[index] >= 0) {
                        generalStats[attackerGenerals[index]][13] = cursorCity;
                    }
                }
                screenState = 2;
                subState = 8;
                return;
            }
            if (!leftHasGeneral) {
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
                if (generalCursor < 4 && playerGenerals[generalCursor + 1] >= 0) {
                    generalCursor++;
                }
                break;
            case KEY_NUM5:
                if (playerSide == 0) {
                    bestDist = attackerGenerals[generalCursor];
                    digitIndex = defenderGenerals[opponentIndex];
                    if (calcScore(bestDist) <= 0) {
                        break;
                    }
                } else {
                    bestDist = attackerGenerals[opponentIndex];
                    digitIndex = defenderGenerals[generalCursor];
                    if (calcScore(digitIndex) <= 0) {
                        break;
                    }
                }
                // left side units fill slots from 0, right side from 12
                dist = 0;
                enemySlot = 12;
                for (index = 0; index < 24; index++) {
                    battleUnits[index][3] = 0;
                }
                for (index = 2; index >= 0; index--) {
                    for (subIndex = 0; subIndex < generalStats[bestDist][8 + index]; subIndex++) {
                        battleUnits[dist][0] = (short) index;
                        battleUnits[dist][1] = unitStartPositions[dist][0];
                        battleUnits[dist][2] = unitStartPositions[dist][1];
                        battleUnits[dist][3] = formationData[index][2];
                        battleUnits[dist][4] = 0;
                        dist++;
                    }
                    for (subIndex = 0; subIndex < generalStats[digitIndex][8 + index]; subIndex++) {
                        battleUnits[enemySlot][0] = (short) index;
                        battleUnits[enemySlot][1] = unitStartPositions[enemySlot][0];
                        battleUnits[enemySlot][2] = unitStartPositions[enemySlot][1];
                        battleUnits[enemySlot][3] = formationData[index][2];
                        battleUnits[enemySlot][4] = 0;
                        enemySlot++;
                    }
                }
                battleBusy = 0;
                tacticCursor = 0;
                battleStep = 0;
                battleAction = -2;
                for (int i = 0; i < 3; i++) {
                    chargeOrders[i] = 0;
                }
                subState = 3; // enter battle
                break;
            default:
                break;
        }
        clearKey();
    }


    void drawBattle(Graphics g) {
        drawField(g);
        if (battleBusy == 1 && battleAction < 0) {
            switch (updateUnits()) {
                case 0:
                    if (playerSide == 0) {
                        opponentIndex++;
                    }
                    subState = 2;
                    generalCursor = 0;
                    break;
                case 1:
                    if (playerSide == 1) {
                        opponentIndex++;
                    }
                    subState = 2;
                    generalCursor = 0;
                    break;
            }
        }
        drawUnits(g, battleFrame);
        drawHud(g);
        if (battleBusy == 0) {
            drawTacticMenu(g);
        }
    }


    void drawTacticMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, 40, 50, 90, 120, 0x6F0000, 0x360000);
        for (index = 0; index < battleMenuItems.length; index++) {
            if (index == tacticCursor) {
                g.setColor(0x6F0000);
                g.fillRect(45, 55 + index * 20 + 3, 81, 20);
            }
            g.setColor(0xFFFFFF);
            g.drawString(battleMenuItems[index], 52, 60 + index * 20, Graphics.TOP | Graphics.LEFT);
        }
        switch (keyCode) {
            case -1:
                if (tacticCursor > 0) {
                    tacticCursor--;
                }
                break;
            case -2:
                if (tacticCursor < battleMenuItems.length - 1) {
                    tacticCursor++;
                }
                break;
            case KEY_NUM5:
                switch (tacticCursor) {
                    case 1:
                    case 2:
                    case 3:
                        chargeOrders[tacticCursor - 1] = 1;
                        break;
                    case 4:
                        casterGeneral = playerGenerals[generalCursor];
                        if (generalStats[casterGeneral][2] < 50) {
                            bestDist = 90;
                        } else {
                            bestDist = 120;
                            bestDist -= generalStats[casterGeneral][6];
                        }
                        if (generalStats[casterGeneral][2] < bestDist) {
                            appendText("魔法值不足", -1);
                            break;
                        }
                        generalStats[casterGeneral][2] -= bestDist;
                        if (generalStats[casterGeneral][2] < 0) {
                            generalStats[casterGeneral][2] = 0;
                        }
                        battleAction = 0;
                        battleBusy = 1;
                        if (playerSide == 0) {
                            attackerSide = 0;
                        } else {
                            attackerSide = 1;
                        }
                        break;
                }
                if (tacticCursor < 4) {
                    battleBusy = 1;
                }
        }
        clearKey();
    }


	byte updateUnits(){
		switch(keyCode){
			case -7:
			case KEY_NUM5:
	            battleBusy=0;
				tacticCursor=0;
				break;
			 default:
			break;
		}
		clearKey();
		
		battleFrame++;
		if(battleFrame>10000 || battleFrame<0){
			battleFrame=0;
		}
		for(index=0;index<12;index++){
			if(battleUnits[index][3]>0){
				bestDist = 9999999;
				digitIndex = -1;
				for(subIndex=12;subIndex<24;subIndex++){
					if(battleUnits[subIndex][3]>0){
						dist = Math.abs(battleUnits[index][1]-battleUnits[subIndex][1])+Math.abs(battleUnits[index][2]-battleUnits[subIndex][2]);
						if(dist<bestDist){
							bestDist = dist;
							digitIndex=subIndex;
						}
					}
				}
				if(digitIndex==-1){
					return 0;
				}
				else{
					if(battleUnits[index][4]>=formationData[battleUnits[index][0]][1]){
						if(Math.abs(battleUnits[index][1]-battleUnits[digitIndex][1])<=formationData[battleUnits[index][0]][3] && Math.abs(battleUnits[index][2]-battleUnits[digitIndex][2])<=formationData[battleUnits[index][0]][4]){
							battleUnits[index][4]=100;
							battleUnits[digitIndex][3]-=formationData[battleUnits[index][0]][5];
							if(battleUnits[digitIndex][3]<=0){
					            if(playerSide==0){
                                   generalStats[defenderGenerals[opponentIndex]][8+battleUnits[digitIndex][0]]-=1;
                                }else{
					            	generalStats[defenderGenerals[generalCursor]][8+battleUnits[digitIndex][0]]-=1;
                				}
					            battleUnits[digitIndex][3]=0;
								rightScores[0]+=100;
					        }
					        continue;
						}
					}else{
						battleUnits[index][4]+=1;
					}
					// When the player's side is left, a formation moves only if its chargeOrders
					// entry is nonzero; the other side always advances.
					if(playerSide!=0 || chargeOrders[battleUnits[index][0]]!=0){						

						if(battleUnits[index][1]<battleUnits[digitIndex][1]){
							battleUnits[index][1]+=formationData[battleUnits[index][0]][0];
						}else if(battleUnits[index][1]>battleUnits[digitIndex][1]){
							battleUnits[index][1]-=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]<battleUnits[digitIndex][2]){
							battleUnits[index][2]+=formationData[battleUnits[index][0]][0];
						}else if(battleUnits[index][2]>battleUnits[digitIndex][2] && battleUnits[index][2]>70){
							battleUnits[index][2]-=formationData[battleUnits[index][0]][0];
						}
					}
				}								
			}
		}
		for(index=12;index<24;index++){
			if(battleUnits[index][3]>0){
				bestDist = 999999999;
				digitIndex = -1;
				for(subIndex=0;subIndex<12;subIndex++){
					if(battleUnits[subIndex][3]>0){
						dist = Math.abs(battleUnits[index][1]-battleUnits[subIndex][1])+Math.abs(battleUnits[index][2]-battleUnits[subIndex][2]);
						if(dist<bestDist){
							bestDist = dist;
							digitIndex=subIndex;
						}
					}
				}
				if(digitIndex==-1){
					return 1;
				}
				else{
					if(battleUnits[index][4]>=formationData[battleUnits[index][0]][1]){
						if(Math.abs(battleUnits[index][1]-battleUnits[digitIndex][1])<=formationData[battleUnits[index][0]][3] && Math.abs(battleUnits[index][2]-battleUnits[digitIndex][2])<=formationData[battleUnits[index][0]][4]){
							battleUnits[index][4]=100;					
							battleUnits[digitIndex][3]-=formationData[battleUnits[index][0]][5];
							if(battleUnits[digitIndex][3]<=0){
								if(playerSide==0){
                                   generalStats[attackerGenerals[generalCursor]][8+battleUnits[digitIndex][0]]-=1;
								}else{
                                   generalStats[attackerGenerals[opponentIndex]][8+battleUnits[digitIndex][0]]-=1;
                                }
								leftScores[0]+=100;
								battleUnits[digitIndex][3]=0;
					        }
					        continue;
						}
					}else{
						battleUnits[index][4]+=1;
					}

					if(playerSide!=1 ||  chargeOrders[battleUnits[index][0]]!=0){
						if(battleUnits[index][1]<battleUnits[digitIndex][1]){
							battleUnits[index][1]+=formationData[battleUnits[index][0]][0];
						}	
						if(battleUnits[index][1]>battleUnits[digitIndex][1]){
							battleUnits[index][1]-=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]<battleUnits[digitIndex][2]){
							battleUnits[index][2]+=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]>battleUnits[digitIndex][2] && battleUnits[index][2]>70){
							battleUnits[index][2]-=formationData[battleUnits[index][0]][0];
						}
					}
				}								
			}
		}

		return -1;
	}


	void drawUnits(Graphics graphics, int frame) {
		for (index = 0; index < 24; index++) {
			unitDrawn[index] = 0;
		}
		digitIndex = -1;
		for (index = 0; index < 24; index++) {
			bestDist = 1000;
			dist = -1;
			for (subIndex = 0; subIndex < 24; subIndex++) {
				if (battleUnits[subIndex][3] > 0 && battleUnits[subIndex][2] <= bestDist && battleUnits[subIndex][2] >= digitIndex &&
					unitDrawn[subIndex] == 0) {
					bestDist = battleUnits[subIndex][2];
					dist = subIndex;
				}
			}
			if (dist == -1) {
				break;
			}
			unitDrawn[dist] = 1;
			digitIndex = bestDist;
			// Sprite index is formation*2, plus 6 for the right side, plus the animation frame
			// frame%2, giving 12 sprite slots.
			enemySlot = battleUnits[dist][0] << 1;
			if (dist >= 12) {
				enemySlot += 6;
			}
			posX = battleUnits[dist][1];
			posY = battleUnits[dist][2];
			enemySlot += frame % 2;
			drawImageClipped(graphics, soldierImage, posX, posY, spriteBounds[enemySlot][2], spriteBounds[enemySlot][3], posX + spriteBounds[enemySlot][0], posY + spriteBounds[enemySlot][1]);
			if (battleUnits[dist][4] == 100) {
				if (enemySlot < 6) {
					posX += spriteBounds[enemySlot][2];
					drawImageClipped(graphics, soldierImage, posX, posY, 15, 12, posX - 44, posY - 26);
				}
				else {
					posX -= 15;
					drawImageClipped(graphics, soldierImage, posX, posY, 15, 12, posX - 44, posY - 38);
				}
				battleUnits[dist][4] = 0;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			for (subIndex = 0; subIndex < 3; subIndex++) {
				if (leftScores[subIndex] > 0) {
					drawNumber(graphics, leftScores[subIndex], 50, 100 - subIndex * 5);
				}
				if (rightScores[subIndex] > 0) {						
					drawNumber(graphics, rightScores[subIndex], 117, 100 - subIndex * 5);
				}
			}
		}
		leftScores[2] = leftScores[1];
		leftScores[1] = leftScores[0];
		leftScores[0] = 0;
		rightScores[2] = rightScores[1];
		rightScores[1] = rightScores[0];
		rightScores[0] = 0;
		if (battleAction == -2 && nextRandom(1000) <= 8) {
			battleBusy = 1;
			battleAction = 0;
			if (playerSide == 0) {
				attackerSide = 1;
				casterGeneral = defenderGenerals[opponentIndex];
			}
			else {
				attackerSide = 0;
				casterGeneral = attackerGenerals[opponentIndex];
			}
		}
		if (battleAction >= 0) {
			// The effect spreads over the effectSpots positions, each starting one frame later and
			// cycling through 5 animation frames picked by general column 12.
			for (index = 0; index < effectSpots.length; index++) {
				if (battleAction >= index) {
					dist = (battleAction - index) % 5 + generalStats[casterGeneral][12] * 5;
					posX = (short)(effectSpots[index][0] - spriteAreas[dist][2]);
					posY = (short)(effectSpots[index][1] - spriteAreas[dist][3]);
					drawImageClipped(graphics, effectImage, posX, posY, spriteAreas[dist][4], spriteAreas[dist][5], posX + spriteAreas[dist][0], posY + spriteAreas[dist][1]);
				}
			}
			battleAction++;
			if (battleAction >= 12) {
				battleAction = -2;
				if (generalStats[casterGeneral][6] < 50) {
					bestDist = 100;
				}
				else {
					bestDist = 11 * (generalStats[casterGeneral][6] - 50);
				}
				bestDist = (bestDist + 50) / 100 * 100;
				if (attackerSide == 0) {
					rightScores[0] = bestDist;
					digitIndex = 12;
					enemySlot = 24;
				}
				else {
					leftScores[0] = bestDist;
					digitIndex = 0;
					enemySlot = 12;
				}
				bestDist = 0;
				for (index = digitIndex; index < enemySlot; index++) {
					if (battleUnits[index][3] > 0) {
						if (attackerSide == 0) {
							generalStats[defenderGenerals[playerSide == 0 ? opponentIndex : generalCursor]][8 + battleUnits[index][0]]--;
						}
						else {
							generalStats[attackerGenerals[playerSide == 0 ? generalCursor : opponentIndex]][8 + battleUnits[index][0]]--;
						}
						battleUnits[index][3] = 0;
						bestDist++;
						if (bestDist >= (attackerSide == 0 ? rightScores[0] : leftScores[0]) / 100) {
							break;
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	
	 
   	void drawField(Graphics currentGraphics) {
   		if (battleAction < 0) {
   			offsetX =0;
   			offsetY =0;
   			for (posY =0; posY < fieldRows; posY++) {
   				posX =0;
   				while (posX < fieldCols) {
   					currentGraphics.setClip(offsetX, offsetY, 16, 16);
   					// Each tile value selects a 16x16 cell in a sheet tileSheetCols cells wide, e.g.
   					// value 19 with width 8 gives row 2, column 3.
   					tileRow = fieldTiles[posX][posY] / tileSheetCols;
   					tileCol = fieldTiles[posX][posY] - tileRow *tileSheetCols;
   					currentGraphics.drawImage(fieldImage, offsetX - (tileCol << 4), offsetY - (tileRow << 4), Graphics.TOP | Graphics.LEFT);
   					offsetX += 16;
   					posX++;
   				}
   				offsetX =0;
   				offsetY += 16;
   			}
   		}
   		else {
   			currentGraphics.setColor(0);
   			currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
   		}
   	}

	
	void drawHud(Graphics currentGraphics){
		currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(0X526C7C);
        currentGraphics.fillRect(4, 4, 168, 42);
		currentGraphics.setColor(0X405360);
		currentGraphics.fillRect(6, 6, 164, 38);		
		currentGraphics.setColor(0X253534);
		currentGraphics.fillRect(43, 8, 91, 17);

		currentGraphics.setColor(0X13303E);
 		currentGraphics.fillRect(41, 31, 41, 9);
 		currentGraphics.fillRect(92, 31, 41, 9);				
		
   		for(index=0;index<4;index++){
			currentGraphics.setColor(buttonColors[index]);
	        currentGraphics.drawRect(buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3]);				
		}		

        currentGraphics.setColor(0X31414A);
		currentGraphics.drawRect(43, 30, 42, 10);
		currentGraphics.drawRect(92, 30, 42, 10);
        currentGraphics.setColor(0XCEA249);
        currentGraphics.drawRect(42, 7,92, 18);		
		drawOutlinedText(currentGraphics,cityNames[cursorCity],(screenWidth>>1), 8, 0XFFE612,0,false,Graphics.TOP|Graphics.HCENTER);			

		if(playerSide==0){
			digitIndex=attackerGenerals[generalCursor];
			enemySlot=defenderGenerals[opponentIndex];
			index=playerFaction;
			subIndex=cityStats[cursorCity][4];
		}else{
			digitIndex=attackerGenerals[opponentIndex];
			enemySlot=defenderGenerals[generalCursor];
			index=activeFaction;
			subIndex=playerFaction;
		}
        
		drawImageClipped(currentGraphics,headImage,7, 7,30, 36,7-(30*index),7);
		drawImageClipped(currentGraphics,headImage,139, 7,30, 36,139-(30*subIndex),7);
		
		drawOutlinedText(currentGraphics,String.valueOf(calcScore(digitIndex)),64, 28, 0XEAB7B3,0,false,Graphics.TOP|Graphics.HCENTER);
		drawOutlinedText(currentGraphics,String.valueOf(calcScore(enemySlot)), 112, 28,0XEAB7B3,0,false,Graphics.TOP|Graphics.HCENTER);
	}

	
	int calcScore(int general){
		if(general<0){
			return 0;
		}
		return 100*(generalStats[general][8]+generalStats[general][9]+generalStats[general][10]);
		
	}


	void loadBattleImages(){
		loadTiles();

		DataInputStream dataInputStream=null;

		try {
			Class resourceClass;
			if(GameMidlet.instance instanceof TextMessage){
				resourceClass= TextMessage.class;
			}
			else if(GameMidlet.instance instanceof MessageConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			dataInputStream=new DataInputStream(resourceClass.getResourceAsStream("/t1.d"));		
			dataInputStream.skipBytes(4);
			byte nn=dataInputStream.readByte();
			byte nameLength;
			byte[] imgData;
			String path;
			int dataLength;
			Image image;
			for(int i=0;i<nn;i++){
				nameLength=dataInputStream.readByte();
				imgData = new byte[nameLength];    
				dataInputStream.readFully(imgData,0,nameLength);
				path=new String(imgData,"ISO8859_1");	
				
				dataLength = dataInputStream.readInt();
				imgData = new byte[dataLength];	
				dataInputStream.readFully(imgData,0,dataLength);						
				image= Image.createImage(imgData,0, imgData.length);
				
				if(path.equals("s.png")){
					soldierImage=image;
				}  

				if(path.equals("m.png")){
					effectImage=image;
				}      
		
				if(path.equals("fb.png")){
					fieldImage=image;
				}   			
			}
			dataInputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}


	void loadTiles(){
		fieldTiles=null;
		DataInputStream dataInputStream=null;
		try {
			Class resourceClass;
			if(GameMidlet.instance instanceof TextMessage){
				resourceClass= TextMessage.class;
			}
			else if(GameMidlet.instance instanceof MessageConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			dataInputStream=new DataInputStream(resourceClass.getResourceAsStream("/f.c"));
			fieldCols=dataInputStream.readByte();
			fieldRows=dataInputStream.readByte();
			System.gc();
			fieldTiles=new byte[fieldCols][fieldRows];
			fieldTileExtras=new byte[fieldCols][fieldRows];
			short nSameTile=0;
			for(index=0;index<fieldCols;index++){
				for(subIndex=0;subIndex<fieldRows;subIndex++){
					if(nSameTile>0){  
						nSameTile--;  
					}  
					else{  
						byte n=dataInputStream.readByte();  
						// -2 starts a run: the previous tile repeats for the count that follows
						if (n== -2){  
							nSameTile = (short)(dataInputStream.readShort()-1);  
						}  
						else{
							// lastCell holds the last decoded cell so runs can reuse it.
							lastCell[0]=n; 
							lastCell[1]=dataInputStream.readByte();
							lastCell[2]=dataInputStream.readByte();
						}  
					} 
					fieldTiles[index][subIndex] = lastCell[0];
					fieldTileExtras[index][subIndex] = lastCell[2];
				}  
			}			
			dataInputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		System.gc();
	}


	boolean drawTransition(Graphics graphics, boolean open) {
		graphics.setColor(0);
		for (index = 0; index < 14; index++) {
			graphics.fillRect((index + transitionStep) * 20 - 160, 0, open ? index * 2 : 18 - index * 2, screenHeight);
		}
		graphics.fillRect(open ? (index + transitionStep) * 20 - 160 : -160, 0, open ? screenWidth + 50 : transitionStep * 20, screenHeight);
		transitionStep += 1;
		if (transitionStep > 14) {
			transitionStep = 0;
			if (!open) {
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			return false;
		}
		return true;
	}


	void drawPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x + 5, y + 5, width - 9, height - 9);

		graphics.setColor(0X6D6D6D);
		graphics.drawRoundRect(x, y, width, height, 8, 8);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);

		graphics.setColor(0XB5B8B5);
		graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);

		graphics.setColor(0X6D6D6D);
		graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
		graphics.drawRect(x + 3, y + 3, width - 6, height - 6);

		graphics.setColor(borderColor);
		graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
		graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
	}

	
	void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int dx, int dy) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

		
	void loadMap(){
		if(mapImage==null){
			mapImage= loadPackedImage("map.png","/c.d");
		}
			
		DataInputStream dataInputStream=null;
		try {
			Class resourceClass;
			if(GameMidlet.instance instanceof TextMessage){
				resourceClass= TextMessage.class;
			}
			else if(GameMidlet.instance instanceof MessageConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			dataInputStream=new DataInputStream(resourceClass.getResourceAsStream("1.m"));
			gridWidth=dataInputStream.readByte();
			gridHeight=dataInputStream.readByte();
			mapGrid=new byte[gridWidth][gridHeight];
			mapData=new byte[gridWidth][gridHeight];
			cityOwners=new byte[gridWidth][gridHeight];
			short nSameTile=0;
			for(index=0;index<gridWidth;index++){
				for(subIndex=0;subIndex<gridHeight;subIndex++){
					if(nSameTile>0){  
						nSameTile--;  
					}  
					else{  
						byte c=dataInputStream.readByte();  
						// -2 starts a run: the previous cell repeats for the count that follows
						if (c== -2){  
							nSameTile =(short)(dataInputStream.readShort()-1);  
						}  
						else{
							lastCell[0]=c; 
							lastCell[1]=dataInputStream.readByte();
							lastCell[2]=dataInputStream.readByte();
						}  
					} 
					mapGrid[index][subIndex]=lastCell[0];
					mapData[index][subIndex]=lastCell[1];
					cityOwners[index][subIndex]=lastCell[2];
				}  
			}			
			
			bestDist=dataInputStream.readShort();
			generalStats=new byte[bestDist][15];
			generalNames=new String[bestDist];
			for(index=0;index<bestDist;index++){		
				for(subIndex=0;subIndex<15;subIndex++){
					generalStats[index][subIndex]=dataInputStream.readByte();		
				}
				digitIndex=dataInputStream.readByte();
				byte[] imgData = new byte[digitIndex];			
				dataInputStream.readFully(imgData,0,digitIndex);
				generalNames[index]=new String(imgData,"UTF-8");
			}					
			dataInputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		clearKey();
	}


    // Reads the packed resource: 4 header bytes, an entry count, then name/length/data entries
    void loadMainImages() {
        try {
            GameMidlet owner = GameMidlet.instance;
            Class resourceClass;
            if (owner instanceof TextMessage) {
                resourceClass = TextMessage.class;
            } else if (owner instanceof MessageConnection) {
                resourceClass = MessageConnection.class;
            } else {
                resourceClass = owner.getClass();
            }
            DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream("/c.d"));
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                byte[] data = new byte[dataLength];
                stream.readFully(data, 0, dataLength);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("f.png")) {
                    cityMarkImage = image;
                }
                if (name.equals("b4.png")) {
                    this.panelImage = image;
                }
                if (name.equals("b1.png")) {
                    b1Image = image;
                }
                if (name.equals("b3.png")) {
                    b3Image = image;
                }
                if (name.equals("name.png")) {
                    nameImage = image;
                }
                if (name.equals("number.png")) {
                    numberImage = image;
                }
                if (name.equals("turn.png")) {
                    iconImage = image;
                }
                if (name.equals("turn1.png")) {
                    flagImage = image;
                }
                if (name.equals("head.png")) {
                    headImage = image;
                }
                if (name.equals("turn3.png")) {
                    generalImage = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void loadTitleImages() {
        try {
            GameMidlet owner = GameMidlet.instance;
            Class resourceClass;
            if (owner instanceof TextMessage) {
                resourceClass = TextMessage.class;
            } else if (owner instanceof MessageConnection) {
                resourceClass = MessageConnection.class;
            } else {
                resourceClass = owner.getClass();
            }
            DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream("/t1.d"));
            stream.skipBytes(4);
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                byte[] data = new byte[dataLength];
                stream.readFully(data, 0, dataLength);
                Image image = Image.createImage(data, 0, data.length);
                if (name.equals("b2.png")) {
                    b2Image = image;
                }
                if (name.equals("title.png")) {
                    titleImage = image;
                    titleImage = Image.createImage("/imgTitleName.png");
                }
                if (name.equals("p1.png")) {
                    bannerImages[0] = image;
                }
                if (name.equals("p2.png")) {
                    bannerImages[1] = image;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void appendText(String text, int tag) {
        messageText = messageText + text;
        this.messageWidth = tag;
        inputPending = true;
        messagePage = 0;
    }


    void handleMessageKey() {
        switch (keyCode) {
            case -7:
            case -6:
            case -2:
            case KEY_NUM5:
                messagePage++;
                break;
            case -1:
                if (messagePage > 0) {
                    messagePage--;
                }
                break;
            default:
                break;
        }
        clearKey();
    }


    void drawMessage(Graphics graphics) {
        int lines = 1;
        int top = 84;
        int left = 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, 7, top - 4, 162, 33, 8547885, 0);
        int lineCount = 0;
        int column = 0;
        int pos;
        // Skip the characters of the pages already shown
        for (pos = 0; pos < messageText.length() && lineCount / lines < messagePage; pos++) {
            column++;
            if (column >= lineChars || messageText.charAt(pos) == '\n') {
                lineCount++;
                column = 0;
            }
        }
        if (pos < messageText.length()) {
            graphics.setColor(15195071);
            drawWrappedText(graphics, messageText, left, top + 4, pos, lines, lineChars);
        } else {
            messagePage = 0;
            messageText = "";
            inputPending = false;
        }
    }


    void setDefaultFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }


    // '\n' breaks a line; '&' is not drawn and restarts the column count
    void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineLength) {
        String line = "";
        int lineNumber = 0;
        int column = 0;
        for (; start < text.length() && lineNumber < maxLines; start++) {
            if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
                line = line + text.charAt(start);
            }
            if (++column >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
                graphics.drawString(line, x, y + lineNumber * 18, 0);
                lineNumber++;
                column = 0;
                line = "";
            }
            if (text.charAt(start) == '&') {
                column = 0;
            }
        }
    }


    public void saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(playerFaction);
            dataOut.writeShort(gameTurn);
            index = 1;
            while (index < cityStats.length) {
                subIndex = 0;
                while (subIndex < 11) {
                    // Columns 5..8 and 11..12 are not saved, so their values after a load come
                    // from whatever reset or loadMap leaves.
                    if (subIndex < 5 || subIndex > 8) {
                        dataOut.writeShort(cityStats[index][subIndex]);
                    }
                    subIndex++;
                }
                index++;
            }
            index = 0;
            while (index < generalStats.length) {
                dataOut.writeByte(generalStats[index][1]);
                dataOut.writeByte(generalStats[index][2]);
                dataOut.writeByte(generalStats[index][7]);
                dataOut.writeByte(generalStats[index][8]);
                dataOut.writeByte(generalStats[index][9]);
                dataOut.writeByte(generalStats[index][10]);
                dataOut.writeByte(generalStats[index][13]);
                dataOut.writeByte(generalStats[index][14]);
                index++;
            }
            for (int i = 0; i < 3; i++) {
                dataOut.writeByte(paymentCosts[i]);
            }
            byte[] record = byteOut.toByteArray();
            dataOut.close();
            byteOut.close();
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            System.gc();
            this.messageText = "";
            appendText("\u4fdd\u5b58\u6210\u529f", -1);
        } catch (Exception e) {}
    }


    public byte loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("sunx_sanguo", true);
            if (store.getNumRecords() > 0) {
                reset();
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                playerFaction = dataIn.readInt();
                gameTurn = dataIn.readShort();
                // generalStats must be allocated before its fields are filled below, so scene data
                // is loaded first if absent.
                if (mapGrid == null) {
                    loadMap();
                }
                index = 1;
                while (index < cityStats.length) {
                    subIndex = 0;
                    while (subIndex < 11) {
                        if (subIndex < 5 || subIndex > 8) {
                            cityStats[index][subIndex] = dataIn.readShort();
                            if (subIndex == 4 && cityStats[index][subIndex] >= 0) {}
                        }
                        subIndex++;
                    }
                    index++;
                }
                index = 0;
                while (index < generalStats.length) {
                    generalStats[index][1] = dataIn.readByte();
                    generalStats[index][2] = dataIn.readByte();
                    generalStats[index][7] = dataIn.readByte();
                    generalStats[index][8] = dataIn.readByte();
                    generalStats[index][9] = dataIn.readByte();
                    generalStats[index][10] = dataIn.readByte();
                    generalStats[index][13] = dataIn.readByte();
                    generalStats[index][14] = dataIn.readByte();
                    index++;
                }
                index = 0;
                while (index < 3) {
                    paymentCosts[index] = dataIn.readByte();
                    index++;
                }
                dataIn.close();
                byteIn.close();
                System.gc();
                cityPanelState = 3;
                screenState = 2;
                subState = 3;
                // stage is used as an index into factionStartStats, so a saved value outside 0..5 throws
                // and is caught below.
                cursorCity = factionStartStats[playerFaction][0];
                return 1;
            }
            store.closeRecordStore();
            this.messageText = "";
            appendText("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }


    // Direction 0..3: left, right, up, down
    void drawArrow(Graphics graphics, int x, int y, int direction, int outlineColor, int fillColor) {
        if (direction == 0) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 3, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 4, x + 7, y + 7);
            graphics.drawLine(x + 7, y + 0, x + 7, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 3, 2, 2);
            graphics.fillRect(x + 4, y + 2, 2, 4);
            graphics.fillRect(x + 6, y + 1, 1, 6);
        }
        if (direction == 1) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 3);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 4);
            graphics.drawLine(x + 0, y + 0, x + 0, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 2, 2);
            graphics.fillRect(x + 2, y + 2, 2, 4);
            graphics.fillRect(x + 1, y + 1, 1, 6);
        }
        if (direction == 2) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 6, 6, 1);
            graphics.fillRect(x + 2, y + 4, 4, 2);
            graphics.fillRect(x + 3, y + 2, 2, 2);
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 7);
            graphics.drawLine(x + 0, y + 7, x + 3, y + 0);
            graphics.drawLine(x + 4, y + 0, x + 7, y + 7);
        }
        if (direction == 3) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 0, x + 3, y + 7);
            graphics.drawLine(x + 4, y + 7, x + 7, y + 0);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, 6, 1);
            graphics.fillRect(x + 2, y + 2, 4, 2);
            graphics.fillRect(x + 3, y + 4, 2, 2);
        }
    }


    // Replaces colors in a PNG's PLTE chunk and rewrites the chunk's CRC
    public void recolorPalette(byte[] png, int[] fromColors, int[] toColors) {
        int paletteStart = png.length;
        int crc = -1;
        try {
            index = 0;
            while (index < paletteStart) {
                if (png[index] == 80 && png[index + 1] == 76 && png[index + 2] == 84 && png[index + 3] == 69) {
                    paletteStart = index;
                    break;
                }
                index++;
            }
            index = 0;
            while (index < 4) {
                crc = crc32Step(png[paletteStart + index], crc);
                index++;
            }
            int paletteLength = (png[paletteStart - 4] & 0xff) << 24 | (png[paletteStart - 3] & 0xff) << 16
                    | (png[paletteStart - 2] & 0xff) << 8 | png[paletteStart - 1] & 0xff;
            for (int offset = 0; offset < paletteLength; offset += 3) {
                int red = png[paletteStart + 4 + offset] & 0xff;
                int green = png[paletteStart + 4 + offset + 1] & 0xff;
                int blue = png[paletteStart + 4 + offset + 2] & 0xff;
                subIndex = 0;
                while (subIndex < fromColors.length) {
                    if (red == (fromColors[subIndex] >> 16 & 0xff) && green == (fromColors[subIndex] >> 8 & 0xff) && blue == (fromColors[subIndex] & 0xff)) {
                        red = toColors[subIndex] >> 16 & 0xff;
                        green = toColors[subIndex] >> 8 & 0xff;
                        blue = toColors[subIndex] & 0xff;
                        png[paletteStart + 4 + offset] = (byte) red;
                        png[paletteStart + 4 + offset + 1] = (byte) green;
                        png[paletteStart + 4 + offset + 2] = (byte) blue;
                    }
                    subIndex++;
                }
                int crcRed = crc32Step(png[paletteStart + 4 + offset], crc);
                int crcGreen = crc32Step(png[paletteStart + 4 + offset + 1], crcRed);
                crc = crc32Step(png[paletteStart + 4 + offset + 2], crcGreen);
            }
            int checksum = ~crc;
            png[paletteStart + 4 + paletteLength] = (byte) (checksum >> 24);
            png[paletteStart + 4 + paletteLength + 1] = (byte) (checksum >> 16);
            png[paletteStart + 4 + paletteLength + 2] = (byte) (checksum >> 8);
            png[paletteStart + 4 + paletteLength + 3] = (byte) checksum;
            return;
        } catch (Exception e) {}
    }


    // One byte of a CRC-32 (polynomial 0xedb88320)
    public int crc32Step(byte value, int crc) {
        // Also overwrites dist, which loadPackedImage reads to pick a recoloring, and
        // subIndex, so calling this between uses of either field changes them.
        dist = value & 0xff;
        int result = crc ^ dist;
        subIndex = 0;
        while (subIndex < 8) {
            if ((result & 1) != 0) {
                result = result >>> 1 ^ 0xedb88320;
            } else {
                result >>>= 1;
            }
            subIndex++;
        }
        return result;
    }


    public Image loadPackedImage(String imageName, String path) {
        try {
            GameMidlet owner = GameMidlet.instance;
            Class resourceClass;
            if (owner instanceof TextMessage) {
                resourceClass = TextMessage.class;
            } else if (owner instanceof MessageConnection) {
                resourceClass = MessageConnection.class;
            } else {
                resourceClass = owner.getClass();
            }
            DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));
            stream.skipBytes(4);
            byte count = stream.readByte();
            int i = 0;
            while (i < count) {
                byte nameLength = stream.readByte();
                byte[] nameBytes = new byte[nameLength];
                stream.readFully(nameBytes, 0, nameLength);
                String name = new String(nameBytes, "ISO8859_1");
                int dataLength = stream.readInt();
                if (!name.equals(imageName)) {
                    stream.skipBytes(dataLength);
                    i++;
                    continue;
                }
                byte[] data = new byte[dataLength];
                stream.readFully(data, 0, dataLength);
                // dist acts as a mode: 100 or more requests recoloring and dist % 100
                // chooses the color set; with any other remainder the arrays stay zero, so only
                // pure black entries are touched and mapped to black.
                if (dist / 100 > 0) {
                    int[] fromColors = new int[3];
                    int[] toColors = new int[3];
                    switch (dist % 100) {
                        case 1:
                            fromColors[0] = 13355373;
                            fromColors[1] = 12230483;
                            fromColors[2] = 11170624;
                            toColors[0] = 14656887;
                            toColors[1] = 11170624;
                            toColors[2] = 11422748;
                            break;
                        default:
                            break;
                    }
                    recolorPalette(data, fromColors, toColors);
                }
                Image image = Image.createImage(data, 0, data.length);
                stream.close();
                return image;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Fire (-5) is stored as KEY_NUM5, so code that handles KEY_NUM5 also handles the fire key.
     */
    public void keyPressed(int i) {
        int key = GameMidlet.minisoyoKeyConvert(i);
        // Number keys 2/4/6/8 act as the direction keys
        switch (key) {
            case KEY_NUM2:
                key = -1;
                break;
            case KEY_NUM4:
                key = -3;
                break;
            case KEY_NUM6:
                key = -4;
                break;
            case KEY_NUM8:
                key = -2;
                break;
            default:
                break;
        }
        keyCode = key;
        if (key == -5) {
            keyCode = KEY_NUM5;
        }
    }


    public void keyReleased(int i) {
        int key = GameMidlet.minisoyoKeyConvert(i);
        switch (key) {
            case KEY_NUM2:
                key = -1;
                break;
            case KEY_NUM4:
                key = -3;
                break;
            case KEY_NUM6:
                key = -4;
                break;
            case KEY_NUM8:
                key = -2;
                break;
            default:
                break;
        }
        if (screenState == 2 && (subState == 0 || subState == 1 && (menuMode == 11 || menuMode == 23)) && !inputPending) {
            switch (key) {
                case -4:
                case -3:
                case -2:
                case -1:
                    clearKey();
                    break;
                default:
                    break;
            }
        }
    }


    void clearKey() {
        keyCode = 8888;
    }
}
