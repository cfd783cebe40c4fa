/**
 * Actor state logic. All methods take the Actor as their first parameter.
 */
public final class ActorLogic {

    public static void changeState(final Actor self, final int state) {
        switch (state) {
            case 1:
                if (self.isAltForm()) {
                    self.setAnimation(35, -1);
                    break;
                }

                self.setAnimation(0, -1);
                break;
            case 2:
            case 3:
                if (self.isAltForm()) {
                    self.setAnimation(36, -1);
                    break;
                }

                self.setAnimation(2, -1);
                break;
            case 4:
                if (self.overlayAnim == null) {
                    self.overlayAnim = new AnimationInstance(
                            Game.animationSets[10], self.anchorX,
                            self.anchorY);
                    self.overlayAnim.play(5, -1);
                }

                self.attributes[12] = 0;
                self.setAnimation(4, -1);
                Game.playSound(10);
                break;
            case 5:
                self.setAnimation(9, 1);
                break;
            case 6:
                self.setAnimation(10, 1);
                break;
            case 7:
                self.setAnimation(11, 1);
                break;
            case 9:
                self.setAnimation(6, 1);
                Game.playSound(11);
                break;
            case 10:
                self.setAnimation(7, 1);
                break;
            case 11:
                self.setAnimation(8, 1);
                Game.playSound(11);
                break;
            case 12:
                self.setAnimation(15, 1);
                break;
            case 13:
                self.setAnimation(16, 1);
                break;
            case 14:
                self.setAnimation(17, 1);
                break;
            case 15:
                self.setAnimation(15, 1);
                break;
            case 16:
                self.setAnimation(16, 1);
                break;
            case 17:
                self.setAnimation(17, 1);
                break;
            case 18:
                // jump to the target's position and restart the history
                self.setPosition(((Actor) self.target).x, self.target.y);
                self.overlayAnim = null;
                saveHistory(self);
                self.finishWarp();
                break;
            default:
                break;
        }

        // previousState is taken from the old state before the new one is stored, so any
        // setAnimation side effects above still see the old state.
        self.previousState = self.state;
        self.state = state;
    }

    public static void updateAiming(final Actor self) {
        if (self.state == 4) {
            updateFrame(self, 2);

            // A hit lands only when the current frame has a non-empty attack box that overlaps the
            // target's body box.
            if (!Game.isEmpty(self.attackBounds)
                    && Game.intersects(self.attackBounds,
                            self.target.currBounds)) {
                attackTarget(self, self.target, 25, 13, 20);
            }
        } else if (self.state == 13) {
            updateFrame(self, 2);
            updateFrame(self, 3);

            if (!Game.isEmpty(self.attackBounds)) {
                int i = computeAngle(self, 0);

                // Mirrors the aim angle for left-facing actors; this assumes 128 is the half-turn
                // of Game.angle's range.
                if (self.isFacingLeft()) {
                    i = 128 - i;
                }

                Game.spawnProjectile(30, i, self.attackBounds[0],
                        self.attackBounds[1], self.timer,
                        self.x, self.y, false, 0);
            }

            // The second box is static and shared by all actors, so it must be filled by
            // updateFrame(self, 3) just before it is read here.
            if (!Game.isEmpty(Actor.secondaryAttackBounds)) {
                int i = computeAngle(self, 1);

                if (self.isFacingLeft()) {
                    i = 128 - i;
                }

                Game.spawnProjectile(30, i,
                        Actor.secondaryAttackBounds[0],
                        Actor.secondaryAttackBounds[1],
                        self.timer, self.x, self.y, false, 0);
            }
        }
    }

    public static void drawAt(final Actor self, final boolean facingRight) {
        updateFrame(self, 1);
        // Converts fixed point to pixels (>> 8), then to 20-pixel tile indices.
        self.placeOnTile((self.x >> 8) / 20, (self.y >> 8) / 20, 0, 0);
    }

