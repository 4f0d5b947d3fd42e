package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameListener;

final class GameCanvas extends Canvas  implements GameListener, Runnable
{
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);

    boolean running = false;
    static tenchi2 midlet;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter2;
    static String labels[] = { "", "" };
    /**
     * These are slots of shared game state addressed by index. state[3] selects the screen and
     * state[4] selects an overlay.
     */
    static int state[]=new int[144];
    static int borderOffset;
    /**
     * The 94-entry arrays are parallel and share one actor index.
     */
    static int spriteIds[]= new int[94];
    static int offsetX[]=new int[94];
    static int offsetY[]=new int[94];
    static int animFrame[]=new int[94];
    static boolean spriteActive[]=new boolean[94];
    static boolean collided[]  =new boolean[94];
    static boolean facingLeft[]=new boolean[94];
    static int spriteVelX[]=new int[94];
    static int frameIndexes[]=new int[94];
    static int actorOrder[]=new int[94];
    static int spriteType[]=new int[94];
    static int spriteX[]=new int[94];
    static int spriteY[]=new int[94];
    static int spriteZ[]=new int[94];
    static int defense2[]=new int[94];
    static int spriteEnergy[]=new int[94];
    static boolean spriteActive2[]=new boolean[94];
    static short posX[]= new short[4];
    static short posY[]=new short[4];
    static boolean active2;
    static boolean clipped;
    static boolean dirtyFlag;
    static int playerStats[]=new int[17];
    /**
     * This holds 64 draw entries of three shorts each.
     */
    static short pendingDraws[]=new short[192];
    static boolean aiEnabled;
    static boolean battleActive;
    static short itemCounts[]=new short[6];
    static boolean battleActive2;
    static short dialogX[]=new short[10];
    static short dialogY[]=new short[10];
    static boolean skipWorldDraw;
    static Image images[] = new Image[861];
    static short imageIds[]=new short[449];
    static short iconIds[]=new short[7];
    static int bannerSlot;
    static int bonusLevel;
    static int battleTick;
    static int currentLevel = -1;
    static short currentTiles[] = null;
    static int countdown;
    static int divisor=10;
    static int comboCounter = 0;
    static int comboTimer = 0;
    static boolean titleMode = false;
    static boolean busy2 = false;
    static int cursorMode = 0;
    static short itemCosts2[];
    static int colorTable[];

    private DialogScreen menuController = null;

    /**
     * Paints one frame for the screen in state[3] inside a centred 240x240 area. HUD parts are
     * cached and repainted only when their values change.
     */
    public void paintScreen(Graphics g) {
  		try {
  			int i = 0;
  			int alignTop = 0;

  			if (state[3] >= 95 && state[3] != 97) {
  				g.setColor(0);
  				// The origin sits at the corner of a centred 240x240 area, so the fill starts at
  				// negative coordinates to cover the whole canvas. A 320-wide canvas starts at x =
  				// -40.
  				g.fillRect(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2,
  						getWidth(), getHeight() + (getHeight() - 240) / 2);
  				g.setColor(0xffffff);
  			} else if (state[3] >= 60 && state[3] <= 61) {
  				g.setColor(0);
  				g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2
  						* 2);
  			}

  			// This mode draws only the menu and returns, so the overlays at the end are skipped.
  			if (state[4] == 2) {
  				paintMenu(g);
  				return;
  			}

  			// This screen also returns before the main switch and the overlays.
  			if (state[4] == 4) {
  				clipToScreen();
  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);
  				g.setFont(largeFont);
  				titleMode = true;
  				String text = getText(169, 49);
  				i = 19;

  				// The title is offset by half of what state[13] leaves of the 19-pixel band
  				// between the lines at y = 2 and y = 21.
  				drawLabel(g, text, 2 + (i - state[13]) / 2);

  				g.setFont(smallFont);
  				titleMode = false;
  				i = state[3];

  				drawImage(g, iconIds[1], 32, 36);
  				drawImage(g, iconIds[0], 192, 36);

  				text = new StringBuffer(String.valueOf("操作模式"))
  						.append(getText(69, playerStats[8] + 1)).toString();
  				drawOutlinedLabel(g, text, 36);
  				paintSettings(g, 66);
  				return;
  			}

  			switch (state[3]) {
  			case 2:
  			case 35:
  				g.setColor(0);
  				g.setClip(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.fillRect(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.setColor(0xffffff);
  				if (state[3] == 2) {
  					drawAlignedText(g, "启动中", 0, 102, 2);
  				} else if (state[3] == 35) {
  					drawAlignedText(g, "载入人物数据", 0, 102, 2);
  				}

  				g.setColor(0xffffff);
  				g.drawRect(19, 141, 201, 11);

  				if (state[56] > 0) {
  					g.setColor(1965953);
  					// The +1 keeps state[57] = 0 from dividing by zero. With state[56] = 5 and
  					// state[57] = 9, the bar is 5*200/10 = 100 pixels; it reaches the full 200
  					// only when state[56] is state[57] + 1.
  					g.fillRect(20, 142, state[56] * 200 * 1 / 1 / (state[57] + 1), 10);
  				}
  				break;
  			case 10:
  			case 25:
  				clipToScreen();
  				if (state[59] == 7) {
  					break;
  				}

  				g.setColor(0xffffff);
  				g.drawRect(19, 141, 201, 11);

  				if (state[56] > 0) {
  					g.setColor(1965953);
  					g.fillRect(20, 142, state[56] * 200 * 1 / 1 / (state[57] + 1), 10);
  				}

  				if (state[59] == 6) {
  					g.setColor(0xffffff);
  					drawAlignedText(g, "载入地图数据", 0, 102, 2);
  				} else {
  					int a = 42;
  					g.setColor(0xffffff);
  					String text = getText(169, 5);
  					text = new StringBuffer(String.valueOf(text)).append(getText(69, state[43] + 1)).toString();
  					drawLabel(g, text, a + 30);

  					if (state[43] != 5) {
  						text = getText(60, state[43]);
  						i = 42;
  						drawLabel(g, text, i + 60);

  						if (cursorMode == 1 && state[43] == 1) {
  							i = 120
  									+ state[10] * 3 / 2
  									- 4;
  							alignTop = i + 60 + 2;
  							drawCursorDot(g, i, alignTop);
  						}
  					}
  				}
  				break;
  			case 9:
  				clipToScreen();
  				break;
  			case 12:
  			case 13:
  			case 14:
  			case 15:
  			case 16:
  			case 17:
  			case 21:
  			case 22:
  			case 23:
  			case 24:
  			case 28:
  			case 32:
  			case 38:
  			case 39:
  			case 40:
  			case 41:
  			case 44:
  				// Subtracting the current translation first makes this an absolute move: the
  				// 240x240 area is centred on the canvas. On a 320x240 canvas the origin ends at
  				// (40, 0).
  				g.translate(-g.getTranslateX() + (getWidth() - 240) / 2, -g
  						.getTranslateY()
  						+ (getHeight() - 240) / 2);
  				// This flag collects whether anything drawn this frame reached above y = 42, into
  				// the HUD strip.
  				clipped = false;

  				if (state[123] != 9 && !skipWorldDraw) {
  					// This is a one-shot full clear. dirtyFlag and the -1 markers below make every
  					// HUD part repaint afterwards.
  					if (active2) {
  						active2 = false;
  						dirtyFlag = true;
  						g.setColor(0);
  						g.setClip(0, 0 - borderOffset * 2
  								- 20, 240, getHeight()
  								+ borderOffset * 2 + 20);
  						g.fillRect(0, 0 - borderOffset
  								* 2 - 20, 240, getHeight() + borderOffset
  								* 2 + 20);
  						// The value -1 never equals a live cached value, so every HUD part that
  						// compares against state[29], state[35] to state[38] or state[66] redraws
  						// on the following pass.
  						state[66] = -1;
  						state[29] = -1;
  						state[35] = -1;
  						state[36] = -1;
  						state[37] = -1;
  						state[38] = -1;
  						battleTick = 0;

  						if (busy2) {
  							busy2 = false;
  							i = state[43]
  									+ 0;
  							playSound(i);
  							setMessages("暂停", labels[1]);
  						}
  					}

  					// The tile layer is drawn only when the loaded tiles belong to the level in
  					// state[77].
  					if (currentLevel == state[77]
  							&& currentTiles != null) {
  						if (battleActive2) {
  							drawObjectLayer(g,
  									currentTiles, 42);
  						} else {
  							g.setClip(0, 42, 240,
  									198);

  							int i2 = 0;
  							try {
  								// pendingDraws holds triples of image index, x and y, and
  								// state[74] counts shorts, not triples. An entry that throws stops
  								// the rest of this layer but not the frame.
  								for (; i2 < state[74]; i2 += 3) {
  									clipped |= pendingDraws[i2 + 2] < 42;
  									drawImage(g, imageIds[pendingDraws[i2]], pendingDraws[i2 + 1]
  											, pendingDraws[i2 + 2]);
  								}
  							} catch (Exception e) {
  								// a bad entry only ends this tile layer
  							}
  						}
  					}

  				 	// World drawing is kept below the 42-pixel HUD strip.
  				 	g.setClip(0, 42, 240, 198);

  					int bound;

  					// Screen 38 with state[85] at 2 or less draws no actors.
  					if (state[3] == 38 && state[85] <= 2) {
  						bound = 0;
  					} else {
  						bound = state[85];
  					}

  					// Shadows for actor types 1 to 15 are drawn in a pass of their own, so that no
  					// shadow covers an actor drawn earlier.
  					for (int i3 = 0; i3 < bound; i3++) {
  						int idx = actorOrder[i3];
  						if (idx != -1 && spriteType[idx] != 0
  								&& spriteType[idx] < 16
  								&& spriteActive2[idx]) {
  							clipped |= spriteY[idx]
  									- 8 < 42;

  							drawImage(g, imageIds[142], spriteX[idx]
  									- 24, spriteY[idx]
  									- 8);
  						}
  					}

  					for (int i4 = 0; i4 < bound; i4++) {
  						int j = actorOrder[i4];
  						if (spriteActive[j]
  								&& !collided[j]
  								&& spriteIds[j] != -1) {
  							// An animFrame of 8192 or more marks a static image: the low 13 bits
  							// of spriteIds pick it from imageIds. spriteZ adds in 1/256-pixel
  							// steps, so a spriteZ of 768 draws the actor 3 pixels lower.
  							if (animFrame[j] < 8192) {
  								drawObject(g, spriteIds[j], spriteX[j]
  										+ offsetX[j],
  										spriteY[j]
  												+ offsetY[j]
  												+ (spriteZ[j] >> 8),
  										facingLeft[j], spriteVelX[j], frameIndexes[j]
  												);

  							} else {
  								i = spriteY[j]
  										+ offsetY[j]
  										+ (spriteZ[j] >> 8);

  								clipped |= i < 42;
  								drawImage(g,
  										imageIds[spriteIds[j] & 0x1fff],spriteX[j]
  												+ offsetX[j], i);
  								}
  						}
  					}

  					if (battleActive2) {
  						for (int i5 = 0; i5 < state[74]; i5 += 3) {
  							// In battle, entries with an index from 512 to 1023 are drawn again
  							// over the actors. The low 9 bits pick the image, so 600 draws
  							// imageIds[88].
  							if (pendingDraws[i5] >= 512 && pendingDraws[i5] < 1024 ) {
  								clipped |= pendingDraws[i5 + 2] < 42;
  								drawImage(g,imageIds[pendingDraws[i5] & 0x1ff], pendingDraws[i5 + 1],
  										pendingDraws[i5 + 2]);

  							}
  						}

  						// In battle, four markers are drawn at posX/posY. The first two use image
  						// 143 and the last two use 144.
  						if (state[102] != 0) {
  							drawImage(g,imageIds[143], posX[0],
  									posY[0]);
  							drawImage(g,imageIds[143], posX[1],
  									posY[1]);
  							drawImage(g,imageIds[144], posX[2],
  									posY[2]);
  							drawImage(g,imageIds[144], posX[3],
  									posY[3]);
  						}
  					}

  					// The clip is widened upward again so the HUD strip above y = 42 can be
  					// painted.
  					g.setClip(0, -40, 240, 240 + borderOffset
  							* 2 + 20);
  				}

  				if (state[3] != 38) {
  					graphics.setFont(largeFont);
  					titleMode = true;
  					// When battleTick is 0, the whole top strip is repainted. The later HUD parts
  					// are then forced to redraw too.
  					if (battleTick == 0) {
  						battleTick = 1;
  						g.setColor(0);
  						g.fillRect(0, -40, 240, 82);
  						drawImage(g, imageIds[69 + playerStats[6]], 0, 1 - borderOffset
  								* 2 * 1 / 1);
  						drawImage(g,imageIds[75], 36, 1
  								- borderOffset * 2 * 1 / 1);
  						String a = getText(82,
  								playerStats[6]);
  						drawLeftText(g, a, 36, 14 - borderOffset * 2
  								* 1 / 1);
  						dirtyFlag = true;
  						state[29] = -1;
  						state[66] = -1;
  					}

  					if (dirtyFlag) {
  						dirtyFlag = false;

  						drawImage(g,imageIds[86], 210, 1 - borderOffset
  								* 2 * 1 / 1);
  						drawImage(g,imageIds[76 + state[94]],228, 1 - borderOffset
  								* 2 * 1 / 1);
  						clipped = true;
  					}

  					// The score area is repainted only when state[67] changes. state[66] holds the
  					// last value drawn.
  					if (state[66] != state[67]) {
  						state[66] = state[67];
  						g.setColor(0);
  						g.fillRect(108, 1 - borderOffset * 2, 84, 12);
  						drawNumber(g, 108, 1 - borderOffset * 2
  								* 1 / 1, 12, state[67], 1000000,76);
  						clipped = true;
  					}

  					if (state[29] != spriteEnergy[0]) {
  						state[29] = spriteEnergy[0];

  						String text = "名字";
  						i = largeFont.stringWidth(text) 
  								* 1 / 1 + 4;
  						drawImage(g,imageIds[87], 36 + i, 15 - borderOffset
  								* 2);
  						if (spriteEnergy[0] > 0) {
  							// The hundreds of the energy value pick a colour pair from colorTable.
  							// At 250, k is 2: the full bar is colorTable[2] and 50*102/100 = 51
  							// pixels of colorTable[3] go on top. colorTable needs at least k + 2
  							// entries.
  							int k = state[29] / 100;

  							g.setColor(colorTable[k]);
  							g.fillRect(36 + i + 2, 17 - borderOffset
  									* 2, 102, 8);
  							if (state[29] > 0) {
  								g.setColor(colorTable[k + 1]);
  								g.fillRect(36 + i + 2, 17
  										- borderOffset * 2,
  										state[29] % 100 * 102 / 100, 8);
  							}
  						}

  						clipped = true;
  					}

  					if (state[84] > 0) {
  						if (state[33] < 64) {

  							// The enemy bar is cleared and redrawn only when one of state[30] to
  							// state[33] differs from its copy in state[35] to state[38]. Drawing
  							// it on every frame would flicker.
  							if (state[30] >= 0 && state[31] >= 0 && (state[30] != state[35] || state[31] != state[36] || state[33] != state[37] || state[32] != state[38])) {
  								g.setColor(0);
  								g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  								g.fillRect(224, 24 - borderOffset, 16, 16);

  								state[35] = state[30];
  								state[36] = state[31];
  								state[37] = state[33];
  								state[38] = state[32];
  								g.setColor(0xffffff);

  								// Up to 100, the frame and fill grow with the value, one pixel per
  								// point. Above that, the frame stays 100 wide and uses the same
  								// layered colour scheme as the player's bar.
  								if (state[31] <= 100) {
  									int l = state[31] * 1 / 1;
  									g.drawLine(119, 29 - borderOffset, 120 + l, 29 - borderOffset);
  									g.drawLine(119, 39 - borderOffset, 120 + l, 39 - borderOffset);
  									g.drawLine(118, 30 - borderOffset, 118, 38 - borderOffset);
  									g.drawLine(121 + l, 30 - borderOffset, 121 + l, 38 - borderOffset);
  									g.setColor(16711680);
  									i = state[31];

  									g.fillRect(120, 31 - borderOffset, i * 1 / 1, 7);

  									if (state[30] > 0) {
  										g.setColor(16776960);
  										i = state[30];

  										g.fillRect(120, 31 - borderOffset, i * 1 / 1, 7);
  									}
  								} else {
  									int l;

  									g.drawLine(119, 29 - borderOffset, 220, 29 - borderOffset);
  									g.drawLine(119, 29 - borderOffset + 10, 220, 29 - borderOffset + 10);
  									g.drawLine(118, 30 - borderOffset, 118, 30 - borderOffset + 10 - 2);
  									g.drawLine(221, 30 - borderOffset, 221, 30 - borderOffset + 10 - 2);

  									l = state[30] / 100;
  									g.setColor(colorTable[l]);
  									g.fillRect(120, 31 - borderOffset, 100, 7);

  									if (state[30] > 0) {
  										g.setColor(colorTable[l + 1]);
  										g.fillRect(120, 31 - borderOffset, state[30] % 100 * 1 / 1, 7);
  									}
  								}

  								if (state[33] >= 0) {
  									String text;

  									// Values of 31 and above come from table 191, shifted down by
  									// 31. Lower values come from table 302.
  									if (state[33] >= 31) {
  										text = getText(191, state[33] - 31);
  									} else {
  										text = getText(302, state[33]);
  									}

  									int l = largeFont.stringWidth(text) * 1 / 1 + 4;

  									// Value 32 shows the bonusLevel image in place of text.
  									if (state[33] == 32) {
  										drawImage(g, bonusLevel, 118 - 39, 27 - borderOffset);
  									} else {
  										drawLeftText(g, text, 118
  																		- l,
  												27
  														- borderOffset
  														* 1
  														/ 1);
  									}

  									clipped = true;
  								}

  								if (state[32] >= 0) {
  									int imgIndex = 129 + state[32];

  									drawImage(g, imageIds[imgIndex],224, 24
  																	- borderOffset
  																	* 1
  																	/ 1);

  									clipped = true;
  								}
  							}
  						} else if (state[33] != state[37]) {
  							g.setColor(0);
  							g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  							g.fillRect(224, 24 - borderOffset, 16, 16);

  							state[37] = state[33];

  							if (state[33] >= 0) {
  								drawLeftText(
  										g,
  										getText(280,
  												state[33] & 0x3f), 65,
  										27 - borderOffset * 1 / 1);
  							}

  							clipped = true;
  						}

  					} else if (state[37] == -1) {
  						state[37] = -2;
  						g.setColor(0);
  						g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  						g.fillRect(224, 24 - borderOffset, 16, 16);

  						clipped = true;
  						battleTick = 0;
  					}

  					graphics.setFont(smallFont);
  					titleMode = false;

  					if (state[3] == 24) {

  						drawImage(g, iconIds[6], 32, 92);
  						drawImage(g,imageIds[92], 51, 128);
  						drawImage(g,imageIds[89], 38, 164);
  						drawImage(g,imageIds[90], 76, 198);

  						drawNumber(g, 72, 56, 16, state[70],100000,94);
  						drawNumber(g, 116, 92, 16, state[69],100000,94);
  						drawNumber(g, 132, 128, 16, state[71],10000,94);
  						drawNumber(g, 132, 164, 16, state[72],10000,94);
  						drawNumber(g, 148, 198, 16, state[73],1000,94);

  					} else if (state[3] == 41) {

  						g.setClip(0, 40, 240, 200);
  						drawImage(g, iconIds[6], 92, 44);
  						for (int row = 0; row < 6; row++) {
  							drawImage(g,imageIds[row+74+48],1, 72 + row * 24 + (16 - state[11]) + 1);

  							String text;
  							text = "";
  							// A space is added after single-digit counts so the text lines up with
  							// two-digit ones.
  							if (itemCounts[row] < 10) {
  								text = new StringBuffer(String.valueOf(itemCounts[row])).toString();
  								text = new StringBuffer(String.valueOf(text)).append(" ").toString();
  							} else {
  								text = new StringBuffer(String.valueOf(itemCounts[row])).toString();
  							}

  							text = new StringBuffer(String.valueOf(text)).append(getText( 169, 3)).toString();
  							// The cost is scaled by (1 + playerStats[5]) / 2 in integer maths. A
  							// base cost of 30 gives 15, 30, 45 or 60 for stats 0 to 3.
  							text = new StringBuffer(String.valueOf(text)).append(itemCosts2[row] * (1 + playerStats[5]) / 2).toString();

  							if (row < 4) {
  								drawLeftText(g, text, 62, 72 + row * 24 + (16 - state[11]) + 1);
  							} else {
  								drawLeftText(g, text, 42, 72 + row * 24 + (16 - state[11]) + 1);
  							}
  							drawLeftText(g, getText(169, 4),132, 72 + row * 24 + (16 - state[11]) + 1);
  							int a =142;
  							int b =70 + row * 24 + (16 - state[11]) + 1;
  							// The product is formed before the division, so odd totals round down
  							// only once.
  							drawNumber(g, a, b, 16, itemCounts[row] * itemCosts2[row] * (1 + playerStats[5]) / 2,100000,94);
  						}

  						drawImage(g, iconIds[5], 30, 222 + (16 - state[11]) + 1);
  						drawNumber(g, 126, 222	+ (16 - state[11]) + 1, 16, state[70],1000000,94);

  					} else if (state[3] != 17 && state[3] != 32) {
  						if (state[60] != 0 || state[46] <= 30) {
  							if (state[46] <= 30 && state[43] != 5) {
  								if (state[46] != 0) {
  									drawImage(g, iconIds[4], 64,44);
  								}
  							} else {
  								drawImage(g, imageIds[92], 91, 44);
  							}

  							int minutes;
  							int digitX;

  							if (!aiEnabled && state[43] != 5) {

  								// Minutes use a single digit image, so the value must stay below
  								// 600 seconds. With no minutes shown, it must stay below 100.
  								minutes = state[46] / 60;

  								drawImage(g, imageIds[94
  										+ minutes], 96, 60);
  								drawImage(g,imageIds[93], 106, 60);
  								digitX = 116;
  							} else {
  								// Without minutes, the seconds move left to take their place.
  								minutes = 0;
  								digitX = 104;
  							}

  							int seconds = state[46] - minutes * 60;

  							drawImage(g,imageIds[94 + seconds / 10], digitX, 60);
  							drawImage(g,imageIds[94 + seconds % 10], digitX + 16, 60);
  						}

  						if (battleActive && (state[7] & 8) == 0
  								&& state[46] != 0) {

  							// The arrow goes on the right unless state[77] is 2. Then it sits on
  							// the left and is drawn with drawImageRegion.
  							if (state[77] != 2) {
  								drawImage(g,imageIds[88], 184, 100);
  								drawImage(g, iconIds[0], 220, 100);
  							} else {
  								drawImage(g,imageIds[88], 16, 100);
  								drawImageRegion(g, iconIds[0],0, 100, 2);
  							}
  						}
  					}

  					if (state[3] == 32) {

  						g.setColor(0);
  						g.fillRect(0, 0 - borderOffset * 2, 240, 42
  								+ borderOffset * 2);

  						for (int slot = 0; slot < 5; slot++) {
  							drawImage(g,imageIds[69 + slot], 16 + 44 * slot, 5);
  						}
  						if ((state[7] & 1) == 0) {
  							drawImage(g, iconIds[0], 4 + 44 * state[61], 13);
  						}

  						drawImage(g, iconIds[2], 62, 96);

  						if (comboCounter == 0) {
  							g.setColor(0);
  							g.fillRect(66, 161, 108, 58);
  							g.setColor(0xffffff);
  							g.drawRect(66, 161, 108, 58);

  							String text;

  							if (playerStats[5] == 2) {
  								g.setColor(0);
  								g.fillRect(22, 64, 196, 28);
  								g.setColor(0xffffff);
  								g.drawRect(22, 64, 196, 28);

  								text = getText(254, 15);
  								text = new StringBuffer(String.valueOf(text)).append(getText(69, state[95] + 1)).toString();
  								drawLabel(g, text, 68 + (24 - state[9]) / 2);
  							}

  							// The two rows are centred vertically in the 50-pixel box. state[88]
  							// picks the row the cursor sits on.
  							int top = 165
  									+ (50 - state[11] * 2) / 2;
  							int offset = (state[11] - state[9]) / 2;

  							int firstX = (240 - smallFont.stringWidth(getText(169, 0)) * 1 / 1) / 2;
  							int secondX = (240 - smallFont.stringWidth(getText(169, 1)) * 1 / 1) / 2;
  							// Both lines start at the smaller of the two centred x values, so
  							// their left edges line up.
  							if (firstX > secondX) {
  								firstX = secondX;
  							}

  							drawLeftText(g, getText(169, 0), firstX, top + offset);
  							drawLeftText(g, getText(169, 1), firstX, top + state[11] + offset);
  							drawImage(g, iconIds[0], 70, top + state[88] * state[11] + (state[11] - 16) / 2);
  						} else if (comboCounter == 1) {
  							int a = smallFont.stringWidth(getText(169, 29));
  							int b=state[10];
  							i = a + b;

  							g.setColor(0);
  							g.fillRect((240 - i) / 2, 165, i, 50);
  							g.setColor(0xffffff);
  							g.drawRect((240 - i) / 2, 165, i, 50);
  							drawLabel(g, getText(169, 29), 165 + (50 - state[9]) / 2);
  						
  						}
  	
  					} else if (state[3] == 17) {

  						g.setColor(0);
  						g.fillRect(0, 0 - borderOffset * 2, 240, 42
  								+ borderOffset * 2);

  						drawImage(g, iconIds[3], 52, 84);
  					}
  				} else {

  					g.setColor(0);
  					g.fillRect(0, 0 - borderOffset * 2, 240, 42
  							+ borderOffset * 2);

  					renderScreen(g);
  				}

  				if (state[3] == 13) {
  					drawTutorialHint(g);
  				}
  				break;
  			case 26: {
  				g.setColor(0);
  				g.setClip(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);
  				g.fillRect(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);

  				drawLabel(g, getText(169, 10), 4);
  				for (int slot = 0; slot < 5; slot++) {
  					drawImage(g, imageIds[69 + slot], 16 + 44 * slot, 30);
  				}
  				drawImage(g, iconIds[0], 4 + 44 * state[61], 38);

  				String text = getText(169, 12);
  				text = new StringBuffer(String.valueOf(text)).append(getText(82, state[61])).toString();
  				drawLabel(g, new StringBuffer(String.valueOf(text)).append(getText(169, 13)).toString(), 98 - state[11]);
  				drawParagraph(g, getText(87, state[61]), 98);
  				break;
  			}
  			case 27: {
  				g.setColor(0);
  				g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset
  						* 2 * 2);

  				int b = 50 + 30;

  				drawLabel(g, getText(169, 6), b);
  				drawImage(g, iconIds[1], 13, b + 30
  						+ (32 + state[9] + comboTimer - 16) / 2);
  				drawImage(g, iconIds[0], 211, b + 30
  						+ (32 + state[9] + comboTimer - 16) / 2);

  				b = 80;
  				g.setColor(0xffffff);
  				String text = getText(169, 5);

  				text = new StringBuffer(String.valueOf(text)).append(
  						getText(69, state[43] + 1)).toString();
  				drawLabel(g, text, b + 30);

  				drawLabel(g, getText(60, state[43]), b + 60);

  				if (cursorMode == 1 && state[43] == 1) {
  					i = 120
  							+ state[10] * 3 / 2 - 4;
  					alignTop = b + 60 + 2;

  					drawCursorDot(g, i, alignTop);
  				}
  				break;
  			}
  			case 45:
  				g.setColor(0);
  				g.setClip(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.fillRect(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);

  				drawImage(g, iconIds[3], 52, 84);
  				break;
  			case 31:
  			case 33:
  			case 37:
  				g.setColor(0);
  				g.setClip(0, 0, 240, getHeight());
  				g.fillRect(0, 0 - borderOffset * 2, 240, getHeight());

  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);

  				g.setFont(largeFont);
  				titleMode = true;
  				drawLabel(g, getText(169, 15), 2 + (19 - state[13]) / 2);

  				g.setFont(smallFont);
  				titleMode = false;
  				for (int row = 0; row < 5; row++) {
  					drawImage(g, imageIds[69 + row], 14, 20 + 44 * row + 6);

  					String text = getText(82, row);
  					text = new StringBuffer(String.valueOf(text)).append("：").toString();
  					drawLeftText(g, text, 54, 20 + 44 * row + (44 - state[9]) / 2);

  					text = "";
  					int l = playerStats[10 + row];
  					// pad the score to right-align it
  					for (int j2 = 6; j2 >= 1; j2--) {
  						// This builds 10 to the power j2 and adds one space for each power above
  						// the score. 345 gets four spaces, making seven characters; 0 gets six.
  						int j = 1;
  						for (int i3 = 0; i3 < j2; i3++) {
  							j *= 10;
  						}

  						if (l >= j) {
  							break;
  						}

  						text = new StringBuffer(String.valueOf(text)).append(" ").toString();
  					}

  					text = new StringBuffer(String.valueOf(text)).append(l).toString();
  					drawLeftText(g, text, 124, 20 + 44 * row + (44 - state[9]) / 2);
  				}
  				break;
  			case 29:
  				clipToScreen();
  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);

  				drawOptionsMenu(g, false);
  				break;
  			case 43:

  				g.setColor(0);
  				g.fillRect(0, 80, 240, 160);

  				if (state[114] == 5) {
  					break;
  				}
  				for (int n = 0; n < state[74]; n += 3) {
  					drawImage(g, imageIds[pendingDraws[n]], pendingDraws[n + 1],pendingDraws[n + 2] + 116);

  				}
  				g.setColor(0);
  				g.fillRect(0, 0, 240, 80);

  				drawObject(g, spriteIds[state[112]],spriteX[state[112]] + offsetX[state[112]], spriteY[state[112]] + offsetY[state[112]] + (spriteZ[state[112]] >> 8), facingLeft[state[112]], spriteVelX[state[112]],frameIndexes[state[112]]);

  				drawObject(g, spriteIds[state[111]],spriteX[state[111]] + offsetX[state[111]], spriteY[state[111]] + offsetY[state[111]] + (spriteZ[state[111]] >> 8), facingLeft[state[111]], spriteVelX[state[111]],frameIndexes[state[111]]);

  				if (spriteActive[state[113]]) {
  					drawObject(g, spriteIds[state[113]], spriteX[state[113]] + offsetX[state[113]], spriteY[state[113]] + offsetY[state[113]] + (spriteZ[state[113]] >> 8), facingLeft[state[113]], spriteVelX[state[113]], frameIndexes[state[113]]);
  				}

  				// The strip is built from image 338, repeated every 14 pixels across the 240-pixel
  				// width.
  				for (int n = 0; n < 240; n += 14) {
  					drawImage(g, imageIds[338], n, 156);
  				}

  				drawImage(g, imageIds[337], 72, 164);
  				drawImageRegion(g, imageIds[337],120, 164, 2);

  				for (int n = 0; n < state[116]; n++) {
  					// The first five entries use image 113 and the rest use 112.
  					if (n < 5) {
  						drawImage(g, imageIds[113],dialogX[n], dialogY[n]);
  					} else {
  						drawImage(g, imageIds[112],dialogX[n], dialogY[n]);
  					}
  				}

  				if (state[114] != 0) {
  					int stage = state[114];
  				}

  				if (state[114] == 0) {

  					drawImage(g, iconIds[6], 38, 24);
  					drawImage(g,imageIds[91], 123, 24);

  					if ((state[7] & 1) == 0) {
  						i = 45;
  						drawLabel(g, getText(169, 8), i);
  					}
  				} else if (state[114] == 1 || (state[114] == 4  && (state[7] & 1) == 0)) {
  				
  					drawImage(g,imageIds[92], 70, 50);

  					drawNumber(g, 122, 50, 16, state[115] / divisor,100,94);
  				} else if (state[114] == 2) {
  					drawImage(g, imageIds[112], 55, 37);
  					drawImage(g,imageIds[113], 51, 53);

  					if ((state[7] & 1) == 0 || state[118] < 0) {
  						 
  						drawImage(g, iconIds[5], 29, 13);
  						drawNumber(g, 124, 13, 16, state[70],10000,94);
  					}

  					int a = (18 - smallFont.stringWidth(getText(169, 9)) * 1 / 1) / 2;

  					drawLeftText(g, getText(169, 9), 73 + a, 33 + (16 - state[9])+ 1);
  					drawLeftText(g, getText(169, 9), 73 + a, 53 + (16 - state[9])+ 1);

  					drawNumber(g, 75, 33, 16,  state[119],10,94);
  					drawNumber(g, 75, 53, 16, state[120],10,94);

  					drawNumber(g, 124, 33, 16, state[69],10000,94);
  					drawNumber(g, 124, 53, 16, state[71],10000,94);

  				} else if (state[114] == 3) {

  					if ((state[7] & 1) == 0 || state[118] < 0) {
  						drawImage(g, iconIds[5], 34, 13);
  						drawNumber(g, 120, 13, 16, state[70],10000,94);
  					}

  					drawImage(g, iconIds[6], 36, 33);
  					drawImage(g,imageIds[92], 55, 53);

  					drawNumber(g, 120, 33, 16, state[69],10000,94);
  					drawNumber(g, 120, 53, 16, state[71],10000,94);

  				}
  				break;
  			case 96:
  			case 97:
  				if (state[3] == 97) {
  					// Nothing is drawn until images[220] is loaded. Until then, the countdown is
  					// rearmed at 12 and the selection is reset.
  					if (images[220] == null) {
  						countdown = 12;
  						state[61] = -1;
  						break;
  					}
  					g.setColor(0);
  					g.setClip(-(getWidth() - 240) / 2,
  							-(getHeight() - 240) / 2, getWidth(), getHeight()
  									+ (getHeight() - 240) / 2);
  					g.fillRect(-(getWidth() - 240) / 2,
  							-(getHeight() - 240) / 2, getWidth(), getHeight()
  									+ (getHeight() - 240) / 2);

  					drawImage(g, bannerSlot, 32, 32);
  					drawImage(g, iconIds[1], 27, 145 + state[12]);
  					drawImage(g, iconIds[0], 197, 145 + state[12]);
  					drawLabel(g, getText(332, state[48]), 145);
  					g.setFont(largeFont);
  					g.setFont(smallFont);
  					break;
  				}
  				paintMenu(g);
  				break;
  			case 997:
  				menuController.paint(g);
  				break;
  			default:
  				break;
  			}

  			// Overlays are drawn after the switch, so they sit on top of the current screen.
  			if (state[4] == 1) {
  				drawOptionsMenu(g, true);
  			} else if (state[4] == 3) {
  				drawConfirmBox(g);
  			}
  		} catch (Exception exception) {
  			// An exception ends this frame's drawing. The clip is reset so that later drawing is
  			// not left with a partial clip.
  			g.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2);
  		}
  	}
}
