/**
 * Holds one character's position, sprites, flags and weekly schedule, with static fields shared by
 * the whole cast: the actor array, the player index, time-of-day switches and the freeze window.
 * loadAll parses every actor from a resource, and each update runs the state at the top of a
 * three-slot state stack through dispatch into one of four handlers: mode, action, wait or return.
 * Each handler gets a lifecycle code for update, enter or exit. Movement goes from move to tryStep
 * and then to moveX/moveY or slideBy, which test Engine.canWalkTo and findBlocker before each
 * pixel step. The player steers from the keys and other actors walk waypoint routes from
 * Engine.routeWaypoints.
 */
public final class Actor {

    /**
     * push writes at ++stackTop, so after readState's reset slot 0 keeps its default 0 and the
     * wait state sits in slot 1.
     */
    public final int[] stateStack = new int[3];
    public int stackTop;
    /**
     * Position in actors; compared with playerIndex to tell the player apart and with
     * Engine.activeSlot in isScheduledAt.
     */
    public int index;
    public int posX;
    public int posY;
    /**
     * Fixed point with 16 fractional bits: tryStep stores stepVelocities << 12 and reads back >>
     * 16, so 112 << 12 = 458752 gives 7 pixels per call and -112 gives -7.
     */
    public int velX;
    public int velY;
    public int[] frameIds;
    public byte[] colorBytes;
    public byte colorIndex;
    /**
     * Index of the waypoint last reached; while it differs from waypointIndex the actor is still
     * walking, and once they match the next timer expiry picks the following waypoint.
     */
    private int targetIndex;
    private int waypointIndex;
    /**
     * -1 means no route, and move then skips route following.
     */
    private int route = -1;
    /**
     * Counts down by Engine.frameDelta; on arrival it is set to the waypoint's wait byte × 100,
     * and to 2000 after a blocked step.
     */
    private int timer;
    /**
     * Shared by move and tryStep: move stores the remaining distance to the waypoint, tryStep
     * clamps the step with it and then overwrites it with the pre-step position to detect a step
     * that did not move.
     */
    private int diffX;
    private int diffY;
    public Sprite activeSprite;
    public Sprite normalSprite;
    public Sprite sideSprite;
    public Sprite tailSprite;
    public Sprite turnSprite;
    public Sprite statusSprite;
    public Sprite flashSprite;
    public byte[] weeklySchedule;
    public int savedLocation;
    /**
     * Bit set tested with hasFlag: 2 marks an active actor, 4 makes an NPC face the player, 32
     * freezes movement, and 8, 64, 128, 16 and 256 steer routes, facing, sprite cells and entry
     * points as used below.
     */
    public int flags;
    /**
     * Four key masks; mask i pairs with dirDeltas[2i] and dirDeltas[2i+1], which give right (1,0),
     * up (0,-1), left (-1,0) and down (0,1).
     */
    public static int[] dirMasks;
    public static int[] dirDeltas = {1, 0, 0, -1, -1, 0, 0, 1};
    /**
     * Pairs indexed by tryStep's direction: 0–3 idle (0,0), 4 right (112,0), 5 up (0,-112), 6
     * left, 7 down, 8 (112,112), 9 (112,-112), 10 (-112,-112), 11 (-112,112).
     */
    public static byte[] stepVelocities = {0, 0, 0, 0, 0, 0, 0, 0, 112, 0, 0, -112, -112, 0, 0, 112, 112, 112, 112, -112, -112, -112, -112, 112};
    /**
     * While true, update leaves sprite origins where they are, so actors can move without the
     * drawing following.
     */
    public static boolean frozen = false;
    public static byte[] spriteBytes;
    public static int[] normalFrames;
    public static int[] sideFrames;
    public static byte[] partColors;
    public static int playerCharacter;
    public static int playerPalette;
    public static String label;
    public static boolean lateHours;
    public static boolean eveningHours;
    /**
     * When set the player's key input is negated, and it is one of the three switches that place
     * the status sprite.
     */
    public static boolean reversed;
    public static int playerIndex;
    public static Actor[] actors;
    // Set by the activity screen for the day's course; nothing reads them.
    public static boolean passedMorning;
    public static boolean dayActive;
    public static boolean canLeave;
    public static boolean eventLimitReached;
    /**
     * Window of Engine.currentTime, start inclusive and end exclusive, during which isScheduledAt
     * is false for the actor at Engine.activeSlot.
     */
    public static long freezeStart;
    public static long freezeEnd;
    public static boolean interactionLocked;
    /**
     * Static, so each actor in the mode state takes frameDelta off the same counter on every
     * update.
     */
    public static int interactionCooldown;
    /**
     * An actor with flag 256 that found no free slot; the next actor in the action state that is
     * not awaited gives up its own slot to it.
     */
    public static Actor waitingActor;

    public Actor(int actorIndex) {
        this.index = actorIndex;
    }

