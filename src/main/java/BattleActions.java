import javax.microedition.lcdui.Graphics;

/**
 * Static battle and actor-update routines that work on Actor fields and Game state; nothing here
 * keeps instance state.
 */
public final class BattleActions {

/**
 * Draws a chain of repeated frames trailing back from (i, j) along the actor's heading, then a
 * head frame at (i, j); does nothing when the actor has no effect.
 */
static void drawSprite(Actor actor, Graphics graphics, int i, int j, int direction) {
    if (actor.effect != null) {
        Loader loader = actor.effect.getLoader();
        // For these directions no chain is drawn: the effect is only positioned and updated, and
        // the sprite flip bit follows the heading.
        if (direction == 0 || direction == 1 || direction == 34 || direction == 3 || direction == 8 || direction == 9 || direction == -1) {
            // Headings up to 64 or from 192 keep flag bit 0 clear; the open range between sets it,
            // so the value is treated as a 0..255 angle.
            if (actor.attributes[14] <= 64 || actor.attributes[14] >= 192) {
                // -2 clears only the lowest bit and leaves the other flags untouched.
                actor.effect.flags &= -2;
            } else {
                actor.effect.flags |= 1;
            }
            actor.effect.setPos(actor.posX, actor.offsetY);
            actor.effect.update();
            return;
        }
        // Each chain link steps twice the cosine and sine of the heading, pointing back from (i,
        // j).
        int k = -2 * Game.cosOf(actor.attributes[14]);
        int l = -2 * Game.sinOf(actor.attributes[14]);
        int curX = i;
        int curY = j;
        // Headings strictly between 160 and 224 shorten the chain by 2 on every call, so the
        // length keeps shrinking while the heading stays in that range.
        if (actor.attributes[14] > 160 && actor.attributes[14] < 224) {
            actor.attributes[18] -= 2;
        }
        // The chain length never drops below 2, so at least two links are always drawn.
        if (actor.attributes[18] < 2) {
            actor.attributes[18] = 2;
        }
        // Links accumulate from (i, j) outward; link n sits (n+1) steps away from the head.
        for (int n = 0; n < actor.attributes[18]; n++) {
            curX += k;
            curY += l;
            loader.drawFrame(graphics, 2, 0, Game.screenX(curX), Game.screenY(curY), 0);
        }

        // The head frame is drawn last so it sits on top of the links.
        loader.drawFrame(graphics, 3, 0, Game.screenX(i), Game.screenY(j), 0);
    }
}

/**
 * Returns the cost for an item id; unlisted ids cost 0.
 */
static int getItemCost(int i) {
    // Only id 8 uses this roll: a value above 50 doubles its cost to 80, otherwise it is 40.
    int j = Game.randomInt(0, 100);
    int k = 1;
    if (j > 50) {
        k = 2;
    }
    switch (i) {
        case 27: // '\033'
            return 10;

        case 28: // '\034'
            return 20;

        case 25: // '\031'
            return 35;

        case 9: // '\t'
            return 15;

        case 30: // '\036'
            return 10;

        case 29: // '\035'
            return 25;

        case 21: // '\025'
            return 10;

        case 12: // '\f'
            return 50;

        case 17: // '\021'
            return 50;

        case 18: // '\022'
            return 50;

        case 34: // '"'
            return 20;

        case 26: // '\032'
            return 30;

        case 22: // '\026'
        case 23: // '\027'
            return 25;

        case 11: // '\013'
            return 20;

        case 16: // '\020'
            return 30;

        case 20: // '\024'
            return 15;

        case 14: // '\016'
            return 5;

        case 7: // '\007'
            return 10;

        case 8: // '\b'
            return 40 * k;

        case 15: // '\017'
            return 0;

        case 3: // '\003'
            return 0;

        case 0: // '\0'
        case 1: // '\001'
            // Ids 0 and 1 read the third of the six per-character values for the player's current
            // state; for state 1 that is index 8, giving 50.
            return GameTables.CHARACTER_STATS[2 + 6 * Game.player.getState()];

        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 10: // '\n'
        case 13: // '\r'
        case 19: // '\023'
        case 24: // '\030'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        default:
            return 0;
    }
}

/**
 * Drives the actor linked through attributes[6] according to whether the player is in this actor's
 * area, and handles moving the player to the waypoint in attributes[7].
 */
public static void updateTarget(Actor actor) {
    Actor actor2;
    int i;
    if (Game.sameArea(Game.player.area, actor.pos)) {
        // Here attributes[6] must name an existing actor, since its type is read with no null
        // check; the branch taken when the player is elsewhere does check for null.
        if ((i = (actor2 = Game.findActor(actor.attributes[6])).getType()) == 14) {
            if (actor2.anim.isFinished()) {
                actor2.setAction(13, 1);
            }
        } else if (i == 9) {
            actor2.setAction(13, 1);
        } else if (i == 13 && actor2.anim.isFinished()) {
            actor2.setAction(8, -1);
        }
        // The move only happens once the linked actor has reached type 13 or 8, while the game is
        // not busy.
        if (Game.sameArea(Game.player.area, actor.area) && (i == 13 || i == 8) && !Game.isBusy()) {
            if (Game.hasWaypointSlot()) {
                Waypoint waypoint = Actor.getWaypoint(actor.attributes[7]);
                Game.player.waypoint = waypoint;
                ((Actor) Game.player).worldX = waypoint.x;
                Game.player.y = waypoint.y;
                if (Game.cursor != null) {
                    Game.cursor.refresh();
                    // The pending level is loaded only when a cursor exists, and only after the
                    // cursor is refreshed.
                    Game.loadLevel(Game.pendingLevel);
                }
                Game.clearTarget();
                Game.player.setItems(82);
                Game.refresh();
                if ((actor2 = Game.findActor(actor.attributes[9])) != null) {
                    actor2.setAction(7, 1);
                }
            } else if (i == 8 || i == 13) {
                Game.stopAll();
                Game.player.setItems(81);
            }
        }
    } else if ((actor2 = Game.findActor(actor.attributes[6])) == null) {
        return;
    } else if ((i = actor2.getType()) == 8) {
        actor2.setAction(14, 1);
    } else if (i == 13) {
        if (actor2.anim.isFinished()) {
            actor2.setAction(14, 1);
        }
    } else if (i == 14 && actor2.anim.isFinished()) {
        actor2.setAction(9, -1);
    }
}

/**
 * Per-frame state machine. While the game is frozen it drives angle, spin and bounds; otherwise it
 * runs a slide-in and slide-out on offsetY at a fixed x of 120.
 */
public static void updateActor(Actor actor) {
    if (Game.isFrozen()) {
        switch (actor.state) {
            case 0: // '\0'
                actor.offsetY = 0;
                actor.resetFlags();
                actor.angle = 0x580;
                actor.setAction(4);
                actor.state = 6;
                break;

            case 1: // '\001'
            case 2: // '\002'
            default:
                break;

            case 3: // '\003'
                // Spin steers the angle back toward 0x580: 0x500 when below it, -1024 when above
                // it, 0 when equal.
                actor.spin = actor.angle != 0x580 ? actor.angle <= 0x580 ? 0x500 : -1024 : 0;
                if (ActorLogic.isNearPlayer(actor)) {
                    actor.state = 7;
                }
                break;

            case 5: // '\005'
                actor.spin = 0x500;
                // States 5 and 6 are timers counting frameStep up to the limits in attributes[3]
                // and attributes[5]; both return to state 3.
                actor.attributes[2] += Game.frameStep;
                if (actor.attributes[2] >= actor.attributes[3]) {
                    actor.attributes[2] = 0;
                    actor.state = 3;
                }
                break;

            case 6: // '\006'
                actor.spin = -1024;
                actor.attributes[4] += Game.frameStep;
                if (actor.attributes[4] >= actor.attributes[5]) {
                    actor.attributes[4] = 0;
                    actor.state = 3;
                }
                break;

            case 7: // '\007'
                if (ActorLogic.isNearPlayer(actor)) {
                    // The charge rises by 20 every 12th frame, so it reaches the cap of 100 after
                    // five increments.
                    if (Game.frameCounter % 12 == 0) {
                        actor.attributes[8] += 20;
                        Game.playSound(11);
                    }
                    if (actor.attributes[8] >= 100) {
                        actor.attributes[8] = 100;
                        actor.effect = null;
                        actor.overlay = null;
                        actor.state = 0;
                        actor.setAction(actor.attributes[9], false);
                        return;
                    }
                } else {
                    actor.effect = null;
                    actor.overlay = null;
                    if (Game.player.attacker != null) {
                        if (Game.player.attacker.effect != null) {
                            Game.player.attacker.effect.play(73, -1);
                        }
                    }
                }
                actor.attributes[6] += Game.frameStep;
                if (actor.attributes[6] >= actor.attributes[7]) {
                    actor.attributes[6] = 0;
                    if (Game.canAdvance()) {
                        actor.state = 5;
                    } else {
                        actor.state = 6;
                    }
                    actor.effect = null;
                    actor.overlay = null;
                }
                actor.angle = 0x580;
                break;
        }
        // The angle is kept within 256..2560 whatever the state set.
        actor.angle = Game.clamp(actor.angle, 256, 2560);
        ActorLogic.applyVelocity(actor);
        actor.updateTimers();
        // posX is clamped to -240..480 before sync.
        if (actor.posX <= -240) {
            actor.posX = -240;
        } else if (actor.posX >= 480) {
            actor.posX = 480;
        }
        actor.sync();
        if (!Game.sameArea(actor.pos, Game.bounds)) {
            int k;
            int j;
            if (actor.posX <= 0) {
                // Leaving the bounds on the left side targets 10240 inside the left edge with move
                // 21; otherwise it targets 10240 inside the right edge with move 22.
                k = Game.bounds[0] + 10240;
                j = 21;
            } else {
                k = Game.bounds[2] - 10240;
                j = 22;
            }
            if (actor.tryMove(j, k, Actor.boundsOf(Game.bounds))) {
                actor.stop();
                return;
            }
        } else {
            actor.settle();
        }
    } else {
        actor.updateTimers();
        switch (actor.state) {
            case 0: // '\0'
                actor.posX = 120;
                actor.offsetY = -50;
                actor.attributes[0] = actor.attributes[1];
                actor.state = 1;
                break;

            case 1: // '\001'
                actor.posX = 120;
                // Slides 2 units per frame from -50 down to 0, so entry takes 25 frames; state 2
                // reverses the slide and restarts at state 0.
                actor.offsetY += 2;
                if (actor.offsetY >= 0) {
                    actor.state = 3;
                }
                break;

            case 2: // '\002'
                actor.posX = 120;
                actor.offsetY -= 2;
                if (actor.offsetY <= -50) {
                    actor.state = 0;
                    actor.setAction(32);
                }
                break;

            case 3: // '\003'
                actor.posX = 120;
                actor.offsetY = 0;
                break;

            case 4: // '\004'
                actor.posX = 120;
                actor.offsetY = 0;
                break;
        }
        actor.sync();
    }
}

/**
 * Grab behaviour. attributes[3] selects the variant (2 uses a countdown, 3 follows the player's
 * hp), attributes[4] holds the remaining hold time, and state 5 is the release.
 */
public static void updateBehavior(Actor actor) {
    if (ActorLogic.isSelectedTarget(actor)) {
        return;
    }
    switch (actor.state) {
        case 0: // '\0'
            if (actor.attributes[3] == 3) {
                actor.state = 1;
            } else {
                actor.state = 2;
                actor.attributes[7] = Game.player.hp;
                actor.angle = actor.attributes[7];
            }
            break;

        case 1: // '\001'
            if (actor.attributes[3] != 3 && Game.player.attacker == null && Game.sameArea(Game.player.tile, actor.pos)) {
                if (actor.tryMove(43, actor.worldX, actor.pos[1])) {
                    actor.stop();
                }
                if (Game.checkSlot(1)) {
                    Game.player.updateTarget(actor);
                    actor.settle();
                    return;
                }
            } else if (actor.attributes[3] != 3 && actor.tryMove(28, actor.worldX, actor.pos[1])) {
                actor.stop();
                return;
            }
            break;

        case 2: // '\002'
            ActorLogic.updateGrab(actor);
            if (actor.attributes[3] == 3) {
                actor.worldX = ((Actor) Game.player).worldX;
                actor.y = Game.player.y;
                break;
            }
            actor.attributes[7] = Game.player.hp;
            actor.angle = actor.attributes[7];
            // Spin pushes posX back toward about 100. Between 98 and 102 the spin is 0, and from
            // 100 to 140 it is also 0.
            if (actor.posX > 100 && actor.posX < 140) {
                actor.spin = 0;
            } else if (actor.posX < 98) {
                actor.spin = 512;
            } else if (actor.posX > 102) {
                actor.spin = -512;
            } else {
                actor.spin = 0;
            }
            ActorLogic.applyVelocity(actor);
            break;

        case 3: // '\003'
        case 4: // '\004'
            // State 4 plays a one-shot animation, then loops action 1 and settles into state 3.
            if (actor.state == 4 && actor.anim.isFinished()) {
                actor.setAction(1, -1);
                actor.state = 3;
            }
            ActorLogic.updateGrab(actor);
            if (Game.player.attacker != actor) {
                if (actor.target != null) {
                    actor.worldX = ((Actor) actor.target).worldX;
                    actor.y = actor.target.y;
                } else if (actor.attributes[3] == 3) {
                    actor.state = 5;
                } else {
                    actor.state = 1;
                }
                break;
            }
            if (Game.player.state != 68) {
                actor.worldX = ((Actor) Game.player).worldX;
                actor.y = Game.player.y;
            }
            if (actor.attributes[3] == 2) {
                actor.attributes[4]--;
                if (actor.attributes[4] <= 0) {
                    actor.state = 5;
                    break;
                }
            } else if (actor.attributes[3] == 3 && Game.player.attributes[2] <= 0) {
                actor.attributes[4]--;
                if (actor.attributes[4] <= 0) {
                    actor.state = 5;
                }
            }
            break;

        case 5: // '\005'
            actor.dragX += 5;
            if (Game.player.attacker == actor) {
                Game.player.dragX = actor.dragX;
            }
            // dragX grows by 5 every frame, so this release branch fires only while dragX is
            // between -5 and 5, typically on the frame it passes 0 from below.
            if (Math.abs(actor.dragX) <= 5) {
                if (actor.attributes[3] == 3) {
                    if (Game.player.attacker == actor) {
                        Game.player.attackTarget(actor, 30, 13);
                        Game.player.attacker = null;
                        Game.player.dragX = 0;
                    }
                } else if (Game.player.attacker == actor) {
                    // target is read with no null check, so this path needs a non-null target.
                    actor.worldX = ((Actor) actor.target).worldX;
                    actor.y = actor.target.y;
                    Game.player.attackTarget(actor, 9999, 13);
                    Game.player.attacker = null;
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
 * Applies item i. Score items add points; heal items add a percentage of attributes[1] to
 * attributes[2], capped at attributes[1]. Flags are raised only when a value actually changed.
 */
public static void useItem(int i) {
int j = Game.score;
int k = Game.player.attributes[2];
switch (i) {
case 0: // '\0'
Game.score += 10;
Game.counters[2]++;
Game.playSound(40);
break;

case 1: // '\001'
Game.score += 50;
Game.counters[2]++;
Game.playSound(40);
break;

case 2: // '\002'
Game.score += 100;
Game.counters[2]++;
Game.playSound(40);
break;

case 3: // '\003'
// Integer percentage: with attributes[1] = 250, a 20% heal adds 50, and 30% of 255 adds 76, with
// the fraction dropped.
Game.player.attributes[2] += (Game.player.attributes[1] * 20) / 100;
Game.playSound(39);
break;

case 4: // '\004'
Game.player.attributes[2] += (Game.player.attributes[1] * 30) / 100;
Game.playSound(39);
break;

case 5: // '\005'
Game.player.attributes[2] += (Game.player.attributes[1] * 40) / 100;
Game.playSound(39);
break;

case 6: // '\006'
Game.player.attributes[2] += (Game.player.attributes[1] * 80) / 100;
Game.playSound(39);
break;

case 7: // '\007'
Game.player.useItem(1);
Game.playSound(41);
break;

case 8: // '\b'
Game.player.attributes[2] += (Game.player.attributes[1] * 100) / 100;
Game.playSound(39);
break;

case 19: // '\023'
Game.player.setPendingInput(4);
Game.dirty++;
Game.playSound(41);
break;
}
if (Game.player.attributes[2] > Game.player.attributes[1]) {
Game.player.attributes[2] = Game.player.attributes[1];
}
if (Game.score != j) {
Game.dirty++;
Game.scoreChanged = true;
}
if (Game.player.attributes[2] != k) {
Game.dirty++;
Game.hpChanged = true;
}
}

/**
 * Keeps an attacker of type 33 or 1 attached to this actor, then draws the countdown bar for a
 * type-1 attacker of variant 2 that holds the player.
 */
static void drawCooldownBar(Actor actor, Graphics graphics) {
if (actor.attacker == null) {
return;
}
if (((Actor) actor.attacker).type != 33) {
if (((Actor) actor.attacker).type != 1) {
return;
}
}
boolean flag = true;
switch (actor.type) {
case 27: // '\033'
actor.attacker.getSprite().setSpeed(0);
break;

case 0: // '\0'
if (((Actor) actor.attacker).type == 1 && actor.attacker.attributes[3] == 3 && actor.state == 68) {
flag = false;
}
break;
}
if (flag) {
// Attributes are copied only for type 33, or for type 1 of variant 3.
if (((Actor) actor.attacker).type != 1 || actor.attacker.attributes[3] == 3) {
actor.attacker.setPos(actor.getAttributesCopy());
}
actor.attacker.setAngle(ActorLogic.getStat(actor));
actor.attacker.getSprite().setPathBounds(actor.attacker.pathBounds);
actor.attacker.posX = actor.posX;
((Actor) actor.attacker).offsetY = actor.offsetY;
actor.attacker.dragX = actor.dragX;
actor.attacker.sync();
}
actor.attacker.anim.setPos(actor.attacker.posX, ((Actor) actor.attacker).offsetY + actor.attacker.dragX);
actor.attacker.anim.update();
actor.attacker.checkCollision();
if (((Actor) actor.attacker).type == 1) {
Actor actor2 = actor.attacker;
if (actor2.attributes[3] == 2 && Game.player.attacker == actor2 && actor2.attributes[4] > 0) {
int i = actor2.posX - 20;
int j = actor2.offsetY + actor2.dragX + 15;
int k = actor2.attributes[4];
int l = actor2.attributes[5];
graphics.setColor(0);
Game.drawBar(graphics, i, j, 40, 3);
// The fill colour alternates between red and white on every frame.
if (Game.frameCounter % 2 == 0) {
graphics.setColor(0xff0000);
} else {
graphics.setColor(0xffffff);
}
// Fill width is the remaining share of 39 pixels; for example, 5 of 10 left gives 19.
// attributes[5] must not be zero.
Game.drawFill(graphics, i + 1, j + 1, (k * 39) / l, 2);
}
}
}

/**
 * Places the actor at the player's previous aim target, or 400 units (<<8) ahead of the player's
 * facing when there is none, then pulls it back if the line from the player is blocked.
 */
public static void followPlayer(Actor actor) {
if (Game.player.aimTarget != Game.player.prevAimTarget) {
actor.setAction(0, 1);
}
if (actor.anim.isFinished()) {
if (Game.player.getState() != 6 && Game.player.getState() != 5) {
actor.setAction(1, -1);
} else {
actor.setAction(3, -1);
}
}
if (Game.player.prevAimTarget == null) {
int i = 400 << 8;
actor.attributes[1] = ((Actor) Game.player).worldX;
actor.attributes[2] = Game.player.y - 0x3000;
actor.attributes[1] += Game.player.isFacingLeft() ? -i : i;
actor.setAction(-1, -1);
actor.angle = 0;
} else {
actor.attributes[1] = Game.player.prevAimTarget.getPosX(0);
actor.attributes[2] = Game.player.prevAimTarget.getPosY(0);
actor.angle = Game.player.prevAimTarget.angle;
}
actor.worldX = actor.attributes[1] + actor.angle;
actor.y = actor.attributes[2];
int k;
// A result of 2 means the path was cut short; the actor is then placed at the first resolved
// point.
if ((k = Game.resolveCollision(((Actor) Game.player).worldX, Game.player.y - 0x3000, actor.worldX, actor.y, Game.tileX << 8, Game.tileY << 8, 61440, 81920)) == 2) {
actor.worldX = Game.resolvedPos[0][0];
actor.y = Game.resolvedPos[0][1];
}
}

/**
 * Blocked tiles return false. Otherwise the first nearby type-2 actor in state 1 is moved to state
 * 2, and true is returned once one is found.
 */
static boolean tryLinkTarget(Actor actor) {
ActorLogic.changeState(actor, 0);
if (Game.isBlocked(actor.tile)) {
return false;
}
for (int i = 0; i < Game.actorCount; i++) {
Actor actor2;
if ((actor2 = Game.actors[i]) != null && actor2.type == 2 && actor2.state == 1 && Game.isNear(actor2, actor.tile)) {
actor2.state = 2;
return true;
}
}
return false;
}
}
