import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The MIDlet the host starts. Before the menu it runs the title step; while the menu is shown it
 * draws the menu's background and keeps sound and locale in step with the menu's slots; as a
 * scene (id 1) it is the game: walking maps (gameMode 0) and fights (gameMode 1) whose
 * units are Units and whose shots live in BulletPool. Maps, enemy types and fight groups are
 * read from r0.
 */
public final class FantasyWarrior2_Good extends GameMIDlet {
    /** The most kind-1 units a map or a fight holds. */
    public static final int maxUnits = 6;

    // r0 entries: tile flags, enemy types (16 shorts each), fight groups, walking maps, arena, music
    private static final int TILE_FLAGS = 1;
    /**
     * r0 entry numbers. Maps are 5 and 6, so ARENA must stay past MAPS + MAP_COUNT - 1. Tracks are
     * 8 and up.
     */
    private static final int ENEMY_TYPES = 2;
    private static final int GROUPS = 4;
    private static final int MAPS = 5;
    private static final int MAP_COUNT = 2;
    private static final int ARENA = 7;
    private static final int TRACKS = 8;
    private static final int MENU_TRACK = 0;
    private static final int MAP_TRACK = 1;
    private static final int FIGHT_TRACK = 2;

    // strings of the locale files
    private static final int S_TITLE = 3;
    private static final int S_PRESS_KEY = 4;
    private static final int S_MENU = 6;
    private static final int S_HERO = 7;
    private static final int S_GATE_CLOSED = 8;
    private static final int S_MAP_NAMES = 9;

    // int slots the menu shares: 4 is 1 for Continue and 0 for a new game, 5 the end (0 won, 1 lost)
    private static final int SLOT_CONTINUE = 4;
    private static final int SLOT_END = 5;

    /**
     * Exits ask for a minimum level, and from 42 on input is locked, so levels count up from 40.
     */
    private static final int START_LEVEL = 40;
    private static final int PLAYER_HEALTH = 30;
    private static final int PLAYER_HIT = 4;
    private static final int SHOT_SPEED = 80;
    /** A gate of this type is the way out: passing it wins the game. */
    private static final int GATE_OUT = 1;
    /** Sub-steps of a 16.16 move are at most 4 px, below the smallest unit's reach. */
    private static final int MAX_STEP = 0x40000;
    private static final int BACKGROUND = 0xd8e0f0;
    /**
     * Indexed by tile byte, so every tile value must be 0..5.
     */
    private static final int[] TILE_COLORS = { 0x60a040, 0x707070, 0x8b5a2b, 0x3060c0, 0xc0a060, 0x206020 };

