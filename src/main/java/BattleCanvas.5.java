import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;

    int index;
    int subIndex;
    int tempIndex;
    int tempDist;
    int statValue;


//    图形资源
    Image buttonImage;
    Image panelImage;
    Image frameImage;


//    状态值 - 菜单
    int screenState;
    int stateFlag;
    int keyCode =0;
    byte[][] cityOwners =null;
    byte [][] generalData2;
    String[] generalNames2;
    int playerFaction =1;
    short viewX =0;
    short viewY =0;
    byte selectedCity2=0;
    byte selectedCity =0;
    short savedViewX =0;
    short savedViewY =0;
    byte mode = 0;
    short[][] cityStats =new short[26][13];
    String[] cityNames =new String[26];
    byte[] prices =new byte[3];
    int menuState =0;
    boolean busy =false;
    byte subState2 =0;
    byte battleFromCity;
    byte battleToCity;
    String[] generalAttrNames ={"将领","体力","精力","武力","智力","魅力",
            "将技","等级","步兵","骑兵","弓兵"};
    byte attrColumn =0;
    byte listOffset =0;
    byte cursor =0;
    byte[] playerChoices =new byte[5];
    String[] menuNames ={"开发","军事","将领","商业"};
    String[] cityStatNames ={"农业","商业","人口","民忠","武将","士兵"};
    byte menuIndex =0;
    byte subMenuIndex =0;
    byte savedMenuIndex =0;
    byte savedSubMenuIndex =0;
    byte menuMode =0;
    byte draftStep;
    byte[] troops =new byte[3];
    byte troopCursor;
    int tradeAmount =0;
    int commandArg1 =0;
    int savedCommandArg1;
    int commandArg2 =0;
    int savedCommandArg2;
    int[] troopTotals =new int[3];

    String dialogText ="";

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
            // tempDist is reassigned from the return value here, because findGeneral clobbers it.
            // A negative result means the list ends before four rows.
            if((tempDist=findGeneral(selectedCity, listOffset +index))<0) break;
            graphics.setColor(7274496);
            for(subIndex=0;subIndex<5;subIndex++){
                // Rows already chosen in any of the five slots get a highlight bar. A slot value
                // of -1 means the slot is empty.
                if(playerChoices[subIndex] >=0 && playerChoices[subIndex] ==tempDist){
                    graphics.fillRect(5,rowY-2,167,20);
                }
            }
            // A value of -2 in column 14 marks a general with no task; such generals, or any row
            // in draft mode, are drawn in the brighter colour.
            if(generalData2[tempDist][14] ==-2 || state ==1){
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
                        // Columns 1 to 6 are shown as stored.
                        statValue=generalData2[tempDist][attrColumn +subIndex];
                        break;
                    case 7:
                        // Column 7 is stored scaled by ten; for example, 35 displays as 3.
                        statValue=generalData2[tempDist][attrColumn +subIndex]/10;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        // Troop columns 8 to 10 count units of 100 soldiers; for example, 4
                        // displays as 400.
                        statValue=generalData2[tempDist][attrColumn +subIndex]*100;
                        break;
                }
                graphics.drawString(String.valueOf(statValue),105+(subIndex-1)*40,rowY,Graphics.TOP|Graphics.HCENTER);
            }
            graphics.drawString(generalNames2[tempDist],17,rowY,Graphics.TOP|Graphics.LEFT);
            rowY +=20;
        }
        // The marker follows the cursor row: 20 pixels per row, offset to line up with rowY, which
        // starts at 68.
        drawFlag(graphics,0,75+cursor*20-5,state!=0);