    static void attackTarget(final Actor self, final Actor target,
            final int amount, final int type, final int timer) {
        if (target == Game.player) {
            Game.player.takeHit(self, amount, type);
        } else if (target.kind == 30) {
            target.aggroOn(Game.player);

            // A timer value of 12 routes the hit through applyKnockback with a fixed 9999 damage
            // instead of the normal shield, health and flinch path.
            if (timer == 12) {
                applyKnockback(target, self, 9999, 3584);
            } else {
                // Type 2 hits deal no damage and cause no flinch to kind 30 targets; the aggro
                // call above still happens.
                int l = 1;

                if (type == 2) {
                    l = 0;
                }

                if (l != 0) {
                    if (target.hasShield()) {
                        target.attributes[3] -= amount;
                        target.attributes[35] = 1;
                    } else {
                        target.attributes[1] -= amount;
                    }

                    if (target.canFlinch()
                            && target.attributes[1] > 0
                            && !target.hasShield()) {
                        // count hits that land within a few ticks of each other
                        if (Game.tick - target.attributes[23] <= 8) {
                            target.attributes[22]++;
                        } else {
                            target.attributes[22] = 0;
                        }

                        target.attributes[23] = Game.tick;

                        // && binds tighter than ||: actors with a partner always flinch, and
                        // others flinch only when the hit type is not 13 and they are not
                        // lightweight; everything else is knocked down.
                        if (target.partner != null || type != 13
                                && !target.isLightweight()) {
                            MessageBox.changeState(target, 19);

                            if (target.partner == null) {
                                target.moveDx =
                                        target.isFacingLeft() ? 768 : -768;
                            }
                        } else {
                            MessageBox.changeState(target, 22);
                            target.knockDown();
                        }
                    }
                }
            }
        }

        if (target.kind == 22) {
            // Only one hit counts until the flag is cleared; the flag stays false when this hit
            // drops health to zero, so a finishing blow never locks further hits out.
            if (!Actor.hitRegistered) {
                target.attributes[2] -= amount;
                Game.playSound(9);

                if (target.attributes[2] > 0) {
                    Actor.hitRegistered = true;
                }

                if (Game.bossPhasesEnabled()) {
                    if (target.isLastPhase()) {
                        final int i = target.attributes[2];
                        final int j = target.attributes[3];

                        // 0 / 100 is integer 0, so this branch fires only once health has reached
                        // zero or below; it warps and returns before the alt-form check runs.
                        if (i <= 0 / 100) {
                            changeState(target, 18);
                            return;
                        }
                    }

                    // Alt-form bosses warp once health falls to 20% of attributes[3] or less, e.g.
                    // 1000 max gives a threshold of 200.
                    if (target.isAltForm() && target.attributes[2]
                            <= target.attributes[3] * 20 / 100) {
                        changeState(target, 18);
                    }
                }
            }
        }
    }

    static boolean tryAction(final Actor self, final int type,
            final int targetTileX, final int targetTileY) {
        switch (type) {
            case 1:
                // && binds tighter than ||: tile 2 always succeeds, and tile 3 succeeds only while
                // elevation is under 7680.
                if (Game.tileAt(targetTileX, targetTileY) == 2
                        || Game.tileAt(targetTileX, targetTileY) == 3
                        && self.elevation < 7680) {
                    self.attributes[13] =
                            Game.tileAt(targetTileX, targetTileY);
                    self.state = 2;

                    if (self.attributes[3] == 0) {
                        // The shift binds looser than +, so the random pixel inside the 20-pixel
                        // tile is added before the whole sum is converted to fixed point (value <<
                        // 8).
                        self.y = targetTileY * 20
                                + Game.random(0, 20) << 8;
                        self.y += self.attributes[12];
                    } else {
                        if (self.attributes[4] == 0) {
                            self.x = targetTileX * 20
                                    + Game.random(0, 20) << 8;
                        } else {
                            if (self.attributes[3] != 0
                                    && self.attributes[4] != 0) {
                                // Places the actor on a line: a random x within the tile, then y
                                // is offset from attributes[6] by dx * attributes[4] /
                                // attributes[3]. The outer branch already made attributes[3]
                                // nonzero, so the division cannot hit zero.
                                final int i = targetTileX * 20
                                        + Game.random(0, 20);
                                final int j = i
                                        - (self.attributes[5] >> 8);
                                final int k = j
                                        * self.attributes[4]
                                        / self.attributes[3];
                                self.x = i << 8;
                                self.y =
                                        self.attributes[6] + (k << 8);
                            }
                        }
                    }

                    return true;
                }

                break;
            case 0:
                if (Game.tileAt(targetTileX, targetTileY) == 2) {
                    if (self.kind == 2) {
                        self.attributes[13] = 2;
                    }

                    return true;
                }

                break;
            default:
                break;
        }

        return false;
    }

