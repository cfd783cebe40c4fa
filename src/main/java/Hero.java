import javax.microedition.lcdui.Graphics;

/**
 * The player, built by Actor.createEntity for kind 0. Health is params[2] out of params[1]. The hero
 * carries two weapon slots; each holds a row of GameTables.WEAPON_STATS (six values: clip size,
 * reserve ammo where 50000 means unlimited, damage, ...), the rounds left in its clip and its
 * reserve. The per-frame control is ActorLogic.updateHero.
 */
class Hero extends Actor {

    // Speed handed to what the hero throws or rides, copied into their moveDx.
    int runSpeed;
    // 1 is the normal mode, the only one that shows interaction prompts.
    int mode;
    /**
     * One count per item number, so only items 0 and 1 are valid; a higher number throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] inventory;
    int[] counters;
    Actor selectedActor;
    Actor downedEnemy;
    Actor grabbed;
    Actor lastAimTarget;
    Actor aimTarget;
    Actor summon;
    Actor projectile;
    Waypoint ridePath;
    int pathProgress;
    Waypoint waypoint;
    boolean selected;
    // While positive the hero's animation stutters; it counts down once a tick.
    int shakeTimer;
    // While positive, after a hit, the hero takes no other; it counts down once a tick.
    int immuneTimer;
    // Camera focus point (fixed point) and camera steps used by GameLogic.updateCamera.
    int cx;
    int cy;
    int speedA;
    int speedB;
    int z;
    /**
     * The value is 0 or 1 and indexes weapons, clips and ammo together.
     */
    int activeSlot;
    int[] weapons;
    int[] clips;
    int[] ammo;

    // Warp of hero state 80, set by a kind 104 zone: the destination actor and the two values the
    // zone passes with it.
    static int warpTime;
    static int warpTargetId;
    static int warpArg;

    Hero() {
        inventory = new int[2];
        counters = new int[1];
        weapons = new int[2];
        clips = new int[2];
        ammo = new int[2];
        mode = 1;
        // a new hero has the weapon of row 0, full, and an empty second slot (as resetWeapons)
        clips[0] = GameTables.WEAPON_STATS[0];
        ammo[0] = GameTables.WEAPON_STATS[1];
        // weapons[0] is left at Java's default 0, which is row 0. The value -1 marks an empty
        // slot.
        weapons[1] = -1;
    }

    void update(boolean offscreen) {
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (immuneTimer > 0) {
            immuneTimer--;
        }
        super.update(offscreen);
        // the game is over once the dying action has played
        if (state == 20 && anim.isFinished()) {
            Game.setScreen(20);
        }
    }

    /**
     * The hero plays the action of the same number as its state: once for the dying, attack and
     * finishing states, looping for the others.
     */
    void changeState(int newState) {
        // The old state is kept before it is overwritten, so the hero can go back to it.
        previousState = state;
        state = newState;
        // A repeat count of 1 plays the action once, and -1 loops it.
        setAction(newState, newState == 20 || newState == 22 || newState == 28 || newState == 29 ? 1 : -1);
    }

    /**
     * Damage to the hero from another actor. type 13 marks the heavy hit of a releasing grabber.
     */
    void takeHit(Actor from, int damage, int type) {
        if (isDead() || immuneTimer > 0) {
            return;
        }
        // A hit gives 12 ticks of immunity, and further hits in that window are dropped whole,
        // damage included.
        immuneTimer = 12;
        startShake(12);
        params[2] -= damage;
        if (params[2] <= 0) {
            // Health is floored at 0 so the display never goes negative. Dying state 20 plays
            // once, then update switches to screen 20.
            params[2] = 0;
            resetOffsets();
            changeState(20);
        }
        Game.dirty = true;
        Game.hpChanged = true;
    }

    void startShake(int frames) {
        shakeTimer = frames;
    }

    /**
     * The hero is held by the actor (state 68) until it lets go and clears attached.
     */
    void attachTo(Actor holder) {
        attached = holder;
        if (holder != null) {
            changeState(68);
        }
    }

    void updateTarget(Actor grabber) {
        attachTo(grabber);
    }

    int getHealth() {
        return params[2];
    }

    boolean isDead() {
        return params[2] <= 0;
    }

    boolean isAlive() {
        return !isDead();
    }

    /**
     * The special item (item 1) can be used while the hero has one and nothing holds it.
     */
    boolean canUseSpecial() {
        // A non-null attached means something holds the hero.
        return getItemCount(1) > 0 && attached == null;
    }

    boolean isAttacking() {
        return state == 22 || state == 28;
    }

    /**
     * Turns to the selected object and stops; using it is left to updateHero.
     */
    void startInteraction() {
        if (selectedActor == null) {
            return;
        }
        faceTowards(selectedActor.x, selectedActor.y);
        resetOffsets();
    }

    int getCounter(int i) {
        return counters[i];
    }

