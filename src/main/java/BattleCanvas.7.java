import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class BattleCanvas extends Canvas implements Runnable
{
	public static int screenWidth;
  	public static int screenHeight;  
	
	int index;
	int subIndex;
	int dist;
	int bestDist;
	int bestIndex;
	int enemySlot;	
	
	Image mapImage;
	Image[] sideButtons=new Image[2];
	Image flagImage;
	Image formationImage;
	Image iconImage2;
	Image arrowImage;
	Image fontImage;

	int keyCode=0;
	byte mapCols=0;
	byte mapRows=0;
	byte[][] cityData;
	byte[][] generalData;
	short gridWidth=0;
	short generalCount=0;
	byte[][] formationData2=null;
	byte[][] mapData=null;
	byte[][] cityOwners=null;
	int fontSize=8;

	byte[][] generalData2;
	String[] generalNames2;

	int playerFaction=1;
	byte selectedCity2=0;
	byte selectedOption=0;

	short[][] cityStats=new short[26][13];
	String[] cityNames=new String[26];
    int animFrame2=0;
    int frameCounter=0;
    byte activeFaction=0;
    byte selectedSide=0;
    int currentValue;
	short dialogX;
	short pathEnd;
	short routeIndex=0;
	short routeLength=0;
	int moveSteps;
	int tileRow;
    short[][] buttonRects=
    {
    	{0,0,175,49},
    	{1,1,173,47},
    	{2,2,171,45},
    	{3,3,169,43},
    	
		{41,11,43,11},
	  	{40,32,59,11},
	  	{108,32,59,11}    	
    };
	int[] buttonColors=
	{
		0X000000,
		0XCEA249,
		0X31414A,
		0X405360,
		
		0X31414A,
		0X31414A,
		0X31414A
	};
    int anchorX;
    byte[] hpValues=new byte[5];
    byte[] mpValues=new byte[5];   
    byte attackerSide2=0;
    byte[][] formationData=
    {
		{1,3,70,20,15,10},
		{2,5,100,20,15,15},
		{1,3,40,80,80,4}
	};
    short[][] battleUnits=new short[24][5];
    
	byte leftSelectedIndex=0;
	byte rightSelectedIndex=0;
	byte battleBusy=0;
	byte flag=0;
	byte[] forceCounts=new byte[3];
	byte battleAction=-1;
	byte attackerSide=-1;
	int battleMenuIndex=0;
    int[] pendingBonuses=new int[3];
    int[] amounts=new int[3];
    byte formationIndex=0;
	short[] unitDrawn=new short[24];      
	short[][] citySpots={{32,99},{34,134},{85,113},{126,106},{23,146},{67,161},{125,164},{135,150}};
	int commandState=0;
	byte[] moodLevels=new byte[3];
	String statusText="";

	byte updateUnits(){
		switch(keyCode){
			case -7:
			case KEY_NUM5:
	            battleBusy=0;
				flag=0;
				break;
			 default:
			break;
		}
		clearCommand();
		
		battleMenuIndex++;
		if(battleMenuIndex>10000 || battleMenuIndex<0){
			battleMenuIndex=0;
		}
		// Left side (slots 0-11) acts first; each living unit targets the nearest living
		// right-side unit (slots 12-23) by Manhattan distance, e.g. (10,80) to (40,60) is
		// 30+20=50.
		for(index=0;index<12;index++){
			if(battleUnits[index][3]>0){
				bestDist = 9999999;
				bestIndex = -1;
				for(subIndex=12;subIndex<24;subIndex++){
					if(battleUnits[subIndex][3]>0){
						dist = Math.abs(battleUnits[index][1]-battleUnits[subIndex][1])+Math.abs(battleUnits[index][2]-battleUnits[subIndex][2]);
						if(dist<bestDist*1){
							bestDist = dist;
							bestIndex=subIndex;
						}
					}
				}
				// No living right-side unit remains, so the left side wins and the rest of the
				// tick is skipped; 0 reports that outcome.
				if(bestIndex==-1){
					return 0;
				}
				else{
					// Column 4 is an attack cooldown counter that must reach the formation's
					// column 1 value before striking; it is set to 100 on a hit so drawUnits can
					// show the strike.
					if(battleUnits[index][4]>=formationData[battleUnits[index][0]][1]){
						// Formation columns 3 and 4 are horizontal and vertical reach; both axes
						// must be within range, e.g. formation 2 reaches 40 across but 80 down.
						if(Math.abs(battleUnits[index][1]-battleUnits[bestIndex][1])<=formationData[battleUnits[index][0]][3] && Math.abs(battleUnits[index][2]-battleUnits[bestIndex][2])<=formationData[battleUnits[index][0]][4]){
							battleUnits[index][4]=100;
							// Column 5 of the formation is damage subtracted from the target's
							// column 3 health.
							battleUnits[bestIndex][3]-=formationData[battleUnits[index][0]][5];
							if(battleUnits[bestIndex][3]<=0){
					            if(attackerSide2==0){
                                   // A killed unit lowers the owning general's troop count in
                                   // column 8 plus the unit's formation, so general columns 8-10
                                   // track formations 0-2.
                                   generalData2[mpValues[rightSelectedIndex]][8+battleUnits[bestIndex][0]]-=1;
                                }else{
					            	generalData2[mpValues[leftSelectedIndex]][8+battleUnits[bestIndex][0]]-=1;
                				}
					            battleUnits[bestIndex][3]=0;
								// Each kill adds 100 to the newest right-hand score line drawn by
								// drawUnits.
								amounts[0]+=100;
					        }
					        // A unit that attacked does not also move this tick.
					        continue;
						}
					}else{
						battleUnits[index][4]+=1;
					}
					// When the player's side is left, a formation moves only if its forceCounts
					// entry is nonzero; the other side always advances.
					if(attackerSide2!=0 || forceCounts[battleUnits[index][0]]!=0){						

						if(battleUnits[index][1]<battleUnits[bestIndex][1]){
							battleUnits[index][1]+=formationData[battleUnits[index][0]][0];
						}else if(battleUnits[index][1]>battleUnits[bestIndex][1]){
							battleUnits[index][1]-=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]<battleUnits[bestIndex][2]){
							battleUnits[index][2]+=formationData[battleUnits[index][0]][0];
						}else if(battleUnits[index][2]>battleUnits[bestIndex][2] && battleUnits[index][2]>70){
							battleUnits[index][2]-=formationData[battleUnits[index][0]][0];
						}
					}
				}								
			}
		}
		// Right side mirrors the left loop; when no left unit is alive it returns 1, and -1 means
		// the battle goes on.
		for(index=12;index<24;index++){
			if(battleUnits[index][3]>0){
				bestDist = 999999999;
				bestIndex = -1;
				for(subIndex=0;subIndex<12;subIndex++){
					if(battleUnits[subIndex][3]>0){
						dist = Math.abs(battleUnits[index][1]-battleUnits[subIndex][1])+Math.abs(battleUnits[index][2]-battleUnits[subIndex][2]);
						if(dist<bestDist*1){
							bestDist = dist;
							bestIndex=subIndex;
						}
					}
				}
				if(bestIndex==-1){
					return 1;
				}
				else{
					if(battleUnits[index][4]>=formationData[battleUnits[index][0]][1]){
						if(Math.abs(battleUnits[index][1]-battleUnits[bestIndex][1])<=formationData[battleUnits[index][0]][3] && Math.abs(battleUnits[index][2]-battleUnits[bestIndex][2])<=formationData[battleUnits[index][0]][4]){
							battleUnits[index][4]=100;					
							battleUnits[bestIndex][3]-=formationData[battleUnits[index][0]][5];
							if(battleUnits[bestIndex][3]<=0){
								if(attackerSide2==0){
                                   generalData2[hpValues[leftSelectedIndex]][8+battleUnits[bestIndex][0]]-=1;
								}else{
                                   generalData2[hpValues[rightSelectedIndex]][8+battleUnits[bestIndex][0]]-=1;
                                }
								pendingBonuses[0]+=100;
								battleUnits[bestIndex][3]=0;
					        }
					        continue;
						}
					}else{
						battleUnits[index][4]+=1;
					}

					// Unlike the left loop, both horizontal checks run, so a unit that overshoots
					// by one step can be pulled back in the same tick.
					if(attackerSide2!=1 ||  forceCounts[battleUnits[index][0]]!=0){
						if(battleUnits[index][1]<battleUnits[bestIndex][1]){
							battleUnits[index][1]+=formationData[battleUnits[index][0]][0];
						}	
						if(battleUnits[index][1]>battleUnits[bestIndex][1]){
							battleUnits[index][1]-=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]<battleUnits[bestIndex][2]){
							battleUnits[index][2]+=formationData[battleUnits[index][0]][0];
						}
						if(battleUnits[index][2]>battleUnits[bestIndex][2] && battleUnits[index][2]>70){
							battleUnits[index][2]-=formationData[battleUnits[index][0]][0];
						}
					}
				}								
			}
		}

		return -1;
	}

	void drawUnits(Graphics graphics, int i) {
		for (index = 0; index < 24; index++) {
			unitDrawn[index] = 0;
		}
		bestIndex = -1;
		// Painter's order: each pass picks the undrawn living unit with the smallest y not above
		// the last drawn y, so lower units overlap higher ones; ties are separated by unitDrawn.
		for (index = 0; index < 24; index++) {
			bestDist = 1000;
			dist = -1;
			for (subIndex = 0; subIndex < 24; subIndex++) {
				if (battleUnits[subIndex][3] > 0 && battleUnits[subIndex][2] <= bestDist && battleUnits[subIndex][2] >= bestIndex &&
					unitDrawn[subIndex] == 0) {
					bestDist = battleUnits[subIndex][2];
					dist = subIndex;
				}
			}
			if (dist == -1) {
				break;
			}
			unitDrawn[dist] = 1;
			bestIndex = bestDist;
			// Sprite index is formation*2, plus 6 for the right side, plus the animation frame
			// i%2, giving 12 sprite slots.
			enemySlot = battleUnits[dist][0] << 1;
			if (dist >= 12) {
				enemySlot += 6;
			}
			dialogX = battleUnits[dist][1];
			pathEnd = battleUnits[dist][2];
			enemySlot += i % 2;
			drawImageClipped(graphics, iconImage2, dialogX, pathEnd, spriteBounds[enemySlot][2], spriteBounds[enemySlot][3], dialogX + spriteBounds[enemySlot][0], pathEnd + spriteBounds[enemySlot][1]);
			// A value of 100 marks a strike made this tick; a hit effect is drawn once and the
			// cooldown restarts at 0.
			if (battleUnits[dist][4] == 100) {
				if (enemySlot < 6) {
					dialogX += spriteBounds[enemySlot][2];
					drawImageClipped(graphics, iconImage2, dialogX, pathEnd, 15, 12, dialogX - 44, pathEnd - 26);
				}
				else {
					dialogX -= 15;
					drawImageClipped(graphics, iconImage2, dialogX, pathEnd, 15, 12, dialogX - 44, pathEnd - 38);
				}
				battleUnits[dist][4] = 0;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// This loop reuses index, the outer loop variable, and leaves it at 3, so the outer
			// loop restarts from 4 after every unit drawn.
			for (index = 0; index < 3; index++) {
				if (pendingBonuses[index] > 0) {
					drawNumber(graphics, pendingBonuses[index], 50, 100 - index * 5);
				}
				if (amounts[index] > 0) {						
					drawNumber(graphics, amounts[index], 117, 100 - index * 5);
				}
			}
		}
		// The score lines shift one slot per frame, so a bonus stays visible for three frames and
		// fades upward by 5 pixels each shift.
		pendingBonuses[2] = pendingBonuses[1];
		pendingBonuses[1] = pendingBonuses[0];
		pendingBonuses[0] = 0;
		amounts[2] = amounts[1];
		amounts[1] = amounts[0];
		amounts[0] = 0;
		// While idle (-2) a special attack starts with roughly 9 in 1000 chance per frame, aimed
		// at the side opposite the player.
		if (battleAction == -2 && nextRandom(1000) <= 8) {
			battleBusy = 1;
			battleAction = 0;
			if (attackerSide2 == 0) {
				attackerSide = 1;
				formationIndex = mpValues[rightSelectedIndex];
			}
			else {
				attackerSide = 0;
				formationIndex = hpValues[rightSelectedIndex];
			}
		}
		if (battleAction >= 0) {
			// The effect spreads over the citySpots positions, each starting one frame later and
			// cycling through 5 animation frames picked by general column 12.
			for (index = 0; index < citySpots.length; index++) {
				if (battleAction >= index) {
					dist = (battleAction - index) % 5 + generalData2[formationIndex][12] * 5;
					dialogX = (short)(citySpots[index][0] - spriteAreas[dist][2]);
					pathEnd = (short)(citySpots[index][1] - spriteAreas[dist][3]);
					drawImageClipped(graphics, fontImage, dialogX, pathEnd, spriteAreas[dist][4], spriteAreas[dist][5], dialogX + spriteAreas[dist][0], pathEnd + spriteAreas[dist][1]);
				}
			}
			battleAction++;
			// After 12 frames the effect ends; its strength comes from general column 6, e.g. 80
			// gives 11*30=330, rounded to 300, i.e. up to 3 units removed.
			if (battleAction >= 12) {
				battleAction = -2;
				if (generalData2[formationIndex][6] < 50) {
					bestDist = 100;
				}
				else {
					bestDist = 11 * (generalData2[formationIndex][6] - 50);
				}
				// Rounds to the nearest hundred, so a value of 100 gives 100 and 149 gives 100.
				bestDist = (bestDist + 50) / 100 * 100;
				if (attackerSide == 0) {
					amounts[0] = bestDist;
					bestIndex = 12;
					enemySlot = 24;
				}
				else {
					pendingBonuses[0] = bestDist;
					bestIndex = 0;
					enemySlot = 12;
				}
				bestDist = 0;
				for (index = bestIndex; index < enemySlot; index++) {
					if (battleUnits[index][3] > 0) {
						if (attackerSide == 0) {
							generalData2[mpValues[attackerSide2 == 0 ? rightSelectedIndex : leftSelectedIndex]][8 + battleUnits[index][0]]--;
						}
						else {
							generalData2[hpValues[attackerSide2 == 0 ? leftSelectedIndex : rightSelectedIndex]][8 + battleUnits[index][0]]--;
						}
						battleUnits[index][3] = 0;
						bestDist++;
						// Stops once units removed equal the awarded amount divided by 100.
						if (bestDist >= (attackerSide == 0 ? amounts[0] : pendingBonuses[0]) / 100) {
							break;
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	 
   	void drawMap2(Graphics currentGraphics) {
   		// The tile map is drawn only while no special effect is running; during one the screen is
   		// blacked out.
   		if (battleAction < 0) {
   			routeIndex =0;
   			routeLength =0;
   			for (pathEnd =0; pathEnd < mapRows; pathEnd++) {
   				dialogX =0;
   				while (dialogX < mapCols) {
   					currentGraphics.setClip(routeIndex, routeLength, 16, 16);
   					// Each tile value selects a 16x16 cell in a sheet fontSize cells wide, e.g.
   					// value 19 with width 8 gives row 2, column 3.
   					tileRow = cityData[dialogX][pathEnd] / fontSize;
   					moveSteps = cityData[dialogX][pathEnd] - tileRow *fontSize;
   					currentGraphics.drawImage(arrowImage, routeIndex - (moveSteps << 4), routeLength - (tileRow << 4), 20);
   					routeIndex += 16;
   					dialogX++;
   				}
   				routeIndex =0;
   				routeLength += 16;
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
		drawOutlinedText(currentGraphics,cityNames[selectedCity2],(screenWidth>>1), 8, 0XFFE612,0,false,17);			

		// The player's general is shown on the left; the side flags choose which factions and
		// generals are shown.
		if(attackerSide2==0){
			bestIndex=hpValues[leftSelectedIndex];
			enemySlot=mpValues[rightSelectedIndex];
			index=playerFaction;
			subIndex=cityStats[selectedCity2][4];
		}else{
			bestIndex=hpValues[rightSelectedIndex];
			enemySlot=mpValues[leftSelectedIndex];
			index=activeFaction;
			subIndex=playerFaction;
		}
        
		// Flags are 30 pixels wide in one strip, shifted by faction number.
		drawImageClipped(currentGraphics,flagImage,7, 7,30, 36,7-(30*index),7);
		drawImageClipped(currentGraphics,flagImage,139, 7,30, 36,139-(30*subIndex),7);
		
		drawOutlinedText(currentGraphics,String.valueOf(calcScore(bestIndex)),64, 28, 0XEAB7B3,0,false,17);
		drawOutlinedText(currentGraphics,String.valueOf(calcScore(enemySlot)), 112, 28,0XEAB7B3,0,false,17);
	}
	
	/**
	 * Negative index means no general; the score is the sum of three troop counts times 100.
	 */
	int calcScore(int i){
		if(i<0){
			return 0;
		}
		return 100*(generalData2[i][8]+generalData2[i][9]+generalData2[i][10]);
		
	}

	void loadImages2(){
		loadTiles();

		DataInputStream dataInputStream=null;

		try {
			Class resourceClass;
			// Resources load through a class picked from the MIDlet's type, so getResourceAsStream
			// resolves against the matching class.
			if((Object)GameMidlet.instance instanceof XMessage){
				resourceClass= TextMessage.class;
			}
			else if((Object)GameMidlet.instance instanceof XConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			InputStream inputStream= resourceClass.getResourceAsStream("/t1.d");
			dataInputStream=new DataInputStream(inputStream);		
			// Archive layout after 4 header bytes: a count, then per entry a length-prefixed
			// ISO-8859-1 name, an int size and PNG bytes.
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
				// read may return fewer bytes than asked; a short read leaves the rest of the
				// array zero and breaks image decoding.
				dataInputStream.read(imgData,0,nameLength);
				path=new String(imgData,"ISO8859_1");	
				
				dataLength = dataInputStream.readInt();
				imgData = new byte[dataLength];	
				dataInputStream.read(imgData,0,dataLength);						
				image= Image.createImage(imgData,0, imgData.length);
				
				if(path.equals("s.png")){
					iconImage2=image;
				}  

				if(path.equals("m.png")){
					fontImage=image;
				}      
		
				if(path.equals("fb.png")){
					arrowImage=image;
				}   			
			}
			imgData=null;
			dataInputStream.close();
			dataInputStream=null;
	        path =null;	
	        image =null;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}

	void loadTiles(){
		cityData=null;
		DataInputStream dataInputStream=null;
		try {
			Class resourceClass;
			if((Object)GameMidlet.instance instanceof XMessage){
				resourceClass= TextMessage.class;
			}
			else if((Object)GameMidlet.instance instanceof XConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			InputStream inputStream= resourceClass.getResourceAsStream("/f.c");
			dataInputStream=new DataInputStream(inputStream);
			// Format: column and row counts, then per cell either three bytes or -2 with a short
			// run length.
			mapCols=dataInputStream.readByte();
			mapRows=dataInputStream.readByte();
			System.gc();
			cityData=new byte[mapCols][mapRows];
			generalData=new byte[mapCols][mapRows];
			short nSameTile=0;
			for(index=0;index<mapCols;index++){
				for(subIndex=0;subIndex<mapRows;subIndex++){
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
							// moodLevels holds the last decoded cell so runs can reuse it.
							moodLevels[0]=n; 
							moodLevels[1]=dataInputStream.readByte();
							moodLevels[2]=dataInputStream.readByte();
						}  
					} 
					cityData[index][subIndex] = moodLevels[0];
					generalData[index][subIndex] = moodLevels[2];
				}  
			}			
			dataInputStream.close();
			dataInputStream=null;
		}catch(Exception e){
			e.printStackTrace();
		}
		System.gc();
	}

	boolean drawTransition(Graphics graphics, boolean open) {
		graphics.setColor(0);
		for (index = 0; index < 14; index++) {
			graphics.fillRect((index + commandState) * 20 - 160, 0, open ? index * 2 : 18 - index * 2, screenHeight);
		}
		graphics.fillRect(open ? (index + commandState) * 20 - 160 : -160, 0, open ? screenWidth + 50 : commandState * 20, screenHeight);
		commandState += 1;
		if (commandState > 14) {
			commandState = 0;
			if (!open) {
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			return false;
		}
		return true;
	}

	void drawPanel(Graphics graphics, int x, int y, int width, int height, int c, int c2) {
		graphics.setColor(c2);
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

		graphics.setColor(c);
		graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
		graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
	}
	
	void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int dx, int dy) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, dx, dy, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
		
	void loadMap(){
		if(mapImage==null){
			mapImage= loadImage("map.png","/c.d");
		}
			
		DataInputStream dataInputStream=null;
		try {
			Class resourceClass;
			if((Object)GameMidlet.instance instanceof XMessage){
				resourceClass= TextMessage.class;
			}
			else if((Object)GameMidlet.instance instanceof XConnection){
				resourceClass= MessageConnection.class;
			}else{
				resourceClass= GameMidlet.instance.getClass();
			}
			// This path has no leading slash, so it resolves relative to the resource class's
			// package.
			InputStream inputStream= resourceClass.getResourceAsStream("1.m");
			dataInputStream=new DataInputStream(inputStream);
			gridWidth=dataInputStream.readByte();
			generalCount=dataInputStream.readByte();
			formationData2=new byte[gridWidth][generalCount];
			mapData=new byte[gridWidth][generalCount];
			cityOwners=new byte[gridWidth][generalCount];
			short nSameTile=0;
			for(index=0;index<gridWidth;index++){
				for(subIndex=0;subIndex<generalCount;subIndex++){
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
							moodLevels[0]=c; 
							moodLevels[1]=dataInputStream.readByte();
							moodLevels[2]=dataInputStream.readByte();
						}  
					} 
					formationData2[index][subIndex]=moodLevels[0];
					mapData[index][subIndex]=moodLevels[1];
					cityOwners[index][subIndex]=moodLevels[2];
				}  
			}			
			
			// After the grid comes a short general count, each with 15 stat bytes and a
			// length-prefixed UTF-8 name.
			bestDist=dataInputStream.readShort();
			generalData2=new byte[bestDist][15];
			generalNames2=new String[bestDist];
			for(index=0;index<bestDist;index++){		
				for(subIndex=0;subIndex<15;subIndex++){
					generalData2[index][subIndex]=dataInputStream.readByte();		
				}
				bestIndex=dataInputStream.readByte();
				byte[] imgData = new byte[bestIndex];			
				dataInputStream.read(imgData,0,bestIndex);
				generalNames2[index]=new String(imgData,"UTF-8");
			}					
			dataInputStream.close();
			dataInputStream=null;			
		}catch(Exception e){
			e.printStackTrace();
		}
		clearCommand();
	}
}
