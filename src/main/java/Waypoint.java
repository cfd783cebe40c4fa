/**
 * A path node or curve point, in 24.8 fixed point. Nodes of a built path are linked through next;
 * curve points (kind 102) sit in Actor.curves and are found by id.
 */
class Waypoint {
	int x, y;
	int id;		// curve id, see Actor.findCurveById
	int nextId;	// curve followed once the wait is over
	int delay;	// wait left at this point, counted down by Actor.moveAlong
	int time;	// the full wait, restored by reset()
	Waypoint next;

	Waypoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// Curve points are shared, so the wait is restored for the next actor.
	void reset() {
		delay = time;
	}

	void activate() {
		reset();
	}

	// Unlinks this node and every node after it.
	void release() {
		Waypoint w = this;
		while (w != null) {
			// Next is saved before the link is cleared, or the rest of the chain would be lost.
			Waypoint n = w.next;
			w.next = null;
			w = n;
		}
	}
}
