/**
 * Runs the title menu in separate setup, input, draw and cursor-save passes, resets level and tile
 * state, steers the camera, gathers the actors to draw, draws HUD gauges and runs dialogue pages
 * and quick-time prompts. The methods share static fields on Game and Actor rather than passing
 * values, so each call reads what an earlier call wrote. In updateCamera, each focus mode first
 * writes the camX/camY target, applyScrollOffsets clamps it, followTarget eases cameraX/cameraY
 * toward it, and the view rectangles are then rebuilt from cameraX/cameraY. startStage and
 * loadTrack open a prompt or a page, and updateCutscene polls both each frame until they close.
 * resetGame calls resetLevel before it frees sprites and tiles.
 */
public final class GameLogic {
	/**
	 * pass selects what runs: 0 sets up the menu, 1 handles input each frame, 2 draws, and 3
	 * stores the cursor in menuSelections[0].
	 */
	public static void runPhase(Game game, int pass) {
		if (pass == 0) {
			Game.sceneReady = true;
			// Online, any music that is playing is stopped, and paused is cleared only when no
			// track is set; the item list then depends on the device size.
			if (Device.isOnline()) {
				Game.refreshSession();
				if (Game.musicTrack != null) {
					Game.stopMusic();
				} else
					Game.paused = false;
				if (!Device.isLarge())
					MenuUtil.setItems(0, Game.itemsSmall, 5);
				else
					MenuUtil.setItems(0, Game.itemsLarge, 5);
			} else
				MenuUtil.setItems(0, Game.itemsOffline, 5);
			// Only one of items 63 and 65 stays in the menu. Both go to screen 15 with phase 1,
			// and they differ only in the flagA value they set.
			if (!Game.hasSave)
				MenuUtil.removeItem(65, true);
			else
				MenuUtil.removeItem(63, true);
			// Pass 1 reopens this same menu after a dialog answer that is neither 18 nor 21 with
			// choice 0, so the two device checks must stay in step.
			if (Device.isOnline()) {
				if (Device.isLarge())
					Game.openMenu(21);
				else
					Game.openMenu(20);
			} else
				Game.openMenu(6);
			MenuUtil.setPendingInput(-6, -4, false);
			Game.dir = 1;
			Game.timer = 0;
			// Pass 2 returns before drawing unless inputPending or interrupted is set, so this
			// lets the first frame of the menu be drawn.
			Game.inputPending = true;
			Game.playMusic(8, 1);
			Game.pauseRequested = false;
			Game.exitRequested = false;
		}
		// The cursor is saved in menuSelections[0], and the same array's entries 2 and 3 are reset
		// by some menu choices below.
		if (pass == 3)
			Game.menuSelections[0] = Game.selection;
		if (pass == 1) {
			// Any press sets redraw to 1, which pass 2 needs before it draws anything.
			if (Game.hasPressed()) {
				Game.redraw = 1;
			}
			// An answered dialog takes priority over input for this frame. Dialog 18 returns early
			// without the refresh at the end of the pass.
			if (Game.dialogAnswered) {
				Game.dialogAnswered = false;
				Game.timer = 0;
				Game.dir = 1;
				// Dialogs 18 and 21, both answered with choice 0, leave the menu instead of
				// reopening it.
				if (Game.dialogId == 18 && Game.dialogChoice == 0) {
					Game.exitProgram();
					return;
				} else {
					// Dialog 21 is the one item 44 opens when hasSave is true. Choice 0 clears
					// hasSave and menuSelections[2], switches straight to screen 10 with
					// setScreen, unlike the menu items, and then calls saveSettings(2).
					if (Game.dialogId == 21 && Game.dialogChoice == 0) {
						Game.transitionType = 4;
						Game.nextScreen = 10;
						Game.returnScreen = 6;
						Game.dir = -1;
						Game.rowState = 1;
						Game.camMode = 0;
						Game.hasSave = false;
						Game.menuSelections[2] = 0;
						Game.setScreen(Game.nextScreen);
						MenuUtil.saveSettings(2);
					} else if (Device.isOnline()) {
						if (Device.isLarge())
							Game.openMenu(21);
						else
							Game.openMenu(20);
					} else
						Game.openMenu(6);
				}
			} else {
				Game.updateMenuInput();
				Game.updateTimers();
				// When the key mask 49184 is pressed, sound 12 plays and the highlighted item's id
				// picks one branch. Items not listed below do nothing but play the sound.
				if (Game.isKeyPressed(49184)) {
					Game.playSound(12);
					// Only the low 28 bits of the menu item pick the menu entry; the top four
					// bits are masked off so they don't change which branch matches.
					int idx = Game.menuItems[Game.selection] & 0xfffffff;
					// Item 44 without a save sets up the same screen 10 transition as dialog 21
					// choice 0, but with dir 0 and without setScreen, so applyTransition performs
					// the switch.
					if (idx == 44) {
						if (Game.hasSave) {
							Game.transitionType = 2;
							MenuUtil.showDialog(21, 1, true);
						} else {
							Game.transitionType = 4;
							Game.nextScreen = 10;
							Game.returnScreen = 6;
							Game.dir = 0;
							Game.camMode = 0;
							Game.menuSelections[2] = 0;
						}
						Game.flagA = false;
					} else if (idx == 63) {
						// loadTrack later reads flagA. With force 1 it keeps the first page closed
						// and locks the cutscene, which is the only difference between items 63
						// and 65.
						Game.transitionType = 1;
						Game.nextScreen = 15;
						Game.phase = 1;
						Game.flagA = true;
					} else if (idx == 64) {
						Game.transitionType = 4;
						Game.nextScreen = 7;
						Game.returnScreen = 6;
						Game.flagA = false;
					} else if (idx == 65) {
						Game.transitionType = 1;
						Game.nextScreen = 15;
						Game.phase = 1;
						Game.flagA = false;
					} else if (idx == 50) {
						Game.transitionType = 4;
						Game.nextScreen = 8;
						Game.returnScreen = 6;
						Game.menuSelections[3] = 0;
					} else if (idx == 51) {
						Game.transitionType = 4;
						Game.nextScreen = 13;
						Game.returnScreen = 6;
					} else if (idx == 53) {
						Game.transitionType = 4;
						Game.nextScreen = 16;
						Game.returnScreen = 6;
					} else if (idx == 104) {
						// Items 104 and 48 both lead to screen 23. Item 104 also pauses, unloads
						// the menu and resets the camera, while item 48 only sets pauseRequested.
						Game.paused = true;
						Game.unloadMenu();
						Game.resetCamera();
						Game.pauseRequested = false;
						Game.transitionType = 4;
						Game.nextScreen = 23;
					} else if (idx == 48) {
						Game.pauseRequested = true;
						Game.transitionType = 4;
						Game.nextScreen = 23;
					}
				} else if (Game.isKeyPressed(65536)) {
					// Dialog 18 leads to exitProgram on a later frame if it is answered with
					// choice 0.
					Game.playSound(12);
					Game.transitionType = 2;
					MenuUtil.showDialog(18, 1, true);
				}
			}
			// Runs on every pass 1 frame except the dialog 18 exit, after any branch above has set
			// transitionType and nextScreen.
			Game.applyTransition(true);
		}
		if (pass == 2) {
			// The full screen is redrawn only after a press set redraw to 1, and not while a key
			// is still pending. An open dialog is drawn instead of the main screen.
			if (Game.redraw == 1) {
				if (!Game.inputPending && !Game.interrupted)
					return;
				if (Game.pendingKey != -1)
					return;
				Game.clearScreen();
				if (Game.dialogActive)
					Game.drawDialog(Game.dialogId);
				else
					Game.drawMain();
			}
		}
		if (pass == 2 && !Game.dialogActive && Device.isOnline() && !Game.paused) {
			// Each scrolled row moves the cursor up 30 px. For example, scrollOffset 1 on a large
			// device gives y = -30 + 155 + 30 = 155.
			int cursorOffset = -(Game.scrollOffset * 30);
			if (Device.isLarge())
				Game.setClip(197, cursorOffset + 155 + 30, 34, 12);
			else
				Game.setClip(197, cursorOffset + 155 + 60, 34, 12);
			// Out of every 15 frames, those where frameCounter % 15 is 10 to 14 repaint the main
			// screen inside the 34x12 clip, which hides the cursor. The other 10 frames paint
			// frame 114 of loaders[11].
			if (Game.frameCounter % 15 >= 10) {
				Game.clearScreen();
				Game.drawMain();
			} else {
				if (Device.isLarge())
					Game.loaders[11].paintFrame(Game.graphics, 114, 197, cursorOffset + 155 + 30, 0);
				else
					Game.loaders[11].paintFrame(Game.graphics, 114, 197, cursorOffset + 155 + 60, 0);
			}
			// Restores the full 240x320 clip, which the clip set above would otherwise leave on
			// later drawing.
			Game.setClip(0, 0, 240, 320);
		}
	}