    /**
     * Parses one actor record starting at offset and returns the offset just past it. Layout: 4
     * skipped bytes, 3 ints of frame ids, 3 colour bytes, 1 colour index, 1 flag byte, then 28
     * schedule codes, 45 bytes in all.
     */
    private final int readState(byte[] bytes, int offset) {
        int pos = offset;
        // The first 4 bytes of each record are skipped without being read.
        pos = pos + 4;
        this.frameIds = new int[3];
        for (int i = 0; i < this.frameIds.length; i++) {
            this.frameIds[i] = Engine.readU32(bytes, pos);
            pos += 4;
        }
        this.colorBytes = new byte[3];
        System.arraycopy(bytes, pos, this.colorBytes, 0, this.colorBytes.length);
        pos += this.colorBytes.length;
        this.colorIndex = (byte)(bytes[pos] & 0xFF);
        pos++;
        // Flag 16 is set when the source value is zero; the player takes it from playerCharacter instead
        // of its own byte, but the byte is still consumed so the offsets stay aligned.
        this.setFlag(16, ((this.index == playerIndex) ? playerCharacter : bytes[pos] & 0xFF) == 0);
        pos++;
        // 28 codes laid out as 7 rows of 4, indexed in isScheduledAt and locationNow as (row-1)*4 +
        // column.
        this.weeklySchedule = new byte[28];
        System.arraycopy(bytes, pos, this.weeklySchedule, 0, this.weeklySchedule.length);
        pos += this.weeklySchedule.length;
        // Only the player builds its normal and side sprites here, from the static frame tables
        // and playerPalette; other actors build normalSprite when they enter the action state.
        if (this.index == playerIndex) {
            if (this.normalSprite == null) {
                this.normalSprite = new Sprite();
                this.normalSprite.setup(6268, normalFrames, null, partColors, 0);
                this.normalSprite.updateAll(playerPalette);
            }
            if (this.sideSprite == null) {
                this.sideSprite = new Sprite();
                this.sideSprite.setup(3896, sideFrames, null, partColors, 0);
                this.sideSprite.updateAll(playerPalette);
            }
            this.activeSprite = this.normalSprite;
        }
        // Resetting stackTop before setState makes the record start with a single wait state in
        // slot 1, and its enter step clears flag 2.
        this.stackTop = 0;
        this.setState(2);
        return pos;
    }

    /**
     * Cases 2, 3 and 5 create a new Sprite on every call and overwrite the previous reference
     * without releasing it. Case 4 builds the status sprite but does not make it active.
     */
    public final void selectSprite(int spriteKind) {
        switch (spriteKind) {
            // Kinds 0 and 1 switch between the two prebuilt sprites; activeSprite becomes null if
            // the chosen one was never built.
            case 0 -> this.activeSprite = this.normalSprite;
            case 1 -> this.activeSprite = this.sideSprite;
            case 2 -> {
                this.tailSprite = new Sprite();
                this.tailSprite.setup(5740, null, null, null, playerPalette);
                this.activeSprite = this.tailSprite;
            }
            case 3 -> {
                this.turnSprite = new Sprite();
                this.turnSprite.setup(6084, null, null, null, playerPalette);
                this.activeSprite = this.turnSprite;
            }
            case 4 -> {
                this.statusSprite = new Sprite();
                this.statusSprite.setupSheet(9438704);
                ChunkReader.releaseAll();
            }
            case 5 -> {
                // Flag 16 picks the first cell id; the other two are fixed.
                int[] cellIds = new int[]{this.hasFlag(16)?1049616:1050788, 5251484, 5252384};
                this.flashSprite = new Sprite();
                this.flashSprite.setup(1049372, cellIds, null, null, playerPalette);
                this.activeSprite = this.flashSprite;
            }
        }
    }

    /**
     * Releases the four sprites that selectSprite builds. Normal and side sprites and the
     * activeSprite reference are left as they are.
     */
    public final void releaseSprites() {
        if (this.tailSprite != null) {
            this.tailSprite.release();
            this.tailSprite = null;
        }
        if (this.turnSprite != null) {
            this.turnSprite.release();
            this.turnSprite = null;
        }
        if (this.statusSprite != null) {
            this.statusSprite.release();
            this.statusSprite = null;
        }
        if (this.flashSprite != null) {
            this.flashSprite.release();
            this.flashSprite = null;
        }
    }

    /**
     * True for the side sprite, for any transient sprite and for a null activeSprite; move treats
     * it as frozen, and update skips the player's origin sync with it.
     */
    public final boolean isAltSprite() {
        return this.activeSprite != this.normalSprite;
    }

    private final boolean isPlayer() {
        return this.index == playerIndex;
    }

