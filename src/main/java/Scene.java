import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What GameMIDlet.run drives each frame: onShow when the scene is about to become current,
 * applyPendingSwitch before each tick, then tick and paint. Key repeats arrive as onKeyPressed.
 */
public interface Scene {
    void applyPendingSwitch();

    void onShow();

    /**
     * deltaTime is one frame's step and elapsedTime the running sum of steps; FightTest.run passes
     * 30 with 30, 60, 90 and on.
     */
    void tick(int deltaTime, int elapsedTime);

    void paint(Graphics g, boolean clear);

    void onKeyPressed(int keyCode, int gameCode);

    void onKeyReleased(int keyCode, int gameCode);

    void onCommand(Command command);
}
