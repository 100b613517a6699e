package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements Updatable, Layout {
	protected static int dragStartY;
	protected static int jumpStartY;
	protected static boolean actionLatched;
	protected static boolean guarding;
	protected static boolean crouching;
	protected static int facingMode;
	protected static boolean soundOn;
	protected static boolean musicOn;
	protected static boolean jumpQueued;
	protected static boolean bombMode;
	protected int wallTile;
	protected int airTime2;
	protected int ceilingTile;
	protected static int pendingBounce;
	protected static GameObject heldPlatform;
	public static int comboCount;
	public static boolean comboActive;
	protected static int helpPage;
	protected boolean canJump;
	protected boolean canAttack;
	protected boolean isFlipped;
	static boolean bossActive = false;
	public int controlMode;
	public boolean controlled;
	public int attackRange;
	public int elapsedTotal;
	public static GameObject cameraTarget;
	static boolean inputDir = false;
	static boolean allowStageClear = false;
	public int animFrame;
	public int altFrameSet;
	public int state = -1;
	public int prevState = -1;
	public int pendingState = -1;
	public int[] bounds;
	public Animator animator;
	public GameObject child;
	public GameObject attachment;
	public GameObject attachedTo;

	public int velX;
	public int velY;
	public int accelY;
	public int accel;
	public int posX;
	public int posY;
	public int fixedX;
	public int fixedY;
	public int maxLife = 100;
	public int hitCount;
	public int kind;
	public int alpha;
	public boolean facingLeft;
	public int partnerIndex;
	public int waitTimer;
	GameObject linkedSprite = null;

	/**
	 * Probes the 24-pixel tile grid beside the leading edge of the bounds and, if the spot
	 * qualifies, snaps the actor onto it and changes state. Returns whether it snapped. With flag
	 * 0 the tile ahead is treated as 18, so the outer-column check and the extra shift further
	 * down never apply.
	 */
	protected boolean tryStandOnEdge(int flag) {
		// Example: bounds[1] = 60 gives (60 - 12) / 24 + 1 = row 3.
		int lowerRow = (bounds[1] - 12) / 24 + 1;
		int tileColA;
		int tileColB;
		int tileColOuter;
		if (facingLeft) {
			tileColA = (bounds[0] - 12) / 24;
			tileColB = tileColA + 1;
			tileColOuter = tileColA - 1;
		} else {
			tileColA = (bounds[2] + 12) / 24;
			tileColB = tileColA - 1;
			tileColOuter = tileColA + 1;
		}
		// If the first cell is below 19, the probe moves down one row before the real checks.
		if (GameEngine.getTile(tileColA, lowerRow) < 19) {
			lowerRow++;
		}
		int hereTile = GameEngine.getTile(tileColA, lowerRow);
		int aheadTile = GameEngine.getTile(tileColA + (facingLeft ? -1 : 1), lowerRow);
		if (flag == 0)
			aheadTile = 18;
		boolean grabbed = !(hereTile < 19 && aheadTile < 19 || prevState == 31
				|| GameEngine.getTile(tileColA, lowerRow - 1) > 10 || GameEngine.getTile(tileColB, lowerRow) > 10
				|| GameEngine.getTile(tileColB, lowerRow - 1) > 10
				|| GameEngine.getTile(tileColOuter, lowerRow - 1) > 10 && flag != 0
				|| GameEngine.getTile(tileColB, lowerRow + 1) > 10
				|| GameEngine.getTile(tileColB, lowerRow + 2) > 10);
		if (grabbed) {
			posX = facingLeft ? tileColA * 24 + 24 : tileColA * 24;
			if (hereTile < 19 && aheadTile >= 19) {
				posX += facingLeft ? -24 : 24;
			}
			// One pixel above the top of the row: row 3 gives posY 71.
			posY = lowerRow * 24 - 1;
			if (kind == 13)
				setState(28);
			else
				setState(30);
		}
		return grabbed;
	}

	/**
	 * Runs one tick of the given state. Nearly every case returns; only those that break (68 and
	 * 118 to 122) reach the code after the switch. Velocities are 8.8 fixed point, so 11 * 256
	 * moves 11 pixels per tick, and velY >> 8 is the same step in pixels.
	 */
	public void onAction(int action, GameObject actorB) {

		switch (action) {
		case 37:
		case 38: {
			// Input is checked in priority order: the 16388 flag first, then 33024, then 12378.
			// The first match wins and returns.
			if (attachment != null && attachment.kind == 16) {

				if (GameEngine.hasActiveFlag(16388)) {
					velY = 0;
					velX = 0;
					setState(40);
					return;
				}

				if (GameEngine.hasActiveFlag(33024)) {
					accel = 0;
					velY = 0;
					velX = 0;
					setState(39);
					return;
				}

				if (GameEngine.hasActiveFlag(12378)) {
					accel = 0;
					velY = 0;
					facingLeft = GameEngine.hasActiveFlag(4114);
					if (attachment.controlMode == 1 && this.bounds[0] > attachment.bounds[0] && facingLeft) {
						velX = -11 * 256;
						setState(38);
					} else if (attachment.controlMode == 1 && this.bounds[2] < attachment.bounds[2] && !facingLeft) {
						velX = 11 * 256;
						setState(38);
					} else if (!GameEngine.altMode && GameEngine.hasActiveFlag(10)
							|| GameEngine.altMode && GameEngine.hasActiveFlag(524298)) {
						posY = (bounds[1] + bounds[3]) / 2;
						velX = facingLeft ? -12 * 256 : 12 * 256;
						velY = -4 * 256;
						accel = 256;
						setState(67);

						// Take over the partner's maxLife if the partner exists. Otherwise restore
						// the default scale and life of 100.
						if (GameEngine.getObjectById(this.attachment.partnerIndex) != null) {
							elapsedTotal = GameEngine.getObjectById(this.attachment.partnerIndex).maxLife;
						} else {
							elapsedTotal = 0;
							this.animator.scaleY = this.animator.scaleX = 100;
							maxLife = 100;
						}

					} else {

						velX = 0;
						setState(37);

					}
				} else {
					velX = 0;
					setState(37);
				}
			}

			return;
		}

		case 40: {
			if (resetFrameIfDone()) {
				setState(42);
			}

			return;
		}

		case 41:
			if (resetFrameIfDone()) {
				setState(37);
			}
			return;

		case 42:
		case 44:

			if (attachment != null && attachment.kind == 16) {
				if (GameEngine.hasActiveFlag(16388)) {
					velX = 0;
					velY = -3 * 640;
					setState(43);
					return;
				}

				if (GameEngine.hasActiveFlag(33024)) {
					accel = 0;
					velY = 0;
					velX = 0;
					setState(41);
					return;
				}
				if (!GameEngine.altMode && GameEngine.hasActiveFlag(12378)
						|| GameEngine.altMode && GameEngine.hasActiveFlag(536666)) {
					facingLeft = GameEngine.hasActiveFlag(4114);
					accel = 0;
					velY = 0;
					if (attachment.controlMode == 1 && this.bounds[0] > attachment.bounds[0] && facingLeft) {
						velX = -11 * 256;
						setState(44);
					} else if (attachment.controlMode == 1 && this.bounds[2] < attachment.bounds[2] && !facingLeft) {
						velX = 11 * 256;
						setState(44);
					} else if (!GameEngine.altMode && GameEngine.hasActiveFlag(10)
							|| GameEngine.altMode && GameEngine.hasActiveFlag(524298)) {
						posY = bounds[3] - 10;
						velX = facingLeft ? -12 * 256 : 12 * 256;
						velY = -4 * 256;
						accel = 256;
						setState(67);
						if (GameEngine.getObjectById(this.attachment.partnerIndex) != null) {
							elapsedTotal = GameEngine.getObjectById(this.attachment.partnerIndex).maxLife;
						} else {
							elapsedTotal = 0;
							this.animator.scaleY = this.animator.scaleX = 100;
							maxLife = 100;
						}
					} else {
						velX = 0;
						setState(42);
					}
				} else {
					velX = 0;
					setState(42);
				}
			}

			return;

		case 50:
			velX = velY = 0;
			if (guarding) {
				if (resetFrameIfDone()) {
					setState(85);
				}
			} else if (GameEngine.hasEnabledFlag(61780) || GameEngine.hasActiveFlag(61780))
				setState(51);
			return;

		case 51:
			velX = velY = 0;
			if (resetFrameIfDone()) {
				if (GameEngine.hasActiveFlag(61780))
					setState(52);
				else
					setState(50);
			}
			return;

		case 52: {
			velY = velX = 0;

			// soundOn and musicOn are static, so this latch is shared by every Actor.
			if ((prevState != 87) && (soundOn || !GameEngine.hasEnabledFlag(81966))) {
				if (!musicOn && prevState != 87
						&& (!facingLeft && GameEngine.hasEnabledFlag(4112) || facingLeft && GameEngine.hasEnabledFlag(8256))) {
					soundOn = true;
					GameEngine.resetInput();
				}
			} else {
				musicOn = true;
				if (!facingLeft && GameEngine.hasEnabledFlag(1 << 1) || facingLeft && GameEngine.hasEnabledFlag(1 << 3)) {
					soundOn = true;
				}
			}

			int frameExtra = animator.getFrameExtra(action);
			if (musicOn
					&& (animFrame == 8 || animFrame == 9 % frameExtra || animFrame == 10 % frameExtra || animFrame == 11 % frameExtra)) {
				musicOn = false;
				if (soundOn) {
					soundOn = false;
					facingLeft = !facingLeft;
				}
				setState(53);
				dragStartY = posY;
				jumpStartY = posY;
				GameEngine.resetInput();
				if (heldPlatform != null) {
					// A held platform below hitCount 2 is reset to 1 before being released.
					if (heldPlatform.hitCount < 2) {
						heldPlatform.hitCount = 1;
						heldPlatform.attackRange = 0;
					}
					heldPlatform = null;
				}

			}
			if (soundOn && animFrame == 0) {
				soundOn = false;
				facingLeft = !facingLeft;
			}
			return;
		}

		case 53:
			if (canJump || canAttack) {
				accel = 0;
				velY = 0;
				accelY = 0;
				velX = 0;
				updateBounds();
				// snap the position to the tile grid, keeping the offset to the bounds
				if (!facingLeft) {
					// Example: bounds[0] = 100 and posX = 110 give 96 + 10 = 106.
					posX = bounds[0] / 24 * 24 + (posX - bounds[0]);
				} else {
					posX = bounds[2] / 24 * 24 + 24 - (bounds[2] - posX);
				}
			}
			if (resetFrameIfDone()) {
				updateBounds();
				posX = (bounds[0] + bounds[2]) / 2;
				posY = bounds[3];
				velX = facingLeft ? -1536 : 1536;
				velY = 768;
				setState(54);
			}
			return;

		case 55:
			// bombMode is latched if the flag is seen on any tick of this state. It is cleared
			// once the state ends.
			if (GameEngine.hasEnabledFlag(1 << 5 | 1 << 16)) {
				bombMode = true;
			}
			if (resetFrameIfDone()) {
				if (bombMode) {
					velX = 0;
					posX = GameEngine.cursorActor.posX;
					posY = GameEngine.cursorActor.posY;

					setState(88);
					GameEngine.cursorActor.setState(14);
					createSprite(3, 7, 40, 102);
				} else {
					velX /= 2;
					posX += 0;
					posY += 130;
					velY = 5120;
					setState(27);
					createSprite(3, 7, 41, 102);
				}

				bombMode = false;
				// child is read here, so it must be set by this point. The fixed-point copies are
				// kept equal to the pixel position before the object is recycled.
				cameraTarget.posX = child.posX;
				cameraTarget.posY = child.posY;
				cameraTarget.fixedX = cameraTarget.posX << 8;
				cameraTarget.fixedY = cameraTarget.posY << 8;
				GameEngine.recycleObject(cameraTarget);
			}
			return;

		case 67: {
			int tileIdx2 = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[3] / 24);
			// attackRange == 1 counts the same as the held input. gameMode 2 never takes this
			// branch.
			if ((!GameEngine.altMode && (GameEngine.hasActiveFlag(16398) || attackRange == 1)
					|| GameEngine.altMode && (GameEngine.hasActiveFlag(540686) || attackRange == 1))
					&& (tileIdx2 == 4 || tileIdx2 == 3 && facingLeft || tileIdx2 == 5 && !facingLeft
							|| this.attachment != null && this.attachment.kind == 16)
					&& GameEngine.gameMode != 2) {
				accel = 1 * 256;

				if (controlled) {
					this.setState(0);
					accel = 0;
					accelY = 0;
					velY = 0;
					velX = 0;
					attackRange = 0;
				} else {
					// Without canJump or canAttack the state is held and nothing changes this
					// tick.
					if (!canJump && !canAttack)
						return;
					dropDown(-4 * 256);
					velX /= 2;
					attackRange = 0;
				}
			} else {
				dropDown(-4 * 256);
				velX /= 2;
				attackRange = 0;
			}

			return;
		}

		case 68:
			break;

		case 69:
		case 70:
			if (animFrame >= 14) {
				velX = 0;
				velY = 0;
			}
			if (resetFrameIfDone()) {
				setState(26);
			}
			return;

		case 85:
			if (resetFrameIfDone()) {
				if (pendingState == 127) {
					setState(pendingState);
					pendingState = -1;
				} else
					setState(86);
			}
			return;

		case 86:
		case 127:
			if (GameEngine.cursorActor.state != 9 && GameEngine.cursorActor.state != 15 && GameEngine.cursorActor.state != 21
					&& GameEngine.hasEnabledFlag(1 << 5 | 1 << 16)) {
				if (GameEngine.cursorActor.state != 27) {
					setState(87);
					GameEngine.cursorActor.posX = this.posX;
					GameEngine.cursorActor.posY = this.posY;
					GameEngine.cursorActor.setState(15);
				} else {
					// Covers the gap in three ticks: a 30-pixel gap gives 30 * 256 / 3 = 2560,
					// which is 10 pixels per tick.
					GameEngine.cursorActor.velX = ((this.posX - GameEngine.cursorActor.posX) << 8) / 3;
					GameEngine.cursorActor.setState(9);

				}
			}
			return;

		case 87:

			GameEngine.cursorActor.facingLeft = facingLeft;
			velX = velY = 0;

			if (resetFrameIfDone()) {
				if (GameEngine.cursorActor.attachment == null) {
					setState(52);
				} else {
					setState(50);
				}

			}
			return;

		case 88:
			if (resetFrameIfDone()) {
				posX += facingLeft ? -90 : 90;
				posY += 52;
				// Same idea over five ticks. cursorActor.attachment must be non-null here.
				velX = ((GameEngine.cursorActor.attachment.posX - posX) << 8) / 5;
				velY = -1280;
				setState(24);
				child = null;
			}
			return;

		case 98: {
			int pixX = bounds[3];
			int pixY = facingLeft ? bounds[2] : bounds[0];
			// ground below the front foot, free space at the foot and at the top
			boolean onGround = (!(GameEngine.getTile(pixY / 24, pixX / 24 + 1) < 12
					|| GameEngine.getTile(pixY / 24, pixX / 24) >= 12 || GameEngine.getTile(
					pixY / 24, bounds[1] / 24) >= 12));
			if (onGround) {
				if (facingLeft)
					posX += 5;
				else
					posX -= 5;
			}

			velX = velY = 0;
			if (resetFrameIfDone()) {
				updatePlayerControl();
			}
			return;
		}

		case 100:
			if (resetFrameIfDone()) {
				setState(101);
			}
			return;
		case 101:
			if (resetFrameIfDone()) {
				posX += facingLeft ? -73 : 73;
				setState(0);
				facingLeft = !facingLeft;
			}
			return;

		case 107: {
			if (attachment != null && attachment.kind == 17) {
				boolean attachIt = false;
				if (GameEngine.hasEnabledFlag(10)) {
					facingLeft = GameEngine.hasEnabledFlag(2);
					facingMode = facingLeft ? 2 : 1;
					attachIt = true;
				} else {
					if (GameEngine.hasActiveFlag(16388)) {
						facingMode = facingLeft ? 2 : 1;
						attachIt = true;
					} else {
						if (facingLeft) {
							if (GameEngine.hasActiveFlag(8256))
								facingLeft = !facingLeft;
						} else {
							if (GameEngine.hasActiveFlag(4112))
								facingLeft = !facingLeft;
						}
					}
				}

				if (attachIt) {
					setState(17);
					dragStartY = posY;
					if (GameEngine.getObjectById(this.attachment.partnerIndex) != null) {
						elapsedTotal = GameEngine.getObjectById(this.attachment.partnerIndex).maxLife;
					} else {
						elapsedTotal = 0;
						this.animator.scaleY = this.animator.scaleX = 100;
						maxLife = 100;
					}
				}
				return;

			}
			updateAirState();
			return;
		}

		case 112:
			accel = 0;
			velY = 0;
			accelY = 0;
			velX = 0;
			if (resetFrameIfDone()) {
				// Example: pendingBounce = -2560 shifts posY by -10 - 31 = -41.
				posY += (pendingBounce >> 8) - 31;
				velY = pendingBounce;
				velX = helpPage;
				setState(113);
			}
			return;

		case 118:
		case 119:
		case 120:
		case 121:
		case 122:

			if (child != null) {
				child.posY = posY - 80;
				child.posX = posX + (facingLeft ? -30 : 30);
			}
			if (GameEngine.hasEnabledFlag(4112)) {
				comboActive = true;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				comboActive = false;
			}

			// Moves 13 per tick. Integer division truncates toward zero, so -149 / 10 is -14, and
			// reaching -15 needs -150 or less.
			if (comboActive)
				comboCount -= 13;
			else
				comboCount += 13;

			// Reaching 25 in either direction (250 in total, about 20 ticks of steady input) puts
			// the player into state 26, unless crouching.
			if (comboCount / 10 <= -25 || comboCount / 10 >= 25) {
				if (!crouching) {
					GameEngine.player.velX = 0;
					GameEngine.player.velY = 0;
					GameEngine.player.setState(26);
					return;
				}
				break;
			}
			// The bands are: 15 and up to -15 gives 120, above 15 gives 122, -14 to -5 gives 119,
			// -4 to 4 gives 121, and 5 to 15 gives 118. A value of exactly 15 falls in the 118
			// band.
			if (comboCount / 10 <= -15) {
				setState(120);
				break;
			} else if (comboCount / 10 > 15) {
				setState(122);
				break;
			} else if (comboCount / 10 <= -5 && comboCount / 10 > -15) {
				setState(119);
				break;
			} else if (comboCount / 10 <= 5 && comboCount / 10 > -5) {
				setState(121);
				break;
			} else if (comboCount / 10 <= 15 && comboCount / 10 > 5) {
				setState(118);
				break;
			}

			break;

		case 123:
			velX = velY = 0;
			if (resetFrameIfDone()) {
				setState(0);
			}
			return;

		case 128:
			velY = 0;
			velX = 0;
			if (resetFrameIfDone()) {
				setState(37);
			}
			return;

		case 130: {

			velX = velY = 0;

			int facingTileIdx = GameEngine.getTile(bounds[0] / 24, posY / 24);
			int facingTileIdx2 = GameEngine.getTile(bounds[2] / 24, posY / 24);

			if (facingTileIdx >= 12 || facingTileIdx2 >= 12) {
				accel = 0;
				velY = 0;
				// Snaps down to the top of the tile row: 100 becomes 96.
				posY -= posY % 24;
			}

			if (child != null) {
				child.posY = posY - 80;
				child.posX = posX;
			}

			if (GameEngine.hasEnabledFlag(4112)) {
				comboActive = true;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				comboActive = false;
			}

			// Moves 8 per tick, so the threshold of 15 needs 150 in total.
			if (comboActive)
				comboCount -= 8;
			else
				comboCount += 8;

			if (comboCount / 10 <= -15 || comboCount / 10 >= 15) {
				GameEngine.player.velX = 0;
				GameEngine.player.velY = 0;
				GameEngine.player.setState(131);
				waitTimer = -8;
				child = null;
				GameEngine.setVolume(0, true);
				return;
			}
			// waitTimer counts down the time left. When it runs out, the hold ends and the actor
			// goes back to state 0.
			if (--waitTimer > 0)
				return;
			child = null;
			GameEngine.setVolume(0, true);
			setState(0);

			return;
		}

		case 155:

			// This is true whenever airTime2 >= 12 or ceilingTile >= 12. There is no break, so
			// case 155 falls through into 156.
			if ((airTime2 >= 12 && wallTile >= 12 && wallTile != 23) || airTime2 >= 12 || ceilingTile >= 12) {
				accel = 0;
				velY = 0;
			}
		case 156:
			if (resetFrameIfDone()) {
				updatePlayerControl();
			}
			return;
		case 158:
		case 159:
			updatePlayerControl();
			return;

		case 163:
		case 182:
			velX = velY = 0;
			return;

		case 164:
		case 165: {
			velY = 0;

			// 1536 >> 8 is 6 pixels per tick up or down.
			if (GameEngine.hasActiveFlag(16388))
				velY = -1536;
			else if (GameEngine.hasActiveFlag(33024))
				velY = 1536;

			// attachment is dereferenced without a check, so it must be set while in 164 or 165.
			int offsetX = (attachment.bounds[0] + attachment.bounds[2]) / 2;
			int padding;
			switch (attachment.kind) {
			case 68:
				padding = 8;
				break;
			case 79:
				padding = 0;
				break;
			default:
				padding = 8;
				break;
			}
			if (GameEngine.hasEnabledFlag(4112)) {
				facingLeft = false;
				GameEngine.player.posX = offsetX - padding;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				facingLeft = true;
				GameEngine.player.posX = offsetX + padding;

			}

			if (attachment.kind == 68) {
				if (velY < 0 && (bounds[1] < attachment.bounds[1] + 30)) {
					velY = 0;
				} else if (velY > 0 && (bounds[1] + (velY >> 8) > attachment.bounds[3])) {
					// leaves the line by going down
					updatePlayerControl();
					GameEngine.player.setAttachment(null);
					return;
				}
			} else if (attachment.kind == 79) {
				if (velY < 0 && (bounds[1] < attachment.bounds[1] + 20)) {
					velY = 0;
					setState(186);

					int tileIdx = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
					if (tileIdx == 3) {
						facingLeft = true;
						return;
					} else if (tileIdx == 5) {
						facingLeft = false;
					}
					return;
				} else if (velY > 0 && (bounds[1] + (velY >> 8) > attachment.bounds[3])) {
					updatePlayerControl();
					GameEngine.player.setAttachment(null);
					return;
				}
			} else {
				// find the last element of the linked chain
				Actor node = this.attachment;
				Actor last = null;
				// last stays null unless the attachment has at least one linked element, so the
				// chain must have one.
				for (; node.linkedSprite != null; node = node.linkedSprite) {
					last = node.linkedSprite;
				}
				this.attachment.updateBounds();
				last.updateBounds();
				if (this.attachment.waitTimer == 2) {
					if (velY < 0 && (bounds[1] < this.attachment.bounds[3])) {
						velY = 0;

					} else if (velY > 0 && (bounds[1] + (velY >> 8) > last.bounds[3])) {
						updatePlayerControl();
						GameEngine.player.setAttachment(null);
						return;
					}
				} else if (velY < 0 && bounds[1] < last.bounds[3]) {
					velY = 0;
				} else if (velY > 0 && bounds[3] > this.attachment.bounds[3]) {
					setState(0);
					GameEngine.player.setAttachment(null);
					return;
				}

			}

			if (velY == 0) {
				setState(165);
				if (attachment.kind == 68) {
					// With no input on kind 68 the actor slides down 1.5 pixels per tick.
					velY = 384;
					if (bounds[1] + (velY >> 8) > attachment.bounds[3]) {
						// leaves the line by going down
						updatePlayerControl();
						GameEngine.player.setAttachment(null);
						return;
					}
				}
			} else
				setState(164);

			// Jump input overrides the climb result above and leaves through state 24.
			if (GameEngine.hasEnabledFlag(10)) {
				facingLeft = GameEngine.hasEnabledFlag(2);
				setState(24);
			}
			return;
		}

		case 167:

			if (GameEngine.hasActiveFlag(16388) || GameEngine.hasActiveFlag(1 << 1)
					&& (airTime2 == 27 || airTime2 == 26) || GameEngine.hasActiveFlag(1 << 3)
					&& (airTime2 == 24 || airTime2 == 25)) {
				jumpStartY = posY;
				setState(168);
			}
			// Being controlled, attached, or at a climb tile keeps the actor in place. Otherwise
			// it drops.
			if (controlled || attachedTo != null || isClimbState(airTime2))
				return;
			actionLatched = false;
			dropDown(0);
			velX = 0;
			return;

		case 168:
			if (resetFrameIfDone()) {
				setState(167);
			}
			if (airTime2 >= 12 && airTime2 != 24 && airTime2 != 27 && airTime2 != 25 && airTime2 != 26) {
				this.land(false, actorB);

			} else {
				if (isFlipped) {
					actionLatched = false;
					dropDown(0);
					velX = 0;
				}
			}

			return;

		case 169:
		case 170: {
			velX = velY = 0;

			if (!GameEngine.hasEnabledFlag(16388) && (!facingLeft || !GameEngine.hasEnabledFlag(16390))
					&& (facingLeft || !GameEngine.hasEnabledFlag(16396)))
				return;

			int newAnim = GameEngine.player.state == 169 ? 171 : 172;
			GameEngine.player.setState(newAnim);
			// Everything needed from attachment is read before it is cleared on the last line.
			this.attachment.waitTimer = -5;
			if (this.attachment.attachment != null) {
				alpha = elapsedTotal = this.attachment.attachment.maxLife;
				// Reaches the partner's partner in seven ticks: a 70-pixel gap gives 2560, which
				// is 10 pixels per tick.
				velX = ((this.attachment.attachment.posX - this.attachment.posX) << 8) / 7;
				velY = ((this.attachment.attachment.posY - this.attachment.posY) << 8) / 7;
			} else {
				velX = facingLeft ? -4608 : 4608;
				velY = 0;
			}
			attachment = null;

			return;
		}

		case 173:
		case 179:
			accelY = 0;
			velX = 0;
			accel = 0;
			velY = 0;
			if (resetFrameIfDone()) {
				// bossActive is static and stays set for every Actor.
				bossActive = true;
				updatePlayerControl();
			}
			return;

		case 174: {
			if ((airTime2 >= 12 && wallTile >= 12 && wallTile != 23) || airTime2 >= 12 || ceilingTile >= 12) {
				accel = 0;
				velY = 0;
			}
			if (resetFrameIfDone()) {
				setState(167);
			}
		}
			return;

		case 175:
			accel = 0;
			velY = 0;
			accelY = 0;
			velX = 0;
			// The attachment is launched at frame 4. The shift and detach happen only once the
			// animation ends.
			if (animFrame == 4) {
				this.attachment.setState(5);
				this.attachment.velX = facingLeft ? -5632 : 5632;
			}
			if (resetFrameIfDone()) {
				setState(0);
				setAttachment(null);
				posX += facingLeft ? 102 : -102;
			}
			return;

		case 186: {

			int tile = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
			if (GameEngine.hasActiveFlag(10)) {
				if (GameEngine.hasActiveFlag(2))
					facingLeft = true;
				else if (GameEngine.hasActiveFlag(8))
					facingLeft = false;

				// Valid exit tiles are 4, 3 when facing left, and 5 when facing right. Any other
				// tile leaves through state 24.
				if (!(tile == 4 || tile == 3 && facingLeft || tile == 5 && !facingLeft)) {
					this.setState(24);
				} else {
					setState(187);
					posY = this.attachment.bounds[1];
					velX = facingLeft ? -3584 : 3584;
				}
				return;
			}
			if (GameEngine.hasActiveFlag(33024) && attachment.state != 0) {
				setState(164);
				velY = 1536;

			}
			return;
		}

		case 187: {

			int tile2 = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
			boolean leaveTree = true;

			if (GameEngine.hasActiveFlag(10) || attackRange == 1) {
				if (tile2 == 4 || tile2 == 3 && facingLeft || tile2 == 5 && !facingLeft) {

					leaveTree = false;

				}
			}

			// Both branches do the same thing. The first one holds only while neither canJump nor
			// canAttack is set.
			if (!leaveTree) {
				if (!canJump && !canAttack)
					return;
				dropDown(0);
				velX /= 2;
				attackRange = 0;
				jumpStartY = posY + 12;
			} else {

				dropDown(0);
				velX /= 2;
				attackRange = 0;
				jumpStartY = posY + 12;
			}

			return;
		}

		case 192:
			if (resetFrameIfDone()) {
				this.setState(193);
			}
			return;

		case 193:
			return;

		default:
			if ((action == 190 && animFrame == 4 || action == 191 && animFrame == 7) && altFrameSet == 0) {
				GameEngine.setVolume(10, false);
			}

			// Short-circuit: updatePlayerControl runs only once the animation has finished.
			// dropDown runs only if it returns false.
			if (resetFrameIfDone() && !updatePlayerControl()) {
				this.dropDown(0);
			}

			if (action == 191 && allowStageClear) {
				inputDir = true;
			}
			return;
		}

		// Reached only by cases that break. Facing left subtracts seven eighths of the screen
		// width, facing right one eighth.
		GameEngine.cameraVelY = facingLeft ? posX - Layout.SCREEN_WIDTH * 7 / 8 : posX - Layout.SCREEN_WIDTH / 8;
		GameEngine.itemCountB = posY - Layout.SCREEN_HEIGHT / 2;
		// jumpQueued is static. Once set here it is not cleared in this method.
		if (crouching
				&& (GameEngine.hasEnabledFlag(16398) || GameEngine.hasActiveFlag(16398)))
			jumpQueued = true;
	}
}
