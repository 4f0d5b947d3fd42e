package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable
{
	boolean running = false;
	public SpriteSet renderer = new SpriteSet(6, soundFileNames);

	static tenchi2 engine;
	static Font fonty;
	static int counter = 0;
	static int unSure;
	static int tcol;
	static String[] roadType = {"", ""};
	static int[] controlFlags = new int[8];
	static int[] keyMasks = new int[7];
	static int[] controlMasks = new int[21];
	// shared game state slots
	static int[] pausi = new int[144];
	static int globalState;
	static boolean holdFlag;
	// held direction keys: 0 left, 1 up, 2 right, 3 down
	static boolean[] firstAction = new boolean[20];
	static int[] frameIds = new int[94];
	static int[] actions = new int[94];
	static int[] animTimers = new int[94];
	static int[] animFrames = new int[94];
	static boolean[] triggered = new boolean[94];
	static boolean[] extraFlags = new boolean[94];
	static int[] spriteParams = new int[94];
	static int[] contactFlags = new int[94];
	static boolean[] facingRight = new boolean[94];
	static int[] motionTimer = new int[94];
	static int[] variant = new int[94];
	static int[] spriteStatus = new int[94];
	static int[] spriteLayer = new int[94];
	static boolean gameFlag;
	static int[] spriteTypes = new int[94];
	static int[] posX = new int[94];
	static int[] posY = new int[94];
	static int[] verticalVelocity = new int[94];
	static int[] baseX = new int[94];
	static int[] speedX = new int[94];
	static int[] speedY = new int[94];
	static int[] jumpPower = new int[94];
	static int[] baseY = new int[94];
	static int[] stateTimer = new int[94];
	static int[] hitCooldown = new int[94];
	static int[] hitPoints = new int[94];
	static int[] statusTimer = new int[94];
	static int[] lifetime = new int[94];
	static int[] attackType = new int[94];
	static boolean[] dismounted = new boolean[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteStates = new int[94];
	static int[] projectileKind = new int[94];
	static int[] pendingState = new int[94];
	static int[] attackDamage = new int[94];
	static int[] hitLevel = new int[94];
	static int[] statusEffect = new int[94];
	static int[] impactPower = new int[94];
	static int[] weaponActive = new int[94];
	static boolean rightLatched;
	static int[] playerStats = new int[17];
	static boolean bonusMode;
	static short[] collisionData;
	static short[] weaponImpact;
	static short[] attackReach;
	private boolean hiddenWeaponUnlocked = false;

	public void startRide(int i, int j)
	{
		speedX[i] = facingRight[i] ? 8 : -8;
		setSpriteAnim(i, 100 + j);
		spriteStates[i] = 51;
		playEffect(29);
	}

	public void moveSpriteHit(int i, int var1, int j, int k)
	{
		moveIfClear(i, speedX[i], 0, collisionData);
		if(animTimers[i] < 0)
		{
			spriteStates[i] = 0;
			setSpriteAnim(i, 93 + var1);
		} else
		if((contactFlags[i] & 1) != 0)
		{
			// >>= rounds toward negative infinity, so a leftward speed of -5 becomes -3 while 5
			// becomes 2.
			speedX[i] >>= 1;
			pausi[50] = k;
			if(spriteTypes[i] != 11)
			{
				pausi[52] = 8;
			}
			else
			{
				pausi[52] = 12;
			}
			pausi[53] = impactPower[i];
			tryPunch(i);
		}
	}

	public void tickStun(int i)
	{
		// Only positive timers count down, and the effect is cleared on the tick the timer reaches
		// 0.
		if(statusTimer[i] > 0)
		{
			statusTimer[i]--;
			if(statusTimer[i] == 0)
			{
				statusEffect[i] = 0;
			}
		}
	}

	public void resetPlayer()
	{
		pausi[25] = 0;
		motionTimer[0] = 0;
		verticalVelocity[0] = 0;

		// Bit 0 of pausi[65] picks the idle action; the dismount paths clear it.
		if((pausi[65] & 1) == 0)
			setPlayerAction(0);
		else
			setPlayerAction(32);
	}

	public void removeSprite(int i)
	{
		// collectItem must read the type before the slot is emptied.
		collectItem(spriteTypes[i]);
		releaseSprite(i);
		spriteTypes[i] = 0;
		playEffect(21);
	}

	public void applyPendingReset()
	{
		if(hiddenWeaponUnlocked)
		{
			collectItem(49);
			playEffect(21);
		}
	}

	// checks the player's current attack against every active sprite
	public void updateEnemies()
	{
		if(pausi[25] > 1 && pausi[25] < 4)
		{
			// Slot 0 is the player; only slots 1 to 64 can be struck, although the arrays hold 94.
			for(int i = 1; i < 65; i++)
			{
				if(spriteTypes[i] != 0 && hitCooldown[i] == 0 && (spriteFlags[i] & 1) != 0)
				{
					int dx = posX[i] - posX[0];
					int dy = posY[i] - posY[0];
					// dx is flipped when the player faces left, so positive dx means "in front".
					// Action 13 inverts that and measures the reach behind the player instead.
					if(((facingRight[0] ? 0 : 1) ^ (actions[0] == 13 ? 1 : 0)) != 0)
						dx = -dx;
					// With a weapon (pausi[63] != 0) dx is halved here, and the special-sprite
					// check below doubles it back, dropping the low bit: dx 51 -> 25 -> 50.
					if(pausi[63] != 0)
						dx >>= 1;
					if(spriteTypes[i] == 30 && triggered[i] && spriteStates[i] != 8)
					{
						int l;
						if(pausi[63] == 0)
						{
							l = dx - (attackReach[pausi[20]] + 16);
						} else
						{
							l = (dx << 1) - (attackReach[pausi[20]] + 40);
						}
						if(weaponActive[0] != 0 && hitCooldown[i] == 0 && inRange(l, dy, 24, 64, true))
						{
							spawnSparkAt(posX[i] - dy - 10, posY[0] - 40 + randomRange(11) - 5);
							hitCooldown[i] = 4;
							hitPoints[i]--;
							if(hitPoints[i] <= 0)
							{
								killSprite(i);
							} else
							{
								flashHit();
							}
						}
					} else
					if(24 <= spriteTypes[i] && spriteTypes[i] < 32)
					{
						// Types 24 to 31 are hit only in front, within weapon reach plus 16,
						// within 16 pixels vertically, and with x between -24 and 264.
						if(weaponActive[0] != 0 && dx > 0 && dx < attackReach[pausi[20]] + 16 && posX[i] > -24 && posX[i] < 264 && -16 < dy && dy < 16)
						{
							// A sprite in state 2 is sent to state 9 for 5 ticks instead of dying.
							// States 8 and 9 ignore further hits.
							if(spriteStates[i] == 2)
							{
								spriteStates[i] = 9;
								stateTimer[i] = 5;
								triggered[i] = true;
							} else
							if(spriteStates[i] != 8 && spriteStates[i] != 9)
							{
								killSprite(i);
							}
						}
					} else
					if(hitCooldown[i] == 0 && -16 < dy && dy < 16 && collidesHitbox(0, i))
					{
						pausi[75] = 5;
						attackType[i] = 0;
						facingRight[i] = posX[0] > posX[i];
						if(pausi[63] != 0)
						{
							impactPower[0] = weaponImpact[pausi[63]];
						}
						if(pausi[63] == 4)
						{
							hitLevel[0] = 3;
						} else if(pausi[63] == 6 && actions[0] == 3)
						{
							if(pausi[64] == 49)
								impactPower[0] = 55;
							else
								impactPower[0] = 30;
						}
						else
							if(pausi[63] != 0)
								hitLevel[0] = 2;
						hitMonster(i, pausi[63] == 3 || pausi[63] == 6, attackDamage[0], true);
						flashHit();
						selectTarget(i);
						// Bit 0x800 is cleared on every hit and set again only by weapon 5's
						// knockback, so it reflects the latest hit alone.
						spriteFlags[i] &= ~0x800;

						// Knockback applies only for weapons 1, 4, 5 and 7, and only to a sprite
						// that is still alive and not in state 1. Otherwise weapon 6 leaves a
						// shadow.
						if(pausi[63] != 5 && pausi[63] != 1 && pausi[63] != 7 && pausi[63] != 4 || spriteStates[i] == 1 || hitPoints[i] <= 0)
						{
							if(pausi[63] == 6)
							{
								spawnShadow(i);
							}
						} else
						{
							// knock the sprite back
							setSpriteAnim(i, 114 + (spriteTypes[i] - 2) * 24);
							moveIfClear(i, posX[0] > posX[i] ? -8 : 8, 0, collisionData);
							spriteStates[i] = 32;
							// Weapon 4 re-arms after 1 tick, so it can hit far more often than the
							// 4-tick default.
							hitCooldown[i] = pausi[63] != 4 ? 4 : 1;
							if(pausi[63] == 5)
							{
								spriteFlags[i] |= 0x800;
							}
							stateTimer[i] = 0;
						}
						if(spriteTypes[i] >= 9 && hitPoints[i] <= 0 && pausi[63] != 0 && actions[0] == 3)
						{
							bonusMode = true;
						}
					}
				} else
				{
					// Slots that fail the check above, including empty ones and those still in hit
					// cooldown, get updateChaser instead.
					updateChaser(i, 16);
				}
			}

			return;
		}
	}

	public void advanceSpriteState(int i, int k)
	{
		speedY[i] = 0;
		int i1;
		if(spriteTypes[i] == 6)
		{
			// Launch strength depends on type: 6 uses 4352, 10 and 12 use 3840, and all others use
			// 3328.
			jumpPower[i] = 4352;
			i1 = 4;
		} else
		if(spriteTypes[i] == 7)
		{
			jumpPower[i] = 3328;
			i1 = 5;
		} else
		if(spriteTypes[i] != 10 && spriteTypes[i] != 12)
		{
			jumpPower[i] = 3328;
			i1 = 3;
		} else
		{
			jumpPower[i] = 3840;
			i1 = 3;
		}

		if(spriteStates[i] == 19)
		{
			speedX[i] = 0;
			spriteStates[i] = 13;
		} else
		if(spriteStates[i] == 20)
		{
			speedX[i] = 0;
			spriteStates[i] = 21;
		} else
		if(spriteStates[i] == 27)
		{
			speedX[i] = 0;
			spriteStates[i] = 15;
		} else
			speedX[i] = facingRight[i] ? i1 : -i1;
		setSpriteAnim(i, (spriteStates[i] == 15 ? 99 : 111) + k);
		if(spriteStates[i] == 15)
		{
			if(spriteTypes[i] == 13 && randomRange(100) < 50)
				speedX[i] <<= 2;
			else
				if(spriteTypes[i] == 10)
					speedY[i] = (posY[0] - posY[i]) / 10;
				else
					if(spriteTypes[i] == 12)
						speedY[i] = posY[0] - posY[i] >> 3;
		}

		// The stored state always ends one past the chosen one: 19 -> 13 -> 14, 20 -> 21 -> 22, 27
		// -> 15 -> 16, and any other state s becomes s + 1.
		spriteStates[i]++;
	}

	public void startHurt(int i, int k)
	{
		stateTimer[i] = 10;
		speedX[i] = facingRight[i] ? 8 : -8;
		setSpriteAnim(i, k);
		spriteStates[i] = 26;
	}

	public void updatePlayerState(int i)
	{
		int newState;

		// The loop runs the whole state machine again whenever a pass starts an action (newState =
		// 1), so the new state gets its first update in the same tick. Each pass resets newState
		// to 0. A break leaves the loop without calling movePlayer but still runs
		// updateAllSprites.
		do
		{
			int l = 0;
			int j = 0;
			newState = 0;
			if(pausi[25] < 2)
			{
				if(pausi[75] <= 0)
					pausi[20] = 0;

				if(wasKeyTapped())
				{
					// A tap together with the direction the player faces starts a dash at 12. Any
					// other tap starts the turn in state 13.
					if((controlFlags[5] & keyMasks[6]) != 0 && facingRight[0] || (controlFlags[5] & keyMasks[5]) != 0 && !facingRight[0])
					{
						// dash forward
						if(facingRight[0])
							speedX[0] = 12;
						else
							speedX[0] = -12;
						pausi[25] = 8;
						pausi[20] = 7;
						setPlayerAction(34);
						pausi[81] = 72;
						pausi[82] = 8;
					} else
					{
						int pending = 0;
						int pendingAlt = 0;
						pausi[25] = 13;
						// pausi[90] at 31 makes the turn in state 13 finish into move 38 rather
						// than back to idle.
						pausi[90] = 31;
						setSpriteAnim(pausi[91], 425);
					}
					int handled = 1;
					break;
				}
				if(firstAction[1])
				{
					j = -3;
				} else
				if(firstAction[3])
				{
					j = 3;
				}
				// Right wins over left when both are held. Vertical moves 3 pixels per pass.
				if(firstAction[2])
					l = 3;
				else
				{
					rightLatched = false;
					if(firstAction[0])
						l = -3;
				}
				if(isKeyTapped(keyMasks[0]))
				{
					pausi[81] = 72;
					pausi[82] = 8;
					if(isKeyTapped(keyMasks[3]))
					{
						if(playerStats[6] == 3)
						{
							attackType[0] = 12;
							setPlayerAction(12);
							setSpriteAnim(pausi[91], 426);
							spriteStates[pausi[91]] = 4;
							pausi[25] = 17;
							pausi[101] = 0;
						}
						else
						{
							pausi[20] = 12;
							pausi[25] = 2;
							attackType[0] = 40;
							setPlayerAction(40);
							setSpriteAnim(pausi[91], 426);
							spriteStates[pausi[91]] = 4;
							// The object appears 80 pixels ahead of the player and faces back
							// toward them.
							int spawned = spawnObject(75, 65, 24, 411, posX[0] + (facingRight[0] ? 80 : -80), posY[0], 0);
							verticalVelocity[spawned] = 1024;
							facingRight[spawned] = !facingRight[0];
							variant[spawned] = 1;
							impactPower[0] = 10;
							playEffect(14);
						}
						j = 0;
					} else
					if(isKeyTapped(keyMasks[4]))
					{
						if(playerStats[6] == 3)
						{
							attackType[0] = 12;
							setPlayerAction(12);
							setSpriteAnim(pausi[91], 426);
							spriteStates[pausi[91]] = 4;
							pausi[25] = 16;
							pausi[101] = 1;
						} else
						{
							pausi[20] = 12;
							pausi[25] = 2;
							attackType[0] = 40;
							setPlayerAction(40);
							setSpriteAnim(pausi[91], 426);
							spriteStates[pausi[91]] = 4;
							int spawned = spawnObject(75, 65, 24, 411, posX[0] + (facingRight[0] ? 80 : -80), posY[0], 0);
							facingRight[spawned] = !facingRight[0];
							verticalVelocity[spawned] = 1024;
							impactPower[0] = 8;
							playEffect(14);
						}
						j = 0;
					} else
					if(l != 0 && (!facingRight[pausi[91]] || l >= 0) && (facingRight[pausi[91]] || l <= 0))
					{
						pausi[90] = 0;
						setPlayerAction(13);
						if(playerStats[6] != 3)
						{
							pausi[20] = 13;
							pausi[25] = 2;
							playEffect(14);
							pendingState[0] = 19;
						} else
						{
							pausi[25] = 18;
						}
						l = 0;
					} else
					{
						startPlayerMove(9);
					}
					newState = 1;
				} else
				if(isKeyTapped(keyMasks[1]))
				{
					if(isKeyTapped(keyMasks[4]))
					{
						// get off the mount
						pausi[65] &= ~1;
						dismounted[0] = true;
						spriteFlags[pausi[91]] &= ~0x20;
						spriteStates[pausi[91]] = 1;
						setPlayerAction(0);
						setSpriteAnim(pausi[91], 423);
						pausi[25] = 0;
						pausi[97] = 16;
						stateTimer[0] = 0;
						break;
					}
					if(playerStats[6] != 3)
					{
						pausi[81] = 72;
						pausi[82] = 8;
						pausi[20] = 12;
						attackType[0] = 12;
						setPlayerAction(12);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						pausi[25] = 2;
						playEffect(14);
						pendingState[0] = 19;
					} else
					{
						attackType[0] = 12;
						setPlayerAction(12);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						pausi[25] = 15;
					}
					newState = 1;
				} else
				if(isKeyHeld(keyMasks[2]) && hitPoints[0] > 6)
				{
					setPlayerAction(33);
					pausi[25] = 33;
					if((playerStats[6] != 0 && playerStats[6] != 1 || animFrames[0] > 4) && canCastSpell(2))
						stateTimer[0] = -128;
					else
						stateTimer[0] = 0;
					prepareCast(0);
					pausi[142] = 12;
					spendMana(2);
					pendingState[0] = 19;
					newState = 1;
				} else if(actions[0] != 32)
				{
					setPlayerAction(32);
				}
				if(!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5]))
				{
					pausi[90] = 0;
				} else
				if(facingRight[pausi[91]] && l < 0 || !facingRight[pausi[91]] && l > 0)
				{
					// Pushing against the mount's facing doubles the step: -3 becomes -6.
					l <<= 1;
					pausi[90] = 0;
				} else
				if(l != 0)
				{
					pausi[90] = 16;
					if(pausi[90] > 15)
					{
						l = 0;
						j = 0;
						setSpriteAnim(pausi[91], 425);
						pausi[25] = 13;
					}
				}
				// These held-key checks are not chained to the tapped-key checks above, so both
				// can start an action in the same pass.
				if(isKeyHeld(1 << controlMasks[12]))
				{
					pausi[65] &= ~1;
					dismounted[0] = true;
					spriteFlags[pausi[91]] &= ~0x20;
					spriteStates[pausi[91]] = 1;
					setPlayerAction(0);
					setSpriteAnim(pausi[91], 423);
					pausi[25] = 0;
					pausi[97] = 16;
					stateTimer[0] = 0;
					break;
				}
				if(isKeyHeld(1 << controlMasks[14]))
				{
					pausi[81] = 72;
					pausi[82] = 8;
					if(playerStats[6] == 3)
					{
						attackType[0] = 12;
						setPlayerAction(12);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						pausi[25] = 16;
						pausi[101] = 1;
					} else
					{
						pausi[20] = 12;
						pausi[25] = 2;
						attackType[0] = 40;
						setPlayerAction(40);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						int spawned = spawnObject(75, 65, 24, 411, posX[0] + (facingRight[0] ? 80 : -80), posY[0], 0);
						facingRight[spawned] = !facingRight[0];
						verticalVelocity[spawned] = 1024;
						impactPower[0] = 8;
						playEffect(14);
					}
					j = 0;
					newState = 1;
				} else
				if(isKeyHeld(1 << controlMasks[15]))
				{
					pausi[81] = 72;
					pausi[82] = 8;
					if(playerStats[6] == 3)
					{
						attackType[0] = 12;
						setPlayerAction(12);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						pausi[25] = 17;
						pausi[101] = 0;
					} else
					{
						pausi[20] = 12;
						pausi[25] = 2;
						attackType[0] = 40;
						setPlayerAction(40);
						setSpriteAnim(pausi[91], 426);
						spriteStates[pausi[91]] = 4;
						int spawned = spawnObject(75, 65, 24, 411, posX[0] + (facingRight[0] ? 80 : -80), posY[0], 0);
						verticalVelocity[spawned] = 1024;
						facingRight[spawned] = !facingRight[0];
						variant[spawned] = 1;
						impactPower[0] = 10;
						playEffect(14);
					}
					j = 0;
					newState = 1;
				} else
				if(isKeyHeld(1 << controlMasks[6]))
				{
					if(facingRight[0])
						speedX[0] = 12;
					else
						speedX[0] = -12;
					pausi[25] = 8;
					pausi[20] = 7;
					setPlayerAction(34);
					pausi[81] = 72;
					pausi[82] = 8;
					// l takes the full dash speed before it is cut to 6, so this pass still moves
					// 12 pixels.
					l = speedX[0];
					j = speedY[0];
					setPlayerAction(36);
					pausi[82] = 8;
					speedX[0] = speedX[0] > 0 ? 6 : -6;
				} else
				if(isKeyHeld(1 << controlMasks[8]))
				{
					if(facingRight[0])
						speedX[0] = 12;
					else
						speedX[0] = -12;
					pausi[25] = 8;
					pausi[20] = 7;
					setPlayerAction(34);
					pausi[81] = 72;
					pausi[82] = 8;
					l = speedX[0];
					j = speedY[0];
					setPlayerAction(35);
					pausi[82] = 16;
					speedX[0] = speedX[0] > 0 ? 6 : -6;
				}
			} else
			if(pausi[25] <= 3)
			{
				// Three attack taps during action 9 turn the combo into the finisher, action 11.
				if(isKeyTapped(keyMasks[0]) && actions[0] == 9)
				{
					pausi[99]++;
					if(pausi[99] >= 3)
					{
						pausi[20] = 11;
						pausi[75] = 0;
						setPlayerAction(11);
						pausi[25] = 2;
						pausi[19] = 12;
						playEffect(14);
						pendingState[0] = 19;
					}
				}
				pausi[75] = 0;
				if(animTimers[0] < 0)
				{
					if(pausi[25] == 2)
					{
						pausi[25] = 0;
						setPlayerAction(32);
					} else
					{
						// pausi[20] takes pausi[21], and that same value becomes the player
						// action.
						setPlayerAction(pausi[20] = pausi[21]);
						pausi[25] = 2;
						pausi[19] = 7;
						playEffect(14);
					}
				}
				if(pausi[25] == 2)
				{
					updateAttack();
				}
				updateEnemies();
			} else
			if(pausi[25] == 14)
			{
				if(isKeyTapped(keyMasks[0]) && actions[0] == 31)
				{
					pausi[99]++;
					if(pausi[99] >= 5)
					{
						setPlayerAction(30);
						pausi[100] = 0;
					}
				}
				if(animTimers[0] < 0)
				{
					pausi[25] = 0;
					setPlayerAction(32);
				} else
				if((animFrames[0] == 2 || animFrames[0] == 6 || animFrames[0] == 10) && animTimers[0] == 0)
				{
					playEffect(15);
					spawnShotProjectile(false, actions[0] == 30 ? 500 : 450);
				}
			} else
			if(pausi[25] != 15 && pausi[25] != 16 && pausi[25] != 17)
			{
				if(pausi[25] == 18)
				{
					if(animTimers[0] < 0)
					{
						pausi[25] = 0;
						setPlayerAction(32);
					} else
						if(frameIds[0] == 20 && animTimers[0] == 0)
						{
							playEffect(15);
							spawnShotProjectile(true, 450);
							pausi[100] = 0;
						}
				} else
				if(pausi[25] == 13)
				{
					// Facing flips exactly once, on the first tick of mount frame 2065.
					if(frameIds[pausi[91]] == 2065 && animTimers[pausi[91]] == 0)
					{
						facingRight[0] = !facingRight[0];
					} else
					if(animTimers[pausi[91]] < 0)
					{
						if(pausi[90] >= 31)
						{
							startPlayerMove(38);
							pausi[90] = 0;
						} else
						{
							pausi[25] = 0;
						}
					}
				} else if(pausi[25] == 8)
				{
					if(animTimers[0] < 0)
					{
						pausi[25] = 0;
						pausi[20] = 0;
						setPlayerAction(32);
					}
					else
					{
						l = speedX[0];
						j = speedY[0];
						if(actions[0] == 34)
						{
							if(isKeyTapped(keyMasks[1]))
							{
								setPlayerAction(35);
								pausi[82] = 16;
								speedX[0] = speedX[0] > 0 ? 6 : -6;
							} else
							if(isKeyTapped(keyMasks[0]))
							{
								setPlayerAction(36);
								pausi[82] = 8;
								speedX[0] = speedX[0] > 0 ? 6 : -6;
							}
						}
					}
				} else
				if(pausi[25] == 33)
				{
					// While a spell can be cast, the timer is held at -128 and then counts up each
					// tick.
					if((playerStats[6] != 0 && playerStats[6] != 1 || animFrames[0] > 4) && canCastSpell(2))
					{
						stateTimer[0] = -128;
						playEffect(19);
					}
					stateTimer[0]++;
					if(animTimers[0] < 0)
					{
						pausi[25] = 0;
						setPlayerAction(32);
						pausi[65] &= ~2;
					}
				} else
				if(pausi[25] == 11)
				{
					stateTimer[0]++;
					if(animTimers[0] < 0)
					{
						pausi[25] = 0;
						setPlayerAction(32);
					}
				}
			} else
			if(animTimers[0] < 0)
			{
				pausi[25] = 0;
				setPlayerAction(32);
			} else
			if(animFrames[0] == 4 && animTimers[0] == 0)
			{
				// release the projectile on the throwing frame
				int animId;
				if(pausi[25] == 15)
					animId = 416;
				else
					animId = 419;
				playEffect(15);
				int spriteObj = spawnObject(69, 65, 24, animId, posX[0] + (facingRight[0] ? 40 : -40), posY[0], 0);
				speedX[spriteObj] = facingRight[0] ? 15 : -15;
				jumpPower[spriteObj] = 1536;
				verticalVelocity[spriteObj] = -16896;
				lifetime[spriteObj] = pausi[25] == 15 ? 500 : 600;
				variant[spriteObj] = pausi[101];
				if(pausi[25] == 15)
				{
					projectileKind[spriteObj] = 14;
					facingRight[spriteObj] = facingRight[0];
				} else
				if(pausi[25] == 16)
				{
					projectileKind[spriteObj] = 16;
					facingRight[spriteObj] = !facingRight[0];
				} else
				{
					projectileKind[spriteObj] = 12;
					facingRight[spriteObj] = !facingRight[0];
				}
			}
			movePlayer(l, j);
		} while(newState != 0);
		updateAllSprites();
	}
}
