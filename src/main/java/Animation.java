import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of a Loader at a screen position, plus the static tile layers 0..4.
 * Game.drawGame paints a layer with Animation.drawLayer(Graphics g, int layer): the visible tiles as
 * squares coloured by their collision code (layer data: level sections 6 and 8, see loadLayer).
 */
public final class Animation {
	/** Bit 0 mirrors x, bit 1 mirrors y. */
	public int flags;

	private Loader image;
	private int x, y;
	private int action = -1;
	private int frame;
	private int loops;
	private int time;
	private int delay = 100;
	private boolean finished;

	public Animation(Loader image, int x, int y) {
		this.image = image;
		this.x = x;
		this.y = y;
	}

	/** loops -1 repeats forever, n > 0 plays n times; the action already playing is not restarted. */
	public void setAction(int action, int loops) {
		if (action == this.action)
			return;
		this.action = action;
		this.loops = loops;
		frame = 0;
		time = 0;
		finished = false;
	}

	/** Starts the current action again from its first frame. */
	public void refresh() {
		frame = 0;
		time = 0;
		finished = false;
	}

	public int getAction() {
		return action;
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return image == null ? 0 : image.actionCount(action);
	}

	/** Speed in percent of the authored durations (100 as authored); -1 stops. */
	public void setDelay(int d) {
		delay = d;
	}

	public Loader getImage() {
		return image;
	}

	public void update(int ms) {
		int count = getFrameCount();
		if (count == 0 || finished || delay < 0)
			return;
		time += ms;
		while (true) {
			int d = image.getFrameTime(image.actionStart[action] + frame) * delay / 100;
			if (d < 1)
				d = 1;
			if (time < d)
				return;
			time -= d;
			if (++frame < count)
				continue;
			if (loops >= 0 && --loops <= 0) {
				frame = count - 1;
				time = 0;
				finished = true;
				return;
			}
			frame = 0;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw() {
		if (image != null && action >= 0)
			image.drawFrame(Game.graphics, action, frame, x, y, flags);
	}

	// ---- tile layers ----

	private static final int LAYERS = 5;
	private static int viewW, viewH, tileW = 20, tileH = 20;
	private static byte[][] cells = new byte[LAYERS][];
	private static int[] cols = new int[LAYERS];
	private static int[] rows = new int[LAYERS];
	private static int[] posX = new int[LAYERS];
	private static int[] posY = new int[LAYERS];
	private static int[] offX = new int[LAYERS];
	private static int[] offY = new int[LAYERS];

	// colour of each collision code; -1 (air) is not painted
	private static final int[] COLOURS = {
		0x404040, -1, 0x8B5A2B, 0xC08040,
		0x3060A0, 0x3060A0, 0x3060A0, 0x3060A0, 0x3060A0, 0x3060A0, 0x3060A0, 0x3060A0,
		0x606060, 0x606060, 0x606060, 0x606060,
		0xA07040, 0xA07040, 0x2080A0, 0x2080A0
	};

	public static void setViewport(int w, int h, int tw, int th) {
		viewW = w;
		viewH = h;
		tileW = tw;
		tileH = th;
	}

	/**
	 * map = level section 8 (cells), header = section 6 (u16 width, u16 height in tiles).
	 * The tileset and the other arguments carry art settings that placeholder tiles do not need.
	 */
	public static void loadLayer(int layer, byte[] map, byte[] header, byte[] extra, Loader tileset,
			int a, int b, int c, int d) {
		releaseLayer(layer);
		if (map == null || header == null || header.length < 4)
			return;
		cols[layer] = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
		rows[layer] = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
		cells[layer] = map;
	}

	/** Screen position of the layer's view. */
	public static void setLayerPosition(int layer, int x, int y) {
		posX[layer] = x;
		posY[layer] = y;
	}

	/** Scroll of the layer in pixels. */
	public static void setLayerOffset(int layer, int x, int y) {
		offX[layer] = x;
		offY[layer] = y;
	}

	public static int getOffsetX(int layer) {
		return offX[layer];
	}

	public static int getOffsetY(int layer) {
		return offY[layer];
	}

	public static int getLayerWidth(int layer) {
		return cols[layer] * tileW;
	}

	public static int getLayerHeight(int layer) {
		return rows[layer] * tileH;
	}

	public static void releaseLayer(int layer) {
		cells[layer] = null;
		cols[layer] = rows[layer] = 0;
		offX[layer] = offY[layer] = 0;
	}

	static int tileColour(int code) {
		return code < COLOURS.length ? COLOURS[code] : 0xFF00FF;
	}

	/** Paints the tiles of a layer inside the viewport; columns repeat past the map's edges. */
	public static void drawLayer(Graphics g, int layer) {
		byte[] map = cells[layer];
		int w = cols[layer], h = rows[layer];
		if (map == null || w == 0 || h == 0)
			return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(posX[layer], posY[layer], viewW, viewH);
		int ox = offX[layer], oy = offY[layer];
		int c0 = floorDiv(ox, tileW), r0 = floorDiv(oy, tileH);
		int sx0 = posX[layer] + c0 * tileW - ox;
		int sy = posY[layer] + r0 * tileH - oy;
		for (int r = r0; sy < posY[layer] + viewH; r++, sy += tileH) {
			if (r < 0 || r >= h)
				continue;
			int sx = sx0;
			for (int c = c0; sx < posX[layer] + viewW; c++, sx += tileW) {
				int i = r * w + (c % w + w) % w;
				int code = i < map.length ? map[i] & 0xFF : 1;
				int rgb = tileColour(code);
				if (rgb < 0)
					continue;
				g.setColor(rgb);
				g.fillRect(sx, sy, tileW, tileH);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	private static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((b - 1 - a) / b);
	}
}
