/*
 * Models one game unit: the player-style unit, the AI enemies and the animated scenery. It holds
 * 16.16 fixed-point position, key-driven movement, tile collision, knockback, damage, and sprite
 * frame selection. Each tick, updateTick calls update, which turns the held virtual keys and any
 * knockback into motion. moveWithCollision then sweeps that motion against the tile map and calls
 * processCollision at each step. AI units steer by pressing one key at a time toward a waypoint,
 * choose targets through replan and relocate, and own projectile slots in BulletPool. Much of
 * their state is shared with the game's static fields. Units are built first, then spawnAt places
 * them, and initFromSpawn gives AI units their stats.
 */
import javax.microedition.lcdui.Image;

/**
 * World positions and altitude use 16.16 fixed point, and the pixel fields are those values
 * shifted right by 16. A map tile is 17 px, so 1114112 (17 << 16) is one tile in world units,
 * 557056 is half a tile and 278528 is a quarter.
 */
public final class Unit {

    /**
     * Integer pixel copies of the world position. update refreshes them after movement, and
     * setPixelPos sets both at once; getScreenX and getScreenY draw from them.
     */
    public int   pixelX, pixelY;
    public int   pixelZ;
    /**
     * Fixed-point ground position of the unit's feet. Hitboxes are centred half a frame height
     * above it, since frameHeight << 15 is half the frame height in fixed point.
     */
    public int   worldX, worldY;
    /**
     * Position at the start of the current update. hasMoved, snapToWaypoint's crossing test and
     * moveWithCollision's sweep all compare against it, so it must be saved before any movement is
     * applied.
     */
    public int   prevX, prevY;
    public int   altitude;
    private int  prevAltitude;
    public int   hitX, hitY;
    /**
     * Milliseconds into the current leap and the leap's total length. findLandingSpot sets
     * pathLength, and updateBehavior advances pathTime while the leaping subtype is attacking.
     */
    private int  pathTime;
    private int  pathLength;
    /**
     * Pixel position where the leap started; the arc is interpolated from here.
     */
    private int  pathStartX, pathStartY;
    private int  targetPx, targetPy;
    /**
     * Full pixel displacement from the leap start to the landing target.
     */
    private int  stepX, stepY;
    /**
     * number tells units apart in overlap checks and is what the player records in touchedUnit;
     * group is copied onto the player when it touches this unit.
     */
    public int   number, group;
    /**
     * Milliseconds of movement, used for walk frames. For AI units it is driven negative while
     * standing still, and passing -1000 triggers a replan.
     */
    private int  animTime;

    /**
     * Set when a movement key moved the unit this tick. updateTick clears it before update for
     * kind 0, and the kind 0 contact checks in processCollision only run while it is set.
     */
    private boolean moving;

    /**
     * Virtual keys pressed through pressKey: 0 moves up, 1 right, 2 down, 3 left. update applies
     * only the first held key in the order up, down, left, right.
     */
    private boolean[] keysDown;

    public int facing; // 0=west, 1=north, 2=south, 3=east

    /**
     * Milliseconds of knockback left; drainDash spends it and update moves the unit by pushX and
     * pushY per millisecond spent.
     */
    public int dashTimer;

    /**
     * While positive, held keys produce no motion, pressKey ignores input and AI attacks pause.
     * Kind 0 gets 2000 ms on death and 2080 ms from a landing shock.
     */
    public int recoverTimer;
    /**
     * Invulnerability countdown in ms, lowered every update. isCoolingDown holds while it is zero
     * or more, so takeDamage ignores hits then. takeDamage sets 1500 for kind 0 and 750 for
     * others, and resetTarget sets 2000.
     */
    public int cooldown;

    /**
     * Shock window after a leap lands; updateBehavior lowers it five times faster than real time.
     */
    public int landingTimer;

    /**
     * Marks a contact as already handled so the same overlap is not processed again each step;
     * this class only ever sets it.
     */
    public boolean alreadyHit;

    /**
     * -1 until collectPickups copies a trigger's id byte, read as 0..255, into it.
     */
    public int pickupId;

    /**
     * Set while the unit is the one driving a knockback exchange; the dash frames for kind 0 need
     * it.
     */
    public boolean engaged;

    /**
     * Written by checkExit when upward movement is stopped on an exit tile: atEdge when the level
     * is high enough, and gateType and linkId from the exit record.
     */
    public boolean atEdge;
    public int gateType;
    public int linkId;

    /**
     * Set by checkExit when an exit tile is reached below its level requirement and its gate type
     * is under 2.
     */
    public boolean wallHit;

    /**
     * Index of the last item overlapped; findTouchedItem will not report the same index twice in a
     * row.
     */
    public int touchedItem;

    /**
     * Half the hitbox width and height in fixed point, set by the scaleHitbox methods from the
     * frame size.
     */
    public int halfW;
    public int halfH;

    public static final int maxSlots    = 10;
    /**
     * BulletPool slot indices owned by this unit. The first volleySize entries are orbiting
     * projectiles, and the entries up to projectileCount are shot slots. volleySize plus the shot
     * count must fit in maxSlots.
     */
    public int[]            projectileIds;
    private int             projectileCount;

    /**
     * Shots launched in the current attack, counted from volleySize so that it reaches
     * projectileCount when every shot slot has fired.
     */
    private int shotsFired;

    /**
     * True when the current attack should release the orbiting projectiles instead of firing shot
     * slots; startAttack sets it once the last orbit slot's lifetime has run out.
     */
    private boolean lastShot;
    public int  volleySize;
    /**
     * Chase countdown in ms for mode 3 units. Between 1 and 1000 the unit stops walking and pulses
     * its frames, and below 500 it is winding up.
     */
    public int  chaseTimer;
    /**
     * Becomes true once a mode 3 unit has jumped straight to its destination during the wind-up,
     * so the jump happens once per chase.
     */
    private boolean reached;
    /**
     * True while following a collision detour set by setWaypoint; moveTowardTarget then alternates
     * axes instead of stepping toward the target.
     */
    private boolean forcedMove;
    /**
     * Set by relocate and cleared at the start of each AI tick. While it is set, overlapsOther
     * skips its check, so one tick can relocate at most once for overlap.
     */
    private boolean snapped;

    /**
     * Ms left of the hit or heal flash. The constructor starts it at -500 so a new unit does not
     * flash.
     */
    public int flashTimer;
    public static final int flashTime = 250;
    public static final int aggroTime = 200;

    /**
     * Signed size of the last health change: negative for damage, positive for healing.
     */
    public int lastDamage;

    public int deathTimer;

    /**
     * Set to aggroTime on each melee swing and lowered every AI tick.
     */
    public int aggroTimer;
    public Image sprite;
    /**
     * Maps a subtype to an index into sizeDivisors for the constructor's frame count.
     */
    public static final int[] subtypeMap = {
        1,0,1,2,3,4,12,5,6,11,8,7,13,9,10,14,15,16,17,18,19
    };

    /**
     * Attack reach in fixed point, reachTiles quarter tiles; for example 8 gives 2 tiles, or 34
     * px.
     */
    private int reachRange;
    /**
     * Ms until the next periodic replan (game mode 1) or relocate (other modes).
     */
    private int repathTimer;
    /**
     * Set once the current attack has delivered its action; update then waits for the wind-down
     * before resetAttack.
     */
    private boolean attackDone;
    /**
     * Set by takeDamage for subtypes 5 and 6; a missed melee swing then clears it and restarts the
     * attack timing.
     */
    private boolean stuck;

    public static final int[] frameIds = {
        -2147483618, -2147483622, -2147483617, -2147483620, -2147483616,
        -2147483621, -2147483613, -2147483645, -2147483615, -2147483645,
        -2147483625, -2147483614, -2147483619, -2147483612, -2147483611,
        -2147483610, -2147483609, -2147483604, -2147483603
    };

