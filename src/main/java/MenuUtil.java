import javax.microedition.lcdui.Graphics;

public final class MenuUtil {

    public static void setPendingInput(int id, int value, boolean ready) {
        Game.pendingId = id;
        Game.pendingValue = value;
        Game.inputReady = ready;
    }

    public static void drawOverlay() {
        // Draw nothing unless a dialog is open, the game is busy, a cutscene plays outside modes
        // 11 and 12, or the mode is 20 or 15.
        if (!Game.dialogOpen && !Game.busy && (Game.cutscene == null || Game.mode == 11 || Game.mode == 12) && Game.mode != 20 && Game.mode != 15) {
            return;
        }
        if (Game.pauseCount > 0) {
            return;
        }
        if (Game.loaders != null && Game.loaders[6] != null) {
            Game.loaders[6].setPalette(2);
        }
        if (Game.loaders != null && Game.loaders[6] != null) {
            // A pendingValue of -1 means no left label; -2 to -5 draw fixed panel frames, and any
            // other value is a text id.
            if (Game.pendingValue != -1) {
                if (Game.pendingValue == -2) {
                    if (Game.mode == 15 && Game.loaders != null && Game.loaders[10] != null) {
                        Game.loaders[10].drawFrame(Game.graphics, 0, 0, 115, 187, 0);
                    }
                } else if (Game.pendingValue == -4) {
                    Game.loaders[11].paintFrame(Game.graphics, 33, 0, 320, 0);
                } else if (Game.pendingValue == -5) {
                    Game.loaders[11].paintFrame(Game.graphics, 31, 0, 320, 0);
                } else if (Game.pendingValue == -3) {
                    Game.loaders[10].paintFrame(Game.graphics, 16, 240, 320, 0);
                } else {
                    Game.loaders[6].draw(Game.graphics, Game.getText(Game.pendingValue), 12, Game.screenHeight() - 2, 36);
                }
            }
            if (Game.cutscene != null && Game.cutscenePlaying && Game.mode == 15) {
                if (Game.cutscene.skippable && Game.mode == 15) {
                    Game.loaders[6].draw(Game.graphics, Game.getText(5), Game.screenWidth() - 2 - 10, Game.screenHeight() - 2, 40);
                    return;
                }
            } else if (Game.pendingId != -1 && Game.pendingId != -2) {
                if (Game.pendingId == -4) {
                    Game.loaders[11].paintFrame(Game.graphics, 33, 240, 320, 0);
                    return;
                } else if (Game.pendingId == -5) {
                    Game.loaders[11].paintFrame(Game.graphics, 31, 240, 320, 0);
                    return;
                } else if (Game.pendingId == -3) {

                    // The -3 frame shows only while the player is ready, alive and not locked.
                    if (!Game.player.canUseSpecial() || Game.player.isDead() || Game.locked) {
                        return;
                    }
                    Game.loaders[10].paintFrame(Game.graphics, 16, 240, 320, 0);
                    return;
                } else if (Game.pendingId == -6) {
                    Game.loaders[11].paintFrame(Game.graphics, 115, 240, 320, 0);
                    return;
                }
                Game.loaders[6].draw(Game.graphics, Game.getText(Game.pendingId), Game.screenWidth() - 2 - 10, Game.screenHeight() - 2, 40);
            }
        }
    }

    /**
     * Copies items into menuItems, which must hold at least items.length entries. A negative list
     * starts at 0; otherwise the cursor comes from menuSelections[list].
     */
    public static void setItems(int list, int[] items, int rows) {
        Game.scrollOffset = 0;
        Game.itemCount = items.length;
        for (int k = 0; k < Game.itemCount; k++) {
            Game.menuItems[k] = items[k];
        }

        Game.visibleRows = rows;
        // restore the remembered cursor position for this list, if any
        if ((Game.selection = list < 0 ? 0 : Game.menuSelections[list]) >= Game.itemCount) {
            Game.selection = 0;
        }
        // Scroll so the cursor lands on the last visible row, e.g. cursor 7 with visibleRows 5
        // gives scrollOffset 3.
        if (Game.selection > Game.visibleRows - 1) {
            Game.scrollOffset = Game.selection - (Game.visibleRows - 1);
        }
    }

