/**
 * <p>
 * A Factory class used to centralise the creation of screen-based objects of the Game.
 * </p>
 * 
 */
public final class ScreenFactory {

	/**
	 * <p>
	 * Creates a new screen of the Game.
	 * </p>
	 * 
	 * @return The created screen <code>GameCanvas</code> over which the Game will be drawn onto.
	 */
	public static final GameScreen createCanvas() {
		return new GameScreen();
	}

	/**
	 * <p>
	 * Creates a new handler of the Game.
	 * </p>
	 * 
	 * @return The created handler object.
	 */
	public static final MidiPlayer createHandler() {
		return new MidiPlayer();
	}
}