	static void resetGame() {
		// resetLevel(true) also clears scripts. Curves, sprites and tiles are freed only after the
		// level state is cleared.
		Game.reset();
		resetLevel(true);
		for (int i = 0; i < 20; i++) {
			// Actor.curveCount is set to zero on every pass. It ends at 0 whatever the slot count.
			Actor.curves[i] = null;
			Actor.curveCount = 0;
		}
		if (Game.sprites != null) {
			// The loop covers a fixed 18 slots, which is the same count markUsedSprites uses for
			// spritesNeeded, so sprites must hold at least 18 entries.
			for (int i = 0; i < 18; i++) {
				if (Game.sprites[i] != null) {
					Game.sprites[i].release();
					Game.sprites[i] = null;
				}
			}
		}
		Game.sprites = null;
		freeTiles();
		Game.clearTables();
	}

	static void freeTiles() {
		// The flag sets choose the same animation layers that updateCamera scrolls: 256, 512 or
		// 2048 use layers 0 and 1, and 1024 uses layers 0, 1, 3 and 4.
		if (Game.hasFlag(256) || Game.hasFlag(512) || Game.hasFlag(2048)) {
			Animation.releaseLayer(0);
			Animation.releaseLayer(1);
		} else if (Game.hasFlag(1024)) {
			Animation.releaseLayer(0);
			Animation.releaseLayer(3);
			Animation.releaseLayer(1);
			Animation.releaseLayer(4);
		}
		Game.tileMap = null;
		Game.mapData = null;
		if (Game.tileLoaders != null) {
			for (int i = 0; i < Game.tileLoaders.length; i++) {
				if (Game.tileLoaders[i] != null)
					Game.tileLoaders[i] = null;
				int poolId;
				// When findSlot finds tile index i in poolIds, the freed pool number is that
				// result shifted past the core, menu and effect pools. For example, result 2 with
				// 4, 3 and 1 pools frees pool 10.
				if ((poolId = Game.findSlot(Game.poolIds, (byte) i)) != -1) {
					Loader.freePool(poolId + Game.corePools.length + Game.menuPools.length + Game.effectPools.length);
				}
			}
		}
		Game.tileLoaders = null;
		Game.clearTables();
	}

