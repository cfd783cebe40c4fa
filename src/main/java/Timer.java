/**
 * A frame countdown (actor delays, Game.eventTimer) or a level script picked from
 * Game.levelScripts by its id (Game.activeTimer). Script entries of types 2 and 3 drive the actor
 * whose id is in their two extra header bytes; while such a script runs that actor is its target.
 */
final class Timer {
	boolean active;		// while set, projectiles get speed added
	int speed;		// whole pixels
	boolean resumed;	// restarted after a restore
	int scriptId = -2;	// id of the selected script; -2 matches no scriptIdFor key
	byte[][] script;	// entries of the selected script, null for a plain countdown
	int frames;
	boolean running;

	// Record delays are in ms; Game runs 40 ms frames.
	static int toFrames(int ms) {
		// Rounds up: 41 ms gives 2 frames, 40 gives 1, 0 gives 0.
		return (ms + 39) / 40;
	}

	static int indexOf(int scriptId) {
		for (int i = 0; Game.scriptIds != null && i < Game.scriptIds.length; i++) {
			if (Game.scriptIds[i] == scriptId) {
				return i;
			}
		}
		return -1;
	}

	// Id of the script that drives this actor, or -1.
	static int scriptIdFor(int actorId) {
		for (int s = 0; Game.levelScripts != null && s < Game.levelScripts.length; s++) {
			for (int e = 0; e < Game.levelScripts[s].length; e++) {
				byte[] d = Game.levelScripts[s][e];
				if ((d[0] == 2 || d[0] == 3)
						&& (short) ((d[2] & 0xff) + ((d[3] & 0xff) << 8)) == actorId) {
					// The first script that matches wins.
					return Game.scriptIds[s];
				}
			}
		}
		return -1;
	}

	void select(int index) {
		script = Game.levelScripts[index];
		scriptId = Game.scriptIds[index];
	}

	void setDuration(int frames) {
		this.frames = frames;
	}

	// A script plays its first entry as the cutscene.
	void start() {
		running = true;
		if (script != null) {
			Game.cutscene = new Cutscene(script[0]);
		}
	}

	// A script without a duration runs until its commands end it.
	void tick() {
		// With frames at 0 this never counts down, so running stays set until something else
		// clears it.
		if (running && frames > 0 && --frames == 0) {
			running = false;
		}
	}

	boolean isDone() {
		// Also true for a script with no duration, even while it is running.
		return frames <= 0;
	}

	boolean isRunning() {
		return running;
	}
}