    public static final int[] frameMasks = {
        -1, -1, -1, -1, -1, -1, -1, -2147483580,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    // frames per sprite strip, looked up through subtypeMap
    private static final int[] sizeDivisors = {
        6, 14, 2, 4, 12, 6, 10, 23, 7, 23, 19, 10, 12, 14, 4, 3, 4, 5, 5
    };
    public int kind;
    public int subtype;
    public int frameWidth;
    public int frameHeight;
    /**
     * Movement mode. 0 heads for the player's tile through retargetToPlayer; 3 uses the chase
     * countdown and wind-up jump; the others reroute through relocate.
     */
    public int mode;
    /**
     * Attack style checked throughout: 0 strikes once with tryMeleeHit, 1 charges and hurts on
     * body contact, 2 fires projectiles through fireVolley.
     */
    public int aiMode;
    public int hitStrength;
    public int health;
    public int maxHealth;
    /**
     * 2 after spawn and resetAttack, 3 while attacking, 4 once a dead unit has finished its death
     * delay; updateTick skips units in state 4.
     */
    public int state;

    /**
     * Fixed-point point the unit is walking to right now; snapToWaypoint detects when it is
     * crossed.
     */
    public int waypoint_x;
    public int waypoint_y;

    /**
     * Walking speed factor: velocity is moveSpeed * 272 units per ms. For example 19 gives 5168
     * units per ms, about 79 px per second.
     */
    private int           moveSpeed;
    private int           baseSpeed;

    /**
     * Ms spent in the attack state; frame choice and attack timing compare it with attackDelay.
     */
    private int           alertTime;
    private int           attackDelay;
    /**
     * Ms that actionTimer must reach before processCollision may start an attack. It is
     * baseAggroThreshold plus a random offset that is rolled again on every resetAttack.
     */
    private int           aggroThreshold;
    private int           baseAggroThreshold;

    /**
     * Ms until the next shot in a volley; shootInterval is the normal gap between shots.
     */
    private int           shootCooldown;
    private int           shootInterval;
    /**
     * Ms since the last resetAttack, raised every AI tick; takeDamage may jump it close to
     * aggroThreshold.
     */
    private int           actionTimer;
    /**
     * Set for a melee swing and cleared if the swing connects; this class only writes it.
     */
    public boolean        dirLocked;

    /**
     * Knockback velocity in fixed point per ms, applied for as long as dashTimer lasts.
     */
    public int            pushX, pushY;

    /**
     * facesRight adds the 256 mirror flag to frames for several subtypes; tryMeleeHit copies it
     * into prevFacesRight.
     */
    public boolean        prevFacesRight;

    public boolean        facesRight;

    /**
     * Number of the unit last touched, or -1 after resetTarget; interact only deals hits once it
     * is not -1.
     */
    public int              touchedUnit;

    /**
     * Inclusive tile rectangle the unit may walk in; set by updateBounds and used to clamp
     * waypoints and to trigger relocate at its edges.
     */
    private int               tile_x1;
    private int               tile_x2;
    private int               tile_y1;
    private int               tile_y2;

    /**
     * Hitbox width in whole tiles, at least 1; relocate and the spot searches look for this many
     * free tiles.
     */
    private int               sizeTiles;

    /**
     * Fixed-point destination; reaching it makes moveTowardTarget call replan.
     */
    public int          targetX;
    public int          targetY;

    public int damage;

    public int shotSpeed;

    /**
     * Builds a unit from a sprite strip. The frame width is the strip width divided by a frame
     * count chosen from kind and subtype, and the hitbox starts at half the frame. The unit faces
     * south with no keys or projectiles; position and stats come later from spawnAt and
     * initFromSpawn.
     */
    public Unit(int kind, int subtype, Image sprite) {
        this.kind = kind;
        this.moveSpeed = 19;
        this.health = 1;
        this.flashTimer = -500;
        this.pixelZ = 0;
        this.deathTimer = 0;
        this.landingTimer = 0;
        // Kind 0 keeps 23 frames. Example for another kind: kind 1, subtype 0 looks up
        // subtypeMap[0] = 1, then sizeDivisors[1] = 14, so frameWidth is a fourteenth of the
        // strip.
        int frameCount = 23;
        this.sprite = sprite;
        this.frameHeight = sprite.getHeight();
        if(this.kind != 0) {
            this.subtype = subtype;
            if(this.kind == 2) {
                // Kind 2 uses 19 frames below subtype 10, and subtypes 10 to 14 use map entries 15
                // to 19. Any other kind 2 subtype keeps 23.
                if(subtype < 10) {
                    frameCount = 19;
                } else if(subtype == 10) {
                    frameCount = sizeDivisors[subtypeMap[15]];
                } else if(subtype == 11) {
                    frameCount = sizeDivisors[subtypeMap[16]];
                } else if(subtype == 12) {
                    frameCount = sizeDivisors[subtypeMap[17]];
                } else if(subtype == 13) {
                    frameCount = sizeDivisors[subtypeMap[18]];
                } else if(subtype == 14) {
                    frameCount = sizeDivisors[subtypeMap[19]];
                }
            } else {
                frameCount = sizeDivisors[subtypeMap[this.subtype]];
            }
        }
        this.altitude = this.pixelZ << 16;
        this.frameWidth = sprite.getWidth() / frameCount;
        this.keysDown = new boolean[9];
        this.clearKeys();
        this.pickupId = -1;
        this.wallHit = false;
        this.atEdge = false;
        // Default hitbox is half the frame on both axes, which also sets sizeTiles.
        this.scaleHitboxAll(50);
        if(this.kind == 2 && this.subtype == 11 && FantasyWarrior2_Good.level < 25) {
            this.scaleHitbox(40, 75);
        }
        this.animTime = 0;
        this.recoverTimer = 0;
        this.facing = 2;
        this.projectileIds = new int[maxSlots];
        this.projectileCount = 0;
    }

    public final boolean isAlive() {
        return this.health > 0;
    }

    /**
     * Sets the hitbox from separate width and height percentages. Dividing by 200 instead of 100
     * gives half extents, which are then shifted into fixed point.
     */
    private void scaleHitbox(int widthPercent, int heightPercent) {
        this.halfW = this.frameWidth * widthPercent / 200;
        this.halfH = this.frameHeight * heightPercent / 200;
        this.halfW <<= 16;
        this.halfH <<= 16;
        // Shifting the fixed-point half width right by 15 instead of 16 doubles it back to the
        // full width in pixels. Example: 40 px at 100% gives halfW 20 px, width 40, 40 / 17 = 2
        // tiles, rounded up to 3 below.
        int width = this.halfW >> 15;
        this.sizeTiles = width / 17;
        if(this.sizeTiles == 0) {
            this.sizeTiles = 1;
        }

        // Rounds the tile count up: a partial tile past the first adds one more. Example: a 12 px
        // frame at 50% gives halfW 3 px, width 6 px, so 1 tile.
        if(width > 17 && width % 17 != 0) {
            ++this.sizeTiles;
        }

    }

    /**
     * Same as scaleHitbox with one percentage for both axes; the constructor uses 50 and
     * initFromSpawn passes its hitboxPercent.
     */
    private void scaleHitboxAll(int percent) {
        this.halfW = this.frameWidth * percent / 200;
        this.halfH = this.frameHeight * percent / 200;
        this.halfW <<= 16;
        this.halfH <<= 16;
        int width = this.halfW >> 15;
        this.sizeTiles = width / 17;
        if(this.sizeTiles == 0) {
            this.sizeTiles = 1;
        }

        if(width > 17 && width % 17 != 0) {
            ++this.sizeTiles;
        }

    }

    /**
     * Places the unit at the centre of a tile (column * 17 + 8 px) in state 2 with cleared attack
     * timers. updateBounds must follow the position change because the walking area is built
     * around the new tile.
     */
    public final void spawnAt(int number, int group, int column, int row) {
        this.state = 2;
        this.alertTime = 0;
        this.aggroTimer = 0;
        this.attackDone = false;
        this.chaseTimer = 0;
        this.number = number;
        this.group = group;
        this.setPixelPos(column * 17 + 8, row * 17 + 8);
        this.updateBounds();
    }

    /**
     * Origin point for the first projectile of subtype 2, to the side of and above the feet.
     */
    private int getSpawnX() {
        return this.worldX + this.frameWidth * 1048576 / 34;
    }

    private int getSpawnY() {
        return this.worldY - this.frameHeight * 56173;
    }

    /**
     * Projectile origin in front of the body, mirrored by facesRight, for subtype 8.
     */
    private int getSideX() {
        return this.facesRight?this.worldX + (this.frameWidth << 16) * 8 / 21:this.worldX - (this.frameWidth << 16) * 8 / 21;
    }

    private int getSideY() {
        return this.worldY - (this.frameHeight << 16) * 19 / 22;
    }

    /**
     * Projectile origin at the left of the body and near its top, lifted by altitude, for subtype
     * 7.
     */
    private int getLeftX() {
        return this.worldX - (this.frameWidth << 16) * 9 / 20;
    }

    private int getTopY() {
        return this.worldY - (this.frameHeight << 16) * 9 / 10 - this.altitude;
    }

    /**
     * Gives an AI unit its stats and projectiles. It must run after spawnAt, because the final
     * replan and relocate use the bounds that spawnAt set. Speed is 3 by default and 0 when
     * levelIndex equals playerIndex. Only game mode 1 uses the given speed and stores it as
     * baseSpeed, which resetAttack restores.
     */
    public final void initFromSpawn(int speed, int hitStrength, int health, int mode, int attackDelay, int aiMode, int reachTiles, int shotSpeed, int baseAggroThreshold, int shootInterval, int shotCount, int volleySize, int shotKind, int orbitRadius, int hitboxPercent, int damage) {
        this.moveSpeed = 3;
        this.cooldown = 0;
        if(FantasyWarrior2_Good.levelIndex == FantasyWarrior2_Good.playerIndex) {
            this.moveSpeed = 0;
        }

        if(FantasyWarrior2_Good.gameMode == 1) {
            this.moveSpeed = speed;
            this.baseSpeed = speed;
        }

        this.damage = damage;
        this.hitStrength = hitStrength;
        this.health = health;
        this.maxHealth = this.health;
        this.attackDelay = attackDelay;
        this.mode = mode;
        this.aiMode = aiMode;
        this.baseAggroThreshold = baseAggroThreshold;
        // aggroThreshold is baseAggroThreshold with a random offset in -1024..+1023.
        this.aggroThreshold = baseAggroThreshold + (FantasyWarrior2_Good.nextRandom() & 2047) - 1024;
        this.shootInterval = shootInterval;
        this.projectileCount = 0;
        this.stuck = false;
        this.volleySize = volleySize;
        if(volleySize > 0) {
            // spread the orbiting slots evenly around the circle
            int phaseStep = 16384 / volleySize;

            for(int n = 0; n < volleySize; ++n) {
                // Orbiting slots use BulletPool kind 10; maxRange holds the orbit radius and
                // traveled the starting phase.
                this.projectileIds[this.projectileCount] = BulletPool.spawn(10);
                int slot = this.projectileIds[this.projectileCount];
                BulletPool.maxRange[slot] = orbitRadius;
                // Example: volleySize 4 gives a phaseStep of 4096, so the slots start at 0, 4096,
                // 8192 and 12288.
                BulletPool.traveled[slot] = phaseStep * n;
                ++this.projectileCount;
            }
        }

        // Shooters add shotCount slots of shotKind after the orbit slots. Every owned slot,
        // orbiting ones included, then takes this unit's hitStrength.
        if(this.aiMode == 2) {
            for(int n = 0; n < shotCount; ++n) {
                this.projectileIds[this.projectileCount++] = BulletPool.spawn(shotKind);
            }

            for(int n = 0; n < this.projectileCount; ++n) {
                BulletPool.hitStrength[this.projectileIds[n]] = this.hitStrength;
            }
        }

        // Mode 0 starts actionTimer at the base threshold, so its first attack becomes possible at
        // once or within about a second, depending on the random offset in aggroThreshold.
        if(this.mode == 0) {
            this.actionTimer = baseAggroThreshold;
        }

        this.reachRange = reachTiles * 278528;
        this.shotSpeed = shotSpeed;
        this.scaleHitboxAll(hitboxPercent);
        this.repathTimer = 1000;
        this.clearKeys();
        // Runs the per-subtype behaviour once with zero elapsed time, so subtype-specific
        // positions and heights are set before the first tick.
        this.updateBehavior(0);
    }

    /**
     * Sets the walking area to the 7x7 tiles centred on the current tile. In game mode 1 it is
     * instead the whole map inside a border: columns 1 to mapWidth-2 and rows 3 to mapHeight-2.
     * The target is pinned to the current position, so the replan that follows treats the unit as
     * arrived and picks a route.
     */
    public final void updateBounds() {
        int column = toTileX(this.worldX);
        int row = toTileY(this.worldY);
        this.tile_x1 = column - 3;
        this.tile_x2 = column + 3;
        this.tile_y1 = row - 3;
        this.tile_y2 = row + 3;
        this.targetX = this.worldX;
        this.targetY = this.worldY;
        if(FantasyWarrior2_Good.gameMode == 1) {
            this.tile_x1 = 1;
            this.tile_y1 = 3;
            this.tile_x2 = FantasyWarrior2_Good.mapWidth - 2;
            this.tile_y2 = FantasyWarrior2_Good.mapHeight - 2;
        }

        this.replan();
    }

    /**
     * Moves the unit and pins the target to it, so the unit counts as arrived and the next
     * planning step calls replan.
     */
    public final void setWorldPos(int x, int y) {
        this.worldX = x;
        this.worldY = y;
        this.targetX = this.worldX;
        this.targetY = this.worldY;
    }

    /**
     * Chooses a new destination tile inside the walking area, slides it sideways onto a run of
     * sizeTiles free tiles, and starts walking there with setDestination.
     */
    public final void relocate() {
        int spanX = this.tile_x2 - this.tile_x1;
        int spanY = this.tile_y2 - this.tile_y1;
        int tx;
        int ty;
        // Outside game mode 0, units with a mode other than 0 split the area into four quadrants
        // around its centre tile.
        if(this.mode != 0 && FantasyWarrior2_Good.gameMode != 0) {
            // pick a quadrant of the area that differs from the player's
            int quadX = 0;
            int quadY = 0;
            int halfX = spanX >> 1;
            int halfY = spanY >> 1;
            int playerRight = 0;
            int playerBelow = 0;
            int centerX = (this.tile_x1 + halfX) * 1114112;
            int centerY = (this.tile_y1 + halfY) * 1114112;
            Unit player = FantasyWarrior2_Good.player;
            if(player.worldX > centerX) {
                playerRight = 1;
            }

            if(player.worldY > centerY) {
                playerBelow = 1;
            }

            int selfRight = 0;
            int selfBelow = 0;
            if(this.worldX > centerX) {
                selfRight = 1;
            }

            if(this.worldY > centerY) {
                selfBelow = 1;
            }

            // Case by case, the chosen quadrant differs from both the unit's and the player's. If
            // they are on different sides, the unit stays on its own side and crosses the other
            // axis. If they share a quadrant, random flips change at least one axis.
            int otherX = -selfRight + 1;
            int otherY = -selfBelow + 1;
            if(selfRight != playerRight) {
                quadX = selfRight;
                quadY = otherY;
            } else if(selfBelow != playerBelow) {
                quadY = selfBelow;
                quadX = otherX;
            } else {
                int flipped = 0;
                if((FantasyWarrior2_Good.nextRandom() & 1) == 0) {
                    flipped = 1;
                    quadX = otherX;
                }

                if((FantasyWarrior2_Good.nextRandom() & 1) == 0) {
                    flipped = 1;
                    quadY = otherY;
                }

                if(flipped == 0) {
                    if((FantasyWarrior2_Good.nextRandom() & 1) == 0) {
                        quadX = otherX;
                    } else {
                        quadY = otherY;
                    }
                }
            }

            // A random tile inside the chosen quadrant: an offset within half the span, plus half
            // the span when the quadrant is the second one on that axis.
            int offsetX = FantasyWarrior2_Good.nextRandom() % halfX;
            int offsetY = FantasyWarrior2_Good.nextRandom() % halfY;
            int cellX = offsetX + halfX * quadX;
            int cellY = offsetY + halfY * quadY;
            tx = cellX + this.tile_x1;
            ty = cellY + this.tile_y1;
        } else {
            // Units in mode 0, and any unit in game mode 0, take a uniformly random tile in the
            // area instead.
            tx = FantasyWarrior2_Good.nextRandom() % spanX + this.tile_x1;
            ty = FantasyWarrior2_Good.nextRandom() % spanY + this.tile_y1;
        }

        byte[] tileMap = FantasyWarrior2_Good.tileMap;
        int mapWidth = FantasyWarrior2_Good.mapWidth;
        int side = 0;
        // Scans left from the chosen tile, counting contiguous free tiles until a solid tile stops
        // the scan. A run of sizeTiles found this way moves tx to the run's leftmost tile and
        // marks side 2.
        if(ty >= 0 && tx >= 0 && tx < mapWidth && ty < FantasyWarrior2_Good.mapHeight) {
            int start = ty * mapWidth + tx;
            int found = 0;
            int free = 0;
            int index = start;
            for(int x = tx; x >= 0 && found == 0; --x) {
                if(readTileFlag(tileMap[index]) == 0) {
                    ++free;
                    if(free == this.sizeTiles) {
                        tx = x;
                        found = 1;
                        side = 2;
                    }
                } else {
                    x = -1;
                }

                --index;
            }

            // If the left scan failed, scans right the same way; a run found there leaves tx on
            // the run's rightmost tile and marks side 1.
            if(found == 0) {
                int freeRight = 0;
                int indexRight = start;
                for(int x = tx; x < mapWidth && found == 0; ++x) {
                    if(readTileFlag(tileMap[indexRight]) == 0) {
                        ++freeRight;
                        if(freeRight == this.sizeTiles) {
                            tx = x;
                            found = 1;
                            side = 1;
                        }
                    } else {
                        x = 10000;
                    }

                    ++indexRight;
                }
            }

            // Only mode 3 units in game mode 1 retry past walls. A solid tile resets the run count
            // instead of ending the scan, so any free run in that direction of the row will do.
            if(found == 0 && FantasyWarrior2_Good.gameMode == 1 && this.mode == 3) {
                // keep scanning past walls for a run of free tiles
                int indexLeft = start;
                int runLeft = 0;
                for(int x = tx; x >= 0 && found == 0; --x) {
                    if(readTileFlag(tileMap[indexLeft]) == 0) {
                        ++runLeft;
                        if(runLeft == this.sizeTiles) {
                            tx = x;
                            found = 1;
                            side = 2;
                        }
                    } else {
                        runLeft = 0;
                    }

                    --indexLeft;
                }

                if(found == 0) {
                    int runRight = 0;
                    int indexRight = start;
                    for(int x = tx; x < mapWidth && found == 0; ++x) {
                        if(readTileFlag(tileMap[indexRight]) == 0) {
                            ++runRight;
                            if(runRight == this.sizeTiles) {
                                tx = x;
                                found = 1;
                                side = 1;
                            }
                        } else {
                            runRight = 0;
                        }

                        ++indexRight;
                    }
                }
            }
        }

        // Side 0 (no run found) aims at the tile centre. Side 2 puts the hitbox's left edge on
        // tx's left edge, and side 1 puts its right edge on tx's right edge. Example with halfW of
        // one tile: side 2 centres on the boundary between tx and tx+1, and side 1 centres on tx's
        // left edge.
        int destY = ty * 1114112 + 557056;
        int tileLeft = tx * 1114112;
        int destX;
        if(side == 0) {
            destX = tileLeft + 557056;
        } else if(side == 2) {
            destX = tileLeft + this.halfW;
        } else {
            destX = tileLeft - (this.halfW - 1114112);
        }

        // Marks the unit as placed this tick, so overlapsOther skips its check. Otherwise the call
        // chain setDestination, moveTowardTarget, overlapsOther, relocate could repeat within the
        // tick.
        this.snapped = true;
        // A mode 3 unit in its wind-up jumps straight to the destination, and reached stops this
        // from repeating.
        if(this.mode == 3 && this.isWindingUp()) {
            this.worldX = destX;
            this.worldY = destY;
            this.reached = true;
        }

        this.setDestination(destX, destY);
    }

    /**
     * Clears the recorded contact and starts 2000 ms during which interact records no new touch
     * and takeDamage ignores hits.
     */
    public final void resetTarget() {
        this.touchedUnit = -1;
        this.cooldown = 2000;
    }

    public final boolean isCoolingDown() {
        return this.cooldown >= 0;
    }

    public final void clearKeys() {
        for(int n = 0; n < 9; ++n) {
            this.keysDown[n] = false;
        }

    }

    /**
     * Holds a virtual key. Input is ignored while the game locks input, which applies to AI
     * steering too because it presses keys the same way, and while recovering. Keys accumulate
     * until clearKeys.
     */
    public final void pressKey(int key) {
        if(FantasyWarrior2_Good.isInputLocked() || this.recoverTimer > 0) return;
        this.keysDown[key] = true;
        // Update facing from held keys (priority: left > up > right > down)
        if (this.keysDown[3]) { this.facesRight = false; this.facing = 0; }
        else if (this.keysDown[0]) { this.facing = 1; }
        else if (this.keysDown[1]) { this.facesRight = true; this.facing = 3; }
        else if (this.keysDown[2]) { this.facing = 2; }
    }

    public final int getSpriteIndex() {
        return this.computeFrame();
    }

    /**
     * Picks the sprite frame for the current state. The low bits index the frame in the strip, and
     * 256 marks a mirrored frame. The kind 0 branch, which also serves kind 1 subtype 11, can
     * change facing as a side effect.
     */
    private int computeFrame() {
        int frame = 0;
        // Kind 1 subtype 11 fails this test, so it falls through to the kind 0 frame selection
        // below.
        if(this.kind != 0 && (this.kind != 1 || this.subtype != 11)) {
            if(this.kind == 1) {
                if(this.subtype != 0 && this.subtype != 2) {
                    if(this.subtype == 12) {
                        if(this.state == 3) {
                            if(this.lastShot) {
                                // Subtype 12 while attacking cycles frames 2 to 4 every 100 ms of
                                // alertTime when releasing orbiters, or alternates 5 and 6 every
                                // 128 ms otherwise.
                                frame = 2 + Math.abs(this.alertTime / 100) % 3;
                            } else {
                                frame = 5 + (this.alertTime >> 7 & 1);
                            }
                        } else {
                            // Idle frames alternate as bit 10 of the shared animSeed flips.
                            frame = 0 + (FantasyWarrior2_Good.animSeed >> 10 & 1);
                        }

                        if(this.subtype != 2 && this.facesRight) {
                            frame |= 256;
                        }
                    } else if(this.subtype == 10) {
                        if(this.recoverTimer > 0) {
                            return 0;
                        }

                        // The last second of a chase is split into six bands of about 166 ms,
                        // played in the order 4, 5, 6, 6, 5, 4 as chaseTimer counts down, giving a
                        // rise and fall.
                        if(this.chaseTimer > 0 && this.chaseTimer <= 1000) {
                            if(this.chaseTimer > 833) {
                                frame = 4;
                            } else if(this.chaseTimer > 666) {
                                frame = 5;
                            } else if(this.chaseTimer > 500) {
                                frame = 6;
                            } else if(this.chaseTimer > 333) {
                                frame = 6;
                            } else if(this.chaseTimer > 166) {
                                frame = 5;
                            } else {
                                frame = 4;
                            }
                        } else if(this.alertTime > this.attackDelay >> 1) {
                            frame = 2;
                            if(this.alertTime > this.attackDelay) {
                                frame = 3;
                            }
                        } else {
                            frame = 0 + (FantasyWarrior2_Good.animSeed >> 9 & 1);
                        }
                    }
                } else {
                    // Subtypes 0 and 2 walk between frames 3 and 4 every 128 ms of animTime.
                    // Standing, they show wind-up frames 4, 5 and 6 at a third, two thirds and all
                    // of attackDelay; for example 900 ms gives thresholds of 300, 600 and 900.
                    frame = 0;
                    if(this.subtype == 0) {
                        frame = 1 + (FantasyWarrior2_Good.animSeed >> 9 & 1);
                    }

                    if(this.hasMoved()) {
                        frame = 3 + (this.animTime >> 7 & 1);
                    } else if(this.subtype == 2 && this.alertTime > this.attackDelay << 1) {
                        frame = 0;
                    } else if(this.alertTime > this.attackDelay) {
                        frame = 6;
                    } else if(this.alertTime > this.attackDelay * 2 / 3) {
                        frame = 5;
                    } else if(this.alertTime > this.attackDelay / 3) {
                        frame = 4;
                    }

                    if(this.subtype != 2 && this.facesRight) {
                        frame |= 256;
                    }
                }

                // These subtype checks follow the chain above; none of them matches subtypes 0, 2,
                // 10 or 12, so those frames stand.
                if(this.subtype == 8) {
                    if(this.hasMoved()) {
                        frame = 2 + (this.animTime >> 7 & 1);
                    } else if(this.alertTime > this.attackDelay >> 1) {
                        frame = 4;
                    } else {
                        frame = 0 + (this.animTime >> 8 & 1);
                    }

                    if(this.facesRight) {
                        frame |= 256;
                    }
                } else if(this.subtype == 1) {
                    // Subtype 1 shows frame 3 during the leap's wind-up, then alternates 4 and 5
                    // about every 160 ms of pathTime, because 409 / 65536 is about 1/160. Walking
                    // alternates 1 and 2 about every 90 ms.
                    frame = 0;
                    if(this.state == 3) {
                        frame = 3;
                        if(this.pathTime > this.attackDelay) {
                            frame = 4 + (this.pathTime * 409 >> 16 & 1);
                        }
                    } else if(this.hasMoved()) {
                        frame = 1 + (this.animTime * 728 >> 16 & 1);
                    }
                } else if(this.subtype == 3) {
                    if(this.state == 3) {
                        frame = 0;
                    } else if(FantasyWarrior2_Good.gameMode == 0 && (this.animTime & 2047) < 256) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                } else if(this.subtype == 7) {
                    if(this.recoverTimer > 0) {
                        frame = 0;
                    } else if(this.chaseTimer > 0 && this.chaseTimer <= 1000) {
                        if(this.chaseTimer > 833) {
                            frame = 3;
                        } else if(this.chaseTimer > 666) {
                            frame = 4;
                        } else if(this.chaseTimer > 500) {
                            frame = 5;
                        } else if(this.chaseTimer > 333) {
                            frame = 5;
                        } else if(this.chaseTimer > 166) {
                            frame = 4;
                        } else {
                            frame = 3;
                        }
                    } else if(this.alertTime > this.attackDelay >> 1) {
                        frame = 2;
                    } else {
                        frame = 0 + (FantasyWarrior2_Good.animSeed >> 8 & 1);
                    }
                } else if(this.subtype == 4) {
                    if(this.recoverTimer > 0) {
                        frame = 0;
                    } else if(this.state == 3) {
                        frame = 2;
                        if(this.alertTime > this.attackDelay >> 1) {
                            frame = 3;
                        }
                    } else {
                        frame = 0 + (FantasyWarrior2_Good.animSeed >> 6 & 1);
                    }
                } else if(this.subtype == 9) {
                    if(this.recoverTimer > 0) {
                        return 0;
                    }

                    if(this.alertTime > this.attackDelay >> 1) {
                        frame = 4;
                    } else if(this.hasMoved()) {
                        frame = 2 + (FantasyWarrior2_Good.animSeed >> 8 & 1);
                    } else {
                        frame = 0 + (FantasyWarrior2_Good.animSeed >> 8 & 1);
                    }

                    if(this.facesRight) {
                        frame |= 256;
                    }
                } else if(this.subtype == 5 || this.subtype == 6) {
                    frame = 0 + (this.animTime >> 8 & 1);
                    if(this.state == 3) {
                        frame = 4;
                        if(this.alertTime > this.attackDelay >> 1) {
                            frame = 5;
                        }
                    } else if(this.hasMoved()) {
                        frame = 2 + (this.animTime >> 7 & 1);
                    }

                    if(this.facesRight) {
                        frame |= 256;
                    }
                }
            } else if(this.kind == 2) {
                // Kind 2 subtypes 10 and above are animated from global state: the level,
                // chargeLevel, levelTimer or animSeed, not from the unit's own timers.
                if(this.subtype >= 10) {
                    if(this.subtype == 11) {
                        if(FantasyWarrior2_Good.level >= 25) {
                            frame = 2;
                        } else {
                            frame = 0 + (FantasyWarrior2_Good.animSeed >> 9 & 1);
                        }
                    } else if(this.subtype == 12) {
                        if(FantasyWarrior2_Good.chargeLevel == 0) {
                            frame = 0 + (FantasyWarrior2_Good.animSeed >> 9 & 1);
                        } else {
                            frame = 2 + (FantasyWarrior2_Good.animSeed >> 7 & 1);
                        }
                    } else if(this.subtype == 10) {
                        // Subtype 10 shows frame 0 for the first 1500 ms of levelTimer and
                        // flickers between 0 and 1 until 3000 ms. After that it alternates 2 and
                        // 3.
                        int timer = FantasyWarrior2_Good.levelTimer;
                        if(timer < 3000) {
                            if(timer < 1500) {
                                frame = 0;
                            } else {
                                frame = FantasyWarrior2_Good.animSeed >> 5 & 1;
                            }
                        } else {
                            frame = 2 + (FantasyWarrior2_Good.animSeed >> 8 & 1);
                        }
                    } else if(this.subtype == 14) {
                        frame = Math.abs(FantasyWarrior2_Good.animSeed >> 7) % 5;
                    } else {
                        frame = Math.abs(FantasyWarrior2_Good.animSeed >> 7) % 5;
                    }
                } else {
                    // Lower kind 2 subtypes use their subtype as the frame and, for half of each
                    // 2048-unit animSeed cycle offset by subtype * 333, switch to a second frame.
                    // Example: subtype 3 alternates 3 and 13, subtype 7 alternates 7 and 16, and
                    // subtype 5 never changes.
                    frame = this.subtype;
                    if(this.subtype != 5 && (FantasyWarrior2_Good.animSeed + this.subtype * 333 >> 10 & 1) == 0) {
                        if(this.subtype < 5) {
                            frame += 10;
                        } else {
                            frame += 9;
                        }
                    }
                }
            }
        } else if(FantasyWarrior2_Good.stunTimer > 0) {
            frame = 17;
        } else if(FantasyWarrior2_Good.rageTimer > 0) {
            // During rage, frame 10 shows unless the unit already faces south or less than 1500 ms
            // of rage remain; then facing is forced south and the stunned frame 17 is used.
            frame = 10;
            if(this.facing == 2 || FantasyWarrior2_Good.rageTimer < 1500) {
                this.facing = 2;
                frame = 17;
            }
        } else if(!this.isAlive()) {
            // The dead frame is 16, with 15 first. Death sets recoverTimer to 2000, so frame 15
            // lasts about the first 667 ms.
            frame = 16;
            if(this.recoverTimer > 1333) {
                frame = 15;
            }
        } else if(this.dashTimer != 0 && this.engaged) {
            // The knockback pose uses column 3 and switches to column 4 for the last 150 ms of
            // dashTimer.
            int column = 3;
            if(this.dashTimer < 150) {
                column = 4;
            }

            // East reuses the mirrored west frames (256 flag); other rows are facing * 5
            if (this.facing == 3) {
                frame = 256 + column;
            } else {
                frame = this.facing * 5 + column;
            }
        } else {
            // Standing or walking: row = facing direction, column = walk frame
            if (this.facing == 3) {
                frame = 256;
            } else {
                frame = this.facing * 5;
            }
            if (this.hasMoved()) {
                // 569 / 65536 is about 1/115, so wf steps every 115 ms or so, giving offsets 1, 0,
                // 2, 0. Example: animTime 230 gives 130870 >> 16 = 1, so wf is 1 and the standing
                // frame shows.
                int wf = (this.animTime * 569 >> 16) & 3;
                if (wf == 0) frame += 1;
                else if (wf == 2) frame += 2;
            }
        }
        return frame;
    }

    /**
     * Left edge for drawing, with the frame centred on pixelX.
     */
    public final int getScreenX() {
        return this.pixelX - (this.frameWidth >> 1);
    }

    /**
     * Top edge for drawing: the feet minus the frame height and the height above ground, with
     * small downward offsets for kind 0 and kind 1 subtype 12.
     */
    public final int getScreenY() {
        return this.kind == 0?this.pixelY - this.frameHeight - this.pixelZ + 3:(this.kind == 1 && this.subtype == 12?this.pixelY - this.frameHeight - this.pixelZ + 4:this.pixelY - this.frameHeight - this.pixelZ);
    }

    /**
     * Integer division truncates toward zero, so a position a little left of the map still maps to
     * tile 0 rather than -1.
     */
    public static final int toTileX(int x) {
        return x / 1114112;
    }

    public static final int toTileY(int y) {
        return y / 1114112;
    }

    /**
     * Returns the ms of knockback spent this tick, the smaller of elapsed and what was left.
     * Example: 300 left and 50 elapsed returns 50 and leaves 250. 30 left returns 30 and ends the
     * knockback, and an AI unit with a non-zero aiMode then replans.
     */
    private int drainDash(int elapsed) {
        int used = 0;
        if(this.dashTimer > 0) {
            used = this.dashTimer;
            this.dashTimer -= elapsed;
            if(this.dashTimer < 0) {
                this.dashTimer = 0;
                if(this.kind == 1 && this.aiMode != 0) {
                    this.replan();
                }
            } else {
                used -= this.dashTimer;
            }
        }

        return used;
    }

    /**
     * One movement step. It saves the previous position, applies held keys and knockback, and
     * advances the attack timing. If the unit moved, it clamps to the map, sweeps collisions and
     * refreshes the pixel fields. Time left over after reaching a waypoint is replayed in a
     * recursive call.
     */
    public final void update(int elapsed, byte[] tiles) {
        int overshoot = 0;
        int dx = 0;
        int dy = 0;
        this.flashTimer -= elapsed;
        this.cooldown -= elapsed;
        this.prevX = this.worldX;
        this.prevY = this.worldY;
        this.prevAltitude = this.altitude;
        if(this.recoverTimer <= 0) {
            // Only one key moves the unit per update, checked in the order up, down, left, right,
            // along one axis at moveSpeed * 272 units per ms.
            if(this.keysDown[0]) {
                this.moving = true;
                dy = -this.moveSpeed * 272;
            } else if(this.keysDown[2]) {
                this.moving = true;
                dy = this.moveSpeed * 272;
            } else if(this.keysDown[3]) {
                this.moving = true;
                dx = -this.moveSpeed * 272;
            } else if(this.keysDown[1]) {
                this.moving = true;
                dx = this.moveSpeed * 272;
            }

            this.worldX += dx * elapsed;
            this.worldY += dy * elapsed;
        }

        // Knockback is added to the per-ms step as well. snapToWaypoint divides the distance past
        // a waypoint by this step to find the leftover time.
        int pushed = this.drainDash(elapsed);
        if(pushed > 0) {
            dx += this.pushX;
            dy += this.pushY;
            this.worldX += pushed * this.pushX;
            this.worldY += pushed * this.pushY;
        }

        // The attack runs while in state 3 and not recovering. Once alertTime reaches attackDelay,
        // the first action fires: a single melee check, volley shots whenever shootCooldown runs
        // out, or a replan for chargers other than subtype 1.
        if(this.state == 3 && this.recoverTimer <= 0) {
            this.alertTime += elapsed;
            this.shootCooldown -= elapsed;
            if(this.alertTime >= this.attackDelay) {
                if(!this.attackDone) {
                    if(this.aiMode == 0) {
                        this.attackDone = true;
                        this.tryMeleeHit();
                    } else if(this.aiMode == 2 && this.shootCooldown <= 0) {
                        this.fireVolley();
                        if(this.lastShot) {
                            // After releasing orbiters the next shot waits 1000 ms; otherwise it
                            // waits the unit's shot interval.
                            this.shootCooldown = 1000;
                        } else {
                            this.shootCooldown = this.shootInterval;
                        }
                    } else if(this.aiMode == 1 && this.subtype != 1) {
                        this.attackDone = true;
                        this.replan();
                    }
                } else if(this.subtype != 2) {
                    if(this.aiMode == 1) {
                        // Chargers other than subtype 1 end the attack at three quarters of
                        // aggroThreshold, and subtype 3 then switches to mode 2 and stops walking.
                        if(this.subtype != 1 && this.alertTime >= this.aggroThreshold - (this.aggroThreshold >> 2)) {
                            this.resetAttack();
                            if(this.subtype == 3) {
                                this.mode = 2;
                                this.clearKeys();
                            }
                        }
                    } else if(this.alertTime >= this.attackDelay + (this.attackDelay >> 1)) {
                        this.resetAttack();
                        if(this.aiMode == 0) {
                            if(this.subtype == 0) {
                                this.relocate();
                            } else {
                                this.replan();
                            }
                        } else if(this.mode == 3) {
                            this.relocate();
                            this.chaseTimer = this.aggroThreshold - 1000;
                            this.reached = false;
                        } else {
                            this.relocate();
                        }
                    }
                }
            }
        }

        if(this.hasMoved()) {
            int mapWidth = FantasyWarrior2_Good.mapWidth;
            int mapHeight = FantasyWarrior2_Good.mapHeight;
            if(this.kind == 1) {
                // AI units stop on the waypoint when they cross it, which may leave leftover time,
                // and are then kept inside the map's fixed-point bounds.
                overshoot = this.snapToWaypoint(dx, dy);
                if(this.worldY < 0) {
                    this.worldY = 0;
                } else if(this.worldX < 0) {
                    this.worldX = 0;
                } else {
                    int maxY = mapHeight * 1114112;
                    if(this.worldY >= maxY) {
                        this.worldY = maxY - 1;
                    } else {
                        int maxX = mapWidth * 1114112;
                        if(this.worldX >= maxX) {
                            this.worldX = maxX - 1;
                        }
                    }
                }
                if (this.altitude<0) {this.altitude=0;}
            } else if(FantasyWarrior2_Good.gameMode == 1 && !this.keysDown[2]) {
                int maxY = mapHeight * 1114112;
                if(this.worldY >= maxY) {
                    this.worldY = maxY - 1;
                }
            }

            this.animTime += elapsed;
            this.moveWithCollision(tiles, mapWidth, mapHeight);
            this.pixelX = this.worldX >> 16;
            this.pixelY = this.worldY >> 16;
            this.pixelZ = this.altitude >> 16;
            if(overshoot > 0) {
                // spend the time left after reaching a waypoint
                this.animTime -= overshoot;
                this.update(overshoot, tiles);
                return;
            }
        } else if(this.kind == 1 && this.recoverTimer <= 0) {
            if(this.animTime > 0) {
                this.animTime = 0;
            }

            this.animTime -= elapsed;
            if(this.animTime < -1000 && this.state != 3) {
                this.animTime = 0;
                this.replan();
            }

            this.processCollision(this.worldX, this.worldY, this.altitude);
        }

    }

    /**
     * Ends the current attack: shotsFired restarts at volleySize, speed returns to baseSpeed
     * (undoing a charge boost), the timers clear, and a new random aggroThreshold is rolled.
     */
    public final void resetAttack() {
        this.shotsFired = this.volleySize;
        this.moveSpeed = this.baseSpeed;
        this.actionTimer = 0;
        this.state = 2;
        this.attackDone = false;
        this.alertTime = 0;
        this.aggroThreshold = this.baseAggroThreshold + (FantasyWarrior2_Good.nextRandom() & 2047) - 1024;
    }

    /**
     * Per-subtype behaviour after movement. It covers subtype 2's projectile origin, subtype 1's
     * leap arc and landing shock, subtype 0's hop, and the mode 3 chase countdown. Floating
     * subtypes also bob here.
     */
    private void updateBehavior(int elapsed) {
        if(this.subtype == 2) {
            // While BulletPool reports state 0 for its first slot, subtype 2 keeps that projectile
            // at its origin point and ends the attack once the attack delay has passed.
            int slot = this.projectileIds[0];
            if(BulletPool.state[slot] == 0) {
                BulletPool.setPosition(this.getSpawnX(), this.getSpawnY(), slot);
                if(this.alertTime >= this.attackDelay) {
                    this.resetAttack();
                    this.replan();
                }
            }
        } else if(this.subtype == 1) {
            // Decays five times faster than real time, so the 1200 ms window from markLanding lasts
            // about 240 ms.
            this.landingTimer -= elapsed * 5;
            if(this.state == 3) {
                int x = this.pathStartX;
                int y = this.pathStartY;
                // The first attackDelay ms of pathTime are a wind-up; the arc only starts after it.
                int progress = this.pathTime - this.attackDelay;
                if(progress > 0) {
                    // span is the flight time after the wind-up, and the position is interpolated
                    // linearly across it. Example: pathLength 2000 and attackDelay 500 give a span
                    // of 1500. At pathTime 1250 progress is 750, putting the unit half way along
                    // stepX and stepY.
                    int span = this.pathLength - this.attackDelay;
                    x += this.stepX * progress / span;
                    y += this.stepY * progress / span;
                    // Height follows the game's sin of progress scaled to run from 0 to 256 over
                    // the flight, times four frame heights in fixed point.
                    this.altitude = FantasyWarrior2_Good.sin((progress << 8) / span) * (this.frameHeight << 2);
                    this.pixelZ = this.altitude >> 16;
                }

                this.pixelX = x;
                this.pixelY = y;
                this.worldX = x << 16;
                this.worldY = y << 16;
                this.pathTime += elapsed;
                // On landing the unit snaps to the exact target, ends the attack, records the
                // landing point for the shock and returns to the ground.
                if(this.pathTime >= this.pathLength) {
                    this.pixelX = this.targetPx;
                    this.pixelY = this.targetPy;
                    this.worldX = this.targetPx << 16;
                    this.worldY = this.targetPy << 16;
                    this.clearKeys();
                    this.resetAttack();
                    this.markLanding();
                    this.altitude = 0;
                    this.pixelZ = 0;
                }
            }

            Unit player = FantasyWarrior2_Good.player;
            // While landingTimer is positive after landing, a player within 31 px of the landing
            // point is stunned for 2080 ms.
            if(this.landingTimer > 0 && player.isAlive() && Math.abs(this.hitX - player.pixelX) < 31 && Math.abs(this.hitY - player.pixelY) < 31) {
                player.recoverTimer = 2080;
                player.clearKeys();
            }
        } else if(this.subtype == 0) {
            // Subtype 0 rises by an eighth of its frame height once half its attack delay has
            // passed.
            this.pixelZ = 0;
            this.altitude = 0;
            if(this.alertTime > this.attackDelay >> 1) {
                this.pixelZ = this.frameHeight >> 3;
                this.altitude = this.pixelZ << 16;
            }
        } else if(this.mode == 3 && this.state != 3 && this.chaseTimer > 0) {
            if(this.chaseTimer <= 1000) {
                this.clearKeys();
            }

            if(this.isWindingUp()) {
                this.relocate();
            }

            this.chaseTimer -= elapsed;
        }

        if(this.subtype == 3 || this.subtype == 4 || this.subtype == 12 || this.subtype == 7) {
            this.updateAltitude(1);
        }

    }

    /**
     * Starts a 1200 ms shock window at the current pixel position.
     */
    private void markLanding() {
        this.landingTimer = 1200;
        this.hitX = this.pixelX;
        this.hitY = this.pixelY;
    }

    /**
     * Finds the first item that is active for this level index, available at the current level,
     * and under the unit's feet. Item records are 6 bytes: column, row, type, then a minimum level
     * at offset 5. Availability flags are 6 per level index.
     */
    private void findTouchedItem() {
        for(int n = 0; n < FantasyWarrior2_Good.itemCount; ++n) {
            if(FantasyWarrior2_Good.itemFlags[FantasyWarrior2_Good.levelIndex * 6 + n] == 1 && FantasyWarrior2_Good.itemData[n * 6 + 5] <= FantasyWarrior2_Good.level) {
                byte type = FantasyWarrior2_Good.itemData[n * 6 + 2];
                // Items below type 5 use a 22 px square and the others a 14 by 18 px box, centred
                // on the item's tile. The subtraction binds before the shift, so the offset is
                // half the difference from the tile size.
                int width = 1441792;
                int height = 1441792;
                if(type >= 5) {
                    width = 917504;
                    height = 1179648;
                }

                int left = FantasyWarrior2_Good.itemData[n * 6 + 0] * 1114112 + (1114112 - width >> 1);
                int top = FantasyWarrior2_Good.itemData[n * 6 + 1] * 1114112 + (1114112 - height >> 1);
                // The edges are strict, the same item is not reported twice running, and type 3
                // items are skipped once the player's modifier is 3 or more.
                if(this.worldX < left + width && this.worldX > left && this.worldY < top + height && this.worldY > top && this.touchedItem != n && (FantasyWarrior2_Good.itemData[n * 6 + 2] != 3 || FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.playerModifier] < 3)) {
                    this.touchedItem = n;
                    return;
                }
            }
        }

    }

