/**
 * Actor state logic. All methods take the Actor as their first parameter.
 */
public final class ActorLogic {

    public static void changeState(final Actor self, final int state) {
        switch (state) {
            case 1:
                if (self.isOneTag()) {
                    self.setAction(35, -1);
                    break;
                }

                self.setAction(0, -1);
                break;
            case 2:
            case 3:
                if (self.isOneTag()) {
                    self.setAction(36, -1);
                    break;
                }

                self.setAction(2, -1);
                break;
            case 4:
                if (self.behaviour == null) {
                    self.behaviour = new Animation(
                            Game.sprites[10], self.anchorX,
                            self.anchorY);
                    self.behaviour.setAction(5, -1);
                }

                self.params[12] = 0;
                self.setAction(4, -1);
                Game.playSound(10);
                break;
            case 5:
                self.setAction(9, 1);
                break;
            case 6:
                self.setAction(10, 1);
                break;
            case 7:
                self.setAction(11, 1);
                break;
            case 9:
                self.setAction(6, 1);
                Game.playSound(11);
                break;
            case 10:
                self.setAction(7, 1);
                break;
            case 11:
                self.setAction(8, 1);
                Game.playSound(11);
                break;
            case 12:
                self.setAction(15, 1);
                break;
            case 13:
                self.setAction(16, 1);
                break;
            case 14:
                self.setAction(17, 1);
                break;
            case 15:
                self.setAction(15, 1);
                break;
            case 16:
                self.setAction(16, 1);
                break;
            case 17:
                self.setAction(17, 1);
                break;
            case 18:
                // jump to the target's position and restart the history
                self.setPosition(self.chaseTarget.x, self.chaseTarget.y);
                self.behaviour = null;
                saveHistory(self);
                self.finishWarp();
                break;
            default:
                break;
        }

        // A new state lets the next hit on the boss count again.
        Actor.dirty = false;
        // previousState is taken from the old state before the new one is stored, so any
        // setAction side effects above still see the old state.
        self.previousState = self.state;
        self.state = state;
    }

    /**
     * Only states 4 and 13 do anything here. In state 4 the frame's third box (pathBounds) is
     * refreshed, and if it touches the chase target's body box the target takes 25 of hit type 13
     * with timer 20. In state 13 the actor fires up to two type 30 projectiles, one for each of
     * boxes 2 and 3 that the current frame fills.
     */
    public static void updateAiming(final Actor self) {
        if (self.state == 4) {
            updateBox(self, 2);

            if (!Game.isEmpty(self.pathBounds)
                    && Game.intersects(self.pathBounds,
                            self.chaseTarget.currBounds)) {
                attackTarget(self, self.chaseTarget, 25, 13, 20);
            }
        } else if (self.state == 13) {
            updateBox(self, 2);
            updateBox(self, 3);

            if (!Game.isEmpty(self.pathBounds)) {
                // computeAngle returns -1 when no aim line is available, and that -1 is still
                // used: it is passed on as is, or becomes 129 for a left-facing actor.
                int angle = computeAngle(self, 0);

                if (self.isFacingLeft()) {
                    // Reflects the angle about 64, e.g. 32 becomes 96 and 0 becomes 128.
                    angle = 128 - angle;
                }

                // The shot starts at the top-left corner of the box. The attacker's position and
                // depth are passed as well.
                Game.spawnProjectile(30, angle, self.pathBounds[0],
                        self.pathBounds[1], self.depth,
                        self.x, self.y, false, 0);
            }

            // The second box is static and shared by all actors, so it must be filled by
            // updateBox(self, 3) just before it is read here.
            if (!Game.isEmpty(Actor.tmpBounds)) {
                // computeAngle sets targetVec to null after each read, so this second call gets a
                // real angle only if its own updateAnim call fills targetVec again; otherwise it
                // yields -1.
                int angle = computeAngle(self, 1);

                if (self.isFacingLeft()) {
                    angle = 128 - angle;
                }

                Game.spawnProjectile(30, angle,
                        Actor.tmpBounds[0],
                        Actor.tmpBounds[1],
                        self.depth, self.x, self.y, false, 0);
            }
        }
    }

    /**
     * Refreshes box 1 (prevBounds) and then passes the actor's tile cell to updateHitBoxes.
     * Positions are in 1/256 pixel, and a cell is 20 pixels, e.g. x = 12800 is 50 px, which is
     * cell 2.
     */
    public static void updateCells(final Actor self, final boolean facingRight) {
        updateBox(self, 1);
        self.updateHitBoxes((self.x >> 8) / 20, (self.y >> 8) / 20, 0, 0);
    }

    /**
     * Three kinds of target are handled. The player takes the hit through takeHit, a kind 30 actor
     * loses health and may flinch or be knocked down, and a kind 22 boss loses params[2]. The kind
     * 22 block is a separate if, so it runs after the first chain. The timer argument matters only
     * when it equals 12.
     */
    static void attackTarget(final Actor self, final Actor target,
            final int amount, final int type, final int timer) {
        if (target == Game.player) {
            Game.player.takeHit(self, amount, type);
        } else if (target.kind == 30) {
            // Any hit makes a kind 30 target follow the player, even a type 2 hit, which does no
            // damage.
            target.follow(Game.player);

            if (timer == 12) {
                // Timer 12 takes 9999 off the target through applyKnockback and pushes it at 3584
                // units a tick, which is 14 px.
                applyKnockback(target, self, 9999, 3584);
            } else {
                int hurts = 1;

                if (type == 2) {
                    hurts = 0;
                }

                if (hurts != 0) {
                    // With a speed boost the damage comes off params[3] and params[35] is set to
                    // 1. Otherwise it comes off params[1], the value isDead checks for kind 30.
                    if (target.hasSpeedBoost()) {
                        target.params[3] -= amount;
                        target.params[35] = 1;
                    } else {
                        target.params[1] -= amount;
                    }

                    if (target.canFlinch()
                            && target.params[1] > 0
                            && !target.hasSpeedBoost()) {
                        // count hits that land within a few ticks of each other
                        if (Game.frameCounter - target.params[23] <= 8) {
                            // Hits at frames 100 and 106 differ by 6, which is within 8, so
                            // params[22] becomes 1. A hit at frame 120 after that resets it to 0.
                            target.params[22]++;
                        } else {
                            target.params[22] = 0;
                        }

                        target.params[23] = Game.frameCounter;

                        // && binds tighter than ||: actors with an attached actor always flinch, and
                        // others flinch only when the hit type is not 13 and they are not
                        // lightweight; everything else is knocked down.
                        if (target.attached != null || type != 13
                                && !target.isLightweight()) {
                            MessageBox.setState(target, 19);

                            if (target.attached == null) {
                                // Pushes the target against its facing at 3 px a tick: a
                                // left-facing target gets +768.
                                target.moveDx =
                                        target.isFacingLeft() ? 768 : -768;
                            }
                        } else {
                            MessageBox.setState(target, 22);
                            target.knockDown();
                        }
                    }
                }
            }
        }

        if (target.kind == 22) {
            // Actor.dirty is static, so it is shared by every actor. Once a hit leaves the boss
            // alive, further hits do no damage until the next changeState clears the flag. A
            // killing blow leaves the flag false.
            if (!Actor.dirty) {
                target.params[2] -= amount;
                Game.playSound(9);

                if (target.params[2] > 0) {
                    Actor.dirty = true;
                }

                if (Game.bossPhasesEnabled()) {
                    if (target.isTwoTag()) {
                        // 0 / 100 evaluates to 0, so a two-tag boss warps once its health is zero
                        // or below. The return then skips the one-tag check.
                        if (target.params[2] <= 0 / 100) {
                            changeState(target, 18);
                            return;
                        }
                    }

                    // Alt-form bosses warp once health falls to 20% of params[3] or less, e.g.
                    // 1000 max gives a threshold of 200.
                    if (target.isOneTag() && target.params[2]
                            <= target.params[3] * 20 / 100) {
                        changeState(target, 18);
                    }
                }
            }
        }
    }

