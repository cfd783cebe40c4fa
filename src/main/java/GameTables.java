final class GameTables {

	static int[] PAR_TIMES = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
	static int[] STEP_VALUES = { 0x1100, 0x1580, 0x1a00, 0x1e80, 0x2300 };
	static int[] COLOR_CYCLE = { -2162688, -27015, -2162688 };
	static int[] COLOR_CYCLE_LONG = { -2162688, -27015, -814, -2162688 };

	// Six values per weapon, indexed by the hero's weapon row
	static int[] WEAPON_STATS = { 12, 50000, 25, 15, 1, 0, 12, 50000, 50, 15, 1, 0, 4, 4, 200, 30, 1, 30, 3, 3, 0, 30, 1, 9, 12, 50000, 35, 15, 1, 0, 5, 10, 70, 30, 1, 15, 5, 10, 70, 30, 1, 15 };

	static int[] WAVE_OFFSETS = { 13, 14, 15, 14, 13, 12, 11, 12, 13 };
	static int[] ID_MAP = { 3, -1, 10, 11, 9 };
	static int[] QTE_KEYS = { 4, 16, 32, 64, 256 };
	static int[] QTE_FRAMES = { 45, 47, 48, 49, 51 };

	/**
	 * Referencing this field runs init once, when the class is initialized.
	 */
	static boolean INITIALIZED = init();

	static boolean init() {

		// These local arrays are not stored anywhere, so init only ever returns true.
		int[] palette = { 16773120, 0, 0, 16777215, 16777215, 12993312, 1791, 16777215, 16711680, 0, 16711680, 16777215 };
		int[] altPalette = { 16777215, 66355, 78081, 12437949, 16711680, 16777215 };

		return true;
	}

}