    /**
     * Every entry equal to item gets its high bit set. When remove is true, entries from the first
     * match onward shift left by one, reading index j+1, so menuItems needs a slot past
     * itemCount.
     */
    public static void removeItem(int item, boolean remove) {
        boolean shifting = false;
        for (int j = 0; j < Game.itemCount; j++) {
            if (Game.menuItems[j] == item) {
                Game.menuItems[j] |= 0x80000000;
                if (remove) {
                    shifting = true;
                }
            }
            if (shifting) {
                Game.menuItems[j] = Game.menuItems[j + 1];
            }
        }

        if (shifting) {
            Game.itemCount--;
            if (Game.selection >= Game.itemCount) {
                Game.selection = 0;
            }
            if (Game.selection > Game.visibleRows - 1) {
                Game.scrollOffset = Game.selection - (Game.visibleRows - 1);
            }
        }
    }

    public static void updateSelectionState() {
        // The 0xfffffff mask drops the top four bits, including the mark set by removeItem, before
        // comparing the key.
        if ((Game.menuItems[Game.selection] & 0xfffffff) == 10) {
            if (Game.soundOn) {
                Game.leftSoftkey = 12;
            } else {
                Game.leftSoftkey = 13;
            }

        } else {
            Game.leftSoftkey = -1;
        }
    }

    public static void toggleSelection() {
        if ((Game.isKeyPressed(4112) || Game.isKeyPressed(8256) || Game.isKeyPressed(49184)) && (Game.menuItems[Game.selection] & 0xfffffff) == 10) {
            // The assignment flips soundOn and then tests the new value. Turning it off
            // clears the selection, and turning it on enters mode 12.
            if (!(Game.soundOn = !Game.soundOn)) // Toggle
            {
                Game.leftSoftkey = 13;
                Game.stopMusic();
            } else {
                Game.leftSoftkey = 12;
                Game.playSound(12);
            }
            saveSettings(1);
        } else if ((Game.isKeyPressed(4112) || Game.isKeyPressed(8256) || Game.isKeyPressed(49184)) && (Game.menuItems[Game.selection] & 0xfffffff) == 11) {
            // the second toggle is the vibration; turned on, the phone vibrates once
            Game.vibrateOn = !Game.vibrateOn;
            Game.vibrate(200);
            saveSettings(1);
        }
    }

    public static void showDialog(int id, int selected, boolean active) {
        Game.hintDisabled = false;
        Game.pendingT = 1;
        Game.dialogActive = active;
        Game.dialogId = id;
        Game.pendingText = Game.getText(id);
        Game.dialogChoice = selected;
        Game.pendingMin = selected;
        Game.pendingMax = selected;
        Game.dialogLines = Game.loaders[7].wrapText(Game.pendingText, 190, 0);
        Game.loaders[7].attach(Game.dialogLines);
        Game.dialogOpen = true;
        Game.setScreen(Game.nextScreen, 5);
    }

    public static void drawColorBars(Graphics g, int x1, int y1, int x2, int y2, int[] colors) {
        // When the line is more horizontal than vertical, the bars are stacked one pixel apart
        // downward; otherwise they sit side by side. Three colors draw three parallel lines.
        boolean horizontal = Math.abs(x2 - x1) > Math.abs(y2 - y1);
        for (int c = 0; c < colors.length; c++) {
            g.setColor(colors[c]);
            for (int t = 0; t < 1; t++) {
                if (horizontal) {
                    Game.drawLine(g, x1, y1 + t + c, x2, y2 + t + c);
                } else {
                    Game.drawLine(g, x1 + t + c, y1, x2 + t + c, y2);
                }
            }

        }
    }

