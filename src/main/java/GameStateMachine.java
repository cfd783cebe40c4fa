// Drives the level loading steps and the per-screen state handling.
public final class GameStateMachine {

	// Soft key mapping depends on the device flags.
	private static void configureKeys() {
		// The branches are tested in order, so a device that sets 256 or 512 takes the first
		// branch even when 1024 or 2048 is also set. Layer 200 gets -60 in each branch. With none
		// of the four flags, no depth is changed.
		if (Game.hasFlag(256)
				|| Game.hasFlag(512)) {
			Game.setLayerDepth(200, -60);
			Game.setLayerDepth(201, -50);
		} else if (Game.hasFlag(2048)) {
			Game.setLayerDepth(200, -60);
			Game.setLayerDepth(202, 100);
		} else if (Game.hasFlag(1024)) {
			Game.setLayerDepth(200, -60);
			Game.setLayerDepth(202, -70);
			Game.setLayerDepth(203, -80);
		}
	}

	/**
	 * Performs a single step of the phase selected by Game.phase, using Game.step as the index,
	 * then advances the counter. Phase 0 opens the startup resources, builds the shared loaders
	 * and sets the unlock table. Phase 1 loads the current level's strings, map, scripts, sprites
	 * and actors. Phase 2 releases level sprites and tiles. A step number with no case does
	 * nothing, but it still counts toward Game.stepLimit.
	 */
	public static void runLoadStep() {
		// An exception in any step is printed and swallowed, so the counter below still advances
		// and loading continues with the next step.
		try {
			if (Game.phase == 0) {
				switch (Game.step) {
				case 0:
					// Reads section 0 of the file named after the current language into
					// Game.textLines.
					loadStringTable(
							"/" + Game.getName(Game.language),
							0);
					break;
				case 1:
					// The resource opened here stays open for steps 2 and 3, which read from it,
					// and is closed at step 4.
					Game.loadResource("/FONT");
					break;
				case 2:
					// The chained assignment stores one loader object in both slots. The two
					// setCharMap calls in step 3 therefore act on the same instance.
					Game.loaders[6] = Game.loaders[7] = Game
							.createLoader(1, 7, false, false);
					break;
				case 3:
					// Block 0 of the open resource must hold a short array. Otherwise the cast
					// throws, and the outer catch skips the rest of this step.
					short[] charMap = (short[]) Game
							.loadArray(0);
					Game.loaders[6].setCharMap(charMap);
					Game.loaders[7].setCharMap(charMap);
					break;
				case 4:
					Game.closeResource();
					break;
				case 5:
					// Steps 7 to 13 read from this resource, which step 14 closes. Steps 6, 8, 9
					// and 12 have no case and only advance the counter.
					Game.loadResource("/4");
					break;
				case 7:
					Game.loaders[3] = Game
							.createLoader(1, 1, true, true);
					break;
				case 10:
					Game.loaders[9] = Game
							.createLoader(2, 1, true, true);
					break;
				case 11:
					Game.loaders[10] = Game
							.createLoader(3, 1, true, true, false);
					break;
				case 13:
					// Loader 11 backs both the cursor and its icon. The text screens also use it
					// later to paint their scroll arrows.
					Game.loaders[11] = Game
							.createLoader(
									4,
									3,
									true, false,
									false);
					Game.cursorIcon = new Animation(
							Game.loaders[11], 0, 0);
					Game.cursor = new Animation(
							Game.loaders[11], 0, 0);
					break;
				case 14:
					Game.closeResource();
					break;
				case 15:
					Game.initResources();
					break;
				case 17:
					// The unlock table is set up before "/19" is opened, and step 18 closes that
					// resource. Entries 0 to 19 are set in every case. Entry 20 is set only when
					// the device has extra stages, and entry 21 only when it also has the final
					// stage.
					Game.initUnlocks();
					Game.loadResource("/19");
					Game.setUnlocked(0, false);
					Game.setUnlocked(1, false);
					Game.setUnlocked(2, false);
					Game.setUnlocked(3, false);
					Game.setUnlocked(4, false);
					Game.setUnlocked(5, false);
					Game.setUnlocked(6, false);
					Game.setUnlocked(7, false);
					Game.setUnlocked(8, false);
					Game.setUnlocked(9, false);
					Game.setUnlocked(10, false);
					Game.setUnlocked(11, false);
					Game.setUnlocked(12, false);
					Game.setUnlocked(13, false);
					Game.setUnlocked(14, false);
					Game.setUnlocked(15, false);
					Game.setUnlocked(16, false);
					Game.setUnlocked(17, false);
					Game.setUnlocked(18, false);
					Game.setUnlocked(19, false);
					if (Device.hasExtraStages()) {
						Game.setUnlocked(20, false);
						if (Device.hasFinalStage()) {
							Game.setUnlocked(21, false);
						}
					}
					break;
				case 18:
					Game.closeResource();
					break;
				default:
					break;
				}
			} else if (Game.phase == 1) {
				switch (Game.step) {
				case 0:
					// Step 0 releases what a previous level left in loader slots 8 and 3. Loader 3
					// is rebuilt at step 6.
					Game.setBusy(true);
					if (Game.loaders != null) {
						if (Game.loaders[8] != null) {
							Game.loaders[8].release();
							Game.loaders[8] = null;
						}
						if (Game.loaders[3] != null) {
							Game.loaders[3].release();
							Game.loaders[3] = null;
							byte poolID;
							// findSlot returns -1 when no common pool is tagged 1, and then no
							// pool is freed.
							if ((poolID = Game.findSlot(
									Game.commonPoolIds,
									(byte) 1)) != -1) {
								Loader.freePool(poolID);
							}
						}
					}
					Game.releaseMemory();
					break;
				case 1:
					// Section numbers are offset by one, so level 2 reads section 3. Section 0
					// holds the table loaded in phase 0.
					loadLocalizedStrings(
							"/" + Game.getName(Game.language),
							1 + Game.levelNum);
					break;
				case 2:
					// levelNames stores two paths per level. The even index (levelNum << 1) is
					// opened here, and the odd one is opened at step 8. For level 3 these are
					// indices 6 and 7.
					Game.loadResource(Game.levelNames[(Game.levelNum << 1)]);
					break;
				case 3:
					// The tile loader array is rebuilt on each level load, and only slot 1
					// receives a loader from createLoader. With none of the four flags,
					// tileLoaders is left null.
					if (Game.tileLoaders != null) {
						Game.tileLoaders = null;
					}
					if (Game.hasFlag(256)) {
						Game.tileLoaders = new Loader[5];
						Game.tileLoaders[1] = new Loader();
						Game.tileLoaders[1] = Game.createLoader(0,
								1, true, true);
					} else if (Game.hasFlag(512) || Game.hasFlag(1024)) {
						Game.tileLoaders = new Loader[5];
						Game.tileLoaders[1] = new Loader();
						Game.tileLoaders[1] = Game.createLoader(0,
								1, true, true);
					} else if (Game.hasFlag(2048)) {
						Game.tileLoaders = new Loader[5];
						Game.tileLoaders[1] = new Loader();
						Game.tileLoaders[4] = new Loader();
						Game.tileLoaders[1] = Game.createLoader(0, 1, true, true);
					}
					break;
				case 4:
					Game.closeResource();
					break;
				// the prompt sprite released in step 0 is loaded again for the level's quick-time
				// events
				case 5:
					Game.loadResource("/4");
					break;
				case 6:
					// This is the same loader that step 0 released. It is read from "/4", which
					// steps 5 and 7 open and close.
					Game.loaders[3] = Game
							.createLoader(1, 1, true, true);
					break;
				case 7:
					Game.closeResource();
					break;
				case 8: // open the level data and its script table
					Game.loadResource(Game.levelNames[(Game.levelNum << 1) + 1]);
					if (Game.mapData != null) {
						Game.mapData = null;
					}
					if (Game.actorRecords != null) {
						Game.actorRecords = null;
					}
					// Without any of these four flags the step ends here, and mapData and actorRecords
					// stay null.
					if (!(Game.hasFlag(256))
							&& !(Game.hasFlag(512))) {
						if (!(Game.hasFlag(1024))
								&& !(Game.hasFlag(2048))) {
							break;
						}
					}
					// The map array is created only for devices with one of the four flags. Step 9
					// fills indices 0 to 4 and 7 to 14.
					Game.mapData = new int[19];
					// The 240 by 260 view and the 20 by 20 cell size passed here are the same
					// numbers step 9 uses for tile counts and scroll limits.
					Animation.setViewport(240, 260, 20, 20);
					Game.setCameraTarget(0);
					// Block 0 holds the actor records that step 35 spawns and that restoreGame
					// replays or matches against a save.
					Game.actorRecords = Game
							.loadData(0);
					byte[] scriptTable = Game.loadData(1);

					// The table is parsed sequentially. Byte 0 is the script count. Each script is
					// a little-endian id, an entry-count byte and two unused bytes. Each entry is
					// a type byte, one more byte, two extra bytes for types 2 and 3, a
					// little-endian command count, and then the commands.
					int byteIndex = 0;
					byteIndex++; // first byte is the number of scripts

					short scriptCount;
					Game.levelScripts = new byte[scriptCount = (short) scriptTable[0]][][];
					Game.scriptIds = new short[scriptCount];
					for (int i = 0; i < scriptCount; i++) {
						short commandCount;
						// Little-endian: the bytes 0x34 then 0x12 give id 0x1234.
						Game.scriptIds[i] = (short) (((scriptTable[byteIndex]) & 0xff) + (((scriptTable[byteIndex + 1]) & 0xff) << 8));
						byteIndex += 2;
						byte entryCount = scriptTable[byteIndex];
						byteIndex++;
						// These two bytes after the entry count are passed over and not stored.
						byteIndex += 2;
						Game.levelScripts[i] = new byte[entryCount][];
						int stackStart[] = new int[entryCount];
						for (int n = 0; n < entryCount; n++) {
							// start marks the entry's type byte, so the copy made below includes
							// the entry header.
							int start = byteIndex;
							byte eventType;
							eventType = scriptTable[byteIndex];
							byteIndex++;
							byteIndex++;
							switch (eventType) {
							case 2:
								byteIndex += 2;
								break;
							case 3:
								byteIndex += 2;
								break;
							default:
								break;
							}
							commandCount = (short) (((scriptTable[byteIndex]) & 0xff) + (((scriptTable[byteIndex + 1]) & 0xff) << 8));
							byteIndex += 2;
							// stackInit marks where this entry's commands begin. Its distance from
							// start is stored after the copied bytes.
							int stackInit = byteIndex;
							// Each command is two bytes that are passed over, a byte giving the
							// number of arguments, and then that many arguments. Each argument is
							// an opcode byte followed by operand bytes whose count depends on the
							// opcode.
							for (int cmd = 0; cmd < commandCount; cmd++) {
								byteIndex += 2;
								byte argSize;
								argSize = scriptTable[byteIndex];
								byteIndex++;
								for (int argIndex = 0; argIndex < argSize; argIndex++) {
									byte opcode;
									// Because byte is signed, only raw values 100 to 127 reach
									// getCommandSize. Smaller values are sized by the table below.
									if ((opcode = scriptTable[byteIndex++]) >= 100) {
										byteIndex += Game
												.getCommandSize(opcode);
									} else {
										switch (opcode) {
										case 11:
										case 12:
										case 21:
										case 31:
										case 41:
											byteIndex += 2;
											byteIndex += 2;
											break;
										case 22:
										case 32:
										case 42:
											byteIndex++;
											break;
										case 23:
										case 24:
										case 25:
										case 43:
										case 44:
											byteIndex += 4;
											break;
										case 34:
										case 35:
										case 36:
											// For 34 this is ((0 % 3 + 1) << 1) + 2 = 4 bytes. For
											// 35 it is 6, and for 36 it is 8.
											byteIndex += (((opcode - 34) % 3 + 1) << 1) + 2; // one short plus 1 to 3 shorts
											break;
										case 37:
										case 38:
										case 39:
											// (opcode - 34) % 3 maps 37, 38 and 39 to 0, 1 and 2.
											// That gives 2, 4 and 6 bytes.
											byteIndex += (((opcode - 34) % 3 + 1) << 1); // 1 to 3 shorts
											break;
										// Opcodes below 100 that are not listed carry no operand
										// bytes.
										default:
											break;
										}
									}
								}
							}
							int dataSize;
							dataSize = byteIndex - start;
							// Each stored entry is its raw bytes plus two trailing bytes holding
							// the little-endian command offset. For a type 2 entry, the header is
							// type, one byte, two extra bytes and a two-byte count, so the offset
							// is 6 and the trailing bytes are 6 and 0.
							Game.levelScripts[i][n] = new byte[dataSize + 2];
							stackStart[n] = stackInit - start;
							System.arraycopy(scriptTable, start, Game.levelScripts[i][n], 0, dataSize);
							Game.levelScripts[i][n][dataSize] = (byte) stackStart[n];
							Game.levelScripts[i][n][dataSize + 1] = (byte) (stackStart[n] >> 8);
						}
					}
					break;
				case 9:
					int actorStart = Game.actorIndex[Game.levelNum];
					// Layer 1 is built from blocks 8 and 6 of the level data opened at step 8,
					// drawn with tile loader 1. Step 10 closes that data.
					Animation.loadLayer(1, Game.loadData(8), Game.loadData(6),
							null, Game.tileLoaders[1], 1, 16, 0, 0);
					Animation.setLayerPosition(1, 0, 0);
					// Layer depths are assigned only after the level layer exists.
					configureKeys();
					Game.mapData[2] = Animation.getLayerWidth(1); // map width in pixels
					Game.mapData[3] = Animation.getLayerHeight(1); // map height in pixels
					// With 20-pixel cells, an 800 by 600 map gives 40 by 30 tiles, and index 4
					// becomes 1200.
					Game.mapData[0] = Game.mapData[2]
							/ 20; // map width in tiles
					Game.mapData[1] = Game.mapData[3]
							/ 20; // map height in tiles
					Game.mapData[4] = Game.mapData[0]
							* Game.mapData[1];
					Game.mapData[7] = 0;
					Game.mapData[9] = 0;
					// This is the width left after the 240-pixel view from setViewport. An
					// 800-wide map gives 560, and a 600-high map gives 600 - 260 = 340 at index
					// 10.
					Game.mapData[8] = Game.mapData[2]
							- 240;
					Game.mapData[10] = Game.mapData[3]
							- 260;
					Game.mapData[11] = 0;
					Game.mapData[12] = 0;
					Game.mapData[13] = 0;
					Game.mapData[14] = 0;
					// Block 2 of the same level data is kept in Game.blockData, and the resource
					// is closed at the next step.
					Game.blockData = Game
							.loadData(2);
					break;
				case 10:
					Game.closeResource();
					break;
				case 11:
					// This runs before steps 13 to 30, which read Game.spritesNeeded and the
					// unlock table to choose which sprites to build.
					GameLogic.markUsedSprites();
					break;
				case 12:
					// "/5" remains open across the 18 sprite steps and is closed at step 31. The
					// sprite array is created only when phase 2 has cleared it or it has never
					// existed.
					Game.loadResource("/5");
					if (Game.sprites == null) {
						Game.sprites = new Loader[18];
					}
					break;
				case 31:
					Game.closeResource();
					break;
				case 32:
					Game.loadResource("/18");
					break;
				case 33:
					// Each mapEntries row holds a sprite slot, a key passed to attachData, and a
					// block index in "/18". Rows whose slot was not loaded are skipped.
					for (int entry = 0; entry < Game.mapEntries.length; entry++) {
						if (Game.sprites[(Game.mapEntries[entry][0])] != null) {
							Game.sprites[(Game.mapEntries[entry][0])].attachData(
									Game.mapEntries[entry][1],
									Game.loadData(Game.mapEntries[entry][2]));
						}
					}
					break;
				case 34:
					Game.closeResource();
					break;
				case 35:
					if (Game.actorRecords != null) {
						// Actors are spawned only when the level supplied records. The lists are
						// reset after spawning, in both cases.
						Game.spawnActors(Game.actorRecords);
						Game.refreshActors(0);
					}
					Game.resetActorLists();
					break;
				case 36:
					Game.startLevel(Game.levelNum);
					break;
				default:
					// steps 13 to 30 load one actor sprite each
					if (Game.step < 13
							|| Game.step >= 31) {
						break;
					}
					// Step 13 maps to sprite slot 0 and step 30 to slot 17, which covers the 18
					// slots allocated at step 12.
					int spriteIndex = Game.step
							- 13;
					// A slot is built when it is flagged as needed or its unlock entry is set, and
					// only when it is still empty. A loader that survived from earlier is not
					// rebuilt.
					if ((Game.spritesNeeded[spriteIndex] == 1 || Game
							.isUnlocked(spriteIndex))
							&& Game.sprites[spriteIndex] == null) {
						Game.sprites[spriteIndex] = new Loader();
						// Slots differ in the second createLoader argument and in whether the
						// five-argument form is used. The default covers slots 1, 2, 6, 8, 9, 11
						// and 13.
						switch (spriteIndex) {
						case 0:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 255, true, true);
							break;
						case 3:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 1, true, true, false);
							break;
						case 4:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 3, true, true);
							break;
						case 5:
						case 15:
						case 16:
						case 17:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 1, true, true, false);
							break;
						case 7:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 15, true, true, false);
							break;
						case 10:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 1, true, true);
							break;
						case 12:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 15, true, true);
							break;
						case 14:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 1, true, true, false);
							break;
						default:
							Game.sprites[spriteIndex] = Game.createLoader(
									spriteIndex, 1, true, true);
							break;
						}
					}
					break;
				}
			} else if (Game.phase == 2) {
				switch (Game.step) {
				case 0:
					// The unload phase clears pending messages and the 20 curve slots before the
					// level is reset.
					Game.setBusy(true);
					Game.clearMessages();
					for (int el = 0; el < 20; el++) {
						Actor.curves[el] = null;
						Actor.curveCount = 0;
					}
					GameLogic.resetLevel(true);
					break;
				case 1:
					if (Game.sprites != null) {
						// free everything from the sprites array
						for (int slot = 0; slot < 18; slot++) {
							if (Game.sprites[slot] != null) {
								Game.sprites[slot].release();
								Game.sprites[slot] = null;
								byte poolID;
								if ((poolID = Game.findSlot(
										Game.levelPoolIds,
										(byte) slot)) != -1) {
									Loader
											.freePool(poolID
													+ Game.commonPoolIds.length + Game.pool.length);
								}
							}
						}
					}
					// Clearing the array makes phase 1 step 12 allocate a new one for the next
					// level.
					Game.sprites = null;
					break;
				case 2:
					GameLogic.freeTiles();
					Game.releaseMemory();
					break;
				case 3:
					Game.resetRound();
					Game.setPaused(false);
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Increments the load progress and checks if loading is finished
		if (!Game.loadDone) {
			// The counter advances even after a failed step. Once it reaches Game.stepLimit,
			// loadDone is set and later calls stop advancing it.
			Game.step++;
			if (Game.step >= Game.stepLimit) {
				Game.loadDone = true;
			}
		}
	}

	/*
	 * Rebuilds the level state. When the flag is false and a save exists, the
	 * actors are restored from the save buffer; otherwise all actors are
	 * spawned again from the level data.
	 */
	public static void restoreGame(boolean fromStart) {
		// This flag is read by the gameplay screen's setup, which shows the level intro and then
		// clears it.
		Game.reloading = true;
		Game.resetKeys();
		Game.clearMessages();

		GameLogic.resetLevel(false);
		if (Game.cutscene != null) {
			Game.cutscene.close();
		}
		Game.cutscene = null;
		Game.resetState();

		// Each restart that is not from the level start increases this counter. The results screen
		// uses it to reduce the bonus.
		if (!fromStart) {
			Game.stats[4]++;
		}

		// The save path returns before the respawn code below. If actorRecords is null, nothing is
		// restored or spawned.
		if (!fromStart && Game.hasSaveData()) {
			// Save buffer layout: offsets 0 and 2 hold the camera target, 4 gold, 8, 16 and 20 int
			// stats, 26 health, 28 mode, and 30 the number of saved actors. The 18-byte actor
			// records start at 32. Bytes 12 to 15 and 24 to 25 are not read here.
			if (Game.hasSaveData() && Game.actorRecords != null) {
				GameLogic.setCameraTarget(Game.readShort(Game.saveData, 0),
						Game.readShort(Game.saveData, 2));
				Game.gold = Game.readShort(Game.saveData, 4);
				Game.stats[0] = Game.readInt(Game.saveData, 8);
				Game.stats[2] = Game.readInt(Game.saveData, 16);
				Game.stats[3] = Game.readInt(Game.saveData, 20);
				Game.savedHealth = Game.readShort(Game.saveData, 26);
				Game.savedMode = Game.readShort(Game.saveData, 28);
				short aiCount = Game.readShort(Game.saveData, 30);
				int byteoffset = 0;
				// Each actorRecords record is a length byte followed by that many little-endian
				// shorts. params[0] is the actor type and params[1] is the script id used to match
				// a saved record.
				while (byteoffset < Game.actorRecords.length) {
					int paramCount;
					// The count byte is masked, so a record can hold 0 to 255 shorts.
					short[] params = new short[paramCount = Game.actorRecords[byteoffset++] & 0xff];
					for (int i = 0; i < paramCount; i++) {
						params[i] = (short) ((Game.actorRecords[byteoffset] & 0xff) | ((Game.actorRecords[byteoffset + 1] & 0xff) << 8));
						byteoffset += 2;
					}
					short script = params[1];
					// The saved records are searched linearly, and the first one with a matching
					// script id wins. A level actor with no match is not created.
					for (int i = 0; i < aiCount; i++) {
						// saved actor records are 18 bytes each, starting at 32
						int n = 32 + i * 18;
						// Each saved record holds the script id at +0, x and y at +2 and +4, the
						// action at +6, the state at +8, int flags at +10, the loop count at +14
						// and the depth at +16. For i = 2, the record starts at 32 + 36 = 68.
						if (script == Game.readShort(Game.saveData, n)) {
							short typeID = params[0];
							// create new actor and add to list
							Actor a = Actor.createEntity(typeID, params);
							a.moveDx = 0;
							a.moveDy = 0;
							if (a.kind == 0) {
								Game.player = (Hero) a;
								Game.player.resetStatus();
								Hero.resetWeapons();
							}
							if ((a.kind == 22)
									&& (a.params[2] > 0)) {
								Game.companion = a;
							}
							// Positions are kept in 1/256 pixel, so a saved x of 100 becomes
							// 25600.
							a.x = (Game.readShort(Game.saveData, (n + 2)) << 8);
							a.y = (Game.readShort(Game.saveData, (n + 4)) << 8);
							short action = Game.readShort(Game.saveData, (n + 6));
							a.state = Game.readShort(Game.saveData, (n + 8));
							a.flags = Game.readInt(Game.saveData, (n + 10));
							short loopCount = Game.readShort(Game.saveData, (n + 14));
							a.depth = Game.readShort(Game.saveData, (n + 16));
							// A failing setAction is ignored so that the remaining saved actors
							// are still restored. Kinds outside 0 to 99, or kinds for which
							// isKindTwo is true, keep the action chosen at creation.
							try {
								if (a.kind >= 0 && a.kind < 100
										&& !Actor.isKindTwo(a.kind)) {
									a.setAction(action, loopCount);
								}
							} catch (Exception ex) {
							}
							if (a.kind == 0) {
								// A set waypoint overrides the saved player position.
								if (Game.waypoint != null) {
									a.x = Game.waypoint.x;
									a.y = Game.waypoint.y;
								}
								// In states 60 to 62 a child actor is created at the player's
								// position and attached as the player's projectile.
								if (a.state == 60
										|| a.state == 61
										|| a.state == 62) {
									Actor arrow = a.spawnChild(a.x, a.y,
											1, true);
									((Hero) a).setProjectile(arrow);
								}
							} else if (a.kind == 38) {
								if (a.state == 1
										|| a.state == 2
										|| a.state == 5) {
									ActorLogic.updateBox(a, 1);
									a.params[12] = a.prevBounds[3];
								}
							} else if (a.kind == 15) {
								int weaponType = Actor.getSpriteKind(action);
								// For weapon type 2, the copied values are WEAPON_STATS[12] and
								// WEAPON_STATS[13]. When no type is found, both parameters become
								// -1.
								if (weaponType >= 0) {
									// WEAPON_STATS rows are 6 entries wide. Columns 0 and 1 of the
									// linked row are copied into the actor.
									int clipSize = GameTables.WEAPON_STATS[(weaponType * 6)];
									int reserveAmmo = GameTables.WEAPON_STATS[(weaponType * 6 + 1)];
									a.params[11] = clipSize;
									a.params[12] = reserveAmmo;
								} else {
									a.params[11] = -1;
									a.params[12] = -1;
								}
							} else if (a.kind == 20) {
								a.clearPath();
								// The path is cleared first. For mode 5 it is looked up again by
								// the curve id in params[9].
								if (a.params[5] == 5) {
									a.path = Actor.findCurveById(a.params[9]);
								}
							} else if (a.kind == 8) {
								a.state = 0;
							}
							break;
						}
					}
				}
				Game.refreshActors(0);
				Game.setCameraTarget(0);
			}
			// This return is taken whenever a save exists and the restart is not from the start,
			// even when actorRecords is null. In that case levelStarted and setBusy(false) below
			// are skipped.
			return;
		}
		Game.levelStarted = true;
		Game.setBusy(false);
		// The start path clears all 20 curve slots, empties the actor lists, and spawns every
		// actor again from the level records.
		for (int i = 0; i < 20; i++) {
			Actor.curves[i] = null;
			Actor.curveCount = 0;
		}
		Game.resetActorLists();
		Game.spawnActors(Game.actorRecords);
		Game.refreshActors(0);
		if (Game.player != null) {
			Hero.resetWeapons();
			Game.setCameraTarget(0);
		}
	}

	/**
	 * Dispatches one event to the screen selected by Game.mode. In the inline screens, event 0
	 * sets the screen up, 1 handles keys and logic, 2 draws, and 3 stores the selection or frees
	 * screen data. The gameplay screen also uses 4 and 5 to clear and set the frozen flag.
	 * Exceptions are printed, and the event is dropped.
	 */
	public static void handleScreenEvent(Game self, int event) {
		try {
			switch (Game.mode) {
			case 1:
				self.onState(event);
				break;
			case 2:
				Game.onIdle(event);
				break;
			case 3: {
				int state = event;
				// On entry the screen opens dialog 9. Choice 0 turns sound on and starts music 8,
				// and any other choice turns it off.
				if ((state) == 0) {
					MenuUtil.setPendingInput(-1, (-1), false);
					MenuUtil.showDialog(9, (0), false);
					Game.dialogActive = true;
					Game.dir = (1);
					Game.timer = (0L);
					Game.menuScrolled = false;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					if (Game.dialogAnswered) {
						Game.dialogAnswered = false;
						if (Game.dialogId == 9) {
							if (Game.dialogChoice == 0) {
								Game.soundOn = true;
								Game.playMusic(8, 1);
							} else {
								Game.soundOn = false;
							}
						}
					}
					// Key 16416 leaves for screen 6, whether or not the dialog has been answered.
					if (Game.isKeyPressed(16416)) {
						Game.setScreen(6);
					}
				}
				// With redraw at 1 the whole screen is painted. With redraw at 0 and no dialog,
				// only the 105 by 33 rectangle at 70,168 is repainted, so the blinking item can
				// change without a full draw.
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.dialogActive) {
						Game.drawBackground();
					} else {
						Game.drawLayout(3);
					}
					if (Game.dialogActive) {
						Game.drawDialog(Game.dialogId);
					} else {
						Game.setClip(0, 0, 240, 320);
						Game.drawItem(17, (3),
								(2), (0), (0));
						if (Game.blinkOn()) {
							Game.drawItem(16, (3), (1),
									(0), (0));
						}
					}
				}
				if ((state) == 2 && !(Game.dialogActive)
						&& (Game.redraw) == 0) {
					Game.setClip(70, 168, 105, 33);
					Game.drawLayout(3);
					if (Game.blinkOn()) {
						Game.drawItem(16, (3), (1),
								(0), (0));
					}
					Game.setClip(0, 0, 240, 320);
				}
				break;
			}
			case 4:
				self.onMessage(event);
				break;
			case 6:
				GameLogic.runPhase(self, event);
				break;
			case 7: {
				int state = event;
				if ((state) == 0) {
					MenuUtil.setItems((1), Game.stageItems,
							(4));
					// Items 28, 31 and 34 are removed from the stage menu. Then each stage from
					// unlockedStages up to the stage count is removed, except stage 0. With 4
					// unlocked of 10, stages 4 to 9 disappear.
					MenuUtil.removeItem(28, true);
					MenuUtil.removeItem(31, true);
					MenuUtil.removeItem(34, true);
					for (int stage = Game.unlockedStages; stage < (Game.getStageCount()); stage++) {
						if (stage != 0) {
							MenuUtil.removeItem(
									Game.stageItems[stage], (false));
						}
					}
					Game.openMenu(7);
					MenuUtil.setPendingInput((-5), (-4), false);
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
					Game.playMusic(8, 1);
				}
				if ((state) == 3) {
					Game.menuSelections[1] = 0;
					Game.scrollOffset = 0;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					Game.updateMenuScroll();
					Game.updateStageSelection();
					if (Game.isKeyPressed(49184)) {
						Game.transitionType = (0);
						Game.nextScreen = 15;
						// Setting phase 1 and nextScreen 15 before switching to screen 4 is the
						// pattern used to load a level and then play it. The difficulty and
						// results screens use it too.
						Game.phase = (1);
						Game.returnScreen = 6;
						// The chosen stage is found by matching the selected item against
						// stageItems. If nothing matches, levelNum keeps its previous value.
						for (int i = 0; i < Game.stageItems.length; i++) {
							if ((Game.menuItems[(Game.selection)]) == Game.stageItems[i]) {
								Game.levelNum = i;
								break;
							}
						}
						Game.setScreen(4);

					} else if (Game.isKeyPressed(65536)) {
						Game.setScreen(6);
					}
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawBackground();
						Game.drawStageMenu();
					}
				}
				break;
			}
			case 8: {
				int state = event;
				if ((state) == 0) {
					Game.cursor.setAction(52, (-1));
					MenuUtil.setItems(3, Game.mainMenuItems, 5);
					Game.openMenu(9);
					MenuUtil.setPendingInput((-5), (-4), false);
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
					Game.menuScrolled = false;
					Game.highlight = (-1);
				}
				if ((state) == 3) {
					Game.menuSelections[3] = Game.selection;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					if (Game.dialogAnswered) {
						Game.dialogAnswered = false;
						Game.timer = (0L);
						Game.dir = (1);
						if (Game.dialogId == 59
								&& Game.dialogChoice == 0) {
							// Choice 0 on dialog 59 resets progress to one unlocked stage at
							// difficulty 1, with the bonus locked and no save, and then stores
							// settings. Any other answer reopens a menu: 22 when both extra and
							// final stages exist, and 9 otherwise.
							Game.levelNum = 0;
							Game.unlockedStages = 1;
							Game.bonusUnlocked = false;
							Game.levelCleared = false;
							Game.difficulty = 1;
							Game.hasSave = false;
							MenuUtil.saveSettings(3);
							Game.setNotice(Game
									.getText(60));
						} else if (Device.hasExtraStages() && Device.hasFinalStage()) {
							Game.openMenu(22);
						} else {
							Game.openMenu(9);
						}
					} else {
						Game.updateMenuInput();
						MenuUtil.toggleSelection();
						if (Game.isKeyPressed(49184)
								&& (Game.selection) > (-1)) {
							// Menu items are compared on their low 28 bits, so higher flag bits do
							// not affect which action runs. Items 10 and 11 play no confirm sound
							// here.
							if ((Game.menuItems[Game.selection] & 0xFFFFFFF) != 10
									&& (Game.menuItems[Game.selection] & 0xFFFFFFF) != 11) {
								Game.playSound(12);
							}

							if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 56) {
								Game.transitionType = 2;
								MenuUtil.showDialog(
										59, (1),
										true);
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 36) {
								// The difficulty, about and help screens opened from here record
								// screen 8 as their return screen.
								Game.transitionType = (4);
								Game.nextScreen = 10;
								Game.returnScreen = 8;
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 53) {
								Game.transitionType = (4);
								Game.nextScreen = 16;
								Game.returnScreen = 8;
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 51) {
								Game.transitionType = (4);
								Game.nextScreen = 13;
								Game.returnScreen = 8;
							}
						} else if (Game.isKeyPressed(65536)) {
							Game.playSound(12);
							Game.transitionType = (4);
							Game.nextScreen = 6;
						}
						MenuUtil.updateSelectionState();
					}
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawBackground();
						if (Game.dialogActive) {
							Game.drawDialog(Game.dialogId);
							// While a dialog is shown, the return skips the menu drawing, so the
							// dialog is drawn over the background alone.
							return;
						}
						Game.drawMainMenu(Game.highlight);
					}
				}
				break;
			}
			case 10: {
				int state = event;
				if ((state) == 0) {
					MenuUtil.setItems((-1),
							Game.difficultyItems, (5));
					// Without the bonus, item 39 is removed and the difficulty is clamped to 0 or
					// 1. With the bonus, it is clamped to 0 to 2. Any value out of range becomes
					// 1.
					if (!Game.bonusUnlocked) {
						MenuUtil.removeItem(
								39,
								(false));
						if ((Game.difficulty) < 0
								|| (Game.difficulty) > 1) {
							Game.difficulty = (1);
						}

					} else {
						if ((Game.difficulty) < 0
								|| (Game.difficulty) > (2)) {
							Game.difficulty = (1);
						}
					}
					Game.openMenu(12);

					// The menu opens with the current difficulty selected, which relies on
					// difficulty items being listed in difficulty order.
					Game.selection = (Game.difficulty);
					MenuUtil.setPendingInput((-5), (-4), false);
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
					Game.menuScrolled = false;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					Game.updateMenuInput();
					if (Game.isKeyPressed(49184)) {
						Game.dir = (-1);
						Game.difficulty = (Game.selection);
						Game.playSound(12);
						Game.transitionType = (4);
						// Coming from the main menu, the choice is only stored. From anywhere
						// else, a new game starts loading at stage 0. Settings are saved in both
						// cases.
						if (Game.returnScreen == 8) {
							Game.nextScreen = 8;
						} else {
							Game.transitionType = (0);
							Game.nextScreen = 15;
							Game.phase = (1);
							// a new game starts at the first stage
							Game.levelNum = 0;

							Game.returnScreen = (10);
							Game.setScreen(4);
						}
						MenuUtil.saveSettings(1);
					} else if (Game.isKeyPressed(65536)) {
						Game.playSound(12);
						Game.transitionType = (4);
						Game.nextScreen = Game.returnScreen;
					}
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawBackground();
						Game.drawDifficultyMenu();
					}
				}
				break;
			}
			case 11: {
				int state = event;
				if ((state) == 0) {
					Game.cursor.setAction(52, (-1));
					MenuUtil.setItems(
							(5), Game.pauseItems, (5));
					Game.openMenu(10);
					MenuUtil.setPendingInput((-5), (-4), false);
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
					Game.stopMusic();
					Game.menuScrolled = false;
				}
				if ((state) == 3) {
					Game.menuSelections[5] = Game.selection;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					if (Game.dialogAnswered) {
						Game.dialogAnswered = false;
						Game.timer = (0L);
						Game.dir = (-1);
						// Choice 0 on dialog 69 unloads the level through phase 2 and goes to
						// screen 6. On dialog 70 it restarts the level from its start without
						// using the save. On dialog 18 it stops music and destroys the
						// application.
						if (Game.dialogId == 69
								&& Game.dialogChoice == 0) {
							Game.phase = (2);
							Game.nextScreen = 6;
							Game.reloading = true;
							Game.cutscenePlaying = false;
							Game.setScreen(4);
							return;
						} else if (Game.dialogId == 70
								&& Game.dialogChoice == 0) {
							Game.cutscenePlaying = false;
							restoreGame(true);
							Game.setScreen(15);
							return;
						} else if (Game.dialogId == 18
								&& Game.dialogChoice == 0) {
							Game.stopMusic();
							GloftCOWB.instance.destroyApp(true);
							return;
						}
					} else {
						Game.updateMenuInput();
						MenuUtil.toggleSelection();
						if (Game.isKeyPressed(49184)
								&& (Game.selection) > (-1)) {
							Game.playSound(12);
							if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 66) {
								Game.transitionType = (4);
								// Resuming increments resumeCount. The gameplay screen sets it
								// back to 1 on entry.
								Game.resumeCount++;
								Game.nextScreen = 15;
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 67) {
								Game.transitionType = (0x2);
								MenuUtil.showDialog(
										70,
										(1), true);
								// Choosing the restart item also turns off saveAllowed before
								// dialog 70 is answered.
								Game.saveAllowed = false;
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 51) {
								Game.transitionType = (4);
								Game.nextScreen = 14;
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 43) {
								Game.transitionType = (0x2);
								MenuUtil.showDialog(
										69, (1), true);
							} else if ((Game.menuItems[Game.selection] & 0xFFFFFFF) == 55) {
								Game.transitionType = (0x2);
								MenuUtil.showDialog(
										18,
										(1), true);
							}

						} else if (Game.isKeyPressed(65536)) {
							Game.playSound(12);
							Game.transitionType = (4);
							Game.resumeCount++;
							Game.nextScreen = 15;
						}
						MenuUtil.updateSelectionState();
						Game.applyTransition(true);
					}
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawPauseBackground();
						if (Game.dialogActive) {
							Game.drawDialog(Game.dialogId);
							return;
						} else if ((Game.popupState) == (-1)) {
							Game.drawPauseMenu();
						}
					}
				}
				break;
			}
			case 12: {
				int state = event;
				if ((state) == 0) {
					Game.cursor.setAction(52, (-1));
					MenuUtil.setItems(
							(4), Game.optionItems, (5));
					Game.openMenu(11);
					MenuUtil.setPendingInput((-5), (-4), false);
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
					Game.menuScrolled = false;
					Game.highlight = (-1);
				}
				if ((state) == 3) {
					Game.menuSelections[4] = Game.selection;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					Game.updateMenuInput();
					MenuUtil.toggleSelection();
					if (Game.isKeyPressed(49184)
							&& (Game.selection) > (-1)) {
						if ((Game.menuItems[Game.selection] & 0xFFFFFFF) != 10
								&& (Game.menuItems[Game.selection] & 0xFFFFFFF) != 11) {
							Game.playSound(12);
						}
					} else if (Game.isKeyPressed(65536)) {
						Game.playSound(12);
						Game.transitionType = (4);
						// Back always returns to the pause screen, 11.
						Game.nextScreen = 11;
					}
					MenuUtil.updateSelectionState();
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawPauseBackground();
						Game.drawOptionsMenu(Game.highlight);
					}
				}
				break;
			}
			case 13: {
				int state = event;
				if ((state) == 0) {
					MenuUtil.setPendingInput((-5), (-1), false);
					Game.textScrolls = false;
					Game.scrollState = (0);
					int lineStep = (Game.loaders[6]
							.getLineHeight() + (Game.loaders[6]
							.getLineSpacing()));
					short boxHeight = Game.layoutData[14][0][6];
					short boxWidth = Game.layoutData[14][0][5];
					Game.textRef = (Game.getText(72));
					Game.layout = (Game.loaders[6]
							.wrapText(Game.textRef,
									boxWidth, boxHeight));

					// Text height is lines times line step, minus one spacing, because no gap
					// follows the last line. For example, 5 lines of height 12 with spacing 2 give
					// 5 * 14 - 2 = 68. The text scrolls only when this exceeds the box height.
					if ((Game.layout[0] * lineStep)
							- (Game.loaders[6]
									.getLineSpacing()) > boxHeight) {
						Game.textScrolls = true;
						Game.scrollState = (1);
						// The lower bound is top + box height - text height. For example, a box of
						// 100 with text of 138 gives top - 38. Game.textY holds the current text y
						// while this screen is shown.
						Game.scrollBottom = (Game.scrollTop = Game.layoutData[14][0][3])
								+ boxHeight
								- ((Game.layout[0] * lineStep) - (Game.loaders[6]
										.getLineSpacing()));
						Game.textY = (Game.scrollTop);

						Game.scrollSpeed = (10);
					}
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
				}
				if ((state) == 1) {
					// a held arrow keeps scrolling, so the text is drawn again every frame
					if (Game.hasPressed() || Game.isKeyHeld(1028 | 2304)) {
						Game.redraw = (1);
					}
					if (Game.isKeyPressed(65536)) {
						Game.playSound(12);
						Game.setScreen(Game.returnScreen);
					}
					if (Game.textScrolls) {
						// Scroll state 1 means the text is at the top and 2 means it is at the
						// bottom. 3 and 4 mean a move just happened, and 5 means it is resting
						// between the ends.
						if (Game.scrollState != 2 && Game.scrollState != 1) {
							Game.scrollState = (5);
						}

						// Key 2304 moves the text up until textY reaches scrollBottom. Key 1028
						// moves it down until it reaches scrollTop. Each move is clamped at the
						// limit, which sets the end state.
						if (Game.isKeyHeld(2304)) {
							if (Game.scrollState != 2) {
								Game.textY -= Game.scrollSpeed;
								Game.scrollState = (4);
								if (Game.textY < Game.scrollBottom) {
									Game.textY = Game.scrollBottom;
									Game.scrollState = (2);
								}
							}
						} else if (Game.isKeyHeld(1028) && Game.scrollState != (1)) {
							Game.textY += Game.scrollSpeed;
							Game.scrollState = (3);
							if (Game.textY > Game.scrollTop) {
								Game.textY = Game.scrollTop;
								Game.scrollState = (1);
							}
						}

					}
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						Game.drawBackground();
						short boxX = Game.layoutData[14][0][2];
						int boxY = Game.layoutData[14][0][3];
						short boxWidth = Game.layoutData[14][0][5];
						int boxHeight = Game.layoutData[14][0][6];
						// The clear area extends 4 pixels above the layout box and 4 below it.
						boxY -= 4;
						boxHeight += 8;
						Game.setColor(1627389951);
						Game.clipRect(boxX,
								boxY, boxWidth, boxHeight);
						Game.drawBox(14, (1),
								(0), 0);

						Game.drawItem(51, 14,
								(2), (0), 0, false);
						if (Game.textScrolls) {
							Loader ldr = Game.loaders[11];
							// Draw the scroll arrows
							int oldRGB = Game.graphics.getColor();
							// At the top only frame 90 is painted, below the box. At the bottom
							// only frame 89 is painted, at the box top. In every other scrolling
							// state both are painted.
							switch (Game.scrollState) {
							case 1:
								ldr.paintFrame(
										Game.graphics,
										90,
										120,
										((boxY
												+ boxHeight + 16)),
										0);
								break;
							case 2:
								ldr.paintFrame(Game.graphics, 89,
										120,
										(boxY), 0);

								break;
							case 3:
							case 4:
							case 5:
								ldr.paintFrame(Game.graphics, 90,
										120,
										((boxY
												+ boxHeight + 16)),
										0);
								ldr.paintFrame(Game.graphics, 89,
										120,
										(boxY), 0);
								break;
							default:
								break;
							}

							Game.graphics.setColor(oldRGB);
							Game.setClip(boxX,
									boxY, boxWidth,
									boxHeight);
							Game.loaders[6]
									.drawText(Game.graphics,
											Game.textRef,
											Game.layout,
											120,
											Game.textY,
											0,
											-1,
											17);
							Game.setClip(0, 0, 240, 320);
							// Scrolling text is drawn with drawText inside the box clip, so the
							// return skips the static drawItem used for short text.
							return;
						}
						Game.drawItem(72, 14,
								(0), 0, 0, true);
					}
				}
				break;
			}
			case 14: {
				int state = event;
				if ((state) == 0) {
					MenuUtil.setPendingInput((-5), (-1), false);
					// Text setup, scrolling and arrows match screen 13. This copy draws over the
					// running game and always returns to screen 11.
					Game.textScrolls = false;
					Game.scrollState = (0);
					int lineStep = (Game.loaders[6]
							.getLineHeight() + (Game.loaders[6]
							.getLineSpacing()));
					short boxHeight = Game.layoutData[14][0][6];
					short boxWidth = Game.layoutData[14][0][5];
					Game.textRef = (Game.getText(72));
					Game.layout = (Game.loaders[6]
							.wrapText(Game.textRef,
									boxWidth, boxHeight));

					if ((Game.layout[0] * lineStep)
							- (Game.loaders[6]
									.getLineSpacing()) > boxHeight) {
						Game.textScrolls = true;
						Game.scrollState = (1);
						Game.scrollBottom = (Game.scrollTop = Game.layoutData[14][0][3])
								+ boxHeight
								- ((Game.layout[0] * lineStep) - (Game.loaders[6]
										.getLineSpacing()));
						Game.textY = (Game.scrollTop);

						Game.scrollSpeed = (10);
					}
					Game.dir = (1);
					Game.timer = (0L);
					Game.inputPending = true;
				}
				if ((state) == 1) {
					if (Game.hasPressed()) {
						Game.redraw = (1);
					}
					if (Game.isKeyPressed(65536)) {
						Game.playSound(12);
						Game.setScreen(11);
					}
					if (Game.textScrolls) {
						if (Game.scrollState != 2 && Game.scrollState != 1) {
							Game.scrollState = (5);
						}

						if (Game.isKeyHeld(2304)) {
							if (Game.scrollState != 2) {
								Game.textY -= Game.scrollSpeed;
								Game.scrollState = (4);
								if (Game.textY < Game.scrollBottom) {
									Game.textY = Game.scrollBottom;
									Game.scrollState = (2);
								}
							}
						} else if (Game.isKeyHeld(1028) && Game.scrollState != (1)) {
							Game.textY += Game.scrollSpeed;
							Game.scrollState = (3);
							if (Game.textY > Game.scrollTop) {
								Game.textY = Game.scrollTop;
								Game.scrollState = (1);
							}
						}

					}
					Game.applyTransition(true);
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					if (Game.inputPending || Game.interrupted) {
						self.drawGame();
						short boxX = Game.layoutData[14][0][2];
						int boxY = Game.layoutData[14][0][3];
						short boxWidth = Game.layoutData[14][0][5];
						int boxHeight = Game.layoutData[14][0][6];
						boxY -= 4;
						boxHeight += 8;
						// translucent overlay over the game
						Game.setColor(0x80000000);
						Game.clipRect(0, 0, 240, 320);

						Game.setColor(1627389951);
						Game.clipRect(boxX,
								boxY, boxWidth, boxHeight);
						Game.drawBox(14, (1),
								(0), 0);

						Game.drawItem(51, 14,
								(2), (0), 0, false);
						if (Game.textScrolls) {
							Loader ldr = Game.loaders[11];
							// Draw the scroll arrows
							int oldRGB = Game.graphics.getColor();
							switch (Game.scrollState) {
							case 1:
								ldr.paintFrame(
										Game.graphics,
										90,
										120,
										((boxY
												+ boxHeight + 16)),
										0);
								break;
							case 2:
								ldr.paintFrame(Game.graphics, 89,
										120,
										(boxY), 0);
								break;
							case 3:
							case 4:
							case 5:
								ldr.paintFrame(Game.graphics, 90,
										120,
										((boxY
												+ boxHeight + 16)),
										0);
								ldr.paintFrame(Game.graphics, 89,
										120,
										(boxY), 0);
								break;
							default:
								break;
							}

							Game.graphics.setColor(oldRGB);
							Game.setClip(boxX,
									boxY, boxWidth,
									boxHeight);
							Game.loaders[6]
									.drawText(Game.graphics,
											Game.textRef,
											Game.layout,
											120,
											Game.textY,
											0,
											-1,
											17);
							Game.setClip(0, 0, 240, 320);
							return;
						}
						Game.drawItem(72, 14,
								(0), 0, 0, true);
					}
				}
				break;
			}
			case 15: {
				int state = event;
				if ((state) == 0) {
					Game.frozen = false;
					Game.resumeCount = (1);
					// Which pending input is set depends on whether the player carries any of item
					// 1.
					if ((Game.player.getItemCount((1))) != 0) {
						MenuUtil.setPendingInput((-3), (-2),
								(false));
					} else {
						MenuUtil.setPendingInput((-1), (-2),
								(false));
					}
					Game.phase = (3);
					// With no cutscene and a living companion, music 7 is started. A pending intro
					// skips the jingle and clears the flag. Otherwise, a reload shows the level
					// intro once and clears the reloading flag set by restoreGame or a confirm
					// key.
					if (Game.cutscene == null
							&& Game.companion != null
							&& Game.companion
									.isAlive()) {
						if (Game.introPending) {
							Game.playMusic(7, 1);
							Game.introPending = (false);
						} else {
							Game.playJingle(7);
						}
						Game.playMusic(7, 1);
					} else {
						if (Game.reloading) {
							Game.showLevelIntro(Game.levelNum);
							Game.reloading = (false);
						}
					}
				}
				if ((state) == 1) {
					Game.tickScreen(1);
					Game.beginProfile("GameUpdate");
					if (Game.cutscenePlaying) {
						// During a cutscene, a redraw is requested only when hasElapsed(500)
						// reports true, not on every frame.
						if (Game.hasElapsed(500)) {
							Game.redraw = 1;
						}
						GameLogic.updateCutscene();
						// A cutscene can be skipped only after it has started and only if it is
						// marked skippable. The skipped flag makes the non-cutscene branch run it
						// to completion on a later frame.
						if (Game.isKeyPressed(65536) && Game.cutscene != null
								&& Game.cutscene.started && Game.cutscene.skippable) {
							Game.playSound(12);
							Game.cutscene.skip();
							Game.cutscene.skipped = true;
							Game.resumeCount++;
							Game.cutscenePlaying = false;
						}
					} else {
						Game.redraw = 1;
						if (Game.pendingKeyClears > 0) {
							Game.clearKey(16416);
							Game.pendingKeyClears--;
						}
						// The camera moves 20 pixels per frame, and the player moves 5120 = 20 <<
						// 8 in fixed-point units, so both stay in step.
						if (Game.debugCamera) {
							// free camera: arrow keys move the view and the player
							if (Game.isKeyHeld(1028)) {
								Game.camY = Game.cameraY -= 20;
								if (Game.player != null) {
									Game.player.y -= 5120;
								}
							} else if (Game.isKeyHeld(2304)) {
								Game.camY = Game.cameraY += 20;
								if (Game.player != null) {
									Game.player.y += 5120;
								}
							} else if (Game.isKeyHeld(4112)) {
								Game.camX = Game.cameraX -= 20;
								if (Game.player != null) {
									Game.player.x -= 5120;
								}
							} else if (Game.isKeyHeld(8256)) {
								Game.camX = Game.cameraX += 20;
								if (Game.player != null) {
									Game.player.x += 5120;
								}
							}
							if (Game.player != null) {
								// Addition binds tighter than shift, so the upper limit is
								// (cameraX + 240) << 8. This keeps the player inside the 240 by
								// 260 view.
								Game.player.x = Game.clamp(Game.player.x,
										Game.cameraX << 8, Game.cameraX + 240 << 8);
								Game.player.y = Game.clamp(Game.player.y,
										Game.cameraY << 8, Game.cameraY + 260 << 8);
							}
							// Actors are updated with frameTime set to 0. The real value is then
							// restored, so the play time added to stats[3] below still counts this
							// frame.
							int frameDelta = Game.frameTime;
							Game.frameTime = 0;
							GameLogic.updateCamera();
							GameLogic.updateActors();
							Game.frameTime = frameDelta;
						} else {
							// screen shake alternates direction until it runs out
							if (Game.shakeX != 0 || Game.shakeY != 0) {
								// The shake flips sign each frame while shakeTime is positive,
								// then stops. For example, with shakeX 3 and shakeTime 2, the
								// values go 3, -3, 3, and then 0.
								if (Game.shakeTime > 0) {
									Game.shakeX = -Game.shakeX;
									Game.shakeY = -Game.shakeY;
								} else {
									Game.shakeX = 0;
									Game.shakeY = 0;
								}
								Game.shakeTime--;
							}
							if (!Game.cutscenePlaying) {
								GameLogic.updateCamera();
							}
							if (Game.player != null && Game.player.isAlive()) {
								ActorLogic.updateBox(Game.player, 1);
								ActorLogic.updateBox(Game.player, 0);
								ActorLogic.updateBox(Game.player, 2);
								ActorLogic.updateHero(Game.player);
							}
							Game.beginProfile("ActorLists_UpdateAllList");
							GameLogic.updateActors();
							Game.endProfile("ActorLists_UpdateAllList");
							Game.beginProfile("ActorLists_UpdateAI");
							// aiFrozen is recomputed each frame. It is true only while a playing
							// cutscene has AI disabled, and it is passed to every enemy, ally, the
							// player and the summon.
							Game.aiFrozen = false;
							if (Game.cutscene != null) {
								if (Game.cutscene.isPlaying()) {
									Game.cutscene.update();
									if (!Game.cutscene.aiEnabled) {
										Game.aiFrozen = true;
									}
								}
								if (Game.cutscene.isFinished()) {
									Game.cutscene = null;
									Game.clearKey(16416);
									Game.clearKey(32768);
									Game.clearKey(65536);
								} else if (Game.cutscene.skipped) {
									// A skipped cutscene is updated in a loop until finished, so
									// its remaining effects are applied in one frame before
									// control returns.
									while (!Game.cutscene.isFinished()) {
										Game.cutscene.update();
									}
									Game.endCutscene();
									Game.restoreControls();
									Game.cutscene = null;
									Game.clearKey(16416);
									Game.clearKey(32768);
									Game.clearKey(65536);
								}
							}
							for (int i = 0; i < Game.enemyCount; i++) {
								Game.enemies[i].update(Game.aiFrozen);
							}
							for (int i = 0; i < Game.allyCount; i++) {
								Game.allies[i].update(Game.aiFrozen);
							}
							if (Game.player != null) {
								Game.player.update(Game.aiFrozen);
								if (Game.player.summon != null) {
									Game.player.summon.update(Game.aiFrozen);
								}
							}
							Game.endProfile("ActorLists_UpdateAI");
							Game.updateEffects();
							// Fade mode 1 counts down to 0 and then ends itself. Mode 2 counts up
							// and holds at 16 while staying in mode 2.
							switch (Game.fadeMode) {
							case 1:
								if (--Game.fadeLevel <= 0) {
									Game.fadeLevel = 0;
									Game.fadeMode = 0;
								}
								break;
							case 2:
								if (++Game.fadeLevel >= 16) {
									Game.fadeLevel = 16;
								}
								break;
							default:
								break;
							}
						}
					}
					Game.endProfile("GameUpdate");
					// Because && binds tighter than ||, key 32768 pauses even when frozen. An
					// interruption pauses only when not frozen.
					if (Game.isKeyPressed(32768) || Game.interrupted && !Game.frozen) {
						Game.menuSelections[5] = 0;
						Game.pauseGame();
						Game.playSound(12);
						Game.frozen = true;
						Game.setScreen(11);
					}
					// Elapsed frame time accumulates in stats[3]. The results screen divides it by
					// 1000.
					Game.stats[3] += Game.frameTime;
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					// While skipFrames is positive, each draw event is consumed without painting.
					// Event 3 resets the count.
					if ((Game.skipFrames) > 0) {
						Game.skipFrames--;
						return;
					}
					Game.beginProfile("GameDraw");
					self.drawGame();
					Game.endProfile("GameDraw");
				}
				if ((state) == 3) {
					Game.skipFrames = (0);
				}
				if ((state) == 4) {
					Game.frozen = (false);
				}
				if ((state) == 5) {
					Game.frozen = (true);
				}
				break;
			}

			case 16: {
				int state = event;
				if ((state) == 0) {
					if (Game.aboutFromMenu) {
						MenuUtil.setPendingInput((-1), (-4),
								(false));
					} else {
						MenuUtil.setPendingInput((-5), (-1),
								(false));
					}
					// Text 74 gets the application's version property inserted before being
					// wrapped into the message box.
					Game.textRef = (Game.insertValue(
							Game.textRef = Game.getText(74),
							Game.midlet
									.getAppProperty("MIDlet-Version")));

					Game.aboutBox = (new MessageBox(
							Game.textRef, Game.loaders[6]));
				}
				if ((state) == 1) {
					Game.redraw = (1);
					Game.inputPending = true;
					// Opened from the menu, the screen closes on key 32768. Opened from elsewhere,
					// it closes on key 65536.
					if ((Game.isKeyPressed(65536) && !(Game.aboutFromMenu))
							|| (Game.isKeyPressed(32768) && Game.aboutFromMenu)) {
						Game.playSound(12);

						Game.setScreen((Game.returnScreen));
						return;
					} else if (Game.isKeyHeld(2304)) {
						Game.scrollSpeed = (4);
					} else {
						Game.scrollSpeed = (2);
					}
					Game.aboutBox.scroll((Game.scrollSpeed));
				}
				if ((state) == 2) {
					Game.aboutBox.drawBackground(Game.graphics, 0,
							20);
					Game.setColor(0);
					// Black 20-pixel bands are painted over the top and bottom edges of the
					// scrolled text.
					Game.fillRect(0, 300,
							240, 20);
					Game.fillRect(0, 0, 240, 20);
				}
				if ((state) == 3) {
					Game.aboutBox.dispose();
					Game.aboutBox = (null);
					Game.aboutFromMenu = (false);
				}
				break;
			}
			case 17:
				Game.onTransition(event);
				break;
			case 18:
				Game.onResume(event);
				break;

			case 19: {
				int state = event;
				if ((state) == 0) {
					// This is a percentage of params[1]; for example, 45 of 60 gives 75. A zero
					// params[1] throws, and the exception is caught below.
					Game.stats[1] = Game.player.params[2]
							* 100 / Game.player.params[1];
					GameLogic.resetGame();
					MenuUtil.setPendingInput((-1), (-1), false);

					// The finished level is kept in clearedLevel for the results screen's par
					// time, before levelNum advances.
					Game.clearedLevel = Game.levelNum;
					// stages 3, 6 and 9 are skipped
					if (++Game.levelNum == 3 || Game.levelNum == 6 || Game.levelNum == 9) {
						Game.levelNum++;
					}
					// Unlocking follows the advanced level. Clearing stage 2 moves to 4 and
					// unlocks up to stage 5, capped at the stage count.
					if (Game.levelNum >= (Game.unlockedStages)) {
						(Game.unlockedStages) = Game.levelNum + 1;
						if ((Game.unlockedStages) > (Game.getStageCount())) {
							(Game.unlockedStages) = (Game.getStageCount());
						}
					}
					// Past the last stage, progress wraps to stage 0. Ending text 106 is chosen
					// only the first time on difficulty 1, which also unlocks the bonus. Otherwise
					// 75 is used.
					if (Game.levelNum >= (Game.getStageCount())) {
						Game.levelCleared = (false);
						if (Game.difficulty == 1) {
							if (!(Game.bonusUnlocked)) {
								Game.bonusUnlocked = true;
								Game.endingText = 106;
							} else {
								Game.endingText = 75;
							}
						} else {
							Game.endingText = 75;
						}

						Game.levelNum = 0;
						Game.gameCompleted = true;
					} else {
						Game.levelCleared = (true);
						Game.gameCompleted = (false);
					}
					MenuUtil.saveSettings(2);
				}
				if ((state) == 1) {
					Game.redraw = (1);
					// The first input event moves straight to the results screen, 21.
					Game.setScreen(21);
				}
				if ((state) == 2) {
					self.drawGame();
					Game.setColor(109075);
					Game.fillRect(0, 0, 240, 320);
					Game.setClip(0, 0, 240, 320);
					Game.setColor(0);
					Game.fillRect(0, 0, 240,
							320);
				}
				break;
			}
			case 20: {
				int state = event;
				if ((state) == 0) {
					MenuUtil.setPendingInput((-1), (-1), false);
					// Entering this screen sets stepLimit and frameCounter to 0 and plays jingle
					// 1.
					Game.stepLimit = (0);
					Game.frameCounter = (0);
					// textY is reused here as a random value from randomRange(0, 20).
					Game.textY = (Game.randomRange(0,
							(20)));
					Game.playJingle(1);
				}
				if ((state) == 1) {
					Game.tickScreen(1);
					MenuUtil.setPendingInput(7, 6, false);
					if (Game.isKeyPressed(32768)) {
						Game.reloading = true;
						Game.resetKeys();
						Game.playSound(12);
						Game.resetKeys();
						// Restores from the save buffer, then refills the player's clip from column
						// 0 of its WEAPON_STATS row.
						restoreGame(false);
						// After restoring from the save, the player's clip is refilled from column
						// 0 of its weapon row. For weapon 2 this is WEAPON_STATS[12].
						int clipSize = GameTables.WEAPON_STATS[Game.player.getWeapon()
								* 6];

						Game.player.refillClip(clipSize);
						Game.setScreen(15);
					} else if (Game.isKeyPressed(65536)) {
						Game.playSound(12);
						// Key 65536 unloads the level through phase 2 and then goes to screen 6.
						Game.phase = (2);
						Game.nextScreen = 6;
						Game.setScreen(4);
					}
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					self.drawGame();
					Game.setColor(109075);
					Game.clipRect(0, 0, 240,
							320);
					Game.textRef = (Game.getText(78));
					Game.frameCounter++;
					Game.loaders[6]
							.setPalette(0);
					Game.layout = (Game.loaders[6]
							.wrapText(Game.textRef,
									(220), (0)));
					Game.loaders[6].drawText(
							Game.graphics, Game.textRef,
							Game.layout,
							120,
							(100), (0), (100),
							17);
					Game.textRef = (Game.getText(68));
					Game.layout = (Game.loaders[6]
							.wrapText(Game.textRef,
									(220), (0)));
					Game.loaders[6].drawText(
							Game.graphics, Game.textRef,
							Game.layout,
							120,
							(210), (0), (100),
							3);
				}
				break;
			}
			case 21: {
				int state = event;
				if ((state) == 0) {
					Game.playSound((0));
					GameLogic.resetGame();
					if (Game.gameCompleted) {
						MenuUtil.setPendingInput((-1), (-4),
								(false));
					} else {
						MenuUtil.setPendingInput((-5), (-4),
								(false));
					}
					Game.randomRange(0, (20));
					Game.frameCounter = (0);
					// Play time is turned into whole units by dividing by 1000. That value is both
					// displayed and compared with the par time.
					Game.stats[3] = (((Game.stats[3]) / (1000)));
					Game.totalScore = (Game.gold);
					// The bonus is 10 points per unit under par and is added only when positive.
					// With a par of 120 and a time of 90, (90 - 120) * -10 = 300.
					int timeBonus = ((((Game.stats[3]) - (GameTables.PAR_TIMES[(Game.clearedLevel)]))) * (-10));
					if (timeBonus > 0) {
						Game.totalScore += timeBonus;
					}
					// The restart bonus drops by 50 per restart: 100 with none, 50 with one, and
					// nothing from two on.
					int restartBonus = (100 + ((-50) * (Game.stats[4])));
					if (restartBonus > 0) {
						Game.totalScore += restartBonus;
					}
					// The percentage from the level-end screen is worth 100 each, so 75 adds 7500.
					Game.totalScore += Game.stats[1] * 100;
					Game.timeText = (Game.timeTextId(Game.stats[3]));
				}
				if ((state) == 1) {
					if (Game.isKeyPressed(32768)) {
						Game.reloading = true;
						Game.playSound(12);
						// After the last stage, the game is reset and screen 17 follows. Otherwise
						// the next level, already chosen on the level-end screen, is loaded
						// through phase 1.
						if (Game.gameCompleted) {
							GameLogic.resetGame();
							Game.resetRound();
							Game.setScreen(17);
						} else {
							Game.nextScreen = 15;
							Game.phase = (1);
							Game.setScreen(4);
						}
					}
					if (!Game.gameCompleted
							&& Game.isKeyPressed(65536)) {
						Game.playSound(12);
						Game.nextScreen = 6;

						Game.phase = (2);
						// Unlike the other paths that set phase 2, this one also sets Game.step to
						// 3, which in runLoadStep's phase 2 is the resetRound step.
						Game.step = (3);
						Game.setScreen(4);
						Game.resetKeys();
					}
				}
				if ((state) == 2 && (Game.redraw) == 1) {
					Game.setClip(0, 0, 240, 320);
					Game.setColor(109075);
					Game.fillRect(0, 0, 240,
							320);

					// Labels 93 to 99 fill layout 18. The values are drawn in the slots beside
					// their labels as ids from stringId of decimal text.
					Game.drawLayout(18);
					Game.drawItem(93, 18,
							2, 0, 0);
					Game.drawItem(94, 18,
							5, 0, 0);
					Game.drawItem(95, 18,
							8, 0, 0);
					Game.drawItem(96, 18,
							11, 0, 0);
					Game.drawItem(97, 18,
							14, 0, 0);
					Game.drawItem(98, 18,
							17, 0, 0);
					Game.drawItem(99, 18,
							3, 0, 0);
					Game.drawItem(Game.stringId(""
							+ Game.stats[0]),
							18, 6, 0, 0);
					Game.drawItem(Game.stringId(""
							+ Game.stats[1]),
							18, 9, 0, 0);
					Game.drawItem(Game.stringId(""
							+ Game.stats[2]),
							18, 12, 0, 0);
					Game.drawItem(Game.timeText,
							18, 15, 0, 0);
					Game.drawItem(Game.stringId(""
							+ Game.stats[4]),
							18, 18, 0, 0);
					Game.drawItem(Game.stringId(""
							+ Game.totalScore),
							18, 4, 0, 0);
				}
				break;
			}

			case 23: {
				Game.onEnd(event);
				return;
			}
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The section holds an int count, then that many cumulative end offsets, then all string
	 * bytes. Offsets 5 and 12 give string 0 from bytes 0 to 4 and string 1 from bytes 5 to 11. A
	 * count of 0 makes textLen[-1] throw here, outside the inner try.
	 */
	private static void loadStringTable(String path, int strGroup) {
		Game.loadResource(path);
		Game.selectSection(0); // default lang
		Game.seekSection();
		int textCount = Game.readResourceInt();
		Game.textLines = new String[textCount];
		// each entry is the end offset of a string
		int[] textLen = new int[textCount];
		for (int i = 0; i < textCount; i++) {
			textLen[i] = Game.readResourceInt();
		}
		int totalLen = textLen[textCount - 1];
		byte[] textBuffer = new byte[totalLen];
		Game.readBytes(textBuffer, 0, totalLen);
		// The resource is closed before decoding, since every byte is already in the buffer.
		Game.closeResource();
		try {
			for (int i = 0; i < textCount; i++) {
				if (i == 0) {
					Game.textLines[i] = new String(
							textBuffer, 0, textLen[i], "UTF-8");
				} else {
					Game.textLines[i] = new String(
							textBuffer, textLen[i - 1], textLen[i]
									- textLen[i - 1], "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a localized string table from a resource file
	 */
	private static void loadLocalizedStrings(String path, int strGroup) {
		// Uses the same count, offset and UTF-8 layout as loadStringTable, but reads the given
		// section into Game.strings.
		Game.loadResource(path);
		Game.selectSection(strGroup);
		Game.strings = null;
		Game.seekSection();
		Game.strings = new String[Game.readResourceInt()];
		int textCount = Game.strings.length;
		int[] textLength = new int[textCount];
		for (int i = 0; i < textCount; i++) {
			textLength[i] = Game.readResourceInt();
		}
		int totalLen = textLength[textCount - 1];
		byte[] textBuffer = new byte[totalLen];
		Game.readBytes(textBuffer, 0, totalLen);
		Game.closeResource();
		try {
			for (int i = 0; i < textCount; i++) {
				if (i == 0) {
					Game.strings[i] = new String(
							textBuffer, 0, textLength[i], "UTF-8");
				} else {
					Game.strings[i] = new String(
							textBuffer, textLength[i - 1], textLength[i]
									- textLength[i - 1], "UTF-8");
				}
			}
			// This conversion runs only when the name of the current language is found inside "RU".
			if (("RU").indexOf(Game.getName(Game.language)) >= 0) {
				for (int i = 0; i < textCount; i++) {
					Game.strings[i] = Game
							.encodeText(Game.strings[i]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
