/**
 * Keeps every projectile in a fixed pool of parallel arrays, so a bullet is a slot index shared by
 * the kind, state, position, velocity and range arrays. spawn hands out slots in order starting at
 * count, setPosition gives the slot a start point, and launch or activate puts it in state 1. Each
 * frame, updateAll walks the slots below count and moves only state 1 entries through moveOne.
 * moveOne picks a path by kind: an orbit for kind 10, a straight line for kinds 1, 2 and 3, and an
 * arc for any other kind. It then sweeps the hitbox from the old position to the new one in small
 * steps, testing enemies for kind 2 and the reflect zone or the player for the other kinds.
 * Positions and velocities are 16.16 fixed point, and drawX and drawY hold the integer part.
 */
public final class BulletPool {

    /**
     * spawn writes at index count and then increments it, so callers must keep count below this
     * value, for example by calling resetFrom between waves of bullets.
     */
    private static final int capacity =
            Unit.maxSlots * FantasyWarrior2_Good.maxUnits + 1;
    public static int[] kind = new int[capacity];
    public static int[] state;
    public static final int[] posX = new int[capacity];
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static int[] drawX;
    public static int[] drawY;
    public static int[] maxRange;
    public static int[] traveled;
    private static int[] startX;
    private static int[] startY;
    private static int[] scale;
    private static boolean[] hitFlag;
    public static int[] lifetime;
    public static int[] hitStrength;
    public static boolean[] removeFlag;
    // Active count
    public static int count;

    static {
        // Every per-slot array has capacity entries, so any index below capacity is valid in all
        // of them at once.
        state = new int[capacity];
        posY = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        drawX = new int[capacity];
        drawY = new int[capacity];
        maxRange = new int[capacity];
        traveled = new int[capacity];
        lifetime = new int[capacity];
        startX = new int[capacity];
        startY = new int[capacity];
        hitFlag = new boolean[capacity];
        scale = new int[capacity];
        hitStrength = new int[capacity];
        removeFlag = new boolean[capacity];
    }

    public static final void resetFrom(int startIdx) {
        // Every slot from startIdx to the end gets state 2, and slots below startIdx keep their
        // data, so resetFrom(0) clears the whole pool.
        for (int i = startIdx; i < capacity; i++) {
            markDead(i);
        }
        count = startIdx;
    }

    public static final void markDead(int idx) {
        state[idx] = 2;
    }

    // Spawn a bullet slot; returns slot index
    public static final int spawn(int bulletKind) {
        // The new slot is always the next one after the current count. The slot stays in state 0
        // with removeFlag set until launch or activate arms it.
        int idx = count;
        kind[idx] = bulletKind;
        state[idx] = 0;
        removeFlag[idx] = true;
        hitFlag[idx] = false;
        // In game mode 1 an orbiting bullet is created already in state 2 with no lifetime, so
        // updateAll never moves it.
        if (bulletKind == 10 && FantasyWarrior2_Good.gameMode == 1) {
            state[idx] = 2;
            lifetime[idx] = 0;
        }
        count++;
        return idx;
    }

    // Set bullet X/Y (16.16 fixed point) and the derived draw position
    public static final void setPosition(int px, int py, int idx) {
        posX[idx] = px;
        posY[idx] = py;
        // The arithmetic shift keeps the integer part and floors negatives: 0x28000 (2.5) gives 2,
        // and -0x8000 (-0.5) gives -1.
        drawX[idx] = px >> 16;
        drawY[idx] = py >> 16;
    }
    // Update all active bullets

    public static final void updateAll(int dt) {
        // Slots at or above count are ignored, even if they still hold state 1 data.
        for (int i = 0; i < count; i++) {
            if (state[i] == 1) {
                moveOne(dt, i);
                if (kind[i] == 10) {
                    // activate sets lifetime to 12000, so a kind 10 bullet expires once the dt
                    // values it receives add up to 12000.
                    lifetime[i] -= dt;
                    if (lifetime[i] <= 0) {
                        state[i] = 2;
                        removeFlag[i] = true;
                    }
                }
            }
            // This runs for kind 10 in any state and advances traveled by dt times maxRange.
            // moveOne derives the orbit angle from traveled, so maxRange acts as the angular rate
            // for this kind.
            if (kind[i] == 10) {
                traveled[i] += dt * maxRange[i];
            }
        }
    }

    public static final void activate(int idx) {
        removeFlag[idx] = false;
        // This arms a slot without launch, so velocity, traveled and start point keep whatever
        // values they already had.
        lifetime[idx] = 12000;
        state[idx] = 1;
    }