	static void resetLevel(boolean reloadScripts) {
		Game.spriteA = null;
		Game.focusActor = null;
		Game.mapB = null;
		Game.mapC = null;
		Game.mapD = null;
		Game.mapE = null;
		Game.mapF = null;
		Game.mapG = null;
		Game.mapH = null;
		Game.countA = 0;
		Game.scrollY2 = 0;
		Game.scrollZ = 0;
		// 16777215 is 0xFFFFFF, and the fade starts at alpha and time 0.
		Game.fadeColor = 16777215;
		Game.fadeAlpha = 0;
		Game.fadeTime = 0;
		Actor.activeEffects = 0;
		Game.scrollY2 = 0;
		Game.resetPalettes();
		if (Game.slotsA != null) {
			// slotsA and slotsB are cleared over 14 entries and slotsC over 50, while
			// collectSprites fills at most 13 entries of slotsA and slotsB.
			for (int i = 0; i < 14; i++) {
				if (Game.slotsA[i] != null)
					Game.slotsA[i] = null;
			}
		}
		Game.countB = 0;
		if (Game.slotsB != null) {
			for (int i = 0; i < 14; i++) {
				if (Game.slotsB[i] != null)
					Game.slotsB[i] = null;
			}
		}
		Game.countC = 0;
		if (Game.slotsC != null) {
			for (int i = 0; i < 50; i++) {
				Game.slotsC[i] = null;
			}
		}
		// Setting the target and the current camera together leaves followTarget no distance to
		// ease across from the previous level.
		setCameraTarget(0, 0);
		Game.targetX = -1;
		Game.targetY = -1;
		Actor.cooldown = 0;
		// resetGame passes true. Other callers can keep the loaded scripts by passing false.
		if (reloadScripts)
			Game.clearScripts();
		Game.resetTimers();
		Game.resetFlags();
		Actor.resetSort();
		Game.clearTables();
	}

	public static void updateCamera() {
		// a level whose data failed to load has no hero to follow
		if (Game.focusActor == null)
			return;
		// Actor positions are 8.8 fixed point, so >> 8 gives pixels. A focusMode with no case here
		// leaves camX and camY unchanged.
		switch (Game.focusMode) {
			case 0:
				// (120, 130) is the centre of the 240x260 view. This mode snaps: after clamping,
				// setCameraTarget copies the clamped target into cameraX/cameraY, so no easing
				// happens.
				setCameraTarget((Game.focusActor.x >> 8) - 120, (Game.focusActor.y >> 8) - 130);
				Game.setScroll(1);
				Game.setZoom(15);
				if (Game.focusActor.isDead())
					Game.setView(7);
				else
					Game.setView(1);
				Game.clearLimits(Game.cameraLimits);
				Game.resetCameraState();
				applyScrollOffsets();
				setCameraTarget(Game.camX, Game.camY);
				break;
			case 1:
				int newX = Game.camX;
				int newY = Game.camY;
				// leftX and rightX put the hero 180 px or 60 px from the left edge of the view,
				// that is, leading to the left or to the right.
				int leftX = (Game.focusActor.x >> 8) - 180;
				int rightX = (Game.focusActor.x >> 8) - 60;
				int centerX = (Game.focusActor.x >> 8) - 120;
				// Leads the camera only in the facing direction. Facing right with positive moveDx, it
				// only ever moves forward. Facing left, it moves back, or always does in state 60.
				if (Game.focusActor.moveDx >= 0 && Game.focusActor.state != 60
						|| (Game.focusActor.flags & 1) == 0) {
					if (Game.focusActor.moveDx > 0 && (Game.focusActor.flags & 1) == 0) {
						// leadToward moves part of the way from the centre to the edge. For
						// example, centerX 100, rightX 160 and camStep 2 give 100 + 60 * 2 / 3 =
						// 140.
						int leadX = leadToward(centerX, rightX);
						if (leadX > newX)
							newX = leadX;
					}
				} else {
					int leadX = leadToward(centerX, leftX);
					if (leadX < newX || Game.focusActor.state == 60)
						newX = leadX;
				}
				// Only while moving vertically: in camMode 1 or 5 the target stays put inside a
				// band. Above camY + 60 it becomes camY + 60, and below camY - 125 it becomes camY
				// - 60. Other camModes follow followY directly.
				int followY = (Game.focusActor.y >> 8) - 195;
				if (Game.focusActor.moveDy != 0) {
					if (Game.camMode == 1 || Game.camMode == 5)
						if (followY > Game.camY + 60)
							newY = Game.camY + 60;
						else if (followY < Game.camY - 125)
							newY = Game.camY - 60;
						else
							newY = Game.camY;
					else
						newY = (Game.focusActor.y >> 8) - 195;
				}
				// Some states override the result above. State 45 centres on cx/cy raised 30 px.
				// States 37 and 38 snap to the facing edge. States 47 and 48 centre on x and y -
				// 60. State 34 leads and keeps newY at least cy - 60. States 9, 19, 10 and 32 lead
				// by facing.
				if (Game.focusActor.state == 45) {
					newX = (Game.focusActor.cx >> 8) - 120;
					newY = (Game.focusActor.cy >> 8) - 60 + 30;
				} else if (Game.focusActor.state != 37
						&& Game.focusActor.state != 38) {
					if (Game.focusActor.state != 47 && Game.focusActor.state != 48) {
						if (Game.focusActor.state == 34) {
							int minY = (Game.focusActor.cy >> 8) - 60;
							if (newY < minY)
								newY = minY;
							if ((Game.focusActor.flags & 1) != 0)
								newX = leftX;
							else if ((Game.focusActor.flags & 1) == 0)
								newX = rightX;
						} else if (Game.focusActor.state == 9
								|| Game.focusActor.state == 19
								|| Game.focusActor.state == 10
								|| Game.focusActor.state == 32) {
							if ((Game.focusActor.flags & 1) != 0)
								newX = leftX;
							else if ((Game.focusActor.flags & 1) == 0)
								newX = rightX;
						}
					} else {
						newX = (Game.focusActor.x >> 8) - 120;
						newY = (Game.focusActor.y >> 8) - 60;
					}
				} else if ((Game.focusActor.flags & 1) != 0)
					newX = leftX;
				else if ((Game.focusActor.flags & 1) == 0)
					newX = rightX;
				// Only the target is written here. followTarget moves cameraX/cameraY toward it
				// when a layer flag is set.
				Game.camX = newX;
				Game.camY = newY;
				break;
			case 3:
			case 5: {
				// Defaults are 288 px above and 120 px left for mode 3, and 160 and 120 for mode
				// 5. A nonzero offsetX replaces the vertical distance and a nonzero offsetY
				// replaces the horizontal one.
				int distY = 288;
				int distX = 120;
				if (Game.focusMode == 5) {
					distY = 160;
					distX = 120;
				}
				if (Game.offsetX != 0)
					distY = Game.offsetX;
				if (Game.offsetY != 0)
					distX = Game.offsetY;
				Game.camX = (Game.focusActor.x >> 8) - distX;
				Game.camY = (Game.focusActor.y >> 8) - distY;
				break;
			}
			case 7:
				// While the cutscene waits for a page, x is targeted with the hero 60 px from the
				// left. Otherwise only y is targeted, and followTarget advances x by the hero's
				// speed.
				if (Game.cutscene != null && Game.cutscene.isWaitingForPage()) {
					Game.camX = (Game.focusActor.x >> 8) - 60;
					Game.camY = (Game.focusActor.y >> 8) - 195;
				} else
					Game.camY = (Game.focusActor.y >> 8) - 195;
				break;
			case 8:
				// 30720 is 120 << 8 and a multiple of 256, so this equals (x >> 8) - 120.
				Game.camX = (Game.focusActor.x - 30720) >> 8;
				Game.camY = (Game.focusActor.y >> 8) - 195;
				break;
		}
		// Under flag 1024, layer 4 scrolls on its own by mapData[18] each frame and wraps at its
		// width. For example, width 480, offset 475 and step 8 give 483, which wraps to 3. The
		// scrolling stops while a cutscene runs and the hero has flag 536870912.
		if (Game.hasFlag(256) || Game.hasFlag(512) || Game.hasFlag(2048)) {
			applyScrollOffsets();
			followTarget();
			Animation.setLayerOffset(1, Game.cameraX, Game.cameraY);
		} else if (Game.hasFlag(1024)) {
			applyScrollOffsets();
			followTarget();
			if (Game.cutscene == null || !Game.focusActor.hasFlags(536870912))
				Game.mapData[14] += Game.mapData[18];
			if (Game.mapData[14] >= Animation.getLayerWidth(4))
				Game.mapData[14] -= Animation.getLayerWidth(4);
			Animation.setLayerOffset(1, Game.cameraX, 0);
			Animation.setLayerOffset(4, Game.mapData[14], 0);
		}
		// The view rectangles are stored in 8.8 fixed point. viewBounds is the 240x260 screen. wideView
		// widens it by 48 px on each side horizontally and 52 px on each side vertically. Shift
		// binds looser than plus, so (cameraY + 260) is shifted as a whole.
		Game.viewBounds[1] = Game.cameraY << 8;
		Game.viewBounds[0] = Game.cameraX << 8;
		Game.viewBounds[3] = Game.cameraY + 260 << 8;
		Game.viewBounds[2] = Game.cameraX + 240 << 8;
		Game.wideView[1] = Game.cameraY - 52 << 8;
		Game.wideView[0] = Game.cameraX - 48 << 8;
		Game.wideView[3] = (Game.cameraY + 260 + 52) << 8;
		Game.wideView[2] = (Game.cameraX + 240 + 48) << 8;
	}