    public static int gameMode;
    public static Unit player;
    /**
     * A fight holds the arena's own units plus its group; together they must fit in 6.
     */
    public static Unit[] actors = new Unit[maxUnits];
    public static int actorCount;
    public static Unit[] otherUnits;
    public static byte[][] otherData;
    public static int otherCount;
    public static byte[] tileMap;
    public static byte[] tileFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] exits;
    public static int exitCount;
    public static byte[] triggers;
    public static int level;
    public static int[] levelLimits;
    public static int levelIndex;
    /** The map whose kind-1 units stand still. */
    public static int playerIndex = 1;
    public static byte[] itemData;
    public static int itemCount;
    /** Six flags a map: 1 while that item of the map is there. */
    public static byte[] itemFlags = new byte[MAP_COUNT * 6];
    /**
     * Index playerModifier counts the player's bonus and enemyModifier the enemies'.
     */
    public static int[] modifiers = new int[2];
    public static int playerModifier = 0;
    public static int enemyModifier = 1;
    public static int shieldCharges;
    public static int shieldHits;
    public static int reflectState;
    public static int reflectCharges;
    private static boolean armor;
    public static int healAmount;
    public static int animSeed;
    public static int levelTimer;
    public static int stunTimer;
    public static int rageTimer;
    public static int chargeLevel;
    /** Enemies of the fight still alive. */
    public static int lives;

    private static final Random random = new Random();

    private final Image[] strips = new Image[Unit.frameIds.length];
    private final Image[] masks = new Image[Unit.frameIds.length];
    private final Font font;
    private short[][] enemyTypes;
    private byte[] groups;
    /** Per map the trigger records, which remember that a trigger is used up. */
    private byte[][] mapTriggers;
    /** Per map and unit number: beaten in a fight, gone for good. */
    private boolean[] beaten;
    private Unit[] itemUnits;
    private int shot;
    private int fightUnit;
    private int backX;
    private int backY;
    private boolean keyHit;
    private boolean fire;
    private int menuKey;
    private Command menuCommand;
    private int track = -1;
    private boolean soundOn;
    private int locale;

    public FantasyWarrior2_Good() {
        // The locale is remembered so refreshScene reloads strings only when slot 2 changes.
        locale = SaveStore.getIntSlot(2);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    // ---- what Unit and BulletPool read of the game ----

    /** The trigger's level goes up: the story level, or the current map's own. */
    public static void activateTrigger(boolean globalLevel) {
        if (globalLevel) {
            level++;
        } else {
            levelLimits[levelIndex]++;
        }
    }

    public static boolean hasArmor() {
        return armor;
    }

    /** While a message is open, and from level 42 on, the player's keys are not his. */
    public static boolean isInputLocked() {
        return DialogPanel.active || level >= 42;
    }

    public static int nextRandom() {
        // The shift drops the sign bit, giving 0..2^31-1.
        return random.nextInt() >>> 1;
    }

    /** 512 steps a full turn; 65536 is 1.0. */
    public static int sin(int angle) {
        // A quarter turn, sin(128), gives 65536.
        return (int) (Math.sin(angle * Math.PI / 256) * 65536);
    }

    public static int cos(int angle) {
        // A quarter turn ahead: cos(0) = sin(128) = 65536.
        return sin(angle + 128);
    }

    /** Halvings that bring a 16.16 move down to sub-steps of at most MAX_STEP. */
    public static int stepShift(int dx, int dy) {
        // For example, a move of 0x100000 (16 px) gives shift 2, that is four steps of 4 px.
        int longest = Math.max(Math.abs(dx), Math.abs(dy));
        int shift = 0;
        while (longest > MAX_STEP) {
            longest >>= 1;
            shift++;
        }
        return shift;
    }

    public static int distance(int dx, int dy) {
        // Doubles keep the squares from overflowing: 65536 squared already exceeds an int.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The longer side plus half the shorter: within 12 percent of the length. */
    public static int approxDistance(int dx, int dy) {
        int a = Math.abs(dx);
        int b = Math.abs(dy);
        // For (3, 4) this gives 4 + 1 = 5, which is exact; for (10, 10) it gives 15 against 14.1.
        return a > b ? a + (b >> 1) : b + (a >> 1);
    }

    // ---- the steps GameMIDlet runs before and beside the menu ----

    protected void onEnter() {
        keyHit = false;
        // Slot 3 holds 0 while sound is on.
        soundOn = SaveStore.getIntSlot(3) == 0;
    }

    /** The title step lasts until a key is pressed. */
    protected boolean updateFrame(int deltaTime, int elapsedTime) {
        playTrack(MENU_TRACK);
        // A key pressed while state is MODE_RUNNING sets keyHit and ends this step.
        return !keyHit;
    }

    protected void paintFrame(Graphics g) {
        paintOverlay(g);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(MidiData.getString(S_TITLE), screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString(MidiData.getString(S_PRESS_KEY), screenWidth / 2, screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
    }

    protected void onExit() {
    }

    protected void paintOverlay(Graphics g) {
        // The clip is reset so the fill covers the whole screen whatever clip was left.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Follows what the menu changed: the sound slot and the chosen locale. */
    protected void refreshScene() {
        if (SaveStore.getIntSlot(2) != locale) {
            locale = SaveStore.getIntSlot(2);
            MidiData.selectLocale(locale);
        }
        boolean on = SaveStore.getIntSlot(3) == 0;
        if (on != soundOn) {
            soundOn = on;
            audio.setEnabled(on);
            // Forgetting the track makes the next line start the music again after the switch.
            track = -1;
        }
        playTrack(MENU_TRACK);
    }

    /** The host stopped the music; the next frame asks for its track again. */
    protected void onPause() {
        track = -1;
    }

    protected void freeResources() {
        if (player != null) {
            // player is null until the first game starts.
            player.releaseArrays();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].releaseArrays();
        }
    }

    private void playTrack(int id) {
        if (track != id) {
            // The id is stored first, so calling this every frame starts a track only once.
            track = id;
            audio.playMusic(TRACKS + id, -1);
        }
    }

    // ---- the game as a scene ----

    /** A new game, unless the menu said Continue to a game in progress. */
    public void onShow() {
        // With no player yet, Continue also starts a new game.
        if (player == null || SaveStore.getIntSlot(SLOT_CONTINUE) == 0) {
            newGame();
        } else if (DialogPanel.active) {
            // the menu replaced the message box: show it again as it was published
            DialogPanel.showBox(DialogPanel.boxX, DialogPanel.boxY, DialogPanel.boxW, DialogPanel.boxH,
                    DialogPanel.boxAlpha, DialogPanel.boxAlign, null);
            DialogPanel.setText(DialogPanel.boxText);
        }
        // The command is made again on every show so its label follows the current locale.
        menuCommand = new Command(MidiData.getString(S_MENU), Command.BACK, 1);
        canvas.setSoftKey(menuCommand, null);
    }

    /** Leaves for the menu: 1 its end screen, 2 its pause list. */
    public void applyPendingSwitch() {
        // The switch runs here, outside tick; menuKey is set by onCommand (2) or endGame (1).
        if (menuKey != 0) {
            canvas.clearSoftKey(menuCommand);
            menuScene.onMenuKey(menuKey);
            menuKey = 0;
        }
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        if (state == MODE_RUNNING) {
            keyHit = true;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            fire = true;
        }
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    public void onCommand(Command command) {
        if (command == menuCommand) {
            menuKey = 2;
        }
    }

    public void tick(int deltaTime, int elapsedTime) {
        animSeed += deltaTime;
        levelTimer += deltaTime;
        // While above 0, paint shows the "+" heal number.
        healAmount = Math.max(0, healAmount - deltaTime);
        playTrack(gameMode == 0 ? MAP_TRACK : FIGHT_TRACK);

        // Keys are cleared each frame and set again from what is held now: 0 up, 1 right, 2 down,
        // 3 left.
        player.clearKeys();
        int keys = canvas.getKeyStates();
        if ((keys & GameCanvas.UP_PRESSED) != 0) {
            player.pressKey(0);
        }
        if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            player.pressKey(1);
        }
        if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            player.pressKey(2);
        }
        if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            player.pressKey(3);
        }
        if (fire) {
            fire = false;
            if (DialogPanel.active) {
                // While a message is open, fire scrolls it and closes it at the end, and throws no
                // shot.
                if (DialogPanel.isAtEnd()) {
                    DialogPanel.hide();
                } else {
                    DialogPanel.scroll(1);
                }
            } else if (gameMode == 1) {
                throwShot();
            }
        }

        // a touch counts once a frame
        for (int i = 0; i < actorCount; i++) {
            actors[i].alreadyHit = false;
        }
        for (int i = 0; i < otherCount; i++) {
            otherUnits[i].alreadyHit = false;
        }
        // The player moves before the other units within each frame.
        player.updateTick(deltaTime, tileMap);
        for (int i = 0; i < actorCount; i++) {
            actors[i].updateTick(deltaTime, tileMap);
        }
        for (int i = 0; i < otherCount; i++) {
            otherUnits[i].updateTick(deltaTime, tileMap);
        }

        if (gameMode == 1) {
            BulletPool.updateAll(deltaTime);
            // The win is checked before the loss, so if the last enemy and the player fall in the
            // same frame the fight is won.
            if (lives <= 0) {
                winFight();
            } else if (!player.isAlive() && player.recoverTimer <= 0) {
                endGame(1);
            }
            return;
        }
        if (player.wallHit) {
            player.wallHit = false;
            // Map names are strings 9 and up, one per linkId.
            say(MidiData.getFormattedString(S_GATE_CLOSED, new String[] { MidiData.getString(S_MAP_NAMES + player.linkId) }));
        }
        if (player.atEdge) {
            player.atEdge = false;
            passGate();
        }
        if (player.pickupId != -1) {
            String name = SaveStore.getStringSlot(0);
            if (name == null || name.length() == 0) {
                name = MidiData.getString(S_HERO);
            }
            // pickupId is itself the string id of the message.
            say(MidiData.getFormattedString(player.pickupId, new String[] { name }));
            player.pickupId = -1;
        }
        int item = player.touchedItem;
        // An item counts only while its flag is 1; six flags per map cap a map at 6 items.
        if (item != -1 && itemFlags[levelIndex * 6 + item] == 1) {
            takeItem(item);
        }
        if (player.touchedUnit != -1) {
            startFight();
        }
    }

    private void say(String text) {
        DialogPanel.showBox(4, screenHeight - 134, screenWidth - 8, 110, 255, 0, null);
        DialogPanel.setText(text);
    }

    private void newGame() {
        level = START_LEVEL;
        levelLimits = new int[MAP_COUNT];
        modifiers = new int[2];
        shieldCharges = shieldHits = reflectState = reflectCharges = healAmount = 0;
        armor = false;
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 1;
        }
        // Trigger records are cleared, so each map copies its triggers fresh on its first visit of
        // this game.
        mapTriggers = new byte[MAP_COUNT][];
        beaten = new boolean[MAP_COUNT * maxUnits];
        DialogPanel.active = false;
        // These r0 tables are read once and kept across games.
        if (enemyTypes == null) {
            tileFlags = MidiData.readBytes(TILE_FLAGS);
            groups = MidiData.readBytes(GROUPS);
            byte[] d = MidiData.readBytes(ENEMY_TYPES);
            // Each type is 32 bytes; the length must be a multiple of 32 or the loop runs past the
            // array.
            enemyTypes = new short[d.length / 32][16];
            for (int i = 0; i < d.length / 2; i++) {
                // The high byte keeps its sign and the low byte is masked: bytes 0xFF, 0xFE give
                // -2.
                enemyTypes[i / 16][i % 16] = (short) ((d[2 * i] << 8) | (d[2 * i + 1] & 255));
            }
        }
        player = unit(0, 0);
        player.health = player.maxHealth = PLAYER_HEALTH;
        player.hitStrength = PLAYER_HIT;
        player.resetTarget();
        gameMode = 0;
        enterMap(0, 0);
    }

    private void enterMap(int map, int entry) {
        // levelIndex must be set before loadMap, which indexes triggers and beaten units by it.
        levelIndex = map;
        levelTimer = 0;
        player.touchedItem = -1;
        loadMap(MAPS + map, entry);
    }

    /**
     * Reads a map of r0: width, height, the tiles, then counted lists of exits (6 bytes), triggers
     * (10), items (6), objects (subtype, column, row, state count, state, 3 bytes a state), units
     * (type, column, row, group) and entry spots (column, row). An entry below 0 leaves the player
     * where he is.
     */
    private void loadMap(int id, int entry) {
        byte[] d = MidiData.readBytes(id);
        // Sizes are signed bytes, so a map is at most 127 tiles a side.
        mapWidth = d[0];
        mapHeight = d[1];
        int p = 2;
        tileMap = new byte[mapWidth * mapHeight];
        System.arraycopy(d, p, tileMap, 0, tileMap.length);
        p += tileMap.length;
        // An exit is column, row, target map, target entry, gate type, and the level it needs.
        exitCount = d[p++];
        exits = new byte[exitCount * 6];
        System.arraycopy(d, p, exits, 0, exits.length);
        p += exits.length;
        int n = d[p++] * 10;
        // A map's triggers are copied once per game, so a used-up trigger stays used when the map
        // is entered again.
        if (id != ARENA && mapTriggers[levelIndex] == null) {
            mapTriggers[levelIndex] = new byte[n];
            System.arraycopy(d, p, mapTriggers[levelIndex], 0, n);
        }
        triggers = id == ARENA ? new byte[0] : mapTriggers[levelIndex];
        p += n;
        itemCount = d[p++];
        // There is room for 6 items of 6 bytes; byte 2 is the type, byte 3 the amount, and byte 5
        // the level from which the item shows.
        itemData = new byte[36];
        System.arraycopy(d, p, itemData, 0, itemCount * 6);
        p += itemCount * 6;
        itemUnits = new Unit[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemUnits[i] = place(unit(2, itemData[i * 6 + 2]), itemData[i * 6], itemData[i * 6 + 1]);
        }
        otherCount = d[p++];
        otherUnits = new Unit[otherCount];
        otherData = new byte[otherCount][];
        for (int i = 0; i < otherCount; i++) {
            int subtype = d[p];
            otherUnits[i] = place(unit(2, subtype), d[p + 1], d[p + 2]);
            // Object data is the current state, then 3 bytes per state, of which the 2nd and 3rd
            // give the levels the object shows in.
            otherData[i] = new byte[1 + d[p + 3] * 3];
            System.arraycopy(d, p + 4, otherData[i], 0, otherData[i].length);
            p += 4 + otherData[i].length;
        }
        if (entry >= 0) {
            // This skips the unit count, 4 bytes per unit and the entry count. With 3 units, entry
            // 1 is at p + 16.
            int e = p + 2 + d[p] * 4 + 2 * entry;
            // Tiles are 17 px and units stand at the tile centre: column 2 gives 42.
            player.setPixelPos(d[e] * 17 + 8, d[e + 1] * 17 + 8);
        }
        BulletPool.resetFrom(0);
        actorCount = 0;
        int units = d[p++];
        for (int number = 0; number < units; number++, p += 4) {
            // Units are known by their place in the map's list, so reordering them changes which
            // count as beaten.
            if (!beaten[levelIndex * maxUnits + number]) {
                Unit u = spawn(d[p], number, d[p + 3], d[p + 1], d[p + 2]);
                actors[actorCount++] = u;
            }
        }
    }

    private Unit place(Unit u, int column, int row) {
        u.setPixelPos(column * 17 + 8, row * 17 + 8);
        return u;
    }

    private Unit spawn(int type, int number, int group, int column, int row) {
        Unit u = unit(1, type);
        u.spawnAt(number, group, column, row);
        short[] v = enemyTypes[type];
        u.initFromSpawn(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15]);
        return u;
    }

    /** The sprite strip of a unit: the player's, a kind-1 subtype's, the items', or an object's. */
    private static int stripOf(int kind, int subtype) {
        // Kind 2 subtypes below 10 (items) share slot 14; others use subtype + 5, so subtype 12
        // uses slot 17.
        return kind == 0 ? 9 : Unit.subtypeMap[kind == 1 ? subtype : subtype < 10 ? 14 : subtype + 5];
    }

    private Unit unit(int kind, int subtype) {
        return new Unit(kind, subtype, strip(stripOf(kind, subtype)));
    }

    private Image strip(int s) {
        if (strips[s] == null) {
            strips[s] = MidiData.loadImage(Unit.frameIds[s]);
        }
        return strips[s];
    }

    private void passGate() {
        int firstColumn = Unit.toTileX(player.worldX - player.halfW);
        int lastColumn = Unit.toTileX(player.worldX + player.halfW);
        // The gate row is the one just above the player's foot tile, hit anywhere across his
        // width.
        int row = Unit.toTileY(player.worldY) - 1;
        for (int o = 0; o < exitCount * 6; o += 6) {
            // A gate opens only when level has reached its minimum.
            if (exits[o + 1] == row && exits[o] >= firstColumn && exits[o] <= lastColumn && level >= exits[o + 5]) {
                if (exits[o + 4] == GATE_OUT) {
                    endGame(0);
                } else {
                    enterMap(exits[o + 2], exits[o + 3]);
                }
                return;
            }
        }
    }

    private void takeItem(int n) {
        // The flag is cleared first so the item cannot be taken twice.
        itemFlags[levelIndex * 6 + n] = 0;
        int amount = itemData[n * 6 + 3];
        switch (itemData[n * 6 + 2]) {
        case 0:
            player.heal(amount);
            break;
        case 1:
            shieldCharges = 1;
            shieldHits = amount;
            break;
        case 2:
            reflectState = 1;
            reflectCharges = amount;
            break;
        case 3:
            modifiers[playerModifier]++;
            break;
        case 4:
            modifiers[enemyModifier]++;
            break;
        default:
            armor = true;
        }
    }

    /** The touched unit's group meets the player in the arena; the player keeps his health. */
    private void startFight() {
        int group = player.group;
        fightUnit = player.touchedUnit;
        // The player's place is kept to put him back after a won fight.
        backX = player.pixelX;
        backY = player.pixelY;
        DialogPanel.hide();
        gameMode = 1;
        loadMap(ARENA, 0);
        int p = 0;
        // Each group is a count and then 3 bytes per unit (type, column, row). With groups of 2
        // and 1 units, group 2 starts at 7 + 4 = 11.
        for (int i = 0; i < group; i++) {
            p += 1 + groups[p] * 3;
        }
        for (int n = groups[p++]; n > 0; n--, p += 3) {
            // Each unit's number is its place in actors, after the arena's own units.
            Unit u = spawn(groups[p], actorCount, group, groups[p + 1], groups[p + 2]);
            actors[actorCount++] = u;
        }
        lives = actorCount;
        shot = BulletPool.spawn(2);
    }

    private void winFight() {
        // fightUnit is the map unit's number, so that unit is never spawned again.
        beaten[levelIndex * maxUnits + fightUnit] = true;
        gameMode = 0;
        // Entry -1 keeps the player where he is, and the next line restores his place.
        loadMap(MAPS + levelIndex, -1);
        player.setPixelPos(backX, backY);
        player.resetTarget();
    }

    private void endGame(int result) {
        SaveStore.setIntSlot(SLOT_END, result);
        // 1 opens the menu's end screen on the next applyPendingSwitch.
        menuKey = 1;
    }

    /** The player throws his shot the way he faces, while it is not in flight. */
    private void throwShot() {
        // Only one shot flies at a time.
        if (BulletPool.state[shot] == 1 || !player.isAlive()) {
            return;
        }
        int f = player.facing;
        // Facing 0 is left, 3 right, 1 up and 2 down, not the numbering pressKey uses; the target
        // lies 100 px away.
        int dx = f == 0 ? -100 : f == 3 ? 100 : 0;
        int dy = f == 1 ? -100 : f == 2 ? 100 : 0;
        int y = Unit.getPlayerFootY();
        // Strength is 1 plus the player's modifier count.
        BulletPool.hitStrength[shot] = 1 + modifiers[playerModifier];
        BulletPool.setPosition(player.worldX, y, shot);
        // The 16.16 y is shifted down to pixels for the target.
        BulletPool.launch(player.pixelX + dx, (y >> 16) + dy, SHOT_SPEED, shot);
    }

    public void paint(Graphics g, boolean clear) {
        int w = screenWidth;
        int h = screenHeight;
        // The camera is clamped to the map: 20 columns (340 px) on a 240 px screen with the player
        // at x 300 gives min(180, 100) = 100.
        int camX = Math.max(0, Math.min(player.pixelX - w / 2, mapWidth * 17 - w));
        int camY = Math.max(0, Math.min(player.pixelY - h / 2, mapHeight * 17 - h));
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Only tiles inside the view are drawn.
        for (int row = camY / 17; row < mapHeight && row * 17 < camY + h; row++) {
            for (int column = camX / 17; column < mapWidth && column * 17 < camX + w; column++) {
                g.setColor(TILE_COLORS[tileMap[row * mapWidth + column]]);
                g.fillRect(column * 17 - camX, row * 17 - camY, 17, 17);
            }
        }
        g.setFont(font);
        for (int i = 0; i < itemCount; i++) {
            if (itemFlags[levelIndex * 6 + i] == 1 && itemData[i * 6 + 5] <= level) {
                draw(g, itemUnits[i], camX, camY);
            }
        }
        for (int i = 0; i < otherCount; i++) {
            byte[] data = otherData[i];
            // An object shows while level is within its current state's range.
            if (level >= data[1 + data[0] * 3] && level < data[2 + data[0] * 3]) {
                draw(g, otherUnits[i], camX, camY);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].state != 4) {
                draw(g, actors[i], camX, camY);
            }
        }
        draw(g, player, camX, camY);
        g.setColor(0xffff00);
        for (int i = 0; i < BulletPool.count; i++) {
            if (BulletPool.state[i] == 1) {
                g.fillArc(BulletPool.drawX[i] - camX - 3, BulletPool.drawY[i] - camY - 3, 6, 6, 0, 360);
            }
        }
        if (healAmount > 0) {
            g.setColor(0x00ff00);
            g.drawString("+" + player.lastDamage, player.pixelX - camX, player.getScreenY() - camY - 12, Graphics.BOTTOM | Graphics.HCENTER);
        }
        String status = player.health + "/" + player.maxHealth;
        if (shieldCharges > 0) {
            status += " S" + shieldHits;
        }
        if (reflectState > 0) {
            status += " R" + reflectCharges;
        }
        if (armor) {
            status += " A";
        }
        status += " +" + modifiers[playerModifier] + "+" + modifiers[enemyModifier];
        g.setColor(0);
        g.fillRect(0, 0, w, font.getHeight() + 4);
        // Red shows at a third of full health or less: 10 of 30 is red.
        g.setColor(player.health * 3 > player.maxHealth ? 0x00ff00 : 0xff4040);
        g.drawString(status, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (DialogPanel.active) {
            SaveStore.dirty = true;
            DialogPanel.paint(g);
        }
    }

    /** Draws a unit's frame from its strip (frame bit 256: mirrored) and its damage number. */
    private void draw(Graphics g, Unit u, int camX, int camY) {
        int s = stripOf(u.kind, u.subtype);
        int frame = u.getSpriteIndex();
        // Bit 256 mirrors the frame; the low 8 bits are the frame number.
        int transform = (frame & 256) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        frame &= 255;
        int fw = u.frameWidth;
        int x = u.getScreenX() - camX;
        int y = u.getScreenY() - camY;
        // A frame past the strip's width is not drawn.
        if ((frame + 1) * fw <= u.sprite.getWidth()) {
            g.drawRegion(u.sprite, frame * fw, 0, fw, u.frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
            if (Unit.frameMasks[s] != -1) {
                if (masks[s] == null) {
                    masks[s] = MidiData.loadImage(Unit.frameMasks[s]);
                }
                g.drawRegion(masks[s], frame * fw, 0, fw, u.frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Items show no damage number; negative numbers are red.
        if (u.flashTimer > 0 && u.kind != 2) {
            g.setColor(u.lastDamage < 0 ? 0xff4040 : 0x00ff00);
            g.drawString(String.valueOf(u.lastDamage), x + fw / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