    // Move a single bullet and process collisions
    private static void moveOne(int dt, int idx) {
        int bk = kind[idx];
        int oldX = posX[idx];
        int oldY = posY[idx];
        int dx;
        int dy;
        // The default box is 0x170000 (23.0). Only kind 2 and arc shots shrink it below.
        int halfW = 0x170000;
        int halfH = 0x170000;
        // Orbiting bullet (kind 10)
        if (bk == 10) {
            // The current and previous angles both come from traveled, so the sweep starts at last
            // frame's point on the circle of radius 68 around posX.
            int angle = traveled[idx] >> 5;
            int prevAngle = (traveled[idx] - dt) >> 5;
            dx = posX[idx] + (FantasyWarrior2_Good.cos(angle) * 68);
            dy = posY[idx] + (FantasyWarrior2_Good.sin(angle) * 68);
            oldX = posX[idx] + (FantasyWarrior2_Good.cos(prevAngle) * 68);
            oldY = posY[idx] + (FantasyWarrior2_Good.sin(prevAngle) * 68);
        } // Straight-line bullets
        else if (bk == 1 || bk == 3 || bk == 2) {
            dx = posX[idx] + velX[idx] * dt;
            dy = posY[idx] + velY[idx] * dt;
            // The bounds check uses the position before this frame's move. A bullet flagged here
            // still finishes this frame's sweep and collision checks.
            if (isOutOfBounds(idx)) {
                state[idx] = 0;
                removeFlag[idx] = true;
            }
            if (bk == 3) {
                // This assigns the same value as the default, so kind 3 keeps the 23.0 box and
                // kind 1 does too.
                halfW = 0x170000;
                halfH = 0x170000;
            } else if (bk == 2) {
                halfW = 0x20000;
                halfH = 0x20000;
            }
        } // Arc shot (默认)
        else {
            // Mirroring past the halfway point makes t rise and then fall. With maxRange 1000,
            // half is 500, and traveled 700 gives t 300.
            int t = traveled[idx];
            int half = maxRange[idx] >> 1;
            if (t > half) {
                t = half - (t - half);
            }
            int arcMax = half - 200;
            int speed;
            // The result is a Q15 fraction of half. For t below arcMax it is linear: with half
            // 500, arcMax is 300, and t 150 gives (150<<15)/500 = 9830, about 0.3.
            if (t < arcMax) {
                speed = (t << 15) / (arcMax + 200);
            } else {
                // Past arcMax this is the value at arcMax plus the square of (t-arcMax)/half.
                // 6553600 is 200<<15, so multiplying by 6553600/half rescales the fraction of the
                // last 200 units to a fraction of half. At t 500 with half 500 this gives 19660 +
                // 5242 = 24902.
                speed = (arcMax << 15) / (200 + arcMax)
                        + (((((t - arcMax) << 15) / 200
                                * (6553600 / (arcMax + 200)) >> 15)
                                * ((((t - arcMax) << 15) / 200
                                * (6553600 / (arcMax + 200))) >> 15)) >> 15);
            }
            // For kind 0, scale is the launch distance and velX is the unit direction. velX times
            // speed therefore places the bullet at that fraction of the way from the start point
            // toward the target.
            speed = (speed * scale[idx]) >> 15;
            // This is checked before traveled is incremented, so the final frame still moves the
            // bullet and sweeps for hits.
            if (traveled[idx] >= maxRange[idx]) {
                state[idx] = 0;
                removeFlag[idx] = true;
            }
            dx = startX[idx] + velX[idx] * speed;
            dy = startY[idx] + velY[idx] * speed;
            halfW = 0xa0000;
            halfH = 0xa0000;
            traveled[idx] += dt;
        }
        int moveDX = dx - oldX;
        int moveDY = dy - oldY;
        // stepShift returns a shift count. The move is split into 2^shift equal steps, and the
        // arithmetic shift drops any remainder.
        int moveDist = FantasyWarrior2_Good.stepShift(moveDX, moveDY);
        int stepDX = moveDX >> moveDist;
        int stepDY = moveDY >> moveDist;
        // bw is half of halfW rounded up. 0x170000 gives 0x B8000?
        int bw = halfW - (halfW >> 1);
        int bh = halfH - (halfH >> 1);
        int bx = oldX - (bw >> 1);
        int by = oldY - (bh >> 1);
        boolean tryHitPlayer = true;
        Unit pu = FantasyWarrior2_Good.player;
        // A cooling-down player cannot be damaged anywhere along this frame's path.
        if (pu.isCoolingDown()) {
            tryHitPlayer = false;
        }
        int hitDir;
        // Direction codes: 3 for a move mostly toward +x, 0 for -x, 2 for +y and 1 for -y. A tie
        // between the axes counts as vertical.
        if (Math.abs(stepDX) > Math.abs(stepDY)) {
            hitDir = 3;
            if (stepDX < 0) {
                hitDir = 0;
            }
        } else {
            hitDir = 2;
            if (stepDY < 0) {
                hitDir = 1;
            }
        }
        // The loop runs 2^shift times, and each pass tests the box and then advances it by one
        // step.
        for (int step = 1 << moveDist; step >= 1; step--) {
            // Player bullet hits enemies
            if (bk == 2) {
                int n = FantasyWarrior2_Good.actorCount;
                int i;
                Unit ef;
                for (i = 0; i < n; i++) {
                    ef = FantasyWarrior2_Good.actors[i];
                    // An enemy is skipped if it is in state 4, if its pixelZ is at least the
                    // player's frame height, if its chaseTimer is in 1..1000, or if it does not
                    // contain the box corner.
                    if (ef.state == 4
                            || ef.pixelZ >= pu.frameHeight
                            || (ef.chaseTimer > 0 && ef.chaseTimer <= 1000)
                            || !ef.containsPoint(bx, by)) {
                        continue;
                    }
                    state[idx] = 0;
                    removeFlag[idx] = true;
                    // Full damage and a push apply only when bit 0 of damage is clear and the
                    // enemy is not subtype 3 in state 3. Otherwise takeDamage(0) still registers
                    // the hit.
                    if ((ef.damage & 1) == 0
                            && (ef.subtype != 3 || ef.state != 3)) {
                        ef.takeDamage(hitStrength[idx]);
                        ef.setPushDirection(hitDir);
                    } else {
                        ef.takeDamage(0);
                    }
                    // The return skips the final setPosition, so the bullet stays at its last
                    // committed position and only the first enemy found is hit.
                    return;
                }
            } // Rebound pathway
            else if (FantasyWarrior2_Good.reflectState > 0
                    && bk != 10 && bk != 0) {
                // hitFlag limits each bullet to one rebound. spawn and launch clear it. The zone
                // spans 13.0 either side of the player's x and 17.0 either side of the foot y.
                if ((bk == 1 || bk == 3) && !hitFlag[idx]
                        && bx < pu.worldX + 0xd0000
                        && bx + bw >= pu.worldX - 0xd0000) {
                    int footY = Unit.getPlayerFootY();
                    if (by < footY + 0x110000
                            && by + bh >= footY - 0x110000) {
                        hitFlag[idx] = true;
                        int bcx = bx + (bw >> 1);
                        int bcy = by + (bh >> 1);
                        // Only an axis moving toward the player's centre is flipped. stepDX and
                        // stepDY flip as well, so the remaining steps of this sweep already head
                        // back.
                        if ((bcx < pu.worldX && stepDX > 0)
                                || (bcx >= pu.worldX && stepDX < 0)) {
                            velX[idx] = -velX[idx];
                            stepDX = -stepDX;
                        }
                        if ((bcy < footY && stepDY > 0)
                                || (bcy >= footY && stepDY < 0)) {
                            velY[idx] = -velY[idx];
                            stepDY = -stepDY;
                        }
                        // Each rebound spends one charge, and reflecting ends when the charges
                        // reach zero.
                        FantasyWarrior2_Good.reflectCharges--;
                        if (FantasyWarrior2_Good.reflectCharges == 0) {
                            FantasyWarrior2_Good.reflectState = 0;
                        }
                    }
                }
            } // Hit player
            else if (tryHitPlayer
                    && Unit.overlapsActor(bx, by, bw, bh, pu)) {
                // Clearing this allows at most one player hit per move, even if later steps still
                // overlap.
                tryHitPlayer = false;
                if (pu.takeDamage(hitStrength[idx])) {
                    pu.setPushDirection(hitDir);
                }
            }
            bx += stepDX;
            by += stepDY;
        }
        // The position is saved from the box centre after the last step, which is about oldX plus
        // the whole move.
        setPosition(bx + (bw >> 1), by + (bh >> 1), idx);
    }