	// point between centerX and edgeX by the current camera step (out of 3)
	private static int leadToward(int centerX, int edgeX) {
		// Multiplies before dividing so the fraction is not lost early. camStep 0 gives centerX
		// and 3 gives edgeX, and integer division truncates toward zero.
		return centerX + (edgeX - centerX) * Game.camStep / 3;
	}

	private static void applyScrollOffsets() {
		// camX is clamped with mapX1 and mapY1, taken from mapData[7] and [8], and camY with mapX2
		// and mapY2, taken from mapData[9] and [10].
		Game.mapX1 = Game.mapData[7];
		Game.mapX2 = Game.mapData[9];
		Game.mapY1 = Game.mapData[8];
		Game.mapY2 = Game.mapData[10];
		// Focus modes 2 and 5 ignore cameraLimits and use the raw map limits.
		if (Game.focusMode != 2 && Game.focusMode != 5) {
			// A cameraLimits entry of 0 means unset. A nonzero entry replaces the map bound, but
			// is itself clamped into the map's range first.
			if (Game.cameraLimits[0] != 0)
				Game.mapX1 = Game.clamp(Game.cameraLimits[0], Game.mapData[7], Game.mapData[8]);
			if (Game.cameraLimits[1] != 0)
				Game.mapX2 = Game.clamp(Game.cameraLimits[1], Game.mapData[9], Game.mapData[10]);
			if (Game.cameraLimits[2] != 0)
				Game.mapY1 = Game.clamp(Game.cameraLimits[2], Game.mapData[7], Game.mapData[8]);
			if (Game.cameraLimits[3] != 0)
				Game.mapY2 = Game.clamp(Game.cameraLimits[3], Game.mapData[9], Game.mapData[10]);
		}
		// padX and padY are added after clamping, so the final target can lie that far outside the
		// clamped range.
		Game.camX = Game.clamp(Game.camX, Game.mapX1, Game.mapY1) + Game.padX;
		Game.camY = Game.clamp(Game.camY, Game.mapX2, Game.mapY2) + Game.padY;
	}

