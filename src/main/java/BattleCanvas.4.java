import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
  implements Runnable
{
  public static int screenWidth;
  public static int screenHeight;
  int index;
  int subIndex;
  int dist;
  int bestDist;
  int digitIndex;
  int enemySlot;
  Image flagImage;
  Image[] bannerImages = new Image[2];
  Image generalImage;
  Image panelImage;
  Image iconImage2;
  Image arrowImage;
  int screenState;
  int subState;
  
  boolean isPaused = false;
  boolean inputPending = false;

  int keyCode = 0;
  byte[][] formationData2 = (byte[][])null;
  byte[][] cityOwners = (byte[][])null;
  byte[][] generalData2;
  String[] generalNames2;
  int playerFaction = 1;
  short cityIndexShort = 0;
  short armyShort = 0;
  byte selectedCity2 = 0;
  byte selectedCity = 0;
  byte menuMode = 1;
  short gameTurn;
  short[][] cityStats = new short[26][13];
  String[] cityNames = new String[26];
  Image backgroundImage2;
  int exitFlag = 0;
  boolean messageVisible = true;
  int menuState = 0;
  int[] paymentCosts = { 0, 0, 0 };

  boolean busy = false;
  long lastTickMillis;
  byte animStep = 0;
  byte commandIndex = 0;
  byte[][] factionStartStats = { { 7, 0 }, { 2, 0 }, { 11, 0 }, { 3, 0 }, { 14, 0 }, { 18, 0 } };
  //0 : cityIndex, 1: troop
  String[] generalNames = { "袁绍", "刘备", "董卓", "刘璋", "曹操", "孙策" };
  boolean battleStarted = false;

  int victoryCount = 0;
  int animFrame2 = 0;
  byte subState2 = 0;
  byte activeFaction = 0;
  long incomeScratch = 0L;
  byte attackerCity;
  byte bgmIndex;
  public Random random = new Random();
  byte[] pendingOrders = new byte[5];
  String inputBuffer = "";
  String[] economyNames = {"农业","商业","人口","民忠","武将","士兵" };
  byte focusIndex = 0;
  byte actionsLeft = 3;
  byte flagFrame = 0;
  int flagX;
  int[] amounts = new int[3];

  int commandState = 0;
  String statusText = "";

  byte runTextScene(Graphics graphics, String text, int variant)
  {
    int unitTicks = 1000;
    int baseY = 180;
    int textX = 24;
    int textY = baseY - animFrame2;

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(this.backgroundImage2, 0, 0, 20);
    int pageCount = 0;
    int lineChars = 0;
    int charPos;
    // 找到当前已显示页数对应的文字位置
    for (charPos = 0; (charPos < text.length()) && (pageCount / unitTicks < this.victoryCount); charPos++) {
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
    this.animFrame2 += 2;
    // The flag frame advances every 2 animFrame2 steps and cycles 4 frames 14 px wide.
    drawImageClipped(graphics, this.flagImage, 151, 184, 14, 10, 151 - (this.animFrame2 >> 1) % 4 * 14, 184);

    if (variant == 1)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      if (this.animFrame2 >> 1 < 42)
        graphics.drawImage(this.bannerImages[0], 29, 40, 20);
      else graphics.drawImage(this.bannerImages[1], 29, 40, 20);

      // Banner sequence: step 0 runs the transition forward to 1, waits until frame > 29 to go to
      // 2, then plays it back (2), forward again (3), and stops at 4.
      if ((this.animFrame2 >> 1 > 29) && (this.animStep == 1)) {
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
      case 53:
      case -6:
        clearCommand();
        // Select keys scroll the text up 10 px (textY = 180 - animFrame2). Key -1 scrolls it back
        // 40 px.
        animFrame2 += 10;
        break;
      case -1:
        clearCommand();
        this.animFrame2 -= 40;
      }
    }
    //清键

    switch (this.keyCode)
    {
    // Key -7 leaves the scene and resets victoryCount and the scroll, so the next scene starts
    // from the top.
    case -7:
    	clearCommand();
    	this.victoryCount = 0;
    	animFrame2 = 0;
      return 1;
    }return 0;
  }
  private void runScreenState(Graphics graphics) {
	      switch (this.subState)
	      {
	      case 0:
	        // While input is pending or the game is paused, keys are not read, but the map is
	        // still drawn.
	        if ((this.inputPending) || (this.isPaused));
	        else {
	          handleInput();
		      if (menuMode == 1) {
		        switch(keyCode) {
		        case -7:
					subState = 7;//结束回合
					battleStarted = true;  
					clearCommand();
					break;
		        case -6:
		          subState = 2;//菜单
		          commandIndex = 0;
					clearCommand();
		          break;
		        case 42:
		        	screenState=5;
		        	animStep = 0;
		        	// Key 42 ('*') opens the purchase screen. Factions 1 and 4 get a preset city,
		        	// and others keep the current selection.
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
	            drawNotice(graphics, "功能已经开启，您现在的金钱是" + cityStats[selectedCity2][9], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 2:
	            drawNotice(graphics, "功能已经开启，您现在的商业是" + cityStats[selectedCity2][1], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 3:
	            drawNotice(graphics, "功能已经开启，您现在的农业是" + cityStats[selectedCity2][0], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 4:
	            drawNotice(graphics, "功能已经开启，您现在的忠诚是" + cityStats[selectedCity2][3], 0, screenHeight - 20, screenWidth, 20, 3538944);
	            break;
	          case 8:
	            drawNotice(graphics, "功能已经开启，现在您可以更好的进行游戏了。", 0, 0, screenWidth, 20, 3538944);
	            break;
	          }
	        }
	        // exitFlag counts frames while no feature is on. Every 300th frame the hint text is
	        // turned back on, and it stays on once shown.
	        if (!busy) exitFlag++;
	        else messageVisible = false;
	        if (!busy && exitFlag % 300 == 0) messageVisible = true;
	        if (messageVisible) {
	          drawNotice(graphics, "在游戏中按*键可以开启购买功能的哦！", 0, screenHeight - 20, screenWidth, 20, 3538944);
	        }
	        break;
	      case 1:
	        drawScreen(graphics);
	        break;
	      case 2:
	        drawMap(graphics);
	        drawMainMenu(graphics);
	        break;
	      case 3:
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        graphics.setColor(0);
	        graphics.fillRect(0, 0, screenWidth, screenHeight);
	        graphics.setColor(16777215);
	        graphics.drawString("正在载入", screenWidth >> 1, (screenHeight >> 1) - 10, 17);
	        this.subState = 4;
	        this.subState2 = 0;
	        break;
	      case 4:
	        if (subState2 == 0) {
	          // The map is loaded only once, on the first entry into subState 4 (subState2 0).
	          if (formationData2 == null) loadMap();
	          subState2++;
	          commandState = 0;
	        }

	        this.drawMap(graphics);
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        // When the transition returns false it has finished, and control passes to normal
	        // play.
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
	        graphics.drawString("是否结束本月指令？", screenWidth >> 1, screenHeight - 69 + 6, 17);
	        break;
	      case 8:
	        // Runs the AI step at most once per 1000 ms; setting lastTickMillis to 0 on entry
	        // makes the first step fire at once.
	        if (1000L - (System.currentTimeMillis() - lastTickMillis) <= 0L) {
	          lastTickMillis = System.currentTimeMillis();
	        	if (activeFaction == -1) {
	        // Income is paid only every third turn (gameTurn % 3 == 2). Money grows by
	        // commerce*population*loyalty/20000000, e.g. 5000*4000*2000/20000000 = 2000. The
	        // product is taken as long because it overflows int.
	        if (gameTurn % 3 == 2) {
	          // City 0 is skipped here and in every other city loop, so index 0 is never a real
	          // city.
	          for (index = 1; index < cityStats.length; index++) {
	        	  if (cityStats[index][4] >= 0) {
	            this.incomeScratch = ((long)cityStats[index][1] * cityStats[index][2] * cityStats[index][3]);
	            this.incomeScratch /= 20000000L;
	            this.cityStats[index][9] += (int)incomeScratch;

	            if (cityStats[index][9] > 9999) {
	              cityStats[index][9] = 9999;
	            }
	            incomeScratch = ((long)cityStats[index][0] * cityStats[index][2] * cityStats[index][3]);
	            incomeScratch /= 20000000L;
	            cityStats[index][10] += (int)incomeScratch;
	            if (cityStats[index][10] > 9999) {
	              cityStats[index][10] = 9999;
	            }
	            // Population grows by loyalty/10 plus up to population/80 at random, capped at
	            // 9999.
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
	        // The player's faction runs its queued general tasks instead of AI city turns. It is
	        // then advanced past, so the factions after it wait for the next tick.
	        if (this.activeFaction == this.playerFaction) {
	           applyGeneralEffects();
	           activeFaction++;
	        }
	        else
	        {
	          for (index = 1; index < cityStats.length; index++) {
	        	  if (cityStats[index][4] == activeFaction) {
		            resolveCityTurn(index);
	        	  }
	          }
	        }
	        // When every faction 0..4 has acted, the month ends. At turns 120, 240 and 360 an
	        // unpaid paymentCosts slot switches to screenState 4 instead of the new-round message.
	        if (this.activeFaction > 4) {
	          if (!this.inputBuffer.equals("")) this.inputBuffer = ("上月任务结果报告：" + this.inputBuffer);
	          this.gameTurn = ((short)(this.gameTurn + 1));
	          // gameTurn / 12 stays at 10 for turns 120..131, so this check repeats every month in
	          // that year, not just once.
	          if (this.gameTurn / 12 == 10) {
	            if (this.paymentCosts[0] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.inputBuffer + "新的回合开始了", -1);
	            }
	          } else if (this.gameTurn / 12 == 20) {
	            if (this.paymentCosts[1] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.inputBuffer + "新的回合开始了", -1);
	            }
	          } else if (this.gameTurn / 12 == 30) {
	            if (this.paymentCosts[2] == 0) {
	              this.screenState = 4;
	              this.menuState = 8;
	            } else {
	              appendText(this.inputBuffer + "新的回合开始了", -1);
	            }
	          }
	          else {
	            appendText(this.inputBuffer + "新的回合开始了", -1);
	          }

	          // cityIndexShort and armyShort are reset from factionStartStats, where column 0 is a
	          // city index and column 1 a troop count.
	          cityIndexShort = ((short)this.factionStartStats[this.playerFaction][0]);
	          armyShort = ((short)this.factionStartStats[this.playerFaction][1]);
	          this.actionsLeft = 3;
	          subState = 4;

	          this.subState2 = 1;
	          this.inputBuffer = "";

	          graphics.setColor(0);
	          graphics.fillRect(0, 0, screenWidth, screenHeight);
	          for (this.subIndex = 0; this.subIndex < this.generalData2.length; this.subIndex += 1) {
	            // Any general status below -10 (a pending task code) is reset to -2 when the month
	            // ends.
	            if (this.generalData2[this.subIndex][14] < -10) this.generalData2[this.subIndex][14] = -2;
	          }
	          break;
	        }
	      }

	        drawMap(graphics);
	        graphics.setClip(0, 0, screenWidth, screenHeight);
	        drawPanel(graphics, 30, 55, screenWidth - 60, 81, 7274496, 3538944);
	        drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
	        graphics.setColor(16777215);
	        graphics.drawString(this.generalNames[this.activeFaction] + "正在行动", screenWidth >> 1, screenHeight - 29 + 6, 17);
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
    for (this.subIndex = 0; this.subIndex < this.generalData2.length; this.subIndex += 1) {
      if ((this.generalData2[this.subIndex][13] == cityIndex) && (this.generalData2[this.subIndex][14] <= -2))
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
    // Returns 1 if only the player owns cities, -1 if only others do, and 0 if both or neither own
    // any. Cities with a negative owner are ignored.
    return this.digitIndex - this.enemySlot;
  }

  void resolveCityTurn(int city) {
    countCityUnits(city, 0);
    // AI city growth scales with its available generals: up to 30 per general for farming and
    // commerce, and 11 for loyalty (capped at 2000).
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
    for (subIndex = 0; subIndex < generalData2.length; subIndex += 1) {
      if (generalData2[subIndex][13] == city) {
        // A general with status 0..gameTurn becomes available (-2) with a 6-in-11 chance, since
        // nextRandom(10) is 0..10.
        if ((generalData2[subIndex][14] >= 0) && (generalData2[subIndex][14] <= gameTurn) && (nextRandom(10) < 5)) {
          generalData2[subIndex][14] = -2;
        }
        // Training points = 12 - score/100, each costing 60 money. When money is short it becomes
        // 1 + money/60, e.g. 130 money gives 3 points, costs 180, and money clamps to 0. The
        // points are split at random among stats 8, 9 and 10.
        bestDist = 12 - calcScore(subIndex) / 100;
        if ((generalData2[subIndex][14] == -2) && (cityStats[city][9] > 0) && (this.bestDist > 0))
        {
          if (bestDist * 60 > cityStats[city][9]) {
            bestDist = 1 + cityStats[city][9] / 60;
          }
          cityStats[city][9] -= bestDist * 60;
          if (cityStats[city][9] < 0) cityStats[city][9] = 0;
          dist = nextRandom(bestDist);
          generalData2[subIndex][8] += dist;
          bestDist -= dist;
          dist = nextRandom(bestDist);
          generalData2[subIndex][9] += dist;
          bestDist -= dist;
          generalData2[subIndex][10] += bestDist;
        }
      }
    }

    countCityUnits(city, 0);
    // The AI attacks only with at least 3 available generals and on odd turns. It checks neighbour
    // slots 5..8 and skips negatives and its own cities.
    if ((digitIndex >= 3) && (gameTurn % 2 == 1)) {
      for (this.subIndex = 5; this.subIndex <= 8; this.subIndex += 1) { this.dist = cityStats[city][subIndex];
        if (this.dist < 0) {
        }
        else
        {
          if (this.cityStats[this.dist][4] == this.activeFaction) {
            continue;
          }
          // Food is taken only when the city holds more than 80; an attack goes ahead either way.
          if (this.cityStats[city][10] > 80) this.cityStats[city][10] -= 80;
          if (this.cityStats[this.dist][4] >= 0) {
            // The AI gives up the whole turn if its strength is lower than the target's.
            if (countCityUnits(city, 1) < countCityUnits(this.dist, 1)) return;
            if (this.cityStats[this.dist][4] == this.playerFaction) {
              resetSelection();
              this.subState = 9;
              appendText(this.cityNames[city] + "进攻我方城市", -1);
              this.attackerCity = ((byte)city);
              this.bgmIndex = ((byte)dist);
              this.selectedCity = this.bgmIndex;
              this.selectedCity2 = this.bgmIndex;
              for (this.digitIndex = 0; this.digitIndex < 5; this.digitIndex += 1) {
                this.pendingOrders[this.digitIndex] = -1;
              }
              return;
            }

            // Any attack on another AI city has a 3-in-11 chance to fail. On failure, both sides'
            // generals lose half of stats 8..10.
            if (nextRandom(10) < 2) {
              for (this.digitIndex = 0; this.digitIndex < this.generalData2.length; this.digitIndex += 1) {
                if ((this.generalData2[this.digitIndex][13] != city) && (this.generalData2[this.digitIndex][13] != this.dist)) continue;
                this.generalData2[this.digitIndex][8] /= 2;
                this.generalData2[this.digitIndex][9] /= 2;
                this.generalData2[this.digitIndex][10] /= 2;
              }
              return;
            }
            this.enemySlot = 0;
            setCityOwner(this.cityStats[city][4], this.dist);
            for (this.digitIndex = 0; this.digitIndex < this.generalData2.length; this.digitIndex += 1) {
              // On capture up to two generals move into the new city. Every general there,
              // including those just moved, gets status -1.
              if ((this.generalData2[this.digitIndex][13] == city) && (this.enemySlot < 2)) {
                this.generalData2[this.digitIndex][13] = ((byte)this.dist);
                this.enemySlot += 1;
              }
              if (this.generalData2[this.digitIndex][13] == this.dist) this.generalData2[this.digitIndex][14] = -1;
            }
            return;
          }
          // An empty (unowned) neighbour is taken at once, and only the first general found moves
          // in.
          setCityOwner(this.cityStats[city][4], this.dist);
          for (this.digitIndex = 0; this.digitIndex < this.generalData2.length; this.digitIndex += 1) {
            if (this.generalData2[this.digitIndex][13] != city) continue;
            this.generalData2[this.digitIndex][13] = ((byte)this.dist);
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
    for (this.index = 0; this.index < generalData2.length; this.index += 1) {
      if (cityStats[generalData2[this.index][13]][4] == this.playerFaction)
      {
        if (generalData2[this.index][14] < -2) {
          // 任务代码以 -50 为基准
          switch (generalData2[this.index][14] + 50) {
          case 0:
            this.bestDist = ((generalData2[this.index][4] - 40) / (4 + nextRandom(2)) * 5);
            if (cityStats[generalData2[this.index][13]][0] + bestDist > 9999) {
              this.bestDist = (9999 - cityStats[generalData2[this.index][13]][0]);
              cityStats[generalData2[this.index][13]][0] = 9999;
            } else {
              cityStats[generalData2[this.index][13]][0] += this.bestDist;
            }
            inputBuffer = (inputBuffer + cityNames[this.selectedCity2] + "-" + generalNames2[this.index] + "：农业值上升" + this.bestDist + "点\n");
            break;
          case 1:
            this.bestDist = ((generalData2[this.index][4] - 40) / (4 + nextRandom(2)) * 5);
            if (cityStats[generalData2[this.index][13]][1] + bestDist > 9999) {
              this.bestDist = (9999 - cityStats[generalData2[this.index][13]][1]);
              cityStats[generalData2[this.index][13]][1] = 9999;
            } else {
              cityStats[generalData2[this.index][13]][1] += bestDist;
            }
            this.inputBuffer = (this.inputBuffer + this.cityNames[this.selectedCity2] + "-" + this.generalNames2[this.index] + 
              "：商业值上升" + this.bestDist + "点\n");
            break;
          case 2:
            this.bestDist = ((generalData2[this.index][5] - 40) / (4 + nextRandom(2)) * 2);
            if (cityStats[generalData2[this.index][13]][3] + bestDist > 2000) {
              this.bestDist = (2000 - cityStats[generalData2[this.index][13]][3]);
              cityStats[generalData2[this.index][13]][3] = 2000;
            } else {
              cityStats[generalData2[this.index][13]][3] += this.bestDist;
            }
            this.inputBuffer = (this.inputBuffer + this.cityNames[this.selectedCity2] + "-" + this.generalNames2[this.index] + 
              "：民忠上升" + this.bestDist + "点\n");
            break;
          case 21:
            this.bestDist = nextRandom(generalData2[this.index][5]);
            this.digitIndex = -1;

            if (this.bestDist >= 45) {
              for (this.subIndex = 0; this.subIndex < generalData2.length; this.subIndex += 1) {
                // A general can be found only with a search roll of at least 45, and only one in
                // the same city whose status is 0..gameTurn; the last match wins.
                if ((generalData2[this.subIndex][13] != generalData2[this.index][13]) || (generalData2[this.subIndex][14] < 0) || (generalData2[this.subIndex][14] > gameTurn)) {
                  continue;
                }
                digitIndex = this.subIndex;
              }
            }
            if (digitIndex == -1) {
              inputBuffer = (inputBuffer + cityNames[selectedCity2] + "-" + generalNames2[this.index] + "：没有找到将领\n");
            } else {
              inputBuffer = (inputBuffer + cityNames[selectedCity2] + "-" + generalNames2[this.index] + "：找到" + generalNames2[this.digitIndex] + "\n");
              generalData2[digitIndex][14] = -2;
            }
            break;
          case 22:
            this.generalData2[this.index][1] = generalData2[this.index][0];
            this.generalData2[this.index][2] = 100;
          }
        }
      }
    }
  }
  public int nextRandom(int bound)
  {
    // Yields 0..bound inclusive, e.g. bound 10 gives 0..10. When nextInt() returns
    // Integer.MIN_VALUE, Math.abs leaves it negative and the result can be negative. Negative
    // bounds give negative or zero results.
    return Math.abs(this.random.nextInt()) % (bound + 1);
  }

}