    /**
     * Checks the unit's tile against the trigger table, 10 bytes per trigger. Byte 0 is 1 while
     * active, bytes 1 to 4 give a tile rectangle, byte 5 the pickup id, and bytes 6 and 7 an
     * inclusive level range. Byte 8 asks for activateTrigger and byte 9 selects the per-level
     * limit instead of the global level.
     */
    private void collectPickups() {
        int offset = 0;
        int column = this.pixelX / 17;
        int row = this.pixelY / 17;
        byte[] triggers = FantasyWarrior2_Good.triggers;
        int count = triggers.length / 10;

        for(int n = 0; n < count; ++n) {
            boolean globalLevel = true;
            int level = FantasyWarrior2_Good.level;
            byte minLevel = triggers[offset + 6];
            byte maxLevel = triggers[offset + 7];
            if(triggers[offset + 9] == 1) {
                globalLevel = false;
                level = FantasyWarrior2_Good.levelLimits[FantasyWarrior2_Good.levelIndex];
            }

            if(triggers[offset] == 1 && level >= minLevel && level <= maxLevel) {
                byte left = triggers[offset + 1];
                byte top = triggers[offset + 2];
                byte width = triggers[offset + 3];
                byte height = triggers[offset + 4];
                // The first matching trigger wins: its id is stored and byte 0 becomes -1, so it
                // never matches again.
                if(column >= left && column < left + width && row >= top && row < top + height) {
                    this.pickupId = triggers[offset + 5] & 255;
                    triggers[offset] = -1;
                    if(triggers[offset + 8] == 1) {
                        FantasyWarrior2_Good.activateTrigger(globalLevel);
                        return;
                    }

                    return;
                }
            }

            offset += 10;
        }

    }

