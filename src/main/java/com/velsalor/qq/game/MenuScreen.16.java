/*
 * Runs the game's script engine and staged asset loading, keeping nearly all state in static
 * arrays shared by every instance. stepScript reads the opcode at
 * scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]], reads any operands by advancing
 * the frame, applies the effect to gameVars, the per-sprite arrays and the comboSlots table, and
 * then advances the frame once more. A requested state waits in gameVars[143]: setPendingState
 * writes it, flushPendingState applies it again only while gameVars[VAR_INPUT_LOCK] is 0, and
 * resetScript(true) clears it to -1. loadStageResources and loadPhaseImages both switch on
 * gameVars[56], so the caller picks the loading phase by setting that value before each call.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements unnamed.Listener and Runnable; its methods read and write the
 * static arrays below rather than instance state, so every instance sees the same game state.
 */
final class MenuScreen extends Canvas implements unnamed.Listener, Runnable {
   /**
    * Named indices into gameVars. The code also uses raw indices with no constant, such as 43, 56,
    * 95, 125, 129 to 143, and 14, which is the same slot as VAR_CAMERA_X.
    */
   static final int VAR_SCREEN_STATE = 3;
   static final int VAR_INPUT_LOCK = 4;
   static final int VAR_CAMERA_X = 14;
   static final int VAR_PLAYER_DIR = 17;
   static final int VAR_SAVE_SLOT = 65;
   static final int VAR_MONEY = 70;
   static final int VAR_SPRITE_ID = 76;
   static final int VAR_SPRITE_TYPE = 91;
   static final int VAR_DIALOG_FRAME = 121;
   static final int VAR_SCRIPT_FRAME = 122;
   static final int VAR_SCRIPT_WAIT = 123;
   static final int VAR_SCRIPT_ID = 124;
   static final int VAR_AUDIO_TRACK = 126;
   static final int VAR_PENDING_EVENT = 127;
   static final int VAR_UI_REDRAW = 128;
   static final int VAR_HUD_VISIBLE = 132;
   static final int VAR_INPUT_SLOT = 133;
   /**
    * Default canvas size in pixels; these instance fields are separate from the static game state.
    */
   int screenWidth = 176;
   int screenHeight = 208;
   boolean paused = false;
   static int selectedIndex;
   static int frameCount2;
   static int cameraY;
   /**
    * Two text lines set together by setMessages; opcode 140 passes messages[1] back in, so only
    * the first line changes.
    */
   static String[] messages = {"", ""};
   static long lastTickTime;
   static int[] actionKeys = new int[7];
   /**
    * Global script and game variables; the highest index written in this class is 143, the
    * pending-state slot.
    */
   static int[] gameVars = new int[144];
   /**
    * Each array of 94 entries is indexed by the same sprite number. Sprite 0 is the one moved
    * after resetPlayer. Opcode 182 clears sprites 1 to 32 and opcode 151 clears sprites 65 to 88.
    */
   static int[] spriteX2 = new int[94];
   static int[] actorMaxHp = new int[94];
   static int[] spriteType = new int[94];
   static int[] actorAnim = new int[94];
   static boolean[] spriteActive = new boolean[94];
   static boolean[] spriteFacingLeft = new boolean[94];
   static int[] spriteCounter = new int[94];
   static int[] spriteState = new int[94];
   static int[] spriteX = new int[94];
   static int[] spriteY = new int[94];
   static int[] spriteHp = new int[94];
   static int[] actorScore = new int[94];
   static int[] spriteVelX = new int[94];
   static int[] spriteVelY = new int[94];
   static int[] spriteGravity = new int[94];
   static int[] spriteOffsetX = new int[94];
   static int[] spriteWaitTimer = new int[94];
   static int[] spriteCooldown = new int[94];
   static int[] baseY = new int[94];
   static int[] charAdvance = new int[94];
   static int[] actorWait = new int[94];
   static int[] actorSpriteId = new int[94];
   static int[] charOffsetX = new int[94];
   static int[] charAdvance2 = new int[94];
   static int[] spriteOwner = new int[94];
   static int[] charStyles = new int[94];
   static int[] actorPhase2 = new int[94];
   static boolean[] active = new boolean[94];
   static int[] charSrcH = new int[94];
   static int[] actorStun = new int[94];
   static int[] actorTimer = new int[94];
   /**
    * Cleared by most opcodes that end a script; opcode 255 is the only one here that sets it to
    * true.
    */
   static boolean sceneLocked;
   /**
    * playerStats[5] scales the money total in opcode 140 and gates rewards in opcode 146.
    * playerStats[7] holds the reward bits 1, 2 and 4, and playerStats[1] selects the
    * checkSaveEvent and setPendingState behaviour.
    */
   static int[] playerStats = new int[17];
   static short[] auxValues = new short[6];
   static boolean rewardsEnabled;
   static boolean stageReady;
   static boolean scriptRunning;
   /**
    * Maps the script's slot numbers 0 to 5 to sprite indices, so opcodes that take a slot operand
    * address comboSlots[slot] rather than a sprite number; a value of 0 points at sprite 0.
    */
   static short[] comboSlots = new short[6];
   /**
    * Flags parallel to comboSlots, one array per kind of motion. An opcode sets the matching flag
    * when it gives a slot an X move, Y move, advance, cooldown or offset, and clearSlotFlags runs
    * when opcode 147 ends a script.
    */
   static boolean[] slotFlagsX = new boolean[6];
   static boolean[] slotFlagsY = new boolean[6];
   static boolean[] slotFlagsY2 = new boolean[6];
   static boolean[] slotFlagsAdvance = new boolean[6];
   static boolean[] slotFlagsCooldown = new boolean[6];
   static boolean[] slotFlagsOffset = new boolean[6];
   static boolean battleRequested;
   static boolean cutsceneRequested;
   static boolean markerPending;
   static boolean faceOffActive;
   /**
    * Indexed by image id; setting an entry to null is how opcodes 132 and the case-8 loading phase
    * drop images.
    */
   static Image[] imageCache = new Image[861];
   static short[] spriteDefs = new short[449];
   static short[] iconIds = new short[7];
   static int arrowIconId;
   // Script opcode tables, indexed by script id and position
   static short[][] scriptData;
   /**
    * -1 means no script is active; resetScript sets it to -1 and opcode 132 sets it to 0.
    */
   static int activeScript = -1;
   static int lastScript = -1;
   /**
    * Any nonzero value makes checkSaveEvent return at once, and setPendingState skips its
    * onKeyRepeat call when the value is exactly 1.
    */
   static int blockEvents = 0;
   static short[] costTable;
   static short[][] categoryIds;
   static byte[][][] animData;
   static short[][] pendingShortTables2;
   static byte[][][] animDataB;
   static byte[][][] blobFlags;