    static void updateFrame(final Actor self, final int type) {
        // Actors with no sprite sheet, and kinds 9 and 32 whatever their sheet, build their boxes
        // from attributes instead of from animation frames.
        if (self.anim == null || self.anim.sheet() == null
                || self.kind == 9 || self.kind == 32) {
            if (self.bounds == null) {
                self.bounds = new int[4];
            }

            switch (self.kind) {
                case 104:
                case 105:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.attributes[0] << 8);
                    self.bounds[3] =
                            self.y + (self.attributes[1] << 8);
                    break;
                case 100:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.attributes[1] << 8);
                    self.bounds[3] =
                            self.y + (self.attributes[2] << 8);

                    if (self.isSolid()) {
                        self.currBounds = self.bounds;
                    }

                    break;
                case 103:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.attributes[2] << 8);
                    self.bounds[3] =
                            self.y + (self.attributes[3] << 8);
                    break;
                case 32:
                    self.prevBounds[0] =
                            self.x + (self.attributes[1] << 8);
                    self.prevBounds[1] =
                            self.y + (self.attributes[2] << 8);
                    self.prevBounds[2] =
                            self.prevBounds[0]
                            + (self.attributes[3] << 8);
                    self.prevBounds[3] =
                            self.prevBounds[1]
                            + (self.attributes[4] << 8);

                    // Kind 32 reads its frame box in pixels, moves it by the actor's pixel
                    // position, converts it to fixed point, then widens it so it also covers the
                    // attribute box in prevBounds.
                    final int i = self.anim.sheet().frameId(
                            self.animationId(), self.frameIndex());

