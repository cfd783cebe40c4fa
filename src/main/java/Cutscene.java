/**
 * One level script entry played as a cutscene (Game.cutscene); Timer.start makes it for the first
 * entry of the script a kind 101 trigger selects. The entry is the byte array of
 * Game.levelScripts[s][e]: u8 type, u8 flags (1 skippable, 2 the AI keeps running), two more bytes
 * for types 2 and 3, the u16 command count and the commands; its last two bytes hold the offset of
 * the commands. A command is a u16 delay in ms after the one before, a u8 op count and the ops.
 * Op 38 (two shorts, the first and last level string) opens dialogue pages, and the cutscene waits
 * until they are closed. While it plays the player's controls are locked; after its last command
 * it gives them back.
 */
final class Cutscene {
	boolean started;
	boolean skippable;
	boolean skipped;
	boolean aiEnabled;	// false freezes the AI while playing
	byte[] data;
	int pos;		// offset of the next command in data
	int left;		// commands not yet run
	int wait;		// frames before the next command runs
	boolean finished;
	boolean locked;		// its dialogue pages are not shown
	boolean waiting;	// a dialogue page is open; the commands wait for it

	Cutscene(byte[] entry) {
		data = entry;
		int n = entry.length;
		pos = (entry[n - 2] & 0xff) + ((entry[n - 1] & 0xff) << 8);
		left = (entry[pos - 2] & 0xff) + ((entry[pos - 1] & 0xff) << 8);
		skippable = (entry[1] & 1) != 0;
		aiEnabled = (entry[1] & 2) != 0;
		wait = delay();
		Game.locked = true;
	}

	private int delay() {
		return left > 0 ? Timer.toFrames((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)) : 0;
	}

	private int readShort() {
		pos += 2;
		return (short) ((data[pos - 2] & 0xff) + ((data[pos - 1] & 0xff) << 8));
	}

	void update() {
		started = true;
		if (waiting && !skipped || finished) {
			return;
		}
		if (wait > 0 && !skipped) {
			wait--;
			return;
		}
		if (left == 0) {
			Game.endCutscene();
			Game.restoreControls();
			finished = true;
			return;
		}
		pos += 2;
		int ops = data[pos++];
		for (int i = 0; i < ops; i++) {
			if (data[pos++] == 38) {
				int first = readShort();
				GameLogic.loadTrack(null, Game.loaders[6], false, first, readShort(), 0);
				Game.cutscenePlaying = true;
			}
		}
		left--;
		wait = delay();
	}

	boolean isPlaying() {
		return !finished;
	}

	boolean isFinished() {
		return finished;
	}

	// The caller then runs update() until isFinished().
	void skip() {
		skipped = true;
	}

	// A dialogue page was opened.
	void waitForPage() {
		waiting = true;
	}

	// The dialogue track ended.
	void pageClosed() {
		waiting = false;
	}

	boolean isWaitingForPage() {
		return waiting;
	}

	// The level restarts: the cutscene and its pages are dropped.
	void close() {
		data = null;
		finished = true;
		Game.endCutscene();
	}
}
