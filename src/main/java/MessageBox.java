/*
 * Shows a scrolling block of wrapped text, and holds the setup, per-frame update and drawing
 * routines for map actors. The text box wraps its text once in initBuffer and keeps a ring of
 * 12-pixel row slots in an off-screen image. Each scroll call moves scrollOffset and paints at
 * most a few rows through drawRow, and drawBackground blits that image twice so the wrap point
 * never shows. For actors, setupActor fills an Actor from a short[] record chosen by kind and
 * attaches an animation. updateActor and updateTeleporter run per-frame state machines that use
 * attackNearby for hits and setState or ActorLogic.changeState for transitions, while moveActor
 * places an off-screen indicator and drawActor renders one actor with the hero drawn after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling text box drawn through a wrapping row buffer.
 * Also holds the setup, update and drawing logic for map actors.
 */
public class MessageBox {
    /**
     * Height of the visible text area in pixels, drawn from y 20. The constructor sets 312.
     */
    int boxHeight;
    /**
     * Height of the row image and the point where scrollOffset wraps. It equals boxHeight, so with
     * 12-pixel rows it holds 26 slots.
     */
    int bufferHeight;
    int screenWidth;
    /**
     * Fills the whole image in initBuffer and each slot before a row is drawn into it.
     */
    int bgColor;
    int textAnchor;
    int centerX;
    /**
     * Number of 12-pixel slots in the row image; rowIndex cycles through 0 .. rowCount - 1.
     */
    int rowCount;
    /**
     * Pixels added to scrollOffset by the latest scroll call. Its sign, not drawRow's argument,
     * picks the direction of the next row.
     */
    int scrollStep;
    /**
     * Distance in pixels the view has moved through the ring. scroll keeps it in 1 ..
     * bufferHeight.
     */
    int scrollOffset;
    /**
     * Slot in the row image that was painted last.
     */
    int rowIndex;
    /**
     * Wrapped line that the next forward row draws. It cycles over lineCount + rowCount values.
     */
    int lineIndex;
    Image imgRowBuffer;
    Graphics gRowBuffer;
    /**
     * Taken from lines[0] after wrapping.
     */
    int lineCount;
    Loader font;
    String text;
    /**
     * Wrap result from font.wrapText, passed whole to font.drawText with the index of the line to
     * draw.
     */
    short lines[];
    /**
     * When true, held buttons 1 and 2 override the speed passed to scroll.
     */
    boolean autoScroll;

    public MessageBox() {}

    /**
     * Needs a non-null font and text, because initBuffer wraps the text and sets the font palette
     * during construction.
     */
    public MessageBox(String text, Loader font) {
        boxHeight = 312;
        bufferHeight = boxHeight;
        screenWidth = 240;
        bgColor = 0x272D1E;
        textAnchor = -1;
        imgRowBuffer = null;
        gRowBuffer = null;
        autoScroll = true;
        this.font = font;
        this.text = text;
        // With 312 pixels this gives 26 slots.
        rowCount = bufferHeight / 12;

        // Runs last because it reads screenWidth, bufferHeight and bgColor, which are set above.
        initBuffer();
    }

    /**
     * Draws nothing after dispose, since gRowBuffer is then null. The image goes at 20 -
     * scrollOffset - 12 and again bufferHeight lower, so the second copy fills the space the first
     * leaves as it scrolls up. With scrollOffset 100, the copies land at y -92 and y 220. Anchor
     * 20 is TOP | LEFT, and the full frame drawn last overlays both copies.
     */
    void drawBackground(Graphics g, int anchorX, int anchorY) {
        if (gRowBuffer != null) {
            Game.drawFrame(g, 0, 20, screenWidth, boxHeight);
            g.drawImage(imgRowBuffer, 0, 20 - scrollOffset - 12, 20);
            g.drawImage(imgRowBuffer, 0, 20 + (bufferHeight - scrollOffset) - 12, 20);

            Game.drawFrame(g, 0, 0, 240, 320);
        }
    }

    /**
     * Draws one row into the buffer, either the next one (forward) or the previous one (backward).
     */
    void drawRow(boolean forward) {
        // Anchor 17 is TOP | HCENTER and centerX is half the width, so each row is centred. Both
        // are set even when the check below returns.
        textAnchor = 17;
        centerX = screenWidth >> 1;

        if (gRowBuffer == null || lines == null || text == null) {
            return;
        }

        // Only the sign of scrollStep picks the branch. A negative step takes the backward path
        // even when forward is true, and a zero step draws nothing.
        if (forward && scrollStep > 0) {
            // Forward, the slot index advances first and wraps from rowCount - 1 back to 0. With
            // 26 slots, slot 25 is followed by slot 0.
            rowIndex++;
            if (rowIndex >= rowCount) {
                rowIndex = 0;
            }

            gRowBuffer.setColor(bgColor);
            // The strip is cleared so text from the line that last used this slot does not show
            // through.
            gRowBuffer.fillRect(0, rowIndex * 12, screenWidth, 12);
            font.drawText(gRowBuffer, text, lines, centerX, rowIndex * 12, lineIndex, 1, textAnchor);
            // Incremented after drawing, so lineIndex always names the next line a forward row
            // will use.
            lineIndex++;
        } else if (scrollStep < 0) {
            // Going back, slot rowIndex is repainted with the entry rowCount behind lineIndex.
            // Indices cycle over lineCount + rowCount, matching the wrap in scroll. Example:
            // rowCount 26, lineCount 40, lineIndex 5 becomes 4, so i = -22 + 66 = 44.
            int i = 0;
            lineIndex--;
            if ((i = lineIndex - rowCount) < 0) {
                i = i + lineCount + rowCount;
            }

            gRowBuffer.setColor(bgColor);
            gRowBuffer.fillRect(0, rowIndex * 12, screenWidth, 12);
            font.drawText(gRowBuffer, text, lines, centerX, rowIndex * 12, i, 1, textAnchor);

            // Backward, the current slot is repainted before the index steps back. Slot 0 steps
            // back to rowCount - 1.
            rowIndex--;
            if (rowIndex < 0) {
                rowIndex = rowCount - 1;
            }
        }
    }

    /**
     * Builds a mutable image of the full buffer size, clears it to bgColor and resets all scroll
     * counters, so the text starts again from its first row. text and font must be non-null.
     */
    void initBuffer() {
        imgRowBuffer = Image.createImage(screenWidth, bufferHeight);
        gRowBuffer = imgRowBuffer.getGraphics();
        gRowBuffer.setColor(bgColor);
        gRowBuffer.fillRect(0, 0, screenWidth, bufferHeight);

        scrollOffset = 0;
        rowIndex = 0;
        lineIndex = 0;

        font.setPalette(1);

        // Rows are laid out to screenWidth - 4, which is 236 pixels. lines[0] is read as the number
        // of rows.
        lines = font.wrapText(text, screenWidth - 4, 0);
        lineCount = lines[0];
    }

    /**
     * After this, drawRow and drawBackground return at once because gRowBuffer is null, so scroll
     * may still be called without drawing. System.gc only requests a collection.
     */
    public void dispose() {
        gRowBuffer = null;
        imgRowBuffer = null;
        text = null;
        lines = null;
        System.gc();
    }