   // Runs one opcode of the current script and advances the script position.
   public boolean stepScript() {
      // Each case decides the return value. For example, 134 starts an action and leaves proceed
      // false, while 148 only stores an operand and sets it true.
      boolean proceed = false;

      short next;
      // Operand convention: the opcode sits at the current frame, and each operand is read after a
      // pre-increment, with post-increments inside the index when there are several. The single
      // increment at the end then steps past the last item read. For example, opcode 153 at frame
      // 10 reads its slot at 11, offset at 12 and velocity at 13, and the method leaves the frame
      // at 14.
      switch(next = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]) {
      case 128:
         scriptRunning = true;
         gameVars[VAR_DIALOG_FRAME] = -1;
         gameVars[VAR_PENDING_EVENT] = 0;
         proceed = true;
         break;
      case 129:
         enterMenuScreen();
         scriptRunning = false;
         sceneLocked = false;
         break;
      case 130:
         proceed = true;
         break;
      case 131:
         proceed = true;
         break;
      case 132:
         gameVars[VAR_SCREEN_STATE] = 12;
         faceOffActive = false;
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = false;
         proceed = true;
         activeScript = 0;
         lastScript = -1;
         // gameVars[43] chooses which group of five cached images to release; any value other than
         // 1 or 2 releases none.
         if (gameVars[43] == 1) {
            imageCache[543] = null;
            imageCache[544] = null;
            imageCache[545] = null;
            imageCache[638] = null;
            imageCache[648] = null;
         } else if (gameVars[43] == 2) {
            imageCache[614] = null;
            imageCache[615] = null;
            imageCache[616] = null;
            imageCache[617] = null;
            imageCache[620] = null;
         }
         break;
      case 133:
         gameVars[VAR_SCREEN_STATE] = 24;
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = false;
         checkSaveEvent(7);
         setMessages(" ", " ");
         proceed = true;
         break;
      case 134:
         // Starts the action named by the operand and zeroes VAR_UI_REDRAW, so a later opcode 135
         // jumps only if something sets that variable nonzero in the meantime.
         ++gameVars[VAR_SCRIPT_FRAME];
         startAction(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         gameVars[VAR_UI_REDRAW] = 0;
         gameVars[VAR_SCRIPT_WAIT] = 6;
         break;
      case 135:
         ++gameVars[VAR_SCRIPT_FRAME];
         // Conditional jump: the operand becomes the new script id and the frame is set to -1, so
         // the trailing increment lands on frame 0. When the condition is false, the operand is
         // simply skipped.
         if (gameVars[VAR_UI_REDRAW] != 0) {
            gameVars[VAR_SCRIPT_ID] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
            gameVars[VAR_SCRIPT_FRAME] = -1;
         }

         proceed = true;
         break;
      case 136:
         ++gameVars[VAR_SCRIPT_FRAME];
         startAction(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         initSprite(gameVars[VAR_SPRITE_ID], 382);
         gameVars[VAR_SCRIPT_WAIT] = 7;
         break;
      case 137:
         ++gameVars[VAR_SCRIPT_FRAME];
         // Unconditional jump using the same -1 trick, so the new script starts at frame 0.
         gameVars[VAR_SCRIPT_ID] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         gameVars[VAR_SCRIPT_FRAME] = -1;
         proceed = true;
         break;
      case 138:
         updateCursorSprite(1);
         spriteVelX[0] = -4;
         spriteOffsetX[0] = 180;
         gameVars[VAR_SCRIPT_WAIT] = 8;
         break;
      case 139:
         ++gameVars[VAR_SCRIPT_FRAME];
         updateCursorSprite(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         break;
      case 140:
         // When VAR_UI_REDRAW is set, item 5 is zeroed first so it adds nothing to the total.
         if (gameVars[VAR_UI_REDRAW] != 0) {
            auxValues[5] = 0;
         }

         gameVars[VAR_MONEY] = 0;

         for(int i = 0; i < 6; ++i) {
            // Each term is multiplied before the division, and the division truncates per item.
            // For example, auxValues 3, cost 10 and playerStats[5] of 1 give 3*10*2/2 = 30; with
            // playerStats[5] of 0 the same item gives 30/2 = 15.
            gameVars[VAR_MONEY] += auxValues[i] * costTable[i] * (1 + playerStats[5]) / 2;
         }

         gameVars[VAR_SCREEN_STATE] = 41;
         gameVars[23] = 120;
         setMessages(" ", messages[1]);
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = false;
         proceed = true;
         break;
      case 141:
         refreshItemSlot();
         proceed = true;
         break;
      case 142:
         battleRequested = true;
         gameVars[VAR_INPUT_SLOT] = -1;
         proceed = true;
         break;
      case 143:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[VAR_INPUT_SLOT] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         // An operand of -1 means no input slot: the opcode then finishes at once with no wait.
         if (gameVars[VAR_INPUT_SLOT] == -1) {
            proceed = true;
            break;
         }
         gameVars[VAR_SCRIPT_WAIT] = 2;
         gameVars[139] = 20;
         break;
      case 144:
         enterState(9);
         resetScript(true);
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = false;
         proceed = true;
         break;
      case 145:
         ++gameVars[VAR_SCRIPT_FRAME];
         setPendingState(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         proceed = true;
         break;
      case 146:
         // Grants at most one reward per execution: the first bit of playerStats[7] that is still
         // clear and whose condition holds is set. Its index goes to gameVars[125] and the script
         // waits with code 9. Because a set bit fails its own test, each reward is given once. For
         // example, with playerStats[5] of 2, gameVars[95] of 1 and no bits set, bit 2 is granted
         // and gameVars[125] becomes 1.
         if (!rewardsEnabled) {
            proceed = true;
         } else if ((playerStats[7] & 1) == 0 && playerStats[5] == 2 && gameVars[95] == 3) {
            playerStats[7] |= 1;
            gameVars[125] = 0;
            gameVars[VAR_SCRIPT_WAIT] = 9;
         } else if ((playerStats[7] & 2) == 0 && playerStats[5] == 2) {
            playerStats[7] |= 2;
            gameVars[125] = 1;
            gameVars[VAR_SCRIPT_WAIT] = 9;
         } else if ((playerStats[7] & 4) == 0 && playerStats[5] >= 1) {
            playerStats[7] |= 4;
            gameVars[125] = 2;
            gameVars[VAR_SCRIPT_WAIT] = 9;
         } else {
            proceed = true;
         }

         // Runs on every path through this opcode, including when rewards are disabled or none
         // apply.
         restoreSavedSlots(7);
         break;
      case 147:
         gameVars[VAR_SCREEN_STATE] = 9;
         clearSlotFlags();
         resetScript(true);
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = false;
         proceed = true;
         break;
      case 148:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[129] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      case 149:
         gameVars[VAR_HUD_VISIBLE] |= 1;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 150:
         ++gameVars[VAR_SCRIPT_FRAME];
         scrollView(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]] + gameVars[VAR_CAMERA_X]);
         break;
      case 151:
         // Clears only the sprites in 65 to 88 whose state is nonzero, and zeroes that state so a
         // repeat finds nothing to clear.
         for(int i = 65; i < 89; ++i) {
            if (spriteState[i] != 0) {
               clearSprite(i);
               spriteState[i] = 0;
            }
         }
         break;
      case 152:
         // allocSprite returns a sprite index, which is narrowed to short so it can be stored in
         // comboSlots.
         comboSlots[0] = (short)allocSprite(15, 65, 24, 381, 48, 189, 0);
         spriteFacingLeft[comboSlots[0]] = true;
         comboSlots[2] = 0;
         spriteFacingLeft[0] = false;
         proceed = true;
         break;
      case 153: {
         ++gameVars[VAR_SCRIPT_FRAME];
         // The post-increment inside the index moves the frame to the next operand in the same
         // expression.
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         slotFlagsX[slot] = true;
         spriteOffsetX[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteVelX[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      }
      case 154:
         gameVars[VAR_HUD_VISIBLE] |= 2;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 155:
         scriptRunning = false;
         gameVars[VAR_DIALOG_FRAME] = -1;
         gameVars[VAR_PENDING_EVENT] = 0;
         gameVars[125] = 0;
         gameVars[140] = -1;
         markerPending = false;
         proceed = true;
         break;
      case 156: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         // Flips the facing of the slot's sprite, so running it twice restores the original
         // direction.
         spriteFacingLeft[comboSlots[slot]] = !spriteFacingLeft[comboSlots[slot]];
         proceed = true;
         break;
      }
      case 157: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         initSprite(comboSlots[slot], scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         proceed = true;
         break;
      }
      case 158:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[130] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         gameVars[131] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      case 159:
         gameVars[VAR_HUD_VISIBLE] |= 4;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 160: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         spriteCooldown[comboSlots[slot]] = 0;
         slotFlagsCooldown[slot] = true;
         proceed = true;
         break;
      }
      case 161:
         gameVars[VAR_HUD_VISIBLE] |= 8;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 162: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         slotFlagsAdvance[slot] = true;
         charAdvance[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteVelX[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      }
      case 163:
         ++gameVars[VAR_SCRIPT_FRAME];
         spriteOffsetX[0] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         gameVars[VAR_HUD_VISIBLE] |= 16;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 164:
         gameVars[129] = -1;
         gameVars[131] = 0;
         proceed = true;
         break;
      case 165: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteOffsetX[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         gameVars[VAR_HUD_VISIBLE] |= 32;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         slotFlagsOffset[slot] = true;
         break;
      }
      case 166: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteVelX[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteGravity[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteCooldown[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         slotFlagsCooldown[slot] = true;
         proceed = true;
         break;
      }
      case 167: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         spriteFacingLeft[comboSlots[slot]] = true;
         proceed = true;
         break;
      }
      case 168: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         active[comboSlots[slot]] = false;
         proceed = true;
         break;
      }
      case 169: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         slotFlagsY[slot] = true;
         spriteWaitTimer[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteVelY[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      }
      case 170:
         gameVars[VAR_HUD_VISIBLE] |= 64;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 171:
         comboSlots[0] = (short)gameVars[VAR_SPRITE_ID];
         break;
      case 172:
         comboSlots[0] = (short)allocSprite(15, 65, 24, 382, -24, 180, 0);
         spriteFacingLeft[comboSlots[0]] = true;
         comboSlots[1] = 0;
         break;
      case 173: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         if (slot != -1) {
            // gameVars[134] becomes a target X taken from the slot's sprite, with 32 added for
            // sprite type 435; a slot operand of -1 uses the fixed value 512 instead.
            gameVars[134] = spriteX[comboSlots[slot]];
            if (spriteType[comboSlots[slot]] == 435) {
               gameVars[134] += 32;
            }
         } else {
            gameVars[134] = 512;
         }

         proceed = true;
         break;
      }
      case 174:
         gameVars[134] = spriteX[gameVars[VAR_SPRITE_ID]];
         proceed = true;
         break;
      case 175:
         gameVars[134] = spriteX[0];
         proceed = true;
         break;
      case 176:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[135] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         gameVars[136] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         break;
      case 177:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[VAR_PLAYER_DIR] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      case 178:
         if ((gameVars[VAR_SAVE_SLOT] & 1) == 0) {
            updateCursorSprite(0);
         }

         proceed = true;
         break;
      case 179:
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[138] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         cutsceneRequested = true;
         gameVars[VAR_SCRIPT_WAIT] = 2;
         proceed = true;
         break;
      case 180:
         cutsceneRequested = true;
         proceed = true;
         break;
      case 181:
         ++gameVars[VAR_SCRIPT_FRAME];
         // Subtracts the same base of 201 that opcodes 201 to 211 use, so an operand of 204 stores
         // 3.
         gameVars[137] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]] - 201;
         proceed = true;
         break;
      case 182:
         for(int i = 1; i < 33; ++i) {
            if (spriteState[i] != 0) {
               clearSprite(i);
               spriteState[i] = 0;
            }
         }
         break;
      case 183:
         ++gameVars[VAR_SCRIPT_FRAME];
         initSprite(gameVars[VAR_SPRITE_ID], scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         break;
      case 184:
         ++gameVars[VAR_SCRIPT_FRAME];
         comboSlots[scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]] = 0;
         proceed = true;
         break;
      case 185: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         slotFlagsY2[slot] = true;
         spriteWaitTimer[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]++];
         spriteVelY[comboSlots[slot]] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      }
      case 186:
         gameVars[VAR_HUD_VISIBLE] |= 128;
         gameVars[VAR_SCRIPT_WAIT] = 10;
         break;
      case 187:
         gameVars[140] = playerStats[6];
         break;
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 207:
      case 208:
      case 209:
      case 210:
      case 211:
         // Opcodes 201 to 211 map to 0 to 10 in gameVars[125], so 204 stores 3. Opcode 212 below
         // stores 6 plus playerStats[6] instead.
         gameVars[125] = next - 201;
         proceed = true;
         break;
      case 212:
         gameVars[125] = 6 + playerStats[6];
         proceed = true;
         break;
      case 224:
         stageReady = false;
         // Opcodes 224 and 225 differ only in the value written to gameVars[77]; gameVars[14] is
         // the camera X slot written by its raw index.
         loadScene(38, 6);
         gameVars[77] = 11;
         gameVars[14] = 0;
         break;
      case 225:
         stageReady = false;
         loadScene(38, 6);
         gameVars[77] = 12;
         gameVars[14] = 0;
         break;
      case 226:
         // Moves sprite 0 to Y -100 before the scene sprites are allocated into slots 0 to 2.
         spriteY[0] = -100;
         comboSlots[0] = (short)allocSprite(255, 65, 24, 435, 39, 189, 0);
         comboSlots[1] = (short)allocSprite(255, 65, 24, 437, 99, 167, 0);
         comboSlots[2] = (short)allocSprite(255, 65, 24, 438, 130, 201, 0);
         spriteFacingLeft[comboSlots[2]] = true;
         proceed = true;
         break;
      case 227:
         comboSlots[0] = (short)allocSprite(255, 65, 24, 435, 39, 189, 0);
         allocSprite(255, 65, 24, 437, 99, 167, 0);
         resetPlayer();
         spriteX[0] = 288;
         spriteY[0] = 200;
         spriteActive[0] = true;
         spriteFacingLeft[0] = false;
         proceed = true;
         break;
      case 229:
         if ((gameVars[VAR_SAVE_SLOT] & 1) == 0) {
            updateCursorSprite(1);
         } else {
            spriteFacingLeft[gameVars[VAR_SPRITE_TYPE]] = false;
         }

