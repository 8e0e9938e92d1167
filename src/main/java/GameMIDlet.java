/*
 * Runs a MIDlet from one game thread. About every 20 ms it computes a smoothed frame delta. It
 * then either ticks and synchronously repaints the scene chosen from SaveStore's scene id, or,
 * while running is set, steps a built-in menu flow: a language list, a sound prompt, then the
 * subclass's own frames through updateFrame. Key, command and paint callbacks follow the same
 * split, going to currentScene when one is set and to the menu otherwise. The locale index is
 * written to the "settings" record whenever settingsDirty is raised and again at quit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, Scene {
    // 游戏模式定义
    protected static final int MODE_INITIAL = 0;
    /**
     * stepMenu moves state from -1 through MODE_LANGUAGE_LIST, MODE_SOUND_PROMPT and MODE_RUNNING,
     * and back to -1 when updateFrame returns false; MODE_INITIAL does nothing in key handling or
     * painting.
     */
    protected static final int MODE_LANGUAGE_LIST = 1;
    protected static final int MODE_SOUND_PROMPT = 2;
    protected static final int MODE_RUNNING = 3;
    
    // 时间追踪变量
    private int totalTime = -1;
    /**
     * Clock reading at the previous frame, from which computeFrameDelta measures; totalTime sums
     * the raw, unclamped deltas since resetTiming and reaches scenes as elapsed time.
     */
    private long lastTimeMillis = -1L;
    private int frameIndex = -1;
    /**
     * Ring of the last eight clamped deltas; frameIndex is the next slot to overwrite and
     * frameTimeSum keeps their running sum, so the average needs no loop.
     */
    private int[] frameTimes;
    private int frameTimeSum = -1;
    
    // 场景相关
    private Scene currentScene;
    protected GameScreen canvas;
    protected MidiPlayer audio;
    protected StoryScene menuScene;
    
    // 状态标志
    private volatile boolean quitting;
    /**
     * Tells the first startApp, which launches the thread, from later ones after a pause, which
     * only resume.
     */
    private boolean started;
    /**
     * Set when the host calls destroyApp, so run's quit path skips notifyDestroyed; quitting is
     * volatile because the host thread sets it while the game thread polls it.
     */
    private boolean destroyedByHost;
    private boolean paused;
    private boolean cleanedUp;
    private boolean pendingDraw;
    /**
     * Raise to have the game thread write the settings record right after the current tick or menu
     * step.
     */
    public boolean settingsDirty = false;
    /**
     * True only inside repaintNow; paint draws nothing at any other time.
     */
    public boolean repainting;
    /** DialogPanel's look: 0 a header bar, 1 and 2 white screens. */
    public int theme;
    /**
     * Cleared by the constructor when no settings record could be read; while true, stepMenu skips
     * the language list.
     */
    private boolean hasSavedSettings = true;
    /**
     * True while the menu flow owns frames, input and painting; selectScene returns null then,
     * routing everything through stepMenu, handleMenuKey and paintMenu.
     */
    private boolean running;
    
    // 菜单状态
    public int state = -1;
    /**
     * Set from the UI thread by handleCommand or a FIRE key and consumed by stepMenu on the game
     * thread, which compares it by identity with firstCommand and secondCommand.
     */
    private Command pendingCommand;
    private boolean initialized;
    private Command firstCommand;
    private Command secondCommand;
    private int itemCount;
    /**
     * Per locale, string 1 of that locale, used as the label of the soft key for the current
     * selection.
     */
    String[] itemNames;
    private boolean menuLoaded;
    
    private Thread gameThread;
    
    // 屏幕尺寸
    public static int screenWidth;
    public static int screenHeight;
    
    private static GameMIDlet instance;

    /**
     * Any failure here is swallowed, so later fields may stay null. Audio starts disabled until
     * the player answers the prompt in MODE_SOUND_PROMPT.
     */
    public GameMIDlet() {
        instance = this;

        try {
            // 初始化帧率追踪数组
            frameTimes = new int[8];
            
            // resetTiming fills frameTimes, so the array must exist first.
            resetTiming();

            canvas = ScreenFactory.createCanvas();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            audio = ScreenFactory.createHandler();
            audio.setEnabled(false);
            menuScene = new StoryScene(canvas);

            // The settings record holds one int, the locale index in int slot 2. Without the
            // record, or with one too short for the int, hasSavedSettings is false, which forces
            // the language list.
            DataInputStream dataStream = SaveStore.openReader("settings");
            if (dataStream != null && dataStream.available() >= 4) {
                SaveStore.setIntSlot(2, dataStream.readInt());
                dataStream.close();
            } else {
                hasSavedSettings = false;
            }

            SaveStore.closeStreams();
            MidiData.open();
            
            int localeCount = MidiData.getLocaleNames().length;
            if (localeCount == 1) {
                SaveStore.setExtraSlot(2, 1);
            }

            DialogPanel.init(menuScene.getPalette());
            SaveStore.setExtraSlot(4, 1);
            SaveStore.setExtraSlot(5, 1);
            SaveStore.setExtraSlot(6, 1);
        } catch (Throwable t) {
            // 初始化失败时优雅处理
        }
    }

    /**
     * Writes the single int the constructor reads back, the locale index from int slot 2;
     * exceptions reach the caller.
     */
    private void saveSettings() throws Exception {
        DataOutputStream dataStream = SaveStore.openWriter("settings");
        dataStream.writeInt(SaveStore.getIntSlot(2));
        dataStream.close();
        SaveStore.closeStreams();
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    private void cleanup() {
        if (!cleanedUp) {
            freeResources();
            MidiData.close();
            cleanedUp = true;
        }
    }

    /**
     * The first call sets running so the menu flow starts, gives the canvas this midlet for its
     * callbacks, and launches the game thread.
     */
    protected final void startApp() {
        try {
            if (started) {
                resumeApp();
            } else {
                running = true;
                canvas.midlet = this;
                canvas.setActive(true);
                gameThread = new Thread(this);
                gameThread.start();
                started = true;
            }
        } catch (Throwable t) {}
    }

    /**
     * With paused set, run skips all frame work while the thread keeps sleeping in its loop; audio
     * stops first.
     */
    protected final void pauseApp() {
        try {
            audio.stopAll();
            paused = true;
            onPause();
        } catch (Throwable t) {}
    }

    /**
     * lastTimeMillis is reset so the time spent paused is not counted as one long frame;
     * SaveStore.dirty makes paint draw paintOverlay again, and outside state -1 the dialog is
     * refreshed with scroll(0).
     */
    protected final void resumeApp() {
        try {
            SaveStore.dirty = true;
            lastTimeMillis = System.currentTimeMillis();
            paused = false;
            if (state != -1) {
                DialogPanel.scroll(0);
            }
        } catch (Throwable t) {}
    }

    /**
     * join blocks the host until run has stopped audio, saved settings and cleaned up.
     */
    protected final void destroyApp(boolean unconditional) {
        try {
            destroyedByHost = true;
            quitting = true;
            if (gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
        } catch (Throwable t) {}
    }

    public final void run() {
        try {
            int deltaTime;
            while (!quitting) {
                if (!paused) {
                    // The delta is the eight-frame average, not the raw gap; totalTime still
                    // advances by the raw gap.
                    deltaTime = computeFrameDelta();
                    currentScene = selectScene();
                    if (currentScene != null) {
                        currentScene.applyPendingSwitch();
                        // The scene is picked again after applyPendingSwitch, because that may
                        // change the slot that selectScene reads.
                        Scene nextScene = selectScene();
                        if (currentScene != nextScene) {
                            if (nextScene != null) {
                                // The new scene starts with totalTime at 0 and the average
                                // reseeded to 40 ms, so time spent in the old scene does not carry
                                // over.
                                nextScene.onShow();
                                resetTiming();
                            }
                            currentScene = nextScene;
                        } else if (currentScene == menuScene) {
                            refreshScene();
                        }
                        
                        // quitting is checked again because scene id 4 sets it inside selectScene
                        // and leaves currentScene null.
                        if (!quitting && !paused) {
                            currentScene.tick(deltaTime, totalTime);
                            if (settingsDirty) {
                                saveSettings();
                                settingsDirty = false;
                            }
                            repaintNow();
                        }
                    } else if (running) {
                        boolean shouldRepaint = stepMenu(deltaTime, totalTime);
                        if (settingsDirty) {
                            saveSettings();
                            settingsDirty = false;
                        }
                        if (!quitting && !paused && shouldRepaint) {
                            repaintNow();
                        }
                    }
                }
                // A short sleep keeps a frame longer than a millisecond, so its delta never
                // rounds to 0 and the host has time for its own events. computeFrameDelta
                // smooths the resulting deltas.
                try {
                    Thread.sleep(20);
                } catch (Exception e) {}
            }
            
            // Reached when destroyApp or scene id 4 sets quitting: stop audio, save the locale,
            // release resources, and notify the host only when it did not start the shutdown.
            if (quitting) {
                audio.stopAll();
                saveSettings();
                this.cleanup();
                if (!destroyedByHost) {
                    notifyDestroyed();
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so repainting stays true for
     * exactly that paint.
     */
    public final void repaintNow() {
        repainting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        repainting = false;
    }

    /**
     * The overlay goes first, under the scene, only when SaveStore.dirty is set and the scene is
     * some object other than this midlet.
     */
    public final void paint(Graphics g) {
        if (!repainting) {
            return;
        }
        if (currentScene != null) {
            if (currentScene != this && SaveStore.dirty) {
                paintOverlay(g);
            }
            currentScene.paint(g, pendingDraw);
        } else if (running) {
            paintMenu(g);
        }
    }

    /**
     * A key that getGameAction rejects leaves gameAction at 0, and the press is still delivered.
     */
    public final void onKeyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        } catch (Exception e) {}
        if (currentScene != null) {
            currentScene.onKeyPressed(keyCode, gameAction);
        } else if (running) {
            handleMenuKey(keyCode, gameAction);
        }
    }

    public final void onKeyReleased(int keyCode) {
        if (currentScene != null) {
            currentScene.onKeyReleased(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * Repeats are delivered as fresh presses, and only to a current scene.
     */
    public final void onKeyRepeated(int keyCode) {
        if (currentScene != null) {
            currentScene.onKeyPressed(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * In the menu flow the command is stored for stepMenu; in MODE_RUNNING it is also replayed as
     * key 5 with FIRE, so the subclass's key handler sees it.
     */
    public final void handleCommand(Command cmd) {
        if (currentScene != null) {
            currentScene.onCommand(cmd);
        } else if (running) {
            this.pendingCommand = cmd;
            if (state == MODE_RUNNING) {
                handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    protected abstract void freeResources();

    protected abstract void onPause();

    protected abstract void onEnter();

    protected abstract void onExit();

    /**
     * Called each frame in MODE_RUNNING with the averaged delta and the raw elapsed time.
     */
    protected abstract boolean updateFrame(int deltaTime, int elapsedTime);

    protected abstract void paintFrame(Graphics g);

    protected abstract void paintOverlay(Graphics g);

    protected abstract void refreshScene();

    public abstract void onKeyPressed(int keyCode, int gameAction);

    private void enterState() {
        onEnter();
    }

    private void exitState() {
        onExit();
    }

    /**
     * Only the language list reacts to keys here. Moving the selection replaces the soft key with
     * a new Command labelled with the newly selected language's name. FIRE, key 5 or that soft key
     * all make pendingCommand equal firstCommand, which stepMenu takes as the choice.
     */
    private void handleMenuKey(int keyCode, int gameAction) {
        switch (state) {
            case MODE_INITIAL:
                break;
                
            case MODE_LANGUAGE_LIST:
                if (keyCode == '8' || gameAction == Canvas.DOWN) {
                    // The selection stays within 0 to itemCount - 1; at either end the key does
                    // nothing.
                    if (SaveStore.selection < itemCount - 1) {
                        SaveStore.selection++;
                        DialogPanel.scroll(1);
                        canvas.clearSoftKey(firstCommand);
                        firstCommand = new Command(itemNames[SaveStore.selection], Command.SCREEN, 1);
                        canvas.setSoftKey(firstCommand, null);
                    }
                } else if (keyCode == '2' || gameAction == Canvas.UP) {
                    if (SaveStore.selection > 0) {
                        SaveStore.selection--;
                        DialogPanel.scroll(-1);
                        canvas.clearSoftKey(firstCommand);
                        firstCommand = new Command(itemNames[SaveStore.selection], Command.SCREEN, 1);
                        canvas.setSoftKey(firstCommand, null);
                    }
                } else if (keyCode == '5' || gameAction == Canvas.FIRE) {
                    pendingCommand = firstCommand;
                }
                break;
                
            case MODE_SOUND_PROMPT:
                break;
                
            case MODE_RUNNING:
                onKeyPressed(keyCode, gameAction);
        }
    }

    /**
     * Runs once per frame on the game thread and returns whether to repaint; each state builds its
     * UI once, then waits frame by frame for pendingCommand.
     */
    private boolean stepMenu(int deltaTime, int elapsedTime) {
        boolean shouldRepaint = true;
        DialogPanel.scroll(0);
        
        switch (state) {
            case -1:
                enterState();
                state = MODE_LANGUAGE_LIST;
                // The recursion lets entering and the first language step share one frame.
                shouldRepaint = stepMenu(deltaTime, elapsedTime);
                break;
                
            case MODE_LANGUAGE_LIST:
                // Saved settings skip the list, and the sound prompt starts on the next frame.
                if (hasSavedSettings) {
                    state = MODE_SOUND_PROMPT;
                } else if (!menuLoaded) {
                    String[] languages = MidiData.getLocaleNames();
                    itemCount = languages.length;
                    itemNames = new String[itemCount];
                    
                    for (int i = 0; i < itemCount; i++) {
                        MidiData.selectLocale(i);
                        itemNames[i] = MidiData.getString(1);
                    }
                    
                    DialogPanel.showList(languages.length, null, -1, 1, 0, 0, 
                                       screenWidth, screenHeight, null);
                    
                    for (int i = 0; i < languages.length; i++) {
                        DialogPanel.addListItem(i, null, languages[i], 0);
                    }
                    
                    // Starts on the locale that matches the device locale, or on the first; with
                    // l0, l1 and l2 and a device locale whose first two letters match l1's code,
                    // selection is 1.
                    SaveStore.selection = MidiData.findLocaleIndex();
                    if (SaveStore.selection == -1) {
                        SaveStore.selection = 0;
                    }
                    
                    firstCommand = new Command(itemNames[SaveStore.selection], Command.SCREEN, 1);
                    canvas.setSoftKey(firstCommand, null);
                    
                    DialogPanel.scroll(0);
                    menuLoaded = true;
                } else if (pendingCommand != null) {
                    // Other commands are dropped; only the soft key naming the selection commits
                    // it, storing the index in int slot 2 and flagging it for saving.
                    if (pendingCommand == firstCommand) {
                        DialogPanel.hide();
                        canvas.clearSoftKey(firstCommand);
                        firstCommand = null;
                        MidiData.selectLocale(SaveStore.selection);
                        SaveStore.setIntSlot(2, SaveStore.selection);
                        settingsDirty = true;
                        state = MODE_SOUND_PROMPT;
                    }
                    pendingCommand = null;
                }
                break;
                
            case MODE_SOUND_PROMPT:
                if (!initialized) {
                    firstCommand = new Command(MidiData.getString(15), Command.SCREEN, 1);
                    secondCommand = new Command(MidiData.getString(5), Command.BACK, 1);
                    canvas.setSoftKey(firstCommand, null);
                    canvas.setSoftKey(secondCommand, null);
                    
                    Image logo = MidiData.loadImage(-2147483605);
                    DialogPanel.showMessage(logo, -1, 1, 0, 0, 
                                          screenWidth, screenHeight, null);
                    DialogPanel.setText(MidiData.getString(19));
                    initialized = true;
                } else if (pendingCommand != null) {
                    // firstCommand turns sound on and stores 0 in int slot 3, and secondCommand
                    // turns it off and stores 1; whichever command arrived, the prompt then closes
                    // and MODE_RUNNING begins.
                    if (pendingCommand == firstCommand) {
                        SaveStore.setIntSlot(3, 0);
                        if (audio != null) {
                            audio.setEnabled(true);
                        }
                    } else if (pendingCommand == secondCommand) {
                        SaveStore.setIntSlot(3, 1);
                        if (audio != null) {
                            audio.setEnabled(false);
                        }
                    }
                    
                    DialogPanel.hide();
                    canvas.clearSoftKey(firstCommand);
                    canvas.clearSoftKey(secondCommand);
                    firstCommand = null;
                    secondCommand = null;
                    state = MODE_RUNNING;
                }
                break;
                
            // When updateFrame returns false the menu cycle ends. Clearing running hands frames
            // back to selectScene, and scene id 0 makes it return menuScene.
            case MODE_RUNNING:
                if (!updateFrame(deltaTime, elapsedTime)) {
                    exitState();
                    state = -1;
                    running = false;
                    shouldRepaint = false;
                    SaveStore.setSceneId(0);
                }
        }
        
        return shouldRepaint;
    }

    private void paintMenu(Graphics g) {
        switch (state) {
            case MODE_INITIAL:
                break;
            case MODE_LANGUAGE_LIST:
            case MODE_SOUND_PROMPT:
                // The dialog draws no background of its own, so the menu's goes under it.
                if (SaveStore.dirty) {
                    paintOverlay(g);
                }
                DialogPanel.paint(g);
                break;
            case MODE_RUNNING:
                paintFrame(g);
        }
    }

    /**
     * Seeds all eight slots with 40 ms so the first averages are 40 rather than being pulled
     * toward zero; the sum is 40 * 8 = 320.
     */
    protected final void resetTiming() {
        totalTime = 0;
        lastTimeMillis = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40; // 25 FPS
        }
        frameTimeSum = 40 * 8;
    }

    /**
     * Returns the average of the last eight deltas, each clamped to 500 ms. From a fresh reset
     * (sum 320), a 2000 ms gap adds 2000 to totalTime but only 500 to the ring in place of a 40,
     * so the sum becomes 780 and the result 780 >> 3 = 97.
     */
    private int computeFrameDelta() {
        long currentTime = System.currentTimeMillis();
        int deltaMillis = (int) (currentTime - lastTimeMillis);
        totalTime += deltaMillis;
        lastTimeMillis = currentTime;
        
        if (deltaMillis > 500) {
            deltaMillis = 500;
        }
        
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += deltaMillis;
        frameTimes[frameIndex] = deltaMillis;
        frameIndex = frameIndex + 1 & 7; // 等同于取模8
        
        return frameTimeSum >> 3; // 等同于除以8
    }

    /**
     * While the menu is running no scene is returned. Otherwise scene id 0 picks menuScene, 1 the
     * midlet, 4 quits, and any other value keeps the current scene.
     */
    private Scene selectScene() {
        if (running) {
            return null;
        }
        
        switch (SaveStore.getSceneId()) {
            case 0:
                return menuScene;
            case 1:
                return this;
            case 2:
                return currentScene;
            case 3:
                return currentScene;
            case 4:
                quitting = true;
                return null;
            default:
                return currentScene;
        }
    }
}