    // Check out-of-bounds
    private static boolean isOutOfBounds(int idx) {
        int px = posX[idx];
        int py = posY[idx];
        // The margin 2228224 is 0x220000, or 34.0 in 16.16. Each map unit counts as 1114112, or
        // 17.0.
        int margin = 2228224;
        return px < -margin
                || py < -margin
                || px > FantasyWarrior2_Good.mapWidth * 1114112 + margin
                || py > FantasyWarrior2_Good.mapHeight * 1114112 + margin;
    }

    // Launch bullet toward (tx,ty)
    public static final void launch(int tx, int ty, int speed, int idx) {
        int dx = tx - drawX[idx];
        int dy = ty - drawY[idx];
        int dist = FantasyWarrior2_Good.distance(dx, dy);
        int vx;
        int vy;
        // For kind 0, velocity becomes a 16.16 unit vector. maxRange becomes speed times distance
        // plus 400, so half minus 200 in moveOne equals speed times distance over 2.
        if (kind[idx] == 0) {
            vx = dx << 16;
            vy = dy << 16;
            startX[idx] = posX[idx];
            startY[idx] = posY[idx];
            maxRange[idx] = speed;
            if (dist != 0) {
                maxRange[idx] *= dist;
                maxRange[idx] += 0x190;
            }
            scale[idx] = dist;
        } else {
            // Other kinds get speed<<7 per unit along the direction. With dx 3, dy 4, speed 2 and
            // a distance of 5, vx is 3*256/5 = 153 and vy is 204.
            vx = dx * (speed << 7);
            vy = dy * (speed << 7);
        }
        // A zero distance skips the division to avoid dividing by zero, and kind 0 then keeps
        // maxRange equal to speed and scale 0.
        if (dist != 0) {
            vx /= dist;
            vy /= dist;
        }
        hitFlag[idx] = false;
        traveled[idx] = 0;
        velX[idx] = vx;
        velY[idx] = vy;
        state[idx] = 1;
        removeFlag[idx] = false;
    }
}
