/*
 * Runs a 176×208 menu canvas that draws soft-key labels and transformed image regions, runs a
 * two-row shop, and sends purchases through an SmsPurchaseView. setMode saves the current
 * gameVars[3] screen state, switches to state 1000 and fills the view; the Listener callbacks
 * onFirst, onSecond and onThird then apply the result and pick the next state. Purchase flags are
 * kept in the "SMS" record store by saveProgress and loadProgress, which must write and read the
 * fields in the same order. updateTip steps a key tutorial through lastKey, and paintTip draws the
 * matching hint.
 */
package com.velsalor.qq.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Listener;
import unnamed.SmsPurchaseView;

final class MenuScreen extends Canvas
  implements Listener, Runnable
{
  /**
   * Default logical screen size, used for layout instead of getWidth and getHeight in most places.
   */
  int screenWidth = 176;
  int screenHeight = 208;
  boolean started = false;
  static tenchi2 midlet;
  static Font textFont;
  static Font titleFont;
  static int tickCount = 0;
  static int repeatCounter;
  static int menuIndex;
  static String[] softKeyLabels = {"", ""};
  static int[] actionKeys = new int[7];
  static int[] keyCodes = new int[21];
  /**
   * gameVars[3] holds the current screen state; this class sets it to 1000 while the purchase view
   * is open, 1001 for the shop and 13 for the pause menu.
   */
  static int[] gameVars = new int[144];
  static int[] spriteX = new int[94];
  static int[] spriteHp = new int[94];
  static int[] spriteY = new int[94];
  static int[] spriteState = new int[94];
  static boolean[] spriteActive = new boolean[94];
  static int[] spriteFrame = new int[94];
  static int[] spriteDir = new int[94];
  static int[] spriteSpeed = new int[94];
  static int[] spriteTimer = new int[94];
  static int[] spriteTarget = new int[94];
  static int[] spriteAttack = new int[94];
  static boolean refreshScreen;
  static boolean continueGranted;
  static short[] iconIds = new short[7];
  static int drawPhase;
  static boolean titleMode = false;
  private Image[] keyImages;
  private int lastKey = -1;
  private int menuScroll = 0;
  private SmsPurchaseView controller = null;
  private boolean exitRequested = false;
  private boolean attackBoostBought = false;
  private int attackMultiplier = 1;
  private int difficulty = 1;
  private boolean hiddenWeaponBought = false;
  /**
   * Purchase dialog kind chosen by setMode; -1 until the first call, and no callback case matches
   * it.
   */
  private byte mode = -1;
  private int selectedIndex;
  /**
   * Screen state saved by setMode so that onFirst can return to it for modes 0 and 1.
   */
  private int savedState;

  public void paintSoftKeys(Graphics g)
  {
    // Negating the translation lets the strip be placed in screen coordinates whatever translate
    // is set; with font height 14, fh is 16 and the strip spans y 192 to 208 when untranslated.
    int offsetY = -g.getTranslateY();
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    Font f = g.getFont();
    int fh = f.getHeight() + 2;
    g.setClip(-g.getTranslateX(), offsetY + screenHeight - fh, 
      getWidth(), fh + 1);
    // In states 800 and 801 the strip is not filled, so the scene behind the labels stays visible.
    if ((gameVars[3] != 800) && (gameVars[3] != 801))
    {
      g.setColor(0);
      g.fillRect(-g.getTranslateX(), offsetY + screenHeight - fh, getWidth(), 
        fh + 1);
    }
    g.setColor(16777215);
    if (softKeyLabels[0] != null)
    {
      // Anchor 4|0x20 is LEFT|BOTTOM and 8|0x20 is RIGHT|BOTTOM, so the labels sit in the
      // bottom-left and bottom-right corners.
      g.drawString(softKeyLabels[0], 1 - g.getTranslateX(), offsetY + screenHeight - 1, 
        4 | 0x20);
    }
    if (softKeyLabels[1] != null)
    {
      g.drawString(softKeyLabels[1], screenWidth - 1 - g.getTranslateX(), offsetY + screenHeight - 
        1, 8 | 0x20);
    }
    // Restores the caller's clip, which the strip clip replaced.
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  public void drawTransformedImage(Graphics g, Image ta, 
    int tx, int ty, int sc, int sr, int trans, int x, 
    int y, int anchor)
  {
    int cl = g.getClipX();
    int ct = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int dtx = g.getTranslateX();
    int originalTw = sc;
    int originalTh = sr;
    int imgW = ta.getWidth();
    int imgH = ta.getHeight();
    int newAnchor;
    // Draws the sc×sr region at (tx,ty) of the image to (x,y); for trans 0 the whole image is
    // offset and clipped, e.g. tx=32, x=50 draws the image at x=18 so column 32 lands on x=50.
    if (trans == 0)
    {
      newAnchor = 0;
      tx = x - tx;
      ty = y - ty;
      g.clipRect(x, y, sc, sr);
      g.drawImage(ta, tx, ty, newAnchor);
    }
    else if (trans == 2)
    {
      newAnchor = 20;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      g.setClip(0, 45, 180, 180);
      g.clipRect(x, y, sc, sr);
      // With a horizontal flip (8192), source column tx must land at the right edge: for imgW 64,
      // tx 16, sc 16 the image starts at x-32 and columns 16..31 map to x+15..x.
      tx = x + tx + sc - imgW;
      ty = y - ty;
      dg.drawImage(ta, tx, ty, newAnchor, 8192);
    }
    else if (trans == 5)
    {
      newAnchor = 20;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // Rotations 270 and 90 swap the roles of width and height, so the offsets use sr/imgH on x
      // and sc/imgW on y; these branches draw without a clip.
      int drawX = x + ty + sr - imgH;
      int drawY = y - tx;
      dg.drawImage(ta, drawX, drawY, newAnchor, 270);
    }
    else if (trans == 7)
    {
      newAnchor = 20;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      int drawX = x - ty;
      int drawY = y + tx + sc - imgW;
      dg.drawImage(ta, drawX, drawY, newAnchor, 90);
    }
    else if (trans == 1)
    {
      newAnchor = 20;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      tx = x - tx;
      // A vertical flip (16384) mirrors rows, so row ty is placed at the bottom edge of the
      // sr-high clip.
      ty = y + ty + sr - imgH;
      g.clipRect(x, y, sc, sr);
      dg.drawImage(ta, tx, ty, newAnchor, 16384);
    }
    else
    {
      newAnchor = 0;
      // Any other value goes to drawRegion, which reads trans as a MIDP Sprite transform constant.
      g.drawRegion(ta, tx, ty, sc, sr, trans, x, y, 
        newAnchor);
    }
    g.setClip(cl, ct, cw, ch);
  }

  private void setMode(byte mode)
  {
    // remember the current screen so it can be restored after the purchase dialog
    savedState = gameVars[3];
    gameVars[3] = 1000;
    this.mode = mode;
    switch (mode)
    {
    case 0:
      controller.setTitleLines(activateTitles);
      controller.setBodyLines(activateTexts);
      controller.setSelection(0);
      controller.setFeeType(0);
      break;
    case 1:
      // Modes 1 to 4 only show their offer once attackBoostBought is set; otherwise the view shows
      // its unavailable message.
      if (attackBoostBought)
      {
        controller.setTitleLines(continueTitles);
        controller.setBodyLines(continueTexts);
        controller.setSelection(0);
        controller.setFeeType(1);
      }
      else
      {
        controller.showUnavailable();
      }
      break;
    case 2:
      if (attackBoostBought)
      {
        controller.setTitleLines(boostTitles);
        controller.setBodyLines(boostTexts);
        controller.setSelection(0);
        controller.setFeeType(2);
      }
      else
      {
        controller.showUnavailable();
      }
      break;
    case 3:
      if (attackBoostBought)
      {
        controller.setTitleLines(hpTitles);
        controller.setBodyLines(hpTexts);
        controller.setSelection(0);
        controller.setFeeType(2);
      }
      else
      {
        controller.showUnavailable();
      }
      break;
    case 4:
      if (attackBoostBought)
      {
        controller.setTitleLines(weaponTitles);
        controller.setBodyLines(weaponTexts);
        controller.setSelection(0);
        controller.setFeeType(3);
      }
      else
      {
        controller.showUnavailable();
      }
    }
  }

  /**
   * Shares onSecond's handling, so the second and third callbacks act the same.
   */
  public void onThird()
  {
    onSecond();
  }

  public void onSecond()
  {
    switch (mode)
    {
    case 0:
    case 1:
      // Modes 0 and 1 go to the menu screen; the shop purchases (2 to 4) go back to the shop state
      // 1001.
      enterMenuScreen();
      break;
    case 2:
    case 3:
    case 4:
      gameVars[3] = 1001;
    }
  }

  public void onFirst()
  {
    switch (mode)
    {
    case 0:
      attackBoostBought = true;
      gameVars[3] = savedState;
      nextStage();
      break;
    case 2:
      attackMultiplier = 2;
      difficulty = 2;
      // Doubles player HP together with the multiplier, e.g. 100 × 2 = 200.
      spriteHp[0] = (100 * difficulty);
      gameVars[3] = 1001;
      break;
    case 3:
      difficulty = 2;
      gameVars[3] = 1001;
      break;
    case 1:
      gameVars[3] = savedState;
      continueGranted = true;
      exitRequested = true;
      drawPhase = 0;
      refreshScreen = true;
      break;
    case 4:
      hiddenWeaponBought = true;
      gameVars[3] = 1001;
    }

    // Runs after every case, including a mode that matches none, so the flags on disk always
    // follow the in-memory ones.
    saveProgress();
  }

  private void saveProgress()
  {
    Object localObject = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore("SMS", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeBoolean(attackBoostBought);
      dos.writeInt(attackMultiplier);
      dos.writeInt(difficulty);
      dos.writeBoolean(hiddenWeaponBought);
      // Layout is boolean, int, int, boolean: 1+4+4+1 = 10 bytes.
      byte[] data = bos.toByteArray();
      // A new store gets its first record from addRecord; later saves overwrite record 1, which is
      // why loadProgress reads record 1 only.
      if (store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }

      bos.close();
      dos.close();
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void loadProgress()
  {
    Object localObject = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore("SMS", true);
      // An empty store means nothing was bought, so the purchase fields are reset to their
      // defaults.
      if (store.getNumRecords() == 0)
      {
        store.closeRecordStore();
        attackBoostBought = false;
        exitRequested = false;
        attackMultiplier = 1;
        difficulty = 1;
        hiddenWeaponBought = false;
      }
      else
      {
        byte[] data = store.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        attackBoostBought = dis.readBoolean();
        attackMultiplier = dis.readInt();
        difficulty = dis.readInt();
        hiddenWeaponBought = dis.readBoolean();

        bis.close();
        dis.close();
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void showConfirmMenu()
  {
    gameVars[3] = 1001;
    // Resets the shop cursor to the first row.
    selectedIndex = 0;
    setMessages("\u786e\u5b9a", "\u8fd4\u56de");
  }

  private void showPauseMenu()
  {
    gameVars[3] = 13;
    clearKeyState();
    refreshScreen = true;
    setMessages("\u6682\u505c", "\u5546\u57ce");
  }

  private void paintShop(Graphics g)
  {
    setupViewport();
    g.setFont(titleFont);
    titleMode = true;
    drawShadowText(g, "\u5546\u57ce", 
      2 + (19 - gameVars[13]) / 2);
    g.setFont(textFont);
    titleMode = false;
    if (attackMultiplier > 1)
    {
      // Rows are spaced by 4/3 of the font height, computed left to right; for height 15 that is
      // 60/3 = 20, so rows sit at y 56, 76, 96, 116.
      drawCenteredText(g, "攻击力、HP加倍(已开启)", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 0);
    }
    else
    {
      drawCenteredText(g, "\u653b\u51fb\u529b\u3001HP\u52a0\u500d", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 0);
    }
    if (hiddenWeaponBought)
    {
      drawCenteredText(g, "购买隐藏武器(已开启)", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 1);
      drawCenteredText(g, "在马下按0键使用绝招，", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 2);
      drawCenteredText(g, "即可得到隐藏武器。", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 3);
    }
    else
    {
      drawCenteredText(g, "\u8d2d\u4e70\u9690\u85cf\u6b66\u5668", 38, 
        56 + g.getFont().getHeight() * 4 / 3 * 1);
    }
    // The cursor icon uses the same row formula with selectedIndex, so it lines up with the chosen
    // item.
    drawImage2(g, iconIds[0], 16, 
      56 + g.getFont().getHeight() * 4 / 3 * selectedIndex);
  }

  private void handleShopInput()
  {
    if ((isActionHeld(actionKeys[0])) || 
      (isActionHeld(keyCodes[17])))
    {
      // Confirming opens the purchase dialog only for an item not yet bought: row 0 while
      // attackMultiplier is 1 or less, row 1 while hiddenWeaponBought is false.
      repeatCounter = 0;
      switch (selectedIndex)
      {
      case 0:
        if (attackMultiplier <= 1)
        {
          setMode((byte) 2);
        }
        break;
      case 1:
        if (hiddenWeaponBought)
          break;
        setMode((byte) 4);
      }

    }
    else if (isActionHeld(keyCodes[18]))
    {
      menuIndex = 0;
      showPauseMenu();
    }
    else if (isActionHeld(actionKeys[3]))
    {
      // The shop has two rows, so up and down wrap between 0 and 1.
      selectedIndex -= 1;
      if (selectedIndex < 0)
      {
        selectedIndex = 1;
      }
    }
    else if (isActionHeld(actionKeys[4]))
    {
      selectedIndex += 1;
      if (selectedIndex > 1)
      {
        selectedIndex = 0;
      }
    }
  }

  private void paintTip(Graphics g)
  {
    g.setColor(16776960);
    // Only tutorial steps 0 to 5 and 7 have a hint; every other value returns before anything is
    // drawn.
    switch (lastKey)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      g.drawString("马上对应按键发招", 88, 129, 
        17);
      break;
    case 4:
      g.drawString("对应按键下马", 88, 129, 
        17);
      break;
    case 7:
      g.drawString("抓住敌人时对应按键发招", 88, 
        129, 17);
      break;
    case 6:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    default:
      return;
    case 5:
      g.drawString("马下对应按键发招", 88, 129, 
        17);
    }

    // blink the key image
    if (menuScroll % 6 < 3)
      return;
    if (lastKey == 5)
    {
      // Steps 5 and 7 use images 4 and 5; steps 0 to 4 use the image at their own index, so steps
      // 4 and 5 share one picture.
      g.drawImage(keyImages[4], 
        88, 104, 3);
    }
    else if (lastKey == 7)
    {
      g.drawImage(keyImages[5], 
        88, 104, 3);
    }
    else
    {
      g.drawImage(keyImages[lastKey], 
        88, 104, 3);
    }
  }

  private void updateTip()
  {
    // Each step waits for a one-bit key mask built from its keyCodes entry and then moves lastKey
    // on by one; the chain runs 0 to 6, with a separate step from 7 to 8.
    switch (lastKey)
    {
    case 0:
      if (isActionHeld(1 << keyCodes[6]))
      {
        lastKey = 1;
      }
      break;
    case 1:
      if (isActionHeld(1 << keyCodes[8]))
      {
        lastKey = 2;
      }
      break;
    case 2:
      if (isActionHeld(1 << keyCodes[14]))
      {
        lastKey = 3;
      }
      break;
    case 3:
      if (isActionHeld(1 << keyCodes[15]))
      {
        lastKey = 4;
      }
      break;
    case 4:
      if (isActionHeld(1 << keyCodes[12]))
      {
        lastKey = 5;
      }
      break;
    case 5:
      if (isActionHeld(1 << keyCodes[12]))
      {
        lastKey = 6;
      }
      break;
    case 7:
      if (isActionHeld(1 << keyCodes[16]))
      {
        lastKey = 8;
      }
      break;
    case 6:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    default:
      return;
    }

    // Counts only while a tutorial step is active and wraps to 0 past 1200, keeping the blink
    // counter bounded.
    menuScroll += 1;
    if (menuScroll > 1200)
      menuScroll = 0;
  }
}