    /**
     * Call once per frame. Button 2 is tested after button 1, so when both are held the step is
     * -4. Example: speed 1 with only button 1 held gives a step of 4.
     */
    void scroll(int speed) {
        scrollStep = speed;
        if (autoScroll) {
            if (Game.isButtonHeld(1)) {
                scrollStep = 4;
            }
            if (Game.isButtonHeld(2)) {
                scrollStep = -4;
            }
        }
        // This keeps lineIndex in 0 .. lineCount + rowCount - 1 before a row is drawn from it.
        if (lineIndex >= lineCount + rowCount) {
            lineIndex = 0;
        }
        if (lineIndex < 0) {
            lineIndex = lineCount + rowCount - 1;
        }
        scrollOffset += scrollStep;
        // A forward row is due once the offset passes the bottom of the current slot. For slot 0
        // the offset must also be below bufferHeight - 12. After the wrap below, a small upward
        // scroll leaves the offset near bufferHeight, and that must not count as forward.
        if (scrollOffset >= ((rowIndex + 1) * 12) && (rowIndex != 0) || ((scrollOffset >= ((rowIndex + 1) * 12)) && (scrollOffset < ((bufferHeight - 12))) && (rowIndex == 0))) {
            drawRow(true);
        }
        // A backward row is due once the offset falls below the top of the current slot, or for
        // slot 0 once it has wrapped to above bufferHeight - 12. Example: rowIndex 3 and offset 38
        // falls to 34 with step -4; 34 is below 36, so slot 3 is repainted and rowIndex becomes 2.
        if (scrollOffset < rowIndex * 12 || ((scrollOffset > (bufferHeight - 12)) && (rowIndex == 0))) {
            drawRow(false);
        }
        // This leaves the offset in 1 .. bufferHeight. An exact 0 and an exact bufferHeight both
        // end as bufferHeight.
        if (scrollOffset >= bufferHeight) {
            scrollOffset -= bufferHeight;
        }
        if (scrollOffset <= 0) {
            scrollOffset += bufferHeight;
        }
    }

