import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet, tileset or font read from one pack section. The art is a placeholder: a frame is a
 * filled rectangle in the set's colour, text uses the device font. Game.createLoader builds one as
 * new Loader() then load(loadData(index), palettes). A section, little-endian:
 *   u8 type (1 sprite or tileset, 2 font), s32 colour 0xRRGGBB; a font ends here.
 *   u16 frames, each: s16 w, h, ox, oy (top-left from the origin), u8 boxes (0 body, 1 feet,
 *     2 attack, 3 second attack), each s16 x, y, w, h from the origin
 *   u16 anim-frames, each: u16 frame, s16 dx, dy, u16 ms
 *   u16 actions, each: u16 first anim-frame, u16 count
 *   u16 target vectors, each: u16 action, u8 n, n s16 values
 */
public final class Loader {
	/**
	 * Type byte of a sprite set or tileset; any other value makes load stop after the colour, as a
	 * font section does.
	 */
	static final int SPRITE = 1;

	private static Font font;

	/** Index of the first anim-frame of each action. */
	public int[] actionStart;

	private int colour;
	private int palette;

	// frames: size, offset, boxes (x, y, w, h per box)
	private short[] frameW, frameH, frameX, frameY;
	private short[][] boxes;

	// anim-frames
	private short[] animFrameId, animDx, animDy;
	private int[] animTime;

	private int[] actionCount;
	private int[][] vectors;

	private short[] charMap;
	private short[] lines;
	private byte[][] extra;

	private int pos;
	private byte[] buf;

	public Loader() {
	}

	/** Reads a sprite or font section; palettes (the mask Game was asked for) needs no work without art. */
	public void load(byte[] data, int palettes) {
		buf = data;
		pos = 0;
		// The type and colour come first in every section, so both are read before the branch.
		int type = u8();
		colour = s32();
		if (type == SPRITE) {
			int n = u16();
			frameW = new short[n];
			frameH = new short[n];
			frameX = new short[n];
			frameY = new short[n];
			boxes = new short[n][];
			for (int i = 0; i < n; i++) {
				frameW[i] = s16();
				frameH[i] = s16();
				frameX[i] = s16();
				frameY[i] = s16();
				// Four shorts per box, so a count of 2 boxes gives an array of 8.
				short[] b = boxes[i] = new short[u8() << 2];
				for (int j = 0; j < b.length; j++)
					b[j] = s16();
			}
			n = u16();
			animFrameId = new short[n];
			animDx = new short[n];
			animDy = new short[n];
			animTime = new int[n];
			for (int i = 0; i < n; i++) {
				// Read unsigned, but ids above 32767 come out negative once cast to short.
				animFrameId[i] = (short) u16();
				animDx[i] = s16();
				animDy[i] = s16();
				animTime[i] = u16();
			}
			n = u16();
			actionStart = new int[n];
			actionCount = new int[n];
			vectors = new int[n][];
			for (int i = 0; i < n; i++) {
				actionStart[i] = u16();
				actionCount[i] = u16();
			}
			// Entries for an action past the action table are still read in full, so the read
			// position stays in step, and then dropped.
			for (int i = u16(); i > 0; i--) {
				int action = u16();
				int[] v = new int[u8()];
				for (int j = 0; j < v.length; j++)
					v[j] = s16();
				if (action < vectors.length)
					vectors[action] = v;
			}
		}
		// The section is not kept after loading; u8 and the other readers fail if called again
		// before the next load.
		buf = null;
	}

	private int u8() {
		return buf[pos++] & 0xFF;
	}

	private int u16() {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		return u8() | (u8() << 8);
	}

	private short s16() {
		// The top bit becomes the sign: 0xFFFF gives -1.
		return (short) u16();
	}

	private int s32() {
		// The high half is shifted into the sign bit, so values with bit 31 set come out negative.
		return u16() | (u16() << 16);
	}

	// ---- frame geometry ----

	int actionCount(int action) {
		if (actionCount == null || action < 0 || action >= actionCount.length)
			return 0;
		return actionCount[action];
	}

	/** Duration in ms of an anim-frame (at least 1). */
	int getFrameTime(int animFrameIndex) {
		int t = animTime[animFrameIndex];
		// A zero duration in the data still lasts 1 ms.
		return t > 0 ? t : 1;
	}

