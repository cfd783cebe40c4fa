/*
 * Models one game object: a fixed-point position (256 units per pixel, as the many >> 8
 * conversions show), a set of flag bits, a params array that each kind reads differently, and
 * boxes that ActorLogic.updateBox refreshes by id before they are read. update is the per-tick
 * entry: it advances the animations, applies the page-open and offscreen skip rules, then
 * dispatches on kind to state machines written here or to ActorLogic, BattleActions and
 * MessageBox. Statics shared by all actors include the curves table behind findCurveById and
 * moveAlong, and the sortOrder indexes that sortByDepth reorders. moveAlongPath plans a Waypoint
 * list over walkable tiles, and kind 105 writes persistent actors into Game.saveData.
 */
import javax.microedition.lcdui.Graphics;

class Actor {

    /**
     * Current step of the per-kind state machine that update switches on; each kind gives the
     * numbers its own meaning.
     */
    int state;
    int width;
    int kind;
    int x;
    int y;
    /**
     * Kind 2 actors in flight lower velY by 256 / slowFactor on each tick.
     */
    int velY;
    /**
     * Per-frame displacement read from the image by updateVelocity, in fixed point and mirrored by
     * flag values 1 and 2; fillBounds shifts every box by it.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Motion for this tick: tryMove reads the sign of moveDx to choose which neighbour cell to
     * test, and resetOffsets clears these together with accumX and accumY.
     */
    int moveDx;
    int moveDy;
    int accumX;
    int accumY;
    /**
     * Anchor in whole pixels: syncAnchor derives it from x and y minus Animation offset 1, and
     * applyAnchor and syncY convert it back into fixed point.
     */
    int anchorX;
    int anchorY;
    /**
     * Vertical pixel shift that fillBounds adds to every box except type 1 and setAnim adds to the
     * draw position; applyGravity brings a negative value back up to 0.
     */
    int heightOffset;
    /**
     * Bits read in this file: 1 faces left, 2 flips the frame's y offset, 4 and 8 are set by
     * showLinked, 0x10 is what isPaused reads, 0x20 makes isActive false, 0x2000 lets drawEffect
     * draw, 0x8000 marks a removed actor, 0x10000 keeps kind logic running offscreen, and
     * 0x20000000 stops the animations advancing.
     */
    int flags;
    int[] params;
    /**
     * Boxes are four ints, left, top, right and bottom in fixed point. getCenterX maps box id 4 to
     * bounds, 1 to prevBounds, 0 to currBounds and 2 to pathBounds; only prevBounds and currBounds
     * exist from construction.
     */
    int[] bounds;
    int[] prevBounds;
    int[] currBounds;
    /**
     * Shared curve waypoints looked up by curve id through findCurveById; twenty slots, filled
     * from index 0 with no gaps.
     */
    public static Waypoint[] curves;
    public static int curveCount;
    int[] pathBounds;
    static int[] tmpBounds;
    int subtype;
    /**
     * Primary key of sortByDepth; lower values come first in sortOrder.
     */
    int depth;
    Animation anim;
    Animation behaviour;
    Animation effectA;
    Animation effectB;
    int id;
    /**
     * While set, tickDelay ticks it and returns true; it is dropped once it reports done.
     */
    Timer delayTimer;
    /**
     * Prompt actor owned by this one: tryLink creates or reuses it, showLinked and hideLinked
     * toggle its visibility bits, and remove removes it as well.
     */
    Actor linkedSprite;
    Actor attached;
    Actor parent;
    Actor owner;
    /**
     * Seventeen tile codes around the actor, filled by updateHitBoxes; tryMove reads slots 12 and
     * 13.
     */
    int[] cells;
    int lastLoopCount;
    Actor chaseTarget;
    static int pendingCount;
    public Waypoint path;
    static int sortCount;
    /**
     * Indexes into Game.actors, of which the first sortCount are ordered by sortByDepth; the
     * static block gives it room for 10.
     */
    static short[] sortOrder;
    private static int[] tmpLinks;
    public static int sharedCountdown;
    public static int[] chainIds;
    static boolean dirty;
    static int[] targetVec;
    int previousState;
    int dragX;
    int palette;
    static int[] positionHistory;
    static int cooldown;
    static int activeEffects;

    /**
     * Sets or clears bit 0 on the actor and its animation together. Unlike syncFacing it does not
     * check anim, so it may only be called once an animation exists.
     */
    final void setFacing(boolean flag) {
        if (flag) {
            flags |= 1;
            anim.flags |= 1;
        } else {
            flags &= 0xfffffffe;
            anim.flags &= 0xfffffffe;
        }
    }

    /**
     * update calls this first on each tick, so a change written straight to bit 0 of flags, as
     * setDirection does, reaches anim.flags on the next update.
     */
    final void syncFacing() {
        if (anim == null) {
            return;
        }
        if ((flags & 1) != 0) {
            anim.flags |= 1;
        } else if ((flags & 1) == 0) {
            anim.flags &= 0xfffffffe;
        }
    }

    final boolean isFacing() {
        return (flags & 1) != 0;
    }

    final void addFlags(int v) {
        flags |= v;
    }

    final boolean hasFlags(int v) {
        return (flags & v) != 0;
    }

    /**
     * lastLoopCount keeps the last loopCount, where -1 means looping. Asking for the current action
     * with a finite count after a looping one first sets action -1.
     */
    final void setAction(int action, int loopCount) {
        // Example: after setAction(12, -1), a call setAction(12, 1) first sets action -1 on the
        // animation, the same step restartAnimation uses, so the single play starts over instead
        // of carrying on from the loop.
        if (lastLoopCount == -1 && loopCount != -1 && action == currentAction()) {
            anim.setAction(-1, 1);
        }
        anim.setAction(action, loopCount);
        lastLoopCount = loopCount;
    }

    /**
     * Returns -1 when there is no animation or its image is not loaded, so updateVelocity can stop
     * on a negative action.
     */
    final int currentAction() {
        if (anim == null || anim.getImage() == null) {
            return -1;
        }
        return anim.getAction();
    }

    final int frame() {
        if (anim == null || anim.getImage() == null) {
            return -1;
        }
        return anim.getFrame();
    }

    final int frameCount() {
        if (anim == null || anim.getImage() == null) {
            return 0;
        }
        return anim.getFrameCount();
    }

    /**
     * Keeps the frame index below frameCount: frame 5 of 5 frames gives 4. With no image the frame
     * is -1 and the count 0, and -1 is returned unchanged, which updateVelocity treats as no
     * frame.
     */
    private int clampedFrame() {
        int f;
        if ((f = frame()) >= frameCount()) {
            return frameCount() - 1;
        }
        return f;
    }

    final void stopAnim() {
        if (anim == null) {
            return;
        }
        anim.setDelay(-1);
    }

    /**
     * A delay of 0 or below, or exactly 100, leaves the current delay in place; stopAnim is the
     * way to set -1.
     */
    final void setAnimDelay(int delay) {
        if (anim == null) {
            return;
        }
        if (delay <= 0 || delay == 100) {
            return;
        }
        anim.setDelay(delay);
    }

    /**
     * Without anim it falls back to the shared loader for this kind. A negative kindSprites entry gives
     * null.
     */
    final Loader getImage() {
        Loader image = null;
        if (anim != null) {
            image = anim.getImage();
        } else if (Game.kindSprites[kind] >= 0) {
            image = Game.sprites[Game.kindSprites[kind]];
        }
        return image;
    }