	public static void setCameraTarget(int x, int y) {
		// Writing the target and the current position together means followTarget sees zero
		// distance on its next call.
		Game.camX = x;
		Game.cameraX = x;
		Game.camY = y;
		Game.cameraY = y;
	}

	private static void followTarget() {
		if (Game.focusMode == 1) {
			// Speeds are in pixels per frame and velX/velY are in 8.8 units. Speed 13 drops to 6
			// when the camera is within 80 px and the hero is not moving horizontally. State 22
			// raises the x speed and state 21 the y speed.
			int speedX = 13;
			int speedY = 3;
			int dx = Game.camX - Game.cameraX;
			int dy = Game.camY - Game.cameraY;
			if (Game.abs(Game.cameraX - Game.camX) < 80
					&& Game.focusActor.moveDx == 0)
				speedX = 6;
			if (Game.focusActor.state == 22)
				speedX = 30;
			else if (Game.focusActor.state == 21) {
				speedY = 30;
				if (Game.velY < 30)
					Game.velY = 15;
			}
			// When the camera and target fall in the same 4 px bucket, velX resets to half speed.
			// Otherwise it speeds up by 1 px per frame from at least 6 px, or slows by 1 px when
			// above speed. For example, speed 13 from velX 0 goes to 1536 and then 1792, a step of
			// 7 px.
			if (Game.cameraX >> 2 == Game.camX >> 2) {
				Game.velX = (speedX << 8) / 2;
			} else if (Game.velX + 256 < speedX << 8) {
				if (Game.velX < 1536)
					Game.velX = 1536;
				Game.velX += 256;
			} else if (Game.velX - 256 > speedX << 8) {
				Game.velX -= 256;
			}
			// Vertically the bucket is 2 px, and velY only speeds up, by 2 px per frame, while it
			// is below speedY.
			if (Game.cameraY >> 1 == Game.camY >> 1) {
				Game.velY = (speedY << 8) / 2;
			} else if (Game.velY < speedY << 8) {
				Game.velY += 512;
			}
			// Game.stepTo receives the remaining distance and the whole-pixel velocity, and its
			// result is added to the camera.
			Game.cameraX += Game.stepTo(dx, Game.velX >> 8);
			Game.cameraY += Game.stepTo(dy, Game.velY >> 8);
		} else if (Game.focusMode == 5 || Game.focusMode == 3) {
			int dx = Game.camX - Game.cameraX;
			int dy = Game.camY - Game.cameraY;
			// Modes 3 and 5 pass a fixed 30 px to stepTo on both axes.
			Game.cameraX += Game.stepTo(dx, 30);
			Game.cameraY += Game.stepTo(dy, 30);
		} else if (Game.focusMode == 7) {
			if (Game.cutscene == null || !Game.cutscene.isWaitingForPage()) {
				int dy = Game.camY - Game.cameraY;
				// x advances by the hero's speed rather than toward camX. speedA is used unless
				// the hero is outside states 72 and 62 and speedB exceeds |moveDx|, in which case
				// moveDx is used. slowScroll divides the step by zoomDiv.
				int step = Game.focusActor.speedA;
				if (Game.focusActor.state != 72 && Game.focusActor.state != 62
						&& Game.focusActor.speedB > Game.abs(Game.focusActor.moveDx))
					step = Game.focusActor.moveDx;
				if (Game.slowScroll)
					step /= Game.zoomDiv;
				// speedA, or moveDx, is 8.8 fixed point. Only whole pixels are applied each frame, and
				// the fraction is dropped.
				Game.cameraX += step >> 8;
				Game.cameraY += Game.stepTo(dy, 3);
			} else {
				int dx = Game.camX - Game.cameraX;
				int dy = Game.camY - Game.cameraY;
				Game.cameraX += Game.stepTo(dx, 30);
				Game.cameraY += Game.stepTo(dy, 30);
			}
		} else if (Game.focusMode == 8) {
			// Mode 8 closes the whole x distance in one frame, while y eases through stepTo with
			// 3.
			int dx = Game.camX - Game.cameraX;
			int dy = Game.camY - Game.cameraY;
			Game.cameraX += dx;
			Game.cameraY += Game.stepTo(dy, 3);
		}
	}

	public static void refreshView(int x, int y, int w, boolean min, boolean vis, boolean big, int height) {
		Game.redraw();
	}

	static void markUsedSprites() {
		// Each call starts from no sprite sets needed and marks only what the records use.
		for (int i = 0; i < 18; i++) {
			Game.spritesNeeded[i] = 0;
		}
		// A record holds at most 26 shorts. buff is shared across records, so fields past a
		// record's count keep earlier values.
		short[] buff = new short[26];
		// each record: a count, then that many little-endian shorts
		for (int i = 0; i < Game.actorRecords.length;) {
			byte size = Game.actorRecords[i++];
			for (int j = 0; j < size; j++) {
				// The low byte is masked to 0-255 and the high byte keeps its sign. For example,
				// bytes 0x04 0x00 give 4, and 0x10 0xFF give -240.
				buff[j] = (short) ((Game.actorRecords[i++] & 0xff) + (Game.actorRecords[i++] << 8));
			}
			// A kind maps to a sprite set through kindSprites, where -1 means none. Kinds 4, 19
			// and 33 also mark a set chosen by field 4 or field 9.
			if (buff[0] < Game.kindSprites.length && Game.kindSprites[buff[0]] != -1)
				Game.spritesNeeded[Game.kindSprites[buff[0]]] = 1;
			if (buff[0] == 4 && buff[4] < Game.objectSprites.length && Game.objectSprites[buff[4]] >= 0)
				Game.spritesNeeded[Game.objectSprites[buff[4]]] = 1;
			if (buff[0] == 19 && buff[4] < Game.propSprites.length && Game.propSprites[buff[4]] >= 0)
				Game.spritesNeeded[Game.propSprites[buff[4]]] = 1;
			if (buff[0] == 33 && buff[9] < Game.mapTypes33.length && Game.mapTypes33[buff[9]] >= 0)
				Game.spritesNeeded[Game.mapTypes33[buff[9]]] = 1;
		}
	}