    /**
     * True during the last 500 ms of a chase until the wind-up jump has happened.
     */
    public final boolean isWindingUp() {
        return !this.reached && this.chaseTimer < 500 && this.chaseTimer > 0;
    }

    /**
     * Stops the unit on its waypoint when this step crossed it, checking X before Y. It returns
     * the ms of movement beyond the waypoint. Example: a step of 5168 per ms that ended 10336 past
     * gives 2 ms. The next step is then planned unless rollRepath pauses the unit.
     */
    final int snapToWaypoint(int dx, int dy) {
        int overshoot = 0;
        if(this.prevX < this.waypoint_x && this.worldX >= this.waypoint_x || this.prevX > this.waypoint_x && this.worldX <= this.waypoint_x) {
            if(dx != 0) {
                overshoot = Math.abs((this.worldX - this.waypoint_x) / dx);
            }

            this.worldX = this.waypoint_x;
            if(!this.rollRepath()) {
                this.moveTowardTarget();
            }
        } else if(this.prevY > this.waypoint_y && this.worldY <= this.waypoint_y || this.prevY < this.waypoint_y && this.worldY >= this.waypoint_y) {
            if(dy != 0) {
                overshoot = Math.abs((this.worldY - this.waypoint_y) / dy);
            }

            this.worldY = this.waypoint_y;
            if(!this.rollRepath()) {
                this.moveTowardTarget();
            }
        }

        return overshoot;
    }