                    self.anim.sheet().readBounds(self.bounds, i, 0, 0,
                            self.flags & 1);
                    self.bounds[0] += self.x >> 8;
                    self.bounds[1] += self.y >> 8;
                    self.bounds[2] += self.x >> 8;
                    self.bounds[3] += self.y >> 8;
                    self.bounds[0] = self.bounds[0] << 8;
                    self.bounds[1] = self.bounds[1] << 8;
                    self.bounds[2] = self.bounds[2] << 8;
                    self.bounds[3] = self.bounds[3] << 8;
                    self.bounds[0] =
                            Game.min(self.prevBounds[0], self.bounds[0]);
                    self.bounds[1] =
                            Game.min(self.prevBounds[1], self.bounds[1]);
                    self.bounds[2] =
                            Game.max(self.prevBounds[2], self.bounds[2]);
                    self.bounds[3] =
                            Game.max(self.prevBounds[3], self.bounds[3]);
                    break;
                case 109:
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.attributes[0] << 8);
                    self.bounds[3] =
                            self.y + (self.attributes[1] << 8);
                    self.prevBounds[0] =
                            self.x + (self.attributes[2] << 8);
                    self.prevBounds[1] =
                            self.y + (self.attributes[3] << 8);
                    // Precedence makes this (attributes[2] + attributes[4]) << 8, so the far edge
                    // is offset plus width, converted once.
                    self.prevBounds[2] =
                            self.x + (self.attributes[2]
                            + self.attributes[4] << 8);
                    self.prevBounds[3] =
                            self.y + (self.attributes[3]
                            + self.attributes[5] << 8);
                    break;
                case 107:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.attributes[1] << 8);
                    self.bounds[3] =
                            self.y + (self.attributes[2] << 8);
                    break;
                case 38:
                    if (type == 1) {
                        self.prevBounds[0] =
                                self.x + (self.attributes[5] << 8);
                        self.prevBounds[1] =
                                self.y + (self.attributes[6] << 8);
                        self.prevBounds[2] =
                                self.x + (self.attributes[5]
                                + self.attributes[7] << 8);
                        self.prevBounds[3] =
                                self.y + (self.attributes[6]
                                + self.attributes[8] << 8);
                    } else {
                        if (type == 4) {
                            final int j = self.anim.sheet().frameId(
                                    self.animationId(), self.frameIndex());

                            self.anim.sheet().readBounds(self.bounds, j,
                                    0, 0, self.flags & 1);
                            self.bounds[0] += self.x >> 8;
                            self.bounds[1] += self.y >> 8;
                            self.bounds[2] += self.x >> 8;
                            self.bounds[3] += self.y >> 8;
                            self.bounds[0] = self.bounds[0] << 8;
                            self.bounds[1] = self.bounds[1] << 8;
                            self.bounds[2] = self.bounds[2] << 8;
                            self.bounds[3] = self.bounds[3] << 8;
                        }
                    }

                    break;
                case 9:
                    Game.clearBox(self.bounds);
                    self.bounds[0] =
                            self.x + (self.attributes[8] << 8);
                    self.bounds[1] =
                            self.y + (self.attributes[9] << 8);
                    self.bounds[2] = self.bounds[0]
                            + (self.attributes[1] << 8);
                    self.bounds[3] = self.bounds[1]
                            + (self.attributes[2] << 8);
                    break;
                case 2:
                    if (self.attributes[0] == 8) {
                        Game.clearBox(self.bounds);
                        self.bounds[0] = self.x - 2560;
                        self.bounds[1] = self.y - 2560;
                        self.bounds[2] = self.x + 2560;
                        self.bounds[3] = self.y + 2560;
                    }

                    break;
                default:
                    break;
            }
        } else {
            // The requested box is cleared before anything is read, so an out-of-range frame or a
            // frame with too few boxes leaves an empty box rather than stale data.
            self.syncFrame();

            final int animId = self.animationId();
            final int frame = self.frameIndex();
            final int frameCount = self.frameCount();

            switch (type) {
                case 0:
                    Game.clearBox(self.currBounds);
                    break;
                case 1:
                    Game.clearBox(self.prevBounds);
                    break;
                case 2:
                    if (self.attackBounds == null) {
                        self.attackBounds = new int[4];
                    }

                    Game.clearBox(self.attackBounds);
                    break;
                case 3:
                    if (Actor.secondaryAttackBounds == null) {
                        Actor.secondaryAttackBounds = new int[4];
                    }

                    Game.clearBox(Actor.secondaryAttackBounds);
                    break;
                case 4:
                    if (self.bounds == null) {
                        self.bounds = new int[4];
                    }

                    Game.clearBox(self.bounds);
                    break;
                // Unknown types return before touching any box.
                default:
                    return;
            }

            // Valid frames run from 0 to frameCount - 1; a negative animation id means nothing is
            // playing.
            if (animId >= 0 && frame >= 0 && frame <= frameCount - 1) {
                final int frameId =
                        self.anim.sheet().frameId(animId, frame);

                switch (type) {
                    case 0:
                        if (self.anim.sheet().boxCount(frameId) > 0) {
                            self.readFrameBox(animId, frame, 0,
                                    self.currBounds, self.flags & 7);
                        }

                        break;
                    case 1:
                        if (self.anim.sheet().boxCount(frameId) > 1) {
                            self.readFrameBox(animId, frame, 1,
                                    self.prevBounds, self.flags & 7);
                        }

                        break;
                    case 2:
                        if (self.anim.sheet().boxCount(frameId) > 2) {
                            self.readFrameBox(animId, frame, 2,
                                    self.attackBounds, self.flags & 7);
                        }

                        break;
                    case 3:
                        if (self.anim.sheet().boxCount(frameId) > 3) {
                            self.readFrameBox(animId, frame, 3,
                                    Actor.secondaryAttackBounds,
                                    self.flags & 7);
                        }

                        break;
                    case 4:
                        self.anim.sheet().readBounds(self.bounds, frameId,
                                0, 0, self.flags & 1);
                        self.bounds[0] += self.x >> 8;
                        self.bounds[1] += self.y >> 8;
                        self.bounds[2] += self.x >> 8;
                        self.bounds[3] += self.y >> 8;
                        self.bounds[0] = self.bounds[0] << 8;
                        self.bounds[1] = self.bounds[1] << 8;
                        self.bounds[2] = self.bounds[2] << 8;
                        self.bounds[3] = self.bounds[3] << 8;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void updateTargeting(final Actor self) {
        updateFrame(self, 2);

        if (Game.isEmpty(self.attackBounds)) {
            return;
        }

        if (self.attributes[10] == 2) {
            final int i = ((Actor) self.target).x;
            final int j = self.target.y
                    + Game.offsetFor(self.target.heightOffset);
            final int k = i;
            final int i1 = 21;
            final Actor actor = self;
            final Actor actor1 = Game.spawnActor(self.x, actor.y, 2, i1);

            actor1.timer = actor.timer;

            final int l1 = actor.attackBounds[0];
            final int i2 = actor.attackBounds[1];
            // The arc peak x is the midpoint between the attack origin and the target; its y is
            // the higher of the two (the smaller value) lifted by 12800 fixed-point units, which
            // is 50 pixels.
            final int j2 = l1 + k >> 1;
            final int k2 = i2 <= j ? i2 : j;

            // This timer overwrites the one copied from the attacker a few lines above.
            if (actor.y > Game.player.y) {
                actor1.timer = 19;
            } else {
                actor1.timer = 21;
            }

            actor1.attributes[2] = 0;
            actor1.attributes[4] = Game.toPixelX(l1);
            actor1.attributes[5] = Game.toPixelY(i2);
            actor1.attributes[6] = Game.toPixelX(j2);
            actor1.attributes[7] = Game.toPixelY(k2 - 12800);
            actor1.attributes[8] = Game.toPixelX(k);
            actor1.attributes[9] = Game.toPixelY(j);

            return;
        }

        if (Game.intersects(self.attackBounds, self.target.currBounds)) {
            if (self.state == 10) {
                attackTarget(self, self.target,
                        BattleActions.getItemCost(20), 13, 20);
            } else {
                attackTarget(self, self.target,
                        BattleActions.getItemCost(20), 12, 20);
            }
        }
    }

    public static boolean canAttack(final Actor self,
            final Actor player) {
        if (self.state != 3) {
            return false;
        }

        if (player == Game.player) {
            if (self.attributes[4] == 0) {
                return Game.overlaps(self, Game.player.currBounds);
            }

            if (self.attributes[4] == 2) {
                return Game.overlaps(self, Game.player.prevBounds);
            }
        } else if (player.kind == 30 || player.kind == 26
                || player.kind == 27) {
            return Game.overlaps(self, player.currBounds);
        }

        return false;
    }

    public static void changeAction(final Actor self, final int state) {
        switch (state) {
            case 1:
                self.setAnimation(self.attributes[2], -1);
                break;
            case 2:
                self.setAnimation(self.attributes[0], 1);
                self.restartAnimation();
                break;
            case 3:
                self.setAnimation(self.attributes[1], -1);
                self.restartAnimation();

                if (self.attributes[5] == 2) {
                    updateFlags(Game.actorById(self.attributes[9]));
                }

                break;
            case 4:
                self.setAnimation(self.attributes[3], 1);
                break;
            default:
                break;
        }

        self.state = state;
    }

    public static void checkCollision(final Actor self) {
        if (Game.player.state == 22
                || Game.player.state == 23) {
            return;
        }

        boolean flag = false;

        if (Game.intersects(self.prevBounds, Game.player.prevBounds)) {
            switch (self.attributes[6]) {
                case 0:
                    // attributes[5] picks the key bit; attributes[6] picks the trigger: 0 for a
                    // press, 1 for a hold, 2 for a release.
                    if (Game.isKeyPressed(
                            Game.keyFor(1 << self.attributes[5]))) {
                        flag = true;
                    }

                    break;
                case 1:
                    if (Game.isKeyHeld(
                            Game.keyFor(1 << self.attributes[5]))) {
                        flag = true;
                    }

                    break;
                case 2:
                    if (Game.isKeyReleased(
                            Game.keyFor(1 << self.attributes[5]))) {
                        flag = true;
                    }

                    break;
                default:
                    break;
            }
        }

        if (flag) {
            // A positive attributes[7] starts a timed event before the trigger removes itself;
            // with zero the trigger is only destroyed.
            if (self.attributes[7] > 0) {
                Game.eventTimer = new Timer();

                final int i = Timer.durationFor(self.attributes[7]);

                Game.eventTimer.setDuration(i);
                Game.eventTimer.start();
                Actor.stateTicks = 0;
                Game.startEvent();
            }

            self.destroy();
        }
    }

    public static int getStat(final Actor self) {
        int i = 100;

        switch (self.kind) {
            case 30:
                i = self.attributes[4];
                break;
            case 33:
                i = self.attributes[0];
                break;
            case 1:
                i = self.attributes[1];
                break;
            case 0:
                i = self.attributes[12];
                break;
            case 27:
                i = self.attributes[3];
                break;
            default:
                break;
        }

        return i;
    }

    // moves toward the point at the given speed; snaps and returns true once within one step
    static boolean moveTowards(final Actor self, final int targetX,
            final int targetY, final int speed) {
        if (self.x == targetX && self.y == targetY) {
            return true;
        }

        final int angle = Game.angle(targetX - self.x, targetY - self.y);

        // Speed is fixed point and cos/sin are scaled by 256, so the product is shifted back by 8.
        // Velocity is applied at once and then zeroed so it does not carry over into
        // applyVelocity.
        self.moveDx = speed * Game.cos(angle) >> 8;
        self.moveDy = speed * Game.sin(angle) >> 8;
        self.x += self.moveDx;
        self.y += self.moveDy;
        self.moveDx = 0;
        self.moveDy = 0;

        // Snaps once both axes are within one step in whole pixels, which stops the actor
        // overshooting and oscillating around the target.
        final int step = speed >> 8;

        if (Game.abs(self.x - targetX >> 8) <= step
                && Game.abs(self.y - targetY >> 8) <= step) {
            self.x = targetX;
            self.y = targetY;
            return true;
        }

        return false;
    }

    public static boolean isInterruptible(final Actor self) {
        if (self.isBusy()) {
            return false;
        }

        if (isSelectedTarget(self)) {
            return false;
        }

        if (self.state == 20
                || self.state == 0
                || self.state == 21
                || self.state == 10
                || self.state == 22
                || self.state == 23
                || self.state == 24
                || self.state == 25
                || self.state == 26
                || self.state == 13) {
            return false;
        } else {
            return true;
        }
    }

    public static void updateIdle(final Actor actor) {
        switch (actor.state) {
            case 0:
                actor.setAnimation(3, -1);
                actor.state = 2;
                actor.behavior = Actor
                        .behaviorFor(actor.attributes[0]);
                actor.heightOffset = -100;

                break;
            case 2:
            case 1:
                actor.moveAlongPath(actor.attributes[1],
                        Game.frameDelta);
                break;
            default:
                break;
        }
    }

    public static boolean sameTileAs(final Actor actor,
            final Actor other) {
        updateFrame(other, 1);
        updateFrame(actor, 1);
        return Game.intersects(other.prevBounds, actor.prevBounds);
    }

    static void updateFlags(final Actor self) {
        if (self.isFlagsLocked()) {
            return;
        }

        // Bits 16 and 32 are cleared on every refresh, and bits 4 and 8 are set again below by
        // kind. A locked actor keeps all of its flags.
        self.flags &= ~32;
        self.flags &= ~16;

        if (self.kind == 101 || self.kind == 25
                || self.kind == 104
                && self.attributes[2] == 11) {
            self.flags |= 4;
        }

        if (self.kind == 25) {
            self.flags |= 8;
        }

        if (self.kind == 100 && self.attributes[0] == 6) {
            self.flags |= 4;

            // Starts the shared effect timer only when it has run out, so several such actors do
            // not restart it.
            if (Actor.effectTimer <= 0) {
                Actor.effectTimer = 90000;
            }
        }
    }

    static void applyVelocity(final Actor self) {
        // In slow motion both the acceleration and the displacement are divided by slowFactor;
        // integer division drops the remainders.
        if (Game.slowMotion) {
            self.moveDx += self.accelX / Game.slowFactor;
            self.moveDy += self.accelY / Game.slowFactor;
            self.x += self.moveDx / Game.slowFactor;
            self.y += self.moveDy / Game.slowFactor;
        } else {
            self.moveDx += self.accelX;
            self.moveDy += self.accelY;
            self.x += self.moveDx;
            self.y += self.moveDy;
        }

        self.accelX = 0;
        self.accelY = 0;
    }

    public static void updateGrab(final Actor self) {
        if (Game.player.grabbed == self) {
            // Carrying ends once the step reaches the bounds' top edge; losing the grab drops the
            // carry at once.
            if (self.stepTowards(43, self.x + self.moveDx,
                    self.bounds[1])) {
                self.finishCarry();
            }
        } else {
            self.dropCarry();
        }
    }

    public static void updateMoving(final Actor self) {
        int i;
        switch (self.state) {
            case 0:
                self.behavior = Actor.behaviorFor(self.attributes[1]);
                updateFrame(self, 0);
                updateFrame(self, 1);

                if (!Game.isEmpty(self.prevBounds)) {
                    Game.triggerTileEffect(0, (self.x >> 8) / 20,
                            (self.y >> 8) / 20);
                }

                enterState(self, 1);
                break;
            case 1:
                i = self.moveAlongPath(self.attributes[2] << 8,
                        Game.frameDelta);

                // The body box is refreshed only when moveAlongPath returns 0.
                if (i == 0) {
                    updateFrame(self, 0);
                }

                if (self.touches(self.currBounds, Game.player)) {
                    enterState(self, 2);
                }

                break;
            case 2:
                // attributes[4] counts down by frame time; the actor vanishes once it goes
                // negative.
                self.attributes[4] -= Game.frameDelta;

                if (self.attributes[4] < 0) {
                    enterState(self, 3);
                }

                break;
            case 3:
                if (self.anim.isFinished()) {
                    self.destroy();
                }

                break;
            default:
                break;
        }
    }

    private static void enterState(final Actor self, final int state) {
        switch (state) {
            case 2:
                updateFrame(self, 2);
                self.setAnimation(self.attributes[0], -1);
                break;
            case 3:
                if (!Game.isEmpty(self.prevBounds)) {
                    Game.triggerTileEffect(1, (self.x >> 8) / 20,
                            (self.y >> 8) / 20);
                }

                self.setAnimation(60, 1);
                break;
            default:
                break;
        }

        self.state = state;
    }

    // angle of the given aim line, or -1 when no aim lines are available
    private static int computeAngle(final Actor self, final int line) {
        self.computeAimLines();

        if (Actor.aimLines == null) {
            return -1;
        }

        // Each aim line takes four ints (x1, y1, x2, y2), so line 1 starts at index 4. The shared
        // array is nulled after one read, so every call has to recompute it.
        final int base = line << 2;
        final int x1 = Actor.aimLines[base];
        final int y1 = Actor.aimLines[base + 1];
        final int x2 = Actor.aimLines[base + 2];
        final int y2 = Actor.aimLines[base + 3];
        final int dx = x2 - x1;
        final int dy = y2 - y1;

        Actor.aimLines = null;
        return Game.angle(dx, dy);
    }

    public static void saveHistory(final Actor self) {
        // Fills all five history slots with the current pose, so a trail drawn from it starts
        // collapsed on the actor.
        for (int i = 0; i < 5; i++) {
            Actor.positionHistory[i * 4] = self.x;
            Actor.positionHistory[i * 4 + 1] = self.y;
            Actor.positionHistory[i * 4 + 2] = self.animationId();
            Actor.positionHistory[i * 4 + 3] = self.frameIndex();
        }
    }

    public static boolean isNearPlayer(final Actor self) {
        Game.player.updateAnchor();
        Game.player.partner.updateAnchor();
        self.updateAnchor();

        final int i = Game.player.partner.anchorX;
        final int j = i - self.anchorX;

        // Near means the anchor x values are within 10 units of each other; y is ignored. This
        // needs the player to have a partner.
        if (Game.abs(j) <= 10) {
            return true;
        }

        return false;
    }

    public static void resetState(final Actor self) {
        self.path = null;

        // attributes[3] values 0 and 3 both go to state 5. Only mode 3 keeps its current
        // horizontal speed; every other mode copies the player's run speed.
        if (self.attributes[3] == 0) {
            self.state = 5;
        } else if (self.attributes[3] == 3) {
            self.state = 5;
        } else {
            self.state = 2;
        }

        if (self.attributes[3] != 3) {
            self.attributes[7] = Game.player.runSpeed;
            self.moveDx = self.attributes[7];
        }
    }

    static boolean isSelectedTarget(final Actor self) {
        int i;

        switch (self.kind) {
            case 1:
                i = self.attributes[8];
                break;
            case 22:
                i = self.attributes[0];
                break;
            case 27:
                i = self.attributes[0];
                break;
            case 30:
                i = self.attributes[0];
                break;
            default:
                i = -1;
                break;
        }

        // An actor is the selected target only while a running event timer names its id; kinds not
        // listed get -1 and never match.
        if (Game.eventTimer != null && Game.eventTimer.isRunning()
                && i == Game.eventTimer.ownerId) {
            return true;
        }

        return false;
    }

    public static void applyKnockback(final Actor self,
            final Actor attacker, final int amount, final int knockbackVelX) {
        if (self.hasShield()) {
            self.attributes[3] -= amount;
        } else {
            self.attributes[1] -= amount;
        }

        if (self.partner != null) {
            MessageBox.changeState(self, 19);
        } else {
            boolean flip = attacker.isFacingLeft();

            if (attacker.kind == 7) {
                flip = self.x < attacker.x;
            }

            if (flip) {
                self.setFacing(false);
                self.moveDx = -knockbackVelX;
            } else {
                self.setFacing(true);
                self.moveDx = knockbackVelX;
            }

            MessageBox.changeState(self, 26);
        }
    }

    static boolean isDead(final Actor self) {
        // A missing actor counts as dead; kinds other than 30, 27 and 22 are never dead by health.
        if (self == null) {
            return true;
        }

        if (self.kind == 30) {
            if (self.attributes[1] <= 0) {
                return true;
            }
        } else if (self.kind == 27) {
            if (self.attributes[1] <= 0) {
                return true;
            }
        } else if (self.kind == 22 && self.attributes[2] <= 0) {
            return true;
        }

        return false;
    }

    static void updateHitFlags(final Actor self, final int idx,
            final int x, final int y) {
        // The flag array is created on first use; index 8 caches the tile under the actor's
        // centre.
        if (self.tileFlags == null) {
            self.tileFlags = new int[17];
        }

        // Quadrant of the point within a 10-unit cell: bit 0 is the right half, bit 1 the lower
        // half, so values 2 and 3 are the lower quadrants.
        final int i = x / 5 % 2 + (y / 5 % 2 << 1);

        if (self.tileFlags[idx] == 16 && (i == 2 || i == 3)) {
            self.tileFlags[idx] = 2;
        } else if (self.tileFlags[idx] == 17
                && (i == 0 || i == 1)) {
            self.tileFlags[idx] = 2;
        }
    }

    static int getTileType(final Actor self) {
        if (self.tileFlags == null) {
            self.tileFlags = new int[17];
        }

        final int i = (self.x >> 8) / 20;
        final int j = (self.y >> 8) / 20;

        self.tileFlags[8] = Game.tileAt(i, j);
        return self.tileFlags[8];
    }

    static void markRemoved(final Actor self) {
        self.flags |= 32;

        if (self.kind == 100 && self.attributes[0] == 6) {
            // -5 is ~4, which clears bit 4. This undoes the flag that updateFlags sets for this
            // kind and attribute.
            self.flags &= -5;
        }

        // Dropping focus from a removed actor returns the camera to its default, so it never
        // follows a dead reference.
        if (Game.focusedActor != null && Game.focusedActor == self) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.selectedActor == self) {
            Game.selectedActor = null;
        }
    }

    static void clearReferences(final Actor self) {
        if (Game.focusedActor != null && Game.focusedActor == self) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        self.anim = null;
        self.overlayAnim = null;
        self.spriteRef = null;
    }
}