    /**
     * Tests the cell at the given tile. Type 1 accepts cells 2 and 3, and type 0 accepts only cell
     * 2. Any other type returns false. A type 1 success also moves the actor into that tile and
     * writes state 2 directly, without changeState, so no action is set and previousState keeps
     * its old value.
     */
    static boolean tryAction(final Actor self, final int type,
            final int targetTileX, final int targetTileY) {
        switch (type) {
            case 1:
                // && binds tighter than ||: tile 2 always succeeds, and tile 3 succeeds only while
                // velY is under 7680.
                if (Game.getCell(targetTileX, targetTileY) == 2
                        || Game.getCell(targetTileX, targetTileY) == 3
                        && self.velY < 7680) {
                    // params[13] keeps the code of the cell that was accepted, 2 or 3.
                    self.params[13] =
                            Game.getCell(targetTileX, targetTileY);
                    self.state = 2;

                    if (self.params[3] == 0) {
                        // The addition happens before the shift, so the whole pixel value is
                        // converted. For example, row 3 with a random 7 gives 67 px, which is
                        // 17152. params[12] is then added as an offset already in 1/256 units.
                        self.y = targetTileY * 20
                                + Game.randomRange(0, 20) << 8;
                        self.y += self.params[12];
                    } else {
                        // params[3] is nonzero and params[4] is zero: only x is randomized within
                        // the tile, and y stays as it was.
                        if (self.params[4] == 0) {
                            self.x = targetTileX * 20
                                    + Game.randomRange(0, 20) << 8;
                        } else {
                            if (self.params[3] != 0
                                    && self.params[4] != 0) {
                                // Places the actor on a line: a random x within the tile, then y
                                // is offset from params[6] by dx * params[4] /
                                // params[3]. The outer branch already made params[3]
                                // nonzero, so the division cannot hit zero.
                                final int px = targetTileX * 20
                                        + Game.randomRange(0, 20);
                                // Worked example: params[5] = 25600 (100 px) and px = 130 give dx
                                // = 30. With params[4] = 1 and params[3] = 2, dy is 15 (integer
                                // division truncates), so y becomes params[6] + 3840.
                                final int dx = px
                                        - (self.params[5] >> 8);
                                final int dy = dx
                                        * self.params[4]
                                        / self.params[3];
                                self.x = px << 8;
                                self.y =
                                        self.params[6] + (dy << 8);
                            }
                        }
                    }

                    return true;
                }

                break;
            case 0:
                if (Game.getCell(targetTileX, targetTileY) == 2) {
                    if (self.kind == 2) {
                        self.params[13] = 2;
                    }

                    return true;
                }

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Fills one of the actor's boxes in 1/256 pixel units. type picks the box: 0 currBounds, 1
     * prevBounds, 2 pathBounds, 3 the shared Actor.tmpBounds, 4 bounds. On the params path below,
     * the box written depends on kind, and type is read only by kind 38.
     */
    static void updateBox(final Actor self, final int type) {
        // Actors with no sprite sheet, and kinds 9 and 32 whatever their sheet, build their boxes
        // from params instead of from animation frames.
        if (self.anim == null || self.anim.getImage() == null
                || self.kind == 9 || self.kind == 32) {
            // bounds is allocated on first use. prevBounds is written without allocation by kinds
            // 32, 109 and 38, so those actors must already have it.
            if (self.bounds == null) {
                self.bounds = new int[4];
            }

            switch (self.kind) {
                // Width comes from params[0] and height from params[1], in pixels, e.g. params[0]
                // = 40 puts the right edge at x + 10240.
                case 104:
                case 105:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.params[0] << 8);
                    self.bounds[3] =
                            self.y + (self.params[1] << 8);
                    break;
                case 100:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.params[1] << 8);
                    self.bounds[3] =
                            self.y + (self.params[2] << 8);

                    if (self.isSpecialType()) {
                        // The special type makes currBounds the same array as bounds, so later
                        // writes to either one change both.
                        self.currBounds = self.bounds;
                    }

                    break;
                case 103:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.params[2] << 8);
                    self.bounds[3] =
                            self.y + (self.params[3] << 8);
                    break;
                // This case reads the sprite image, so a kind 32 actor needs an anim with an image
                // even though it always takes this path.
                case 32:
                    self.prevBounds[0] =
                            self.x + (self.params[1] << 8);
                    self.prevBounds[1] =
                            self.y + (self.params[2] << 8);
                    self.prevBounds[2] =
                            self.prevBounds[0]
                            + (self.params[3] << 8);
                    self.prevBounds[3] =
                            self.prevBounds[1]
                            + (self.params[4] << 8);

                    final int i = self.anim.getImage().getFrameIndex(
                            self.currentAction(), self.frame());

                    self.anim.getImage().getFrameRect(self.bounds, i, 0, 0,
                            self.flags & 1);
                    // The frame rect is in whole pixels relative to the actor. The actor's pixel
                    // position is added, and the result is shifted back to 1/256 units, which
                    // drops x's fraction, e.g. x = 12900 counts as 50 px.
                    self.bounds[0] += self.x >> 8;
                    self.bounds[1] += self.y >> 8;
                    self.bounds[2] += self.x >> 8;
                    self.bounds[3] += self.y >> 8;
                    self.bounds[0] = self.bounds[0] << 8;
                    self.bounds[1] = self.bounds[1] << 8;
                    self.bounds[2] = self.bounds[2] << 8;
                    self.bounds[3] = self.bounds[3] << 8;
                    // The result is the union of the params box and the frame rect: the smaller
                    // left and top edges, and the larger right and bottom edges.
                    self.bounds[0] =
                            Game.min(self.prevBounds[0], self.bounds[0]);
                    self.bounds[1] =
                            Game.min(self.prevBounds[1], self.bounds[1]);
                    self.bounds[2] =
                            Game.max(self.prevBounds[2], self.bounds[2]);
                    self.bounds[3] =
                            Game.max(self.prevBounds[3], self.bounds[3]);
                    break;
                // Kind 109 sets two boxes and does not clear them first. bounds is the box at x, y
                // with size params[0..1]. prevBounds sits at the offset params[2..3] with size
                // params[4..5].
                case 109:
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.params[0] << 8);
                    self.bounds[3] =
                            self.y + (self.params[1] << 8);
                    self.prevBounds[0] =
                            self.x + (self.params[2] << 8);
                    self.prevBounds[1] =
                            self.y + (self.params[3] << 8);
                    // Precedence makes this (params[2] + params[4]) << 8, so the far edge
                    // is offset plus width, converted once.
                    self.prevBounds[2] =
                            self.x + (self.params[2]
                            + self.params[4] << 8);
                    self.prevBounds[3] =
                            self.y + (self.params[3]
                            + self.params[5] << 8);
                    break;
                case 107:
                    Game.clearBox(self.bounds);
                    self.bounds[0] = self.x;
                    self.bounds[1] = self.y;
                    self.bounds[2] =
                            self.x + (self.params[1] << 8);
                    self.bounds[3] =
                            self.y + (self.params[2] << 8);
                    break;
                case 38:
                    if (type == 1) {
                        // Type 1 builds the feet box from offset params[5..6] and size
                        // params[7..8].
                        self.prevBounds[0] =
                                self.x + (self.params[5] << 8);
                        self.prevBounds[1] =
                                self.y + (self.params[6] << 8);
                        self.prevBounds[2] =
                                self.x + (self.params[5]
                                + self.params[7] << 8);
                        self.prevBounds[3] =
                                self.y + (self.params[6]
                                + self.params[8] << 8);
                    } else {
                        if (type == 4 && self.anim != null && self.anim.getImage() != null) {
                            final int j = self.anim.getImage().getFrameIndex(
                                    self.currentAction(), self.frame());

                            self.anim.getImage().getFrameRect(self.bounds, j,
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
                    // An offset box: it starts at params[8..9] from the position, and its size is
                    // params[1..2].
                    self.bounds[0] =
                            self.x + (self.params[8] << 8);
                    self.bounds[1] =
                            self.y + (self.params[9] << 8);
                    self.bounds[2] = self.bounds[0]
                            + (self.params[1] << 8);
                    self.bounds[3] = self.bounds[1]
                            + (self.params[2] << 8);
                    break;
                case 2:
                    // Only mode 8 sets a box: a square 20 px wide centred on x, y, because 2560 is
                    // 10 px. Other kind 2 modes leave bounds as it was.
                    if (self.params[0] == 8) {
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
            // Frame path. updateVelocity runs first, and then the chosen box is cleared, with
            // boxes 2, 3 and 4 allocated on first use. A frame that lacks the box therefore leaves
            // it empty, which the isEmpty checks elsewhere rely on. An unknown type returns before
            // anything is cleared.
            self.updateVelocity();

            final int animId = self.currentAction();
            final int frame = self.frame();
            final int frameCount = self.frameCount();

            switch (type) {
                case 0:
                    Game.clearBox(self.currBounds);
                    break;
                case 1:
                    Game.clearBox(self.prevBounds);
                    break;
                case 2:
                    if (self.pathBounds == null) {
                        self.pathBounds = new int[4];
                    }

                    Game.clearBox(self.pathBounds);
                    break;
                case 3:
                    if (Actor.tmpBounds == null) {
                        Actor.tmpBounds = new int[4];
                    }

                    Game.clearBox(Actor.tmpBounds);
                    break;
                case 4:
                    if (self.bounds == null) {
                        self.bounds = new int[4];
                    }

                    Game.clearBox(self.bounds);
                    break;
                default:
                    return;
            }

            // If the action is negative or the frame is outside 0 to frameCount - 1, the box stays
            // cleared.
            if (animId >= 0 && frame >= 0 && frame <= frameCount - 1) {
                final int frameId =
                        self.anim.getImage().getFrameIndex(animId, frame);

                switch (type) {
                    case 0:
                        // Box n exists only when the frame has more than n boxes.
                        if (self.anim.getImage().boxCount(frameId) > 0) {
                            // fillBounds gets the low three flag bits, while getFrameRect below
                            // gets only bit 0.
                            self.fillBounds(animId, frame, 0,
                                    self.currBounds, self.flags & 7);
                        }

                        break;
                    case 1:
                        if (self.anim.getImage().boxCount(frameId) > 1) {
                            self.fillBounds(animId, frame, 1,
                                    self.prevBounds, self.flags & 7);
                        }

                        break;
                    case 2:
                        if (self.anim.getImage().boxCount(frameId) > 2) {
                            self.fillBounds(animId, frame, 2,
                                    self.pathBounds, self.flags & 7);
                        }

                        break;
                    case 3:
                        if (self.anim.getImage().boxCount(frameId) > 3) {
                            self.fillBounds(animId, frame, 3,
                                    Actor.tmpBounds,
                                    self.flags & 7);
                        }

                        break;
                    case 4:
                        self.anim.getImage().getFrameRect(self.bounds, frameId,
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

    /**
     * Refreshes box 2 and stops if the frame has no such box. In mode 2 (params[10]) it spawns a
     * kind 2 actor of type 21 carrying a three-point arc. Otherwise it deals a blow when the box
     * touches the chase target's body box.
     */
    public static void updateTargeting(final Actor self) {
        updateBox(self, 2);

        if (Game.isEmpty(self.pathBounds)) {
            return;
        }

        if (self.params[10] == 2) {
            final int targetX = self.chaseTarget.x;
            // The target point is the target's position shifted by its heightOffset converted with
            // toFixed.
            final int targetY = self.chaseTarget.y
                    + Game.toFixed(self.chaseTarget.heightOffset);
            final Actor effect = Game.spawnActor(self.x, self.y, 2, 21);

            effect.depth = self.depth;

            final int fromX = self.pathBounds[0];
            final int fromY = self.pathBounds[1];
            // The addition comes before the shift, so this is the midpoint: fromX 25600 and
            // targetX 51200 give 38400.
            final int peakX = fromX + targetX >> 1;
            final int peakY = fromY <= targetY ? fromY : targetY;

            // This depth overwrites the one copied from the attacker a few lines above.
            if (self.y > Game.player.y) {
                effect.depth = 19;
            } else {
                effect.depth = 21;
            }

            // params[4] to params[9] hold the arc's start, control and end points in pixels. The
            // control point is 50 px (12800) above the smaller of the two y values.
            effect.params[2] = 0;
            effect.params[4] = Game.toPixel(fromX);
            effect.params[5] = Game.toPixel(fromY);
            effect.params[6] = Game.toPixel(peakX);
            effect.params[7] = Game.toPixel(peakY - 12800);
            effect.params[8] = Game.toPixel(targetX);
            effect.params[9] = Game.toPixel(targetY);

            return;
        }

        if (Game.intersects(self.pathBounds, self.chaseTarget.currBounds)) {
            // State 10 deals hit type 13 and any other state deals type 12, both with damage from
            // table entry 20.
            if (self.state == 10) {
                attackTarget(self, self.chaseTarget,
                        BattleActions.getDamage(20), 13, 20);
            } else {
                attackTarget(self, self.chaseTarget,
                        BattleActions.getDamage(20), 12, 20);
            }
        }
    }

    /**
     * Only state 3 can attack. Against the player, params[4] picks which box must overlap: 0
     * checks currBounds, 2 checks prevBounds, and any other value returns false. Kinds 30, 26 and
     * 27 are checked against their currBounds. Every other target returns false.
     */
    public static boolean canAttack(final Actor self,
            final Actor target) {
        if (self.state != 3) {
            return false;
        }

        if (target == Game.player) {
            if (self.params[4] == 0) {
                return Game.overlapsActor(self, Game.player.currBounds);
            }

            if (self.params[4] == 2) {
                return Game.overlapsActor(self, Game.player.prevBounds);
            }
        } else if (target.kind == 30 || target.kind == 26
                || target.kind == 27) {
            return Game.overlapsActor(self, target.currBounds);
        }

        return false;
    }

    /**
     * The actions come from params: state 1 uses params[2], state 2 params[0], state 3 params[1]
     * and state 4 params[3]. States 2 and 3 also restart the animation. The state is stored even
     * for numbers with no case.
     */
    public static void changeAction(final Actor self, final int state) {
        switch (state) {
            case 1:
                self.setAction(self.params[2], -1);
                break;
            case 2:
                self.setAction(self.params[0], 1);
                self.restartAnimation();
                break;
            case 3:
                self.setAction(self.params[1], -1);
                self.restartAnimation();

                if (self.params[5] == 2) {
                    // getActorById's result is passed straight to updateFlags, which reads its
                    // fields, so params[9] must name an actor that exists.
                    updateFlags(Game.getActorById(self.params[9]));
                }

                break;
            case 4:
                self.setAction(self.params[3], 1);
                break;
            default:
                break;
        }

        self.state = state;
    }

    /**
     * Fires while the player stands in this trigger: the two feet boxes (prevBounds) must overlap
     * on a tick when the chosen key event happens. The boxes are used as they are, so they must
     * have been refreshed earlier in the tick. Player states 22 and 23 never fire a trigger.
     */
    public static void checkCollision(final Actor self) {
        if (Game.player.state == 22
                || Game.player.state == 23) {
            return;
        }

        boolean triggered = false;

        if (Game.intersects(self.prevBounds, Game.player.prevBounds)) {
            switch (self.params[6]) {
                case 0:
                    // params[5] picks the key bit; params[6] picks the trigger: 0 for a
                    // press, 1 for a hold, 2 for a release.
                    if (Game.isKeyPressed(
                            Game.keyFor(1 << self.params[5]))) {
                        triggered = true;
                    }

                    break;
                case 1:
                    if (Game.isKeyHeld(
                            Game.keyFor(1 << self.params[5]))) {
                        triggered = true;
                    }

                    break;
                case 2:
                    if (Game.isKeyReleased(
                            Game.keyFor(1 << self.params[5]))) {
                        triggered = true;
                    }

                    break;
                default:
                    break;
            }
        }

        if (triggered) {
            // A positive params[7] starts a timed event before the trigger removes itself;
            // with zero the trigger is only destroyed.
            if (self.params[7] > 0) {
                // A new Timer replaces any event timer already in Game.eventTimer. params[7] is
                // converted with Timer.toFrames, and pendingCount is reset before startEvent runs.
                Game.eventTimer = new Timer();

                Game.eventTimer.setDuration(Timer.toFrames(self.params[7]));
                Game.eventTimer.start();
                Actor.pendingCount = 0;
                Game.startEvent();
            }

            // The trigger is removed whether or not an event started, so it fires only once.
            self.remove();
        }
    }

    /**
     * Kinds 30, 33, 1, 0 and 27 read their scale from a kind-specific param, and every other kind
     * gets 100. The value is returned as it is, so a zero param gives zero.
     */
    public static int getScale(final Actor self) {
        int scale = 100;

        switch (self.kind) {
            case 30:
                scale = self.params[4];
                break;
            case 33:
                scale = self.params[0];
                break;
            case 1:
                scale = self.params[1];
                break;
            case 0:
                scale = self.params[12];
                break;
            case 27:
                scale = self.params[3];
                break;
            default:
                break;
        }

        return scale;
    }

    // moves toward the point at the given speed; snaps and returns true once within one step
    static boolean moveTowards(final Actor self, final int targetX,
            final int targetY, final int speed) {
        if (self.x == targetX && self.y == targetY) {
            return true;
        }

        // moveDx and moveDy serve only as scratch for this step and are zeroed afterwards, so no
        // velocity is left behind.
        final int angle = Game.angle(targetX - self.x, targetY - self.y);

        self.moveDx = speed * Game.cos(angle) >> 8;
        self.moveDy = speed * Game.sin(angle) >> 8;
        self.x += self.moveDx;
        self.y += self.moveDy;
        self.moveDx = 0;
        self.moveDy = 0;

        // step is the speed in whole pixels, e.g. 1024 gives 4, so the actor snaps once both axes
        // are within 4 px.
        final int step = speed >> 8;

        // The subtraction happens before the shift. An arithmetic shift of a small negative gap
        // gives -1, so a gap under one pixel in either direction still counts as 1 px.
        if (Game.abs(self.x - targetX >> 8) <= step
                && Game.abs(self.y - targetY >> 8) <= step) {
            self.x = targetX;
            self.y = targetY;
            return true;
        }

        return false;
    }

    /**
     * Returns false in a special state, while the actor is the running event's script target, or
     * in states 0, 10, 13 and 20 to 26. Every other state returns true.
     */
    public static boolean isInterruptible(final Actor self) {
        if (self.isInSpecialState()) {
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

    /**
     * State 0 runs once: it sets action 3, takes its path from curve params[0], sets heightOffset
     * to -100 and goes to state 2. In states 1 and 2 the actor moves along the path at params[1],
     * which is passed as is, while updateMoving shifts its speed.
     */
    public static void updateIdle(final Actor actor) {
        switch (actor.state) {
            case 0:
                actor.setAction(3, -1);
                actor.state = 2;
                actor.path = Actor
                        .findCurveById(actor.params[0]);
                actor.heightOffset = -100;

                break;
            case 2:
            case 1:
                actor.moveAlong(actor.params[1],
                        Game.frameTime);
                break;
            default:
                break;
        }
    }

    /**
     * Both feet boxes are refreshed first, so this call also rewrites prevBounds of both actors.
     */
    public static boolean feetOverlap(final Actor actor,
            final Actor other) {
        updateBox(other, 1);
        updateBox(actor, 1);
        return Game.intersects(other.prevBounds, actor.prevBounds);
    }

    /**
     * Unless the flags are locked, clears bits 16 and 32 (markRemoved sets bit 32) and then sets
     * bits by kind. && binds tighter than ||, so the params[2] == 11 test applies only to kind
     * 104. Bits 4 and 8 are only ever set here, never cleared.
     */
    public static void updateFlags(final Actor self) {
        if (self.isFlagsLocked()) {
            return;
        }

        self.flags &= ~32;
        self.flags &= ~16;

        if (self.kind == 101 || self.kind == 25
                || self.kind == 104
                && self.params[2] == 11) {
            self.flags |= 4;
        }

        if (self.kind == 25) {
            self.flags |= 8;
        }

        if (self.kind == 100 && self.params[0] == 6) {
            self.flags |= 4;

            // sharedCountdown is static, and it restarts at 90000 only when it is at or below
            // zero, so a second actor of this mode does not restart a countdown that is still
            // running.
            if (Actor.sharedCountdown <= 0) {
                Actor.sharedCountdown = 90000;
            }
        }
    }

    /**
     * Adds the accumulated force to the velocity and then the velocity to the position. In slow
     * motion both are divided: with slowFactor 2, accumX 512 and moveDx 0, moveDx becomes 256 and
     * x moves 128. The accumulators are zeroed, so forces must be added again every tick.
     */
    static void applyVelocity(final Actor self) {
        if (Game.slowMotion) {
            self.moveDx += self.accumX / Game.slowFactor;
            self.moveDy += self.accumY / Game.slowFactor;
            self.x += self.moveDx / Game.slowFactor;
            self.y += self.moveDy / Game.slowFactor;
        } else {
            self.moveDx += self.accumX;
            self.moveDy += self.accumY;
            self.x += self.moveDx;
            self.y += self.moveDy;
        }

        self.accumX = 0;
        self.accumY = 0;
    }

    /**
     * While the player holds this actor, it tries link 43 at its next x (x + moveDx) and the top
     * edge of bounds, so bounds must already be filled. Otherwise it hides the linked actor.
     */
    public static void updateGrab(final Actor self) {
        if (Game.player.grabbed == self) {
            if (self.tryLink(43, self.x + self.moveDx,
                    self.bounds[1])) {
                self.showLinked();
            }
        } else {
            self.hideLinked();
        }
    }

    /**
     * State machine. State 0 sets up the path and goes to 1. State 1 follows curve params[1] and
     * goes to 2 when the player matches its body box. State 2 goes to 3 when the params[4] timer
     * runs out. State 3 removes the actor when its animation ends. Tile effect 0 plays on setup
     * and tile effect 1 on state 3, each only when the feet box is not empty.
     */
    public static void updateMoving(final Actor self) {
        int status;
        switch (self.state) {
            case 0:
                self.path = Actor.findCurveById(self.params[1]);
                updateBox(self, 0);
                updateBox(self, 1);

                if (!Game.isEmpty(self.prevBounds)) {
                    Game.triggerTileEffect(0, (self.x >> 8) / 20,
                            (self.y >> 8) / 20);
                }

                enterState(self, 1);
                break;
            case 1:
                // params[2] is a speed in pixels, converted to 1/256 units.
                status = self.moveAlong(self.params[2] << 8,
                        Game.frameTime);

                // The body box is refreshed only when moveAlong returns 0.
                if (status == 0) {
                    updateBox(self, 0);
                }

                if (self.matchesBounds(self.currBounds, Game.player)) {
                    enterState(self, 2);
                }

                break;
            case 2:
                // params[4] counts down by frame time; the actor vanishes once it goes
                // negative.
                self.params[4] -= Game.frameTime;

                if (self.params[4] < 0) {
                    enterState(self, 3);
                }

                break;
            case 3:
                // anim must still exist here, so clearReferences must not run before the actor
                // reaches this point.
                if (self.anim.isFinished()) {
                    self.remove();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Runs the side effects and then stores the state. Unlike changeState, it does not record
     * previousState or clear Actor.dirty.
     */
    private static void enterState(final Actor self, final int state) {
        switch (state) {
            case 2:
                updateBox(self, 2);
                self.setAction(self.params[0], -1);
                break;
            case 3:
                if (!Game.isEmpty(self.prevBounds)) {
                    Game.triggerTileEffect(1, (self.x >> 8) / 20,
                            (self.y >> 8) / 20);
                }

                self.setAction(60, 1);
                break;
            default:
                break;
        }

        self.state = state;
    }

    // angle of the given aim line, or -1 when no aim lines are available
    private static int computeAngle(final Actor self, final int line) {
        self.updateAnim();

        if (Actor.targetVec == null) {
            return -1;
        }

        final int base = line << 2;
        final int x1 = Actor.targetVec[base];
        final int y1 = Actor.targetVec[base + 1];
        final int x2 = Actor.targetVec[base + 2];
        final int y2 = Actor.targetVec[base + 3];
        final int dx = x2 - x1;
        final int dy = y2 - y1;

        Actor.targetVec = null;
        return Game.angle(dx, dy);
    }

    /**
     * Writes the same x, y, action and frame into all five four-int entries (20 ints), so the
     * history holds no older positions.
     */
    public static void saveHistory(final Actor self) {
        for (int i = 0; i < 5; i++) {
            Actor.positionHistory[i * 4] = self.x;
            Actor.positionHistory[i * 4 + 1] = self.y;
            Actor.positionHistory[i * 4 + 2] = self.currentAction();
            Actor.positionHistory[i * 4 + 3] = self.frame();
        }
    }

    /**
     * All three anchors are synced before they are read, so the comparison uses this tick's
     * values. For example, anchor x values of 105 and 98 differ by 7, which counts as near.
     */
    public static boolean isNearAttached(final Actor self) {
        Game.player.syncAnchor();
        Game.player.attached.syncAnchor();
        self.syncAnchor();

        final int attackerX = Game.player.attached.anchorX;
        final int dx = attackerX - self.anchorX;

        // Near means the anchor x values are within 10 units of each other; y is ignored. This
        // needs the player to have an attached actor.
        if (Game.abs(dx) <= 10) {
            return true;
        }

        return false;
    }

    /**
     * Clears the path and writes the state directly, without changeState. For example, params[3] =
     * 1 gives state 2 and a moveDx equal to the player's runSpeed, which updateHero sets each tick
     * from the hero's moveDx.
     */
    public static void detach(final Actor self) {
        self.path = null;

        // params[3] values 0 and 3 both go to state 5. Only mode 3 keeps its current
        // horizontal speed; every other mode copies the player's run speed.
        if (self.params[3] == 0) {
            self.state = 5;
        } else if (self.params[3] == 3) {
            self.state = 5;
        } else {
            self.state = 2;
        }

        if (self.params[3] != 3) {
            self.params[7] = Game.player.runSpeed;
            self.moveDx = self.params[7];
        }
    }

    /**
     * The script id comes from a kind-specific param, and other kinds get -1. It matches only
     * while the event timer exists and is running, and only when its scriptId equals the id.
     */
    static boolean isSelectedTarget(final Actor self) {
        int id;

        switch (self.kind) {
            case 1:
                id = self.params[8];
                break;
            case 22:
                id = self.params[0];
                break;
            case 27:
                id = self.params[0];
                break;
            case 30:
                id = self.params[0];
                break;
            default:
                id = -1;
                break;
        }

        if (Game.eventTimer != null && Game.eventTimer.isRunning()
                && id == Game.eventTimer.scriptId) {
            return true;
        }

        return false;
    }

    /**
     * Deducts the amount the same way attackTarget does. An actor with an attached actor goes to
     * state 19. Any other actor turns to face the attacker and is pushed the way the attacker
     * faces, e.g. a left-facing attacker with 3584 sets moveDx to -3584. A kind 7 attacker pushes
     * by position instead, so a victim to its left goes left.
     */
    public static void applyKnockback(final Actor self,
            final Actor attacker, final int amount, final int knockbackVelX) {
        if (self.hasSpeedBoost()) {
            self.params[3] -= amount;
        } else {
            self.params[1] -= amount;
        }

        if (self.attached != null) {
            MessageBox.setState(self, 19);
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

            MessageBox.setState(self, 26);
        }
    }

    /**
     * A null actor counts as dead. Kinds 30 and 27 are dead when params[1] <= 0, and kind 22 when
     * params[2] <= 0. Every other kind never counts as dead.
     */
    static boolean isDead(final Actor self) {
        if (self == null) {
            return true;
        }

        if (self.kind == 30) {
            if (self.params[1] <= 0) {
                return true;
            }
        } else if (self.kind == 27) {
            if (self.params[1] <= 0) {
                return true;
            }
        } else if (self.kind == 22 && self.params[2] <= 0) {
            return true;
        }

        return false;
    }

    static void updateHitFlags(final Actor self, final int idx,
            final int x, final int y) {
        if (self.cells == null) {
            self.cells = new int[17];
        }

        // x / 5 % 2 alternates every 5 units, and y adds 2 on odd bands. For example, x = 7 and y
        // = 12 give 1 + 0 = quadrant 1. A negative coordinate gives a negative remainder, so none
        // of the changes below apply to it.
        final int quadrant = x / 5 % 2 + (y / 5 % 2 << 1);

        // idx must be below 17. Cell code 16 becomes 2 in quadrants 2 and 3, and code 17 becomes 2
        // in quadrants 0 and 1.
        if (self.cells[idx] == 16 && (quadrant == 2 || quadrant == 3)) {
            self.cells[idx] = 2;
        } else if (self.cells[idx] == 17
                && (quadrant == 0 || quadrant == 1)) {
            self.cells[idx] = 2;
        }
    }

    static int getTileType(final Actor self) {
        if (self.cells == null) {
            self.cells = new int[17];
        }

        final int col = (self.x >> 8) / 20;
        final int row = (self.y >> 8) / 20;

        // The cell under the actor's position is cached in cells[8] and also returned.
        self.cells[8] = Game.getCell(col, row);
        return self.cells[8];
    }

    public static void markRemoved(final Actor self) {
        self.flags |= 32;

        if (self.kind == 100 && self.params[0] == 6) {
            // -5 is ~4, so this clears bit 4, which updateFlags sets for kind 100 mode 6.
            // sharedCountdown is left running.
            self.flags &= -5;
        }

        if (Game.focusActor != null && Game.focusActor == self) {
            Game.focusActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.selectedActor == self) {
            Game.selectedActor = null;
        }
    }

    /**
     * Resets the focus the way markRemoved does, but leaves selectedActor alone. anim is nulled,
     * so any later code that reads it, such as updateMoving state 3, must not run for this actor.
     */
    static void clearReferences(final Actor self) {
        if (Game.focusActor != null && Game.focusActor == self) {
            Game.focusActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        self.anim = null;
        self.behaviour = null;
        self.delayTimer = null;
    }

    // the hero walks 3 px a tick and slides twice as fast
    static final int HERO_WALK = 768;

    /**
     * Player control, once a tick while the hero lives: the keys pick the state (1 stand, 2 walk,
     * 9 in the air, 22 slide, 28 strike, 29 finish a downed enemy), then the hero moves with walls,
     * ground and gravity. Held (68) or riding a rail (31), the keys do nothing; kept by a zone (83),
     * they only walk.
     */
    static void updateHero(Hero hero) {
        // Bit 0x8000 is the same bit that makes aimHero and enemyInReach skip an enemy. When the
        // summon has it, the hero's reference to the summon is dropped.
        if (hero.summon != null && (hero.summon.flags & 0x8000) != 0) {
            hero.summon = null;
        }
        // Aiming runs before the state switch, so controlHero sees this tick's aimTarget and
        // downedEnemy.
        aimHero(hero);
        switch (hero.state) {
            case 22:
                // A slide moves 1536 units a tick (6 px) in the facing direction and ends when its
                // animation finishes.
                hero.moveDx = hero.isFacingLeft() ? -2 * HERO_WALK : 2 * HERO_WALK;
                if (hero.anim.isFinished()) {
                    hero.changeState(1);
                }
                break;
            case 28:
            case 29:
                hero.moveDx = 0;
                if (hero.anim.isFinished()) {
                    // counters[0] is set to 1 when controlHero starts a finishing blow, and it is
                    // cleared here when the blow ends.
                    hero.counters[0] = 0;
                    hero.changeState(1);
                }
                break;
            case 31:
                // along the rail's curve, point by point as any path, then on foot again
                if (hero.ridePath != null) {
                    hero.path = hero.ridePath;
                    hero.ridePath = null;
                }
                // moveAlong returning 2 ends the ride. The return skips moveHero, the runSpeed
                // update, hurtHero and the selection check, so a riding hero feels no gravity and
                // takes no trap or shot damage.
                if (hero.moveAlong(2 * HERO_WALK, Game.frameTime) == 2) {
                    hero.changeState(1);
                }
                return;
            case 68:
                hero.moveDx = 0;
                if (hero.attached == null) {
                    hero.changeState(1);
                }
                break;
            case 83:
                // kept by a zone (kind 104 mode 34) until it walks out of it
                hero.moveDx = Game.isKeyHeld(4112) ? -HERO_WALK : Game.isKeyHeld(8256) ? HERO_WALK : 0;
                break;
            default:
                // a cutscene or an event locks the player's keys
                if (Game.locked) {
                    hero.moveDx = 0;
                } else {
                    controlHero(hero);
                }
                break;
        }
        // Every state except 31 reaches moveHero, which may set moveDx to 0 when a wall blocks the
        // way.
        moveHero(hero);
        // runSpeed is stored after the wall check, and detach copies it.
        hero.runSpeed = hero.moveDx;
        hurtHero(hero);
        // the object a kind 100 trigger (mode 18) selected stays selected while the hero stands
        // by it facing it, as the trigger asks
        Actor selected = hero.selectedActor;
        // The selection is dropped when the state is not 1, 2 or 6, when the selected actor is not
        // near, or when the hero faces away. For example, an actor to the left of a hero facing
        // right makes the last test true.
        if (selected != null && (hero.state != 1 && hero.state != 2 && hero.state != 6 || !selected.isNear()
                || selected.x < hero.x != hero.isFacingLeft())) {
            hero.selectedActor = null;
        }
    }

    /**
     * The nearest enemy on screen in front of the hero is aimed at: aimTarget, on which the
     * level's reticle (kind 34) sits; lastAimTarget keeps the one of the tick before, so the reticle
     * plays its lock-on when they differ. A downed enemy within reach is the one a finishing blow
     * takes.
     */
    static void aimHero(Hero hero) {
        if (Game.cameraTarget != null) {
            // hidden while nothing is aimed at, the reticle must still run to show itself again
            Game.cameraTarget.flags |= 0x10000;
        }
        // The previous target is kept before the scan, so the reticle can compare the two.
        hero.lastAimTarget = hero.aimTarget;
        hero.aimTarget = null;
        hero.downedEnemy = null;
        for (int i = 0; i < Game.enemyCount; i++) {
            Actor e = Game.enemies[i];
            if ((e.flags & 0x8000) != 0 || isDead(e)) {
                continue;
            }
            // When several downed enemies are near, the last one in the list wins.
            if (e.kind == 30 && e.state == 23 && e.isNear()) {
                hero.downedEnemy = e;
            }
            // In front means on the left while facing left. An enemy exactly at hero.x counts only
            // when the hero faces right. The nearest enemy by horizontal distance wins, and on a
            // tie the earlier one stays.
            if (Game.contains(e.x, e.y, Game.viewBounds) && e.x < hero.x == hero.isFacingLeft()
                    && (hero.aimTarget == null || Game.abs(e.x - hero.x) < Game.abs(hero.aimTarget.x - hero.x))) {
                hero.aimTarget = e;
            }
        }
    }

    /**
     * Left wins when both directions are held. In the air (state 9) the keys only steer. Otherwise
     * at most one action runs each tick, in this order: jump, slide, fire or strike, weapon
     * switch, special item.
     */
    static void controlHero(Hero hero) {
        int dir = 0;
        if (Game.isKeyHeld(4112)) {
            dir = -1;
        } else if (Game.isKeyHeld(8256)) {
            dir = 1;
        }
        if (dir != 0) {
            hero.setFacing(dir < 0);
        }
        hero.moveDx = dir * HERO_WALK;
        if (hero.state == 9) {
            return;
        }
        int next = dir != 0 ? 2 : 1;
        if (Game.isKeyPressed(1028)) {
            // velY, set up as 12800 for the hero, scales the jump (see moveHero)
            hero.moveDy = -(hero.velY >> 1);
            next = 9;
        } else if (dir != 0 && Game.isKeyPressed(2304)) {
            // A slide needs a direction held.
            next = 22;
        } else if (Game.isKeyPressed(16416)) {
            if (hero.downedEnemy != null) {
                hero.counters[0] = 1;
                next = 29;
            } else if (enemyInReach(hero)) {
                hero.moveDx = 0;
                next = 28;
            } else {
                shootHero(hero);
            }
        } else if (Game.isKeyPressed(1)) {
            // key 0 takes the other weapon, if the second slot holds one
            if (hero.weapons[1] >= 0) {
                // Toggles between slot 0 and slot 1.
                hero.activeSlot = (hero.activeSlot + 1) % 2;
                Game.dirty = true;
            }
        } else if (Game.isKeyPressed(65536) && hero.canUseSpecial()) {
            // the special item: a blast (kind 7 of set 2) at the aim point that fells the enemies it touches
            hero.inventory[1]--;
            int[] p = aimPoint(hero);
            short[] rec = {7, -1, (short) (p[0] >> 8), (short) (p[1] >> 8), 2, 1};
            hero.summon = Actor.createEntity(7, rec);
            Game.dirty = true;
        }
        // Holding a direction does not call changeState every tick; it is called only when the
        // state changes.
        if (next != hero.state) {
            hero.changeState(next);
        }
    }

    /**
     * Returns true for the first live, unflagged kind 30 enemy that is near and in front of the
     * hero.
     */
    static boolean enemyInReach(Hero hero) {
        for (int i = 0; i < Game.enemyCount; i++) {
            Actor e = Game.enemies[i];
            if (e.kind == 30 && (e.flags & 0x8000) == 0 && !isDead(e) && e.isNear() && e.x < hero.x == hero.isFacingLeft()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The centre of the aim target, or a point 400 px ahead at the height of the hero's body.
     */
    static int[] aimPoint(Hero hero) {
        // Unary minus binds before the shift, so the default point is ±102400 units (400 px) from
        // the hero, at the centre height of the body box.
        int[] p = new int[2];
        p[1] = Actor.centerY(hero.prevBounds);
        p[0] = hero.x + (hero.isFacingLeft() ? -400 << 8 : 400 << 8);
        if (hero.aimTarget != null && !Game.isEmpty(hero.aimTarget.currBounds)) {
            p[0] = hero.aimTarget.getCenterX(0);
            p[1] = hero.aimTarget.getCenterY(0);
        }
        return p;
    }

    /**
     * One round of the weapon in use (a kind 2 projectile whose type is the slot, so its damage is
     * BattleActions.getDamage of the weapon); an empty clip is filled from the reserve instead
     * (50000 never runs out). A spent second weapon leaves its slot.
     */
    static void shootHero(Hero hero) {
        // Fires when the clip holds rounds. Otherwise the press reloads instead of firing: for
        // example, a clip size of 12 (the first of a weapon's six WEAPON_STATS entries) with 30 in
        // reserve gives a clip of 12 and a reserve of 18. A reserve of 50000 is never reduced.
        int slot = hero.activeSlot;
        if (hero.clips[slot] > 0) {
            hero.clips[slot]--;
            int y = Actor.centerY(hero.prevBounds);
            int[] p = aimPoint(hero);
            // The shot leaves from the hero's x at the body's centre height, aimed at the aim
            // point.
            Game.spawnProjectile(slot, Game.angle(p[0] - hero.x, p[1] - y), hero.x, y, hero.depth, hero.x, y, false, 0);
        } else if (hero.ammo[slot] > 0) {
            int rounds = Game.min(GameTables.WEAPON_STATS[hero.weapons[slot] * 6], hero.ammo[slot]);
            hero.clips[slot] = rounds;
            if (hero.ammo[slot] != 50000) {
                hero.ammo[slot] -= rounds;
            }
        }
        // This is checked after firing, so the last round of the second weapon clears its slot in
        // the same tick.
        if (slot == 1 && hero.clips[1] == 0 && hero.ammo[1] == 0) {
            hero.weapons[1] = -1;
            hero.activeSlot = 0;
        }
        Game.dirty = true;
    }

    /**
     * Moves by moveDx unless a wall cell (any blocking code but the one-way 3) lies in the way of
     * the body box, then falls by moveDy, which gravity (velY / 16 a tick, up to velY / 2) raises,
     * until the feet reach a blocking cell. Walking off an edge starts a fall (9); landing ends it.
     */
    static void moveHero(Hero hero) {
        // The body box is prevBounds. When it is empty the hero does not move at all, and no
        // gravity is applied.
        int[] box = hero.prevBounds;
        if (Game.isEmpty(box)) {
            return;
        }
        int top = box[1] >> 8;
        // bottom is one pixel above the feet, so the row the hero stands on does not count as a
        // wall.
        int bottom = (hero.y >> 8) - 1;
        if (hero.moveDx != 0) {
            // The leading edge is the right edge minus 1 when moving right and the left edge when
            // moving left, plus moveDx. The addition happens before the shift, and floorDiv keeps
            // negative pixels in the correct column.
            int edge = (hero.moveDx > 0 ? box[2] - 1 : box[0]) + hero.moveDx >> 8;
            if (isHeroWall(Game.floorDiv(edge, 20), top, bottom)) {
                hero.moveDx = 0;
            } else {
                hero.x += hero.moveDx;
            }
        }
        // Gravity: velY 12800 adds 800 a tick, up to a fall speed of 6400.
        hero.moveDy += hero.velY >> 4;
        if (hero.moveDy > hero.velY >> 1) {
            hero.moveDy = hero.velY >> 1;
        }
        // the columns under the body box, where the move above has put it
        int colA = Game.floorDiv((box[0] + hero.moveDx >> 8) + 1, 20);
        int colB = Game.floorDiv((box[2] + hero.moveDx >> 8) - 1, 20);
        boolean landed = false;
        if (hero.moveDy > 0) {
            int feet = hero.y >> 8;
            int newFeet = hero.y + hero.moveDy >> 8;
            // The scan starts at the first row boundary at or below the feet. Feet at 100 px give
            // row 5, whose top is at 100, so a hero standing there lands again every tick. Feet at
            // 101 start at row 6, so with newFeet 108 no row is checked.
            for (int row = Game.floorDiv(feet + 19, 20); row <= Game.floorDiv(newFeet, 20); row++) {
                if (!Actor.isPassable(Game.getCell(colA, row)) || !Actor.isPassable(Game.getCell(colB, row))) {
                    hero.y = row * 20 << 8;
                    hero.moveDy = 0;
                    landed = true;
                    break;
                }
            }
        } else if (isHeroWall(colA, top + (hero.moveDy >> 8), top - 1) || isHeroWall(colB, top + (hero.moveDy >> 8), top - 1)) {
            hero.moveDy = 0;
        }
        // When nothing stopped the fall, the hero moves by moveDy, and standing or walking turns
        // into falling.
        if (!landed) {
            hero.y += hero.moveDy;
            if (hero.state == 1 || hero.state == 2) {
                hero.changeState(9);
            }
        } else if (hero.state == 9) {
            // Landing from the air picks walking or standing from the horizontal move.
            hero.changeState(hero.moveDx != 0 ? 2 : 1);
        }
    }

    /**
     * top and bottom are in pixels and are turned into the range of rows checked in the column.
     * Cell 3 is never a wall here.
     */
    static boolean isHeroWall(int col, int top, int bottom) {
        for (int row = Game.floorDiv(top, 20); row <= Game.floorDiv(bottom, 20); row++) {
            int cell = Game.getCell(col, row);
            if (cell != 3 && !Actor.isPassable(cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What hurts the hero besides the blows the actors deal themselves: a trap (kind 20) in its
     * active state, as canAttack says, with the raw 27 of traps, and the boss's shots (kind 2
     * type 30), which end on the hero.
     */
    static void hurtHero(Hero hero) {
        for (int i = 0; i < Game.slotCount; i++) {
            Actor a = Game.slots[i];
            // A trap hurts only in the cases where canAttack returns true.
            if (a.kind == 20 && canAttack(a, hero)) {
                hero.takeHit(a, 27, 0);
            } else if (a.kind == 2 && a.params[0] == 30 && a.state == 1
                    && Game.overlapsActor(a, hero.currBounds)) {
                // The shot's state changes to 2 after the hit, so a shot hurts only while it is in
                // state 1.
                hero.takeHit(a, BattleActions.getDamage(30), 0);
                a.state = 2;
            }
        }
    }
}