         spriteFacingLeft[0] = true;
         ++gameVars[VAR_SCRIPT_FRAME];
         gameVars[VAR_AUDIO_TRACK] = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         proceed = true;
         break;
      case 230:
         updateCursorSprite(1);
         gameVars[VAR_SCRIPT_WAIT] = 5;
         gameVars[VAR_AUDIO_TRACK] = 136;
         break;
      case 231:
         comboSlots[0] = (short)allocSprite(255, 65, 24, 435, 39, 189, 0);
         comboSlots[1] = (short)allocSprite(255, 65, 24, 437, 99, 167, 0);
         resetPlayer();
         spriteX[0] = 180;
         spriteY[0] = 200;
         spriteActive[0] = true;
         spriteFacingLeft[0] = false;
         proceed = true;
         break;
      case 232:
         comboSlots[0] = (short)allocSprite(15, 65, 24, 285, 603, 189, 0);
         comboSlots[1] = (short)allocSprite(15, 65, 24, 93, 500, 167, 0);
         // Each copy of type 93 gets its animation offset by its slot number, 1 to 4, so the four
         // copies are staggered.
         actorAnim[comboSlots[1]] += 1;
         comboSlots[2] = (short)allocSprite(15, 65, 24, 93, 548, 226, 0);
         actorAnim[comboSlots[2]] += 2;
         comboSlots[3] = (short)allocSprite(15, 65, 24, 93, 687, 187, 0);
         actorAnim[comboSlots[3]] += 3;
         comboSlots[4] = (short)allocSprite(15, 65, 24, 93, 693, 246, 0);
         actorAnim[comboSlots[4]] += 4;
         proceed = true;
         break;
      case 233:
         initSprite(comboSlots[0], 285);
         initSprite(comboSlots[1], 93);
         initSprite(comboSlots[2], 93);
         initSprite(comboSlots[3], 93);
         initSprite(comboSlots[4], 93);
         proceed = true;
         break;
      case 234: {
         comboSlots[1] = (short)allocSprite(255, 65, 24, 439, 39, 189, 0);
         comboSlots[2] = (short)allocSprite(255, 65, 24, 440, 99, 167, 0);
         comboSlots[0] = (short)allocSprite(255, 65, 24, 436, 136, 200, 0);
         spriteFacingLeft[comboSlots[0]] = true;
         int extra = allocSprite(255, 65, 24, 437, 153, 175, 0);
         spriteFacingLeft[extra] = true;
         resetPlayer();
         spriteX[0] = 195;
         spriteY[0] = 226;
         spriteActive[0] = true;
         spriteFacingLeft[0] = false;
         proceed = true;
         break;
      }
      case 235:
         comboSlots[0] = (short)allocSprite(15, 65, 24, 382, -24, 180, 0);
         spriteFacingLeft[comboSlots[0]] = true;
         comboSlots[1] = 0;
         spriteX[0] = -72;
         spriteY[0] = 200;
         comboSlots[2] = (short)gameVars[VAR_SPRITE_ID];
         proceed = true;
         break;
      case 236:
         // Places the new sprite at sprite 0's X plus 176 (240 - 64). The VAR_SPRITE_ID sprite is
         // put 88 to the right of sprite 0, and every other live sprite in 1 to 32 is moved 40
         // left of the new sprite and given type 117.
         comboSlots[0] = (short)allocSprite(15, 65, 24, 381, spriteX[0] + 240 - 64, 180, 0);
         spriteFacingLeft[comboSlots[0]] = true;
         comboSlots[1] = 0;
         spriteCounter[0] = 0;
         spriteHp[0] = 0;
         comboSlots[2] = (short)gameVars[VAR_SPRITE_ID];
         spriteX[gameVars[VAR_SPRITE_ID]] = spriteX[0] + 88;
         spriteHp[gameVars[VAR_SPRITE_ID]] = -51200;
         spriteGravity[gameVars[VAR_SPRITE_ID]] = 0;
         active[gameVars[VAR_SPRITE_ID]] = false;
         spriteGravity[gameVars[VAR_SPRITE_ID]] = 0;

