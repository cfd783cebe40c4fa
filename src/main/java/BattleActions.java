import javax.microedition.lcdui.Graphics;

/**
 * Static battle and actor-update routines that work on Actor fields and Game state; nothing here
 * keeps instance state.
 */
public final class BattleActions {

/**
 * Draws a chain of repeated frames trailing back from (x, y) along the actor's heading, then a
 * head frame at (x, y); does nothing when the actor has no effect.
 */
static void drawSprite(Actor actor, Graphics graphics, int x, int y, int direction) {
    if (actor.effectA != null) {
        Loader loader = actor.effectA.getImage();
        // For these directions no chain is drawn: the effect is only positioned and updated, and
        // the sprite flip bit follows the heading.
        if (direction == 0 || direction == 1 || direction == 34 || direction == 3 || direction == 8 || direction == 9 || direction == -1) {
            // Headings up to 64 or from 192 keep flag bit 0 clear; the open range between sets it,
            // so the value is treated as a 0..255 angle.
            if (actor.params[14] <= 64 || actor.params[14] >= 192) {
                // -2 clears only the lowest bit and leaves the other flags untouched.
                actor.effectA.flags &= -2;
            } else {
                actor.effectA.flags |= 1;
            }
            actor.effectA.setPosition(actor.anchorX, actor.heightOffset);
            actor.effectA.draw();
            return;
        }
        // Each chain link steps twice the cosine and sine of the heading, pointing back from (x,
        // y).
        int stepX = -2 * Game.cos(actor.params[14]);
        int stepY = -2 * Game.sin(actor.params[14]);
        int curX = x;
        int curY = y;
        // Headings strictly between 160 and 224 shorten the chain by 2 on every call, so the
        // length keeps shrinking while the heading stays in that range.
        if (actor.params[14] > 160 && actor.params[14] < 224) {
            actor.params[18] -= 2;
        }
        // The chain length never drops below 2, so at least two links are always drawn.
        if (actor.params[18] < 2) {
            actor.params[18] = 2;
        }
        // Links accumulate from (x, y) outward; link n sits (n+1) steps away from the head.
        for (int n = 0; n < actor.params[18]; n++) {
            curX += stepX;
            curY += stepY;
            loader.drawFrame(graphics, 2, 0, Game.toScreenX(curX), Game.toScreenY(curY), 0);
        }

        // The head frame is drawn last so it sits on top of the links.
        loader.drawFrame(graphics, 3, 0, Game.toScreenX(x), Game.toScreenY(y), 0);
    }
}

/**
 * Returns the damage for an attack id; unlisted ids do 0.
 */
static int getDamage(int i) {
    // Only id 8 uses this roll: a value above 50 doubles its damage to 80, otherwise it is 40.
    int roll = Game.randomRange(0, 100);
    int factor = 1;
    if (roll > 50) {
        factor = 2;
    }
    switch (i) {
        case 27:
            return 10;

        case 28:
            return 20;

        case 25:
            return 35;

        case 9:
            return 15;

        case 30:
            return 10;

        case 29:
            return 25;

        case 21:
            return 10;

        case 12:
            return 50;

        case 17:
            return 50;

        case 18:
            return 50;

        case 34:
            return 20;

        case 26:
            return 30;

        case 22:
        case 23:
            return 25;

        case 11:
            return 20;

        case 16:
            return 30;

        case 20:
            return 15;

        case 14:
            return 5;

        case 7:
            return 10;

        case 8:
            return 40 * factor;

        case 15:
            return 0;

        case 3:
            return 0;

        case 0:
        case 1:
            // Ids 0 and 1 read the third of the six per-character values for the player's current
            // state; for state 1 that is index 8, giving 50.
            return GameTables.WEAPON_STATS[2 + 6 * Game.player.getWeaponRow()];

        case 2:
        case 4:
        case 5:
        case 6:
        case 10:
        case 13:
        case 19:
        case 24:
        case 31:
        case 32:
        case 33:
        default:
            return 0;
    }
}

/**
 * Drives the actor linked through params[6] according to whether the player is in this actor's
 * area, and handles moving the player to the waypoint in params[7].
 */
public static void updateDoor(Actor actor) {
    Actor other;
    int action;
    if (Game.intersects(Game.player.prevBounds, actor.bounds)) {
        // Here params[6] must name an existing actor, since its type is read with no null
        // check; the branch taken when the player is elsewhere does check for null.
        if ((action = (other = Game.getActorById(actor.params[6])).currentAction()) == 14) {
            if (other.anim.isFinished()) {
                other.setAction(13, 1);
            }
        } else if (action == 9) {
            other.setAction(13, 1);
        } else if (action == 13 && other.anim.isFinished()) {
            other.setAction(8, -1);
        }
        // The move only happens once the linked actor has reached action 13 or 8, while the game is
        // not busy.
        if (Game.intersects(Game.player.prevBounds, actor.prevBounds) && (action == 13 || action == 8) && !Game.isBusy()) {
            if (Game.hasWaypointSlot()) {
                Waypoint waypoint = Actor.findCurveById(actor.params[7]);
                Game.player.waypoint = waypoint;
                Game.player.x = waypoint.x;
                Game.player.y = waypoint.y;
                if (Game.cursor != null) {
                    Game.cursor.refresh();
                    // The pending level is loaded only when a cursor exists, and only after the
                    // cursor is refreshed.
                    Game.loadLevel(actor.params[8]);
                }
                Game.clearTarget();
                Game.player.changeState(82);
                Game.redraw();
                if ((other = Game.getActorById(actor.params[9])) != null) {
                    other.setAction(7, 1);
                }
            } else if (action == 8 || action == 13) {
                Game.stopAll();
                Game.player.changeState(81);
            }
        }
    } else if ((other = Game.getActorById(actor.params[6])) == null) {
        return;
    } else if ((action = other.currentAction()) == 8) {
        other.setAction(14, 1);
    } else if (action == 13) {
        if (other.anim.isFinished()) {
            other.setAction(14, 1);
        }
    } else if (action == 14 && other.anim.isFinished()) {
        other.setAction(9, -1);
    }
}

/**
 * Per-frame state machine. While the game is frozen it drives moveDx, accumX and bounds; otherwise it
 * runs a slide-in and slide-out on heightOffset at a fixed x of 120.
 */
public static void updateActor(Actor actor) {
    if (Game.isFrozen()) {
        switch (actor.state) {
            case 0:
                actor.heightOffset = 0;
                actor.resetOffsets();
                actor.moveDx = 0x580;
                actor.addFlags(4);
                actor.state = 6;
                break;

            case 1:
            case 2:
            default:
                break;

            case 3:
                // accumX steers moveDx back toward 0x580: 0x500 when below it, -1024 when above
                // it, 0 when equal.
                actor.accumX = actor.moveDx != 0x580 ? actor.moveDx <= 0x580 ? 0x500 : -1024 : 0;
                if (ActorLogic.isNearAttached(actor)) {
                    actor.state = 7;
                }
                break;

            case 5:
                actor.accumX = 0x500;
                // States 5 and 6 are timers counting frameTime up to the limits in params[3]
                // and params[5]; both return to state 3.
                actor.params[2] += Game.frameTime;
                if (actor.params[2] >= actor.params[3]) {
                    actor.params[2] = 0;
                    actor.state = 3;
                }
                break;

            case 6:
                actor.accumX = -1024;
                actor.params[4] += Game.frameTime;
                if (actor.params[4] >= actor.params[5]) {
                    actor.params[4] = 0;
                    actor.state = 3;
                }
                break;

            case 7:
                if (ActorLogic.isNearAttached(actor)) {
                    // The charge rises by 20 every 12th frame, so it reaches the cap of 100 after
                    // five increments.
                    if (Game.frameCounter % 12 == 0) {
                        actor.params[8] += 20;
                        Game.playSound(11);
                    }
                    if (actor.params[8] >= 100) {
                        actor.params[8] = 100;
                        actor.effectA = null;
                        actor.effectB = null;
                        actor.state = 0;
                        actor.linkTo(actor.params[9], false);
                        return;
                    }
                } else {
                    actor.effectA = null;
                    actor.effectB = null;
                    if (Game.player.attached != null) {
                        if (Game.player.attached.effectA != null) {
                            Game.player.attached.effectA.setAction(73, -1);
                        }
                    }
                }
                actor.params[6] += Game.frameTime;
                if (actor.params[6] >= actor.params[7]) {
                    actor.params[6] = 0;
                    if (Game.canAdvance()) {
                        actor.state = 5;
                    } else {
                        actor.state = 6;
                    }
                    actor.effectA = null;
                    actor.effectB = null;
                }
                actor.moveDx = 0x580;
                break;
        }
        // moveDx is kept within 256..2560 whatever the state set.
        actor.moveDx = Game.clamp(actor.moveDx, 256, 2560);
        ActorLogic.applyVelocity(actor);
        actor.syncAnchor();
        // anchorX is clamped to -240..480 before applyAnchor.
        if (actor.anchorX <= -240) {
            actor.anchorX = -240;
        } else if (actor.anchorX >= 480) {
            actor.anchorX = 480;
        }
        actor.applyAnchor();
        if (!Game.intersects(actor.bounds, Game.viewBounds)) {
            int edgeX;
            int effect;
            if (actor.anchorX <= 0) {
                // Leaving the bounds on the left side targets 10240 inside the left edge with move
                // 21; otherwise it targets 10240 inside the right edge with move 22.
                edgeX = Game.viewBounds[0] + 10240;
                effect = 21;
            } else {
                edgeX = Game.viewBounds[2] - 10240;
                effect = 22;
            }
            if (actor.tryLink(effect, edgeX, Actor.centerY(Game.viewBounds))) {
                actor.showLinked();
                return;
            }
        } else {
            actor.hideLinked();
        }
    } else {
        actor.syncAnchor();
        switch (actor.state) {
            case 0:
                actor.anchorX = 120;
                actor.heightOffset = -50;
                actor.params[0] = actor.params[1];
                actor.state = 1;
                break;

            case 1:
                actor.anchorX = 120;
                // Slides 2 units per frame from -50 down to 0, so entry takes 25 frames; state 2
                // reverses the slide and restarts at state 0.
                actor.heightOffset += 2;
                if (actor.heightOffset >= 0) {
                    actor.state = 3;
                }
                break;

            case 2:
                actor.anchorX = 120;
                actor.heightOffset -= 2;
                if (actor.heightOffset <= -50) {
                    actor.state = 0;
                    actor.addFlags(32);
                }
                break;

            case 3:
                actor.anchorX = 120;
                actor.heightOffset = 0;
                break;

            case 4:
                actor.anchorX = 120;
                actor.heightOffset = 0;
                break;
        }
        actor.applyAnchor();
    }
}

/**
 * Grab behaviour. params[3] selects the variant (2 uses a countdown, 3 follows the player's
 * hp), params[4] holds the remaining hold time, and state 5 is the release.
 */
public static void updateGrabber(Actor actor) {
    if (ActorLogic.isSelectedTarget(actor)) {
        return;
    }
    switch (actor.state) {
        case 0:
            if (actor.params[3] == 3) {
                actor.state = 1;
            } else {
                actor.state = 2;
                actor.params[7] = Game.player.runSpeed;
                actor.moveDx = actor.params[7];
            }
            break;

        case 1:
            if (actor.params[3] != 3 && Game.player.attached == null && Game.intersects(Game.player.currBounds, actor.bounds)) {
                if (actor.tryLink(43, actor.x, actor.bounds[1])) {
                    actor.showLinked();
                }
                if (Game.checkSlot(1)) {
                    Game.player.updateTarget(actor);
                    actor.hideLinked();
                    return;
                }
            } else if (actor.params[3] != 3 && actor.tryLink(28, actor.x, actor.bounds[1])) {
                actor.showLinked();
                return;
            }
            break;

        case 2:
            ActorLogic.updateGrab(actor);
            if (actor.params[3] == 3) {
                actor.x = Game.player.x;
                actor.y = Game.player.y;
                break;
            }
            actor.params[7] = Game.player.runSpeed;
            actor.moveDx = actor.params[7];
            // accumX pushes anchorX back toward about 100. Between 98 and 102 accumX is 0, and from
            // 100 to 140 it is also 0.
            if (actor.anchorX > 100 && actor.anchorX < 140) {
                actor.accumX = 0;
            } else if (actor.anchorX < 98) {
                actor.accumX = 512;
            } else if (actor.anchorX > 102) {
                actor.accumX = -512;
            } else {
                actor.accumX = 0;
            }
            ActorLogic.applyVelocity(actor);
            break;

        case 3:
        case 4:
            // State 4 plays a one-shot animation, then loops action 1 and settles into state 3.
            if (actor.state == 4 && actor.anim.isFinished()) {
                actor.setAction(1, -1);
                actor.state = 3;
            }
            ActorLogic.updateGrab(actor);
            if (Game.player.attached != actor) {
                if (actor.owner != null) {
                    actor.x = actor.owner.x;
                    actor.y = actor.owner.y;
                } else if (actor.params[3] == 3) {
                    actor.state = 5;
                } else {
                    actor.state = 1;
                }
                break;
            }
            if (Game.player.state != 68) {
                actor.x = Game.player.x;
                actor.y = Game.player.y;
            }
            if (actor.params[3] == 2) {
                actor.params[4]--;
                if (actor.params[4] <= 0) {
                    actor.state = 5;
                    break;
                }
            } else if (actor.params[3] == 3 && Game.player.params[2] <= 0) {
                actor.params[4]--;
                if (actor.params[4] <= 0) {
                    actor.state = 5;
                }
            }
            break;

        case 5:
            actor.dragX += 5;
            if (Game.player.attached == actor) {
                Game.player.dragX = actor.dragX;
            }
            // dragX grows by 5 every frame, so this release branch fires only while dragX is
            // between -5 and 5, typically on the frame it passes 0 from below.
            if (Math.abs(actor.dragX) <= 5) {
                if (actor.params[3] == 3) {
                    if (Game.player.attached == actor) {
                        Game.player.takeHit(actor, 30, 13);
                        Game.player.attached = null;
                        Game.player.dragX = 0;
                    }
                } else if (Game.player.attached == actor) {
                    // owner is read with no null check, so this path needs a non-null owner.
                    actor.x = actor.owner.x;
                    actor.y = actor.owner.y;
                    Game.player.takeHit(actor, 9999, 13);
                    Game.player.attached = null;
                    Game.player.dragX = 0;
                }
                Game.applyHit();
                actor.refreshState();
            }
            ActorLogic.applyVelocity(actor);
            break;
    }
}

/**
 * Applies item i. Score items add points; heal items add a percentage of params[1] to
 * params[2], capped at params[1]. Flags are raised only when a value actually changed.
 */
public static void useItem(int i) {
int oldGold = Game.gold;
int oldHp = Game.player.params[2];
switch (i) {
case 0:
Game.gold += 10;
Game.stats[2]++;
Game.playSound(40);
break;

case 1:
Game.gold += 50;
Game.stats[2]++;
Game.playSound(40);
break;

case 2:
Game.gold += 100;
Game.stats[2]++;
Game.playSound(40);
break;

case 3:
// Integer percentage: with params[1] = 250, a 20% heal adds 50, and 30% of 255 adds 76, with
// the fraction dropped.
Game.player.params[2] += (Game.player.params[1] * 20) / 100;
Game.playSound(39);
break;

case 4:
Game.player.params[2] += (Game.player.params[1] * 30) / 100;
Game.playSound(39);
break;

case 5:
Game.player.params[2] += (Game.player.params[1] * 40) / 100;
Game.playSound(39);
break;

case 6:
Game.player.params[2] += (Game.player.params[1] * 80) / 100;
Game.playSound(39);
break;

case 7:
Game.player.addItem(1);
Game.playSound(41);
break;

case 8:
Game.player.params[2] += (Game.player.params[1] * 100) / 100;
Game.playSound(39);
break;

case 19:
Game.player.giveSecondWeapon(4);
Game.dirty = true;
Game.playSound(41);
break;
}
if (Game.player.params[2] > Game.player.params[1]) {
Game.player.params[2] = Game.player.params[1];
}
if (Game.gold != oldGold) {
Game.dirty = true;
Game.scoreChanged = true;
}
if (Game.player.params[2] != oldHp) {
Game.dirty = true;
Game.hpChanged = true;
}
}

/**
 * Keeps an attached actor of type 33 or 1 on this actor, then draws the countdown bar for a
 * type-1 attached actor of variant 2 that holds the player.
 */
static void drawAttached(Actor actor, Graphics graphics) {
if (actor.attached == null) {
return;
}
if (actor.attached.kind != 33) {
if (actor.attached.kind != 1) {
return;
}
}
boolean attach = true;
switch (actor.kind) {
case 27:
actor.attached.anim.setDelay(-1);
break;

case 0:
if (actor.attached.kind == 1 && actor.attached.params[3] == 3 && actor.state == 68) {
attach = false;
}
break;
}
if (attach) {
// Attributes are copied only for type 33, or for type 1 of variant 3.
if (actor.attached.kind != 1 || actor.attached.params[3] == 3) {
actor.attached.setPos(actor.copyPosition());
}
actor.attached.setScale(ActorLogic.getScale(actor));
ActorLogic.updateBox(actor.attached, 2);
actor.attached.anchorX = actor.anchorX;
actor.attached.heightOffset = actor.heightOffset;
actor.attached.dragX = actor.dragX;
actor.attached.applyAnchor();
}
actor.attached.anim.setPosition(actor.attached.anchorX, actor.attached.heightOffset + actor.attached.dragX);
actor.attached.anim.draw();
actor.attached.checkCollision();
if (actor.attached.kind == 1) {
Actor partner = actor.attached;
if (partner.params[3] == 2 && Game.player.attached == partner && partner.params[4] > 0) {
int barX = partner.anchorX - 20;
int barY = partner.heightOffset + partner.dragX + 15;
int remaining = partner.params[4];
int total = partner.params[5];
graphics.setColor(0);
Game.drawBar(graphics, barX, barY, 40, 3);
// The fill colour alternates between red and white on every frame.
if (Game.frameCounter % 2 == 0) {
graphics.setColor(0xff0000);
} else {
graphics.setColor(0xffffff);
}
// Fill width is the remaining share of 39 pixels; for example, 5 of 10 left gives 19.
// params[5] must not be zero.
Game.drawFill(graphics, barX + 1, barY + 1, (remaining * 39) / total, 2);
}
}
}

/**
 * Places the actor at the player's previous aim target, or 400 units (<<8) ahead of the player's
 * facing when there is none, then pulls it back if the line from the player is blocked.
 */
public static void followPlayer(Actor actor) {
if (Game.player.lastAimTarget != Game.player.aimTarget) {
actor.setAction(0, 1);
}
if (actor.anim.isFinished()) {
if (Game.player.getWeaponRow() != 6 && Game.player.getWeaponRow() != 5) {
actor.setAction(1, -1);
} else {
actor.setAction(3, -1);
}
}
if (Game.player.aimTarget == null) {
int reach = 400 << 8;
actor.params[1] = Game.player.x;
actor.params[2] = Game.player.y - 0x3000;
actor.params[1] += Game.player.isFacingLeft() ? -reach : reach;
actor.setAction(-1, -1);
actor.moveDx = 0;
} else {
actor.params[1] = Game.player.aimTarget.getCenterX(0);
actor.params[2] = Game.player.aimTarget.getCenterY(0);
actor.moveDx = Game.player.aimTarget.moveDx;
}
actor.x = actor.params[1] + actor.moveDx;
actor.y = actor.params[2];
// A result of 2 means the path was cut short; the actor is then placed at the first resolved
// point.
if (Game.resolveCollision(Game.player.x, Game.player.y - 0x3000, actor.x, actor.y, Game.cameraX << 8, Game.cameraY << 8, 61440, 81920) == 2) {
actor.x = Game.clipBounds[0][0];
actor.y = Game.clipBounds[0][1];
}
}

/**
 * Blocked tiles return false. Otherwise the first nearby type-2 actor in state 1 is moved to state
 * 2, and true is returned once one is found.
 */
static boolean tryLinkTarget(Actor actor) {
ActorLogic.updateBox(actor, 0);
if (Game.isBlocked(actor.currBounds)) {
return false;
}
for (int i = 0; i < Game.actorCount; i++) {
Actor other;
if ((other = Game.actors[i]) != null && other.kind == 2 && other.state == 1 && Game.isNear(other, actor.currBounds)) {
other.state = 2;
return true;
}
}
return false;
}
}
