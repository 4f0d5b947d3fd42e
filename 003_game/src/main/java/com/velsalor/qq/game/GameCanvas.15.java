package com.velsalor.qq.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dispatcher;
import unnamed.GameListener;

/**
 * Frame logic in update() is gated so that one step runs per advance of paintCount, and the screen
 * reached in state[3] decides what each step does.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

	boolean running = false;
	public SpriteSet renderer = new SpriteSet(6, soundFileNames);

	static tenchi2 engine;
	static Graphics graphics = null;
	static int frameCounter = 0;
	static int counter;
	static int cursorIndex2;
	static int frameCounter2;
	static String[] labels = { "", "" };
	static Random random = new Random();
	static int[] keyStates = new int[8];
	static int[] keyMasks = new int[7];
	static int[] keyCodes = new int[21];
	/**
	 * Shared game state by index: state[3] is the current screen, state[4] a dialog that takes all
	 * input while nonzero, and state[56] and state[57] the step counter and step limit of the
	 * loading screens.
	 */
	static int[] state = new int[144];
	static boolean paused;
	static boolean paused2;
	static int[] spriteIds = new int[94];
	static int[] offsetX = new int[94];
	static int[] offsetY = new int[94];
	static int[] animFrame = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static boolean[] collided = new boolean[94];
	static int[] frameIndexes = new int[94];
	static int[] actorOrder = new int[94];
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteVelX2 = new int[94];
	static int[] charWidths = new int[94];
	static int[] attackPower = new int[94];
	static int[] defense2 = new int[94];
	static int[] lastSafeX = new int[94];
	static int[] spriteCountdown = new int[94];
	static int[] animState = new int[94];
	static int[] charCodes = new int[94];
	static int[] spriteEnergy = new int[94];
	static int[] glyphHeights2 = new int[94];
	static int[] charIndices = new int[94];
	static int[] charWidths2 = new int[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteState = new int[94];
	static int[] extraA = new int[94];
	static int[] spriteDamage = new int[94];
	static short[] effectX = new short[4];
	static boolean canSpawn;
	static boolean active2;
	static boolean dirtyFlag;
	static int[] playerStats = new int[17];
	static boolean aiEnabled;
	static boolean canAdvance;
	static boolean bossLoaded;
	static boolean battleActive2;
	static Image[] images = new Image[861];
	static boolean busy = false;
	static int loadIndex = 0;
	static short[] imageIds = new short[449];
	static short[][] levelData;
	static short[][] mapLayer3;
	static boolean introShown;
	/**
	 * Step of the two-clip sequence in update(); -1 means idle.
	 */
	static int lastSlot = -1;
	static boolean confirmPending;
	static boolean cancelPending;
	static String resourcePrefix;
	static int[] imageOffsets;
	static int countdown;
	static int currentPoints;
	static int fadeAlpha = 0;
	static int flashTimer = 0;
	static int paintCount = 0;
	static int loadSlot = 0;
	/**
	 * Indexed by playerStats[6], so that value must stay in 0..4, the range case 26 cycles
	 * state[61] through before it is copied there.
	 */
	static short[] cursorFrames = { 39, 38, 46, 40, 40 };
	static byte[][][] animFrames;
	static short[][] groupIds2;
	static byte[][][] groupCacheAlt;
	static byte[] dirtyLayers;
	static byte[] dirtyTiles;
	private DialogScreen menuController = null;
	private Dispatcher audioPlayer = null;
	private boolean hasSaveData = false;

	public void startLoadThread() {
		new LoaderThread(this).start();
	}

//---------------------------------------------------------------------
// Per-frame logic, dispatched on the current screen in state[3]
//---------------------------------------------------------------------
	public synchronized void update() {
		flashTimer = 0;
		// Until confirmPending is set, every call only sets flashTimer to 1 and re-arms the token
		// below.
		if (!confirmPending)
		{
			flashTimer = 1;
			cancelPending = true;
			return;
		}
		// Consumes the token that every later exit sets again; if a step ends without setting it,
		// all later calls return here.
		if (cancelPending)
			cancelPending = false;
		else if (!cancelPending)
			return;
		// A step runs only when loadSlot trails paintCount by exactly one; loadSlot then catches
		// up, so the next step waits for paintCount to move again.
		if (loadSlot == paintCount - 1)
		{
			// Past 256 both counters restart at 0, and the next step waits for paintCount to reach
			// 1.
			if (++loadSlot > 256)
			{
				paintCount = 0;
				loadSlot = 0;
			}
			if (busy)
			{
				cancelPending = true;
				return;
			}
			// A nonzero countdown sends every frame to handleInput() and skips the screen logic.
			if (countdown != 0)
			{
				handleInput();
				cancelPending = true;
				return;
			}
			handleKeys();
			int i1 = state[7];
			// While a dialog is open the screen switch below is skipped entirely.
			if (state[4] != 0)
			{
				if (state[4] == 1)
				{
					if (isKeyHeld(1 << keyCodes[1]))
					{
						state[5] = --state[5] < 0 ? 3 : state[5];
					} else if (isKeyHeld(1 << keyCodes[2]))
					{
						state[5] = ++state[5] > 3 ? 0 : state[5];
					} else if (isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]))
					{
						if (state[5] == 0)
						{
							// Option 0 accepts only the confirm key, not left or right.
							if (!isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4]))
							{
								state[4] = 2;
								state[45] = 0;
								setMessages(getText(92, 0), " ");
							}
						} else if (state[5] == 1)
						{
							playerStats[2] = (playerStats[2] + 1) % 2;
							// saveSlots is passed the index of the playerStats entry that just
							// changed.
							saveSlots(2);
						} else if (state[5] == 2)
						{
							if (isKeyHeld(1 << keyCodes[3]))
							{
								if (--playerStats[1] < 0)
									playerStats[1] = 1;
							} else if (++playerStats[1] > 1)
								playerStats[1] = 0;
							// playerStats[1] is 0 or 1, so the timer gets 0 or 20.
							checkTimer(playerStats[1] * 20);
						} else if (state[5] == 3)
						{
							state[4] = 0;
							showMainMenu();
						}
					}
				} else if (state[4] == 2)
				{
					if (isKeyHeld(1 << keyCodes[4]))
						state[45] = state[45] < 9 ? state[45] + 1 : 0;
					else if (isKeyHeld(1 << keyCodes[3]))
						state[45] = state[45] > 0 ? state[45] - 1 : 9;
				} else if (state[4] == 3)
				{
					if (isKeyHeld(1 << keyCodes[1] | 1 << keyCodes[2]))
						state[54] = state[54] ^ 1;
					else if (isKeyHeld(1 << keyCodes[0]))
					{
						state[4] = 0;
						if (state[54] == 0)
						{
							updateStat(playerStats[6]);
							clearTables();
							showMainMenu();
						} else
						{
							// paused is held true only while resumeMusic() and the soft-key labels
							// run.
							paused = true;
							resumeMusic();
							if (state[3] != 13 && state[3] != 23)
								setMessages(getText(92, 1), " ");
							else
								setMessages("暂停", "商城");
							paused = false;
						}
					}
				} else if (state[4] == 4)
				{
					if (isKeyHeld(1 << keyCodes[4] | 1 << keyCodes[0]))
					{
						playerStats[8] = playerStats[8] != 2 ? playerStats[8] + 1 : 0;
						// Key masks are rebuilt whenever playerStats[8] changes.
						buildKeyMasks();
						saveSlots(8);
					} else if (isKeyHeld(1 << keyCodes[3]))
					{
						playerStats[8] = playerStats[8] != 0 ? playerStats[8] - 1 : 2;
						buildKeyMasks();
						saveSlots(8);
					}
				}
				cancelPending = true;
				return;
			}
			switch (state[3])
			{
			case 0:
				resourcePrefix = "/";
				state[56] = 0;
				state[3] = 2;
				break;
			case 1:
				break;
			case 2:
				if (state[56] == 0)
				{
					// Twelve loader steps, one per frame, then the main menu.
					state[57] = 12;
					checkTimer(playerStats[1] * 20);
					state[56]++;
				} else if (state[56] <= state[57])
				{
					runStageLoader();
					state[56]++;
					if (currentPoints != 0)
					{
						countdown = 12;
						state[61] = -1;
					}
				} else
					state[3] = 4;
				break;
			case 3:
				break;
			case 4:
				frameCounter = 2;
				graphics = null;
				showMainMenu();
				break;
			case 7:
				resetCounters();
				break;
			case 8:
				state[3] = 11;
				state[23] = 110;
				unloadBanner();
				resetSprites();
				paused2 = true;
				bossLoaded = false;
				break;
			case 11:
				battleActive2 = false;
				if (playerStats[4] != 0 && hasSaveData)
				{
					enterScene(27);
					setMessages(getText(92, 1), labels[1]);
				} else
				{
					enterScene(9);
					resetState(0, 38);
					active2 = true;
				}
				state[23] = 0;
				state[67] = 0;
				break;
			case 25:
				if (state[56] == 0)
				{
					state[57] = 7;
					loadIndex = 0;
					int i2 = levelData[state[59]].length;
					// The step limit is 7 plus one step per ten entries, rounded up; 23 entries
					// give 7 + 2 + 1 = 10.
					state[57] += i2 / 10;
					if (i2 % 10 != 0)
						state[57]++;
					resetGame(true);
					onResume();
					System.gc();
					state[56]++;
				} else if (state[56] <= state[57])
				{
					// A step counts only when runScriptStep2() returns true, so one step may span
					// several frames.
					if (runScriptStep2())
						state[56]++;
				} else
				{
					int i3;
					if ((i3 = state[59]) <= 5)
					{
						refreshSlot(i3);
						refreshSlot(7);
						refreshSlot(11);
						onTouchDown(0, 0);
						onTouchMove(1, 0);
						onTouchMove(2, 1 + playerStats[6]);
						System.gc();
					} else if (i3 == 6)
					{
						refreshSlot(9);
						refreshSlot(10);
						refreshSlot(12);
						refreshSlot(11);
						loadMapScripts();
						for (int i4 = 0; i4 < 3; i4++)
						{
							short s1;
							// The three images just before cursorFrames[playerStats[6]]; for
							// playerStats[6] = 0 that is imageIds[36..38].
							images[s1 = imageIds[cursorFrames[playerStats[6]] - 3 + i4]] = null;
						}
					} else if (i3 == 7)
					{
						refreshSlot(8);
						loadMapScripts();
						for (int i5 = 0; i5 < 3; i5++)
						{
							short s1;
							// Reloads only the images that are null, from the byte span
							// imageOffsets[s1] to imageOffsets[s1 + 1].
							if (images[s1 = imageIds[cursorFrames[playerStats[6]] - 3 + i5]] == null)
								if (!running)
									images[s1] = Image.createImage(readChunkBytes(s1), 0, imageOffsets[s1 + 1] - imageOffsets[s1]);
								else
									images[s1] = createImageByIndex(s1);
						}
					}
					if (state[59] >= 6)
						setMessages("确定", "");
					// Returns to the screen stored in state[2] once loading ends.
					state[3] = state[2];
					active2 = false;
				}
				break;
			case 26:
				if (isKeyHeld(1 << keyCodes[4]))
					state[61] = (state[61] + 1) % 5;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[61] = state[61] > 0 ? state[61] - 1 : 4;
				else if (isKeyHeld(1 << keyCodes[0]) || isKeyHeld(keyCodes[17]))
				{
					state[56] = 0;
					state[3] = 35;
				}
				break;
			case 27:
				int i6;
				// Selection is capped at 4 even when playerStats[4] is higher.
				if ((i6 = playerStats[4]) > 4)
					i6 = 4;
				if (isKeyHeld(1 << keyCodes[4]))
					state[43] = state[43] >= i6 ? 0 : state[43] + 1;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[43] = state[43] <= 0 ? i6 : state[43] - 1;
				else if (isKeyHeld(1 << keyCodes[0]) && state[43] <= playerStats[4])
				{
					state[3] = 9;
					canAdvance = state[43] == 0;
					state[44] = 0;
					// skip past one 64-terminated section per selected entry
					for (int i7 = 0; i7 < state[43]; i7++)
					{
						for (; mapLayer3[state[44]][0] != 64; state[44]++)
							;
						// state[44] ends on the first row of the chosen section; choosing 0 leaves
						// it at 0.
						state[44]++;
					}
					if (state[43] < 4 && state[43] != 2)
					{
						resetState(0 + state[43], 38);
						setMessages(" ", " ");
					}
				}
				break;
			case 29:
				if (isKeyHeld(1 << keyCodes[1]))
					state[5] = --state[5] < 0 ? 2 : state[5];
				else if (isKeyHeld(1 << keyCodes[2]))
					state[5] = ++state[5] > 2 ? 0 : state[5];
				else if (isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]))
					if (state[5] == 0)
					{
						if (isKeyHeld(1 << keyCodes[3]))
							playerStats[5] = playerStats[5] != 0 ? playerStats[5] - 1 : 2;
						else
							playerStats[5] = playerStats[5] != 2 ? playerStats[5] + 1 : 0;
						saveSlots(5);
					} else if (state[5] == 1)
					{
						playerStats[2] = (playerStats[2] + 1) % 2;
						saveSlots(2);
					} else if (state[5] == 2)
					{
						if (isKeyHeld(1 << keyCodes[3]))
						{
							if (--playerStats[1] < 0)
								playerStats[1] = 1;
						} else if (++playerStats[1] > 1)
							playerStats[1] = 0;
						checkTimer(playerStats[1] * 20);
					} else if (state[5] == 3)
					{
						state[4] = 4;
						setMessages(getText(92, 0), labels[1]);
					}
				break;
			case 30:
				break;
			case 31:
				break;
			case 33:
				break;
			case 34:
				break;
			case 35:
				if (state[56] == 0)
				{
					state[57] = 11;
					setMessages(" ", " ");
					if (state[61] != playerStats[6])
					{
						playerStats[6] = state[61];
						saveSlots(6);
					}
					state[56]++;
				} else if (state[56] <= state[57])
				{
					if (loadStage())
						state[56]++;
				} else
					state[3] = 7;
				break;
			case 36:
				break;
			case 37:
				break;
			case 46:
				break;
			case 47:
				break;
			case 95:
				enterScene(97);
				setMessages(" ", labels[1]);
				break;
			case 96:
				if (isKeyHeld(1 << keyCodes[4]))
					state[45] = state[45] < 9 ? state[45] + 1 : 0;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[45] = state[45] > 0 ? state[45] - 1 : 9;
				else if (isKeyHeld(1 << keyCodes[0]))
					showMainMenu();
				break;
			case 97:
				if (isKeyHeld(1 << keyCodes[0]) || isKeyHeld(keyCodes[17]))
					switch (state[48])
					{
					case 0:
						setMessages("确定", "返回");
						if (playerStats[6] != -1)
							state[61] = playerStats[6];
						else
							state[61] = 0;
						state[3] = 26;
						// With no save data the selection screen is skipped and loading starts
						// with entry 0.
						if (!hasSaveData)
						{
							state[61] = 0;
							state[56] = 0;
							state[3] = 35;
						}
						state[94] = 0;
						dirtyFlag = true;
						state[68] = 0;
						state[95] = 3;
						state[65] = 0;
						state[102] = 0;
						canAdvance = true;
						state[28] = 0;
						state[27] = 0;
						state[63] = 0;
						state[64] = 0;
						buildKeyMasks();
						clearStatus();
						break;
					case 1:
						startLoadThread();
						break;
					case 2:
						state[3] = 31;
						setMessages(getText(92, 1), " ");
						break;
					case 3:
						state[3] = 29;
						setMessages(getText(92, 1), " ");
						break;
					case 4:
						state[45] = 0;
						state[3] = 96;
						setMessages(getText(92, 1), " ");
						break;
					case 5:
						state[3] = 997;
						setMessages("", "返回");
						break;
					case 6:
						countdown = 4;
						state[61] = -1;
						break;
					default:
						break;
					}
				else if (isKeyHeld(1 << keyCodes[4]))
					state[48] = ++state[48] > 6 ? 0 : state[48];
				else if (isKeyHeld(1 << keyCodes[3]))
					state[48] = --state[48] < 0 ? 6 : state[48];
				break;
			case 997:
				if (isKeyHeld(keyCodes[18]))
					returnToMenu();
				if (isKeyHeld(1 << keyCodes[1]))
					menuController.scrollPos = --menuController.scrollPos < 0 ? 0 : menuController.scrollPos;
				if (isKeyHeld(1 << keyCodes[2]))
				{
					menuController.scrollPos++;
					if (menuController.scrollPos > menuController.maxScrollPos)
						menuController.scrollPos = menuController.maxScrollPos;
				}
				break;
			case 1000:
				audioPlayer.processInput();
				break;
			case 1001:
				handleShopInput();
				break;
			default:
				// flashTimer is 1 for a plain frame and 2 when any visible sprite collides.
				flashTimer = 1;
				updateScene();
				if (!introShown && canSpawn && !aiEnabled)
				{
					introShown = true;
					releaseDynamicImages();
				}
				for (int i7 = 0; i7 < dirtyLayers.length; i7++)
					if (dirtyLayers[i7] == 1)
					{
						dirtyLayers[i7] = 0;
						loadPacArrays(0, i7, animFrames[i7]);
					}
				for (int i8 = 0; i8 < dirtyTiles.length; i8++)
					if (dirtyTiles[i8] == 1)
					{
						dirtyTiles[i8] = 0;
						if (i8 != 2 && i8 != 5)
							loadPacArrays(1, i8, groupCacheAlt[i8]);
						else
							readSegments(groupIds2[i8], groupCacheAlt[i8]);
					}
				int i9;
				if (((i9 = state[3]) >= 12 && i9 <= 17) || i9 >= 21 && i9 <= 24 || i9 == 28 || i9 == 32 || i9 == 38 || i9 == 39 || i9 == 40 || i9 == 41 || i9 == 44)
				{
					// Only the first state[85] entries of actorOrder are checked, and only frames
					// below 8192.
					for (int i10 = 0; i10 < state[85]; i10++)
					{
						int i11 = actorOrder[i10];
						if (spriteActive[i11] && !collided[i11] && spriteIds[i11] != -1 && animFrame[i11] < 8192 && collides(spriteIds[i11], spriteX[i11] + offsetX[i11], frameIndexes[i11]))
							flashTimer = 2;
					}
					// two-clip sequence, one step per frame; step 2 waits while the first clip is in state 400
					if (lastSlot >= 0)
						if (playerStats[1] == 0)
							lastSlot = -1;
						else if (!busy)
						{
							int ci1 = lastSlot;
							int playerState;
							if (renderer.getState() == 400)
								playerState = 0;
							else
								playerState = 1;
							switch (ci1)
							{
							case 1:
								playClip(9);
								break;
							case 2:
								if (playerState == 0)
									lastSlot--;
								else
									playClip(10 + playerStats[6]);
								break;
							default:
								if (ci1 >= 3)
									lastSlot = -1;
							}
							if (lastSlot >= 0)
								lastSlot++;
						}
				}
				if (fadeAlpha == 1)
				{
					fadeAlpha = 0;
					// Slot 0 is kept; slots 1..93 are cleared and released before the game is
					// reset.
					for (int i12 = 1; i12 < 94; i12++)
						spriteType[i12] = 0;
					for (int i13 = 1; i13 < 94; i13++)
						releaseSprite(i13);
					resetGame(true);
					clearTables();
					updateStat(playerStats[6]);
					countdown = 5;
					state[61] = -1;
				}
				break;
			}
			// Case 4 sets frameCounter to 2 and clears graphics, so fonts are rebuilt on up to two
			// later frames, and only once graphics is set.
			if (frameCounter > 0 && graphics != null)
			{
				frameCounter--;
				initFonts();
				active2 = true;
			}
			cancelPending = true;
			return;
		}
		// If paintCount fell behind loadSlot or ran more than one ahead, they are made equal, and
		// the next step waits for paintCount to advance once.
		if (paintCount < loadSlot || loadSlot < paintCount - 1)
			paintCount = loadSlot;
		flashTimer = 1;
		cancelPending = true;
	}

}