	public int getFrameIndex(int action, int frame) {
		return animFrameId[actionStart[action] + frame];
	}

	public int getFrameDx(int animFrameIndex) {
		return animDx[animFrameIndex];
	}

	public int getFrameDy(int animFrameIndex) {
		return animDy[animFrameIndex];
	}

	public int width(int frame) {
		return frameW[frame];
	}

	public int boxCount(int frameId) {
		// Four shorts per box.
		return boxes[frameId].length >> 2;
	}

	/** Frame bounds as {left, top, right, bottom} around (x, y). */
	public void getFrameRect(int[] out, int frameId, int x, int y, int flags) {
		int w = frameW[frameId];
		int h = frameH[frameId];
		// A horizontal flip mirrors the offset about x: ox 2, w 10 gives left -12, so the frame
		// spans -12..-2 instead of 2..12.
		int left = (flags & 1) != 0 ? -frameX[frameId] - w : frameX[frameId];
		int top = (flags & 2) != 0 ? -frameY[frameId] - h : frameY[frameId];
		out[0] = x + left;
		out[1] = y + top;
		out[2] = out[0] + w;
		out[3] = out[1] + h;
	}

	/** Collision box of the frame shown by (action, frame) as {x, y, w, h}, flipped by flags. */
	public void getBox(int action, int frame, int boxType, int[] out, int flags) {
		short[] b = boxes[getFrameIndex(action, frame)];
		int i = boxType << 2;
		// A box type the frame does not have gives an all-zero box rather than an index error.
		if (i + 3 >= b.length) {
			out[0] = out[1] = out[2] = out[3] = 0;
			return;
		}
		out[2] = b[i + 2];
		out[3] = b[i + 3];
		// Mirrored the same way as the frame: x 3, w 5 flipped gives -8.
		out[0] = (flags & 1) != 0 ? -b[i] - out[2] : b[i];
		out[1] = (flags & 2) != 0 ? -b[i + 1] - out[3] : b[i + 1];
	}

	/** frame -1 asks about the action as a whole. */
	public boolean hasTargetVector(int action, int frame) {
		// The frame argument is not used; a vector belongs to the whole action.
		return vectors != null && action >= 0 && action < vectors.length && vectors[action] != null;
	}

	public int[] getTargetVector(int action) {
		return hasTargetVector(action, -1) ? vectors[action] : null;
	}

	// ---- drawing ----

	public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
		// Also covers a frame index of -1 and a loader with no sprite data or one that has been
		// released.
		if (frameW == null || frame < 0 || frame >= frameW.length)
			return;
		int w = frameW[frame];
		int h = frameH[frame];
		x += (flags & 1) != 0 ? -frameX[frame] - w : frameX[frame];
		y += (flags & 2) != 0 ? -frameY[frame] - h : frameY[frame];
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	/** Paints frame number frame of the action, moved by the dx/dy of its anim-frame. */
	public void drawFrame(Graphics g, int action, int frame, int x, int y, int flags) {
		// actionCount returns 0 for an unknown action, so this check covers a bad action too.
		if (frame < 0 || frame >= actionCount(action))
			return;
		int i = actionStart[action] + frame;
		// The per-frame shift is mirrored with the frame, so a flipped sprite moves the other way.
		x += (flags & 1) != 0 ? -animDx[i] : animDx[i];
		y += (flags & 2) != 0 ? -animDy[i] : animDy[i];
		paintFrame(g, animFrameId[i], x, y, flags);
	}

	// ---- font ----

	private static Font font() {
		// Created on first use and shared by every Loader.
		if (font == null)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		return font;
	}

	public void setCharMap(short[] map) {
		charMap = map;
	}

	public int getLineHeight() {
		return font().getHeight();
	}

	public int getLineSpacing() {
		return 1;
	}

