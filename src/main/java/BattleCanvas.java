import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BattleCanvas extends Canvas implements Runnable {
    /**
     * Static so other classes can reach the one canvas; it stays null until something assigns it.
     */
    public static BattleCanvas instance = null;           // 游戏画布单例实例
    public static int screenWidth;                         // 屏幕宽度
    public static int screenHeight;                        // 屏幕高度
    public static int cellCols;                            // 地图单元格列数
    public static int cellRows;                            // 地图单元格行数
    public static int mapCursorX;                          // 地图光标X坐标
    public static int mapCursorY;                          // 地图光标Y坐标
    public static int bufferWidth;                         // 缓冲区宽度
    public static int bufferHeight;                        // 缓冲区高度
    public static boolean initialized;                     // 初始化标志
    int index;                                             // 通用索引
    int subIndex;                                          // 子索引
    int dist;                                              // 距离计算
    int bestDist;                                          // 最佳距离值
    int digitIndex;                                        // 数字索引
    int enemySlot;                                         // 敌人槽位
    Image backgroundImage;                                 // 背景图片
    Image mapImage;                                        // 地图图片
    Image iconImage;                                       // 图标图片
    Image flagImage;                                       // 旗帜图片
    Image buttonImage;                                     // 按钮图片
    Image nameImage;                                       // 名称图片
    Image b1Image;                                         // b1图片
    Image b3Image;                                         // b3图片
    Image b2Image;                                         // b2图片
    Image titleImage;                                      // 标题图片
    Image[] bannerImages = new Image[2];                   // 旗帜动画图片数组
    Image bannerImage;                                     // 横幅图片
    Image auxImage;                                        // 辅助图片
    Image generalImage;                                    // 武将图片
    Image panelImage;                                      // 面板图片
    Image iconImage2;                                      // 图标图片2
    Image arrowImage;                                      // 箭头图片
    Image fontImage;                                       // 字体图片
    int screenState;                                       // 屏幕状态
    int subState;                                          // 子状态
    boolean isPaused = false;                              // 暂停标志
    boolean inputPending = false;                          // 输入等待标志
    int keyCode = 0;                                       // 当前按键码
    int scrollOffset = 0;                                  // 滚动偏移量
    /**
     * The \n characters split the text into separate display lines. Line breaks come only from
     * these characters, so moving one changes the layout.
     */
    String introText = "游戏简介\n本游戏是以三国历史为背景的模拟策略类游戏，玩家通过内政发展自己的经济，通过战争扩充自己的地盘。\n游戏说明:游戏中每隔3个月各城市增加一次金钱和粮食，增加数量与城市各项指标有关。玩家通过征兵打战占领城池最终消灭所有势力可获得胜利。\n操作说明\n方向按键/\n数字键2/4&/6/8：\n城镇选择/\n控制菜单选项\n左软键：系统菜单\n右软键：\n返回/结束回合\n数字键5：确定\n"; // 游戏简介文本
    String inputText = " ";                                // 输入文本
    String historyText = "公元189年汉灵帝驾崩，皇室因争夺帝位而生内乱，皇亲国戚与宦官阉党互相倾轧。诸侯割据一方互相攻伐，拉开了空前混乱、奇谋纷呈的三国历史帷幕。后人诗云：天下英雄谁敌手？曹刘！霸王的雄心壮志就此展开。"; // 历史说明
    byte mapCols = 0;                                      // 地图列数
    byte mapRows = 0;                                      // 地图行数
    byte[][] cityData;                                     // 城池数据
    byte[][] generalData;                                  // 武将数据
    short gridWidth = 0;                                   // 网格世界宽度
    short generalCount = 0;                                // 将领总数
    byte[][] formationData2 = (byte[][]) null;             // 编制数据2
    byte[][] mapData = (byte[][]) null;                    // 地图数据
    byte[][] cityOwners = (byte[][]) null;                 // 城池所属势力数据
    byte[] resourceCounts = new byte[5];                   // 各势力资源数量
    short cityCount = 0;                                   // 城池总数
    int fontSize = 8;                                      // 字体大小
    byte[][] generalData2;                                 // 武将数据2
    String[] generalNames2;                                // 武将名称字符串数组2
    int playerFaction = 1;                                 // 玩家势力编号
    short viewX = 0;                                       // 视图X坐标
    short viewY = 0;                                       // 视图Y坐标
    byte mapColsTemp = 0;                                  // 地图列数临时值
    byte animStepTemp = 0;                                 // 动画步骤临时值
    short targetX = 0;                                     // 目标X坐标
    short targetY = 0;                                     // 目标Y坐标
    byte stepIndex = 0;                                    // 步骤索引
    byte stepCount = 0;                                    // 步骤计数
    byte speed = 1;                                        // 速度
    byte maxSpeed = 4;                                     // 最大速度
    byte phase = 0;                                        // 阶段
    short selectedCity;                                    // 选中城池
    /**
     * Each of the 26 rows lines up with one entry in cityNames, and each row holds 13 short
     * values. Change both arrays together.
     */
    short[][] cityTable = new short[26][13];               // 城池数值表
    /**
     * The length must stay 26 to match the rows of cityTable.
     */
    String[] cityNames = new String[26];                   // 城池名称
    public Image logoImage;                                // 标志图片
    long lastTime = 0L;                                    // 上次时间
    int frameCount = 0;                                    // 帧计数
    int tickCount = 0;                                     // 时间刻计数
    GameMIDlet midlet = null;                              // 所属MIDlet
    Image splashImage;                                     // 启动图片
    String moreGamesUrl = "http://portal.example/forward.jsp?from=kjavagame&bid=4"; // 更多游戏链接
    boolean urlRequested = false;                          // 链接已请求标志
    int purchaseState = 0;                                 // 购买状态
    byte[] purchaseFlags = new byte[3];                    // 购买标志
    boolean firstRun = true;                               // 首次运行标志
    int purchaseStep = 0;                                  // 购买步骤
    int[] purchaseCounts = {0, 0, 0};                      // 购买次数
    int purchaseResult = 0;                                // 购买结果
    boolean purchaseDone = false;                          // 购买完成标志
    // 开启人物提示文本
    String[] unlockCharacterText = {"开启人物曹操，", "需要收费3元"};
    // 开启剧情提示文本
    String[] storyUnlockText = {"游戏时间每过", "10年,会提示需",
            "要开启之后的", "剧情，收费2元", "此后免费"};
    // 商店项目名称
    String[] shopItems = {"购买金钱", "购买商业", "购买农业",
            "购买忠诚", "购买步兵", "购买骑兵",
            "购买弓兵"};
    /**
     * These are the standard MIDP constants FACE_PROPORTIONAL (64), STYLE_BOLD (1) and SIZE_SMALL
     * (8), so text is small bold proportional type.
     */
    Font font = Font.getFont(64, 1, 8);                    // 显示字体
    private int shopCursor = 0;                            // 商店光标
    boolean shopPending = false;                           // 商店等待标志
    // 商店项目说明
    String[][] shopDescriptions = {{"使用此功能", "可以直接获得",
            "1000金币，收费3元"},
            {"购买商业能", "力点150点，", "收费3元"},
            {"购买农业能", "力点150点，", "收费3元"},
            {"购买民众忠", "诚能力150点，", "收费3元"},
            {"直接获得步", "兵1500，", "收费3元"},
            {"直接获得骑", "兵1500，", "收费3元"},
            {"直接获得弓", "兵1500，", "收费3元"}};
    long startTime;                                        // 开始时间
    long elapsedTime = 0L;                                 // 经过时间
    boolean timerRunning = false;                          // 计时标志
    int timerValue;                                        // 计时值
    long lastTick;                                         // 上次时间刻
    byte loadStep = 0;                                     // 加载步骤
    /**
     * Fourteen entries. Their order is fixed, so editing one value shifts only that position.
     */
    short[] menuXOffsets = {                               // 菜单X偏移量数组
        12, 163, 52, 123, 86, 86, 114, 60, 127, 48, 135, 40, 138, 37
    };
    boolean menuVisible = true;                            // 菜单可见标志
    int cursorPos = 0;                                     // 光标位置
    public boolean musicOn = true;                         // 音乐开关（默认开）
    public Player bgmPlayer = null;                        // 背景音乐播放器
    byte menuCount = 0;                                    // 菜单数量
    byte commandIndex = 0;                                 // 命令索引
    // 主菜单项数组：新的战争、读取进度、游戏帮助、关于游戏、声音、退出游戏
    String[] mainMenuItems = {"新的战争", "读取进度", "游戏帮助", "关于游戏", "声音", "退出游戏"};
    String currentText;                                    // 当前文本
    // 各势力初始数据
    byte[][] factionStartStats = {{7, 0}, {2, 0}, {11, 0}, {3, 0}, {14, 0}, {18, 0}};
    /**
     * Index i gives the starting level for the faction named generalNames[i].
     */
    byte[] generalLevels = {2, 1, 3, 1, 1, 3};             // 各势力初始武将等级
    /**
     * The order is the faction order shared with factionStartStats and generalLevels.
     */
    String[] generalNames = {"袁绍", "刘备", "董卓", "刘璋", "曹操", "孙策"}; // 武将名称（6个武将：袁绍、刘备、董卓、刘璋、曹操、孙策）
    /**
     * Six {x, y} pairs, one per slot.
     */
    short[][] menuPositions = {                            // 菜单位置数组
        {31, 68}, {31, 90}, {114, 68}, {31, 123}, {114, 90}, {114, 123}
    };
    boolean battleStarted = false;                         // 战斗已开始标志
    byte dialogCursor = 4;                                 // 对话框光标
    int victoryCount = 0;                                  // 胜利计数
    int animFrame2 = 0;                                    // 动画帧2
    int timeLimit = 0;                                     // 时间限制
    byte subState2 = 0;                                    // 子状态2
    byte dropFlag = 0;                                     // 投掷标志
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
    byte attackerCity;                                     // 攻击方城池
    byte bgmIndex;                                         // 背景音乐索引
    public Random random = new Random();                   // 随机数生成器
    /**
     * Eleven labels. The order sets which label goes with each attribute index, from commander
     * through archers.
     */
    String[] attributeNames = {"将领", "体力", "精力", "武力", "智力", "魅力", "将技", "等级", "步兵", "骑兵", "弓兵"}; // 属性名称：将领-弓兵
    byte bonusIndex = 0;                                   // 属性加成索引
    byte moveCount = 0;                                    // 移动计数
    byte buildingType = 0;                                 // 建筑类型
    byte[] pendingOrders = new byte[5];                    // 待确认命令列表
    String inputBuffer = "";                               // 输入缓冲区
    String[] categoryNames = {"开发", "军事", "将领", "商业"}; // 命令分类名称
    // 经济值名称：农业→商业→人口→民忠→武将→士兵
    String[] economyNames = {"农业", "商业", "人口", "民忠", "武将", "士兵"};
    // 各分类菜单项
    String[][] actionMenus = {
        {"农业", "商业", "救济"},      // 开发菜单
        {"征兵", "出征", "分配"},      // 军事菜单
        {"任命", "搜索", "修养", "移动"},  // 将领菜单
        {"买粮", "卖粮"}               // 商业菜单
    };
    /**
     * Same shape as actionMenus. Entry [i][j] describes actionMenus[i][j], so adding an action
     * needs a matching description here.
     */
    String[][] actionDescriptions = {
        {"可增加粮食收入", "可增加金币收入", "可增加民忠"},                          // 开发菜单副标题
        {"征集士兵", "攻打对方城池", "重新分配士兵"},                                // 军事菜单副标题
        {"任命城主", "寻找该城武将", "恢复武将体力和精力", "在己方城池之间移动"},          // 将领菜单副标题
        {"用金币换粮食", "用粮食换金币"}                                           // 商业菜单副标题
    };
    byte actionCounter = 0;                                // 行动计数器
    byte tickCounter = 0;                                  // 时间刻计数器
    byte focusIndex = 0;                                   // 焦点索引
    byte foodLevel = 0;                                    // 粮食等级
    byte actionTimer = 0;                                  // 行动计时器
    byte pendingFlag;                                      // 待处理标志
    byte[] troopDraft = new byte[3];                       // 士兵征集计数
    byte commanderIndex;                                   // 武将选择索引
    int counter = 0;                                       // 计数器
    int prevMoveFrom = 0;                                  // 上次移动出发城池
    int moveFrom;                                          // 本次移动出发城池
    int prevMoveTarget = 0;                                // 上次移动目标城池
    int backupState;                                       // 备份状态
    short dialogX;                                         // 对话框X坐标
    short pathEnd;                                         // 路径结束点
    short routeIndex = 0;                                  // 路线索引
    short routeLength = 0;                                 // 路线长度
    int moveSteps;                                         // 移动输入数量
    int moveLimit;                                         // 移动剩余数量
    byte attackState = 0;                                  // 攻击状态
    /**
     * Starts at 3 on each new canvas.
     */
    byte actionsLeft = 3;                                  // 剩余行动次数
    byte defenseState = 0;                                 // 防御状态
    // 按钮矩形区域数组：{x, y, width, height}（7个按钮）
    short[][] buttonRects = {
        {0, 0, 175, 49}, {1, 1, 173, 47}, {2, 2, 171, 45}, {3, 3, 169, 43},
        {41, 11, 43, 11}, {40, 32, 59, 11}, {108, 32, 59, 11}
    };
    // 按钮颜色数组（RGB值）
    int[] buttonColors = {
        0, 13541961, 3227978, 4215648, 3227978, 3227978, 3227978
    };
    byte sideCount = 0;                                    // 势力数量
    int flagX;                                             // 旗帜X坐标
    int flagY;                                             // 旗帜Y坐标
    byte spawnIndex = 0;                                   // 生成索引
    byte spriteFlip = 0;                                   // 精灵翻转标志
    byte menuCursor = 0;                                   // 菜单光标
    // 游戏内系统菜单项：返回游戏、保存进度、读取进度、游戏帮助、声音、回主菜单
    String[] pauseMenuItems = {"返回游戏", "保存进度", "读取进度",
            "游戏帮助", "声音", "回主菜单"};
    byte[] hpValues = new byte[5];                         // 生命值
    byte[] mpValues = new byte[5];                         // 法力值
    byte[] activeGenerals;                                 // 活跃武将列表
    byte attackerSide2 = 0;                                // 攻方数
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
    byte selectIndex = 0;                                  // 选择索引
    byte rightSelectedIndex = 0;                           // 右侧选中索引
    // 单位位置坐标数组（索引 → [X, Y]）
    short[][] cityPositions = {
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
    byte flag = 0;                                         // 通用标志位
    byte battleStep = 0;                                   // 战斗步骤
    byte[] forceCounts = new byte[3];                      // 兵力数量
    /**
     * -1 means no action is chosen. Any valid action index must therefore be 0 or higher.
     */
    byte battleAction = -1;                                // 战斗动作（-1为无）
    /**
     * Also -1 until a side is set.
     */
    byte attackerSide = -1;                                // 攻方
    // 战斗菜单项数组
    String[] battleMenuItems = {
        "返回战场", "步兵冲锋", "骑兵冲锋", "弓兵冲锋", "武将技能"
    };
    int battleMenuIndex = 0;                               // 战斗菜单索引
    int[] pendingBonuses = new int[3];                     // 待分配加成数组
    int[] amounts = new int[3];                            // 加成数量数组
    byte armyDirection = 0;                                // 军队方向
    byte formationIndex = 0;                               // 编制编号
    /**
     * The length of 24 matches battleUnits and cityPositions.
     */
    short[] drawnFlags = new short[24];                    // 已渲染旗帜列表
    short[][] citySpots = {
        {32, 99}, {34, 134}, {85, 113}, {126, 106},
        {23, 146}, {67, 161}, {125, 164}, {135, 150}
    };
    int commandState = 0;                                  // 命令状态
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
    byte[] moodLevels = new byte[3];                       // 各势力资源平衡值
    String statusText = "";                                // 状态显示文本
    int messageOffset;                                     // 消息显示偏移
    int messageWidth;                                      // 消息文本宽度
    /**
     * Static, so a change here affects every instance and all text wrapping.
     */
    public static int charsPerLine = 9;                    // 每行字符数

    void reset() {}
}