//        选择按钮
        graphics.setClip(0,0, screenWidth, screenHeight);
        drawPanel(graphics,-7,screenHeight -29,250,29,7171437,0);
        graphics.setColor(16777215);
        graphics.drawString("请选择将领",screenWidth >>1, screenHeight -29+6,Graphics.TOP|Graphics.HCENTER);

        // attrColumn ranges from 0 to 8, so the two visible columns are attrColumn+1 and
        // attrColumn+2, which reach at most column 10 (archers).
        if(attrColumn >0){
            drawIcon(graphics,76,53,0,11565848,16767875);
        }
        if(attrColumn <8){
            drawIcon(graphics,163,53,1,11565848,16767875);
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
                stateFlag =1;
                clearCommand();
            break;
            case -6:
                clearCommand();
                if(state ==1){
                    menuMode =3;
                    break;
                }else if(state ==2){
                    startBattle(battleFromCity, battleToCity);
                    break;
                }
//                判断最后一个操作
                if(playerChoices[0]==-1){
                    appendText("请选择武将",-1);
                    break;
                }
                // The command code is menuIndex*10+subMenuIndex; for example, the second item of
                // menu 1 is 11, the attack.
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
                        if(cityStats[selectedCity2][4] >=0){
                            startBattle(selectedCity, selectedCity2);
                            break;
                        }else {
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex] >=0){
                                    generalData2[playerChoices[subIndex]][13]=selectedCity2;
                                }
                            }
                            appendText("成功占领" + (cityNames[selectedCity2]), -1);
                            setCityOwner(playerFaction, selectedCity2);
                            commitCommand();
                        }
                        break;
                    case 20:
                        appendText(generalNames2[playerChoices[0]] +"任命为城主",-1);
                        break;
                    case 22:
                        appendText(generalNames2[playerChoices[0]] +"将进行修养",-1);
                        break;
                    case 23:
                        for(subIndex=0;subIndex<5;subIndex++){
                            if(playerChoices[subIndex] >=0){
                                generalData2[playerChoices[subIndex]][13]=selectedCity2;
                            }
                        }
                        commitCommand();
                        appendText("移动成功",-1);

                }
                // Every command except resting (22) costs 32 stamina (column 1), floored at 0. An
                // attack first sets stamina to 0, so attacking generals always end at 0.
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
                                    generalData2[playerChoices[subIndex]][1]=0;
                                generalData2[playerChoices[subIndex]][1] -=32;
                                if(generalData2[playerChoices[subIndex]][1] <0){
                                    generalData2[playerChoices[subIndex]][1]=0;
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
                        // The general's task is stored as code-50; for example, 21 becomes -29.
                        // That value is still below -1, so the general stays listed in the city
                        // but is no longer drawn as idle (-2).
                        generalData2[playerChoices[0]][14]=(byte)(menuIndex*10 +subMenuIndex -50);
                        // Single-choice commands use only slot 0. Clearing it marks that nothing
                        // is selected, which makes confirming again prompt for a general.
                        playerChoices[0]=-1;
                    break;
                    case 23:
                        for(subIndex=0;subIndex<5;subIndex++){
                            if(playerChoices[subIndex] >=0){
                                generalData2[playerChoices[subIndex]][14]=(byte)(menuIndex*10 +subMenuIndex -50);
                            }
                            // Multi-select moves clear all five slots, including empty ones, so
                            // the next selection starts fresh.
                            playerChoices[subIndex]=-1;
                        }
                        break;
                }
                break;
            case -4:
                clearCommand();
                // This keeps attrColumn at 8 or less so that the second visible column stays
                // within the 11 attribute names.
                if(attrColumn+1 <9){
                    attrColumn++;
                }
                break;
            case -3:
                clearCommand();
                if(attrColumn >0){
                    attrColumn--;
                }
                break;
            case -2:
                clearCommand();
                // The cursor moves down only if a general exists at the next position. Past row 3
                // the list scrolls instead of moving the cursor.
                if(findGeneral(selectedCity, listOffset +cursor+1)>=0){
                    if(cursor<3){
                        cursor++;
                    }else {
                        listOffset++;
                    }
                }
                break;
            case -1:
                clearCommand();
                if(cursor>0){
                    cursor--;
                }else if((listOffset>0) && (findGeneral(selectedCity, listOffset -1)>=0)){
                    listOffset--;
                }
                break;
            case 53:
                clearCommand();
                tempDist =findGeneral(selectedCity, listOffset +cursor);
                // Both sides are equal only when the general exists and is idle (-2); a missing or
                // busy general fails. In state 2 any row is accepted, including an index of -1.
                if(((tempDist >=0)&&(generalData2[tempDist][14]!=-2))==((tempDist <0))||state==2){
                    if(state ==1){
                        troopCursor =0;
                        draftStep =2;
                        break;
                    }else if(menuIndex*10 +subMenuIndex ==22 || state==2 || generalData2[tempDist][1] -32 >=0) {
                        // Attack (11), move (23) and state 2 allow up to five generals. Picking a
                        // general already in a slot does nothing, and once all five slots are full
                        // further picks are ignored.
                        if((menuIndex ==1&&subMenuIndex==1)||(menuIndex ==2&&subMenuIndex==3) || state==2){
                            tempIndex =0;
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex]<0) continue;
                                if(playerChoices[subIndex]==tempDist) {
                                    tempIndex =1;
                                }
                            }
                            if(tempIndex ==1) break;
                            for(subIndex=0;subIndex<5;subIndex++){
                                if(playerChoices[subIndex]<0){
                                    playerChoices[subIndex]=(byte)tempDist;
                                    break;
                                }
                            }
                        }else{
                            playerChoices[0]=(byte)tempDist;
                        }
                    }else appendText("人物体力不足",-1);
                }
            break;
        }
    }
    void setCityOwner(int owner, int cityId){cityStats[cityId][4]=(short)owner;}
    // 恢复保存的菜单状态
    void commitCommand(){screenState =2;stateFlag =1;menuMode =3;selectedCity2= selectedCity;viewX =savedViewX;viewY =savedViewY;subState2=0;subMenuIndex=savedSubMenuIndex;menuIndex =savedMenuIndex;commandArg1= savedCommandArg1;commandArg2 =savedCommandArg2;}

    // 按顺序查找城市中第position名将领的编号；position为负时返回该城将领总数
    int findGeneral(int cityId,int position){
        tempDist=0;
        for(tempIndex=0;tempIndex<generalData2.length;tempIndex++){
            if(generalData2[tempIndex][13]==cityId && generalData2[tempIndex][14]<-1){
                if((position>=0 && tempDist==position)) return tempIndex;
                tempDist++;
            }
        }
        // A negative position returns the count instead of an index. A position past the end
        // returns -1; for example, three generals and position 3 gives -1.
        return position<0?tempDist:-1;
    }

    void drawScreen(Graphics graphics) {
        drawMap(graphics);
        graphics.setClip(0,0, screenWidth, screenHeight);
        switch (menuMode){
            case 0:
            case 1:
            case 2:
//                            画左侧菜单
                for(index=0;index<4;index++){
                    // The highlighted menu button is shifted left by 8 pixels while the menu is at
                    // rest.
                    if(menuIndex ==index && subState2 ==0) tempDist=8;
                    else tempDist=0;
                    if(menuIndex ==index && menuMode ==2) {
                        drawImageClipped(graphics,buttonImage,11-tempDist,50+index*30,55,26,11-tempDist,50+index*30);
                        graphics.setColor(16773586);
                        graphics.drawString(menuNames[index],11+11-tempDist,50+index*30+6,Graphics.TOP|Graphics.LEFT);
                    }else {
                        drawImageClipped(graphics,buttonImage,11-tempDist-subState2*8,50+index*30,55,26,11-tempDist-subState2*8,50+index*30);
                        graphics.setColor(16773586);
                        graphics.drawString(menuNames[index],11+11-tempDist-subState2*8,50+index*30+6,Graphics.TOP|Graphics.LEFT);
                    }
                }
                // subState2 runs from 0 to 8 as a slide step, with 8 pixels per step for this
                // panel and its text.
                drawPanel(graphics,59+subState2*8+6,48,111,129,2181475,2172994);
                graphics.setColor(16777191);
                for(index=0;index<6;index++){
                    switch (index){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            tempDist=cityStats[selectedCity2][index];
                            break;
                        case 4:
                        case 5:
                            tempDist=0;
                            // Generals count toward the city when they are in it and have column
                            // 14 below -1, the same test findGeneral uses. Row 4 counts them; row
                            // 5 sums calcScore over them.
                            for(subIndex=0;subIndex<generalData2.length;subIndex++){
                                if(generalData2[subIndex][13]==selectedCity2 && generalData2[subIndex][14]<-1){
                                    if(index==4)  tempDist++;
                                    else tempDist+=calcScore(subIndex);
                                }
                            }
                            break;
                    }
                    graphics.drawString(cityStatNames[index] +" " +tempDist,73+subState2*8,54+index*19,Graphics.TOP|Graphics.LEFT);
                }
//                进入/离开
                if(subState2 >0){
                    if(menuMode ==0){
                        subState2--;
                    }else if(subState2 <8){
                        subState2++;
                    }else{
                        switch (menuMode){
                            case 1:
                                stateFlag =0;break;
                            case 2:
                                menuMode =3;
                                subState2 =4;
                                subMenuIndex =0;
                        }
                    }
                }
                if (subState2 == 0) {
                    switch (keyCode) {
                        case -7:
                            menuMode = 1;
                            subState2 = 1;
                            break;
                        case -2:
                            if (menuIndex < 3) menuIndex++;
                            break;
                        case -1:
                            if (menuIndex > 0) menuIndex--;
                            break;
                        case 53:
                            subState2 = 1;
                            menuMode = 2;
                            break;
                    }
                }
                clearCommand();
                break;
            case 3:
                drawPanel(graphics,11,50+menuIndex*30,65,28,2181475,2181475);
                graphics.setColor(16777191);
                graphics.drawString(menuNames[menuIndex],11+11,50+menuIndex*30+6,Graphics.TOP|Graphics.LEFT);
                // The submenu slides 12 pixels per step. It closes when menuMode is no longer 3,
                // which the cancel key triggers by setting mode 0 and subState2 to 5.
                drawPanel(graphics,76+subState2*12,50,73,110,4800585,0);
                for(index=0;index<subMenuNames[menuIndex].length;index++){
                    if(index == subMenuIndex){
                        graphics.setColor(7274496);
                        graphics.fillRect(81+subState2*12,50+8+25*index,65,20);
                    }
                    graphics.setColor(16777191);
                    graphics.drawString(subMenuNames[menuIndex][index],95+subState2*12,50+10+25*index,Graphics.TOP|Graphics.LEFT);
                }
                if(subState2 >0){
                    if(menuMode ==3){
                        subState2--;
                    }else if(subState2 <8){
                        subState2++;
                    }else {
                        stateFlag =0;
                    }
                }
                if (subState2 == 0){
                    drawPanel(graphics,-7,screenHeight -29,250,29,7171437,0);
                    graphics.setColor(16777215);
                    graphics.drawString(subMenuHints[menuIndex][subMenuIndex],8, screenHeight -29+6,Graphics.TOP|Graphics.LEFT);
                    menuKeys:
                    switch(keyCode){
                        case -7:
                            menuMode =0;
                            subState2 =5;
                            break;
                        case -2:
                            if(subMenuIndex < subMenuNames[menuIndex].length-1) subMenuIndex++;
                            break;
                        case -1:
                            if(subMenuIndex >0) subMenuIndex--;
                            break;
                        case 53:
                            switch (menuIndex*10 + subMenuIndex){
                                case 0:
                                case 1:
                                case 2:
                                case 20:
                                case 21:
                                case 22:
                                    // These commands pick a general in the current city without
                                    // leaving the submenu.
                                    resetSelection();
                                    break menuKeys;
                                case 10:
                                case 12:
                                    menuMode= (byte) (menuIndex*10 + subMenuIndex);
                                    if(menuMode==10) {
                                        draftStep=0;
                                    }else draftStep=1;
                                    // The draft screens show attribute columns 8 and 9 first.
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
                            selectedCity =selectedCity2;
                            savedViewX =viewX;savedViewY =viewY;savedSubMenuIndex =subMenuIndex;savedMenuIndex =menuIndex;savedCommandArg1 =commandArg1;savedCommandArg2 =commandArg2;
                            break;
                    }
                    clearCommand();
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
                            drawMessageBox(graphics,"功能已经开启，您现在的步兵是"+((troops[0]+prices[0])*100),0,screenHeight -20, screenWidth,20,3538944);
                            break;
                        case 6:
                            drawMessageBox(graphics,"功能已经开启，您现在的骑兵是"+((troops[1]+prices[1])*100),0,0, screenWidth,20,3538944);
                            break;
                        case 7:
                            drawMessageBox(graphics,"功能已经开启，您现在的弓兵是"+((troops[2]+prices[2])*100),0,0, screenWidth,20,3538944);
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
        tempDist=0;
        for(index=0;index<3;index++){
            // The pool for each troop type is the drafted units plus prices[index]; the draft
            // screen shows it in the "remaining" column.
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
                    // Each unit costs 40, 50 or 60 gold for infantry, cavalry or archers. For
                    // example, 3 cavalry units cost 150 gold and give 300 soldiers.
                    tempIndex=troops[index]*(40+index*10);
                    graphics.drawString(String.valueOf(tempIndex),112,72+20*index,Graphics.TOP|Graphics.LEFT);
                    tempDist+=tempIndex;
                    break;
                case 1:
                    tempDist=findGeneral(selectedCity, listOffset +cursor);
                    graphics.drawString(String.valueOf(generalData2[tempDist][8+index]*100),78,72+20*index,Graphics.TOP|Graphics.HCENTER);
                    graphics.drawString(String.valueOf(t[index]*100),112,72+20*index,Graphics.TOP|Graphics.LEFT);
                    break;
            }
            drawIcon(graphics,51,76+20*index,0,11565848,16767875);
            drawIcon(graphics,97,76+20*index,1,11565848,16767875);
        }

        if(state ==0){
            // Column 9 of the city holds gold. tempDist becomes the gold left after this draft,
            // and the key handling below relies on that value.
            tempDist=cityStats[selectedCity2][9]-tempDist;
            graphics.drawString("剩余金钱"+tempDist,screenWidth >>1,135,Graphics.TOP|Graphics.HCENTER);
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
                    // Confirming in the draft step writes the remaining gold back to the city;
                    // cancelling leaves the city gold untouched.
                    cityStats[selectedCity2][9]=(short) tempDist;
                }
                draftStep =1;
                break;
            case -4:
                if(state ==0){
                    if(troops[troopCursor]>0){
                        troops[troopCursor]--;
                    }
                }else {
                    // Taking units from the general returns them to the drafted pool.
                    tempDist=findGeneral(selectedCity, listOffset +cursor);
                    if(generalData2[tempDist][8+troopCursor]>0){
                        generalData2[tempDist][8+troopCursor]--;
                        troops[troopCursor]++;
                    }
                }
                break;
            case -3:
                if(state ==0){
                    // A unit can be added only if the remaining gold covers its price, so gold
                    // never goes negative.
                    if((tempDist-(40+troopCursor*10))>= 0) {
                        troops[troopCursor]++;
                    }
                }else {
                    if(t[troopCursor]>0){
                        tempDist=findGeneral(selectedCity, listOffset +cursor);
                        // Units are assigned only while the general's calcScore is below 1200.
                        // They are taken from prices first, and from troops once prices reaches
                        // zero.
                        if(calcScore(tempDist)<1200){
                            if(prices[troopCursor]==0)
                                troops[troopCursor]--;
                            else prices[troopCursor]--;
                            generalData2[tempDist][troopCursor+8]++;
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
        clearCommand();
    }
}