	static void collectSprites() {
		// Kinds 34 and 22 are gathered even when isActive is false.
		Game.countA = 0;
		Game.countB = 0;
		Game.countC = 0;
		Actor.resetSortCount();
		Game.clearSpriteLists();
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.isActive(Game.actors[i])
					|| Game.actors[i].kind == 34
					|| Game.actors[i].kind == 22) {
				Actor actor;
				int attr = Game.attributesOf(actor = Game.actors[i]);
				// Kinds 2 and 108 are always removed, and kinds 20, 8 and 39 are removed when any
				// attribute bit above the low four is set. The loop still considers the removed
				// actor for the lists below.
				if (actor.kind == 2 || actor.kind == 108
						|| (actor.kind == 20 && (attr & 0xfffffff0) != 0)
						|| (actor.kind == 8 && (attr & 0xfffffff0) != 0)
						|| (actor.kind == 39 && (attr & 0xfffffff0) != 0)) {
					Game.removeActor(actor);
				}
				// Any bit above the low four adds the actor to slotsB, appended in actor order,
				// with at most 13 entries.
				if ((attr & 0xfffffff0) != 0) {
					if (Game.countB < 13) {
						Game.addToList(Game.slotsB, actor, Game.countB,
								Game.countB);
						Game.countB++;
					}
				}
				// Mask 0xfffffff5 also tests bits 0 and 2. Its box is refreshed before the
				// visibility test because isVisible reads it.
				if ((attr & 0xfffffff5) != 0) {
					ActorLogic.updateBox(actor, 4);
					if (Game.isVisible(actor)) {
						if (Game.countA < 13) {
							// Keeps slotsA in draw order by inserting before the first entry the
							// actor draws before. For example, if drawsBefore first holds at j =
							// 1, the actor goes in at index 1, and otherwise it is appended. The
							// list is capped at 13.
							int j = 0;
							for (; j < Game.countA; j++) {
								if (Game.drawsBefore(actor, Game.slotsA[j])) {
									Game.addToList(Game.slotsA, actor, j,
											Game.countA);
									Game.countA++;
									break;
								}
							}
							if (j == Game.countA) {
								Game.addToList(Game.slotsA, actor, Game.countA,
										Game.countA);
								Game.countA++;
							}
						}
					}
				}
			}
		}
		// cooldown drops by one per call and never goes below 0.
		if (Actor.cooldown <= 0)
			Actor.cooldown = 0;
		else
			Actor.cooldown--;
	}

	/**
	 * Updates every live actor that the AI pass after it does not update (the player, its summon,
	 * the enemies and the allies). Actors outside the view only animate unless always active.
	 */
	static void updateActors() {
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[i];
			if (actor == null || (actor.flags & 0x8000) != 0 || actor == Game.player
					|| (Game.player != null && actor == Game.player.summon)
					|| inList(Game.enemies, Game.enemyCount, actor)
					|| inList(Game.allies, Game.allyCount, actor))
				continue;
			// The box is refreshed first because isVisible reads it to choose between a full
			// update and animation only.
			ActorLogic.updateBox(actor, 4);
			actor.update(!Game.isVisible(actor));
		}
	}

	private static boolean inList(Actor[] list, int count, Actor actor) {
		// A linear scan, so each actor costs up to enemyCount + allyCount comparisons.
		for (int i = 0; i < count; i++) {
			if (list[i] == actor)
				return true;
		}
		return false;
	}

	public static void drawStatusIcons(int x, int y) {
		int width;
		// Nothing is drawn when getClipRounds returns 0. Icon 7 is clipped to rounds + 14 px, for
		// example 20 px for 6 rounds.
		if ((width = Game.focusActor.getClipRounds()) != 0) {
			Game.clipIcon(2, 7, width + 15 - 1, -1);
			Game.drawIcon(2, 6, x, y);
			Game.drawIcon(2, 7, x, y);
			int timer = Game.focusActor.getTimer();
			// The overlay icon 8 shows while blinking or flashing, or when the timer is exactly
			// 50000.
			if (Game.isBlinking() || Game.isFlashing()) {
				Game.drawIcon(2, 8, x, y);
			} else if (timer == 50000) {
				Game.drawIcon(2, 8, x, y);
			}
		}
	}

	public static void drawSecondaryStatus(int x, int y) {
		int width;
		// (activeSlot + 1) % 2 selects the other of two slots: 0 gives 1 and 1 gives 0. Icon 5 is
		// clipped to its rounds + 16 px.
		int index = (Game.focusActor.activeSlot + 1) % 2;
		if ((width = Game.focusActor.getSlotRounds(index)) != 0) {
			Game.clipIcon(2, 5, width + 17 - 1, -1);
			Game.drawIcon(2, 4, x, y);
			Game.drawIcon(2, 5, x, y);
		}
	}

	public static void drawProgressBar(int x, int y) {
		Game.setRegion(1, 1, 0, 0);
		int[] rect = Game.barRect(Game.barSprite, 1, 0);
		// Scales the full bar width by current / maximum. For example, width 60 with params[2] 30 of
		// 90 gives 60 * 30 / 90 = 20.
		rect[2] = rect[2] * Game.focusActor.params[2] / Game.focusActor.params[1];
		Game.setClip(rect[0], rect[1], rect[2], rect[3]);
		// params[1] must be nonzero for the division above. Below a third of the maximum, region 3
		// is drawn instead of 2. For example, with a maximum of 90, 29 gives region 3 and 30 gives
		// region 2.
		if (Game.focusActor.params[2] < Game.focusActor.params[1] / 3) {
			Game.setRegion(1, 3, 0, 0);
		} else {
			Game.setRegion(1, 2, 0, 0);
		}
		// The clip is reset before region 0 is drawn so that it is drawn unclipped.
		Game.setClip(0, 0, 240, 320);
		Game.setRegion(0, 1, 0, 0);
	}

	public static void startStage(int type, int x, int y) {
		// The previous prompt's sprites are dropped, and a type other than 1, 2 or 3 leaves
		// trackSprites null.
		Game.trackSprites = null;
		Game.trackType = type;
		switch (Game.trackType) {
			case 1:
				Game.trackSprites = new Animation[3];
				// The loop bound is trackIds.length while three sprites are allocated, so trackIds
				// must have at most 3 entries. Completion is counted against trackSprites.length,
				// and each sprite shows action 43 plus its key id.
				for (int i = 0; i < Game.trackIds.length; i++) {
					Game.trackIds[i] = Game.randomRange(0, 9);
					Game.trackSprites[i] = new Animation(Game.loaders[3], x, y);
					Game.trackSprites[i].setAction(43 + Game.trackIds[i], -1);
				}
				break;
			case 2:
				// Type 2 is a meter that starts from the trackTimer value of 50 set below.
				Game.trackSprites = new Animation[1];
				Game.trackSprites[0] = new Animation(Game.loaders[3], x, y);
				Game.trackSprites[0].setAction(48, -1);
				break;
			case 3:
				Game.trackSprites = new Animation[1];
				// QTE_KEYS and QTE_FRAMES are parallel tables, and trackIds[0] here holds a key
				// mask rather than a bit number.
				int i = Game.randomRange(0, GameTables.QTE_KEYS.length);
				Game.trackIds[0] = GameTables.QTE_KEYS[i];
				Game.trackSprites[0] = new Animation(Game.loaders[3], x, y);
				Game.trackSprites[0].setAction(GameTables.QTE_FRAMES[i], -1);
				break;
		}
		// Shared by all three types. updateCutscene polls updateStage while trackActive is set.
		Game.trackStep = 0;
		Game.trackActive = true;
		Game.trackTimer = 50;
		// the play stops until updateCutscene has the result
		Game.cutscenePlaying = true;
	}

	public static int updateStage() {
		// Returns 0 while pending, 1 on success and 2 on failure.
		switch (Game.trackType) {
			case 1:
				if (Game.isKeyPressed(32767)) {
					// A press matching bit trackIds[trackStep] advances, and the last match ends
					// the prompt with success. A wrong press starts action 53 plus the id, and the
					// loop below reports failure once that finishes.
					if (Game.isKeyPressed(1 << Game.trackIds[Game.trackStep])) {
						if (++Game.trackStep >= Game.trackSprites.length) {
							Game.trackActive = false;
							return 1;
						}
					} else if (Game.trackSprites != null
							&& Game.trackSprites[Game.trackStep] != null) {
						Game.trackSprites[Game.trackStep].setAction(
								53 + Game.trackIds[Game.trackStep], 1);
					}
				}
				break;
			case 2:
				// +25 per press and -2 on other frames, floored at 0. For example, from 50, two
				// presses reach 100, which succeeds.
				if (Game.isKeyPressed(32)) {
					Game.trackTimer += 25;
					Game.playSound(15);
				} else {
					Game.trackTimer -= 2;
				}
				if (Game.trackTimer < 0) {
					Game.trackTimer = 0;
				}
				if (Game.trackTimer >= 100) {
					Game.trackTimer = 100;
					return 1;
				}
				break;
			case 3:
				// The first press decides: the expected mask gives 1 and any other key gives 2.
				if (Game.isKeyPressed(32767)) {
					Game.playSound(15);
					if (Game.isKeyPressed(Game.trackIds[0])) {
						return 1;
					} else {
						return 2;
					}
				}
				break;
		}
		// Any sprite whose action is 53 or above and whose animation has finished ends the prompt
		// with failure. Only type 1 sets these actions.
		for (int i = 0; Game.trackSprites != null && i < Game.trackSprites.length; i++) {
			if (Game.trackSprites[i] != null) {
				if (Game.trackSprites[i].getAction() >= 53
						&& Game.trackSprites[i].isFinished()) {
					Game.trackActive = false;
					return 2;
				}
			}
		}
		return 0;
	}

	public static boolean loadTrack(Actor trackActor, Loader trackLoader,
			boolean trackFacing, int trackStart, int trackEnd, int force) {
		// z is reset even when the call returns false.
		Game.focusActor.z = 0;

		if (trackStart == -1)
			return false;
		Game.portrait = null;
		// Fresh portrait and next-page marker animations are created on every page.
		Game.portrait = new Animation(Game.loaders[9], 0, 0);
		Game.portrait.setAction(1, -1);
		Game.nextMark = null;
		Game.nextMark = new Animation(Game.loaders[9], 0, 0);
		Game.nextMark.setAction(6, -1);
		Game.trackActor = trackActor;
		Game.trackLoader = trackLoader;
		Game.trackFacing = trackFacing;
		Game.trackStart = trackStart;
		Game.trackIndex = trackStart;
		Game.trackEnd = trackEnd;
		// force 1 with flagA set keeps the page closed and locks the cutscene. Calls from
		// advanceTrack pass 0 and so always open the page.
		if ((force == 1) && Game.flagA) {
			Game.pageOpen = false;
			Game.cutscene.locked = true;
		} else
			Game.pageOpen = true;
		Game.trackFrame = 0;
		if (Game.trackFacing)
			Game.pageText = Game.getText(Game.trackIndex);
		else {
			// Names starting with '#' carry a three-character prefix. The third character ('0' to
			// '6') selects the portrait animation further down.
			if (Game.strings[Game.trackIndex].startsWith("#")) {
				Game.pageText = Game.strings[Game.trackIndex].substring(3);
			} else
				Game.pageText = Game.strings[Game.trackIndex];
		}

		// Text is wrapped narrower, at 108 px, when a speaker actor is set, and at 174 px
		// otherwise. advanceTrack reads the wrapped line count from trackData[0].
		if (Game.trackActor != null)
			Game.trackData = Game.trackLoader.wrapText(Game.pageText, 108, 0);
		else
			Game.trackData = Game.trackLoader.wrapText(Game.pageText, 174, 0);
		if (Game.cutscene != null)
			Game.cutscene.waitForPage();
		// The portrait is chosen from the raw string even when the text came from getText. '0' and
		// '2' give action 1, '1' gives 2, '3' gives 4, '4' gives 5, '5' gives 8 and '6' gives 11,
		// and any other character keeps action 1.
		if (Game.strings[Game.trackIndex].startsWith("#")) {
			switch (Game.strings[Game.trackIndex].charAt(2)) {
				case 48:
					Game.portrait.setAction(1, -1);
					break;
				case 49:
					Game.portrait.setAction(2, -1);
					break;
				case 50:
					Game.portrait.setAction(1, -1);
					break;
				case 51:
					Game.portrait.setAction(4, -1);
					break;
				case 52:
					Game.portrait.setAction(5, -1);
					break;
				case 53:
					Game.portrait.setAction(8, -1);
					break;
				case 54:
					Game.portrait.setAction(11, -1);
					break;
			}
		}
		return true;
	}

	public static void advanceTrack() {
		if (Game.trackActor != null) {
			// With a speaker, each call moves one line ahead without waiting for a key, then on to
			// the next string up to trackEnd.
			if (Game.trackFrame + 1 < Game.trackData[0]) {
				++Game.trackFrame;
			} else if (Game.trackIndex < Game.trackEnd) {
				++Game.trackIndex;
				Game.trackFrame = 0;
				loadTrack(Game.trackActor, Game.trackLoader,
						Game.trackFacing, Game.trackIndex, Game.trackEnd,
						0);
			} else {
				// Closing the page sets phase 1, tells the cutscene, and starts trackTimerB at 10.
				Game.pageOpen = false;
				Game.phase = 1;
				if (Game.cutscene != null) {
					Game.cutscene.pageClosed();
				}
				Game.trackTimerB = 0xA;
			}
		} else {
			// Without a speaker, the portrait and marker animate, and only a press of mask 16416
			// moves ahead.
			Game.portrait.update(Game.trackSpeed);
			Game.nextMark.update(Game.trackSpeed);
			if (Game.isKeyPressed(16416)) {
				Game.playSound(13);
				// Each press shows the next pair of lines. For example, with 5 lines frames 0, 2
				// and 4 are shown, and the press at 4 moves to the next string.
				if (Game.trackFrame + 2 < Game.trackData[0]) {
					Game.trackFrame += 2;
				} else if (Game.trackIndex < Game.trackEnd
						&& Game.trackStart < Game.trackEnd) {
					// loadTrack sets trackIndex to trackStart, so catching trackStart up first
					// keeps the two counters equal before the increment.
					if (Game.trackStart < Game.trackIndex) {
						Game.trackStart = Game.trackIndex;
					}
					++Game.trackStart;
					loadTrack(null, Game.trackLoader, Game.trackFacing,
							Game.trackStart, Game.trackEnd, 0);
				} else {
					Game.pageOpen = false;
					Game.phase = 1;
					Game.trackTimerB = 0xA;
					if (Game.cutscene != null) {
						Game.cutscene.pageClosed();
					}
				}
			}
		}
	}

	/**
	 * One frame while Game.cutscenePlaying: the dialogue track, the quick-time event and the
	 * cutscene advance, and the flag drops once no page or prompt is open. A quick-time event
	 * that succeeds warps the hero to the waypoint Hero.warpTo named, as a door does.
	 */
	static void updateCutscene() {
		// Order matters: the page advances first, then the prompt, then the cutscene, and the flag
		// is checked last against the updated state.
		if (Game.pageOpen)
			advanceTrack();
		if (Game.trackActive) {
			int result = updateStage();
			if (result != 0) {
				Game.trackActive = false;
				// The player moves only on success when the waypoint exists. Any nonzero result
				// returns the player to state 1.
				Waypoint target = Actor.findCurveById(Hero.warpTargetId);
				if (result == 1 && target != null) {
					Game.player.x = target.x;
					Game.player.y = target.y;
				}
				Game.player.changeState(1);
			}
		}
		if (Game.cutscene != null) {
			if (Game.cutscene.isPlaying())
				Game.cutscene.update();
			// A finished cutscene is dropped and key masks 16416, 32768 and 65536 are cleared.
			if (Game.cutscene.isFinished()) {
				Game.cutscene = null;
				Game.clearKey(16416);
				Game.clearKey(32768);
				Game.clearKey(65536);
			}
		}
		// The cutscene itself does not hold the flag. Play resumes once no page or prompt is open,
		// even if a cutscene is still set.
		if (!Game.pageOpen && !Game.trackActive)
			Game.cutscenePlaying = false;
	}
}
