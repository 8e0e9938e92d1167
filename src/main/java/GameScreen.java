import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * <p>
 * Implementation of the Game's main screen. The screen is managed using a <code>GameCanvas</code>.
 * </p>
 * 
 */
public final class GameScreen extends GameCanvas implements CommandListener {

        public GameMIDlet midlet = null;

        private boolean skipNextShow = false;

        private boolean paused = false;

        private Command leftCommand = null;

        private Command rightCommand = null;

        private Image leftIcon = null;

        private Image rightIcon = null;

        private Font labelFont;

        /**
         * <p>Constructs a new screen object.</p>
         */
        public GameScreen() {
                // Key events are still delivered to the key methods rather than suppressed for
                // getKeyStates polling.
                super(false);

                setFullScreenMode(true);

                labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        /**
         * <p>Draws the contents of this screen.</p>
         * 
         * @param g The <code>Graphics</code> context on which the screen will be drawn.
         */
        public final void paint(Graphics g) {
                // Any error while drawing is dropped, so a failure only loses that frame.
                try {
                        midlet.paint(g);
                        paintSoftKeys(g);
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * Handles the notification that a key has been pressed.
         * </p>
         * 
         * @param keyCode The key that was pressed.
         */
        protected final void keyPressed(int keyCode) {
                try {
                        // -6 and -7 are taken here as the left and right softkeys and run their
                        // commands. Repeats and releases of these keys are not passed to the game.
                        if (keyCode == -6) {
                                if (leftCommand != null) {
                                        midlet.handleCommand(leftCommand);
                                }
                        } else if (keyCode == -7) {
                                if (rightCommand != null) {
                                        midlet.handleCommand(rightCommand);
                                }
                        } else {
                                midlet.onKeyPressed(keyCode);
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * Handles the notification that a key has been repeated (held down).
         * </p>
         * 
         * @param keyCode The key that was repeated.
         */
        protected final void keyRepeated(int keyCode) {
                try {
                        if (keyCode != -6 && keyCode != -7) {
                                midlet.onKeyRepeated(keyCode);
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * Handles the notification that a key has been released.
         * </p>
         * 
         * @param keyCode The key that was released.
         */
        protected final void keyReleased(int keyCode) {
                try {
                        if (keyCode != -6 && keyCode != -7) {
                                midlet.onKeyReleased(keyCode);
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * Called by the system to indicate that this screen is no longer active.
         * </p>
         * 
         * @see javax.microedition.lcdui.Canvas#hideNotify()
         */
        protected final void hideNotify() {
                // Pauses only when the app did not already pause itself through setActive(false).
                try {
                        if (!paused) {
                                midlet.pauseApp();
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * Called by the system to indicate that this screen has become active.
         * </p>
         * 
         * @see javax.microedition.lcdui.Canvas#showNotify()
         */
        protected final void showNotify() {
                try {
                        // Set by setActive(true) when this screen was not shown yet: the show that
                        // follows making it current must not also resume the game.
                        if (skipNextShow) {
                                skipNextShow = false;
                        } else {
                                midlet.resumeApp();
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * <p>
         * This method is called when the screen becomes active or not.
         * </p>
         * 
         * @param active <code>true</code> if the screen is active; <code>false</code> otherwise.
         */
        public final void setActive(boolean active) {
                if (active) {
                        paused = false;
                        // A screen already current gets no show event to clear the flag.
                        skipNextShow = !isShown();
                        Display.getDisplay(midlet).setCurrent(this);
                } else {
                        paused = true;
                }
        }

        /**
         * <p>
         * Sets a command to be displayed in one of the two available softkey locations. If there is
         * already a command associated with this softkey its mapping is replaced.
         * </p>
         * 
         * @param menuCommand The command to add.
         * @param icon The image drawn instead of the label, or <code>null</code>.
         */
        public final void setSoftKey(Command menuCommand, Image icon) {
                // Confirm-style command types go to the left softkey and cancel-style ones to the
                // right; a new command replaces the old one on that side. Other types are ignored.
                switch (menuCommand.getCommandType()) {
                        case Command.SCREEN:
                        case Command.OK:
                        case Command.HELP:
                        case Command.ITEM:
                                leftCommand = menuCommand;
                                leftIcon = icon;
                                break;
                        case Command.BACK:
                        case Command.CANCEL:
                        case Command.STOP:
                        case Command.EXIT:
                                rightCommand = menuCommand;
                                rightIcon = icon;
                }
        }

        /**
         * <p>
         * Removes a command from view.
         * </p>
         * 
         * @param menuCommand The command to remove.
         */
        public final void clearSoftKey(Command menuCommand) {
                // Determines where the command to be removed is located
                switch (menuCommand.getCommandType()) {
                        case Command.SCREEN:
                        case Command.OK:
                        case Command.HELP:
                        case Command.ITEM:
                                leftCommand = null;
                                leftIcon = null;
                                break;
                        case Command.BACK:
                        case Command.CANCEL:
                        case Command.STOP:
                        case Command.EXIT:
                                rightCommand = null;
                                rightIcon = null;
                }
        }

        /**
         * <p>
         * Handles the painting of the softkeys by the Game.
         * </p>
         * 
         * @param g The <code>Graphics</code> context in which to draw the softkeys.
         */
        private void paintSoftKeys(Graphics g) {
                // Labels sit 2 pixels above the bottom edge; the clip covers just the strip under
                // the font height plus 6 pixels.
                int labelYOffset = GameMIDlet.screenHeight - 2;

                g.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth,
                                labelFont.getHeight() + 2 + 4);

                g.setFont(labelFont);

                // Draw the contents of the left softkey
                if (leftCommand != null) {
                        if (leftIcon != null) {
                                g.drawImage(leftIcon, 2, labelYOffset, Graphics.BOTTOM
                                                | Graphics.LEFT);
                        } else {
                                int labelXOffset = 0;
                                int textY = labelYOffset - 1;
                                g.setColor(0x000000);
                                // Drawing the label in black at four 1-pixel offsets and then in
                                // white on top gives it an outline that stays readable on any
                                // background.
                                g.drawString(leftCommand.getLabel(), labelXOffset + 2, textY,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString(leftCommand.getLabel(), labelXOffset + 3,
                                                textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString(leftCommand.getLabel(), labelXOffset + 4, textY,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                g.drawString(leftCommand.getLabel(), labelXOffset + 3,
                                                textY + 1, Graphics.BOTTOM | Graphics.LEFT);

                                g.setColor(0xffffff);
                                g.drawString(leftCommand.getLabel(), labelXOffset + 3, textY,
                                                Graphics.BOTTOM | Graphics.LEFT);
                        }
                }

                if (rightCommand != null) {
                        if (rightIcon != null) {
                                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, labelYOffset,
                                                Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                                int labelXOffset = GameMIDlet.screenWidth - 2;
                                int textY = labelYOffset - 1;
                                g.setColor(0x000000);
                                g.drawString(rightCommand.getLabel(), labelXOffset - 1, textY,
                                                Graphics.BOTTOM | Graphics.RIGHT);
                                g.drawString(rightCommand.getLabel(), labelXOffset, textY - 1,
                                                Graphics.BOTTOM | Graphics.RIGHT);
                                g.drawString(rightCommand.getLabel(), labelXOffset + 1, textY,
                                                Graphics.BOTTOM | Graphics.RIGHT);
                                g.drawString(rightCommand.getLabel(), labelXOffset, textY + 1,
                                                Graphics.BOTTOM | Graphics.RIGHT);

                                g.setColor(0xffffff);
                                g.drawString(rightCommand.getLabel(), labelXOffset, textY,
                                                Graphics.BOTTOM | Graphics.RIGHT);
                        }
                }
        }

        /**
         * <p>
         * Called by the system to notify about a command event.
         * </p>
         * 
         * @param command The <code>Command</code> object that was selected.
         * @param displayable The <code>Displayable</code> object that is associated with this
         *           <code>Command</code> .
         */
        public final void commandAction(Command command, Displayable displayable) {
                this.midlet.handleCommand(command);
        }
}