    /**
     * Each waypoint is three unsigned bytes: x, y and wait. The timer gets the raw wait byte here,
     * while move scales it by 100 on arrival.
     */
    public final void setRoute(int routeIndex) {
        this.route = routeIndex;
        this.waypointIndex = 0;
        this.targetIndex = 0;
        this.posX = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 0] & 0xFF;
        this.posY = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 1] & 0xFF;
        this.timer = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 2] & 0xFF;
    }

    public final void setFlag(int mask, boolean enabled) {
        if (enabled) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    /**
     * All bits of mask must be set, so a single-bit mask is a plain bit test and a mask of 0 is
     * always true.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) == mask;
    }

    public final void update() {
        // pop can leave stackTop at -1; clamping keeps the array index below in range.
        if (this.stackTop < 0) {
            this.stackTop = 0;
        }
        this.dispatch(this.stackTop, this.stateStack[this.stackTop], 0, null);
        // Origins sync for every NPC with a sprite, but not for the player while it shows an
        // alternate sprite.
        if (this.activeSprite != null && (!this.isPlayer() || !this.isAltSprite())) {
            if ((Actor.lateHours || Actor.eveningHours || Actor.reversed) && this.statusSprite != null) {
                this.statusSprite.originX = this.posX;
                // The status sprite is drawn 48 pixels above the actor.
                this.statusSprite.originY = this.posY - 48;
            }
            if (!frozen) {
                this.activeSprite.originX = this.posX;
                // The sprite is drawn 6 pixels below the logical position, which the collision
                // probes use.
                this.activeSprite.originY = this.posY + 6;
            }
        }
    }

    /**
     * Makes one probing step towards the other actor along the axis of larger separation, mainly
     * to turn the sprite, then restores the position. Flag 128 makes the probe happen only once,
     * and afterwards a zero step keeps the actor idle in that facing.
     */
    public final void faceToward(Actor other) {
        // These locals shadow the diffX/diffY fields, and tryStep still overwrites the fields.
        int diffX = this.posX - other.posX;
        int diffY = this.posY - other.posY;
        if (!this.hasFlag(128)) {
            int startX = this.posX;
            int startY = this.posY;
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Example: this at (100,50) and other at (80,52) gives diffX 20 against diffY -2,
                // so the probe is a step of -1 in x and the facing becomes left (direction 6).
                this.tryStep(diffX > 0 ? -1 : 1, 0);
            } else {
                this.tryStep(0, diffY > 0 ? -1 : 1);
            }
            this.setFlag(128, true);
            this.posX = startX;
            this.posY = startY;
            this.velX = this.velY = 0;
        }
        // A zero step turns the facing into its idle form: sequence % 4 maps 6 (left) to 2, and
        // then stepVelocities gives zero speed.
        this.tryStep(0, 0);
    }

    /**
     * Flag 32 or an alternate sprite freezes movement and keeps only the idle facing. The player
     * steers from the buttons; flag 4 makes an NPC face the player; any other actor
     * follows its route once its timer has run out.
     */
    private final void move() {
        int dx = 0;
        int dy = 0;
        if (!this.hasFlag(32) && !this.isAltSprite()) {
            if (this.isPlayer()) {
                // Deltas of the held keys add up, so opposite keys cancel, and right plus down
                // gives (1,1), which tryStep turns into direction 8.
                for (int i = 0; i < 4; i++) {
                    if ((Engine.keyState & dirMasks[i]) != 0) {
                        dx += dirDeltas[i << 1 | 0];
                        dy += dirDeltas[i << 1 | 1];
                    }
                }
                int dir = Actor.reversed ? -1 : 1;
                this.tryStep(dir * dx, dir * dy);
                return;
            }
            if (this.hasFlag(4)) {
                this.faceToward(actors[playerIndex]);
                return;
            }
            if (this.route != -1) {
                // Route steps happen only once the timer has run out; before that the actor does
                // not call tryStep at all.
                this.timer -= Engine.frameDelta;
                if (this.timer <= 0) {
                    if (this.targetIndex != this.waypointIndex) {
                        // The stored distance lets tryStep shorten the last step so it lands on
                        // the waypoint instead of passing it.
                        this.diffX = (Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 0] & 0xFF) - this.posX;
                        this.diffY = (Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 1] & 0xFF) - this.posY;
                        if (this.diffX > 0) {
                            // dirDeltas[0] is 1, [4] is -1, [7] is 1 and [3] is -1, so dx and dy
                            // each end as -1, 0 or 1.
                            dx += dirDeltas[0];
                        } else if (this.diffX < 0) {
                            dx += dirDeltas[4];
                        }
                        if (this.diffY > 0) {
                            dy += dirDeltas[7];
                        } else if (this.diffY < 0) {
                            dy += dirDeltas[3];
                        }
                        // An exact match is needed, except at waypoint 0 with flag 64 set, where 4
                        // pixels in each axis count as arrival.
                        int delta = (this.hasFlag(64) && this.waypointIndex == 0) ? 4 : 0;
                        if (Math.abs(this.posX - (Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 0] & 0xFF)) <= delta && Math.abs(this.posY - (Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 1] & 0xFF)) <= delta) {
                            this.timer = (Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 2] & 0xFF) * 100;
                            this.targetIndex = this.waypointIndex;
                        }
                        // The step still runs on the arrival frame, with the remaining distance as
                        // its clamp.
                        this.tryStep(dx, dy);
                    } else {
                        // Wraps over the waypoint count, length / 3.
                        int nextIndex = (this.waypointIndex + 1) % (Engine.routeWaypoints[this.route].length / 3);
                        // With flag 8 the actor walks forward to the routeStarts entry, then turns
                        // back at start+1 by setting flag 64, and walks down to waypoint 0.
                        // Example with start 3: arriving at 3 heads for 2, then 1 and 0, and
                        // arriving at 0 clears flag 2, which sends handleAction back to the wait
                        // state.
                        if (this.hasFlag(8)) {
                            if (!this.hasFlag(64)) {
                                if (nextIndex == Engine.routeStarts[this.route][0] + 1) {
                                    this.setFlag(64, true);
                                    this.waypointIndex = Engine.routeStarts[this.route][0] - 1;
                                    this.targetIndex = Engine.routeStarts[this.route][0];
                                } else if (nextIndex == 0) {
                                    this.waypointIndex = Engine.routeStarts[this.route][0];
                                } else {
                                    this.waypointIndex = nextIndex;
                                }
                            } else if (this.waypointIndex <= 0) {
                                this.setFlag(2, false);
                            } else {
                                this.waypointIndex--;
                            }
                        } else {
                            // Without flag 8 the route loops forever, but skips the entries before
                            // Engine.routeStarts[route][0] on each wrap.
                            this.waypointIndex = nextIndex;
                            if (this.waypointIndex == 0) {
                                this.waypointIndex = Engine.routeStarts[this.route][0];
                            }
                        }
                    }
                }
            }
        } else {
            this.tryStep(0, 0);
        }
    }

    /**
     * Picks direction 4–11 from the signs of dx and dy, or idle 0–3 from the current sequence.
     * Velocity and sprite sequence are reset only when the direction changes, so a held direction
     * keeps velX/velY from earlier calls.
     */
    private final void tryStep(int dx, int dy) {
        /* let direction equal simplified coordinates for velocity index */
        int direction = 0;
        if (dx == 0) {
            if (dy == 0) {
                direction = this.activeSprite.sequence % 4; /* retain current direction but reduce to primary 4 */
            } else {
                direction = dy < 0 ? 5 /* up */ : 7 /* down */;
            }
        } else if (dy == 0) {
            direction = dx < 0 ? 6 /* left */ : 4 /* right */;
        } else if (dx < 0) {
            direction = dy < 0 ? 10 /* up-left */ : 11 /* down-left */;
        } else {
            direction = dy < 0 ? 9 /* up-right */ : 8 /* down-right */;
        }
        if (direction != this.activeSprite.sequence) { // change directions
            this.velX = stepVelocities[(direction << 1) + 0] << 12;
            this.velY = stepVelocities[(direction << 1) + 1] << 12;
            this.activeSprite.setSequence(direction);
        }
        /* compute velocity from input direction */
        int velocityX = this.velX >> 16;
        int velocityY = this.velY >> 16;
        // NPCs move at half speed: 7 / 2 = 3 and -7 / 2 = -3, since integer division truncates
        // toward zero.
        if (!this.isPlayer()) {
            velocityX /= 2;
            velocityY /= 2;
        }
        if (!this.isPlayer()) {
            // Caps the step at the distance move stored: a velocityX of 3 with diffX 2 becomes 2.
            if (this.diffX < 0) {
                velocityX = velocityX < this.diffX ? this.diffX : velocityX;
            } else {
                velocityX = velocityX > this.diffX ? this.diffX : velocityX;
            }
            if (this.diffY < 0) {
                velocityY = velocityY < this.diffY ? this.diffY : velocityY;
            } else {
                velocityY = velocityY > this.diffY ? this.diffY : velocityY;
            }
        }
        if (!this.isPlayer()) { // remember the position to detect whether the step moved
            this.diffX = this.posX;
            this.diffY = this.posY;
        }
        // Moves along the axes one after the other, except when both speeds are non-zero and equal
        // in size, which takes the diagonal slide: the player's 7/7 goes to slideBy(7, 7).
        if (velocityX == 0 || Math.abs(velocityY) != Math.abs(velocityX)) {
            this.moveX(velocityX, 0);
            this.moveY(velocityY, 0);
        } else {
            this.slideBy(velocityX, velocityY);
        }
        /* reset to idle if not moving */
        if (!this.isPlayer() && this.diffX == this.posX && this.diffY == this.posY) {
            this.activeSprite.setSequence(this.activeSprite.sequence % 4);
            if (this.targetIndex != this.waypointIndex) {
                this.timer = 2000;
            }
        }
    }

    /**
     * Steps diagonally two pixels in x for every pixel in y, for half of |velocityY| steps (a
     * velocityY of 1 stays 1). Each step needs Engine.canWalkTo true at both probe points and no
     * actor in the way.
     */
    public final void slideBy(int velocityX, int velocityY) {
        if (velocityX == 0 || velocityY == 0) {
            return;
        }
        int nextX = this.posX;
        int nextY = this.posY;
        // Each slide step moves 2 pixels in x and 1 in y.
        int directionX = velocityX > 0 ? 2 : -2;
        int directionY = velocityY > 0 ? 1 : -1;
        // Halving uses an arithmetic shift: 7 becomes 3 steps, so slideBy(7,7) moves at most 6
        // right and 3 down, while -7 becomes -4 steps.
        if (Math.abs(velocityY) > 1) {
            velocityY >>= 1;
        }
        while (velocityY != 0) {
            // The probes mark the edges of the collision box that moveX and moveY also use, x from
            // -6 to +5 and y from -3 to +2 around posX/posY. findBlocker tests from posX/posY,
            // which are written only after the loop.
            if (Engine.canWalkTo(nextX + (velocityY < 0 ? -1 + directionX : directionX), nextY + directionY + (velocityY < 0 ? -3 : 2)) && Engine.canWalkTo(nextX + (velocityX > 0 ? 5 + directionX : -6 + directionX), nextY + (velocityX > 0 ? directionY : directionY)) && this.findBlocker(directionX, directionY) == -1) {
                nextX += directionX;
                nextY += directionY;
                velocityY -= directionY;
            } else {
                break;
            }
        }
        this.posX = nextX;
        this.posY = nextY;
    }

    /**
     * Advances one pixel at a time up to |velocityX| and stops at the first probe failure or
     * blocking actor. blockedTries counts calls in a row that made no progress, so the sidestep
     * recursion ends after 4.
     */
    public final void moveX(int velocityX, int blockedTries) {
        if (velocityX == 0) {
            return;
        }
        boolean first = false;
        boolean sideClear = true;
        int blocker = -1;
        int direction = (velocityX > 0) ? 1 : -1;
        int nextX = this.posX;
        int remainingX = velocityX;
        while (remainingX != 0) {
            sideClear = true;
            // Corner probes one pixel ahead: upper (x+dir-1, y-3) and lower (x+dir, y+2);
            // sideClear then checks the leading edge, x-6 going left or x+5 going right.
            first = Engine.canWalkTo(nextX + direction + -1, this.posY + -3);
            if (first != false && Engine.canWalkTo(nextX + direction, this.posY + 2)) {
                sideClear = Engine.canWalkTo((remainingX < 0 ? -6 + nextX : 5 + nextX) + direction, this.posY);
                if (sideClear != false && (blocker = this.findBlocker(direction, 0)) == -1) {
                    nextX += direction;
                    remainingX -= direction;
                    continue;
                }
            }
            break;
        }
        // Calls that made progress reset the count; the fourth call in a row without progress
        // stops.
        if (nextX == this.posX) {
            ++blockedTries;
            if (blockedTries >= 4) { // give up after repeated blocked retries
                return;
            }
        } else {
            blockedTries = 0;
        }
        this.posX = nextX;
        /* the player sidesteps around blocking actors and tile corners */
        if (this.isPlayer() && remainingX != 0) {
            int velocityY = 0;
            if (blocker != -1) { // actor in the way
                // Steps one pixel vertically away from the blocking actor: a player above it
                // (smaller posY) goes up. Passing 4 makes a blocked sidestep return at once
                // instead of sidestepping again.
                velocityY = ((this.posY - actors[blocker].posY) < 0) ? -1 : 1;
                this.moveY(velocityY, 4);
                this.moveX(remainingX, blockedTries); /* reattempt moving */
                return;
            }
            if (!sideClear) {
                // Only the >> 8 of the cell index at the edge probe and one pixel further decides
                // the sign: equal gives -remainingX, different gives +remainingX; the inner
                // conditionals give the same value in both branches.
                velocityY = Engine.toCellIndex((remainingX < 0 ? -6 + nextX : 5 + nextX) + direction, this.posY) >> 8 == Engine.toCellIndex(remainingX < 0 ? -6 + nextX : 5 + nextX, this.posY) >> 8 ? remainingX > 0 ? -remainingX : -remainingX : remainingX > 0 ? remainingX : remainingX;
            } else {
                // sideClear true here means a corner probe stopped the walk: a blocked upper
                // corner slides down and a blocked lower corner slides up.
                if (!first) {
                    velocityY = Math.abs(remainingX);
                } else {
                    velocityY = -Math.abs(remainingX);
                }
            }
            // direction is ±1 but slideBy only uses its sign and moves 2 in x per step; remaining
            // 5 gives slideBy(1,-5), which is up to 3 steps of (2,-1).
            this.slideBy(direction, velocityY);
        }
    }

    /**
     * Mirror of moveX on the y axis, with the same 4-retry limit kept in blockedTries.
     */
    public final void moveY(int velocityY, int blockedTries) {
        if (velocityY == 0) {
            return;
        }
        boolean first = false;
        boolean blocked = true;
        int blocker = -1;
        int direction = (velocityY > 0) ? 1 : -1;
        int nextY = this.posY;
        int remainingY = velocityY;
        while (remainingY != 0) {
            blocked = true;
            // first is the left edge (x-6) and the second probe the right edge (x+5) on the next
            // row; blocked holds true when the leading-edge probe, (x-1, y-3) going up or (x, y+2)
            // going down, is walkable.
            first = Engine.canWalkTo(-6 + this.posX, nextY + direction);
            if (first != false && Engine.canWalkTo(5 + this.posX, nextY + direction)) {
                blocked = Engine.canWalkTo(remainingY < 0 ? -1 + this.posX : this.posX, (remainingY < 0 ? -3 + nextY : 2 + nextY) + direction);
                if (blocked != false && (blocker = this.findBlocker(0, direction)) == -1) {
                    nextY += direction;
                    remainingY -= direction;
                    continue;
                }
            }
            break;
        }
        if (nextY == this.posY) {
            ++blockedTries;
            if (blockedTries >= 4) { // give up after repeated blocked retries
                return;
            }
        } else {
            blockedTries = 0;
        }
        this.posY = nextY;
        if (this.isPlayer() && remainingY != 0) {
            int velocityX = 0;
            if (blocker != -1) { // actor in the way
                // Steps one pixel horizontally away from the blocking actor, then retries the
                // remaining vertical distance.
                velocityX = ((this.posX - actors[blocker].posX) < 0) ? -1 : 1;
                this.moveX(velocityX, 4);
                this.moveY(remainingY, blockedTries); /* reattempt moving */
                return;
            }
            if (!blocked) {
                // Equal high bytes of the two cell indices slide against the movement's sign (-1
                // when moving down), and different ones slide with it.
                velocityX = Engine.toCellIndex(remainingY < 0 ? -1 + this.posX : this.posX, (remainingY < 0 ? -3 + nextY : 2 + nextY) + direction) >> 8 == Engine.toCellIndex(remainingY < 0 ? -1 + this.posX : this.posX, remainingY < 0 ? -3 + nextY : 2 + nextY) >> 8 ? remainingY > 0 ? -1 : 1 : remainingY > 0 ? 1 : -1;
            } else {
                // A blocked left edge slides right and a blocked right edge slides left.
                if (!first) {
                    velocityX = 1;
                } else {
                    velocityX = -1;
                }
            }
            this.slideBy(velocityX, remainingY);
        }
    }

    /**
     * Builds a new sprite that is not stored on the actor. Without flag 16, inv is lowered by 4,
     * and that value picks all three table cells: index 7 gives inv 2 and ind 0. With flag 16,
     * index 4 gives inv 3 and ind 2. Table 0 is used with flag 16, otherwise table 1.
     */
    public final Sprite buildSprite() {
        int inv = this.index - 1;
        int ind;
        if (!this.hasFlag(16)) {
            ind = (inv -= 4) == 2 || inv == 3 ? 0 : inv;
        } else {
            ind = inv == 2 || inv == 3 ? inv - 1 : inv;
        }
        int[] cellIds = new int[]{Engine.paletteIndexTables[this.hasFlag(16) ? 0 : 1][0][inv], Engine.paletteIndexTables[this.hasFlag(16) ? 0 : 1][1][inv], Engine.paletteIndexTables[this.hasFlag(16) ? 0 : 1][2][ind], 5251484};
        Sprite sprite = new Sprite();
        sprite.setup(3896, cellIds, null, this.colorBytes, this.colorIndex);
        return sprite;
    }

    /**
     * Swaps the array references, so each actor takes the other's schedule array itself.
     */
    public final void swapSchedules(Actor other) {
        byte[] temp = this.weeklySchedule;
        this.weeklySchedule = other.weeklySchedule;
        other.weeklySchedule = temp;
    }

    /**
     * Resource 11 starts with a count byte and the player index byte, followed by one record per
     * actor from offset 2. playerIndex must be set before the loop, and the static frame, colour
     * and palette fields before readState, because the player's record builds its sprites from
     * them.
     */
    public static final void loadAll(int resourceIndex, int unused) {
        Engine.retainResource(resourceIndex);
        Engine.reloadResources();
        byte[] bytes = Engine.getResourceBytes(11);
        int cursor = 0;
        cursor += 1;
        actors = new Actor[Engine.readU8(bytes, 0)];
        cursor += 1;
        playerIndex = Engine.readU8(bytes, 1);
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor(i);
            cursor = actors[i].readState(bytes, cursor);
        }
        Engine.releaseResource(resourceIndex);
        Engine.reloadResources();
    }

    /**
     * The player checks each actor with flag 2 and gets the first index it cannot pass; it passes
     * itself through canPassActor's identity test. An NPC checks only the player, so NPCs never
     * block each other.
     */
    public final int findBlocker(int velocityX, int velocityY) {
        if (this.isPlayer()) {
            for (int i = 0; i < actors.length; i++) {
                Actor actor = actors[i];
                if (actor.hasFlag(2) && !this.canPassActor(i, velocityX, velocityY)) {
                    return i;
                }
            }
        } else {
            if (!this.canPassActor(playerIndex, velocityX, velocityY)) {
                return playerIndex;
            }
        }
        return -1;
    }

    /**
     * The way is clear when, after the step, the other actor is more than 13 pixels away in x or
     * more than 6 in y, or when the step moves away from it on either axis. Example: this at
     * (100,50), other at (110,50): a step of +1 in x leaves distX -9 and is blocked, while -1
     * moves away and passes.
     */
    public final boolean canPassActor(int actorIndex, int velocityX, int velocityY) {
        if(this == actors[actorIndex]) {
            return true;
        }
        int distX = this.posX + velocityX - actors[actorIndex].posX;
        int distY = this.posY + velocityY - actors[actorIndex].posY;
        boolean passX = (distX < 0) ? velocityX < 0 : velocityX > 0;
        boolean passY = (distY < 0) ? velocityY < 0 : velocityY > 0;
        if (Math.abs(distX) > 13 || Math.abs(distY) > 6 || passX || passY) {
            return true;
        }
        return false;
    }

    public final boolean isScheduledAt(int location) {
        // During the freeze window the actor whose index equals Engine.activeSlot never matches.
        if (Engine.activeSlot == this.index && (Engine.currentTime >= freezeStart) && (Engine.currentTime < freezeEnd)) {
            return false;
        } else {
            // Row comes from getField(0, 7), which must be 1..7. The column is getField(0, 11) / 6,
            // so it must be below 24 to stay within the row's 4 entries.
            byte code = this.weeklySchedule[(Engine.getField(0, 7) - 1) * 4 + (Engine.getField(0, 11) / 6)];
            // -2 matches every location.
            if (code == location || code == -2) { // wildcard code
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * While flag 2 is set this returns savedLocation, set on entering the action state; otherwise
     * it returns the schedule code, which may be the -2 wildcard.
     */
    public final int locationNow() {
        return this.hasFlag(2) ? this.savedLocation : this.weeklySchedule[(Engine.getField(0, 7) - 1) * 4 + (Engine.getField(0, 11) / 6)];
    }

    public final String takeEventMessage() {
        // Formats the actor's pending event with its text id and parameter, then removes it, so
        // each event yields its message once; null when none is pending.
        int index = Engine.indexOfEvent(this.index);
        if (index == -1) {
            return null;
        } else {
            String labelText = Engine.formatMessage(Engine.getText(Engine.messageTextIds[index] & 0xFFFF), this.index, Engine.messageParams[index], 0);
            Engine.removeEvent(index);
            return labelText;
        }
    }

    /**
     * Clears activeSprite before releasing each owned sprite so that the final step only releases
     * a sprite that is not owned here; this avoids releasing the same sprite twice. The status
     * sprite is not touched.
     */
    public final void releaseAll() {
        if (this.normalSprite != null) {
            if (this.activeSprite == this.normalSprite) {
                this.activeSprite = null;
            }
            this.normalSprite.release();
            this.normalSprite = null;
        }
        if (this.sideSprite != null) {
            if (this.activeSprite == this.sideSprite) {
                this.activeSprite = null;
            }
            this.sideSprite.release();
            this.sideSprite = null;
        }
        if (this.tailSprite != null) {
            if (this.activeSprite == this.tailSprite) {
                this.activeSprite = null;
            }
            this.tailSprite.release();
            this.tailSprite = null;
        }
        if (this.flashSprite != null) {
            if (this.activeSprite == this.flashSprite) {
                this.activeSprite = null;
            }
            this.flashSprite.release();
            this.flashSprite = null;
        }
        if (this.turnSprite != null) {
            if (this.activeSprite == this.turnSprite) {
                this.activeSprite = null;
            }
            this.turnSprite.release();
            this.turnSprite = null;
        }
        if (this.activeSprite != null) {
            this.activeSprite.release();
            this.activeSprite = null;
        }
    }

    /**
     * Pushes onto the stack and runs the new state's enter step with no args, so it cannot start
     * the action state, which needs args[0].
     */
    public final void setState(int state) {
        this.push(state, null);
    }

    private final void push(int state, int[] args) {
        this.stateStack[++this.stackTop] = state;
        this.dispatch(this.stackTop, this.stateStack[this.stackTop], 2, args);
    }

    /**
     * With cleanup, the top state and any above it run their exit step. The state below is not
     * re-entered, so it resumes with its next update.
     */
    public final void pop(boolean cleanup) {
        if (cleanup) {
            this.dispatch(this.stackTop, this.stateStack[this.stackTop], 3, null);
        }
        this.stackTop -= 1;
    }

    /**
     * Exits the top state and enters the new one at the same level, keeping the stack depth; the
     * args go to the new state's enter step.
     */
    private final void replace(int state, boolean cleanup, int[] args) {
        if (cleanup) {
            this.dispatch(this.stackTop, this.stateStack[this.stackTop], 3, null);
        }
        this.stateStack[this.stackTop] = state;
        this.dispatch(this.stackTop, this.stateStack[this.stackTop], 2, args);
    }

    /**
     * Levels outside 0..stackTop are ignored, and the handler comes from stateStack[level]. States
     * above 3 have no handler here.
     */
    private final void dispatch(int level, int state, int lifecycle, int[] args) {
        if (level < 0 || level > this.stackTop) {
            return;
        }
        // process the level above first when exiting this level
        if (lifecycle == 3) {
            // At the top level the recursive call gets level stackTop+1 and returns at once, so a
            // single exit runs.
            this.dispatch(level + 1, level < this.stackTop ? this.stateStack[level + 1] : -1, lifecycle, null);
        }
        switch (this.stateStack[level]) {
            case 0 -> this.handleMode(lifecycle, level, args);
            case 1 -> this.handleAction(lifecycle, level, args);
            case 2 -> this.handleWait(lifecycle, level, args);
            case 3 -> this.handleReturn(lifecycle, level, args);
        }
    }

    /*
     * State handlers: lifecycle 0 updates the state, 2 enters it and 3 exits it.
     */
    private final void handleMode(int lifecycle, int level, int[] args) {
        // Update runs the player's step, polls Engine.findInteraction at the current position
        // every 200 of the shared cooldown, and registers the actor for drawing.
        if (lifecycle == 0) {
            this.move();
            Actor.interactionCooldown -= Engine.frameDelta;
            if (Actor.interactionCooldown < 0) {
                Engine.findInteraction(this.posX, this.posY);
                Actor.interactionCooldown = 200;
            }
            Engine.visibleActors[Engine.visibleActorCount++] = this;
            if (level == this.stackTop) {
                // True at every minute except exactly 720.
                if (Engine.currentMinuteOfDay() > 720 || Engine.currentMinuteOfDay() < 720) {
                    // 0x208020 selects the button bits that open the return state, newly pressed
                    // ones only.
                    if (!Actor.interactionLocked && Engine.actionData != null && (Engine.keyState & ~Engine.prevKeys & 0x208020) != 0) {
                        // push runs handleReturn's enter step, which moves once and pushes screen
                        // 12.
                        this.push(3, args);
                        return;
                    }
                }
            }
        } else if (lifecycle == 2) {
            // Entering marks the actor active, which also makes it a candidate blocker in
            // findBlocker; exiting clears the mark.
            this.setFlag(2, true);
        } else if (lifecycle == 3) {
            this.setFlag(2, false);
        }
    }

    private final void handleAction(int lifecycle, int level, int[] args) {
        if (lifecycle == 0) {
            this.move();
            if (level == this.stackTop) {
                // Order matters: replace first runs this actor's exit step, which frees its route
                // slot with Engine.freeSlot, so allocSlot can hand that slot to the waiting actor.
                if (Actor.waitingActor != null && !Engine.isAwaiting(this.index)) {
                    this.replace(2, true, args);
                    int free = Engine.allocSlot();
                    Actor.waitingActor.replace(1, true, new int[]{free});
                    Actor.waitingActor = null;
                } else if (!this.hasFlag(2)) {
                    this.replace(2, true, args);
                } else if (this.hasFlag(256) || this.hasFlag(8) || this.isScheduledAt(Engine.currentLocation) || Engine.isAwaiting(this.index)) {
                    Engine.visibleActors[Engine.visibleActorCount++] = this;
                } else {
                    this.setFlag(8, true);
                    Engine.visibleActors[Engine.visibleActorCount++] = this;
                }
            }
        } else if (lifecycle == 2) {
            // Each entry builds a fresh normalSprite from the actor's own frames and colours, and
            // the exit step releases it through releaseAll.
            this.normalSprite = new Sprite();
            this.normalSprite.setup(6268, this.frameIds, null, this.colorBytes, this.colorIndex);
            this.selectSprite(0);
            this.setFlag(2, true);
            this.setFlag(8, false);
            this.setFlag(64, false);
            // args[0] must hold the route index; callers pass the free slot from allocSlot.
            this.setRoute(args[0]);
            /* start at the route's entry waypoint */
            if (Engine.spritesDirty || this.hasFlag(256)) {
                this.waypointIndex = Engine.routeStarts[this.route][0];
                this.posX = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 0] & 0xFF;
                this.posY = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 1] & 0xFF;
                this.timer = Engine.routeWaypoints[this.route][this.waypointIndex * 3 + 2] & 0xFF;
            }
            if (this.stateStack[this.stackTop] == 12 || this.stateStack[this.stackTop] == 13) {
                this.setFlag(32, true);
            }
            this.savedLocation = Engine.currentLocation;
        } else if (lifecycle == 3) {
            // The route index doubles as the slot id from allocSlot, so exiting returns it to the
            // pool.
            Engine.freeSlot(this.route);
            this.releaseAll();
            this.setFlag(256, false);
        }
    }

    private final void handleWait(int lifecycle, int level, int[] args) {
        if (lifecycle == 0) {
            // Any actor with flag 256, or scheduled at the current location, leaves this state:
            // the player to mode 0, and an NPC to the action state once a slot is free.
            if (level == this.stackTop && (this.hasFlag(256) || this.isScheduledAt(Engine.currentLocation))) {
                if (this.isPlayer()) {
                    this.replace(0, true, args);
                } else if (!Actor.actors[playerIndex].isAltSprite()) {
                    int free = Engine.allocSlot();
                    // A negative slot means none is free; only a flag-256 actor then queues
                    // itself, replacing any previous waitingActor.
                    if (free >= 0) {
                        this.replace(1, true, new int[]{free});
                    } else if (this.hasFlag(256)) {
                        Actor.waitingActor = this;
                    }
                }
            }
        } else if (lifecycle == 2) {
            // Entering clears flag 2, so findBlocker ignores the actor and locationNow uses its
            // schedule.
            this.setFlag(2, false);
        }
    }

    private final void handleReturn(int lifecycle, int level, int[] args) {
        if (lifecycle == 0) {
            // Keeps the actor drawn while the return screen is up; this state has no exit step, so
            // pop(true) runs nothing for it.
            Engine.visibleActors[Engine.visibleActorCount++] = this;
            if (level == this.stackTop) {
                return;
            }
        } else if (lifecycle == 2) {
            this.move();
            Engine.instance.pushScreen(12);
        }
    }
}
