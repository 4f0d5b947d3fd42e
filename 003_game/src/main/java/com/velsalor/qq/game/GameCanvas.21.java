package com.velsalor.qq.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Dispatcher;
import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable {
	boolean running = false;
    private int lastDirection = -1;

    private int promptScroll = 0;
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);
    static tenchi2 engine;
    private Dispatcher audioPlayer = null;
    private boolean exitRequested = false;
    private boolean hasSaveData = false;
    private int attackMultiplier = 1;
    private int bonusLevel2 = 1;
    private boolean hiddenWeaponUnlocked = false;
	
	static Graphics graphics = null;
	private byte paymentChannel = -1;
	static Font smallFont;
	static Font largeFont;
	private Image[] buttonImages;
	
	private int cursorIndex;
    private int retryCount;
    static int counter;
    static int cursorIndex2;
    static int frameCounter2;
    static String[] softLabels = {"", ""};
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    static int[] state = new int[144];
    static int[] spriteTypes = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] spriteStates = new int[94];
    static int[] spriteFrames = new int[94];
    static int[] spriteTimers = new int[94];
    static int[] spriteDirections = new int[94];
    static int[] spriteSpeeds = new int[94];
    static int[] spriteTargets = new int[94];
    static int[] spriteDelays = new int[94];
    static short[] sourceRect = new short[4];
    static short[] targetRect = new short[4];
    static boolean active2;
    static boolean battleActive2;
    static short[] iconIds = new short[7];
    static int battleTick;
    static boolean titleMode = false;

    public void drawSoftKeys(Graphics g)
    {
        int offX = -g.getTranslateY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int boxH = g.getFont().getHeight() + 2;

        //компенсируем смещение текущих координат
        g.setClip(-g.getTranslateX(),
                offX + getHeight() - boxH,
                getWidth(),
                boxH + 1);

        //заливка подложки черным цветом
        g.setColor(0x000000);
        g.fillRect(- g.getTranslateX(),
                offX + getHeight() - boxH,
                getWidth(),
                boxH + 1);
        g.setColor(0xFFFFFF);
        //отрисовка
        g.drawString(softLabels[0], 1 - g.getTranslateX(), offX + getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(softLabels[1], getWidth() - 1 - g.getTranslateX(), offX + getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        //востанавливаем текущие значения
        g.setClip(clipX, clipY, clipW, clipH);
    }

	public void onBack() {
		handleBack();
	}

	public void handleBack() {
		switch (paymentChannel) {
            case 0:
            case 1:
                showMainMenu();
                break;
            case 2:
            case 3:
            case 4:
                state[3] = 1001;
                break;
        }
	}

	
	private void setShopState(byte channel) {
        retryCount = state[3];
        state[3] = 1000;
        paymentChannel = channel;
        switch (paymentChannel) {
			case 0:
				audioPlayer.setOfferLines(fullPackOfferLines);
				audioPlayer.setReceiptLines(fullPackReceiptLines);
				audioPlayer.setSelection(0);
				audioPlayer.setChargeType(0);
				return;
            case 1:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(smallOfferLines);
                    audioPlayer.setReceiptLines(characterRecoverReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(1);
                    return;
                }
                audioPlayer.clear();
                return;
			case 2:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(attackBoostOfferLines);
                    audioPlayer.setReceiptLines(attackBoostReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(2);
                    return;
				}
                audioPlayer.clear();
                return;
			case 3:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(hpBoostOfferLines);
                    audioPlayer.setReceiptLines(hpBoostReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(2);
                    return;
				}
                audioPlayer.clear();
                return;
			case 4:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(hiddenWeaponOfferLines);
                    audioPlayer.setReceiptLines(hiddenWeaponReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(3);
                    return;
				}
                audioPlayer.clear();
				return;
			default:
				return;
		}
	}

    public void applyShopChoice() {
        switch (paymentChannel) {
            case 0:
                hasSaveData = true;
                state[3] = retryCount;
                restartLevel();
                break;
            case 1:
                battleActive2 = true;
                battleTick = 0;
                active2 = true;
                state[3] = retryCount;
                exitRequested = true;
                break;
            case 2:
                attackMultiplier = 2;
                bonusLevel2 = 2;
                spriteEnergy[0] = 100 * bonusLevel2;
                state[3] = 1001;
                break;
            case 3:
                bonusLevel2 = 2;
                state[3] = 1001;
                break;
            case 4:
                hiddenWeaponUnlocked = true;
                state[3] = 1001;
                break;
            default:
                break;
        }
        saveSettings();
    }
    private void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(hasSaveData);
            dataOut.writeInt(attackMultiplier);
            dataOut.writeInt(bonusLevel2);
            dataOut.writeBoolean(hiddenWeaponUnlocked);
            byte[] data = byteOut.toByteArray();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            byteOut.close();
            dataOut.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void loadSettings()
    {
		RecordStore rs = null;
        try
        {
			rs = RecordStore.openRecordStore("SMS", true);
			if(rs.getNumRecords() == 0)
			{
				rs.closeRecordStore();
                hasSaveData = false;
                exitRequested = false;
                attackMultiplier = 1;
                bonusLevel2 = 1;
                hiddenWeaponUnlocked = false;
                return;
			}
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
            hasSaveData = dis.readBoolean();
            attackMultiplier = dis.readInt();
            bonusLevel2 = dis.readInt();
            hiddenWeaponUnlocked = dis.readBoolean();
            bais.close();
            dis.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	private void showConfirmDialog()
    {
        state[ 3] = 1001;
		cursorIndex = 0;
		setMessages("确定","返回");
	}
	
	private void openPauseMenu()
    {
        state[ 3] = 13;
		clearKeys();
		active2 = true;
		setMessages("暂停","商城");
	}
	
	private void drawShop(Graphics g)
    {
		clipToScreen();
		g.setFont(largeFont);
		titleMode = true;
		drawLabel(g, "商城", 2 + (19 - state[13])/2);
		g.setFont(smallFont);
		titleMode = false;
		if(attackMultiplier > 1)
			drawLeftText(g ,"攻击力、HP加倍(已开启)", 38, 56 + g.getFont().getHeight() * 1/1 * 0);
		else
			drawLeftText(g, "攻击力、HP加倍", 38, 56 + g.getFont().getHeight() * 1/1 * 0);
		if(hiddenWeaponUnlocked)
        {
			drawLeftText(g, "购买隐藏武器(已开启)", 38, 56 + g.getFont().getHeight() * 1/1 * 1);
			drawLeftText(g, "在马下按0键使用绝招，", 38, 56 + g.getFont().getHeight() * 1/1 * 2);
			drawLeftText(g, "即可得到隐藏武器。", 38, 56 + g.getFont().getHeight() * 1/1 * 3);
        }
        else
        {
			drawLeftText(g, "购买隐藏武器", 38, 56 + g.getFont().getHeight() * 1/1 * 1);
		}
		drawImage(g, iconIds[0], 16, 56 + g.getFont().getHeight() * 1/1 * cursorIndex);
	}
	
	private void handleShopInput()
    {
		if(isKeyHeld(keyMasks[0]) || isKeyHeld(keyCodes[17]))
		{
				counter = 0;
				switch(cursorIndex)
				{
				case 0:
						if(attackMultiplier <= 1)  setShopState((byte)2);
						break;
				case 1:
						if(!hiddenWeaponUnlocked)
                            setShopState((byte) 4);
						break;
				}
		}
		else if(isKeyHeld(keyCodes[18]))
		{
				cursorIndex2 = 0;
				openPauseMenu();
		} else if(isKeyHeld(keyMasks[3]))
		{
				cursorIndex--;
				if(cursorIndex < 0) cursorIndex = 1;
		} else if(isKeyHeld(keyMasks[4]))
		{
				cursorIndex++;
				if(cursorIndex > 1) cursorIndex = 0;
		}
	}
	
///////////////////////hint//////////////////////////////////////////
	private void drawTutorialHint(Graphics g)
    {
		g.setColor(0xFFFF00);
		switch(lastDirection) {
			case 0:
			case 1:
			case 2:
			case 3:
				g.drawString("马上对应按键发招", 120, 185, 17);
				break;
			case 4:
				g.drawString("对应按键下马", 120, 185, 17);
				break;
			case 5:
				g.drawString("马下对应按键发招", 120, 185, 17);
				break;
			case 7:
				g.drawString("抓住敌人时对应按键发招", 120, 185, 17);
				break;
				case 6:
				default:
					return;
			}
		if(promptScroll % 6 < 3) return;
		
		if(lastDirection == 5)
			g.drawImage(buttonImages[4], 120, 160, 3);
		else if(lastDirection == 7)
			g.drawImage(buttonImages[5], 120, 160, 3);
		else
			g.drawImage(buttonImages[lastDirection], 120, 160, 3);
	}
	
	private void updateTutorial()
    {
		switch(lastDirection)
		{
			case 0:
				if(isKeyHeld(1<<keyCodes[6]))		lastDirection = 1;
				break;
			case 1:
				if(isKeyHeld(1<<keyCodes[8]))			lastDirection = 2;
				break;
			case 2:
				if(isKeyHeld(1<<keyCodes[14]))		lastDirection = 3;
				break;
			case 3:
				if(isKeyHeld(1<<keyCodes[15]))		lastDirection = 4;
				break;
			case 4:
				if(isKeyHeld(1<<keyCodes[12]))		lastDirection = 5;
				break;
			case 5:
				if(isKeyHeld(1<<keyCodes[12]))		lastDirection = 6;
				break;
			case 7:
				if(isKeyHeld(1<<keyCodes[16]))		lastDirection = 8;
				break;
			case 6:
			default:
				return;
		}
		promptScroll++;
		if(promptScroll > 1200)			promptScroll = 0;
	}
///////////////////////////////////////////////////////////////
}
