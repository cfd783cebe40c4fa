import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The conditions of relays (kind 100): each watches enemies 70 and 71 (kind 30) and switches the
 * objects 80 and 81 (kind 28; on = active and shown, off = flag 0x20): mode 0 switches on what an
 * active source names, 1 switches it off; 2 switches on what a dead source names; 7 switches all
 * on once every source is active; 9 switches all off once every source is dead; 6 switches on
 * when the shared count-down (Actor.sharedCountdown) runs out, and goes.
 */
public class RelayTest {

	static Actor add(short[] rec) {
		synchronized (Game.class) {
			return Actor.createEntity(rec[0], rec);
		}
	}

	static Actor enemy(int id, int flags) {
		return add(new short[] { 30, (short) id, 140, 220, 0, (short) flags, 50, 10, 0, 100, 0, 0, 0, 0, 6, 0, 1, -1, 0, 10, -1 });
	}

	static Actor relay(int id, int mode) {
		return add(new short[] { 100, (short) id, 40, 100, 100, 100, 0, (short) mode, 70, 71, -1, 80, 81, -1 });
	}

	static void set(Actor a, boolean on) {
		synchronized (Game.class) {
			a.flags = on ? a.flags & ~0x30 : a.flags | 0x30;
		}
	}

	static int on(Actor a, Actor b) {
		return (a.isActive() ? 1 : 0) + (b.isActive() ? 1 : 0);
	}

	@Test
	public void relaysSwitchByTheirSources() {
		Phone.toMenu();
		Phone.play(4);
		Actor e = enemy(70, 36);
		Actor f = enemy(71, 36);
		Actor a = add(new short[] { 28, 80, 100, 220, 6, 48, 50, 0, 0, 0, 0, 0 });
		Actor b = add(new short[] { 28, 81, 110, 220, 6, 48, 50, 0, 0, 0, 0, 0 });
		Actor r = relay(90, 0);
		Phone.frames(3);
		assertEquals(0, on(a, b));
		set(e, true);
		Phone.frames(3);
		assertEquals(1, on(a, b));
		r.remove();
		r = relay(91, 1);
		Phone.frames(3);
		assertEquals(0, on(a, b));
		r.remove();

		set(a, false);
		r = relay(92, 7);
		Phone.frames(3);
		assertEquals(0, on(a, b));
		set(f, true);
		Phone.frames(3);
		assertEquals(2, on(a, b));
		r.remove();

		set(a, false);
		set(b, false);
		r = relay(93, 2);
		synchronized (Game.class) {
			f.params[1] = 0;
		}
		Phone.frames(3);
		assertEquals(1, on(a, b));
		r.remove();
		r = relay(94, 9);
		Phone.frames(3);
		assertEquals(1, on(a, b));
		synchronized (Game.class) {
			e.params[1] = 0;
		}
		Phone.frames(3);
		assertEquals(0, on(a, b));
		r.remove();

		r = relay(95, 6);
		synchronized (Game.class) {
			ActorLogic.updateFlags(r);
			Actor.sharedCountdown = 200;
		}
		Phone.frames(2);
		assertEquals(0, on(a, b));
		Phone.frames(8);
		assertEquals(2, on(a, b));
		assertEquals(0x8000, r.flags & 0x8000);
	}
}