    /**
     * In game mode 0, half the time the unit stops at a waypoint and waits 1000 plus nextRandom()
     * % 1000 ms before it is sent elsewhere.
     */
    private boolean rollRepath() {
        if(FantasyWarrior2_Good.gameMode == 0 && (FantasyWarrior2_Good.nextRandom() & 1) == 0) {
            this.repathTimer = 1000 + FantasyWarrior2_Good.nextRandom() % 1000;
            this.clearKeys();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Relocates the unit if another unit with a different number stands within a quarter tile on
     * both axes. It does nothing when relocate already ran this tick.
     */
    private boolean overlapsOther() {
        if(!this.snapped) {
            int count = FantasyWarrior2_Good.actorCount;

            for(int n = 0; n < count; ++n) {
                Unit other = FantasyWarrior2_Good.actors[n];
                // Units closer than a quarter tile on both axes count as overlapping, except those
                // sharing a number; the first hit relocates the unit.
                if(this.number != other.number && Math.abs(this.worldX - other.worldX) < 278528 && Math.abs(this.worldY - other.worldY) < 278528) {
                    this.relocate();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plans the next step toward the target. At the target it replans. On a normal move it steps
     * one tile along the axis with the larger distance. On a detour it moves along the axis it was
     * not moving on.
     */
    private void moveTowardTarget() {
        if(!this.overlapsOther()) {
            if(this.worldX == this.targetX && this.worldY == this.targetY) {
                this.replan();
                return;
            }

            this.clearKeys();
            if(!this.forcedMove) {
                int dx = this.targetX - this.worldX;
                int dy = this.targetY - this.worldY;
                // Horizontal waypoints are the centre of the next tile, at 1.5 tiles from the
                // current tile's left edge or half a tile back from it, but never past the target.
                // Stepping outside the walking area relocates instead.
                if(Math.abs(dx) > Math.abs(dy)) {
                    this.waypoint_x = toTileX(this.worldX);
                    int column = this.waypoint_x;
                    if(dx > 0) {
                        if(column + 1 > this.tile_x2) {
                            this.relocate();
                            return;
                        }

                        this.pressKey(1);
                        this.waypoint_x *= 1114112;
                        this.waypoint_x += 1671168;
                        if(this.waypoint_x > this.targetX) {
                            this.waypoint_x = this.targetX;
                            return;
                        }
                    } else {
                        if(column - 1 < this.tile_x1) {
                            this.relocate();
                            return;
                        }

                        this.pressKey(3);
                        this.waypoint_x *= 1114112;
                        this.waypoint_x -= 557056;
                        if(this.waypoint_x < this.targetX) {
                            this.waypoint_x = this.targetX;
                            return;
                        }
                    }
                } else if(dy != 0) {
                    // Vertical steps go to the centre of the tile above or below, with the same
                    // walking-area check.
                    this.waypoint_y = toTileY(this.worldY);
                    int row = this.waypoint_y;
                    if(dy > 0) {
                        if(row + 1 > this.tile_y2) {
                            this.relocate();
                            return;
                        }

                        this.pressKey(2);
                        this.waypoint_y *= 1114112;
                        this.waypoint_y += 1671168;
                        return;
                    }

                    if(row - 1 < this.tile_y1) {
                        this.relocate();
                        return;
                    }

                    this.pressKey(0);
                    this.waypoint_y *= 1114112;
                    this.waypoint_y -= 557056;
                    return;
                }
            } else if(this.facing != 2 && this.facing != 1) {
                this.waypoint_y = toTileY(this.targetY) * 1114112;
                this.waypoint_y += 557056;
                if(this.waypoint_y < this.worldY) {
                    this.pressKey(0);
                    return;
                }

                this.pressKey(2);
            } else {
                this.waypoint_x = toTileX(this.targetX) * 1114112;
                if(this.targetX < this.worldX) {
                    this.pressKey(3);
                    this.waypoint_x -= 1114112 - this.halfW;
                    if(this.waypoint_x < this.targetX) {
                        this.waypoint_x = this.targetX;
                        return;
                    }
                } else {
                    this.pressKey(1);
                    this.waypoint_x += this.halfW << 1;
                    if(this.waypoint_x > this.targetX) {
                        this.waypoint_x = this.targetX;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts a detour toward a point with one key, giving X priority over Y. A waypoint past the
     * walking area is pulled back to the centre of the area's edge tile.
     */
    private void setWaypoint(int x, int y) {
        this.clearKeys();
        this.waypoint_x = x;
        this.waypoint_y = y;
        this.forcedMove = true;
        if(x != this.worldX) {
            if(x < this.worldX) {
                if(this.waypoint_x < this.tile_x1 * 1114112) {
                    this.waypoint_x = this.tile_x1 * 1114112 + 557056;
                }

                this.pressKey(3);
                return;
            }

            if(this.waypoint_x > (this.tile_x2 + 1) * 1114112) {
                this.waypoint_x = this.tile_x2 * 1114112 + 557056;
            }

            this.pressKey(1);
            return;
        }

        if(y < this.worldY) {
            if(this.waypoint_y < this.tile_y1 * 1114112) {
                this.waypoint_y = this.tile_y1 * 1114112 + 557056;
            }

            this.pressKey(0);
            return;
        }

        if(this.waypoint_y > (this.tile_y2 + 1) * 1114112) {
            this.waypoint_y = this.tile_y2 * 1114112 + 557056;
        }

        this.pressKey(2);
    }

    /**
     * Sets a normal destination and plans the first step at once.
     */
    private void setDestination(int x, int y) {
        this.forcedMove = false;
        this.targetX = x;
        this.targetY = y;
        this.moveTowardTarget();
    }

    /**
     * Only in game mode 1: heads for the centre of the player's tile and returns true, unless the
     * unit is already on that tile.
     */
    private boolean retargetToPlayer() {
        Unit player = FantasyWarrior2_Good.player;
        if(FantasyWarrior2_Good.gameMode == 1) {
            int column = toTileX(player.worldX);
            int row = toTileY(player.worldY);
            if(toTileX(this.worldX) != column || toTileY(this.worldY) != row) {
                this.setDestination(column * 1114112 + 557056, row * 1114112 + 557056);
                return true;
            }
        }

        return false;
    }

    /**
     * Mode 0 units chase the player's tile when they can and otherwise relocate once they reach
     * their target. All other modes relocate straight away.
     */
    public final void replan() {
        this.forcedMove = false;
        if(this.mode == 0) {
            if(this.retargetToPlayer()) {
                return;
            }

            if(this.worldX == this.targetX && this.worldY == this.targetY) {
                this.relocate();
                return;
            }
        } else {
            this.relocate();
        }

    }

    /**
     * Per-tick entry point. Kind 0 runs input handling, movement, items and triggers. Kind 1 runs
     * death, recovery, repath timers, movement and behaviour. Any other kind only animates, and
     * only for subtype 12.
     */
    public final void updateTick(int elapsed, byte[] tiles) {
        if(this.kind == 0) {
            this.recoverTimer -= elapsed;
            if(!this.isAlive()) {
                this.dashTimer = 0;
            }

            // While input is locked outside a stun the keys are released; from level 42 on the
            // unit instead walks north on its own.
            if(FantasyWarrior2_Good.isInputLocked() && FantasyWarrior2_Good.stunTimer <= 0) {
                this.clearKeys();
                if (FantasyWarrior2_Good.level >= 42) {
                    this.facing = 1;
                    this.keysDown[0] = true;
                }
            }

            // moving is cleared before update so that processCollision only sees it when keys
            // moved the unit during this tick.
            this.moving = false;
            this.update(elapsed, tiles);
            this.findTouchedItem();
            if(FantasyWarrior2_Good.triggers != null) {
                this.collectPickups();
                return;
            }
        } else if(this.kind == 1) {
            if(this.state == 4 || FantasyWarrior2_Good.stunTimer > 0) {
                return;
            }

            if(!this.isAlive()) {
                this.tickDeath(elapsed);
                return;
            }

            // When recovery ends, the AI replans at once.
            if(this.recoverTimer > 0) {
                this.recoverTimer -= elapsed;
                if(this.recoverTimer <= 0) {
                    this.replan();
                }
            }

            if(this.repathTimer > 0) {
                this.repathTimer -= elapsed;
                // In game mode 1 a periodic replan is skipped for subtype 2 while it attacks;
                // other modes relocate.
                if(this.repathTimer <= 0) {
                    if(FantasyWarrior2_Good.gameMode == 1) {
                        if(this.subtype != 2 || this.state != 3) {
                            this.replan();
                        }
                    } else {
                        this.relocate();
                    }
                }
            }

            // In game mode 1 the orbiting projectiles are kept at the body's centre, half a frame
            // above the feet.
            if(FantasyWarrior2_Good.gameMode == 1) {
                for(int n = 0; n < this.volleySize; ++n) {
                    BulletPool.setPosition(this.worldX, this.worldY - (this.frameHeight << 15), this.projectileIds[n]);
                }
            }

            this.aggroTimer -= elapsed;
            this.actionTimer += elapsed;
            // Cleared before update so that overlapsOther may relocate once this tick.
            this.snapped = false;
            this.update(elapsed, tiles);
            this.updateBehavior(elapsed);
            if(FantasyWarrior2_Good.gameMode == 0 && FantasyWarrior2_Good.levelIndex == FantasyWarrior2_Good.playerIndex) {
                this.facing = 2;
                return;
            }
        } else if(this.subtype == 12) {
            // Subtype 12 bobs more slowly and rises with chargeLevel by chargeLevel * halfHeight /
            // 1500 px, shifting right by half that. Example: frameHeight 40 and chargeLevel 750
            // lift it 10 px and move it 5 px right.
            this.updateAltitude(2);
            int halfHeight = this.frameHeight >> 1;
            int lift = FantasyWarrior2_Good.chargeLevel * halfHeight / 1500;
            this.pixelZ += lift;
            this.pixelX = (this.worldX >> 16) + (lift >> 1);
        }

    }

    /**
     * Bobs the unit between the ground and about its amplitude, a quarter of the frame height;
     * amplitude << 15 is half the amplitude in fixed point. A larger shift makes the bob slower.
     */
    final void updateAltitude(int shift) {
        // Each unit's phase is offset by its number so they bob out of sync.
        int phase = (FantasyWarrior2_Good.animSeed >> shift) + (this.number << 7);
        int amplitude = this.frameHeight >> 2;
        this.altitude = (FantasyWarrior2_Good.sin(phase) * amplitude >> 1) + (amplitude << 15);
        this.pixelZ = this.altitude >> 16;
    }

    /**
     * Turns toward the player and locks direction. If the player is within reach of the body
     * centre with a clear line, it knocks the player back and deals hitStrength. A miss after
     * stuck was set restarts the attack timing.
     */
    private void tryMeleeHit() {
        Unit player = FantasyWarrior2_Good.player;
        this.aggroTimer = aggroTime;
        this.facesRight = true;
        if (player.worldX < this.worldX) {this.facesRight = false;}
        this.prevFacesRight = this.facesRight;

        this.dirLocked = true;
        int centerY = this.worldY - (this.frameHeight << 15);
        if(this.isPlayerInReach(this.worldX, centerY) && this.hasClearLine(this.worldX, centerY)) {
            this.dirLocked = false;
            this.setPushFrom(player);
            player.takeDamage(this.hitStrength);
            return;
        }

        if(this.stuck) {
            this.stuck = false;
            this.attackDone = false;
            this.alertTime = 0;
        }
    }

    /**
     * After 500 ms dead the unit enters state 4 and lowers lives. updateTick returns before
     * reaching here in state 4, so the decrement happens once.
     */
    private void tickDeath(int elapsed) {
        this.deathTimer += elapsed;
        if(this.deathTimer >= 500) {
            this.state = 4;
            FantasyWarrior2_Good.lives--;
        }
    }

    /**
     * Reads the tile byte as 0 to 255 and returns its flag; a non-zero flag is treated as solid
     * everywhere in this class.
     */
    public static final int readTileFlag(byte tile) {
        return FantasyWarrior2_Good.tileFlags[tile & 255];
    }

    /**
     * Pushes the unit beside any other object it overlaps at this foot position. Objects of
     * subtypes 13 and 14, ones already hit, and ones outside their level range are skipped. The
     * range comes from entry data[0] in their data, as from (inclusive) and to (exclusive).
     */
    private void stopAtObjects(int x, int y) {
        int count = FantasyWarrior2_Good.otherCount;
        int reach = this.halfW;

        for(int n = 0; n < count; ++n) {
            Unit other = FantasyWarrior2_Good.otherUnits[n];
            if(!other.alreadyHit && other.subtype != 13 && other.subtype != 14) {
                byte[] data = FantasyWarrior2_Good.otherData[n];
                byte index = data[0];
                byte fromLevel = data[1 + index * 3 + 0];
                byte toLevel = data[1 + index * 3 + 1];
                // Vertically the object spans from twice its half height above its feet to a third
                // of a tile below them.
                if(FantasyWarrior2_Good.level >= fromLevel && FantasyWarrior2_Good.level < toLevel && x - reach < other.worldX + other.halfW && x + reach > other.worldX - other.halfW && y > other.worldY - (other.halfH << 1) && y < other.worldY + 371370) {
                    this.placeBeside(other);
                    other.alreadyHit = true;
                }
            }
        }

    }

    /**
     * Contact checks at a candidate position: a step of the collision sweep, or the current spot
     * when idle. The hitbox is centred half a frame above y, and z is the fixed-point height.
     */
    private void processCollision(int x, int y, int z) {
        int centerY = y - (this.frameHeight << 15);
        int left = x - this.halfW;
        int top = centerY - this.halfH;
        int spanW = this.halfW << 1;
        int spanH = this.halfH << 1;
        int height = z >> 16;
        // Kind 0 only checks contacts while keys moved it. Actors count if they are not finished,
        // are alive, are not already hit, and are not in a chase's last second.
        if(this.kind == 0) {
            if(this.moving) {
                int count = FantasyWarrior2_Good.actorCount;

                for(int n = 0; n < count; ++n) {
                    Unit other = FantasyWarrior2_Good.actors[n];
                    if(other.state != 4 && overlapsActor(left, top, spanW, spanH, other) && other.isAlive() && !other.alreadyHit && (other.chaseTimer <= 0 || other.chaseTimer > 1000)) {
                        this.interact(other);
                        other.alreadyHit = true;
                    }
                }

                // The arguments work back to the foot position x and y that this call received.
                this.stopAtObjects(left + this.halfW, top + (this.halfH + (this.frameHeight << 15)));
                return;
            }
        } else {
            Unit player = FantasyWarrior2_Good.player;
            if(FantasyWarrior2_Good.gameMode == 1) {
                // In game mode 1 an AI unit may start an attack once actionTimer reaches
                // aggroThreshold.
                if(this.actionTimer >= this.aggroThreshold) {
                    if(this.aiMode == 0) {
                        if(this.state != 3 && this.isPlayerInReach(x, centerY) && this.hasClearLine(x, centerY)) {
                            this.startAttack();
                            return;
                        }
                    } else if(this.aiMode == 1) {
                        if(this.state != 3) {
                            // A charger entering reach attacks. Subtype 1 plans a leap; others
                            // speed up to 2.3 times and switch to mode 0 so that they chase the
                            // player's tile.
                            if(this.isPlayerInReach(x, centerY)) {
                                this.state = 3;
                                if(this.subtype == 1) {
                                    this.findLandingSpot();
                                } else {
                                    this.moveSpeed = this.moveSpeed * 23 / 10;
                                    this.mode = 0;
                                }

                                this.startAttack();
                                return;
                            }
                        } else if(!this.alreadyHit && overlapsActor(left, top, spanW, spanH, player) && (this.subtype != 1 || height < this.frameHeight)) {
                            player.takeDamage(this.hitStrength);
                            this.setPushFrom(player);
                            this.alreadyHit = true;
                            return;
                        }
                    } else if(this.aiMode == 2 && this.state != 3 && (this.chaseTimer <= 0 || this.chaseTimer > 1000) && this.isPlayerInReach(x, centerY) && this.findFreeProjectile() != -1) {
                        this.startAttack();
                        this.shootCooldown = 0;
                        return;
                    }
                }
            } else if(overlapsActor(left, top, spanW, spanH, player) && !player.isCoolingDown()) {
                player.group = this.group;
                player.touchedUnit = this.number;
            }
        }

    }

    /**
     * Picks a random row from 2 upward and a random column from 1 upward, and keeps the first one
     * whose sizeTiles tiles to the right are all free, retrying by recursion. The target is the
     * run's centre; for example, column 5 with 2 tiles gives 85 + 17 = 102 px.
     */
    private void pickRandomSpot() {
        int free = 0;
        int mapWidth = FantasyWarrior2_Good.mapWidth;
        byte[] tileMap = FantasyWarrior2_Good.tileMap;
        int column = FantasyWarrior2_Good.nextRandom() % (mapWidth - 2);
        int row = FantasyWarrior2_Good.nextRandom() % (FantasyWarrior2_Good.mapHeight - 2 - 1);
        ++column;
        row += 2;
        int rowStart = row * mapWidth;

        for(int c = column; c < column + this.sizeTiles; ++c) {
            if(readTileFlag(tileMap[c + rowStart]) == 0) {
                ++free;
            }
        }

        if(free >= this.sizeTiles) {
            this.targetPx = column * 17 + (this.sizeTiles * 17 >> 1);
            this.targetPy = rowStart / mapWidth * 17 + 8;
            return;
        }

        this.pickRandomSpot();
    }

    /**
     * Plans a leap onto the player. It tries the player's tile, then one tile either side, then
     * the row above and below with the same shifts. Spots already targeted by another live leaping
     * unit are skipped when lives is over 1, and a random spot is used if the target did not
     * change.
     */
    private void findLandingSpot() {
        this.pathTime = 0;
        this.pathStartX = this.pixelX;
        this.pathStartY = this.pixelY;
        Unit player = FantasyWarrior2_Good.player;
        int mapWidth = FantasyWarrior2_Good.mapWidth;
        int column = toTileX(player.worldX);
        int row = toTileY(player.worldY);
        byte[] tileMap = FantasyWarrior2_Good.tileMap;
        int lastRow = FantasyWarrior2_Good.mapHeight - 1;
        // Keeps the row off the last map row so the row-below pass stays inside the map.
        if(row >= lastRow) {
            row = lastRow - 1;
        }

        int rowStart = row * mapWidth;
        int oldTargetPx = this.targetPx;
        int oldTargetPy = this.targetPy;
        int rowOffset = 0;
        int fromShift = 0;
        int toShift = 0;

        // try the player's row, then shifted sideways, then the rows above and below
        for(int pass = 0; pass < 4; ++pass) {
            if(pass == 1) {
                fromShift = -1;
                toShift = 1;
            } else if(pass == 2) {
                rowOffset = -mapWidth;
            } else if(pass == 3) {
                rowOffset = mapWidth;
            }

            for(int shift = fromShift; shift <= toShift; ++shift) {
                int free = 0;
                int open = 1;
                if(FantasyWarrior2_Good.lives > 1) {
                    int count = FantasyWarrior2_Good.actorCount;

                    for(int n = 0; n < count; ++n) {
                        Unit other = FantasyWarrior2_Good.actors[n];
                        if(other.number != this.number && other.subtype == 1 && other.isAlive() && other.targetPx / 17 == column + shift + (this.sizeTiles >> 1) && other.targetPy / 17 * mapWidth == rowOffset + rowStart) {
                            open = 0;
                        }
                    }
                }

                if(open != 0) {
                    for(int c = column; c < column + this.sizeTiles; ++c) {
                        if(readTileFlag(tileMap[c + rowStart + rowOffset + shift]) == 0) {
                            ++free;
                        }
                    }
                }

                if(free >= this.sizeTiles) {
                    this.targetPx = (column + shift) * 17 + this.sizeTiles * 8;
                    this.targetPy = (rowStart + rowOffset) / mapWidth * 17 + 8;
                    // A fitting spot ends both loops by pushing their counters past their limits.
                    shift = toShift + 1;
                    pass = 4;
                }
            }
        }

        if(oldTargetPx == this.targetPx && oldTargetPy == this.targetPy) {
            this.pickRandomSpot();
        }

        int dx = this.targetPx - this.pixelX;
        int dy = this.targetPy - this.pixelY;
        this.stepX = dx;
        this.stepY = dy;
        // Flight time is four times the approximate pixel distance plus 1000 ms plus the wind-up;
        // for example 100 px gives 1400 ms plus attackDelay.
        this.pathLength = FantasyWarrior2_Good.approxDistance(dx, dy) * 4;
        this.pathLength += 1000;
        this.pathLength += this.attackDelay;
    }

    /**
     * Overlap between a rectangle and the other unit's hitbox, centred half a frame above its
     * feet. The near edges are strict and the far edges inclusive.
     */
    public static final boolean overlapsActor(int left, int top, int width, int height, Unit other) {
        int halfW = other.halfW;
        if(left < other.worldX + halfW && left + width >= other.worldX - halfW) {
            int halfH = other.halfH;
            int centerY = other.worldY - (other.frameHeight << 15);
            if(top < centerY + halfH && top + height >= centerY - halfH) {
                return true;
            }
        }

        return false;
    }

    /**
     * The player is in reach when the horizontal distance is under reachRange. Vertically the
     * window runs from reachRange below to reachRange plus a quarter frame height above, since
     * frameHeight << 14 is a quarter of the frame height.
     */
    private boolean isPlayerInReach(int x, int y) {
        Unit player = FantasyWarrior2_Good.player;
        if(Math.abs(player.worldX - x) < this.reachRange) {
            int dy = getPlayerFootY() - y;
            if(dy < this.reachRange && dy > -this.reachRange - (this.frameHeight << 14)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks 2^stepShift samples from the origin toward the player's feet and fails on the first
     * solid tile.
     */
    private boolean hasClearLine(int x, int y) {
        Unit player = FantasyWarrior2_Good.player;
        int dx = player.worldX - x;
        int dy = player.worldY - y;
        int shift = FantasyWarrior2_Good.stepShift(dx, dy);
        int stepDx = dx >> shift;
        int stepDy = dy >> shift;
        int px = x + stepDx;
        int py = y + stepDy;
        int mapWidth = FantasyWarrior2_Good.mapWidth;
        byte[] tileMap = FantasyWarrior2_Good.tileMap;

        for(int steps = 1 << shift; steps >= 1; --steps) {
            if(readTileFlag(tileMap[toTileX(px) + toTileY(py) * mapWidth]) != 0) {
                return false;
            }

            px += stepDx;
            py += stepDy;
        }

        return true;
    }

    /**
     * Returns the player's worldY raised by half its frame height, the same centre that hitboxes
     * use.
     */
    public static final int getPlayerFootY() {
        Unit player = FantasyWarrior2_Good.player;
        return player.worldY - (player.frameHeight << 15);
    }

    /**
     * Point test against the hitbox, inclusive on the near edges and exclusive on the far ones.
     */
    public final boolean containsPoint(int x, int y) {
        int halfWidth = this.halfW;
        int halfHeight = this.halfH;
        int left = this.worldX - halfWidth;
        int top = this.worldY - (this.frameHeight << 15) - halfHeight;
        return x >= left && y >= top && x < left + (halfWidth << 1) && y < top + (halfHeight << 1);
    }

    /**
     * Fires the next free projectile, facing the player. Orbiters are released one per call while
     * lastShot holds, and releasing the last orbit slot ends the attack. Otherwise the shot is
     * placed at a subtype's origin and launched.
     */
    private void fireVolley() {
        int slot = this.findFreeProjectile();
        if(slot != -1) {
            Unit player = FantasyWarrior2_Good.player;
            this.facesRight = true;
            if (player.worldX < this.worldX) {this.facesRight = false;}
            if(BulletPool.kind[slot] == 10 && this.lastShot) {
                BulletPool.activate(slot);
                if(slot == this.projectileIds[this.volleySize - 1]) {
                    this.attackDone = true;
                    this.lastShot = false;
                    return;
                }
            } else {
                if(this.subtype == 7) {
                    BulletPool.setPosition(this.getLeftX(), this.getTopY(), slot);
                } else if(this.subtype == 8) {
                    BulletPool.setPosition(this.getSideX(), this.getSideY(), slot);
                } else if(this.subtype == 9 || this.subtype == 12 || this.subtype == 10) {
                    BulletPool.setPosition(this.worldX, this.worldY - (this.frameHeight << 15), slot);
                }

                // Subtype 4 launches its first four slots from the body centre at points one tile
                // away, in a plus pattern or, on the other half of the random roll, a diagonal
                // cross.
                if(this.subtype == 4) {
                    // four shots in a cross or diagonal pattern
                    int centerY = this.worldY - (this.frameHeight << 15);

                    for(int n = 0; n < 4; ++n) {
                        BulletPool.setPosition(this.worldX, centerY, this.projectileIds[n]);
                    }

                    int row = centerY >> 16;
                    if((FantasyWarrior2_Good.nextRandom() & 1) == 0) {
                        BulletPool.launch(this.pixelX - 17, row, this.shotSpeed, this.projectileIds[0]);
                        BulletPool.launch(this.pixelX + 17, row, this.shotSpeed, this.projectileIds[1]);
                        BulletPool.launch(this.pixelX, row - 17, this.shotSpeed, this.projectileIds[2]);
                        BulletPool.launch(this.pixelX, row + 17, this.shotSpeed, this.projectileIds[3]);
                    } else {
                        int aimX = this.pixelX - 17;
                        BulletPool.launch(aimX, row + 17, this.shotSpeed, this.projectileIds[0]);
                        BulletPool.launch(aimX, row - 17, this.shotSpeed, this.projectileIds[1]);
                        aimX += 34;
                        BulletPool.launch(aimX, row - 17, this.shotSpeed, this.projectileIds[2]);
                        BulletPool.launch(aimX, row + 17, this.shotSpeed, this.projectileIds[3]);
                    }

                    this.shotsFired += 4;
                } else {
                    // Other shooters aim at the player's centre.
                    BulletPool.launch(player.pixelX, getPlayerFootY() >> 16, this.shotSpeed, slot);
                    ++this.shotsFired;
                }

                // shotsFired started at volleySize, so this holds when every shot slot has been
                // launched.
                if(this.shotsFired == this.projectileCount) {
                    this.attackDone = true;
                }

            }
        }
    }

    /**
     * Searches orbit slots while lastShot holds and shot slots otherwise. It returns the first
     * slot whose BulletPool removeFlag is set, or -1 when all shots are spent or none is free.
     */
    private int findFreeProjectile() {
        if(this.shotsFired < this.projectileCount) {
            int from = 0;
            int to = this.projectileCount;
            if(this.lastShot) {
                to = this.volleySize;
            } else {
                from = this.volleySize;
            }

            for(; from < to; ++from) {
                int slot = this.projectileIds[from];
                if(BulletPool.removeFlag[slot]) {
                    return slot;
                }
            }
        }

        return -1;
    }

    /**
     * Enters the attack state with keys released and the target pinned to the current spot. A
     * shooter whose last orbit slot has run out of lifetime switches to releasing orbiters.
     */
    private void startAttack() {
        if(this.aiMode == 2 && this.volleySize > 0) {
            int slot = this.projectileIds[this.volleySize - 1];
            if(BulletPool.lifetime[slot] <= 0) {
                this.lastShot = true;
            }
        }

        this.state = 3;
        this.resetAttackState();
    }

    /**
     * Pinning the target and waypoints to the current position keeps the movement code from
     * walking on during the attack.
     */
    private void resetAttackState() {
        this.clearKeys();
        this.alertTime = 0;
        this.targetX = this.worldX;
        this.targetY = this.worldY;
        this.waypoint_x = this.worldX;
        this.waypoint_y = this.worldY;
    }

    /**
     * Resolves the player bumping into another unit. The first touch only records the unit, unless
     * cooling down. After that, a charging unit hurts the player. Otherwise a unit low enough is
     * knocked back and takes the player's hitStrength, times 1.5 or 2 by the enemy modifier; for
     * example 4 becomes 6 or 8.
     */
    private void interact(Unit other) {
        if(this.touchedUnit == -1) {
            if(!this.isCoolingDown()) {
                this.group = other.group;
                this.touchedUnit = other.number;
                return;
            }
        } else {
            if(other.aiMode == 1 && (other.state == 3 || other.subtype == 11 && other.recoverTimer <= 0) && (other.subtype != 1 || other.pixelZ < this.frameHeight && other.pathTime > other.attackDelay)) {
                this.takeDamage(other.hitStrength);
                // Passing this unit as both sides means the later writes win: dashTimer ends at
                // 200 and the push is the 2720 bounce opposite its facing.
                this.setPushFrom(this);
                return;
            }

            if(other.pixelZ < this.frameHeight) {
                this.setPushFrom(other);
                int hit = this.hitStrength;
                if(FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.enemyModifier] == 2) {
                    hit += hit >> 1;
                } else if(FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.enemyModifier] == 3) {
                    hit <<= 1;
                }

                other.takeDamage(hit);
            }
        }

    }

    /**
     * Starts a knockback exchange. The other unit is pushed 5984 per ms in this unit's facing for
     * 200 ms, about 1.07 tiles, and this one bounces back 2720 per ms for 300 ms, about 0.73
     * tiles. Both lose their held keys.
     */
    public final void setPushFrom(Unit other) {
        this.pushX = 0;
        this.pushY = 0;
        this.dashTimer = 300;
        this.engaged = true;
        if(other.kind == 0) {
            other.engaged = false;
        }

        this.clearKeys();
        other.pushX = 0;
        other.pushY = 0;
        other.dashTimer = 200;
        other.clearKeys();
        // the other unit is knocked away, this one bounces back
        if(this.facing == 0) {
            other.pushX = -5984;
            this.pushX = 2720;
        } else if(this.facing == 3) {
            other.pushX = 5984;
            this.pushX = -2720;
        } else if(this.facing == 1) {
            other.pushY = -5984;
            this.pushY = 2720;
        } else {
            other.pushY = 5984;
            this.pushY = -2720;
        }

    }

    /**
     * Puts this unit against the side of the other it came from, judged by facing. Moving north
     * places it two thirds of a tile below the other's feet, and moving south puts its feet at the
     * other's top.
     */
    private void placeBeside(Unit other) {
        if(this.facing == 0) {
            this.worldX = other.worldX + other.halfW + this.halfW;
        } else if(this.facing == 3) {
            this.worldX = other.worldX - other.halfW - this.halfW;
        } else if(this.facing == 1) {
            this.worldY = other.worldY + 742740;
        } else {
            this.worldY = other.worldY - (other.halfH << 1);
        }

    }

    /**
     * Knocks this unit 5440 per ms for 200 ms in the given direction, about 0.98 tiles, with the
     * same direction codes as facing.
     */
    public final void setPushDirection(int direction) {
        this.pushX = 0;
        this.pushY = 0;
        this.dashTimer = 200;
        this.engaged = true;
        if(this.kind == 0) {
            this.engaged = false;
        }

        this.clearKeys();
        if(direction == 0) {
            this.pushX = -5440;
        } else if(direction == 3) {
            this.pushX = 5440;
        } else if(direction == 1) {
            this.pushY = -5440;
        } else {
            this.pushY = 5440;
        }

    }

    /**
     * Applies damage and returns false only when the unit is dead or cooling down. A zero amount
     * skips scaling but still flashes the unit and returns true.
     */
    public final boolean takeDamage(int amount) {
        if(!this.isAlive() || this.isCoolingDown()) {
            return false;
        }

        if(amount != 0) {
            // scale by a random 75%..100% and round to the nearest whole point
            int roll = FantasyWarrior2_Good.nextRandom() & 63;
            // Example: 10 with roll 0 gives 1920, whose remainder over 1792 is 128, so it rounds
            // up to 8; roll 63 gives 2550, which rounds to 10.
            int scaled = amount * (roll + 192);
            int whole = scaled >> 8 << 8;
            if(scaled - whole >= 128) {
                scaled = whole + 256;
            }

            amount = scaled >> 8;
            // For kind 0: item byte 5 takes off a quarter, hasArmor sets the hit to maxHealth, and
            // a shield halves it and uses up one shield hit.
            if(this.kind == 0) {
                if(FantasyWarrior2_Good.itemData[5] != 0) {
                    amount -= amount >> 2;
                }

                if(FantasyWarrior2_Good.hasArmor()) {
                    amount = this.maxHealth;
                } else if(FantasyWarrior2_Good.shieldCharges > 0) {
                    amount >>= 1;
                    FantasyWarrior2_Good.shieldHits--;
                    if(FantasyWarrior2_Good.shieldHits == 0) {
                        FantasyWarrior2_Good.shieldCharges = 0;
                    }
                }

                this.cooldown = 1500;
            } else {
                // Subtypes 5 and 6 become stuck three times in four and jump actionTimer to 14/16
                // of aggroThreshold. Other hits do the same jump 6 times in 16 when the unit is
                // neither attacking nor recovering.
                if(this.subtype != 5 && this.subtype != 6 || (FantasyWarrior2_Good.nextRandom() & 3) == 0) {
                    if(this.state != 3 && this.recoverTimer <= 0 && (FantasyWarrior2_Good.nextRandom() & 0xF) < 6) {
                        this.actionTimer = this.aggroThreshold * 14 >> 4;
                    }
                } else {
                    this.actionTimer = this.aggroThreshold * 14 >> 4;
                    this.stuck = true;
                }

                this.cooldown = 750;
            }

            // Any non-zero hit costs at least one point after scaling.
            if(amount == 0) {
                amount = 1;
            }
        }

        this.health -= amount;
        this.lastDamage = -amount;
        this.flashTimer = flashTime;
        // On death the owned projectiles are released, kind 0 enters its 2000 ms dead state, and
        // health is clamped to 0.
        if(!this.isAlive()) {
            this.releaseProjectiles();
            if(this.kind == 0) {
                this.recoverTimer = 2000;
            }

            this.alertTime = 0;
            this.health = 0;
        }

        return true;
    }

    /**
     * Adds the full amount to health while the global heal effect is capped at 6 and scaled by
     * 300; for example 4 gives 1200 and 9 gives 1800.
     */
    public final void heal(int amount) {
        FantasyWarrior2_Good.healAmount = amount;
        if(amount > 6) {
            FantasyWarrior2_Good.healAmount = 6;
        }

        FantasyWarrior2_Good.healAmount *= 300;
        this.health += amount;
        this.lastDamage = amount;
        this.flashTimer = flashTime;
    }

    private void releaseProjectiles() {
        for(int n = 0; n < this.projectileCount; ++n) {
            BulletPool.markDead(this.projectileIds[n]);
        }

    }

    /**
     * Sweeps from the previous position to the new one in 2^stepShift steps, running contact
     * checks at each. When a step enters a solid tile on the hitbox's row, the unit is stopped at
     * the tile edge or slid around a corner. AI units then react to the block.
     */
    private void moveWithCollision(byte[] tiles, int mapWidth, int mapHeight) {
        int mapSize = mapHeight * mapWidth;
        int blockedX = 0;
        int blockedY = 0;
        int hitIndex = -1;
        int hitColumn = 1000;
        int hitRow = 1000;
        int moveX = this.worldX - this.prevX;
        int moveY = this.worldY - this.prevY;
        int moveZ = this.altitude - this.prevAltitude;
        int shift = FantasyWarrior2_Good.stepShift(moveX, moveY);
        int dx = moveX >> shift;
        int dy = moveY >> shift;
        int dz = moveZ >> shift;
        int z = this.prevAltitude + dz;
        int startX = this.prevX;
        int startY = this.prevY;
        // When moving up, the sweep tests a point a third of a tile above the feet.
        if(dy < 0) {
            startY -= 371370;
        }

        int lastX = startX;
        int lastY = startY;
        int x = startX + dx;
        int y = startY + dy;

        // walk the move in small steps, pushing out of solid tiles
        for(int steps = 1 << shift; steps >= 1; --steps) {
            this.processCollision(x, y, z);
            int firstColumn = toTileX(x - this.halfW);
            int lastColumn = toTileX(x + this.halfW);
            int row = toTileY(y);
            int rowTop = row * 1114112;
            int rowBottom = rowTop + 1114112;
            int rowStart = row * mapWidth;
            if(rowStart >= 0 && rowStart < mapSize) {
                for(int column = firstColumn; column <= lastColumn; ++column) {
                    if(column >= 0 && column < mapWidth) {
                        int index = rowStart + column;
                        if(readTileFlag(tiles[index]) != 0) {
                            int columnLeft = column * 1114112;
                            int columnRight = columnLeft + 1114112;
                            // Crossing into a solid tile sideways slides the unit above the tile
                            // when the tile above is free and it is in the row's top half. It
                            // slides below when the tile below is free and it is in the bottom
                            // third. Otherwise X stops one unit outside the tile and the block is
                            // recorded.
                            if(lastX + this.halfW <= columnLeft && x + this.halfW > columnLeft || lastX - this.halfW >= columnRight && x - this.halfW < columnRight) {
                                if(rowStart >= mapWidth && readTileFlag(tiles[index - mapWidth]) == 0 && y < rowTop + 557056 && y >= rowTop) {
                                    dy = 0;
                                    this.worldY = rowTop - 1;
                                } else if(rowStart < mapSize - mapWidth && readTileFlag(tiles[index + mapWidth]) == 0 && y > rowBottom - 371370) {
                                    dy = 0;
                                    this.worldY = rowBottom + 1 + 371370;
                                } else {
                                    if(lastX + this.halfW <= columnLeft) {
                                        this.worldX = columnLeft - (this.halfW + 1);
                                    } else {
                                        this.worldX = columnRight + this.halfW + 1;
                                    }

                                    if(blockedY == 0) {
                                        hitRow = row;
                                        hitColumn = column;
                                        hitIndex = index;
                                        blockedX = 1;
                                    }

                                    dx = 0;
                                }
                            }

                            int rightEdge = x + this.halfW;
                            int leftEdge = x - this.halfW;
                            // Crossing into a solid tile vertically slides the unit sideways when
                            // the neighbour is free and its edge is within half a tile of the
                            // corner. Otherwise Y stops, and a unit stopped while moving up checks
                            // whether the tile is an exit.
                            if(lastY <= rowTop && y > rowTop || lastY >= rowBottom && y < rowBottom) {
                                if(column > 0 && readTileFlag(tiles[index - 1]) == 0 && rightEdge < columnLeft + 557056 && rightEdge >= columnLeft) {
                                    dx = 0;
                                    this.worldX = columnLeft - (this.halfW + 1);
                                } else if(column < mapWidth - 1 && readTileFlag(tiles[index + 1]) == 0 && leftEdge > columnRight - 557056 && leftEdge <= columnRight) {
                                    dx = 0;
                                    this.worldX = columnRight + this.halfW + 1;
                                } else {
                                    if(lastY <= rowTop) {
                                        this.worldY = rowTop - 1;
                                    } else {
                                        this.worldY = rowBottom + 371371;
                                        this.checkExit(column, row);
                                    }

                                    if(blockedX == 0) {
                                        hitRow = row;
                                        hitColumn = column;
                                        hitIndex = index;
                                        blockedY = 1;
                                    }

                                    dy = 0;
                                }
                            }
                        } else if(index >= mapWidth && readTileFlag(tiles[index - mapWidth]) != 0 && dx != 0 && y - rowTop < 371370) {
                            if(blockedX == 0) {
                                hitRow = row;
                                hitColumn = column;
                                hitIndex = index;
                                blockedY = 1;
                            }

                            dy = 0;
                            this.worldY = rowTop + 371371;
                        }
                    }
                }
            }

            // Zeroing dx or dy after a block keeps later steps moving only along the free axis.
            lastX = x;
            lastY = y;
            x += dx;
            y += dy;
            z += dz;
        }

        if(this.kind == 1) {
            if(FantasyWarrior2_Good.gameMode == 1) {
                // In game mode 1, an AI unit blocked outside knockback, not on a detour and away
                // from the map border detours around the obstacle. A sideways block detours
                // vertically and a vertical block sideways; otherwise it replans. In other modes
                // any block relocates it.
                if(this.dashTimer == 0 && (blockedX != 0 || blockedY != 0)) {
                    if(!this.forcedMove && hitColumn != 0 && hitColumn != mapWidth - 1 && hitRow > 2 && hitRow != mapHeight - 1) {
                        if(blockedX != 0) {
                            int clearY = this.findClearY(hitIndex, hitRow, tiles, mapWidth);
                            this.setWaypoint(this.worldX, clearY);
                            return;
                        }

                        this.setWaypoint(this.findClearX(hitIndex, hitColumn, tiles), this.worldY);
                        return;
                    }

                    this.replan();
                    return;
                }
            } else if(blockedX != 0 || blockedY != 0) {
                this.relocate();
            }
        }

    }

    // scans the column up and down from a solid tile and returns the centre Y of the nearer free row
    private int findClearY(int index, int row, byte[] tiles, int mapWidth) {
        // down and up count rows until a free tile. 1073741824 marks running off the map so that
        // the other direction wins, and ties go down. Example: down 2 and up 1 picks row - 1.
        int down = 0;
        int up = 0;
        int scan = index;
        int limit = FantasyWarrior2_Good.mapHeight * mapWidth;

        while(readTileFlag(tiles[scan]) != 0) {
            scan += mapWidth;
            ++down;
            if(scan >= limit) {
                down = 1073741824;
                break;
            }
        }

        scan = index;

        while(readTileFlag(tiles[scan]) != 0) {
            scan -= mapWidth;
            ++up;
            if(scan < 0) {
                up = 1073741824;
                break;
            }
        }

        int freeRow;
        if(down <= up) {
            freeRow = row + down;
        } else {
            freeRow = row - up;
        }

        return freeRow * 1114112 + 557056;
    }

    // scans the row left and right for enough free tiles and returns the X to move to
    private int findClearX(int index, int column, byte[] tiles) {
        // right and left count tiles scanned in each direction until sizeTiles free tiles have
        // been seen, free tiles not needing to be adjacent; the shorter scan wins and ties go
        // right.
        int right = 0;
        int left = 0;
        int scan = index;
        int free = 0;

        while(free < this.sizeTiles) {
            if(readTileFlag(tiles[scan]) == 0) {
                ++free;
            }

            ++scan;
            ++right;
        }

        scan = index;
        free = 0;

        while(free < this.sizeTiles) {
            if(readTileFlag(tiles[scan]) == 0) {
                ++free;
            }

            --scan;
            ++left;
        }

        if(right <= left) {
            return (column + right) * 1114112 + this.halfW;
        } else {
            --left;
            return (column - left) * 1114112 - this.halfW;
        }
    }

    /**
     * Looks for exit records on the tile, 6 bytes each: column, row, link id, then gate type at
     * offset 4 and minimum level at offset 5. A level too low on a gate type below 2 stops at the
     * first match with wallHit; a level high enough sets atEdge.
     */
    private void checkExit(int column, int row) {
        int end = FantasyWarrior2_Good.exitCount * 6;
        byte[] exits = FantasyWarrior2_Good.exits;

        for(int offset = 0; offset < end; offset += 6) {
            if(column == exits[offset + 0] && row == exits[offset + 1]) {
                this.gateType = exits[offset + 4];
                byte minLevel = exits[offset + 5];
                if(FantasyWarrior2_Good.level < minLevel) {
                    if(this.gateType < 2) {
                        this.wallHit = true;
                        this.linkId = exits[offset + 2];
                        return;
                    }
                } else {
                    this.atEdge = true;
                }
            }
        }

    }

    /**
     * True if x, y or altitude changed since the start of this update.
     */
    private boolean hasMoved() {
        return !(this.worldX == this.prevX && this.worldY == this.prevY && this.altitude == this.prevAltitude);
    }

    /**
     * Sets both pixel and world positions without touching the target; spawnAt follows it with
     * updateBounds.
     */
    public final void setPixelPos(int x, int y) {
        this.pixelX = x;
        this.pixelY = y;
        this.worldY = this.pixelY << 16;
        this.worldX = this.pixelX << 16;
    }

    /**
     * Drops the arrays and sprite; the unit must not be ticked or drawn afterward, since keys,
     * projectiles and the sprite are read from these.
     */
    public final void releaseArrays() {
        this.keysDown = null;
        this.projectileIds = null;
        this.sprite = null;
    }
}