    /**
     * Returns true on every call that finds a timer, including the call on which it finishes and
     * is dropped; the call after that returns false.
     */
    final boolean tickDelay() {
        if (delayTimer != null) {
            delayTimer.tick();
            if (delayTimer.isDone()) {
                delayTimer = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Only box ids 0, 1 and 4 are handled, and any other id returns false. Boxes 0 and 1 count as
     * out of view when empty, box 4 is tested without that check, and the box must lie wholly
     * inside viewBounds.
     */
    final boolean isBoxInView(int boxId) {
        boolean found = false;
        switch (boxId) {
            case 0:
                ActorLogic.updateBox(this, 0);
                if (!Game.isEmpty(currBounds)) {
                    found = Game.containsBox(currBounds, Game.viewBounds);
                }
                break;

            case 1:
                ActorLogic.updateBox(this, 1);
                if (!Game.isEmpty(prevBounds)) {
                    found = Game.containsBox(prevBounds, Game.viewBounds);
                }
                break;

            case 4:
                ActorLogic.updateBox(this, 4);
                found = Game.containsBox(bounds, Game.viewBounds);
                break;
        }
        return found;
    }

    /**
     * boxId is not read: box 4 is always refreshed and tested. Unlike isBoxInView, a partial
     * overlap with viewBounds is enough.
     */
    final boolean isOnScreen(int boxId) {
        ActorLogic.updateBox(this, 4);
        return Game.intersects(bounds, Game.viewBounds);
    }

    /**
     * Returns the first kind 0 entry of Game.targets, other than one with this id, whose box 2
     * overlaps the probe box, or null when none does or the probe box is empty. boxId is not read;
     * the probe is box 0, except for a kind 30 actor while the player is in state 22, which probes
     * with box 1.
     */
    final Actor findTarget(int boxId) {
        Actor result;
        int[] box;
        result = null;
        if (Game.player.state == 22 && kind == 30) {
            ActorLogic.updateBox(this, 1);
            if (Game.isEmpty(prevBounds)) {
                return null;
            }
            box = prevBounds;
        } else {
            ActorLogic.updateBox(this, 0);
            if (Game.isEmpty(currBounds)) {
                return null;
            }
            box = currBounds;
        }
        for (int i = 0; i < Game.targetCount; i++) {
            Actor other = Game.targets[i];
            if (id != other.id && other.kind == 0) {
                ActorLogic.updateBox(other, 2);
                if (!Game.isEmpty(other.pathBounds) && Game.intersects(box, other.pathBounds)) {
                    result = other;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Like findTarget but over targets of any kind and always probing with box 0. A target whose
     * pathBounds is still null gets a new four-int array before updateBox(other, 2) is called on
     * it.
     */
    final boolean hasCollisionWithEntity() {
        Actor result;
        Actor found = null;
        ActorLogic.updateBox(this, 0);
        if (!Game.isEmpty(currBounds)) {
            for (int i = 0; i < Game.targetCount; i++) {
                Actor other = Game.targets[i];
                if (id != other.id) {
                    if (other.pathBounds == null) {
                        other.pathBounds = new int[4];
                    }
                    ActorLogic.updateBox(other, 2);
                    if (!Game.isEmpty(other.pathBounds) && Game.intersects(currBounds, other.pathBounds)) {
                        found = other;
                        break;
                    }
                }
            }

            result = found;
        } else {
            result = null;
        }
        return result != null;
    }

    final boolean isRocket() {
        return kind == 27;
    }

    /**
     * Only positive ids that resolve to an actor are entered. With moveHere true the target also
     * takes this actor's position.
     */
    final boolean linkTo(int targetId, boolean moveHere) {
        Actor target;
        boolean success = false;
        if (targetId > 0 && (target = Game.getActorById(targetId)) != null) {
            success = true;
            ActorLogic.updateFlags(target);
            if (moveHere) {
                target.x = x;
                target.y = y;
            }
        }
        return success;
    }

    /**
     * Takes the frame displacement at actionStart[action] + clampedFrame from the image and
     * converts it to fixed point. Example: a frame dx of 3 on a left-facing actor gives velocityX
     * = -768, and a dy of 2 with flag value 2 set gives velocityY = -512. Without an action or
     * frame the old values stay.
     */
    final void updateVelocity() {
        if (currentAction() < 0 || clampedFrame() < 0) {
            return;
        }
        int frameIdx = anim.getImage().actionStart[currentAction()] + clampedFrame();
        velocityX = anim.getImage().getFrameDx(frameIdx) << 8;
        if ((flags & 1) != 0) {
            velocityX = -velocityX;
        }
        velocityY = anim.getImage().getFrameDy(frameIdx) << 8;
        if ((flags & 2) != 0) {
            velocityY = -velocityY;
        }
    }


    public final void resetOffsets() {
        moveDx = 0;
        moveDy = 0;
        accumX = 0;
        accumY = 0;
    }

    /**
     * Only horizontal blocking is tested, against the left and right neighbour cells stored in
     * cells[12] and cells[13]. cells must already exist; updateHitBoxes allocates it.
     */
    final boolean tryMove() {
        // The position before the move is kept so that a blocked step is undone in full, including
        // any vertical change applyVelocity made.
        int savedX = x;
        int savedY = y;
        ActorLogic.applyVelocity(this);
        ActorLogic.updateCells(this, true);
        int blockedRight = 0;
        // Only the side the actor moves toward is tested: moveDx < 0 checks the left cell, moveDx
        // > 0 the right one, and with moveDx 0 the move always succeeds.
        int blockedLeft = (moveDx < 0 && isBlocked(cells[12])) ? 1 : 0;
        if ((moveDx > 0 && isBlocked(cells[13]))) {
            blockedRight = 1;
        }
        if (blockedLeft != 0 || blockedRight != 0) {
            x = savedX;
            y = savedY;
            return false;
        }
        return true;
    }

    /**
     * speedX and speedY are Java locals, so the accumulated speed is not passed back to the caller.
     * In slow motion with factor 2, accelX = 256 and speedX = 0 give speedX = 128 and x += 64.
     */
    final void moveBy(int accelX, int accelY, int speedX, int speedY) {
        if (Game.slowMotion) {
            speedX += accelX / Game.slowFactor;
            speedY += accelY / Game.slowFactor;
            x += speedX / Game.slowFactor;
            y += speedY / Game.slowFactor;
            return;
        }
        speedX += accelX;
        speedY += accelY;
        x += speedX;
        y += speedY;
    }

    /**
     * Order per tick: copy facing to anim, advance animations, apply the skip rules, then run the
     * per-kind logic. With offscreen true, animations still advance but only always-active actors
     * (flag 0x10000 or kind 2) run their kind logic.
     */
    void update(boolean offscreen) {
        syncFacing();
        // Animations advance by Game.frameTime, divided by slowFactor in slow motion, so a
        // frameTime of 60 at factor 3 advances them by 20.
        int frameTime = Game.frameTime;
        if (Game.slowMotion) {
            frameTime /= Game.slowFactor;
        }
        // Flag 0x20000000 freezes both animations, but the rest of update, the kind logic
        // included, still runs.
        if (!hasFlags(0x20000000)) {
            if (anim != null) {
                anim.update(frameTime);
            }
            if (behaviour != null) {
                behaviour.update(frameTime);
            }
        }
        // While a page is open, actors with flag bit 4 stop here, except kind 103; every other
        // actor goes on.
        if (Game.pageOpen && kind != 103 && (flags & 4) != 0) {
            return;
        }
        // GameLogic.advanceTrack is called once for each actor update that gets this far while a
        // page is open, not once per tick.
        if (Game.pageOpen) {
            GameLogic.advanceTrack();
        }
        // Offscreen actors that are not always active skip their kind logic, but their animations
        // have already advanced above.
        if (offscreen && !isAlwaysActive()) {
            return;
        }
        switch (kind) {
            // Kind -1 actors are removed on their first update.
            case -1:
                remove();
                break;

            case 1:
                BattleActions.updateGrabber(this);
                break;

            // Kind 2 uses params[0] as its subtype; the listed subtypes share the motion code
            // below and any other does nothing. params[3] and params[4] are the per-tick x and y
            // speed in fixed point, params[5..6] a trailing point, params[8..11] the two ends of
            // the tile walk, params[15..16] a stop point and params[17] a 0 or 1 outcome set on
            // leaving state 1.
            case 2:
                switch (params[0]) {
                    case -1:
                    case 0:
                    case 1:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 30:
                    case 34:
                        switch (state) {
                            case 0:
                                params[5] = x;
                                params[6] = y;
                                // the tile walk starts at the start point
                                params[8] = params[10] = x;
                                params[9] = params[11] = y;
                                state = 1;
                                // The launch speed includes the active timer's speed shifted to
                                // fixed point: params[3] = 512 with timer speed 2 gives 1024, and
                                // with slowFactor 2 the walk end starts 512 ahead of x.
                                int startSpeed = params[3];
                                if (Game.activeTimer != null && Game.activeTimer.active) {
                                    startSpeed = params[3] + (Game.activeTimer.speed << 8);
                                }
                                params[10] += startSpeed / Game.slowFactor;
                                params[11] += params[4] / Game.slowFactor;
                                break;

                            case 1:
                                if (params[0] == 19) {
                                    moveDx = Game.player.runSpeed;
                                    ActorLogic.applyVelocity(this);
                                }
                                // Motion continues only while x, y lie inside viewBounds; leaving
                                // the view falls through to the code after this block, which ends
                                // the flight.
                                if (Game.contains(x, y, Game.viewBounds)) {
                                    int speed = params[3];
                                    if (Game.activeTimer != null && Game.activeTimer.active) {
                                        speed = params[3] + (Game.activeTimer.speed << 8);
                                    }
                                    x += speed / Game.slowFactor;
                                    y += params[4] / Game.slowFactor;
                                    params[10] += speed / Game.slowFactor;
                                    params[11] += params[4] / Game.slowFactor;
                                    params[8] += speed / Game.slowFactor;
                                    params[9] += params[4] / Game.slowFactor;
                                    velY -= 256 / Game.slowFactor;
                                    depth = 21;
                                    // The trailing point stays put until the head is more than 70
                                    // away by Game.distance, then moves at the same speed as the
                                    // head, so the gap stays near that size.
                                    if (Game.distance(x, y, params[5], params[6]) > 70) {
                                        params[5] += speed / Game.slowFactor;
                                        params[6] += params[4] / Game.slowFactor;
                                    }
                                    if (Game.isGuided(params[0])) {
                                    }
                                    // Subtype 10 ends when y reaches params[16] and snaps to the
                                    // stop point params[15..16]; it never walks tiles.
                                    if (params[0] == 10) {
                                        if (y >= params[16]) {
                                            state = 2;
                                            x = params[15];
                                            y = params[16];
                                        }
                                        break;
                                    }
                                    // Subtype 16 ends once it is more than 106 from its start,
                                    // params[1] and params[2], which are stored in whole pixels
                                    // and shifted to fixed point here.
                                    if (params[0] == 16) {
                                        if (Game.distance(params[1] << 8, params[2] << 8, x, y) > 106) {
                                            params[17] = 0;
                                            state = 2;
                                            break;
                                        }
                                    } else if (params[0] == 19) {
                                        if (y <= params[16]) {
                                            state = 2;
                                            y = params[16];
                                        }
                                        break;
                                    }
                                    // walk the 20 px tiles between the previous and the current position
                                    int col = (params[8] >> 8) / 20;
                                    int endCol = (params[10] >> 8) / 20;
                                    int row = (params[9] >> 8) / 20;
                                    int endRow = (params[11] >> 8) / 20;
                                    int spanX = endCol - col;
                                    int spanY = endRow - row;
                                    int dirX;
                                    if (spanX < 0) {
                                        spanX = -spanX;
                                        dirX = -1;
                                    } else {
                                        dirX = 1;
                                    }
                                    int dirY;
                                    if (spanY < 0) {
                                        spanY = -spanY;
                                        dirY = -1;
                                    } else {
                                        dirY = 1;
                                    }
                                    boolean hit = false;
                                    // Steps one tile along the longer axis and one along the
                                    // shorter whenever error passes the longer span, testing each
                                    // tile before the last with ActorLogic.tryAction. Example:
                                    // columns 2 to 6 and rows 5 to 7 give spans 4 and 2 with error
                                    // 2, testing (2,5), (3,5), (4,6) and (5,6); the end tile (6,7)
                                    // is not tested. Equal spans take the row branch, and a walk
                                    // inside one tile tests nothing.
                                    if (spanX > spanY) {
                                        int error = spanX >> 1;
                                        while (col != endCol) {
                                            if (ActorLogic.tryAction(this, 1, col, row)) {
                                                hit = true;
                                                break;
                                            }
                                            col += dirX;
                                            if ((error += spanY) > spanX) {
                                                row += dirY;
                                                error -= spanX;
                                            }
                                        }
                                    } else {
                                        int error = spanY >> 1;
                                        while (row != endRow) {
                                            if (ActorLogic.tryAction(this, 1, col, row)) {
                                                hit = true;
                                                break;
                                            }
                                            row += dirY;
                                            if ((error += spanX) > spanY) {
                                                col += dirX;
                                                error -= spanY;
                                            }
                                        }
                                    }
                                    if (hit) {
                                        state = 2;
                                        params[17] = 0;
                                    }
                                    break;
                                }
                                // Out of view: params[17] is cleared, and subtype 17 instead snaps
                                // x to the view edge on the side away from params[1] and sets
                                // params[17] to 1. Example: params[1] = 50 with x at 80 px puts x
                                // on viewBounds[2].
                                params[17] = 0;
                                if (params[0] == 17) {
                                    if (params[1] < x >> 8) {
                                        x = Game.viewBounds[2];
                                    } else {
                                        x = Game.viewBounds[0];
                                    }
                                    params[17] = 1;
                                }
                                state = 2;
                                break;

                            case 2:
                                // State 2 acts only once: remove sets 0x8000, so later ticks skip
                                // the subtype effects below.
                                if ((flags & 0x8000) == 0) {
                                    remove();
                                    switch (params[0]) {

                                        case 0:
                                        case 1:
                                        case 3:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 11:
                                        case 14:
                                        case 21:
                                        case 22:
                                        case 23:
                                        case 24:
                                        case 30:
                                        case 34:
                                            break;
                                        case 15:
                                            GameLogic.refreshView(x, y, -1, false, false, false, 10);
                                            break;
                                        // The actor spawned for subtype 17 faces left when
                                        // params[1] lies left of x, matching the edge snap in
                                        // state 1.
                                        case 17:
                                            Actor actor = Game.spawnActor(x, y, 2, 13);
                                            if (params[1] < x >> 8) {
                                                actor.setFacing(true);
                                            } else {
                                                actor.setFacing(false);
                                            }
                                            break;
                                        default:
                                            break;

                                    }
                                }
                                break;

                            case 3:
                                break;

                            case 4:
                                // State 4 counts params[7] down by 20 per tick, so a start of 100
                                // moves to state 2 on the sixth tick.
                                if (params[7] <= 0) {
                                    state = 2;
                                } else {
                                    params[7] -= 20;
                                }
                                break;

                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                // Kind 4 dispatches on Game.itemKinds[params[0]] and then on the current action;
                // an action without a case just waits for the next tick.
                switch (Game.itemKinds[params[0]]) {
                    case 2:
                        switch (anim.getAction()) {
                            case 20:
                                if (anim.isFinished()) {
                                    remove();
                                }
                                break;

                            default:
                                break;

                        }
                        break;

                    case 14:
                        switch (anim.getAction()) {

                            // Action 43 is armed while on screen: an overlap with any target, or
                            // else a successful BattleActions.tryLinkTarget, plays action 44 once
                            // and links the actor in params[2]; action 44 removes the item when it
                            // finishes.
                            case 43:
                                if (isOnScreen(4) && (hasCollisionWithEntity() || BattleActions.tryLinkTarget(this))) {
                                    setAction(44, 1);
                                    unlink(false);
                                }
                                break;

                            case 44:
                                if (anim.isFinished()) {
                                    remove();
                                }
                                break;

                            default:
                                break;

                        }
                        break;

                    case 15:
                        switch (anim.getAction()) {
                            case 0:
                                // Same pattern as item kind 14, with sound 29 on the trigger;
                                // actions 1 and 3 both remove the item when they finish.
                                if (isOnScreen(4) && (hasCollisionWithEntity() || BattleActions.tryLinkTarget(this))) {
                                    Game.playSound(29);
                                    setAction(1, 1);
                                    unlink(false);
                                }
                                break;

                            case 1:
                            case 3:
                                if (anim.isFinished()) {
                                    remove();
                                }
                                break;

                            default:
                                break;

                        }
                        break;

                    case 17:
                        switch (anim.getAction()) {

                            case 12:
                                // lastLoopCount -1 means the action was set looping; reissuing it with
                                // count 1 makes it a single play. Action 13 follows once it
                                // finishes.
                                if (lastLoopCount == -1) {
                                    setAction(currentAction(), 1);
                                }
                                // The shake and vibration run on every tick the animation stays on
                                // frame 13, not just once.
                                if (frame() == 13) {
                                    Game.shakeScreen(0, 3, 10);
                                    Game.vibrate(300);
                                }
                                if (anim.isFinished()) {
                                    setAction(13, 1);
                                } else {
                                    ActorLogic.updateBox(this, 0);
                                    // Until the action finishes, attackTarget is called on every
                                    // tick that box 0 overlaps the player's box 1, as it was last
                                    // refreshed.
                                    if (!Game.isEmpty(currBounds) && Game.intersects(currBounds, Game.player.prevBounds)) {
                                        ActorLogic.attackTarget(this, Game.player, BattleActions.getDamage(25), 13, 0x19);
                                    }
                                }
                                break;

                            case 13:
                                if (anim.isFinished()) {
                                    remove();
                                }
                                break;

                            default:
                                break;

                        }
                        break;

                    default:
                        break;

                }
                break;

            // Kind 7 logic exists only for params[0] 2; after the switch, every kind 7 actor is
            // removed once its animation finishes or is missing.
            case 7:
                switch (params[0]) {
                    case 2:
                        switch (params[1]) {
                            case 13:
                            case 15:
                                break;

                            case 21:
                                // lastLoopCount 1 means the action was set with count 1. Passing
                                // through action -1 sets the same action again as a loop.
                                if (lastLoopCount == 1) {
                                    int action = currentAction();
                                    setAction(-1, -1);
                                    setAction(action, -1);
                                }
                                // The position follows three points, params[4..5], params[6..7]
                                // and params[8..9], with t = params[2] * 256 / 8, so params[2] = 4
                                // gives 128. When params[2] passes 8, params[1] becomes 22 and
                                // action 22 plays once; later ticks then take the default branch.
                                Game.interpolate(params[4], params[5], params[6], params[7], params[8], params[9], (params[2] << 8) / 8);
                                // the points are level pixels, not screen ones
                                x = Game.toFixed(Game.interpX);
                                y = Game.toFixed(Game.interpY);
                                params[2]++;
                                if (params[2] > 8 && params[1] == 21) {
                                    params[1] = 22;
                                    setAction(22, 1);
                                }
                                break;

                            default:
                                // The default branch deals 10 damage of hit type 3 to every
                                // overlapping target, skipping itself, kind 22, dead targets and,
                                // during action 22, every target not of kind 0. Action 17 hits
                                // nothing, and a box 0 of zero width is treated as empty.
                                int hitType = 3;
                                int damage = 10;
                                if (currentAction() != 17) {
                                    ActorLogic.updateBox(this, 0);
                                    if (currBounds[0] != currBounds[2]) {
                                        for (int i = 0; i < Game.targetCount; i++) {
                                            if (id == Game.targets[i].id
                                                    || Game.targets[i].kind == 22
                                                    || (currentAction() == 22
                                                    && Game.targets[i].kind != 0)
                                                    || ActorLogic.isDead(Game.targets[i])) {
                                                continue;
                                            }
                                            ActorLogic.updateBox(Game.targets[i], 0);
                                            if (Game.intersects(currBounds, Game.targets[i].currBounds)) {
                                                ActorLogic.attackTarget(this, Game.targets[i], damage, hitType, 0xc);
                                            }
                                        }

                                    }
                                }
                                break;
                        }
                        break;

                    default:
                        break;
                }
                if (anim == null || anim.isFinished()) {
                    remove();
                }
                break;

            case 8:
                ActorLogic.updateIdle(this);
                break;

            case 9:
                // Kind 9 prompts switch on params[7]. Modes 0, 2 and 5 behave alike: while the
                // player's box 1 overlaps bounds, bit 0x10 is cleared and params[3] records the
                // contact; after the player leaves, params[4] = 1 removes the prompt, otherwise
                // bit 0x10 is set again. tryLink gives its prompts mode 3, which has no case, so
                // those follow showLinked and hideLinked only.
                switch (params[7]) {
                    case 0:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            flags &= 0xffffffef;
                            params[3] = 1;
                        } else if (params[3] == 1) {
                            if (params[4] == 1) {
                                remove();
                                behaviour = null;
                            } else {
                                flags |= 0x10;
                                behaviour = null;
                            }
                        }
                        break;

                    case 1:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Mode 1 copies visibility from the player's own prompt while bit 0x20
                            // is clear: it hides when the player's linkedSprite exists and is
                            // shown, and shows otherwise. Leaving only removes it when params[4]
                            // is 1.
                            if ((flags & 0x20) == 0) {
                                if (Game.player.linkedSprite != null && (Game.player.linkedSprite.flags & 0x10) == 0) {
                                    flags |= 0x10;
                                } else {
                                    flags &= 0xffffffef;
                                }
                            }
                            params[3] = 1;
                        } else if (params[3] == 1) {
                            if (params[4] == 1) {
                                remove();
                                behaviour = null;
                            }
                        }
                        break;

                    case 2:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            flags &= 0xffffffef;
                            params[3] = 1;
                        } else if (params[3] == 1) {
                            if (params[4] == 1) {
                                remove();
                                behaviour = null;
                            } else {
                                flags |= 0x10;
                                behaviour = null;
                            }
                        }
                        break;

                    case 5:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            flags &= 0xffffffef;
                            params[3] = 1;
                        } else if (params[3] == 1) {
                            if (params[4] == 1) {
                                remove();
                                behaviour = null;
                            } else {
                                flags |= 0x10;
                                behaviour = null;
                            }
                        }
                        break;

                    case 4:
                        // Mode 4 is removed once Game.containsBox(bounds, viewBounds) holds.
                        if (Game.containsBox(bounds, Game.viewBounds)) {
                            remove();
                        }
                        break;

                    default:
                        break;

                }
                break;

            default:
                break;

            case 25:
                MessageBox.moveActor(this);
                break;

            case 11:
                BattleActions.updateActor(this);
                break;

            case 15:
                switch (state) {
                    // Kind 15 pickups: touching box 0 while the player is not in state 20 or 21
                    // applies the item, sets a path target for some items and raises depth to 100.
                    // State 1 turns into 3 on the next tick and state 3 removes the actor and
                    // switches params[13], so removal comes two ticks after the touch. Until
                    // touched, the prompt is hidden on each tick.
                    case 0:
                        ActorLogic.updateBox(this, 0);
                        if (Game.intersects(currBounds, Game.player.prevBounds) && Game.player.state != 20 && Game.player.state != 21) {
                            BattleActions.useItem(params[0]);
                            switch (params[0]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 8:
                                    setPathTarget(40, 48);
                                    break;
                                case 7:
                                case 19:
                                    setPathTarget(185, 60);
                                    break;
                                default:
                                    break;
                            }
                            state = 1;
                            depth = 100;
                        } else {
                            hideLinked();
                        }
                        break;

                    case 1:
                        state = 3;
                        break;

                    case 2:
                        params[10]++;
                        // t = params[10] * 256 / 6, so 3 gives 128. After 6 ticks the actor
                        // returns to state 0 with depth 20.
                        Game.interpolate(params[4], params[5], params[8], params[9], params[6], params[7], (params[10] << 8) / 6);
                        // With params[3] = 1 the curve is in anchor space and applyAnchor turns it
                        // into x and y; otherwise the result is whole pixels shifted to fixed
                        // point.
                        if (params[3] == 1) {
                            anchorX = Game.interpX;
                            anchorY = Game.interpY;
                            applyAnchor();
                        } else {
                            x = Game.toFixed(Game.interpX);
                            y = Game.toFixed(Game.interpY);
                        }
                        if (params[10] >= 6) {
                            state = 0;
                            depth = 20;
                            params[10] = 0;
                        }
                        break;

                    case 3:
                        remove();
                        linkTo(params[13], false);
                        break;

                    default:
                        break;
                }
                break;

            case 19:
                // Kind 19 has logic only for params[0] 14. Both its box 1 and the player's are
                // refreshed first because every action below tests them.
                switch (params[0]) {
                    case 14:
                        ActorLogic.updateBox(Game.player, 1);
                        ActorLogic.updateBox(this, 1);
                        switch (currentAction()) {
                            // Action 4 hits the player for 27 damage when box 1 overlaps and then
                            // tests no other actor that tick; otherwise it hits each overlapping
                            // kind 30 or 27 target for 27 damage.
                            case 4:
                                if (Game.intersects(prevBounds, Game.player.prevBounds)) {
                                    ActorLogic.attackTarget(this, Game.player, 27, 1, 31);
                                    Game.player.startShake(12);
                                    break;
                                }
                                for (int i = 0; i < Game.targetCount; i++) {
                                    Actor other = Game.targets[i];
                                    if (id != other.id && (other.kind == 30 || other.kind == 27)) {
                                        ActorLogic.updateBox(other, 1);
                                        if (Game.intersects(prevBounds, other.prevBounds)) {
                                            ActorLogic.attackTarget(this, other, 27, 5, 31);
                                        }
                                    }
                                }
                                break;

                            // Action 41 hands over to a looping action 4 once finished. Actions
                            // 56, 57 and 58 play in turn, and the end of 58 calls
                            // GameLogic.refreshView at the position and removes the actor.
                            case 41:
                                if (anim.isFinished()) {
                                    setAction(4, -1);
                                }
                                break;

                            case 56:
                            case 57:
                            case 58:
                                if (anim.isFinished()) {
                                    if (currentAction() == 58) {
                                        GameLogic.refreshView(x, y, -1, true, true, false, 10);
                                        remove();
                                        break;
                                    }
                                    setAction(currentAction() + 1, 1);
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 34:
                BattleActions.followPlayer(this);
                break;

            case 22:
                MessageBox.updateTeleporter(this);
                break;

            case 30:
                MessageBox.updateActor(this);
                break;

            case 32:
                ActorLogic.checkCollision(this);
                break;

            case 39:
                ActorLogic.updateMoving(this);
                break;

            case 20:
                // Kind 20 reads its mode from params[5]. Mode 1 alternates on timers, params[7]
                // before step 2 and params[6] before step 1, with params[8] counting down by
                // frameTime; mode 2 waits in step 1 for BattleActions.tryLinkTarget; mode 3 goes
                // back to step 1 after one countdown; mode 5 follows a curve.
                switch (state) {

                    case 0:
                        if (params[5] == 0) {
                            ActorLogic.changeAction(this, 3);
                        } else if (params[5] == 1) {
                            if (params[8] <= 0) {
                                params[8] += params[5];
                                ActorLogic.changeAction(this, 3);
                            } else {
                                ActorLogic.changeAction(this, 1);
                            }
                        } else if (params[5] == 2) {
                            ActorLogic.changeAction(this, 1);
                        } else if (params[5] == 3) {
                            ActorLogic.changeAction(this, 1);
                        } else if (params[5] == 4) {
                            ActorLogic.changeAction(this, 3);
                        } else if (params[5] == 5) {
                            // Mode 5 takes its curve from params[9] when it starts; findCurveById
                            // gives null for an unknown or negative id.
                            path = findCurveById(params[9]);
                            ActorLogic.changeAction(this, 3);
                        }
                        break;

                    case 1:
                        if (params[5] == 1) {
                            params[8] -= Game.frameTime;
                            if (params[8] <= 0) {
                                // Adding the period instead of setting it carries an overshoot
                                // over: params[8] = -15 with params[7] = 100 leaves 85.
                                params[8] += params[7];
                                ActorLogic.changeAction(this, 2);
                            }
                        } else if (params[5] == 2) {
                            if (BattleActions.tryLinkTarget(this)) {
                                ActorLogic.changeAction(this, 2);
                            }
                        }
                        break;

                    case 2:
                        if (anim.isFinished()) {
                            ActorLogic.changeAction(this, 3);
                        }
                        break;

                    case 3:
                        if (params[5] == 1) {
                            params[8] -= Game.frameTime;
                            if (params[8] <= 0) {
                                params[8] += params[6];
                                ActorLogic.changeAction(this, 1);
                            }
                        } else if (params[5] == 3) {
                            params[8] -= Game.frameTime;
                            if (params[8] <= 0) {
                                params[8] = 0;
                                ActorLogic.changeAction(this, 1);
                            }
                        } else if (params[5] == 5) {
                            // params[10] is a speed in whole pixels shifted to fixed point for
                            // moveAlong; box 2 is refreshed after each step.
                            moveAlong(params[10] << 8, Game.frameTime);
                            ActorLogic.updateBox(this, 2);
                        }
                        break;

                    case 4:
                        if (anim.isFinished()) {
                            ActorLogic.changeAction(this, 1);
                        }
                        break;

                    default:
                        break;

                }
                break;

            case 28:
                switch (state) {
                    // Kind 28 loops action 5 until the player selects it, then loops action
                    // params[0] until the selection moves away. Calling setAction on each tick
                    // with a looping count does not restart it, because the restart rule in
                    // setAction needs a finite count.
                    case 0:
                        setAction(5, -1);
                        if (Game.player.selectedActor != null && Game.player.selectedActor == this) {
                            state = 1;
                        }
                        break;
                    case 1:
                        setAction(params[0], -1);
                        if (Game.player.selectedActor == null || (Game.player.selectedActor != null && Game.player.selectedActor != this)) {
                            state = 0;
                        }
                        break;
                }
                break;

            case 100: {
                // params[3..5] are the watched actors, params[6..8] the actors that get switched
                Actor[] sources = new Actor[3];
                Actor[] receivers = new Actor[3];
                boolean anyLinked = false;
                for (int i = 0; i < 3; i++) {
                    // Ids below 0 leave a slot empty, and so do ids that resolve to no actor; the
                    // trigger stays idle unless some slot resolved, except mode 6, which needs
                    // none.
                    if (params[i + 3] >= 0) {
                        sources[i] = Game.getActorById(params[i + 3]);
                    }
                    if (params[i + 6] >= 0) {
                        receivers[i] = Game.getActorById(params[i + 6]);
                    }
                    if (sources[i] != null || receivers[i] != null) {
                        anyLinked = true;
                    }
                }
                if (anyLinked || params[0] == 6) {
                    triggers:
                    switch (params[0]) {
                        // Modes 0 and 1 act per slot on every tick that the source is active, not
                        // once: mode 0 switches the receiver and mode 1 marks it removed.
                        case 0:
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] != null && sources[i].isActive() && receivers[i] != null) {
                                    ActorLogic.updateFlags(receivers[i]);
                                }
                            }
                            break;

                        case 1:
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] != null && sources[i].isActive() && receivers[i] != null) {
                                    ActorLogic.markRemoved(receivers[i]);
                                }
                            }
                            break;

                        // Modes 2 and 3 fire when the source is missing or dead, so a source id
                        // that no longer resolves counts the same as a dead source.
                        case 2:
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] == null) {
                                    if (receivers[i] != null) {
                                        ActorLogic.updateFlags(receivers[i]);
                                    }
                                } else if (ActorLogic.isDead(sources[i]) && receivers[i] != null) {
                                    ActorLogic.updateFlags(receivers[i]);
                                }
                            }
                            break;

                        case 3:
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] == null) {
                                    if (receivers[i] != null) {
                                        ActorLogic.markRemoved(receivers[i]);
                                    }
                                } else if (ActorLogic.isDead(sources[i]) && receivers[i] != null) {
                                    ActorLogic.markRemoved(receivers[i]);
                                }
                            }
                            break;

                        // Modes 4 and 5 fire once, when the player's box 1 overlaps bounds, acting
                        // on all three receivers and then removing the trigger.
                        case 4:
                            if (Game.intersects(bounds, Game.player.prevBounds)) {
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.updateFlags(receivers[i]);
                                    }
                                }
                                remove();
                            }
                            break;

                        case 5:
                            if (Game.intersects(bounds, Game.player.prevBounds)) {
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.markRemoved(receivers[i]);
                                    }
                                }
                                remove();
                            }
                            break;

                        case 6:
                            // sharedCountdown is static, so every mode 6 trigger counts down the same
                            // value by frameTime per tick. It is clamped at 0.
                            if ((sharedCountdown -= Game.frameTime) < 0) {
                                sharedCountdown = 0;
                            }
                            if (sharedCountdown <= 0) {
                                remove();
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.updateFlags(receivers[i]);
                                    }
                                }
                            }
                            break;

                        case 7: {
                            // Mode 7 needs every present source to be active; with no sources
                            // present the test passes, so the receivers are switched on every
                            // tick.
                            boolean allActive = true;
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] != null && !sources[i].isActive()) {
                                    allActive = false;
                                }
                            }
                            for (int i = 0; i < 3; i++) {
                                if (allActive && receivers[i] != null) {
                                    ActorLogic.updateFlags(receivers[i]);
                                }
                            }
                            break;
                        }

                        case 8:
                            // Modes 8 and 9 act only when every present source is dead; one living
                            // source breaks out of the trigger switch. With no sources present
                            // they act on every tick.
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] != null && !ActorLogic.isDead(sources[i])) {
                                    break triggers;
                                }
                            }
                            for (int i = 0; i < 3; i++) {
                                if (receivers[i] != null) {
                                    ActorLogic.updateFlags(receivers[i]);
                                }
                            }
                            break;

                        case 9:
                            for (int i = 0; i < 3; i++) {
                                if (sources[i] != null && !ActorLogic.isDead(sources[i])) {
                                    break triggers;
                                }
                            }
                            for (int i = 0; i < 3; i++) {
                                if (receivers[i] != null) {
                                    ActorLogic.markRemoved(receivers[i]);
                                }
                            }
                            break;

                        case 10:
                            // Modes 10 and 11 fire once, when the trigger is on screen and
                            // BattleActions.tryLinkTarget succeeds.
                            if (isOnScreen(4) && BattleActions.tryLinkTarget(this)) {
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.updateFlags(receivers[i]);
                                    }
                                }
                                remove();
                            }
                            break;

                        case 11:
                            if (isOnScreen(4) && BattleActions.tryLinkTarget(this)) {
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.markRemoved(receivers[i]);
                                    }
                                }
                                remove();
                            }
                            break;

                        case 12:
                        case 13:
                            break;

                        case 15:
                            // Mode 15 fires when the static pendingCount is nonzero; kind 101 sets
                            // it back to 0 when it starts a timer.
                            if (pendingCount != 0) {
                                for (int i = 0; i < 3; i++) {
                                    if (receivers[i] != null) {
                                        ActorLogic.updateFlags(receivers[i]);
                                    }
                                }
                                remove();
                            }
                            break;

                        case 18:
                            // Mode 18 needs the player in state 1, 2 or 6 and overlapping bounds;
                            // otherwise the trigger's prompt is hidden.
                            if (Game.player.state != 1 && Game.player.state != 2 && Game.player.state != 6
                                    || !Game.intersects(bounds, Game.player.prevBounds)) {
                                hideLinked();
                                break;
                            }
                            for (int i = 0; i < 3; i++) {
                                if (receivers[i] != null && receivers[i].kind == 28 && receivers[i].isActive()) {
                                    // A kind 28 receiver is selectable only when the player faces
                                    // it from the trigger: receiver right of the trigger with the
                                    // player facing right, or left with the player facing left. In
                                    // player mode 1 the trigger's prompt, sprite 10, is placed at
                                    // the player.
                                    if (x < receivers[i].x && !Game.player.isFacingLeft()
                                            || x > receivers[i].x && Game.player.isFacingLeft()) {
                                        if (Game.player.mode == 1 && tryLink(10, Game.player.x, Game.player.y)) {
                                            showLinked();
                                        } else {
                                            hideLinked();
                                        }
                                        Game.player.selectedActor = receivers[i];
                                        if (Game.isUnlocked(1)) {
                                            Game.player.startInteraction();
                                        }
                                    } else {
                                        hideLinked();
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
            }

            case 101:
                switch (params[0]) {
                    case 0:
                        // Kind 101 starts the timer named by params[1]. activeTimer is dropped and
                        // recreated on each tick this actor runs, and the actor stays until
                        // Timer.indexOf finds the id; params[1] of 0 or below leaves activeTimer
                        // null. Starting consumes a pending resume and resets pendingCount.
                        Game.activeTimer = null;
                        if (params[1] > 0) {
                            if (Game.activeTimer == null) {
                                Game.activeTimer = new Timer();
                            }
                            int timerIndex;
                            if (!Game.activeTimer.isRunning() && (timerIndex = Timer.indexOf(params[1])) >= 0) {
                                Game.activeTimer.select(timerIndex);
                                Game.activeTimer.start();
                                if (Game.timerResumePending && Game.timerResumeAllowed) {
                                    Game.timerResumePending = false;
                                    Game.activeTimer.resumed = true;
                                }
                                pendingCount = 0;
                                remove();
                            }
                        }
                        break;

                }
                break;

            case 29:
                break;

            case 103:
                // Kind 103: the first zone whose bounds contain the player's position claims
                // Game.activeCameraZone and sets the limits chosen by the bits of params[1], 1
                // left, 2 top, 4 right and 8 bottom, in whole pixels. Example: bit 4 with
                // bounds[2] at 1000 px sets cameraLimits[2] to 760. Leaving releases the claim and
                // resets the limits.
                if (Game.contains(Game.player.x, Game.player.y, bounds) && (Game.activeCameraZone == null || Game.activeCameraZone == this)) {
                    Game.activeCameraZone = this;
                    if ((params[1] & 1) != 0) {
                        Game.cameraLimits[0] = bounds[0] >> 8;
                    }
                    if ((params[1] & 2) != 0) {
                        Game.cameraLimits[1] = bounds[1] >> 8;
                    }
                    if ((params[1] & 4) != 0) {
                        Game.cameraLimits[2] = (bounds[2] >> 8) - 240;
                    }
                    if ((params[1] & 8) != 0) {
                        Game.cameraLimits[3] = (bounds[3] >> 8) - 260;
                    }
                } else if (Game.activeCameraZone == this) {
                    Game.activeCameraZone = null;
                    Game.resetCameraLimits(Game.cameraLimits);
                }
                break;

            case 104:
                // Kind 104 zones pick their action from params[2]; most cases test the player's
                // box 1 against bounds on every tick.
                switch (params[2]) {
                    case 25:
                        // Zone 25 fires only in player state 62, switching the actor params[14]
                        // when it exists and then removing itself.
                        if (Game.player.state == 62 && Game.intersects(Game.player.prevBounds, bounds)) {
                            Actor target;
                            if ((target = Game.getActorById(params[14])) != null) {
                                ActorLogic.updateFlags(target);
                            }
                            remove();
                        }
                        break;

                    case 16:
                        // Zone 16 claims Game.activeDoor when no door is claimed, this zone is
                        // neither removed nor inactive, and the player's box 4 overlaps it; remove
                        // releases the claim.
                        if (Game.activeDoor == null && (flags & 0x8000) == 0 && (flags & 0x20) == 0 && Game.intersects(bounds, Game.player.bounds)) {
                            Game.activeDoor = this;
                        }
                        break;

                    case 17:
                        // Zone 17 is the exit whose id the active door holds in params[14]. Once
                        // the player overlaps it and cameraX has reached its left edge plus the
                        // player's moveDx, the camera, the player and actors of the listed kinds
                        // shift by destX - srcX and keep their offsets. Example: src at 100 px,
                        // dest at 900 px, a player at 110 px ends at 910 px.
                        if (Game.activeDoor != null && Game.activeDoor.params[14] == this.id) {
                            int destX = Game.activeDoor.bounds[0];
                            int srcX = bounds[0];
                            if (Game.intersects(bounds, Game.player.bounds) && Game.cameraX >= Game.toPixel(srcX + Game.player.moveDx)) {
                                int cameraOffset = Game.cameraX - Game.toPixel(srcX + Game.player.moveDx);
                                Game.camX = Game.cameraX = Game.toPixel(destX) + cameraOffset;
                                int heroOffset = Game.player.x - srcX;
                                Game.player.x = destX + heroOffset;
                                for (int i = 0; i < Game.actorCount; i++) {
                                    Actor actor;
                                    if ((actor = Game.actors[i]) != null
                                            && ((actor.kind == 4
                                            && Game.itemKinds[actor.params[0]] == 2)
                                            || actor.kind == 7
                                            || actor.kind == 30
                                            || actor.kind == 1
                                            || actor.kind == 11
                                            || actor.kind == 19
                                            || actor.kind == 2)) {
                                        actor.x = destX + (actor.x - srcX);
                                    }
                                }

                                GameLogic.updateCamera();
                            }
                        }
                        break;

                    case 23:
                        // Zone 23 counts params[8] down on each overlapping tick and reloads it
                        // from params[7] when it reaches 0, spawning a type 4 entity 0 to 5 tiles
                        // of 20 px on the side the player faces. Example: facing left with an
                        // offset of -3 spawns 60 px left of the player.
                        if (Game.intersects(Game.player.prevBounds, bounds) && --params[8] <= 0) {
                            params[8] = params[7];
                            int offset = Game.player.isFacingLeft() ? Game.randomRange(-5, 0) : Game.randomRange(0, 5);
                            int spawnX = Game.player.x + Game.toFixed(offset * 20);
                            int spawnY = Game.player.y + Game.toFixed(0);
                            int spriteId = Game.findObjectType(17);
                            short[] spawn = new short[9];
                            spawn[0] = 4;
                            spawn[1] = -1;
                            spawn[2] = (short) Game.toPixel(spawnX);
                            spawn[3] = (short) Game.toPixel(spawnY);
                            spawn[4] = (short) spriteId;
                            spawn[5] = 12;
                            spawn[6] = 0;
                            spawn[7] = 20;
                            spawn[8] = -1;
                            createEntity(4, spawn);
                        }
                        break;

                    case 26:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 26 sets event params[5] with argument params[7] when params[3]
                            // is 1, otherwise clears the event, then removes itself.
                            if (params[3] == 1) {
                                Game.setEvent(params[5]);
                                Game.setEventArg(params[7]);
                            } else {
                                Game.clearEvent();
                            }
                            remove();
                        }
                        break;

                    case 30:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 30 attaches the player to the actor params[14] and removes
                            // itself.
                            Actor holder = Game.getActorById(params[14]);
                            Game.player.attachTo(holder);
                            remove();
                        }
                        break;

                    case 31:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 31 needs the actor params[14] to exist. params[10] 1 to 4 sets
                            // bit 1, 2, 4 or 8 of its params[4], again on every overlapping tick,
                            // and any other value does nothing.
                            Actor target = Game.getActorById(params[14]);
                            if (params[10] == 1) {
                                target.params[4] |= 1;
                            } else if (params[10] == 2) {
                                target.params[4] |= 2;
                            } else if (params[10] == 3) {
                                target.params[4] |= 4;
                            } else if (params[10] == 4) {
                                target.params[4] |= 8;
                            }
                        }
                        break;

                    case 32:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 32 puts the player in state 80, starts stage 3 at the player's
                            // screen position, warps with params[8], params[14] and params[5],
                            // then removes itself.
                            Game.player.changeState(80);
                            GameLogic.startStage(3, Game.toScreenX(Game.player.x), Game.toScreenY(Game.player.y));
                            Hero.warpTo(params[8], params[14], params[5]);
                            remove();
                        }
                        break;

                    case 34:
                        // Entry tests hero.prevBounds and release tests hero.bounds. Only the
                        // first zone to take hero.attached holds the hero in state 83.
                        if (Game.intersects(Game.player.prevBounds, bounds) && Game.player.attached == null) {
                            Game.player.attached = this;
                            Game.player.changeState(83);
                        } else if (Game.player.attached == this && !Game.intersects(Game.player.bounds, bounds)) {
                            Game.player.attached = null;
                            Game.player.changeState(1);
                        }
                        break;

                    case 35:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 35 claims hero.attached like zone 34 but changes no state, and
                            // nothing here releases the claim.
                            if (Game.player.attached == null) {
                                Game.player.attached = this;
                            }
                        }
                        break;

                    case 36:
                        if (Game.intersects(Game.player.prevBounds, bounds)) {
                            // Zone 36 removes the actor params[14] while the player attacks inside
                            // it; the zone itself stays.
                            if (Game.player.isAttacking()) {
                                Actor target;
                                if ((target = Game.getActorById(params[14])) != null) {
                                    target.remove();
                                }
                            }
                        }
                        break;
                }
                break;

            case 105:
                if (Game.intersects(bounds, Game.player.bounds)) {
                    // Kind 105 saves progress: an overlap with the player's box 4 sets
                    // Game.waypoint from params[2], or clears it when negative, removes this actor
                    // and writes the save buffer.
                    if (params[2] >= 0) {
                        Game.waypoint = findCurveById(params[2]);
                    } else {
                        Game.waypoint = null;
                    }
                    remove();
                    // The buffer is recreated unless it is exactly 1832 bytes. Header: cameraX at
                    // 0, cameraY at 2, gold at 4, stats 0, 2 and 3 as ints at 8, 16 and 20, health
                    // at 26, mode at 28 and persistentCount at 30; records start at 32.
                    if (Game.saveData == null || Game.saveData.length != 1832) {
                        Game.createSaveData();
                    }
                    Game.writeShort(Game.saveData, 0, (short) Game.cameraX);
                    Game.writeShort(Game.saveData, 2, (short) Game.cameraY);
                    Game.writeShort(Game.saveData, 4, (short) Game.gold);
                    Game.writeInt(Game.saveData, 8, Game.stats[0]);
                    Game.writeInt(Game.saveData, 16, Game.stats[2]);
                    Game.writeInt(Game.saveData, 20, Game.stats[3]);
                    // The inventory goes into a new array, so later changes to the player's
                    // inventory do not alter the saved copy.
                    Game.savedInventory = new int[Game.player.inventory.length];
                    System.arraycopy(Game.player.inventory, 0, Game.savedInventory, 0, Game.savedInventory.length);
                    Game.savedHealth = Game.player.getHealth();
                    Game.savedMode = Game.player.mode;
                    Game.writeShort(Game.saveData, 26, (short) Game.savedHealth);
                    Game.writeShort(Game.saveData, 28, (short) Game.savedMode);
                    Game.writeShort(Game.saveData, 30, (short) Game.persistentCount);
                    // 18 bytes per persistent actor
                    for (int i = 0; i < Game.persistentCount; i++) {
                        // Record layout from its offset: id, then x and y in whole pixels, current
                        // action, state, flags as a 4-byte int at +10, lastLoopCount at +14 and depth
                        // at +16. Slots of null actors, id -1 actors or removed actors are skipped
                        // and keep their previous bytes.
                        int offset = 32 + i * 18;
                        // A record needs 32 + 18 * (i + 1) bytes, so the 1832-byte buffer holds
                        // records for at most 100 persistent actors.
                        if (Game.persistentActors[i] != null && Game.persistentActors[i].id != -1 && (Game.persistentActors[i].flags & 0x8000) == 0) {
                            Game.writeShort(Game.saveData, offset, (short) Game.persistentActors[i].id);
                            // A kind 1 actor in state 10 is reset to state 0 on the live object,
                            // not only in the record, before its state is written.
                            if (Game.persistentActors[i].kind == 1
                                    && Game.persistentActors[i].state == 10) {
                                Game.persistentActors[i].state = 0;
                            }
                            // Positions are stored as whole pixels in shorts, so the fraction is
                            // lost: x = 1000 is saved as 3.
                            int savedX = Game.persistentActors[i].x >> 8;
                            int savedY = Game.persistentActors[i].y >> 8;
                            Game.writeShort(Game.saveData, offset + 2, (short) savedX);
                            Game.writeShort(Game.saveData, offset + 4, (short) savedY);
                            Game.writeShort(Game.saveData, offset + 6, (short) Game.persistentActors[i]
                                    .currentAction());
                            Game.writeShort(Game.saveData, offset + 8, (short) Game.persistentActors[i].state);
                            Game.writeInt(Game.saveData, offset + 10, Game.persistentActors[i].flags);
                            Game.writeShort(Game.saveData, offset + 14, (short) Game.persistentActors[i].lastLoopCount);
                            Game.writeShort(Game.saveData, offset + 16, (short) Game.persistentActors[i].depth);
                        }
                    }

                }
                break;

            case 107:
                switch (params[0]) {
                    case 0:
                    case 3:
                        // Kind 107: with the player in state 1 or 2 inside bounds and facing as
                        // params[3] asks (1 and 3 left, 0 and 2 right), sound 27 plays. Only
                        // params[0] 0 also starts a ride on curve params[4] in player state 31
                        // with progress 0.
                        if ((Game.player.state == 2 || Game.player.state == 1) && Game.contains(Game.player.x, Game.player.y, bounds)) {
                            boolean facingMatchLeft = (params[3] == 1 || params[3] == 3) && Game.player.isFacingLeft();
                            boolean facingMatchRight = (params[3] == 0 || params[3] == 2) && !Game.player.isFacingLeft();
                            if (facingMatchLeft || facingMatchRight) {
                                Game.playSound(27);
                                if (params[0] == 0) {
                                    Game.player.ridePath = findCurveById(params[4]);
                                    Game.player.changeState(31);
                                    if (params[3] == 1 || params[3] == 0) {
                                    } else if (params[3] == 2 || params[3] == 3) {
                                        // Directions 2 and 3 centre the player on the zone; the
                                        // sum is shifted as a whole, so edges 1000 and 3000 give
                                        // 2000.
                                        Game.player.x = bounds[0]
                                                + bounds[2] >> 1;
                                    }
                                    Game.player.pathProgress = 0;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 109:
                BattleActions.updateDoor(this);
                break;
        }
    }

    final void draw(Graphics graphics) {
        MessageBox.drawActor(this, graphics);
    }

    /**
     * Writes 1 or 0 into the params slot that kinds 27, 22, 30 and 0 keep for this switch; other
     * kinds are left unchanged.
     */
    public final void setFlag(boolean flag) {
        int param;
        if (flag) {
            param = 1;
        } else {
            param = 0;
        }
        switch (kind) {
            case 27:
                params[0x5] = param;
                return;

            case 22:
                params[0x5] = param;
                return;

            case 30:
                params[6] = param;
                return;

            case 0:
                params[16] = param;
                return;

        }
    }

    /**
     * Draws the behaviour animation at the centre of box 0, in screen space, only when flag 0x2000
     * is set; behaviour must then exist.
     */
    public final void drawEffect() {
        if ((flags & 0x2000) == 0) {
            return;
        }
        behaviour.setPosition(Game.toScreenX(getCenterX(0)), Game.toScreenY(getCenterY(0)));
        behaviour.draw();
    }

    /**
     * Overwrites the animation's flags before drawing, so a facing bit set earlier is replaced by
     * animFlags.
     */
    public static void setAnimAt(Animation animation, int posX, int posY, int animFlags) {
        if (animation != null) {
            animation.flags = animFlags;
            animation.setPosition(posX, posY);
            animation.draw();
        }
    }

    /**
     * Like setAnimAt but at the anchor, moved down or up by heightOffset.
     */
    public final void setAnim(Animation animation, int animFlags) {
        if (animation != null) {
            animation.flags = animFlags;
            animation.setPosition(anchorX, anchorY + heightOffset);
            animation.draw();
        }
    }

    final boolean hasFlag14() {
        return (params[2] & 0x4000) != 0;
    }

    /**
     * Returns the angle from the top-left corner of this actor's box 2 to the centre of the
     * other's box 0, with bit 31 set when the own box is empty and bit 30 when the other's is;
     * either empty box falls back to the two positions. A set bit 31 makes the result negative, so
     * callers must mask it before using the angle.
     */
    public final int pathCost(Actor actor) {
        int result = 0;
        int toX;
        int toY;
        int fromX;
        int fromY;
        ActorLogic.updateBox(this, 2);
        ActorLogic.updateBox(actor, 0);
        boolean ownEmpty = Game.isEmpty(pathBounds);
        boolean otherEmpty = Game.isEmpty(actor.currBounds);
        if (ownEmpty) {
            result |= 0x80000000;
        }
        if (otherEmpty) {
            result |= 0x40000000;
        }
        if (!ownEmpty && !otherEmpty) {
            fromX = pathBounds[0];
            fromY = pathBounds[1];
            toX = actor.currBounds[0] + actor.currBounds[2] >> 1;
            toY = actor.currBounds[1] + actor.currBounds[3] >> 1;
        } else {
            fromX = x;
            fromY = y;
            toX = actor.x;
            toY = actor.y;
        }
        return Game.angle(toX - fromX, toY - fromY) | result;
    }

    /**
     * Scans the shared curves table and stops at the first null slot, so entries must be packed
     * from index 0. A negative id gives null.
     */
    public static Waypoint findCurveById(int curveId) {
        if (curveId < 0) {
            return null;
        }
        for (int i = 0; i < curves.length; i++) {
            if (curves[i] == null) {
                break;
            }
            if (curves[i].id == curveId) {
                return curves[i];
            }
        }
        return null;
    }

    /**
     * Draws each segment between consecutive nodes of path in screen space; a path of one node
     * draws nothing.
     */
    public final void drawCurve() {
        for (Waypoint waypoint = path; waypoint != null; ) {
            Waypoint previous = waypoint;
            if ((waypoint = waypoint.next) != null) {
                int x1 = Game.toScreenX(previous.x);
                int y1 = Game.toScreenY(previous.y);
                int x2 = Game.toScreenX(waypoint.x);
                int y2 = Game.toScreenY(waypoint.y);
                Game.setColor(16711680);
                Game.drawLine(x1, y1, x2, y2);
            }
        }
    }

    public final boolean moveAlongPath(int targetX, int targetY, int speed) {
        // The arrival test comes first: within speed >> 8 by Game.distance counts as arrived, so
        // speed 1024 accepts 4. Arriving also drops any planned path.
        if (Game.distance(this.x, this.y, targetX, targetY) <= speed >> 8) {
            clearPath();
            return true;
        }
        // A path is planned only when none is stored; later calls follow the stored nodes even if
        // the target has changed, so clearPath must be called to plan again. The head node is the
        // start position.
        if (path == null) {
            int curX = this.x;
            int curY = this.y;
            clearPath();
            path = new Waypoint(curX, curY);
            Waypoint waypoint = path;
            int stepX = 0;
            int stepY = 0;
            boolean searchUp = true;
            boolean searchDown = true;
            boolean searchLeft = true;
            boolean searchRight = true;
            // steps are one 20 px tile horizontally and one pixel vertically; blocked steps search for a detour
            while (searchLeft || searchRight || searchUp || searchDown) {
                int dx = targetX - curX;
                int dy = targetY - curY;
                // Each attempt steps one tile along x while at least 20 px remain and one pixel
                // along y while at least one pixel remains. Example: dx = -12000 gives stepX =
                // -5120, and dx = 3000 gives 0.
                if (Game.abs(dx) < 5120) {
                    stepX = 0;
                } else if (dx < 0) {
                    stepX = -5120;
                } else if (dx > 0) {
                    stepX = 5120;
                }
                if (Game.abs(dy) < 256) {
                    stepY = 0;
                } else if (dy < 0) {
                    stepY = -256;
                } else if (dy > 0) {
                    stepY = 256;
                }
                if (stepX == 0 && stepY == 0) {
                    break;
                }
                boolean moved = false;
                // Walks straight while the next cell is walkable, stopping early once a moving
                // axis is within one step of the target.
                while (isWalkable(curX + stepX, curY + stepY)) {
                    curX += stepX;
                    curY += stepY;
                    moved = true;
                    dx = targetX - curX;
                    dy = targetY - curY;
                    if ((stepX != 0 && Game.abs(dx) < 5120) || (stepY != 0 && Game.abs(dy) < 256)) {
                        break;
                    }
                }

                // Each straight run adds one node at its end, and planning stops once the path has
                // 20 links.
                if (moved) {
                    addNode(waypoint, curX, curY);
                    if (isPathFull()) {
                        break;
                    }
                    // A run that ended near the target goes round again to recompute the steps;
                    // otherwise it was blocked and a detour is searched.
                    if ((stepX != 0 && Game.abs(dx) < 5120) || (stepY != 0 && Game.abs(dy) < 256)) {
                        continue;
                    }
                }
                boolean found = false;
                // A sideways detour is searched only when the vertical step from here is blocked.
                // Left is preferred when stepX <= 0 and is taken at its first gap; a gap found
                // first on the other side is kept and used once the search reaches 8 tiles. A side
                // stops at a wall in its own row.
                searchLeft = searchRight = !isWalkable(curX, curY + stepY);
                boolean preferLeft = searchLeft && stepX <= 0;
                int dist = 0;
                int leftDist = 0;
                int rightDist = 0;
                while (searchLeft || searchRight) {
                    dist++;
                    if (searchLeft && leftDist == 0) {
                        if (!isWalkable(curX - dist * 5120, curY)) {
                            searchLeft = false;
                        }
                        if (searchLeft && isWalkable(curX - dist * 5120, curY + stepY)) {
                            if (preferLeft) {
                                searchRight = false;
                                found = true;
                                break;
                            }
                            leftDist = dist;
                        }
                    } else if (dist >= 8 && leftDist != 0) {
                        searchRight = false;
                        found = true;
                        break;
                    }
                    if (searchRight && rightDist == 0) {
                        if (!isWalkable(curX + dist * 5120, curY)) {
                            searchRight = false;
                        }
                        if (searchRight && isWalkable(curX + dist * 5120, curY + stepY)) {
                            if (!preferLeft) {
                                searchLeft = false;
                                found = true;
                                break;
                            }
                            rightDist = dist;
                        }
                    } else if (dist >= 8 && rightDist != 0) {
                        searchLeft = false;
                        found = true;
                        break;
                    }
                    if (!searchLeft && !searchRight) {
                        break;
                    }
                }
                // Moves to one tile short of the gap, adding a node if it moved, then steps
                // diagonally into it. Example: a gap 3 tiles left shifts 2 tiles, adds a node,
                // then steps one more tile and stepY and adds a second node.
                if (found) {
                    boolean shifted = false;
                    if (searchLeft) {
                        if (leftDist != 0) {
                            dist = leftDist;
                        }
                        while (dist > 1) {
                            dist--;
                            curX -= 5120;
                            shifted = true;
                        }
                        if (shifted) {
                            addNode(waypoint, curX, curY);
                        }
                        curX -= 5120;
                        curY += stepY;
                        addNode(waypoint, curX, curY);
                        if (isPathFull()) {
                            break;
                        }
                        continue;
                    }
                    if (searchRight) {
                        if (rightDist != 0) {
                            dist = rightDist;
                        }
                        while (dist > 1) {
                            dist--;
                            curX += 5120;
                            shifted = true;
                        }
                        if (shifted) {
                            addNode(waypoint, curX, curY);
                        }
                        curX += 5120;
                        curY += stepY;
                        addNode(waypoint, curX, curY);
                        if (isPathFull()) {
                            break;
                        }
                    }
                    continue;
                }
                // With no sideways gap the same search runs up and down in 1 px rows, testing the
                // cell one stepX ahead, and up is preferred when stepY <= 0. When both searches
                // fail the search flags stay false, which ends the planning loop.
                boolean foundVertical = false;
                searchUp = true;
                searchDown = true;
                boolean preferUp = stepY <= 0;
                int vDist = 0;
                int upDist = 0;
                int downDist = 0;
                while (searchUp || searchDown) {
                    vDist++;
                    if (searchUp && upDist == 0) {
                        if (!isWalkable(curX, curY - vDist * 256)) {
                            searchUp = false;
                        }
                        if (searchUp && isWalkable(curX + stepX, curY - vDist * 256)) {
                            if (preferUp) {
                                searchDown = false;
                                foundVertical = true;
                                break;
                            }
                            upDist = vDist;
                        }
                    } else if (vDist >= 8 && upDist != 0) {
                        searchDown = false;
                        foundVertical = true;
                        break;
                    }
                    if (searchDown && downDist == 0) {
                        if (!isWalkable(curX, curY + vDist * 256)) {
                            searchDown = false;
                        }
                        if (searchDown && isWalkable(curX + stepX, curY + vDist * 256)) {
                            if (!preferUp) {
                                searchUp = false;
                                foundVertical = true;
                                break;
                            }
                            downDist = vDist;
                        }
                    } else if (vDist >= 8 && downDist != 0) {
                        searchUp = false;
                        foundVertical = true;
                        break;
                    }
                    if (!searchUp && !searchDown) {
                        break;
                    }
                }
                if (foundVertical) {
                    boolean shiftedVertical = false;
                    if (searchUp) {
                        if (upDist != 0) {
                            vDist = upDist;
                        }
                        while (vDist > 1) {
                            vDist--;
                            curY -= 256;
                            shiftedVertical = true;
                        }
                        if (shiftedVertical) {
                            addNode(waypoint, curX, curY);
                        }
                        curX += stepX;
                        curY -= 256;
                        addNode(waypoint, curX, curY);
                        if (isPathFull()) {
                            break;
                        }
                        continue;
                    }
                    if (searchDown) {
                        if (downDist != 0) {
                            vDist = downDist;
                        }
                        while (vDist > 1) {
                            vDist--;
                            curY += 256;
                            shiftedVertical = true;
                        }
                        if (shiftedVertical) {
                            addNode(waypoint, curX, curY);
                        }
                        curX += stepX;
                        curY += 256;
                        addNode(waypoint, curX, curY);
                        if (isPathFull()) {
                            break;
                        }
                    }
                }
            }
        }
        // Each call moves toward the first node and drops it once moveTowards reports it reached;
        // the first node is the start position. true is returned only on arrival, after the path
        // is cleared.
        boolean arrived;
        if (path == null) {
            arrived = true;
        } else {
            if (ActorLogic.moveTowards(this, path.x, path.y, speed)) {
                path = path.next;
            }
            arrived = path == null;
        }
        if (arrived) {
            clearPath();
            return true;
        }
        return false;
    }

    /**
     * Faces right when the target lies to the right and left otherwise, so a target straight above
     * or below turns the actor left; the exact same position keeps the facing.
     */
    public final void faceTowards(int targetX, int targetY) {
        if (x == targetX && y == targetY) {
            return;
        }
        if (x - targetX < 0) {
            setFacing(false);
        } else {
            setFacing(true);
        }
    }

    /**
     * Only marks the actor with 0x8000 and sets Game.actorsDirty; the linked prompt is hidden and
     * removed with it, and a door claim on this actor is released.
     */
    final void remove() {
        hideLinked();
        if (linkedSprite != null) {
            linkedSprite.remove();
            linkedSprite = null;
        }
        flags |= 0x8000;
        Game.actorsDirty = true;
        if (Game.activeDoor == this) {
            Game.activeDoor = null;
        }
    }

    static boolean isKindTwo(int value) {
        if (value == 2) {
            return true;
        }
        return false;
    }

    final boolean isActive() {
        return (flags & 0x20) == 0;
    }

    final boolean isPaused() {
        return (flags & 0x10) != 0;
    }

    /**
     * The anchor is the pixel position minus Animation offset 1; any fraction of x and y is
     * dropped.
     */
    final void syncAnchor() {
        anchorX = (x >> 8) - Animation.getOffsetX(1);
        anchorY = (y >> 8) - Animation.getOffsetY(1);
    }

    final void syncY() {
        y = anchorY + Animation.getOffsetY(1) << 8;
    }

    /**
     * The offset is added before the shift, (anchorX + offset) << 8. Example: x = 1000 gives
     * anchorX = 3 - offset, and converting back gives x = 768.
     */
    final void applyAnchor() {
        x = anchorX + Animation.getOffsetX(1) << 8;
        y = anchorY + Animation.getOffsetY(1) << 8;
    }

    int getTimer() {
        return depth;
    }

    /**
     * Type 0 builds a Hero and every other type an Actor, but type 2 returns null once
     * Game.projectileCount reaches 50. Type 102 is set up but not added with Game.addActor.
     */
    public static Actor createEntity(int type, short[] params) {
        Actor actor;
        if (type == 0) {
            MessageBox.setupActor(actor = new Hero(), type, params);
            Game.addActor(actor);
        } else {
            if (type == 2 && Game.projectileCount >= 50) {
                return null;
            }
            MessageBox.setupActor(actor = new Actor(), type, params);
            if (type != 102) {
                Game.addActor(actor);
            }
        }
        return actor;
    }

    /**
     * col and row are a tile column and row, not the fixed-point x and y. prevBounds must be
     * filled first. Slots 4 to 7 hold the box corners, 0 to 3 the edge cells on the given row or
     * column, 8 the centre cell, 12 and 13 its left and right neighbours, 9 to 11 the row above and
     * 14 to 16 the row below.
     */
    public final void updateHitBoxes(int col, int row, int colOffset, int rowOffset) {
        if (cells == null) {
            cells = new int[17];
        }
        // Edges come from box 1 in whole pixels and turn into 20 px tiles: a top edge at 130 px
        // with rowOffset 0 is row 6. Each corner also updates hit flags at its exact pixel.
        int top = prevBounds[1] >> 8;
        int bottom = prevBounds[3] >> 8;
        int left = prevBounds[0] >> 8;
        int right = prevBounds[2] >> 8;
        int topRow = top / 20 + rowOffset;
        int bottomRow = bottom / 20 + rowOffset;
        int leftCol = left / 20 + colOffset;
        int rightCol = right / 20 + colOffset;
        cells[4] = Game.getCell(leftCol, topRow);
        ActorLogic.updateHitFlags(this, 4, left, top);
        cells[5] = Game.getCell(rightCol, topRow);
        ActorLogic.updateHitFlags(this, 5, right, top);
        cells[6] = Game.getCell(leftCol, bottomRow);
        ActorLogic.updateHitFlags(this, 6, left, bottom);
        cells[7] = Game.getCell(rightCol, bottomRow);
        ActorLogic.updateHitFlags(this, 7, right, bottom);
        cells[1] = Game.getCell(col, topRow);
        cells[3] = Game.getCell(col, bottomRow);
        cells[0] = Game.getCell(leftCol, row);
        cells[2] = Game.getCell(rightCol, row);
        cells[8] = Game.getCell(col, row);
        cells[12] = Game.getCell(col - 1, row);
        cells[13] = Game.getCell(col + 1, row);
        cells[9] = Game.getCell(col, row - 1);
        cells[10] = Game.getCell(leftCol, row - 1);
        cells[11] = Game.getCell(rightCol, row - 1);
        cells[14] = Game.getCell(col, row + 1);
        cells[15] = Game.getCell(leftCol, row + 1);
        cells[16] = Game.getCell(rightCol, row + 1);
    }

    /**
     * Fills out with an absolute box in fixed point. Type 4 is the frame rectangle turned into
     * offset and size; other types come from the image's box table and are treated the same way.
     * Scale 0 or below, or 100, adds the position and turns size into corners; other scales resize
     * offset and size first. Example: offset -10, width 20, x at 100 px, scale 50 give left 95 and
     * right 105 px. A scaled type 2 box keeps out[2] and out[3] as given.
     */
    final void fillBounds(int action, int frame, int boxType, int[] out, int flip) {
        Animation animation = anim;
        if (boxType == 4) {
            int frameIndex = animation.getImage().getFrameIndex(action, frame);
            animation.getImage().getFrameRect(out, frameIndex, 0, 0, flip & 0x7);
            out[2] -= out[0];
            out[3] -= out[1];
        } else {
            animation.getImage().getBox(action, frame, boxType, out, flip & 0x7);
        }
        out[0] += velocityX >> 8;
        out[1] += velocityY >> 8;
        int scale;
        if ((scale = ActorLogic.getScale(this)) > 0 && scale != 100) {
            out[0] = out[0] * scale / 100 + (x >> 8);
            out[1] = out[1] * scale / 100 + (y >> 8);
            if (boxType != 2) {
                out[2] = out[2] * scale / 100 + out[0];
                out[3] = out[3] * scale / 100 + out[1];
            }
        } else {
            out[0] += x >> 8;
            out[1] += y >> 8;
            out[2] += out[0];
            out[3] += out[1];
        }
        out[0] <<= 8;
        out[1] <<= 8;
        out[2] <<= 8;
        out[3] <<= 8;
        // heightOffset moves every box type except 1.
        if (heightOffset != 0 && boxType != 1) {
            out[1] += heightOffset << 8;
            out[3] += heightOffset << 8;
        }
    }

    /**
     * Midpoint of left and right in fixed point; the shift applies to the sum.
     */
    private static int centerX(int[] bounds) {
        return bounds[0] + bounds[2] >> 1;
    }

    static int centerY(int[] bounds) {
        return bounds[1] + bounds[3] >> 1;
    }

    /**
     * An unknown id falls back to bounds, the same box as id 4.
     */
    final int getCenterX(int boxId) {
        switch (boxId) {
            case 0:
                return centerX(currBounds);
            case 4:
                return centerX(bounds);
            case 1:
                return centerX(prevBounds);
            case 2:
                return centerX(pathBounds);
            default:
                return centerX(bounds);
        }
    }

    final int getCenterY(int boxId) {
        switch (boxId) {
            case 0:
                return centerY(currBounds);
            case 4:
                return centerY(bounds);
            case 1:
                return centerY(prevBounds);
            case 2:
                return centerY(pathBounds);
            default:
                return centerY(bounds);
        }
    }

    /**
     * Tile codes that isWalkable, and through it moveAlongPath, may step onto.
     */
    static boolean isMovable(int i) {
        if (i == 1 || i == 18 || i == 4 || i == 5 || i == 6 || i == 7 || i == 11 || i == 9 || i == 10 || i == 8 || i == 16 || i == 17 || i == 19) {
            return true;
        }
        return false;
    }

    final boolean isBlocked(int value) {
        if (!isPassable(value)) {
            return true;
        }
        return false;
    }

    /**
     * Every code except 0, 2, 3 and 12 to 15 is passable for tryMove through isBlocked.
     */
    static boolean isPassable(int value) {
        if (value != 3 && value != 2 && value != 0 && value != 12 && value != 13 && value != 14 && value != 15) {
            return true;
        }
        return false;
    }

    /**
     * Kind 2 always counts, so its flight logic runs even offscreen, where it ends the flight.
     */
    final boolean isAlwaysActive() {
        return (flags & 0x10000) != 0 || kind == 2;
    }

    final void follow(Actor target) {
        faceTowards(target.x, target.y);
    }

    final boolean isFacingLeft() {
        return (flags & 0x1) != 0;
    }

    /**
     * Returns 0 while moving, 1 while waiting out the node's delay and 2 when there is no path or
     * the curve ends. When a delay runs out the node is reset and the curve named by nextId is
     * taken; an unknown nextId gives 2.
     */
    public final int moveAlong(int speed, int elapsed) {
        if (path == null) {
            return 2;
        }
        if (ActorLogic.moveTowards(this, path.x, path.y, speed)) {
            Waypoint waypoint = path;
            // Waypoints come from the shared curves table, so the delay is decremented on the
            // shared object by elapsed per call.
            waypoint.delay -= elapsed;
            if (waypoint.delay <= 0) {
                path.reset();
                path = findCurveById(path.nextId);
            } else {
                return 1;
            }
        }
        if (path == null) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Counts links after the head, so 20 means 21 nodes; moveAlongPath stops planning there.
     */
    public final boolean isPathFull() {
        int count = 0;
        if (path == null) {
            count = 0;
        } else {
            Waypoint waypoint;
            for (waypoint = path; waypoint.next != null; waypoint = waypoint.next) {
                count++;
            }

        }
        if (count >= 20) {
            return true;
        }
        return false;
    }

    /**
     * Hands the nodes after the head to release and then drops the head.
     */
    public final void clearPath() {
        if (path != null && path.next != null) {
            path.next.release();
        }
        path = null;
    }

    /**
     * Walks to the tail on each call, so the work grows with the path length; paths stop at 21
     * nodes.
     */
    static void addNode(Waypoint head, int x, int y) {
        Waypoint node = new Waypoint(x, y);
        Waypoint current;
        for (current = head; current.next != null; current = current.next) {
        }
        current.next = node;
    }

    /**
     * Takes fixed-point coordinates and looks up the tile at their whole-pixel position.
     */
    public static boolean isWalkable(int fx, int fy) {
        return isMovable(Game.getTile(fx >> 8, fy >> 8));
    }

    static void prepareSort() {
    }

    static void resetSort() {
        for (int i = 0; i < sortOrder.length; i++) {
            sortOrder[i] = 0;
        }
        sortCount = 0;
    }

    static void resetSortCount() {
        sortCount = 0;
    }

    /**
     * Bubble sort of the first sortCount indexes by depth, then y, then x, all ascending, stopping
     * after a pass without swaps. Example: depths 20, 20 and 10 with y 5 and 3 for the first two
     * end as the depth 10 actor, then y 3, then y 5. Each index must point at an actor.
     */
    static void sortByDepth() {
        short[] order = sortOrder;
        int count = sortCount;
        for (int pass = 0; pass < count - 1; pass++) {
            boolean sorted = true;
            for (int i = 0; i < count - 1 - pass; i++) {
                short firstIndex = order[i];
                short secondIndex = order[i + 1];
                Actor first = Game.actors[firstIndex];
                Actor second = Game.actors[secondIndex];
                if (first.depth > second.depth || (first.depth == second.depth && first.y > second.y) || (first.depth == second.depth && first.y == second.y && first.x > second.x)) {
                    order[i] = secondIndex;
                    order[i + 1] = firstIndex;
                    sorted = false;
                }
            }

            if (sorted) {
                return;
            }
        }
    }

    /**
     * Links the actor named by params[2] once: on success the id becomes -1, so later calls do
     * nothing.
     */
    public final void unlink(boolean flag) {
        if (linkTo(params[2], false)) {
            params[2] = -1;
        }
    }

    public final boolean isSpecialType() {
        return params[0] == 10 || params[0] == 11;
    }

    /**
     * A negative sprite id does nothing. An existing prompt is reused, its action set looping and
     * its position moved to x, y; otherwise a type 9 record is built and the new prompt gets mode
     * 3 in params[7].
     */
    final boolean tryLink(int spriteId, int x, int y) {
        if (spriteId < 0) {
            return false;
        }
        if (linkedSprite != null) {
            if (linkedSprite != null) {
                linkedSprite.setAction(spriteId, -1);
                linkedSprite.x = x;
                linkedSprite.y = y;
                return true;
            }
            return false;
        }
        short[] spawn = new short[15];
        spawn[0] = 9;
        spawn[1] = -1;
        spawn[2] = (short) Game.toPixel(x);
        spawn[3] = (short) Game.toPixel(y);
        spawn[4] = (short) spriteId;
        spawn[7] = 50;
        spawn[8] = 50;
        spawn[9] = 0;
        spawn[10] = 0;
        spawn[11] = 0;
        spawn[5] = 0;
        spawn[6] = 100;
        spawn[13] = 0;
        spawn[14] = 0;
        Actor newActor;
        if ((newActor = createEntity(9, spawn)) != null) {
            linkedSprite = newActor;
            linkedSprite.params[7] = 3;
            return true;
        }

        return false;
    }

    /**
     * Clears 0x10 and sets 8 and 4 on the prompt; hideLinked reverses exactly these three bits.
     */
    final void showLinked() {
        if (linkedSprite != null) {
            linkedSprite.flags &= 0xffffffef;
            linkedSprite.flags |= 8;
            linkedSprite.flags |= 4;
        }
    }

    final void hideLinked() {
        if (linkedSprite != null) {
            linkedSprite.flags |= 0x10;
            linkedSprite.flags &= 0xfffffff7;
            linkedSprite.flags &= 0xfffffffb;
        }
    }

    /**
     * The prompt goes at x plus this tick's moveDx and the top edge of box 4, which must already
     * be filled.
     */
    final void showLinkedSprite(int spriteId) {
        if (tryLink(spriteId, x + moveDx, bounds[1])) {
            showLinked();
        }
    }

    public static Actor createSprite(int x, int y, int spriteId) {
        short[] params = new short[9];
        params[0] = 15;
        params[1] = -1;
        params[2] = (short) Game.toPixel(x);
        params[3] = (short) Game.toPixel(y);
        params[4] = (short) spriteId;
        params[7] = 1;
        params[8] = -1;
        params[5] = 0;
        params[6] = 20;
        return createEntity(15, params);
    }

    public static int getSpriteKind(int i) {
        switch (i) {
            case 19:
                return 4;
        }
        return -1;
    }

    /**
     * Stores the end point and a middle point used by kind 15 state 2: params[8] = (x + anchorX) /
     * 4 and params[9] = (y + anchorY) * 3 / 4. Example: target 40, 48 with anchor 120, 200 gives
     * 40 and 186.
     */
    final void setPathTarget(int x, int y) {
        params[6] = x;
        params[7] = y;
        params[8] = (params[6] + anchorX) / 4;
        params[9] = (params[7] + anchorY) * 3 / 4;
    }

    /**
     * Follows ids through params[9] while the actors are kind 20, calling changeAction with 3 on
     * each; the chain must not lead back to itself, or the walk never ends.
     */
    public static void updateChain(int actorId) {
        for (Actor current = Game.getActorById(actorId); current != null && current.kind == 20; current = Game.getActorById(current.params[9])) {
            ActorLogic.changeAction(current, 3);
        }
    }

    public final boolean isIdleState() {
        return params[5] == 2 && state == 1;
    }

    /**
     * Stores box 2 relative to the position in whole pixels; the subtraction comes before the
     * shift, so a left edge 2560 below x gives params[11] = -10.
     */
    public final void updateOffsets() {
        ActorLogic.updateBox(this, 0);
        ActorLogic.updateBox(this, 1);
        ActorLogic.updateBox(this, 2);
        params[11] = pathBounds[0] - x >> 8;
        params[12] = pathBounds[1] - y >> 8;
        params[13] = pathBounds[2] - x >> 8;
        params[14] = pathBounds[3] - y >> 8;
    }

    /**
     * Only a kind 38 parent limits the position, to the parent's box 1.
     */
    public final void clampToParent() {
        if (parent != null && parent.kind == 38) {
            x = Game.clamp(x, parent.prevBounds[0], parent.prevBounds[2]);
            y = Game.clamp(y, parent.prevBounds[1], parent.prevBounds[3]);
        }
    }

    public final void clampToParentArr(int[] out) {
        if (parent != null && parent.kind == 38) {
            out[0] = Game.clamp(out[0], parent.prevBounds[0], parent.prevBounds[2]);
            out[1] = Game.clamp(out[1], parent.prevBounds[1], parent.prevBounds[3]);
        }
    }

    public static void clampToScreen(int[] out) {
        out[0] = Game.clamp(out[0], Game.viewBounds[0], Game.viewBounds[2]);
        out[1] = Game.clamp(out[1], Game.viewBounds[1], Game.viewBounds[3]);
    }

    /**
     * Returns 1000 and shakes the screen when the player, in state 29, has this actor as
     * downedEnemy and counter 0 is nonzero; otherwise 0.
     */
    public final int getBonus() {
        if (Game.player.state == 29 && Game.player.downedEnemy == this) {
            if (Game.player.getCounter(0) != 0) {
                Game.shakeScreen(4, 4, 5);
                return 1000;
            }
        }
        return 0;
    }

    /**
     * Strictly closer than 40 px horizontally and 20 px vertically, 10240 and 5120 in fixed point.
     */
    public final boolean isNear() {
        if (Game.abs(Game.player.x - x) < 40 << 8 && Game.abs(Game.player.y - y) < 20 << 8) {
            return true;
        }
        return false;
    }

    public final boolean isSameArea() {
        return Game.intersects(bounds, Game.player.prevBounds);
    }

    public final boolean isInSpecialState() {
        return kind == 30 && state == 23 || kind == 27 && state == 19;
    }

    public final boolean isTouchingHero() {
        ActorLogic.updateBox(this, 0);
        return Game.intersects(currBounds, Game.player.prevBounds);
    }

    public final boolean isSpecialSprite() {
        return kind == 27 && state == 3;
    }

    public final boolean isTypeOne() {
        return subtype == 1;
    }

    public final boolean isTypeThree() {
        return subtype == 3;
    }

    public final boolean isStage2() {
        return params[24] == 2;
    }

    /**
     * Without anim the loader is the one for this kind in Game.sprites, so the palette changes on
     * that shared loader.
     */
    public final void setPalette(int palette) {
        Loader loader;
        if ((loader = getImage()) == null) {
            return;
        }
        loader.setPalette(palette);
    }

    /**
     * Needs params[10] = 1 and a positive params[3]; getSpeed then gives 768 instead of 1024, 3 px
     * instead of 4 in fixed point.
     */
    public final boolean hasSpeedBoost() {
        return params[10] == 1 && params[3] > 0;
    }

    public final boolean isCarrying() {
        if (hasSpeedBoost() && attached == null && state != 23 && state != 25) {
            return true;
        }
        return false;
    }

    public final boolean isEligible() {
        if (state == 8 || state == 9 || state == 14 || state == 19) {
            return false;
        }
        return true;
    }

    public final void resetAttr22() {
        params[22] = 0;
    }

    public final boolean isMaxed() {
        if (params[22] == 4) {
            return true;
        }
        return false;
    }

    public final void boost() {
        if (hasSpeedBoost()) {
            Game.setEvent(4);
            MessageBox.setState(this, 21);
        }
    }

    public final int getSpeed() {
        int speed = 1024;
        if (hasSpeedBoost()) {
            speed = 768;
        }
        return speed;
    }

    /**
     * Builds a type 1 record at the pixel position and sets this actor as the child's owner;
     * createEntity returns null only for type 2, so the result is never null here.
     */
    public final Actor spawnChild(int spawnX, int spawnY, int unused, boolean flag) {
        short[] spawn = new short[12];
        spawn[0] = 1;
        spawn[1] = -1;
        spawn[2] = (short) Game.toPixel(spawnX);
        spawn[3] = (short) Game.toPixel(spawnY);
        spawn[4] = 1;
        spawn[5] = 0;
        spawn[6] = 20;
        spawn[7] = 100;
        spawn[8] = 0;
        spawn[9] = -1;
        spawn[10] = 0;
        spawn[11] = 60;
        Actor child;
        (child = createEntity(1, spawn)).owner = this;
        return child;
    }

    public final boolean isZeroTag() {
        if (params[20] == 0) {
            return true;
        }
        return false;
    }

    public final boolean isOneTag() {
        if (params[20] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTwoTag() {
        if (params[20] == 2) {
            return true;
        }
        return false;
    }

    public final boolean isStateA() {
        if (state == 26 || state == 27) {
            return true;
        }
        return false;
    }

    public final boolean canBeHit() {
        if (state == 9 || state == 10 || state == 11 || state == 27 || state == 18) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the image's target vector for the current action in the static targetVec, shared by
     * all actors, so only the last caller's vector remains. anim and its image must exist.
     */
    public final void updateAnim() {
        if (getImage().hasTargetVector(anim.getAction(), -1)) {
            targetVec = getImage().getTargetVector(anim.getAction());
        }
    }

    /**
     * True while any kind 30 actor in Game.actors is not dead.
     */
    public static boolean hasEnemy() {
        for (int i = 0; i < Game.actorCount; i++) {
            Actor actor;
            if ((actor = Game.actors[i]) != null && actor.kind == 30 && !ActorLogic.isDead(actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1280 is 5 px in fixed point; tag 1 lowers it to 768, 3 px.
     */
    public final int getMaxSpeed() {
        int maxSpeed = 1280;
        if (isOneTag()) {
            maxSpeed = 768;
        }
        return maxSpeed;
    }

    /**
     * Shrinks a box by 9 px on each side: left 0 and right 25600 become 2304 and 23296. A box
     * narrower than 18 px comes out inverted.
     */
    public static void insetBounds(int[] out, int[] in) {
        out[0] = in[0] + 9 * 256;
        out[2] = in[2] - 9 * 256;
        out[1] = in[1] + 9 * 256;
        out[3] = in[3] - 9 * 256;
    }

    /**
     * params[3] picks which box of the other actor is tested, 0 for box 1 and 1 for box 0; any
     * other value never matches.
     */
    final boolean matchesBounds(int[] box, Actor actor) {
        if ((params[3] == 0 && Game.intersects(box, actor.prevBounds))
                || (params[3] == 1 && Game.intersects(box, actor.currBounds))) {
            return true;
        }
        return false;
    }

    /**
     * Overridden by Hero, whose death is decided by its health.
     */
    boolean isAlive() {
        return !ActorLogic.isDead(this);
    }

    /**
     * Takes a new position in fixed point and moves the anchor with it.
     */
    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        syncAnchor();
    }

    /**
     * Ends a warp: motion left from before the jump and the old path are dropped.
     */
    final void finishWarp() {
        resetOffsets();
        clearPath();
    }

    /**
     * Plays the current action again from its first frame with the last loop count; asking for the
     * same action alone would not restart it.
     */
    final void restartAnimation() {
        if (anim == null) {
            return;
        }
        int action = currentAction();
        anim.setAction(-1, 1);
        anim.setAction(action, lastLoopCount);
    }

    /**
     * A removed actor keeps its flags, so a relay cannot switch it on again.
     */
    final boolean isFlagsLocked() {
        return (flags & 0x8000) != 0;
    }

    /**
     * No new hit reaction starts while the actor is dying, already down, held or sliding from a
     * knock-back (states 13, 20 and 22 to 26).
     */
    final boolean canFlinch() {
        return state != 13 && state != 20 && (state < 22 || state > 26);
    }

    /**
     * Actors smaller than full size are knocked down by any hit.
     */
    final boolean isLightweight() {
        return ActorLogic.getScale(this) < 100;
    }

    /**
     * A knocked-down actor stops where it falls and hides its prompt.
     */
    final void knockDown() {
        resetOffsets();
        hideLinked();
    }

    /**
     * Only bit 0 is set, because setup calls this before the animation exists: 1 faces left, 2
     * faces right, and other values keep the facing of the record flags.
     */
    final void setDirection(int dir) {
        if (dir == 1) {
            flags |= 1;
        } else if (dir == 2) {
            flags &= 0xfffffffe;
        }
    }

    /**
     * An actor lifted without a mount sinks 5 px a tick back to heightOffset 0.
     */
    final void applyGravity() {
        // Example: heightOffset -12 becomes -7, then -2, then 0 over three ticks.
        if (attached != null || heightOffset >= 0) {
            return;
        }
        heightOffset += 5;
        if (heightOffset > 0) {
            heightOffset = 0;
        }
    }

    final boolean isIdle() {
        return currentAction() == 0;
    }

    /**
     * True while the actor faces chaseTarget; it must be set.
     */
    final boolean isAiming() {
        return (chaseTarget.x < x) == isFacingLeft();
    }

    /**
     * Starts the kind 1 behaviour over after a release: full hold time, no drag, state 0.
     */
    final void refreshState() {
        params[4] = params[5];
        dragX = 0;
        state = 0;
    }

    /**
     * Stores a size percentage in the slot ActorLogic.getScale reads for this kind.
     */
    final void setScale(int scale) {
        // Kinds without a case keep their scale; fillBounds treats a scale of 0 or below, or 100,
        // as full size.
        switch (kind) {
            case 30:
                params[4] = scale;
                break;
            case 33:
                params[0] = scale;
                break;
            case 1:
                params[1] = scale;
                break;
            case 0:
                params[12] = scale;
                break;
            case 27:
                params[3] = scale;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new array holding x and y, for setPos on an attached actor.
     */
    final int[] copyPosition() {
        int[] pos = new int[2];
        pos[0] = x;
        pos[1] = y;
        return pos;
    }

    final void setPos(int[] pos) {
        setPosition(pos[0], pos[1]);
    }

    /**
     * Refreshes the body and feet boxes after the actor was moved to its rider, so this frame's hit
     * tests see the new place.
     */
    final void checkCollision() {
        ActorLogic.updateBox(this, 0);
        ActorLogic.updateBox(this, 1);
    }

    static {
        // Capacities: 20 curves, 10 sort slots, 20 chain ids and 20 position history entries.
        curves = new Waypoint[20];
        curveCount = 0;
        pendingCount = 0;
        sortOrder = new short[10];
        tmpLinks = new int[4];
        sharedCountdown = 0;
        chainIds = new int[20];
        dirty = false;
        positionHistory = new int[20];
    }

    /**
     * Only prevBounds and currBounds are allocated here. lastLoopCount -1 makes the first setAction
     * count as following a looping one.
     */
    public Actor() {
        prevBounds = new int[4];
        currBounds = new int[4];
        lastLoopCount = -1;
    }
}