	/**
	 * Breaks s into lines no wider than maxWidth (0: only at '\n'). Returns {count, start0, end0, ...}.
	 * maxHeight does not cut lines: callers scroll text taller than their box.
	 */
	public short[] wrapText(String s, int maxWidth, int maxHeight) {
		Font f = font();
		int len = s.length();
		// At most len + 1 lines, as a string of only '\n' gives; 1 + 2 * (len + 1) slots.
		short[] t = new short[2 * len + 3];
		int n = 0;
		int start = 0;
		// Uses <= so an empty string, or one ending in '\n', still yields a final empty line: ""
		// gives {1, 0, 0}.
		while (start <= len) {
			int end = start;
			int cut = -1;
			int w = 0;
			while (end < len && s.charAt(end) != '\n') {
				char c = s.charAt(end);
				w += f.charWidth(c);
				// end > start keeps at least one character per line, so a character wider than
				// maxWidth cannot stall the loop.
				if (maxWidth > 0 && w > maxWidth && end > start)
					break;
				if (c == ' ')
					cut = end;
				end++;
			}
			// A space at the break point is itself a place to cut.
			if (end < len && s.charAt(end) == ' ')
				cut = end;
			int next;
			if (end < len && s.charAt(end) == '\n') {
				next = end + 1;
			} else if (end < len && cut > start) {
				end = cut;
				next = cut + 1;
			} else if (end < len) {
				// No space to cut at, so the word is split mid-way.
				next = end;
			} else {
				// len + 1 ends the outer loop.
				next = len + 1;
			}
			// Positions are stored as shorts, so offsets above 32767 wrap.
			t[1 + 2 * n] = (short) start;
			t[2 + 2 * n] = (short) end;
			n++;
			start = next;
		}
		t[0] = (short) n;
		short[] r = new short[1 + 2 * n];
		System.arraycopy(t, 0, r, 0, r.length);
		return r;
	}

	/** Draws count lines (-1: all) of a wrapText layout from line first; anchor places the block. */
	public void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
		if (lines == null)
			lines = this.lines != null ? this.lines : wrapText(s, 0, 0);
		// Clamps count to the lines left after first.
		if (count < 0 || first + count > lines[0])
			count = lines[0] - first;
		if (count <= 0)
			return;
		int step = getLineHeight() + getLineSpacing();
		// No spacing after the last line.
		int height = count * step - getLineSpacing();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		g.setFont(font());
		g.setColor(colour);
		int h = horizontal(anchor) | Graphics.TOP;
		for (int i = first; i < first + count; i++, y += step) {
			int a = lines[1 + 2 * i];
			int b = lines[2 + 2 * i];
			if (b > a)
				g.drawSubstring(s, a, b - a, x, y, h);
		}
	}

	public void draw(Graphics g, String s, int x, int y, int anchor) {
		// drawString does not take VCENTER, so centring is done by moving y up half a line and
		// drawing from TOP.
		int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getLineHeight() >> 1;
			v = Graphics.TOP;
		} else if (v == 0) {
			v = Graphics.TOP;
		}
		g.setFont(font());
		g.setColor(colour);
		g.drawString(s, x, y, horizontal(anchor) | v);
	}

	private static int horizontal(int anchor) {
		int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		// Once a vertical anchor is set, drawString needs a horizontal one as well, so LEFT is the
		// default.
		return h == 0 ? Graphics.LEFT : h;
	}

	/** Remembers a layout; drawText uses it when given null lines. */
	public void attach(short[] lines) {
		this.lines = lines;
	}

	/** Placeholder art has one colour per set, so the palette is only remembered. */
	public void setPalette(int pal) {
		palette = pal;
	}

	// ---- resources ----

	public void attachData(int slot, byte[] data) {
		if (extra == null || slot >= extra.length) {
			// Grows to exactly slot + 1 and keeps the earlier slots; a negative slot throws.
			byte[][] e = new byte[slot + 1][];
			if (extra != null)
				System.arraycopy(extra, 0, e, 0, extra.length);
			extra = e;
		}
		extra[slot] = data;
	}

	public void release() {
		// Colour and font stay; after this, drawing does nothing and the geometry getters throw.
		frameW = frameH = frameX = frameY = null;
		boxes = null;
		animFrameId = animDx = animDy = null;
		animTime = null;
		actionStart = actionCount = null;
		vectors = null;
		charMap = lines = null;
		extra = null;
	}

	/** Placeholder art keeps no image pools, so there is nothing to free. */
	public static void freePool(int poolId) {
	}
}
