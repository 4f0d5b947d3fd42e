package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameListener;

/**
 * Most state lives in static arrays at fixed slot numbers and is shared by every instance. The
 * 94-entry sprite arrays run in parallel, one index per sprite.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

	boolean running = false;
	public GameLauncher launcher = new GameLauncher(6, launcherArgs);
	static tenchi2 midlet;
	static Font font;
	static int counter;
	static int frameCount;
	static String[] labels = {"", ""};
	static Random random = new Random();
	static int[] keyMasks = new int[7];
	static int[] keyCodes = new int[21];
	static int[] state = new int[144];
	static int borderOffset;
	static int[] spriteAttr = new int[94];
	static int[] spriteFacing = new int[94];
	static int[] offsetY = new int[94];
	static int[] animFrame = new int[94];
	static int[] spriteVelX = new int[94];
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteZ = new int[94];
	static int[] spriteHeight = new int[94];
	static int[] spriteVelX2 = new int[94];
	static int[] spriteVelY = new int[94];
	static int[] spriteAccel = new int[94];
	static int[] charWidths = new int[94];
	static int[] attackPower = new int[94];
	static int[] defense2 = new int[94];
	static int[] spriteCountdown = new int[94];
	static int[] spriteTimer = new int[94];
	static int[] spriteParam = new int[94];
	static int[] spriteExtra = new int[94];
	static boolean active2;
	static int[] playerStats = new int[17];
	static boolean bossLoaded;
	static boolean actionPending;
	static short[] actorRefs = new short[6];
	static boolean[] actorFlagA = new boolean[6];
	static boolean[] actorFlagB = new boolean[6];
	static boolean[] actorFlagC = new boolean[6];
	static boolean[] actorFlagD = new boolean[6];
	static boolean[] actorFlagE = new boolean[6];
	static boolean[] actorFlagF = new boolean[6];
	static boolean confirmPending;
	static boolean sceneFlag;
	static boolean titleDismissed;
	static short[] imageIds = new short[449];
	static short[][] itemTable = new short[3][114];
	static short[] animTable = new short[12];
	static int focusState = -2;
	static int comboTimer = 0;
	static boolean titleMode = false;
	private int lastDirection = -1;

	public void drawObjectLayer(Graphics g, short[] array, int sy) // 绘制场景
	{
		
		g.setColor(0x000000);
		// Coordinates are relative to a 240x240 area, and the margin is half the excess. A
		// 320-wide screen gives 40, so the clip starts at -40.
		g.setClip(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2,
				getWidth(), getHeight());
		g.fillRect(-(getWidth() - 240) / 2,
				-(getHeight() - 240) / 2,
				(getWidth() - 240) / 2,
				(getHeight() - 240) / 2);
		g.fillRect(240, -(getHeight() - 240) / 2,
				(getWidth() - 240) / 2,
				(getHeight() - 240) / 2);

		g.setClip(0, sy, 240, 240 - sy);

		if (state[77] >= 4 && state[77] <= 8) {
			g.setColor(0x4D3C0A);
			g.drawLine(0, 239, 239, 239);
		} else if (state[77] == 10) {
			g.setColor(0x000000);
			g.drawLine(0, sy, 239, sy);
		}

		// The array holds (id, x, y) triples walked from last to first, so earlier triples are
		// painted over later ones. Its length must be a multiple of 3.
		for (int i = array.length - 3; i >= 0; i -= 3) {
			int img_id = array[i];
			int x = array[i + 1];
			int y = array[i + 2];

			// Ids 512..1023 are skipped. Ids from 1024 index animTable by their low 10 bits and
			// use x as the right edge. Lower ids index imageIds and use x as the left edge.
			if (img_id < 512 || img_id >= 1024) {
				int width;

				if (img_id >= 1024) {
					width = getImageWidth(animTable[img_id & 0x3FF]);
					x -= width;
				} else {
					width = getImageWidth(imageIds[img_id]);

					// When state[77] is 9, the triple at index 357 is drawn twice, the second copy
					// 13 pixels further right, so its width grows by 13 for the visibility test.
					if (state[77] == 9 && i == 357) {
						width += 13;
					}
				}

				// state[14] is added to every x. An object is drawn only if part of its width
				// falls inside the 240-pixel row.
				if ((x + state[14]) > -width && (x + state[14]) < 240) {
					if (img_id < 512) {
						if (state[77] == 9 && i == 357) {
							drawImage(g, imageIds[img_id], x + state[14], y + sy);
							x += 13;
						}

						if (state[77] == 1) {
							if (i == 6) {
								g.setColor(0x382112);

								g.fillRect(x + state[14] + width - 2, y + sy + 30, 2, 18);
							} else if (i == 9) {
								g.setColor(0x546687);
								g.fillRect(x + state[14] + width - 2, y + sy + 4, 2, 5);
							}
						}

						if (state[77] == 6 && imageIds[img_id] >= 0x1CF
								&& imageIds[img_id] <= 0x1D2) {
							y += 1;
						}

						drawImage(g, imageIds[img_id], x + state[14], y + sy);
					} else if (img_id >= 0x400) {
						drawImageRegion(g, animTable[img_id & 0x3FF], x + state[14], y + sy, 2);
					}
				}
			}
		} // next image

		// Restores the clip to the whole area plus 2*borderOffset rows above it.
		g.setClip(0, 0 - borderOffset*2, 240, 240+borderOffset*2);
	}

	/**
	 * Draw line of text in the canvas with an FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public void drawLabel(Graphics g, String text, int y) {
		// comboTimer shifts text down except in titleMode, the same in every text helper.
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, 121, y + 1 + yOff,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);

		if (state[3] == 97
				&& text.equals("QQ\u6e38\u620f\u4e2d\u5fc3")) {
			g.setColor(0xFF0000);
		}

		g.drawString(text, 120, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas with an outline around it
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public void drawOutlinedLabel(Graphics g, String text, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, 121, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(text, 119, y + yOff, Graphics.TOP
				| Graphics.HCENTER);

		g.drawString(text, 120, y + 1 + yOff, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(text, 120, y - 1 + yOff, Graphics.TOP
				| Graphics.HCENTER);

		g.setColor(0xFFFFFF);
		g.drawString(text, 120, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas with text color, shadow color
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 * @param tr
	 *            The red intensity of the text
	 * @param tg
	 *            The green intensity of the text
	 * @param tb
	 *            The blue intensity of the text
	 * @param sr
	 *            The red intensity of the shadow
	 * @param sg
	 *            The green intensity of the shadow
	 * @param sb
	 *            The blue intensity of the shadow
	 */
	public void drawColoredText(Graphics g, String text, int y, int tr, int tg,
			int tb, int sr, int sg, int sb) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(sr, sg, sb);
		g.drawString(text, 121, y + 1 + yOff,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(tr, tg, tb);
		g.drawString(text, 120, y + yOff, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas aligned to the left with a FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 */
	public void drawLeftText(Graphics g, String text, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, x + 1, y + 1 + yOff,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y + yOff, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw line of text in the canvas aligned to the right with a FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 */
	public void drawRightText(Graphics g, String text, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, x + 1, y + 1 + yOff,
				Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y + yOff, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draw line of text in the canvas in the current color, aligned by the
	 * given mode
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 * @param hc
	 *            1:right 2:center 0:left
	 */
	public int drawAlignedText(Graphics g, String text, int x, int y, int hc) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		// Centered text ignores x and uses 120. The returned x is unchanged. The current color is
		// used.
		if (hc == 2) // Center
		{
			g.drawString(text, 120, y + yOff, Graphics.TOP
					| Graphics.HCENTER);
		} else if (hc == 1) // Right
		{
			g.drawString(text, x, y + yOff, Graphics.TOP
					| Graphics.RIGHT);
		} else // Default: Left
		{
			g.drawString(text, x, y + yOff, Graphics.TOP
					| Graphics.LEFT);
		}

		return x;
	}

	/**
	 * Draw multi-line text in the canvas with an FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public int drawMultiLineText(Graphics g, String text, int y) {
		int numLines = 0;
		int pos;

		// Each '%' moves down one font height even when the piece before it is empty. Returns the
		// '%' count plus one; "A%B" gives 2.
		while ((pos = text.indexOf("%")) != -1) {
			if (pos != 0) {
				drawLabel(g, text.substring(0, pos), y);
			}

			text = text.substring(pos + 1);
			y += g.getFont().getHeight();
			++numLines;
		}

		drawLabel(g, text, y);

		return numLines + 1;
	}

	/**
	 * Return a split array where a % token was encountered
	 * 
	 * @param text
	 *            A text line containing a % token
	 */
	public String[] splitByPercent(String text) {
		String[] tmpStr = null;
		int pos = 0;
		int count = 0;

		// Counting starts at index 1, so a leading '%' is not counted, just as the second loop
		// stores no empty piece. "ab%cd" gives {"ab","cd"}. With "%%" inside, the skipped empty
		// pieces leave null entries at the end.
		while ((pos = text.indexOf("%", pos + 1)) != -1) {
			++count;
		}

		tmpStr = new String[count + 1];
		count = 0;

		while ((pos = text.indexOf("%")) != -1) {
			if (pos != 0) {
				tmpStr[count++] = text.substring(0, pos);
			}

			text = text.substring(pos + 1);
		}

		tmpStr[count] = text;

		return tmpStr;
	}

	/**
	 * Draw a dot graphically in the canvas
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param x
	 *            The x position of the dot
	 * @param y
	 *            The y position of the dot
	 */
	public void drawCursorDot(Graphics g, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0xFFFFFF);
		g.drawLine(x + 0, y + 0 + yOff, x + 0, y + 0 + yOff);
		g.drawLine(x + 1, y + 1 + yOff, x + 1, y + 1 + yOff);
		g.setColor(0x6060FF);
		g.drawLine(x + 2, y + 2 + yOff, x + 2, y + 2 + yOff);
	}

	/**
	 * Return a random number between 0 and limit
	 * 
	 * @param limit
	 *            The upper bound of the return value
	 */
	public int nextRandom(int limit) {
		// Linear congruential step on the seed in state[8]. The multiply may wrap, but only the
		// low 15 bits are kept, so the seed always stays in 0..32767.
		state[8] = state[8] * 0x41C64E6D + 0x3039;
		state[8] &= 0x7FFF;

		// Scales the seed to 0..limit-1 for a positive limit; seed 16384 with limit 10 gives 5.
		// The product must fit in an int, which holds for limit up to 65538.
		return state[8] * limit / 32768;
	}

	/**
	 * Draw a number in the canvas as an image
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param x
	 *            The x position of the number
	 * @param y
	 *            The y position of the number
	 * @param linex
	 *            The horizontal step between digits
	 * @param num
	 *            The number
	 * @param power
	 *            The place value of the highest digit
	 * @param imgOffset
	 *            The offset for the start of the font
	 */
	public void drawNumber(Graphics g, int x, int y, int linex, int num,
			int power, int imgOffset) {
		// Places advance even when leading zeros are skipped, so the number ends at a fixed
		// position. num 42, power 1000, step 8 draws 4 at x+16 and 2 at x+24. power must be a
		// power of ten, with num below 10*power.
		int nextPower;
		int val = num;
		int i = x;

		do {
			// leading zeros are skipped, zeros after the first digit are drawn
			if (num >= power || power == 1) {
				nextPower = val / power;
				drawImage(g, imageIds[imgOffset + nextPower], i, y);
				val -= nextPower * power;
			}

			i += linex;
			power /= 10;
		} while (power != 0);
	}

	/**
	 * Store player values
	 * 
	 * @param type
	 *            The value to store; 17 or more stores all of them
	 */
	public void saveSlots(int type) {
		// Record ids 1..17 hold playerStats 0..16. type must not be negative.
		if (type >= 17) {
			for (int i = 0; i < 17; ++i) {
				writeRecordValue(i + 1, playerStats[i]);
			}
		} else {
			writeRecordValue(type + 1, playerStats[type]);
		}
	}

	/**
	 * Load the stored player values
	 */
	public void loadSlots() {
		for (int i = 0; i < 17; ++i)
			playerStats[i] = readRecordValue(i + 1);
	}

	/**
	 * Reset the scripted scene state
	 * 
	 * @param a
	 *            The sequence to run
	 * @param b
	 *            The value stored as the current scene
	 */
	public void resetState(int a, int b) {
		if (a == 0) {
			lastDirection = 0;
		}

		// A state[123] of 3 sends the next updateGame straight into script stepping.
		state[124] = a;
		state[123] = 3;
		state[122] = 0;
		state[126] = 0;
		confirmPending = false;
		state[121] = -1;
		state[125] = 0;
		actionPending = false;
		state[134] = 0x200;
		state[140] = -1;
		titleDismissed = false;
		spriteVelX[0] = 0;

		if ((state[65] & 1) == 0) {
			spriteZ[0] = 0;
			offsetY[0] = 0;
		}

		state[129] = -1;
		state[131] = state[135] = 0;

		for (int i = 0; i < 6; i++) {
			actorFlagA[i] = actorFlagB[i] = actorFlagC[i] = actorFlagD[i] = actorFlagE[i] = actorFlagF[i] = false;
		}

		// Only slots 65..88 holding these four types are released and emptied.
		for (int i = 65; i < 89; i++) {
			if (spriteType[i] == 69 || spriteType[i] == 68
					|| spriteType[i] == 256 || spriteType[i] == 75) {
				releaseSprite(i);
				spriteType[i] = 0;
			}
		}

		state[132] = 0;
		sceneFlag = false;
		state[137] = 0;
		state[138] = -1;
		active2 = true;
		bossLoaded = false;
		state[25] = 0;
		state[20] = 0;
		state[3] = b;
		setMessages(labels[0], " ");
	}

	/**
	 * Update the scripted scene
	 */
	public void updateGame() {
		int num = 1;

		if (state[123] == 0) {
			return;
		}

		if (state[129] >= 0) {
			// Moves 4 per frame toward the target in state[129], then corrects by the remaining
			// difference so the view lands exactly on it. A value of -1 means no target.
			if ((-state[14]) > state[129]) {
				scrollView(-4);

				if ((-state[14]) <= state[129]) {
					scrollView(state[129] + state[14]);
					state[129] = -1;
				}
			} else {
				scrollView(4);

				if (-state[14] >= state[129]) {
					scrollView(state[129] + state[14]);
					state[129] = -1;
				}
			}
		}

		// state[135] counts the frames left in which every used slot 1..32 is shifted by
		// state[136].
		if (state[135] > 0) {
			state[135] -= 1;

			for (int i = 1; i < 33; i++) {
				if (spriteType[i] != 0) {
					spriteX[i] += state[136];

					if (state[135] != 0) {
						// Frame 94+(type-2)*24 is set only when not already showing, so it is not
						// restarted each frame. The last frame switches to 93+(type-2)*24; type 3
						// gives 118, then 117.
						if (animFrame[i] != 94 + (spriteType[i] - 2) * 24)
							initSprite(i, 94 + (spriteType[i] - 2) * 24);
					} else {
						initSprite(i, 93 + (spriteType[i] - 2) * 24);
					}
				}
			}

		}

		if (state[131] > 0) {
			state[131] -= 1;
			scrollView(state[130]);
		}

		for (int i = 0; i < 6; i++) {
			if (actorFlagA[i]) {
				// Moves x toward charWidths by the magnitude spriteVelX2, snapping to the target
				// on overshoot. The y motion below does the same toward attackPower.
				if (spriteX[actorRefs[i]] > charWidths[actorRefs[i]]) {
					spriteX[actorRefs[i]] -= spriteVelX2[actorRefs[i]];

					if (spriteX[actorRefs[i]] <= charWidths[actorRefs[i]]) {
						spriteX[actorRefs[i]] = charWidths[actorRefs[i]];
						actorFlagA[i] = false;
					}
				} else {
					spriteX[actorRefs[i]] += spriteVelX2[actorRefs[i]];

					if (spriteX[actorRefs[i]] >= charWidths[actorRefs[i]]) {
						spriteX[actorRefs[i]] = charWidths[actorRefs[i]];
						actorFlagA[i] = false;
					}
				}
			}

			if (actorFlagB[i]) {
				if (spriteY[actorRefs[i]] > attackPower[actorRefs[i]]) {
					spriteY[actorRefs[i]] -= spriteVelY[actorRefs[i]];

					if (spriteY[actorRefs[i]] <= attackPower[actorRefs[i]]) {
						spriteY[actorRefs[i]] = attackPower[actorRefs[i]];
						actorFlagB[i] = false;
					}
				} else {
					spriteY[actorRefs[i]] += spriteVelY[actorRefs[i]];

					if (spriteY[actorRefs[i]] >= attackPower[actorRefs[i]]) {
						spriteY[actorRefs[i]] = attackPower[actorRefs[i]];
						actorFlagB[i] = false;
					}
				}
			}

			if (actorFlagC[i]) {
				// Here spriteVelY is signed, and only reaching attackPower in its direction ends
				// the motion. A zero velocity never ends it.
				if (((spriteVelY[actorRefs[i]] > 0) && (spriteY[actorRefs[i]] >= attackPower[actorRefs[i]]))
						|| ((spriteVelY[actorRefs[i]] < 0) && (spriteY[actorRefs[i]] <= attackPower[actorRefs[i]]))) {
					actorFlagC[i] = false;
				} else {
					spriteY[actorRefs[i]] += spriteVelY[actorRefs[i]];
				}
			}

			if (actorFlagD[i]) {
				// The decrement comes first, so a count of 3 moves for 2 frames and clears on the
				// third.
				spriteCountdown[actorRefs[i]] -= 1;

				if (spriteCountdown[actorRefs[i]] > 0) {
					spriteX[actorRefs[i]] += spriteVelX2[actorRefs[i]];
				} else {
					actorFlagD[i] = false;
				}
			}

			if (actorFlagE[i]) {
				// Acceleration grows by 256 a frame and z stops clamped at defense2. An upward
				// start only ends once z passes defense2.
				spriteZ[actorRefs[i]] += spriteAccel[actorRefs[i]];
				spriteAccel[actorRefs[i]] += 256;

				if (spriteZ[actorRefs[i]] > defense2[actorRefs[i]]) {
					spriteZ[actorRefs[i]] = defense2[actorRefs[i]];
					actorFlagE[i] = false;
				}
			}
		}

		// Steps run in a loop within one frame. Case 1 repeats while executeScriptStep returns
		// true, cases 3 and 4 go on to the next pass, and every waiting case sets num to 0 so it
		// resumes next frame. A state[123] outside 1 to 10 reached here with num still 1 keeps the
		// loop spinning.
		while (num != 0 && state[124] != -1) {
			switch (state[123]) {
			case 1: { // 某些方法之后会跳转到此case执行剧本中各个指令
				num = executeScriptStep() ? 1 : 0;
				break;
			}
			case 2: {
				// A state[133] of -1 turns this off. Otherwise state[139] counts down every frame
				// and only the values 10 and 0 act.
				if (state[133] != -1) {
					state[139] -= 1;

					if (state[139] == 10 || state[139] == 0) {
						if (state[133] == 0) {
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x0F, 0);
						} else if (state[133] == 1) {
							// When state[139] is 10 this adds image 0x11, and when it is 0 it adds
							// 0x12. Below 0 nothing more is added.
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x121
											- (state[139] / 10) - 0x10F, 0);
						} else if (state[133] == 2) {
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x10, 0);
						}
					}
				}

				if (state[126] > 0) {
					scrollView(6);
					state[126] -= 4;

					if (state[126] <= 0 && animFrame[0] != 0
							&& (state[65] & 1) == 0) {
						updateCursor(0);
					}

					movePlayer(2, 0);

					if (spriteX[0] < 60) {
						if (state[126] <= 0) {
							spriteX[0] = 60;
						} else {
							spriteX[0] += 8;

							if (spriteX[0] > 60) {
								spriteX[0] = 60;
							}
						}
					}
				} else {
					if (state[121] == 0) {
						// Starting from -2, focusState counts up through -1 to 0 before this
						// one-time setup runs.
						if (focusState == 0) {
							focusState = 1;
							onTouchDown(0, 1);
							onTouchDown(1, 3 + state[43]);
							onTouchDown(2, 2);
						} else {
							// startGame is called on every frame this branch runs, whatever the
							// value of focusState.
							int focusState2 = focusState;

							// while the launcher reports 400 the sequence holds its step
							boolean waiting = (launcher.startGame() == 400);

							if (focusState2 == 1) {
								playClip(1);
							} else if (focusState2 == 2) {
								if (waiting) {
									--focusState;
								} else {
									playClip(3 + state[43]);
								}
							} else if (focusState2 == 3) {
								if (waiting) {
									--focusState;
								}
							} else if (focusState2 == 14) {
								playClip(2);
							} else if (focusState2 == 15) {
								if (waiting) {
									--focusState;
								}
							} else if (focusState2 == 16) {
								// Jumping from 16 to 35, the increment below makes it 36, so nine
								// more frames pass before 45 allows dismissal.
								focusState = 35;
							}

							++focusState;

							if (focusState > 100) {
								focusState = 100;
							}
						}
					}

					if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
						// Dismissal needs a nonzero action or, for action 0, the sequence reaching
						// 45.
						if (state[121] != 0 || focusState >= 45) {
							state[123] = 1;
							titleDismissed = true;
						}
					} else if (isKeyHeld(keyCodes[17])) {
						counter = 0;

						if (state[121] != 0 || focusState >= 45) {
							state[123] = 1;
							titleDismissed = true;
						}
					}
				}

				num = 0;
				break;
			}
			case 3: {
				state[123] = 1;
				break;
			}
			case 4: {
				if (state[3] == 13 || state[3] == 23) {
					setMessages(labels[0], "\u5546\u57ce");
				}

				state[124] = -1;
				spriteVelY[0] = 0;
				break;
			}
			case 5: { // 人物登场
				state[126] -= 8;
				spriteX[0] += 8;
				scrollView(8);

				if (state[126] == 16) {
					// The hop starts at exactly 16 remaining, so state[126] must be a multiple of
					// 8 above 16. With 192 added each frame, the upward speed of -2688 is used up
					// after 14 frames. The 8-pixel move and scroll go on during the hop.
					spriteAccel[0] = -2688;
					updateCursor(8);
				} else if (state[126] < 16) {
					spriteZ[0] += spriteAccel[0];
					spriteAccel[0] += 192;

					if (spriteAccel[0] > 0 && spriteZ[0] > 0) {
						spriteZ[0] = 0;
						state[123] = 1;
						updateCursor(0);
						state[25] = 0;

						if (state[124] == 23) {
							state[102] = 320;
						}
					}
				}

				num = 0;
				break;
			}
			case 6: {
				if (isKeyHeld((1 << keyCodes[1]) | (1 << keyCodes[2]))
						|| isKeyHeld(keyMasks[3] | keyMasks[4])) {
					state[128] ^= 1;
				} else if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
					state[123] = 1;
					state[127] = 0;
				}

				num = 0;
				break;
			}
			case 7: {
				spriteX[state[76]] -= 4;

				if (spriteX[state[76]] < -32) {
					state[123] = 1;
					state[127] = 0;
				}

				num = 0;
				break;
			}
			case 8: {
				spriteX[0] += spriteVelX2[0];

				if ((spriteVelX2[0] < 0 && spriteX[0] < charWidths[0])
						|| (spriteVelX2[0] > 0 && spriteX[0] > charWidths[0])) {
					spriteX[0] = charWidths[0];
					state[123] = 1;
				}

				num = 0;
				break;
			}
			case 9: {
				if (isKeyHeld(1 << keyCodes[0])) {
					actionPending = false;
					confirmPending = false;
					state[123] = 1;
					state[127] = 0;
					// This break leaves num at 1, so the script continues in the same frame.
					break;
				}

				num = 0;
				break;
			}
			case 10: { // wait until the motion selected by state[132] has finished
				int m;

				// Only the first bit found, in the order 1, 2, 64, 128, 4, 8, 16, 32, is waited
				// on. With none of them set, the step never advances.
				if ((state[132] & 1) != 0) {
					if (state[129] < 0) {
						state[123] = 1;
					} else if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
						scrollView(state[129] + state[14]);
						state[123] = 1;
					}
				} else if ((state[132] & 2) != 0) {
					for (m = 0; m < 6 && !actorFlagA[m]; m++) {
						;
					}

					if (m == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 64) != 0) {
					for (m = 0; m < 6 && !actorFlagB[m]; m++) {
						;
					}

					if (m == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 128) != 0) {
					for (m = 0; m < 6 && !actorFlagC[m]; m++) {
						;
					}

					if (m == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 4) != 0) {
					if (state[131] <= 0) {
						state[123] = 1;
					}
				} else if ((state[132] & 8) != 0) {
					for (m = 0; m < 6 && !actorFlagE[m]; m++) {
						;
					}

					if (m == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 16) != 0) {
					if (spriteX[0] < charWidths[0]) {
						state[123] = 1;
					}
				} else if ((state[132] & 32) != 0) {
					// Breaks at the first actor not yet at its screen target (spriteX minus
					// state[14]), which leaves m below 6 so the wait goes on. A finished actor
					// stores its current screen x in charWidths.
					for (m = 0; m < 6; m++) {
						if (actorFlagF[m]) {
							if (spriteX[actorRefs[m]] - state[14] < charWidths[actorRefs[m]]) {
								break;
							}

							charWidths[actorRefs[m]] = spriteX[actorRefs[m]]
									- state[14];
							actorFlagF[m] = false;
						}
					}

					if (m == 6) {
						state[123] = 1;
					}
				}

				if (state[123] == 1) {
					state[132] = 0;
				}

				num = 0;
				break;
			}
			}
		}
	}

	/**
	 * Set the current game action
	 * 
	 * @param a
	 *            The game action
	 */
	public void startAction(int a) {
		state[121] = a;
		actionPending = true;
		// A state[123] of 2 makes updateGame wait in its action case. Action 0 runs the focusState
		// sequence.
		state[123] = 2;
	}

}