    /**
     * Buffer layout: byte 0 is 1 while progress is saved (slot 0 sets it, 2 and 3 copy hasSave), byte 1 soundOn, 2 language, 3 hard
     * unlocked, 4 difficulty, 5 vibrate, 6-7 unlocked stages, 8-9 stage reached. Each slot writes only a subset, so other bytes keep
     * their earlier values.
     */
    static void saveSettings(int slot) {
        switch (slot) {
            default:
                break;
            case 0:
                Game.writeByte(Game.saveBuffer, 0, (byte) 1);
                // The stage counts are cut to 16 bits.
                Game.writeShort(Game.saveBuffer, 6, (short) Game.unlockedStages);
                Game.writeShort(Game.saveBuffer, 8, (short) Game.levelNum);
                Game.writeByte(Game.saveBuffer, 1, (byte) (Game.soundOn ? 1 : 0));
                Game.writeByte(Game.saveBuffer, 5, (byte) (Game.vibrateOn ? 1 : 0));
                Game.writeByte(Game.saveBuffer, 2, (byte) Game.language);
                Game.writeByte(Game.saveBuffer, 3, (byte) (Game.bonusUnlocked ? 1 : 0));

                break;

            case 1:
                Game.writeByte(Game.saveBuffer, 1, (byte) (Game.soundOn ? 1 : 0));
                Game.writeByte(Game.saveBuffer, 5, (byte) (Game.vibrateOn ? 1 : 0));
                Game.writeByte(Game.saveBuffer, 2, (byte) Game.language);
                Game.writeByte(Game.saveBuffer, 4, (byte) Game.difficulty);

                break;

            case 2:
            case 3:
                Game.writeByte(Game.saveBuffer, 0, (byte) (Game.hasSave ? 1 : 0));
                Game.writeByte(Game.saveBuffer, 2, (byte) Game.language);
                Game.writeByte(Game.saveBuffer, 4, (byte) Game.difficulty);
                Game.writeShort(Game.saveBuffer, 6, (short) Game.unlockedStages);
                Game.writeShort(Game.saveBuffer, 8, (short) Game.levelNum);
                Game.writeByte(Game.saveBuffer, 3, (byte) (Game.bonusUnlocked ? 1 : 0));
                break;
        }

        // A failed store is only printed; the in-memory buffer still holds the new values.
        try {
            Game.store("Ghost5", Game.saveBuffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    static void drawTiles() {
        // Tiles are 20 pixels. The range covers the 240x320 window plus one partial tile, e.g.
        // cameraX 30 gives columns 1 to 13, with the first one drawn at -10.
        int colIndex = Game.cameraX / 20; // col
        int rowIndex = Game.cameraY / 20; // row
        int winCol = (Game.cameraX + 240) / 20;
        int winRow = (Game.cameraY + 320) / 20;

        // screenX is the horizontal screen offset of the column and is passed first to drawTile.
        int screenX = colIndex * 20 - Game.cameraX;

        for (int col = colIndex; col <= winCol; col++) {
            int screenY = rowIndex * 20 - Game.cameraY;

            for (int row = rowIndex; row <= winRow; row++) {
                Game.drawTile(screenX, screenY);
                screenY += 20;
            }

            screenX += 20;
        }
    }

    public static void drawHud() {
        if (Game.screenMode != 0) {
            if (Game.loaders[11] != null) {
                // draw box
                Game.fillRect(0, 280, 240, 6);
                Game.setColor(0x1aa13);
                Game.drawBorder(0, 0, 240, 320);
                Game.setClip(0, 0, 240, 320);
            }
        }

        if (Game.screenMode == 2) {
            if (Game.overlayState == 1) {

                if (Game.loaders[11] != null) {
                    // Subtraction binds tighter than the shift, so this centres the frame: width
                    // 100 gives (240 - 100) >> 1 = 70.
                    Game.loaders[11].paintFrame(Game.graphics, 43, 240 - Game.loaders[11].width(43) >> 1, 10, 0);
                }
            }

        }

        if (Game.loaders[7] != null) {

            if (Game.lastState == 15) {
                if (Game.lastState == 15) {
                    Game.nextState = 4;
                }
                if (Game.overlayState == 1) {
                    if (Game.loaders[11] != null) {
                        Game.loaders[11].paintFrame(Game.graphics, 43, 240 - Game.loaders[11].width(43) >> 1, 10, 0);
                    }
                    // The message id is offset by the score, so score 2 shows text 83.
                    Game.drawItem(81 + Game.unlockedStages, 13, 1, 0, 0, true);
                }

                if (!Game.hasSave) {
                    Game.drawItem(14, 13, 2, 0, 0, true);
                } else {
                    Game.setColor(0x1aa13);
                    Game.fillRect(0, 280, 240, 40);
                    Game.drawBorder(0, 280, 240, 40);

                    if (Game.isLoaded()) {
                        Game.drawItem(16, 13, 2, 0, 0, true);
                    }
                }
            } else {

                if (Game.getText(14) != null && !Game.hasSave) {
                    Game.loaders[7].draw(Game.graphics, Game.getText(14), 120, 270, 3);
                }
            }
        }


    }

}