    int getItemCount(int item) {
        return inventory[item];
    }

    /**
     * A pickup adds one of the item; the special item (1) shows its right soft key.
     */
    void addItem(int item) {
        inventory[item]++;
        if (item == 1) {
            MenuUtil.setPendingInput(-3, -2, false);
        }
        Game.dirty = true;
    }

    /**
     * Row of WEAPON_STATS of the weapon in use.
     */
    int getWeapon() {
        return weapons[activeSlot];
    }

    int getWeaponRow() {
        return getWeapon();
    }

    /**
     * Refills the clip of the weapon in use with the given rounds.
     */
    void refillClip(int rounds) {
        clips[activeSlot] = rounds;
    }

    /**
     * Puts weapon row type, full clip and reserve, into the second slot; the first keeps the
     * weapon of row 0.
     */
    void giveSecondWeapon(int type) {
        int slot = 1;
        weapons[slot] = type;
        // Each row of WEAPON_STATS is six values wide, so row 2 starts at index 12: clip size at
        // 12, reserve at 13.
        clips[slot] = GameTables.WEAPON_STATS[type * 6];
        ammo[slot] = GameTables.WEAPON_STATS[type * 6 + 1];
        Game.dirty = true;
    }

    int getClipRounds() {
        return getSlotRounds(activeSlot);
    }

    /**
     * Rounds left in the clip of the slot; 0 for an empty slot.
     */
    int getSlotRounds(int slot) {
        // An empty slot reports 0 whatever clips still holds for it.
        if (weapons[slot] < 0) {
            return 0;
        }
        return clips[slot];
    }

    /**
     * Reserve ammo of the weapon in use; 50000 means unlimited.
     */
    int getTimer() {
        return ammo[activeSlot];
    }

    void setProjectile(Actor arrow) {
        projectile = arrow;
    }

    /**
     * Health, mode and inventory come back from the checkpoint values restoreGame read.
     */
    void resetStatus() {
        if (Game.savedHealth > 0) {
            // A saved health above the maximum is capped, so 150 saved against a maximum of 100
            // gives 100. A saved value of 0 or less keeps the current health.
            params[2] = Game.savedHealth < params[1] ? Game.savedHealth : params[1];
        }
        if (Game.savedMode != 0) {
            mode = Game.savedMode;
        }
        if (Game.savedInventory != null) {
            // Only as many items as both arrays hold are copied. A longer saved array is cut
            // short, and a shorter one leaves the remaining counts untouched.
            System.arraycopy(Game.savedInventory, 0, inventory, 0, Game.savedInventory.length < inventory.length ? Game.savedInventory.length : inventory.length);
        }
    }

    /**
     * Drawn after each actor, so the hero stays on top.
     */
    void drawHero(Graphics g) {
        if (anim != null) {
            syncAnchor();
            setAnim(anim, anim.flags);
        }
    }

    /**
     * Outlines the body box of the selected object.
     */
    void drawSelection(Graphics g) {
        if (selectedActor == null || Game.isEmpty(selectedActor.currBounds)) {
            return;
        }
        int[] box = selectedActor.currBounds;
        g.setColor(0xFFFF00);
        // Bounds are in fixed point, and the shift by 8 turns them into pixels, so a box 2560
        // units wide draws 10 pixels wide.
        g.drawRect(Game.toScreenX(box[0]), Game.toScreenY(box[1]), (box[2] - box[0]) >> 8, (box[3] - box[1]) >> 8);
    }

    /**
     * Starts the hero with weapon row 0 in slot 0, full clip and reserve, and slot 1 empty. No warp
     * is pending.
     */
    static void resetWeapons() {
        Hero hero = Game.player;
        hero.activeSlot = 0;
        hero.weapons[0] = 0;
        hero.clips[0] = GameTables.WEAPON_STATS[0];
        hero.ammo[0] = GameTables.WEAPON_STATS[1];
        hero.weapons[1] = -1;
        hero.clips[1] = 0;
        hero.ammo[1] = 0;
        // The value -1 means no warp is pending.
        warpTargetId = -1;
    }

    static void warpTo(int time, int targetId, int arg) {
        warpTime = time;
        warpTargetId = targetId;
        warpArg = arg;
    }

    /**
     * A ring around the hero in state 79.
     */
    static void drawEffect(Graphics g) {
        Hero hero = Game.player;
        g.setColor(0xFFFFFF);
        // The bounding box is 40 pixels square and centred on anchorX, with its bottom at the
        // hero's raised anchor.
        g.drawArc(hero.anchorX - 20, hero.anchorY + hero.heightOffset - 40, 40, 40, 0, 360);
    }

    /**
     * A mark above the selected hero in states 89 and 91.
     */
    static void drawOverlay(Graphics g) {
        Hero hero = Game.player;
        g.setColor(0xFFFF00);
        g.drawString("!", hero.anchorX, hero.anchorY + hero.heightOffset - 40, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