         for(int i = 1; i < 33; ++i) {
            if (i != gameVars[VAR_SPRITE_ID] && spriteState[i] != 0) {
               spriteX[i] = spriteX[comboSlots[0]] - 40;
               initSprite(i, 117);
            }
         }

         proceed = true;
         break;
      case 237:
         comboSlots[0] = (short)gameVars[VAR_SPRITE_ID];
         comboSlots[1] = 0;
         // Sets the two facings from their relative X; when both X values are equal, the
         // VAR_SPRITE_ID sprite gets false and sprite 0 gets true.
         spriteFacingLeft[gameVars[VAR_SPRITE_ID]] = spriteX[gameVars[VAR_SPRITE_ID]] < spriteX[0];
         spriteFacingLeft[0] = spriteX[gameVars[VAR_SPRITE_ID]] >= spriteX[0];
         faceOffActive = true;
         proceed = true;
         break;
      case 238: {
         ++gameVars[VAR_SCRIPT_FRAME];
         short slot = scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]];
         active[comboSlots[slot]] = true;
         break;
      }
      case 239:
         startLevel(45);
         scriptRunning = false;
         sceneLocked = false;
         // Starts level 45 and returns false whatever the earlier assignments, so nothing further
         // runs in this step.
         proceed = false;
         break;
      case 240:
      case 241:
      case 242:
      case 243:
      case 244:
      case 245:
         // Opcodes 240 to 245 map to pending events 1 to 6; for example, 242 stores 3. The value 0
         // is left to mean no event, as opcodes 128 and 155 reset it.
         gameVars[VAR_PENDING_EVENT] = next - 240 + 1;
         proceed = true;
         break;
      case 255:
         gameVars[VAR_SCREEN_STATE] = 13;
         gameVars[VAR_SCRIPT_WAIT] = 4;
         scriptRunning = false;
         sceneLocked = true;
         proceed = true;
         break;
      default:
         // Any opcode without a case is treated as an action id for startAction. A pending marker
         // is cleared first, setting gameVars[140] back to -1, the same value opcode 155 writes.
         if (markerPending) {
            markerPending = false;
            gameVars[140] = -1;
         }

         startAction(scriptData[gameVars[VAR_SCRIPT_ID]][gameVars[VAR_SCRIPT_FRAME]]);
         break;
      }

      // Steps past the opcode, or past the last operand already consumed, so the next call reads
      // the next opcode.
      ++gameVars[VAR_SCRIPT_FRAME];
      return proceed;
   }

   /**
    * Drops the pending state only when asked, calls onHide and marks no script active; any
    * exception is swallowed, so the caller gets no signal of failure.
    */
   public void resetScript(boolean clearPending) {
      try {
         if (clearPending) {
            gameVars[143] = -1;
         }

         this.onHide();
         activeScript = -1;
      } catch (Exception e) {
      }

   }

   public void checkSaveEvent(int code) {
      try {
         if (blockEvents != 0) {
            return;
         }

         // && binds tighter than ||. The call fires either when playerStats[1] is 2 and
         // gameVars[142] is not positive, or when playerStats[1] is 1 and the code is 7 or 11; for
         // example, opcode 133 passes 7.
         if (playerStats[1] == 2 && gameVars[142] <= 0 || playerStats[1] == 1 && (code == 7 || code == 11)) {
            onKeyRepeat(1);
         }

      } catch (Exception e) {
      }

   }

   /**
    * Empty body, so the calls from checkSaveEvent and setPendingState have no effect in this
    * class.
    */
   public void onKeyRepeat(int code) {
   }

   /**
    * Stores the requested state in gameVars[143] even when the onKeyRepeat branch is skipped; if
    * anything throws, the slot is reset to -1 so no stale state remains pending.
    */
   public void setPendingState(int state) {
      try {
         if (playerStats[1] == 1 && blockEvents != 1) {
            onKeyRepeat(0);
         }

         gameVars[143] = state;
      } catch (Exception e) {
         gameVars[143] = -1;
      }

   }

   public void checkTimerEvent(int code) {
      try {
         if (code == 20) {
            int delay = 30;
         }
      } catch (Exception e) {
      }

   }

   /**
    * These handlers have empty bodies, so the events they receive change no state in this class.
    */
   public void onKeyRelease(int code) {
   }

   public void onKeyPress(int code) {
   }

   public void onPause() {
   }

   public void onPointerDown(int x, int y) {
   }

   public void onPointerUp(int x, int y) {
   }

   public void onMediaEnd(int code) {
   }

   public void flushPendingState() {
      // -1 means nothing is pending. Because setPendingState writes back the same value, the state
      // stays pending across flushes until resetScript(true) sets it to -1.
      if (gameVars[143] != -1 && gameVars[VAR_INPUT_LOCK] == 0) {
         setPendingState(gameVars[143]);
      }

   }

   public void onHide() {
   }

   public void loadStageResources() {
      // Requests garbage collection before each phase to free memory before new data is loaded.
      // Phases 3 to 6 and any unknown value load nothing.
      System.gc();
      switch(gameVars[56]) {
      case 1:
         loadChunkIndex();
         break;
      case 2:
         loadTextTable(0);
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 7:
         loadDataFiles();
         break;
      case 8:
         loadTables();
         break;
      case 9:
         for(int i = 0; i < 7; ++i) {
            // Fills iconIds 0 to 6 from images 203 to 209.
            iconIds[i] = (short)loadImage(203 + i);
         }
         break;
      case 10:
         arrowIconId = (short)loadImage(380);
         break;
      case 11:
         for(int i = 0; i < 32; ++i) {
            // Visits indices 13 to 30 except 23, which is 17 calls; index 31 is excluded by both
            // the loop bound test and the condition.
            if (i >= 13 && i != 23 && i != 31) {
               this.onKeyRelease(i);
            }
         }

         // Returns directly rather than breaking; the effect is the same, since nothing follows
         // the switch.
         return;
      case 12:
         for(int i = 0; i < 10; ++i) {
            // Fills spriteDefs 64 to 73 from images 210 to 219.
            spriteDefs[64 + i] = (short)loadImage(210 + i);
         }
      }

   }

   public boolean loadPhaseImages() {
      // Returns false only when initHitSlots or loadImages reports failure; phases that load
      // nothing return true.
      boolean ok = true;
      short[] ids = (short[])null;
      System.gc();
      switch(gameVars[56]) {
      case 1:
         ok = initHitSlots();
         break;
      case 2:
         ids = new short[29];

         for(int i = 1; i <= 29; ++i) {
            // For i from 1 to 29, spriteDefs[75..103] and ids[0..28] both get ids 221 to 249; for
            // example, i = 1 gives spriteDefs[75] = 221.
            spriteDefs[74 + i] = (short)(220 + i);
            ids[i - 1] = (short)(220 + i);
         }

         ok = loadImages(ids);
         break;
      case 3:
         ids = new short[24];

         for(int i = 30; i <= 53; ++i) {
            // Continues the same mapping, so spriteDefs[104..127] get ids 250 to 273. Phase 4 then
            // fills spriteDefs[128] with 274, which is what i = 54 would give.
            spriteDefs[74 + i] = (short)(220 + i);
            ids[i - 30] = (short)(220 + i);
         }

         ok = loadImages(ids);
         break;
      case 4:
         spriteDefs[128] = (short)loadImage(274);
         break;
      case 5:
         ids = new short[14];

         for(int i = 55; i <= 68; ++i) {
            // Resumes at i = 55, so spriteDefs[129..142] get ids 275 to 288 with no gap after the
            // phase-4 entry.
            spriteDefs[74 + i] = (short)(220 + i);
            ids[i - 55] = (short)(220 + i);
         }

         ok = loadImages(ids);
         break;
      case 6:
         ids = new short[30];

         for(int i = 0; i <= 29; ++i) {
            // A second range with base 291: spriteDefs[145..174] get ids 291 to 320, and phase 7
            // continues it with spriteDefs[175..201] and ids 321 to 347.
            spriteDefs[145 + i] = (short)(291 + i);
            ids[i - 0] = (short)(291 + i);
         }

         ok = loadImages(ids);
         break;
      case 7:
         ids = new short[27];

         for(int i = 30; i <= 56; ++i) {
            spriteDefs[145 + i] = (short)(291 + i);
            ids[i - 30] = (short)(291 + i);
         }

         ok = loadImages(ids);
         break;
      case 8:
         for(int i = 7; i <= 11; ++i) {
            // Releases every cached image listed in categories 7 to 11, then image 318, and
            // collects garbage so the memory is free before later phases.
            for(int j = 0; j < categoryIds[i].length; ++j) {
               if (imageCache[categoryIds[i][j]] != null) {
                  imageCache[categoryIds[i][j]] = null;
               }
            }
         }

         if (imageCache[318] != null) {
            imageCache[318] = null;
         }

         System.gc();
         break;
      case 9:
         // Builds the animation tables in the same shape as categoryIds and pendingShortTables2,
         // with the inner arrays left null. Each blobFlags[i] must already exist with at least
         // three entries, and blobFlags cannot be longer than categoryIds, because each row is
         // sized from categoryIds[i].
         animData = new byte[categoryIds.length][][];

         for(int i = 0; i < animData.length; ++i) {
            animData[i] = new byte[categoryIds[i].length][];
         }

         animDataB = new byte[pendingShortTables2.length][][];

         for(int i = 0; i < animDataB.length; ++i) {
            animDataB[i] = new byte[pendingShortTables2[i].length][];
         }

         for(int i = 0; i < blobFlags.length; ++i) {
            blobFlags[i][0] = new byte[categoryIds[i].length];
            blobFlags[i][1] = new byte[categoryIds[i].length];
            blobFlags[i][2] = new byte[categoryIds[i].length];
         }
         break;
      case 10:
      default:
         break;
      case 11:
         loadBinaryData();
      }

      // Drops the id list before the final collection so the temporary array can be reclaimed.
      ids = (short[])null;
      System.gc();
      return ok;
   }

}
