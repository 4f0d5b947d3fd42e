package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable{

	boolean running = false;

	public SpriteSet renderer = new SpriteSet(6, soundFileNames);

	static tenchi2 midlet;

	static Graphics g2D = null;


	static Font SMALL_FONT;

	static int numFrames;

	static int frameTimer2;

	static int holdTime;

	static String[] labels = {"", ""};

	static Random random = new Random();

	static long lastTickTime; 

	static int[] keyStates = new int[8];
	static int[] keyMasks = new int[7];
	static int[] keyCodes = new int[21];

	static int[] state = new int[144];


	static boolean paused;
	static boolean paused2;
	/**
	 * Parallel per-sprite arrays of 94 entries, all indexed by the same sprite slot. Slots 0 and
	 * 93 have the special roles described below.
	 */
	static int[] spriteIds = new int[94];
	static int[] animFrame = new int[94];
	static int[] spriteHealth = new int[94];
	static int[] animPos = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static int[] defense = new int[94];
	static boolean bossMode;
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteVelX2 = new int[94];
	static int[] spriteCountdown = new int[94]; 
	static int[] glyphXs = new int[94];
	static int[] charCodes = new int[94];
	static int[] charWidths2 = new int[94];
	static int[] spriteFlags = new int[94];
	static int[] extraA = new int[94];
	static int[] damageBonus = new int[94];
	static int[] baseX = new int[94];
	static int[] bonusC = new int[94];
	static boolean active2;

	static int[] playerStats = new int[17]; 
	static short[] itemCounts = new short[6];
	static int loadIndex = 0;
	/**
	 * Level steps below 449 index this table. Steps from 449 index the 114 columns of itemTable,
	 * so valid steps run up to 562.
	 */
	static short[] imageIds = new short[449];  

	static short[][] itemTable = new short[3][114];

	static short[] iconIds = new short[7];

	static short[][] levelData;

	static int countdown;

	static int loadPhase = 0;

	static short[] counts;
	static short[][] conditionTable;



	
	/**
	 * state[45] selects the menu page. Pages from 4 need playerStats[6] set; when it is -1 a
	 * fallback page is drawn instead.
	 */
	public void paintMenu(Graphics g2D)
	{
		int optionWidth = SMALL_FONT.stringWidth(getText(100, 19)) * 1 / 1;

		int y2 = 40; // first item line
		// Centers the options on the 240-pixel layout, using the width of text 19 of group 100.
		int x2 = (240 - optionWidth) / 2;
		String s1;

		g2D.setColor(0);
		// Clip and fill start at a negative offset so the black background also covers the screen
		// beyond the 240-pixel area. A 320-wide screen starts at x = -40.
		g2D.setClip(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, (getWidth() - 0), getHeight() + (getHeight() - 240) / 2);
		g2D.fillRect(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, (getWidth()), getHeight() + (getHeight() - 240) / 2);
		
		int scene = state[3];

		drawImage(g2D, iconIds[1], 10, getHeight() * 1 / 1 - 48);
		drawImage(g2D, iconIds[0], 214, getHeight() * 1 / 1 - 48);
		s1 = getText(100, 2);
		// Page 9 appends a literal suffix instead of looking up group 69.
		if(state[45] == 9)
		{
			s1 += "\uff11\uff10";
		}
		else
		{
			s1 += getText(69, state[45] + 1);				
		}
		s1 += getText(100, 31);
		drawLabel(g2D, s1, getHeight() * 1 / 1 - g2D.getFont().getHeight() * 1 / 1 * 2);
		// The hint line appears on every page but 0, and on pages from 4 only when playerStats[6]
		// is set.
		if(state[45] != 0 && (state[45] < 4 || playerStats[6] != -1))
			drawColoredText(g2D, getText(100, 30), getHeight() * 1 / 1 - g2D.getFont().getHeight() * 1 / 1 * 3, 255, 255, 0, 128, 128, 0);

		if(state[45] == 0)
		{
			s1 = getText(100, 0);
			s1 += getText(69, playerStats[8] + 1);
			s1 += getText(100, 1);			
			drawOutlinedLabel(g2D, s1, 10);
			paintSettings(g2D, y2);
		}
		else if(state[45] == 1)
		{
			drawOutlinedLabel(g2D, getText(100, 18), 10);
			drawLeftText(g2D, getText(100, 19), x2, y2 + state[11] * 0);

			drawLeftText(g2D, getText(100, 20), x2, y2 + state[11] * 1);

			drawLeftText(g2D, getText(100, 21), x2, y2 + state[11] * 2);

			drawLeftText(g2D, getText(219, 0), x2, y2 + state[11] * 2);

			drawLeftText(g2D, getText(100, 22), x2, y2 + state[11] * 3);

			drawLeftText(g2D, getText(219, 1), x2, y2 + state[11] * 4);
		}
		else if(state[45] == 2)
		{
			drawOutlinedLabel(g2D, getText(100, 18), 10);
			drawLeftText(g2D, getText(100, 23), x2, y2 + state[11] * 0);
			drawLeftText(g2D, getText(219, 2), x2, y2 + state[11] * 1);
			drawLeftText(g2D, getText(100, 24), x2, y2 + state[11] * 2);
			drawLeftText(g2D, getText(219, 3), x2, y2 + state[11] * 3);
			drawLeftText(g2D, getText(100, 25), x2, y2 + state[11] * 4);
			drawLeftText(g2D, getText(219, 4), x2, y2 + state[11] * 5);
		}
		else if(state[45] == 3)
		{
			drawOutlinedLabel(g2D, getText(100, 26), 10);
			drawLeftText(g2D, getText(100, 27), x2, y2 + state[11] * 0);
			drawLeftText(g2D, getText(100, 28), x2, y2 + state[11] * 1);
			drawLeftText(g2D, getText(100, 29), x2, y2 + state[11] * 2);
			drawLeftText(g2D, getText(219, 5), x2, y2 + state[11] * 3);
			drawLeftText(g2D, getText(219, 6), x2, y2 + state[11] * 4);
		}
		else if(state[45] >= 4 && playerStats[6] == -1)
		{
			drawLabel(g2D, getText(100, 62), 88 + state[11] * 0);
			drawLabel(g2D, getText(100, 63), 88 + state[11] * 1);
			drawLabel(g2D, getText(100, 64), 88 + state[11] * 2);
		}
		else if(state[45] == 4)
		{
			s1 = getText(100, 32);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);

			switch(playerStats[6])
			{
			case 0: // '\0'
				drawLeftText(g2D, getText(100, 33), x2, y2 + state[11] * 0);

				drawLeftText(g2D, getText(100, 34), x2, y2 + state[11] * 1);

				drawLeftText(g2D, getText(100, 36), x2, y2 + state[11] * 2);

				break;

			case 1: // '\001'
				drawLeftText(g2D, getText(100, 37), x2, y2 + state[11] * 0);
				drawLeftText(g2D, getText(219, 7), x2, y2 + state[11] * 0);

				drawLeftText(g2D, getText(100, 38), x2, y2 + state[11] * 1);

				drawLeftText(g2D, getText(100, 39), x2, y2 + state[11] * 2);

				drawLeftText(g2D, getText(100, 40), x2, y2 + state[11] * 3);
				drawLeftText(g2D, getText(219, 8), x2, y2 + state[11] * 3);

				drawLeftText(g2D, getText(100, 41), x2, y2 + state[11] * 4);
				drawLeftText(g2D, getText(219, 9), x2, y2 + state[11] * 4);
				break;

			case 2: // '\002'
				drawLeftText(g2D, getText(100, 42), x2, y2 + state[11] * 0);

				drawLeftText(g2D, getText(100, 43), x2, y2 + state[11] * 1);

				drawLeftText(g2D, getText(100, 45), x2, y2 + state[11] * 2);
				break;

			case 3: // '\003'
				drawLeftText(g2D, getText(100, 46), x2, y2 + state[11] * 0);

				drawLeftText(g2D, getText(100, 47), x2, y2 + state[11] * 1);

				drawLeftText(g2D, getText(100, 49), x2, y2 + state[11] * 2);

				drawLeftText(g2D, getText(100, 48), x2, y2 + state[11] * 3);
				break;

			case 4: // '\004'
				drawLeftText(g2D, getText(100, 51), x2, y2 + state[11] * 0);
				 
				drawLeftText(g2D, getText(100, 52), x2, y2 + state[11] * 1);
								
				drawLeftText(g2D, getText(100, 54), x2, y2 + state[11] * 2);
				
				break;
			}
		}
		else if(state[45] == 5)
		{
			s1 = getText(100, 55);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);
			switch(playerStats[6])
			{
			case 0: // '\0'
				drawLeftText(g2D, getText(100, 56), x2, y2 + state[11] * 0);
				break;

			case 1: // '\001'
				drawLeftText(g2D, getText(100, 57), x2, y2 + state[11] * 0);
				break;

			case 2: // '\002'
				drawLeftText(g2D, getText(100, 58), x2, y2 + state[11] * 0);
				break;

			case 3: // '\003'
				drawLeftText(g2D, getText(100, 59), x2, y2 + state[11] * 0);
				break;

			case 4: // '\004'
				drawLeftText(g2D, getText(100, 60), x2, y2 + state[11] * 0);
				break;
			}
			if(playerStats[6] != 3)
			{
				s1 = getText(100, 66);
				s1 += getText(82, playerStats[6]);
				s1 += getText(100, 1);

				// A second heading at y2 + 30 with its lines from y2 + 60, drawn for every
				// playerStats[6] except 3.
				drawOutlinedLabel(g2D, s1, y2 + 30);
				drawLeftText(g2D, getText(100, 67), x2, y2 + 60 + state[11] * 0);
				drawLeftText(g2D, getText(219, 10), x2, y2 + 60 + state[11] * 1);
			
				if(playerStats[6] != 1)
				{
					drawLeftText(g2D, getText(100, 68), x2, y2 + 60 + state[11] * 2);
					drawLeftText(g2D, getText(219, 11), x2, y2 + 60 + state[11] * 3);
				}
			}
		}
		else if(state[45] == 6)
		{
			s1 = getText(219, 18);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);
			drawLeftText(g2D, getText(219, 12), x2, y2 + state[11] * 0);

			if(playerStats[6] == 3)
			{
				drawLeftText(g2D, getText(219, 13), x2, y2 + state[11] * 1);
			}
			else
			{
				drawLeftText(g2D, getText(219, 14), x2, y2 + state[11] * 1);
			}

			drawLeftText(g2D, getText(219, 15), x2, y2 + state[11] * 2);
			drawLeftText(g2D, getText(219, 16), x2, y2 + state[11] * 3);
			drawLeftText(g2D, getText(219, 17), x2, y2 + state[11] * 4);
		}
		else if(state[45] == 7)
		{
			s1 = getText(219, 18);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);
			drawLeftText(g2D, getText(219, 19), x2, y2 + state[11] * 0);
			drawLeftText(g2D, getText(219, 20), x2, y2 + state[11] * 1);
			drawLeftText(g2D, getText(219, 21), x2, y2 + state[11] * 2);
			drawLeftText(g2D, getText(219, 22), x2, y2 + state[11] * 3);
		}
		else if(state[45] == 8)
		{
			s1 = getText(219, 18);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);
			drawLeftText(g2D, getText(219, 23), x2, y2 + state[11] * 0);
			drawLeftText(g2D, getText(219, 24), x2, y2 + state[11] * 1);
			drawLeftText(g2D, getText(219, 25), x2, y2 + state[11] * 2);
			drawLeftText(g2D, getText(219, 26), x2, y2 + state[11] * 3);
			drawLeftText(g2D, getText(219, 27), x2, y2 + state[11] * 4);
			drawLeftText(g2D, getText(219, 28), x2, y2 + state[11] * 5);
		}
		else if(state[45] == 9)
		{
			s1 = getText(219, 18);
			s1 += getText(82, playerStats[6]);
			s1 += getText(100, 1);

			drawOutlinedLabel(g2D, s1, 10);
			if(playerStats[6] == 3)
			{
				drawLeftText(g2D, getText(219, 29), x2, y2 + state[11] * 0);
				drawLeftText(g2D, getText(219, 30), x2, y2 + state[11] * 1);
				drawLeftText(g2D, getText(219, 31), x2, y2 + state[11] * 2);
				drawLeftText(g2D, getText(219, 32), x2, y2 + state[11] * 3);
			} else
			{
				drawLeftText(g2D, getText(219, 29), x2, y2 + state[11] * 0);
				drawLeftText(g2D, getText(219, 33), x2, y2 + state[11] * 1);
				drawLeftText(g2D, getText(219, 31), x2, y2 + state[11] * 2);
				drawLeftText(g2D, getText(219, 34), x2, y2 + state[11] * 3);
			}
		}
	}

	/**
	 * playerStats[8] picks the list: 0 draws four lines, 1 draws seven, and any other value draws
	 * four.
	 */
	public void paintSettings(Graphics g2D, int y2)
	{
		if(playerStats[8] == 0)
		{
			drawLabel(g2D, getText(100, 3), y2 + state[11] * 0);
			drawLabel(g2D, getText(100, 4), y2 + state[11] * 1);
			drawLabel(g2D, getText(100, 5), y2 + state[11] * 2);
			drawLabel(g2D, getText(100, 6), y2 + state[11] * 3);
		} else
		if(playerStats[8] == 1)
		{
			drawLabel(g2D, getText(100, 7), y2 + state[11] * 0);
			drawLabel(g2D, getText(100, 8), y2 + state[11] * 1);
			drawLabel(g2D, getText(100, 9), y2 + state[11] * 2);
			drawLabel(g2D, getText(100, 10), y2 + state[11] * 3);			
			drawLabel(g2D, getText(100, 11), y2 + state[11] * 4);
			drawLabel(g2D, getText(100, 12), y2 + state[11] * 5);
			drawLabel(g2D, getText(100, 13), y2 + state[11] * 6);
		} else
		{
			drawLabel(g2D, getText(100, 14), y2 + state[11] * 0);
			drawLabel(g2D, getText(100, 15), y2 + state[11] * 1);
			drawLabel(g2D, getText(100, 16), y2 + state[11] * 2);
			drawLabel(g2D, getText(100, 17), y2 + state[11] * 3);
		}
	}
	
	/**
	 * Stat slots start at 10, so s must be 0..6 to stay inside playerStats (17 entries); s = 2
	 * writes slot 12. Saving happens only when the new score is higher.
	 */
	public void updateStat(int s) {
		int statSlot = s+10;
		int refArrIndex = 67;
		int score = state[refArrIndex]; 
		if(playerStats[statSlot] < score) { // keep the higher value
			playerStats[statSlot] = score;
			saveSlots(statSlot);
		}
	}

	/**
	 * Resets state[56] to 0 so the next runScriptStep starts on the level list, and stores the
	 * list length in state[57]. state[107] starts at 30 until a 4096-range step changes it.
	 */
	public void startScene(int scene, int type)
	{
		state[59] = type;
		state[56] = 0;
		state[57] = levelData[type].length;
		state[2] = scene;
		state[3] = 25;
		state[107] = 30;
		setMessages(" ", " ");
		clearTables();
	}

	public boolean runScriptStep() {
		boolean runNow = true;
		int selectedCharacterType = 0;
		// Collects garbage before every step so each image load starts with as much free heap as
		// possible.
		System.gc();
		// The character images in steps 1..6 are loaded only for level types 0..2.
		if (state[59] >= 0 && state[59] <= 2)
			selectedCharacterType = 1;
		// state[56] selects the step. 0 and any value outside 1..7 run the level list, and only
		// step 7 can return false. Steps 4..6 derive images from the ones loaded in steps 1..3, so
		// those must run first.
		switch (state[56]) {

		default:
			loadPhase = 2;
			// handle at most ten entries of the level list per call
			int maxLoadSteps = loadIndex + 10;
			if (maxLoadSteps > levelData[state[59]].length)
				maxLoadSteps = levelData[state[59]].length;
			for (int i = loadIndex; i < maxLoadSteps; i++) {
				short step = levelData[state[59]][i];
				// values from 8192 select an entry of counts, values from 4096 set state[107]
				if (step >= 8192) {
					state[58] = step - 8192;
					loadIndex++;
				} else if (step >= 4096) {
					state[107] = step - 4096;
					loadIndex++;
				} else {
					// Only slots still at -1 are loaded, so an id repeated in the list is loaded
					// once.
					if (((step < 449 && imageIds[step] == -1))
							|| (step >= 449 && itemTable[0][step - 449] == -1)) {
						if (step >= 449) {
							// Row 0 gets the loaded image and the other rows copy it unless its id
							// is in 740..744. counts[state[58]] must not exceed 3, the number of
							// itemTable rows.
							for (int imgIndex = 0; imgIndex < counts[state[58]]; imgIndex++) {
								if (imgIndex == 0) {
									itemTable[imgIndex][step - 449] = (short) loadImage(390
											+ (step - 202));
								} else if (itemTable[0][step - 449] < 740
										|| itemTable[0][step - 449] > 744)
									itemTable[imgIndex][step - 449] = itemTable[0][step - 449];
							}

							// Rows from 1 replace the copy with a derived image whose offset is
							// state[107] + row - 1 - 271. With state[107] = 300, row 2 gets 30.
							if (counts[state[58]] > 1) {
								for (int imgIndex = 1; imgIndex < counts[state[58]]; imgIndex++) {
									if (itemTable[0][step - 449] < 740
											|| itemTable[0][step - 449] > 744) {
										itemTable[imgIndex][step - 449] = (short) addImage(
												itemTable[imgIndex][step - 449],
												state[107] + imgIndex - 1
														- 271, 1);
									}
								}
							}
						} else {
							imageIds[step] = (short) loadImage(390
									+ (step - 202));
						}
					}
					loadIndex++;
				}
			}
			break;

		case 1:
			if (selectedCharacterType == 1)
				if (playerStats[6] == 3)
					loadImage(743);
				else {
					loadImage(740);
				}
			break;
			
		case 2:
			if (selectedCharacterType == 1)
				if (playerStats[6] == 3)
					loadImage(744);
				else { 
					loadImage(741);
				}
			break;
			
		case 3:
			if (selectedCharacterType == 1){
				if (playerStats[6] != 3) {
					loadImage(742);
				}
			}
			break;
			
		case 4:
			if (selectedCharacterType == 1) {
				if (playerStats[6] == 3) {
					itemTable[1][106] = (short) addImage(743, 13, 1);
				} else{
					itemTable[1][103] = (short) addImage(740, 12, 1);					
				}
			}
			break;
			
		case 5:
			if (selectedCharacterType == 1){
				if (playerStats[6] == 3){
					itemTable[1][107] = (short) addImage(744, 13, 1);					
				}else{
					itemTable[1][104] = (short) addImage(741, 12, 1);
				}
			}
			break;
			
		case 6:
			if (selectedCharacterType == 1) {
				if (playerStats[6] != 3) {
					itemTable[1][105] = (short) addImage(742, 12, 1);
				}
			}
			break;
		case 7:
			runNow = loadImages(conditionTable[state[59]]);
			break;
		}
		return runNow;
	}

	public void refreshItem() {
		// The old image is released and collected before the new load. The slot reads -1 in
		// between, so it counts as unloaded if loading fails.
		releaseImage(itemTable[0][113]);
		System.gc();
		itemTable[0][113] = -1;
		itemTable[0][113] = (short) loadImage(750);
	}

	public void resetCounters() {
		state[7] = 0;
		state[23] = 0;
		state[74] = 0;
		state[3] = 8;
		state[23] = 30;
	}

	public void enterScene(int levelType){
		state[43] = 0;
		state[3] = levelType; 
		resetSprites();
		paused2 = true;
		bossMode = true;
		state[44] = 0;
		spriteX[0] = 0;
		spriteY[0] = 0;
		state[45] = 0;		
	}

	/**
	 * An id of -1 marks a sprite slot as empty.
	 */
	public void resetSprites() {
		final int count = 94;
		for (int i = 0; i < count; ++i) {
			spriteType[i] = 0;
		}
		for (int i = 0; i < count; ++i) {
			spriteIds[i] = -1;
		}
	}

	public void clearStatus() {
		for (int i = 0; i < 6; i++) {
			itemCounts[i] = 0;
		}
	}

	public void handleKeys() {

		// While state[3] is 803, any soft key only closes the dialog, and the keys are cleared so
		// the press is not handled again.
		if (state[3] == 803) {
			clearKeys();
			resumeFromDialog();
			return;
		}

		// Scenes from 98 up ignore both soft keys.
		if (state[3] >= 98) {
			return;
		}

		if (isKeyHeld(keyCodes[17])) { // left soft key

			// A blank label means the key has no action. The press is dropped by zeroing its
			// counter.
			if (labels[0].equals("") || labels[0].equals(" ")) {
				numFrames = 0;
				return;
			}

			// Keys are cleared before acting so one press triggers only one action.
			clearKeys();

			if (state[4] == 0) {

				if(state[3] == 97){
					return;
				}
				if(state[3] != 13 && state[3] != 23 && state[3] != 36 && state[3] != 33 && state[3] != 43){
					if(state[3] == 27 || state[3] == 96 || state[3] == 29 || state[3] == 31){
						returnToMenu();
					}
				}else{

					state[4] = 1;
					resetGame(false);

					setMessages("\u786e\u5b9a", "\u8fd4\u56de");

					if(state[5] >= 5){
						state[5] = 0;
					}
				}

			}
			else if (state[4] == 1) {  

				numFrames = 0;

				if(state[5] == 0){
					// Here keys are tested as a bit mask, one bit per keyCodes entry.
					if(!isKeyHeld((1 << keyCodes[3]) | (1 << keyCodes[4]))){
						state[4] = 2;
						state[45] = 0;
						setMessages(getText(92, 0), " ");
					}
				}
				else if(state[5] == 1){
					// Toggles between 0 and 1 and saves at once.
					playerStats[2] = (playerStats[2] + 1) % 2;
					saveSlots(2); 
				} 
				else if(state[5] == 2){
					// Steps through 0..1 in either direction with wrap, then passes 0 or 20 to
					// checkTimer.
					if(isKeyHeld(1 << keyCodes[3])){					
						if(--playerStats[1] < 0){
							playerStats[1] = 1;
						}
					}
					else if(++playerStats[1] > 1){
						playerStats[1] = 0;
					}	
					checkTimer(playerStats[1] * 20);
				}
				else if(state[5] == 3){
					state[4] = 0;
					showMainMenu();
				} 
			}
			else if (state[4] == 2) {	
				state[4] = 1;
				active2 = true;
				setMessages("\u786e\u5b9a", "\u8fd4\u56de");
			}
			else if (state[4] == 4 && state[3] == 29) { 
				state[4] = 0;
				setMessages("\u6682\u505c", labels[1]);
			}
		} 
		else if (isKeyHeld(keyCodes[18])) { // right soft key
			
			if (labels[1].equals("") || labels[1].equals(" ")) {
				frameTimer2 = 0;
				return;
			}					
			clearKeys();				
			if (state[4] == 1) { 			
				paused = true;			
				state[4] = 0;
				resumeMusic();
				paused = false;

				active2 = true;

				setMessages("\u6682\u505c", "\u5546\u57ce");

			}					
			else if(state[4] != 3){
				if(state[4] == 4){
					if(state[3] != 29){
						state[4] = 1;
						active2 = true;
						setMessages("\u786e\u5b9a", "\u8fd4\u56de");
					}
				}
				else{
					// In scenes 13 and 23 the right key only opens the confirm dialog from
					// state[4] 0, and never falls through to the other scene checks.
					if(state[3] == 13 || state[3] == 23){
						if(state[4] == 0){
							showConfirmDialog();
						}
						return;
					}
					if(state[3] == 97){
						countdown = 4;
						state[61] = -1;
					}
					else if(state[3] == 26){
						returnToMenu();
					}
				}
			}
		}
	}

	public void updateCursor(int i1) {
			initSprite(0, i1);

		// Sprite 93 is an overlay drawn with sprite 0. It is updated only when its type is
		// non-zero.
		if(spriteType[93] == 0){
			return;
		}


		// state[63] starts at 1, and each step adds 7 to the pose. With state[63] = 2 and i1 = 1
		// the pose is 45 + 7 = 52.
		if(state[63] != 0){
			spriteActive[93] = true;
			// Bit 0x20 is cleared first, so it stays set only for the cases that set it again
			// below.
			spriteFlags[93] &= ~0x20;
			if(i1 == 0 || i1 == 2){
				initSprite(93, 44 + (state[63] - 1) * 7);
				if(playerStats[6] == 1 || playerStats[6] == 2 || playerStats[6] == 4){
				spriteFlags[93] |= 0x20;
				}
			}
			else if(i1 == 1){
				initSprite(93, 45 + (state[63] - 1) * 7);
				if(playerStats[6] == 1 || playerStats[6] == 2 || playerStats[6] == 4){
					spriteFlags[93] |= 0x20;
				}
			}
			else if(i1 == 3){
				initSprite(93, 46 + (state[63] - 1) * 7);
				spriteFlags[93] |= 0x20;
			}
			else if(i1 == 8 && (playerStats[6] != 3 && !(playerStats[6] == 4 && state[63] == 2))){
				initSprite(93, 47 + (state[63] - 1) * 7);
				if(playerStats[6] == 0 || playerStats[6] == 4){
					spriteFlags[93] |= 0x20;
				}
			}
			else if(i1 == 19){
				initSprite(93, 49 + (state[63] - 1) * 7);
				spriteFlags[93] |= 0x20;
			}
			else if(i1 == 7 && (playerStats[6] == 1 || playerStats[6] == 0 || playerStats[6] == 2)){
				initSprite(93, 48 + (state[63] - 1) * 7);
			}
			else{
				// Health -1 together with inactive hides the overlay for poses that have none.
				spriteHealth[93] = -1;
				spriteActive[93] = false;
			}
		}
		else{
			spriteHealth[93] = -1;
			spriteActive[93] = false;
		}	
	}

	/**
	 * Index 0 gets damageBonus 3 and every other sprite 7. updateObject may leave health negative,
	 * and a negative value is kept as it is instead of being incremented.
	 */
	public void initSprite(int index, int pose) {
		animFrame[index] = pose;
		spriteActive[index] = true;
		defense[index] = 0;
		spriteHealth[index] = 0;
		animPos[index] = 0;
		extraA[index] = 3;
		if(index == 0){
			damageBonus[index] = 3;
		}
		else{
			damageBonus[index] = 7;
		}
		updateObject(index, true);	
		if(spriteHealth[index] >= 0){				
			spriteHealth[index]++;
		}
	}

}
