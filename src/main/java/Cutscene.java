/**
 * One level script entry played as a cutscene (Game.cutscene). The entry is the byte array of
 * Game.levelScripts[s][e]: its last two bytes hold the offset of the command list, and the
 * command count is the short just before that list. Each update consumes one command.
 */
final class Cutscene {
	boolean started;
	boolean skippable = true;
	boolean skipped;
	boolean aiEnabled;	// false freezes the AI while playing
	byte[] data;
	int commands;		// offset of the command list in data
	int left;		// commands not yet run
	boolean locked;		// its dialogue pages are not shown
	boolean waiting;	// a dialogue page is open; the commands wait for it

	Cutscene(byte[] entry) {
		data = entry;
		int n = entry.length;
		commands = (entry[n - 2] & 0xff) + ((entry[n - 1] & 0xff) << 8);
		left = (entry[commands - 2] & 0xff) + ((entry[commands - 1] & 0xff) << 8);
	}

	void update() {
		started = true;
		if (left > 0 && (!waiting || skipped)) {
			left--;
		}
	}

	boolean isPlaying() {
		return left > 0;
	}

	boolean isFinished() {
		return left <= 0;
	}

	// The caller then runs update() until isFinished().
	void skip() {
		skipped = true;
	}

	// A dialogue page was opened.
	void reset() {
		waiting = true;
	}

	// The dialogue track ended.
	void stop() {
		waiting = false;
	}

	boolean isInterruptible() {
		return waiting;
	}

	void close() {
		data = null;
		left = 0;
	}
}