    /**
     * Reads data[1] as the id and data[2], data[3] as the position. Fields from data[4] on are
     * laid out per kind by the switch below. spriteId -1 means the sprite comes from
     * Game.kindSprites, and aniFrame -1 is passed to setAction for every kind except 7.
     */
    public static void setupActor(Actor a, int type, short[] data) {
        short animId = 0;
        int spriteId = -1;
        int aniFrame = -1;
        a.kind = type;
        a.id = data[1];
        // Record positions are whole units and are shifted left by 8 into the stored form. A
        // record x of 10 becomes 2560.
        a.x = data[2] << 8;
        a.y = data[3] << 8;
        // Run before the switch, so anchorX and anchorY are current when the Animation is built
        // from them at the end.
        a.syncAnchor();
        switch (a.kind) {
            case 0: {
                a.params = new int[17];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                int maxHp = data[7];
                // Difficulty 0 doubles the record value, 2 halves it, and any other value keeps
                // it. With data[7] = 30 that gives 60, 15 or 30, and params[2] starts equal to
                // this maximum.
                if (Game.difficulty == 0) {
                    maxHp = data[7] << 1;
                } else if (Game.difficulty == 2) {
                    maxHp = data[7] >> 1;
                }
                a.params[1] = maxHp;
                a.params[2] = a.params[1];
                a.params[5] = 100;
                a.params[6] = a.params[5];
                a.params[12] = data[8];
                a.params[16] = 1;
                a.velY = 12800;
                a.state = 0;
                break;
            }
            case 1:
                a.params = new int[9];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                a.params[1] = data[7];
                a.palette = data[8];
                a.params[2] = data[9];
                a.params[3] = data[10];
                a.params[4] = data[11];
                // params[5] is copied before the data[10] == 3 override below, so it keeps the
                // record value while params[4] becomes 30.
                a.params[5] = a.params[4];
                a.params[6] = 100;
                a.params[8] = Timer.scriptIdFor(a.id);
                a.state = 0;

                // params[3] holds this same data[10]. attackNearby later reads an attached kind-1
                // actor whose params[3] is 3 and uses its bounds for attack type 34.
                if (data[10] == 3) {
                    a.heightOffset = -60;
                    a.params[4] = 30;
                }
                break;
            case 2:
                a.params = new int[23];
                // params[0] comes from data[0], the record's first value, not from data[4].
                // attackNearby reads it as the attack type.
                a.params[0] = data[0];
                a.params[1] = data[2];
                a.params[2] = data[3];
                a.params[3] = data[4] << 8;
                a.params[4] = data[5] << 8;
                a.params[7] = 178;
                a.params[14] = data[8];
                a.params[19] = data[9];
                a.params[20] = data[10];
                a.velY = data[6];
                a.depth = data[7];
                // Flags are ORed here rather than assigned, so bits already set on the actor stay
                // set.
                a.flags |= 0x10008;
                a.state = 0;
                break;
            case 20:
                // This record is read out of order: data[14] to data[16] land in params[0],
                // params[3] and params[10].
                a.params = new int[15];
                a.params[1] = data[5];
                animId = (short) a.params[1];
                a.params[0] = data[14];
                a.params[2] = data[6];
                a.params[3] = data[15];
                a.depth = data[7];
                a.flags = data[4];
                a.params[4] = data[8];
                a.params[5] = data[9];
                a.params[6] = data[10];
                a.params[7] = data[11];
                a.params[8] = data[12];
                a.params[9] = data[13];
                a.params[10] = data[16];
                break;
            case 7:
                a.params = new int[26];
                a.params[0] = data[4];
                // Kind 7 takes its sprite id straight from the record, so Game.kindSprites is not
                // consulted for it.
                spriteId = a.params[0];
                a.params[1] = data[5];
                animId = (short) a.params[1];
                a.params[3] = -1;
                for (int i = 0; i < 15; i++) {
                    a.params[i + 10] = 0;
                }
                a.depth = 100;
                a.flags = 12;
                // Kind 7 is the only kind that starts its action at frame 1.
                aniFrame = 1;
                break;
            case 4:
                a.params = new int[3];
                a.params[0] = data[4];
                a.params[1] = data[5];
                animId = (short) a.params[1];
                a.flags = data[6];
                a.depth = data[7];
                a.params[2] = data[8];
                // data[4] indexes Game.objectSprites, so it must be within that table.
                spriteId = Game.objectSprites[a.params[0]];
                break;
            case 8:
                a.params = new int[2];
                a.params[0] = data[7];
                a.params[1] = data[8] << 8;
                // animId is taken straight from the record here, with no round trip through
                // params.
                animId = data[4];
                a.flags = data[5];
                a.depth = data[6];
                break;
            case 9:
                a.params = new int[10];
                a.params[0] = data[4];
                a.params[1] = data[7];
                a.params[2] = data[8];
                a.params[3] = 0;
                a.params[4] = data[9];
                a.params[5] = data[10];
                a.params[6] = data[11];
                a.params[7] = data[12];
                a.params[8] = data[13];
                a.params[9] = data[14];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                break;
            case 11:
                a.params = new int[10];
                animId = data[4];
                a.flags = data[5];
                a.depth = data[6];
                a.params[1] = data[7];
                a.params[3] = data[8];
                a.params[5] = data[9];
                a.params[7] = data[10];
                a.params[9] = data[11];
                break;
            case 15: {
                a.params = new int[14];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.params[1] = data[7];
                a.params[13] = data[8];
                a.params[2] = 180;
                int weaponType;
                // GameTables.WEAPON_STATS holds six values per weapon type, and the first two are copied. -1 marks
                // that no weapon type was found.
                if ((weaponType = Actor.getSpriteKind(animId)) >= 0) {
                    // Each weapon type starts at index weaponType * 6, so type 2 reads entries 12
                    // and 13.
                    int clipSize = GameTables.WEAPON_STATS[weaponType * 6];
                    int reserveAmmo = GameTables.WEAPON_STATS[weaponType * 6 + 1];
                    a.params[11] = clipSize;
                    a.params[12] = reserveAmmo;
                } else {
                    a.params[11] = -1;
                    a.params[12] = -1;
                }
                a.flags = data[5];
                a.depth = data[6];
                a.state = 0;
                break;
            }
            case 19:
                a.params = new int[6];
                // Values below the table length index Game.propSprites. Larger ones are used as
                // the sprite id directly.
                if (data[4] < Game.propSprites.length) {
                    spriteId = a.params[0] = Game.propSprites[data[4]];
                } else {
                    spriteId = a.params[0] = data[4];
                }
                a.params[1] = data[5];
                animId = (short) a.params[1];
                a.params[4] = data[8];
                a.flags = data[6];
                a.depth = data[7];
                break;
            case 22:
                a.params = new int[22];
                // Timer.scriptIdFor maps the actor id to params[0], the same way kinds 1 and 30
                // fill their script slot.
                a.params[0] = Timer.scriptIdFor(a.id);
                animId = data[4];
                a.flags = data[5];
                a.depth = data[6];
                // params[2] and params[3] both start from data[7].
                a.params[2] = a.params[3] = data[7];
                a.params[4] = data[8];
                a.params[6] = data[9];
                a.params[9] = data[10];
                a.params[10] = data[11];
                a.params[11] = data[12];
                a.params[5] = 1;
                break;
            case 32:
                a.params = new int[8];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                a.params[5] = data[11];
                a.params[6] = data[12];
                a.params[7] = data[13];
                a.params[1] = data[7];
                a.params[2] = data[8];
                a.params[3] = data[9];
                a.params[4] = data[10];
                break;
            case 25:
                a.params = new int[3];
                // flags and params[0] both take data[5], and depth is fixed at 100 rather than
                // read from the record.
                a.flags = a.params[0] = data[5];
                a.params[1] = data[7];
                a.depth = 100;
                break;
            case 28:
                a.params = new int[6];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                // Flag 32 implies flag 16: with flags 32 the result is 48.
                if ((a.flags & 32) != 0) {
                    a.flags |= 16;
                }
                a.params[1] = data[7];
                a.params[2] = data[8];
                a.params[3] = data[9];
                a.params[4] = data[10];
                a.params[5] = data[11];

                // A params[1] of 2 or 3 starts the actor in state 2. Any other value starts it in
                // state 0.
                if (a.params[1] == 2 || a.params[1] == 3) {
                    a.state = 2;
                } else {
                    a.state = 0;
                }
                break;
            case 29:
                // No params array is made for kind 29. It still goes through the animation setup
                // below, with animId 0 and a sprite from Game.kindSprites.
                break;
            case 30:
                // updateActor reads this kind's params up to index 32, so all 36 slots are needed.
                // params[27], params[31] and params[32] start at 0.
                a.params = new int[36];
                a.params[0] = Timer.scriptIdFor(a.id);
                animId = data[4];
                a.flags = data[5];
                a.depth = data[6];
                a.params[1] = data[7];
                a.params[2] = a.params[1];
                a.params[3] = data[8];
                a.params[4] = data[9];
                a.params[6] = 1;
                a.params[7] = data[10];
                a.params[8] = data[11];
                a.params[9] = data[12];
                a.params[10] = data[13];
                a.params[21] = data[14];
                a.palette = data[15];
                a.params[24] = data[16];
                a.params[25] = data[17];
                a.params[26] = data[18];
                a.params[12] = data[19];
                a.params[30] = data[20];
                // setDirection runs before setState, which has no case 0, so it only stores state
                // 0 and the action set below at the end is action 0.
                a.setDirection(a.params[10]);
                setState(a, 0);
                break;

            case 34:
                a.params = new int[3];
                a.params[0] = data[4];
                animId = (short) a.params[0];
                a.flags = data[5];
                a.depth = data[6];
                // Each kind-34 record set up replaces Game.cameraTarget, so the last one loaded is
                // the one kept.
                Game.cameraTarget = a;
                break;

            case 38: //moving platform
                // Riders in updateActor move by params[10] and params[11] each frame. Both start
                // at 0 here.
                a.params = new int[13];
                animId = data[4];
                a.flags = data[5];
                a.depth = data[6];
                a.params[3] = data[9];
                a.params[9] = data[8];
                a.params[1] = data[7];
                a.params[0] = data[10];
                a.params[4] = data[11];
                a.params[5] = data[12];
                a.params[6] = data[13];
                a.params[7] = data[14];

                a.params[8] = data[15];
                break;
            case 39:
                a.params = new int[5];
                a.params[0] = data[5];
                a.params[1] = data[8];
                a.params[2] = data[9];
                a.params[3] = data[10];
                a.params[4] = data[11];
                animId = data[4];
                a.flags = data[6];
                a.depth = data[7];
                break;
            case 100:
                a.flags = data[6];
                a.params = new int[9];
                a.params[0] = data[7];
                a.params[1] = data[4];
                a.params[2] = data[5];
                a.params[3] = data[8];
                a.params[4] = data[9];
                a.params[5] = data[10];
                a.params[6] = data[11];
                a.params[7] = data[12];
                a.params[8] = data[13];
                break;
            case 101:
                a.params = new int[2];
                a.params[0] = data[4];
                a.params[1] = data[6];
                a.flags = data[5];
                break;
            case 102: {
                Waypoint w = new Waypoint(a.x, a.y);
                w.id = a.id;
                w.time = data[5];
                w.nextId = data[7];
                // Activated before it is stored. curveCount is bumped after the store, so it stays
                // the number of filled entries.
                w.activate();
                // The waypoint joins Actor.curves; the actor record itself gets no params here.
                Actor.curves[Actor.curveCount++] = w;
                break;
            }
            case 200:
            case 201:
            case 202:
            case 203:
                a.depth = data[4];
                // Kinds 200 to 203 keep any existing flags and add 0x28. They get no params array.
                a.flags |= 0x28;
                break;

            case 103:
                a.params = new int[4];
                a.params[0] = data[5];
                a.params[1] = data[6];
                a.params[3] = data[8];
                a.params[2] = data[7];
                a.flags = data[4];

                // Flag 4 is added when params[2] is at least 48 or params[3] is at least 52. Flags
                // came from data[4] just above.
                if (a.params[2] >= 48 || a.params[3] >= 52) {
                    a.flags |= 4;
                }
                break;

            case 104:
                a.params = new int[15];
                a.params[0] = data[4];
                a.params[1] = data[5];
                a.params[2] = data[7];
                a.params[3] = data[8];
                a.params[5] = data[9];
                a.params[6] = data[10];
                // params[7] and params[8] both start from data[11].
                a.params[8] = a.params[7] = data[11];
                a.params[9] = data[12];
                a.params[10] = data[13];
                a.params[13] = data[14];
                a.params[14] = data[15];
                a.flags = data[6];
                break;
            case 105:
                a.params = new int[3];
                a.params[0] = data[4];
                a.params[1] = data[5];
                a.flags = data[6];
                a.params[2] = data[7];
                break;
            case 107:
                a.params = new int[5];
                a.params[0] = data[4];
                a.params[1] = data[6];
                a.params[2] = data[7];
                a.params[3] = data[8];
                a.params[4] = data[9];
                a.flags = data[5];
                break;
            case 109:
                a.params = new int[10];
                a.flags = data[4];
                a.params[0] = data[5];
                a.params[1] = data[6];
                a.params[2] = data[7];
                a.params[3] = data[8];
                a.params[4] = data[9];
                a.params[5] = data[10];
                a.params[6] = data[11];
                a.params[7] = data[12];
                a.params[8] = data[13];
                a.params[9] = data[14];
                break;
            default:
                // Setting kind to -1 makes the block below return before any animation is built.
                a.kind = -1;
                break;
        }

        // Any exception while building the animation is caught and ignored, so the actor can stay
        // with no anim. drawActor then draws only a kind-2 tracer or nothing.
        try {
            // Negative kinds, kinds 100 and above, and rockets get no animation. The rest need a
            // sprite id from their kind or from Game.kindSprites.
            if (a.kind < 0 || a.kind >= 100 || Actor.isKindTwo(a.kind)) {
                return;
            }
            if (spriteId < 0) {
                spriteId = Game.kindSprites[a.kind];
            }
            if (spriteId < 0) {
                return;
            }
            a.anim = new Animation(Game.sprites[spriteId], a.anchorX, a.anchorY);
            // Uses the action picked in the switch: 0 unless the kind set animId, and frame 1 only
            // for kind 7.
            a.setAction(animId, aniFrame);
            // Both branches pass the current isFacingLeft value, so the facing the actor already
            // had is reapplied to the new animation.
            if (a.isFacingLeft() == false) {
                a.setFacing(false);
            } else {
                a.setFacing(true);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Per-frame logic for kind-30 actors, using the params layout from setupActor case 30. Each
     * call runs the guards, the dormant check, the hit and death checks, the state switch,
     * platform riding, stage-2 drift and finally the grab marker, in that order.
     */
    public static void updateActor(Actor a) {
        if (a.isPaused() || !a.isActive() || ActorLogic.isSelectedTarget(a)) {
            return;
        }

        // setupActor never sets params[27], so it starts at 0. State 0 passes here on the first
        // frame and runs init. After that, the actor waits until flag 4 is set, marks params[27]
        // and acts from the following frame on.
        if (a.params[27] == 0 && a.state != 0) {
            if (a.hasFlags(4)) {
                a.params[27] = 1;
            }
            return;
        }
        // chaseTarget must be the hero before the chase code and setState(a, 9) read it.
        a.chaseTarget = Game.player;

        if (ActorLogic.isInterruptible(a)) {
            Actor target;
            // This only runs while nothing is attached and the hero is in state 28 or 22. State 22
            // uses the damage for 27, and any other qualifying state uses the damage for 28. Only
            // kind 30 applies the knockback.
            if (a.attached == null && (Game.player.state == 28 || Game.player.state == 22)
                    && (target = a.findTarget(0)) != null) {
                int dmg = BattleActions.getDamage(28);
                if (Game.player.state == 22) {
                    dmg = BattleActions.getDamage(27);
                }
                switch (a.kind) {
                    case 30:
                        if (a.isEligible()) {
                            ActorLogic.applyKnockback(a, target, dmg, 4608);
                        }
                        break;
                    default:
                        break;
                }
            }

            int hit;
            // A hit result of 1 or 4 kills the actor only when params[1] is already at or below 0.
            // Result 4 with nothing attached pays 40 gold for kind 31 and 50 otherwise, and
            // removes the actor at once without a death state.
            if (((hit = attackNearby(a)) == 1 || hit == 4) && a.params[1] <= 0) {
                if (hit == 4 && a.attached == null) {
                    if (a.kind == 31) {
                        Game.gold += 40;
                    } else {
                        Game.gold += 50;
                    }
                    Game.stats[0]++;
                    Game.showHint(35);
                    a.remove();
                    return;
                }
                setState(a, 20);
            }
        }

        // States 20, 24 and 13 are left out because setState(a, 20) pays gold and counts a kill on
        // every call. Listing them keeps the reward from repeating each frame.
        if (a.state != 20 && a.state != 24 && a.state != 13 && a.params[1] <= 0) {
            setState(a, 20);
        }

        switch (a.state) {
            case 0: //init
                // params[7] is the record's data[10]. The delay timer is only made when it is
                // positive, and it is converted to frames first.
                int spawn_delay = a.params[7];
                if (spawn_delay > 0) {
                    a.delayTimer = new Timer();
                    a.delayTimer.setDuration(Timer.toFrames(spawn_delay));
                    a.delayTimer.start();
                }

                // params[11] starts equal to params[12], so the first state-1 frame passes its
                // check at once unless stage 2 rewrites it below.
                a.params[11] = a.params[12];

                // A zero params[24], from data[16], skips the wait and goes straight to the chase
                // state 7.
                if (a.params[24] == 0) {
                    setState(a, 7);
                    break;
                }
                if (a.isStage2()) {
                    // The attached actor is the one whose id is in params[30] when that is 0 or
                    // more. Otherwise a child is spawned at the actor's position. Both are raised
                    // by 60 and the attached one is forced into state 3.
                    if (a.attached == null) {
                        if (a.params[30] >= 0) {
                            a.attached = Game.getActorById(a.params[30]);
                            a.attached.owner = a;
                        } else {
                            a.attached = a.spawnChild(a.x, a.y, 1, true);
                        }
                    }

                    a.heightOffset = -60;
                    a.attached.heightOffset = -60;
                    a.attached.state = 3;

                    if (a.isStage2()) {
                        if (Game.player.state == 74) {
                            // Starting the counter at -24 instead of 0 lengthens the state-1 wait
                            // by 24 frames. With params[12] at 10, that is 34 frames instead of
                            // 10.
                            a.params[11] = -24;
                        } else {
                            a.params[11] = 0;
                        }
                    }
                    setState(a, 1);
                    break;
                }
                setState(a, 1);
                break;

            case 1:
                // params[11] counts frames against params[12], which holds data[19]. Once it is
                // reached, a zero params[24] goes to chase, and a stage-2 actor in view goes to
                // state 15.
                if (++a.params[11] >= a.params[12]) {
                    if (a.params[24] == 0) {
                        setState(a, 7);
                        break;
                    }
                    if (a.isStage2() && a.isBoxInView(0)) {
                        setState(a, 15);
                    }
                }
                break;

            case 7: {
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);

                // params[10] is data[13], the same value given to setDirection. A value of 2
                // chases along a path and switches to state 15 once within 120.
                if (a.params[10] == 2) {
                    a.moveAlongPath(a.chaseTarget.x, a.chaseTarget.y, a.getSpeed());
                    if (Game.distanceTo(a, a.chaseTarget) <= 120) {
                        setState(a, 15);
                    }
                    break;
                }

                // stand a few tiles beside the target, stepping back toward it while the spot is blocked
                Actor player = a.chaseTarget;
                int sideCells = 3;
                int[] dest = new int[2];

                int hx = Game.toPixel(player.x);
                // A standing actor's y is the top of the ground cell under its feet; its own cell is
                // the one above.
                int hy = Game.toPixel(player.y) - 1;
                int cellX = hx / 20;
                int cellY = hy / 20;
                int offX = hx % 20;
                int offY = hy % 20;
                // dir is +1 when the actor is to the right of the target, so the spot is picked on
                // the actor's side. Example: target pixel x 130 gives cell 6 and offset 10; an
                // actor on the right aims at cell 9, x 190.
                int dir = a.x - player.x < 0 ? -1 : 1;
                int n;

                if (!Game.isBlocked(n = cellX + dir * sideCells, cellY)) {
                    while (true) {
                        // The walk steps back toward the target one cell at a time. It stops at
                        // the first cell the actor can stand in, or holds position if
                        // Game.isBlocked reports the cell.
                        if (!a.isBlocked(Game.getCell(n, cellY))) {
                            dest[0] = Game.toFixed(n * 20 + offX);
                            dest[1] = Game.toFixed(cellY * 20 + offY);
                            a.clampToParentArr(dest);
                            Actor.clampToScreen(dest);
                            break;
                        }

                        if (Game.isBlocked(n, cellY)) {
                            dest[0] = a.x;
                            dest[1] = a.y;
                            break;
                        }
                        n += -1 * dir;
                    }
                } else {
                    dest[0] = a.x;
                    dest[1] = a.y;
                }

                boolean arrived = a.moveAlongPath(dest[0], dest[1], a.getSpeed());

                boolean attack = false;
                // While idle or aiming, and not in path mode, there is an 8-in-100 chance each
                // frame to attack. This needs a distance of 80 to 120 and a vertical gap of at
                // most 40.
                if ((a.isIdle() || a.isAiming()) && a.params[10] != 2) {
                    int rnd = Game.randomRange(0, 100);
                    int dist = Game.distanceTo(a, a.chaseTarget);
                    int dy = Game.abs(a.chaseTarget.anchorY - a.anchorY);
                    if (dist <= 120 && dist >= 80 && dy <= 40 && rnd < 8) {
                        attack = true;
                    }
                }
                if (attack) {
                    setState(a, 8);
                    break;
                }

                // An attack roll takes priority over arrival. Arrival plays state 14, which
                // returns to state 1 when its animation ends.
                if (arrived) {
                    setState(a, 14);
                }
                break;
            }

            case 8:
                if (a.anim.isFinished()) {
                    // params[20] is zeroed before the wait in state 9 counts up to params[21],
                    // which holds data[14]. setState(a, 9) also computes the jump path here.
                    a.params[20] = 0;
                    setState(a, 9);
                }
                break;

            case 9:
                if (++a.params[20] >= a.params[21]) {
                    setState(a, 10);
                }
                break;

            case 10:
                // params[13] counts 1 to 10. The fraction passed is (params[13] << 8) / 10, so
                // step 5 gives 128 and step 10 gives 256. The pixel results go back through
                // toFixed. On the 11th frame the jump is over and targeting runs until the
                // animation ends.
                if (++a.params[13] <= 10) {
                    Game.interpolate(a.params[14],
                            a.params[15],
                            a.params[16],
                            a.params[17],
                            a.params[18],
                            a.params[19],
                            (a.params[13] << 8) / 10);
                    a.x = Game.toFixed(Game.interpX);
                    a.y = Game.toFixed(Game.interpY);
                    break;
                }
                ActorLogic.updateTargeting(a);
                if (a.anim.isFinished()) {
                    a.params[11] = 0;
                    setState(a, 1);
                }
                break;

            case 13:
            case 20:
                // params[25] holds data[17]. Once the link succeeds it is set to -1 so it is not
                // linked again.
                if (a.linkTo(a.params[25], true) == true) {
                    a.params[25] = -1;
                }
                if (a.anim.isFinished()) {
                    a.depth = a.chaseTarget.depth - 1;
                    // Once the animation has finished, the actor is drawn just behind the target.
                    // With nothing attached it is removed after 12 such frames, counted in
                    // params[31].
                    if (a.attached == null && ++a.params[31] >= 12) {
                        a.remove();
                    }
                }

                if (a.isStage2()) {
                    // heightOffset moves back by 5 a frame and snaps within 5, undoing the -60 lift in
                    // 12 frames.
                    a.heightOffset += 5;
                    if (Math.abs(a.heightOffset) <= 5) {
                        a.heightOffset = 0;
                    }

                    // The attached actor is released here and the frame ends, so the off-view
                    // removal below waits until a later frame.
                    if (a.attached != null) {
                        ActorLogic.detach(a.attached);
                        a.attached = null;
                        a.resetOffsets();
                        break;
                    }
                    if (!a.isBoxInView(4)) {
                        a.remove();
                    }
                }
                break;

            case 14:
            case 15:
                ActorLogic.updateTargeting(a);
                if (a.anim.isFinished()) {
                    a.params[11] = 0;
                    setState(a, 1);
                }
                break;

            case 19:
                if (a.attached == null) {
                    // Horizontal movement only runs when nothing is attached, though gravity
                    // always applies. moveDx is cleared when the animation ends.
                    a.tryMove();
                }
                a.applyGravity();
                if (a.anim.isFinished()) {
                    setState(a, 1);
                    a.moveDx = 0;
                }
                break;

            case 21:
                // Game.notifyEvent is called on every frame past frame 0 of this animation, not
                // just once.
                if (a.frame() > 0) {
                    Game.notifyEvent();
                }
                if (a.anim.isFinished()) {
                    a.params[3] = 0;
                    setState(a, 1);
                }
                break;

            case 22:
                if (a.anim.isFinished()) {
                    setState(a, 23);
                }
                break;

            case 23:
                // Marker sprite 48 shows only while the hero's downedEnemy is this actor.
                if (Game.player.downedEnemy == a) {
                    a.showLinkedSprite(48);
                } else {
                    a.hideLinked();
                }
                if (a.anim.isFinished()) {
                    setState(a, 25);
                    a.hideLinked();
                    break;
                }
                // A bonus zeroes params[1] and pays 50 gold directly, then enters state 24. State
                // 24 later sets state 20 without setState, so the setState reward is not paid a
                // second time.
                if (a.getBonus() > 0) {
                    Game.playSound(4);
                    a.params[1] = 0;
                    setState(a, 24);
                    a.hideLinked();
                    Game.gold += 50;
                    Game.stats[0]++;
                    Game.dirty = true;
                    a.hideLinked();
                }
                break;

            case 24:
                if (a.anim.isFinished()) {
                    Game.notifyEvent();
                    a.state = 20;
                }
                break;

            case 25:
                if (a.anim.isFinished()) {
                    setState(a, 1);
                }
                break;

            case 26:
                a.tryMove();
                // moveDx moves 512 toward zero each frame and is cleared once within 512. Example:
                // 1600 becomes 1088, then 576, then 64, which is cleared to 0.
                a.moveDx += a.moveDx > 0 ? -512 : 512;
                a.applyGravity();

                if (Game.abs(a.moveDx) <= Game.abs(512)) {
                    a.moveDx = 0;
                    // A dead actor pays its reward here and sets state 20 directly, so setState's
                    // own reward is skipped.
                    if (a.params[1] <= 0) {
                        Game.gold += 50;
                        Game.stats[0]++;
                        Game.dirty = true;
                        a.state = 20;
                        break;
                    }

                    if (a.anim.isFinished()) {
                        setState(a, 23);
                    }
                }
                break;

            default:
                break;
        } //switch

        // With no parent, both boxes are refreshed with mode 1 and compared by prevBounds. The
        // first kind-38 actor that overlaps becomes the parent. Nothing shown here clears parent
        // again.
        if (a.parent == null) {
            ActorLogic.updateBox(a, 1);
            for (int i = 0; i < Game.actorCount; i++) {
                Actor other = Game.actors[i];
                if (a.id != other.id && other.kind == 38) {
                    ActorLogic.updateBox(other, 1);
                    if (Game.intersects(a.prevBounds, other.prevBounds)) {
                        a.parent = other;
                        break;
                    }
                }
            }
        } else {
            if (a.parent != null && a.parent.kind == 38) {
                //update the rider's path
                for (Waypoint wp = a.path; wp != null; wp = wp.next) {
                    // The parent's params[10] and params[11] act as its per-frame movement. The
                    // rider's queued path is shifted by the same amount so its waypoints move with
                    // the platform.
                    wp.x += a.parent.params[10];
                    wp.y += a.parent.params[11];
                }
            }
            //update the rider position
            a.x += a.parent.params[10];
            a.y += a.parent.params[11];
        }

        if (a.isStage2()) {
            a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);

            if (Game.isDayPhase()) {
                a.syncAnchor();

                // The drift target switches every 100 ticks, here between 60 and 120, and anchorX
                // steps 2 toward it.
                if (a.state != 15) {
                    int targetX;
                    if (Game.frameCounter % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 120;
                    }

                    if (a.anchorX < targetX) {
                        a.accumX = 2;
                    } else if (a.anchorX > targetX) {
                        a.accumX = -2;
                    } else {
                        a.accumX = 0;
                    }
                }

                a.anchorX += a.accumX;

                a.applyAnchor();
            } else {
                // Outside the day phase, the actor takes the hero's run speed as moveDx. accumX of
                // ±512 steers anchorX toward 60 or 180 in alternating 100-frame halves, and
                // applyVelocity applies both.
                a.params[32] = Game.player.runSpeed;
                a.moveDx = a.params[32];

                if (a.state != 15) {
                    int targetX;
                    if (Game.frameCounter % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 180;
                    }

                    if (a.anchorX < targetX) {
                        a.accumX = 512;
                    } else if (a.anchorX > targetX) {
                        a.accumX = -512;
                    } else {
                        a.accumX = 0;
                    }
                }

                ActorLogic.applyVelocity(a);
            }
        }

        // The grab marker is only handled while the actor lives and is not in state 23. It is
        // skipped while the hero has something attached or is not in mode 1, and for kind 27 in
        // states 3 and 19.
        if (a.state != 23 && a.params[1] > 0) {
            if (Game.player.attached != null || Game.player.mode != 1) {
                return;
            }
            if (a.kind == 27 && (a.state == 3 || a.state == 19)) {
                return;
            }
            // Marker 43 shows at the actor's x plus moveDx and its top bound while the hero has
            // grabbed it, params[3] is positive and the state is not 21. Otherwise the marker is
            // hidden.
            if (Game.player.grabbed == a && a.params[3] > 0 && a.state != 21) {
                if (a.tryLink(43, a.x + a.moveDx, a.bounds[1])) {
                    a.showLinked();
                    return;
                }
            } else {
                a.hideLinked();
            }
        }
    }

    /**
     * Per-frame logic for an actor that approaches, dashes with an afterimage trail, teleports and
     * shoots. It reads params indices up to 21, so the actor's params must have at least 22
     * entries.
     */
    public static void updateTeleporter(Actor a) {
        if (a.isPaused()) {
            return;
        }
        if (!a.isActive()) {
            return;
        }
        if (ActorLogic.isSelectedTarget(a)) {
            return;
        }
        // Same dormant gate as in updateActor, but on params[1]. Case 0 below sets flag 4, so one
        // frame after init params[1] becomes 1 and the actor starts acting.
        if (a.params[1] == 0 && a.state != 0) {
            if (a.hasFlags(4)) {
                a.params[1] = 1;
            }
            return;
        }
        a.chaseTarget = Game.player;
        // A hit while the actor can be hit sends it to state 18 only when params[2] is at or below
        // 0.
        if (a.canBeHit() && attackNearby(a) == 1 && a.params[2] <= 0) {
            ActorLogic.changeState(a, 18);
        }

        switch (a.state) {
            case 0:
                if (a.params[6] > 0) {
                    a.delayTimer = new Timer();
                    a.delayTimer.setDuration(Timer.toFrames(a.params[6]));
                    a.delayTimer.start();
                }
                // A positive params[2] stops the current music and starts track 7 when the actor
                // initialises.
                if (a.params[2] > 0) {
                    Game.stopMusic();
                    Game.playMusic(7, 1);
                }
                a.params[21] = 24;
                a.addFlags(4);
                ActorLogic.changeState(a, 1);
                break;

            case 1: {
                ActorLogic.updateBox(a, 0);
                ActorLogic.updateBox(a, 1);
                int[] box = new int[4];
                Actor.insetBounds(box, a.currBounds);
                // Leaving the inset view box sends the actor to state 3, which steers back and
                // then resumes previousState.
                if (!Game.containsBox(box, Game.viewBounds)) {
                    ActorLogic.changeState(a, 3);
                    break;
                }
                int roll;
                // The roll picks the next move. At 33 or below it dashes if it last fired from
                // state 14 and its previous box is in view, and otherwise approaches. From 34 to
                // 66 it approaches after a teleport, else dashes when in view. Above 66 it only
                // approaches after a teleport, else stays.
                if ((roll = Game.randomRange(0, 100)) <= 33) {
                    if (a.previousState == 14 && Game.containsBox(a.prevBounds, Game.viewBounds)) {
                        ActorLogic.changeState(a, 4);
                        break;
                    }
                    ActorLogic.changeState(a, 2);
                    break;
                }
                if (roll > 33 && roll <= 66) {
                    if (a.previousState == 11) {
                        ActorLogic.changeState(a, 2);
                        break;
                    }
                    if (Game.containsBox(a.prevBounds, Game.viewBounds)) {
                        ActorLogic.changeState(a, 4);
                    }
                    break;
                }
                if (a.previousState == 11) {
                    ActorLogic.changeState(a, 2);
                }
                break;
            }

            case 2: {
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                ActorLogic.updateBox(a, 0);
                int[] box = new int[4];
                Actor.insetBounds(box, a.currBounds);
                if (!Game.containsBox(box, Game.viewBounds)) {
                    ActorLogic.changeState(a, 3);
                    break;
                }
                ActorLogic.moveTowards(a, a.chaseTarget.x, a.chaseTarget.y, a.getMaxSpeed());
                // Within 100 of the target, a true tickDelay returns to state 1 and a false one
                // starts the aim sequence in state 12.
                if (Game.distanceTo(a, a.chaseTarget) <= 100) {
                    if (a.tickDelay()) {
                        ActorLogic.changeState(a, 1);
                        break;
                    }
                    ActorLogic.changeState(a, 12);
                }
                break;
            }

            case 3: {
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                ActorLogic.updateBox(a, 0);
                int[] box = new int[4];
                Actor.insetBounds(box, a.currBounds);
                if (!Game.containsBox(box, Game.viewBounds)) {
                    // Off camera, the actor heads for a point 40 units beside the target: on the
                    // left when the target's screen x is past 120, and on the right otherwise.
                    // Back in view, it resumes previousState.
                    int targetX = a.chaseTarget.x;
                    int targetY = a.chaseTarget.y;
                    int destX;
                    if (a.chaseTarget.anchorX > 120) {
                        destX = targetX - Game.toFixed(40);
                    } else {
                        destX = targetX + Game.toFixed(40);
                    }
                    ActorLogic.moveTowards(a, destX, targetY, a.getMaxSpeed());
                    break;
                }
                ActorLogic.changeState(a, a.previousState);
                break;
            }

            case 4: {
                // shift the afterimage trail by one entry and append the current position
                for (int i = 0; i < 4; i++) {
                    // Actor.positionHistory holds five entries of four ints. Entries 1 to 4 move down to 0
                    // to 3, and the current x, y, rank and counter fill indices 16 to 19.
                    Actor.positionHistory[i * 4] = Actor.positionHistory[4 * (i + 1)];
                    Actor.positionHistory[i * 4 + 1] = Actor.positionHistory[4 * (i + 1) + 1];
                    Actor.positionHistory[i * 4 + 2] = Actor.positionHistory[4 * (i + 1) + 2];
                    Actor.positionHistory[i * 4 + 3] = Actor.positionHistory[4 * (i + 1) + 3];
                }
                Actor.positionHistory[16] = a.x;
                Actor.positionHistory[17] = a.y;
                Actor.positionHistory[18] = a.currentAction();
                Actor.positionHistory[19] = a.frame();
                ActorLogic.updateAiming(a);
                // A stopped actor starts its dash at 2560 toward the target and faces that way.
                // Any moveDx already set is kept.
                if (a.moveDx == 0) {
                    a.moveDx = a.x < a.chaseTarget.x ? 2560 : -2560;
                    a.setFacing(a.moveDx < 0);
                }
                ActorLogic.applyVelocity(a);
                ActorLogic.updateBox(a, 1);
                // The dash goes on while params[12], which counts dash frames, is below 12 and the
                // previous box is still in view.
                if (++a.params[12] < 12 && Game.containsBox(a.prevBounds, Game.viewBounds)) {
                    break;
                }
                // Ending the dash clears the shared target vector, saves the trail history and
                // resets offsets before the three-animation recovery chain 5, 6, 7 leading back to
                // state 1.
                Actor.targetVec = null;
                ActorLogic.saveHistory(a);
                a.resetOffsets();
                ActorLogic.changeState(a, 5);
                break;
            }

            case 5:
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 6);
                }
                break;

            case 6:
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 7);
                }
                break;

            case 7:
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 1);
                }
                break;

            case 9:
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 10);
                }
                break;

            case 10:
                if (!Actor.hasEnemy()) {
                    // The first test uses tile type 2, not the current tile, so the actor moves
                    // only when type 2 blocks it. It then re-rolls x in 20 to 220 and y in 20 to
                    // 240 until its tile is free. Nothing happens while Actor.hasEnemy() is true.
                    for (int tile = 2; a.isBlocked(tile); tile = ActorLogic.getTileType(a)) {
                        a.anchorX = Game.randomRange(20, 220);
                        a.anchorY = Game.randomRange(20, 240);
                        a.applyAnchor();
                    }
                    ActorLogic.changeState(a, 11);
                }
                break;

            case 11:
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 1);
                }
                break;

            case 12:
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 13);
                }
                break;

            case 13:
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                ActorLogic.updateAiming(a);
                if (a.anim.isFinished()) {
                    ActorLogic.changeState(a, 14);
                }
                break;

            case 14: {
                ActorLogic.updateBox(a, 0);
                int[] box = new int[4];
                Actor.insetBounds(box, a.currBounds);
                if (!Game.containsBox(box, Game.viewBounds)) {
                    ActorLogic.changeState(a, 3);
                    break;
                }
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                if (a.anim.isFinished()) {
                    // params[7] counts shots. The first finished shot goes back to aiming in state
                    // 12, and the second resets the count to 0 and returns to state 1.
                    if (++a.params[7] >= 2) {
                        a.params[7] = 0;
                        ActorLogic.changeState(a, 1);
                        break;
                    }
                    ActorLogic.changeState(a, 12);
                }
                break;
            }

            case 18:
            case 36:
                // States 18 and 36 only keep linking to params[9] each frame. No transition out is
                // shown here.
                a.linkTo(a.params[9], true);
                break;

            default:
                break;
        }

        // show an edge marker while the actor is off screen
        if (a.state != 10 && !Game.intersects(a.bounds, Game.viewBounds)) {
            int edgeX;
            int effect;
            if (a.anchorX <= 0) {
                edgeX = Game.viewBounds[0] + 10240;
                effect = 21;
            } else {
                edgeX = Game.viewBounds[2] - 10240;
                effect = 22;
            }
            if (a.tryLink(effect, edgeX, Actor.centerY(Game.viewBounds))) {
                a.showLinked();
                return;
            }
        } else {
            a.hideLinked();
        }
    }

    /**
     * Scans every slot for something that hits the actor and applies the first hit found. Results
     * are 1 for most hits, 2 for attack type 3, and -1 when nothing hits or a type-34 attack
     * overlaps an actor with nothing attached. The actor's own box is refreshed first so
     * currBounds is current.
     */
    private static int attackNearby(Actor a) {
        ActorLogic.updateBox(a, 0);
        for (int i = 0; i < Game.slotCount; i++) {
            Actor other;
            if ((other = Game.slots[i]) != null) {
                if (other.kind == 2) {
                    // A kind-2 attacker in state 2 has already hit, and the listed attack types
                    // are never checked here.
                    if (other.state != 2 &&
                            other.params[0] != 7 &&
                            other.params[0] != 14 &&
                            other.params[0] != 15 &&
                            other.params[0] != 16 &&
                            other.params[0] != 17 &&
                            other.params[0] != 11 &&
                            other.params[0] != 21 &&
                            other.params[0] != 30 &&
                            other.params[0] != 22 &&
                            other.params[0] != 23 &&
                            other.params[0] != 24) {
                        // Type 8 is tested with the attacker's mode-4 bounds. A hit marks the
                        // attacker as spent with state 2.
                        if (other.params[0] == 8) {
                            ActorLogic.updateBox(other, 4);
                            if (Game.intersects(other.bounds, a.currBounds)) {
                                if (other.params[0] != 13) {
                                    ActorLogic.attackTarget(a, a, BattleActions.getDamage(other.params[0]), 1, other.params[0]);
                                    other.state = 2;
                                }
                                return 1;
                            }
                        } else if (other.params[0] == 3) {
                            // Type 3 hits every actor except kind 26 and returns 2. It does not
                            // set the attacker to state 2, so it can hit again on later frames.
                            if (Game.overlapsActor(other, a.currBounds) && a.kind != 26) {
                                ActorLogic.attackTarget(a, a, BattleActions.getDamage(other.params[0]), 2, other.params[0]);
                                return 2;
                            }
                        } else {
                            int[] box = a.currBounds;
                            // For type 34, a kind-1 actor attached with params[3] of 3 is tested
                            // with its own refreshed bounds instead of this actor's.
                            if (other.params[0] == 34 && a.attached != null && a.attached.kind == 1 && a.attached.params[3] == 3) {
                                ActorLogic.updateBox(a.attached, 4);
                                box = a.attached.bounds;
                            }
                            if (Game.overlapsActor(other, box)) {
                                if (other.params[0] == 34 && a.attached == null) {
                                    return -1;
                                }

                                // The hit point is stored on the other actor, with heightOffset
                                // converted to world units. A kind-30 actor also records its
                                // facing: 1 for right, 2 for left.
                                other.params[15] = a.x;
                                other.params[16] = a.y + Game.toFixed(a.heightOffset);
                                if (a.kind == 30) {
                                    if (!a.isFacingLeft()) {
                                        other.params[17] = 1;
                                    } else {
                                        other.params[17] = 2;
                                    }
                                }

                                ActorLogic.attackTarget(a, a, BattleActions.getDamage(other.params[0]), 1, other.params[0]);
                                other.state = 2;
                                return 1;
                            }
                        }
                    }
                } else if (other.kind == 20) {
                    // Touching a kind-20 actor that can attack deals fixed damage 27 with type 5
                    // and id 31.
                    if (ActorLogic.canAttack(other, a)) {
                        ActorLogic.attackTarget(a, a, 27, 5, 31);
                        return 1;
                    }
                } else if (other.kind == 39) {
                    // A kind-39 hit is applied, but the scan goes on, so later slots can still
                    // return a result.
                    if (other.state == 3 && other.matchesBounds(other.pathBounds, a)) {
                        ActorLogic.attackTarget(a, a, 27, 5, 31);
                    }
                } else if (other.kind == 8 && ActorLogic.feetOverlap(other, a)) {
                    ActorLogic.attackTarget(a, a, 27, 5, 31);
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the animation for the new state, then always stores the state. States with no case
     * here, such as 0, 2, 3, 11, 12 and 13, only change a.state.
     */
    public static void setState(Actor a, int newState) {
        switch (newState) {
            case 1:
                a.setAction(0, -1);
                break;
            case 6:
            case 7:
                // States 6 and 7 use action 2 when facing right and action 1 when facing left.
                if (!a.isFacingLeft()) {
                    a.setAction(2, -1);
                } else {
                    a.setAction(1, -1);
                }
                break;
            case 8:
                a.setAction(18, 1);
                break;
            // This sets the path for the jump in state 10, in tile units. It starts at the actor,
            // peaks midway in x and 90 above the higher of the two, and ends 20 short of the
            // target on the actor's side. chaseTarget must already be set.
            case 9: {
                // Example: actor at pixel x 100 and target at 200. The peak x is 150, and dir is
                // -20 because the actor is on the left, so the jump ends at x 180.
                a.setAction(19, 1);
                a.params[13] = 0;

                a.params[14] = Game.toPixel(a.x);
                a.params[15] = Game.toPixel(a.y);
                a.params[16] = Game.toPixel((a.chaseTarget.x + a.x) / 2);
                a.params[17] = Game.toPixel(a.y <= a.chaseTarget.y ? a.y : a.chaseTarget.y) - 90;
                int dir = a.x <= a.chaseTarget.x ? -20 : 20;
                a.params[18] = Game.toPixel(a.chaseTarget.x) + dir;
                a.params[19] = Game.toPixel(a.chaseTarget.y);
                break;
            }
            case 10:
                a.setAction(20, 1);
                break;
            case 14:
                a.setAction(3, 1);
                break;
            case 15:
                a.setAction(47, 1);
                break;
            case 19:
                // Picks a random action from 7 to 10 and shows hint 36.
                a.setAction(Game.randomRange(7, 10), 1);
                Game.showHint(36);
                break;
            case 20:
                // Each call pays 50 gold, counts a kill, zeroes params[1] and picks action 16 when
                // something is attached or 14 otherwise. Callers guard against re-entering this
                // state.
                Game.gold += 50;
                Game.stats[0]++;
                Game.dirty = true;
                if (a.attached == null) {
                    a.setAction(14, 1);
                } else {
                    a.setAction(16, 1);
                }
                a.params[1] = 0;
                Game.showHint(35);
                a.hideLinked();
                break;
            case 21:
                a.setAction(10, 1);
                // Faces chaseTarget, so it must be set before this state is entered.
                a.faceTowards(a.chaseTarget.x, a.chaseTarget.y);
                break;
            case 22:
                a.setAction(11, 1);
                break;
            case 23:
                a.setAction(12, 1);
                a.resetAttr22();
                break;
            case 24:
                a.setAction(22, 1);
                break;
            case 25:
                a.setAction(13, 1);
                break;
            case 26:
                a.setAction(11, 1);
                Game.showHint(36);
                break;
            default:
                break;
        }
        a.state = newState;
    }

    /**
     * Drives an indicator through three states. State 0 keeps it on the edge of an inner camera
     * rectangle while its point is out of view, state 2 follows the tracked actor while it is in
     * view, and state 1 removes it. A positive params[1] is the id of the actor to track.
     */
    static void moveActor(Actor a) {
        switch (a.state) {
            case 0: {
                if (a.params[1] > 0) {
                    if (Game.anchorActor == null) {
                        // Game.anchorActor is only looked up while it is null, so it keeps the
                        // first actor found for every later call. When none is found the indicator
                        // removes itself.
                        Game.anchorActor = Game.getActorById(a.params[1]);
                    }
                    if (Game.anchorActor == null) {
                        a.state = 1;
                        return;
                    }
                    a.x = Game.anchorActor.x;
                    a.y = Game.anchorActor.y;
                    if (Game.contains(a.x, a.y, Game.viewBounds)) {
                        a.state = 2;
                        return;
                    }
                } else if (Game.contains(a.x, a.y, Game.viewBounds)) {
                    a.state = 1;
                    return;
                }
                // The reference point is 120 and 130 past the camera origin, shifted left by 8
                // into the actor's units.
                int refX = (Game.cameraX + 120) << 8;
                int refY = (Game.cameraY + 130) << 8;
                int angle = Game.angle(a.x - refX, a.y - refY);
                // Angles are grouped into buckets 32 wide, centred by adding 16, and wrapped into
                // 9. Example: an angle of 100 gives 116 / 32 = 3.
                int angIndex = (angle + 16) / 32;
                int dist = Game.distance(refX, refY, a.x, a.y);
                int numAng = 9;
                int rangeIndex;
                int band;
                // The distance band is dist / 240. Above 2 gives range 0, 1 or 2 gives range 1,
                // and 0 gives range 2. Example: dist 500 with angle bucket 3 gives action 34 + 3 +
                // 9 = 46.
                if ((band = dist / 240) > 2) {
                    rangeIndex = 0;
                } else if (band >= 1 && band <= 2) {
                    rangeIndex = 1;
                } else {
                    rangeIndex = 2;
                }
                a.params[2] = 34 + (angIndex % numAng) + rangeIndex * numAng;

                // clip the indicator position to the edge of the inner camera rectangle
                int sx = Game.viewBounds[0] + 7680;
                int sy = Game.viewBounds[1] + 7680;
                int sw = Game.viewBounds[2] - Game.viewBounds[0] - 15360;
                int sh = Game.viewBounds[3] - Game.viewBounds[1] - 15360;
                int ox = 0, oy = 0;
                // The inner rectangle is 7680 inside each camera edge. When resolveCollision reports a
                // crossing, each axis takes the Game.clipBounds point lying toward the actor. When
                // it returns 0, ox and oy stay 0.
                if (Game.resolveCollision(refX, refY, a.x, a.y, sx, sy, sw, sh) != 0) {
                    if (refX > a.x) {
                        if (Game.clipBounds[0][0] < refX) {
                            ox = Game.clipBounds[0][0];
                        } else if (Game.clipBounds[1][0] < refX) {
                            ox = Game.clipBounds[1][0];
                        }
                    } else if (refX < a.x) {
                        if (Game.clipBounds[0][0] > refX) {
                            ox = Game.clipBounds[0][0];
                        } else if (Game.clipBounds[1][0] > refX) {
                            ox = Game.clipBounds[1][0];
                        }
                    } else {
                        ox = refX;
                    }
                    if (refY > a.y) {
                        if (Game.clipBounds[0][1] < refY) {
                            oy = Game.clipBounds[0][1];
                        } else if (Game.clipBounds[1][1] < refY) {
                            oy = Game.clipBounds[1][1];
                        }
                    } else if (refY < a.y) {
                        if (Game.clipBounds[0][1] > refY) {
                            oy = Game.clipBounds[0][1];
                        } else if (Game.clipBounds[1][1] > refY) {
                            oy = Game.clipBounds[1][1];
                        }
                    } else {
                        oy = refY;
                    }
                }
                // When no crossing was reported, ox and oy are 0 and the indicator is placed at
                // the screen position of the world origin.
                a.anchorX = Game.toScreenX(ox);
                a.anchorY = Game.toScreenY(oy);
                a.setAction(a.params[2], -1);
                return;
            }

            case 1:
                a.remove();
                return;

            case 2:
                // With params[1] at or below 0 state 2 does nothing. With a tracked actor it
                // follows that actor and falls back to state 0 once the actor leaves the view.
                if (a.params[1] > 0) {
                    if (Game.anchorActor == null) {
                        Game.anchorActor = Game.getActorById(a.params[1]);
                    }
                    if (Game.anchorActor == null) {
                        a.state = 1;
                        return;
                    }
                    a.x = Game.anchorActor.x;
                    a.y = Game.anchorActor.y;
                    if (!Game.contains(a.x, a.y, Game.viewBounds)) {
                        a.state = 0;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    static void drawActor(Actor a, Graphics g) {
        // A projectile has no sprite: it is drawn as a tracer from its trail point to its head.
        if (a.anim == null) {
            if (a.kind == 2 && a.state != 0) {
                g.setColor(0xFFFF80);
                g.drawLine(Game.toScreenX(a.params[5]), Game.toScreenY(a.params[6]), Game.toScreenX(a.x), Game.toScreenY(a.y));
            }
            return;
        }
        // The off-screen arrow keeps the edge point it chose while its target is out of view.
        if (a.kind != 25 || a.state == 2) {
            // Every other actor takes its anchor from its current position each frame.
            a.syncAnchor();
        }
        BattleActions.drawAttached(a, g);
        // The frame layer comes from a.palette.
        a.anim.getImage().setPalette(a.palette);

        // While the hero's attached actor is kind 36, this actor is drawn at that actor's anchor
        // instead of its own.
        if (Game.player.attached != null && Game.player.attached.kind == 36) {
            Game.player.attached.syncAnchor();
            a.anchorX = Game.player.attached.anchorX;
            a.anchorY = Game.player.attached.anchorY;
        }

        // heightOffset lifts the sprite on screen without changing the actor's position, as the
        // -60 lift in updateActor does.
        a.anim.setPosition(a.anchorX, a.anchorY + a.heightOffset);

        boolean nextFrame = true;
        // While the hero's shakeTimer runs, the sprite is skipped whenever frameCounter % 4 is 2
        // or 3, unless the game is paused. Example: frame 6 is skipped and frame 8 is drawn.
        if (Game.player.shakeTimer > 0) {
            if (Game.frameCounter % 4 >= 2 && !Game.paused) {
                nextFrame = false;
            } else {
                nextFrame = true;
            }
        }
        if (nextFrame) {
            a.anim.draw();
        }

        if (Game.player.currentAction() == 0 || Game.player.currentAction() == 0) {
            BattleActions.drawAttached(a, g);
        }

        // The hero and its selection are drawn after every actor drawn through here, so they stay
        // on top of it.
        Game.player.drawHero(g);
        Game.player.drawSelection(g);

        // Actor state 79 adds the hero effect. States 89 and 91 add the overlay only when no
        // dialog box is open and the hero is selected.
        if (a.state == 79) {
            Hero.drawEffect(g);
        }
        if ((a.state == 89 || a.state == 91) && Game.dialogBox == null && Game.player.selected) {
            Hero.drawOverlay(g);
        }
    }

}
