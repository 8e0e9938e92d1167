/*
 * Drives menu, message, help and text-entry screens from a binary script in the resource "m". The
 * script's header holds a per-screen offset table, nine palette ints and ten multi-tap letter
 * strings. loadScreen seeks to a screen's record and then does one of three things: follows an
 * automatic jump, hands off to another scene by id, or sets buildPending so that the next tick
 * calls buildScreen to read the rest of the record into slots, labels and choices. Key presses and
 * commands only set pending flags or edit the text buffer; tick applies them in a fixed order, and
 * runActions carries out an entry's flag bits. Most state is static and shared with SaveStore,
 * whose stage and selection pick the screen and its remembered item.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene implements Scene {
	private static int[] palette;
	/**
	 * One row per list entry: [0] SaveStore int slot, [1] target screen, [2] action flags, [3]
	 * option label count, [4] first index in labels, [5] assignment value count, [6] first index
	 * in choices, [7] hidden state.
	 */
	private static int[][] slots;
	private static String[] labels;
	/**
	 * Flat (slot, value) pairs consumed by bit 5 of runActions; each entry's run starts at its
	 * column 6.
	 */
	private static int[] choices;
	private static int itemCount, firstScreenId, backScreenId, mode;
	private static DataInputStream reader;
	private static boolean buildPending, selectPending, backPending;
	private static int scroll, optionStep;
	private static GameScreen listener;
	private static Command[] commands;
	private static boolean switchPending;
	private static int sceneId;
	/**
	 * One string per keypad digit; repeated presses of that digit step through its characters.
	 */
	private static String[] digitLabels = new String[10];
	private StringBuffer input;
	/**
	 * timeout is the milliseconds left before the letter being typed is committed; lastDigit is -1
	 * when no letter is open.
	 */
	private int lastDigit, letterIndex, timeout;
	private boolean inputEnabled;
	private int inputIndex, inputMode;
	private Command exitCommand;

	public StoryScene(GameScreen ui) {
		lastDigit = -1;
		inputEnabled = true;
		try {
			listener = ui;
			reader = new DataInputStream(getClass().getResourceAsStream("m"));
			palette = new int[9];
			int slotCount, extraCount;
			// The header starts with the number of two-byte offset entries. The same count sizes
			// SaveStore.slots, so every screen has a remembered selection.
			slotCount = readValue(2);
			readValue(-slotCount * 2);
			for (int i = 0; i < 9; i++) palette[i] = readValue(4);
			extraCount = readValue(3);
			readValue(-extraCount);
			for (int i = 0; i < digitLabels.length; i++) {
				StringBuffer buf = new StringBuffer();
				int len = readValue(2);
				// Each character is stored as one unsigned byte, so only codes 0 to 255 can
				// appear.
				for (int j = 0; j < len; j++) buf.append((char)readValue(2));
				digitLabels[i] = buf.toString();
			}
			reader.close();
			reader = null;
			SaveStore.slots = new int[slotCount];
			// Screen 2 is the first one shown.
			loadScreen(2);
		} catch (Exception ignored) { }
	}

	public final int[] getPalette()
	{
		return palette;
	}

	public final void loadScreen(int which)
	{
		int nextStage;
		// Screen 11 has no record to read; it triggers the same scene switch as an exit command.
		if (which == 11) {
			runActions(2);
		} else {
			// A fresh stream is opened for each screen because all seeking is done forward with
			// skipBytes from its start.
			reader = new DataInputStream(getClass().getResourceAsStream("m"));

			readValue(-(which * 2 - 1)); // skip to the offset entry of this screen
			readValue(-readValue(3)); // skip to the start of this screen

			mode = readValue(2);
			if (mode == 7) {
				readValue(2);
				int check = readValue(2);
				readValue(-SaveStore.getIntSlot(check)); // the value of the check slot selects the jump
				// For example, a check slot holding 2 skips two table bytes, so the third byte
				// names the screen loaded next.
				nextStage = readValue(2);
				closeReader();
				loadScreen(nextStage); // load up the screen indicated by the auto transition
			} else {
				firstScreenId = readValue(2);
				backScreenId = readValue(2);

				switch (mode) {
				case 6: sceneId = 3; break;
				case 5: sceneId = 2; break;
				case 4: sceneId = 1; break;
				// buildPending defers buildScreen to the next tick, which reads on from where this
				// stream now stands, so nothing may read from it in between.
				default: sceneId = 0; buildPending = true; break;
				}
				// Only a menu screen reads on from the stream, in buildScreen.
				if (sceneId != 0) closeReader();

				// The switch is only flagged here; applyPendingSwitch hides the panel and performs
				// it later.
				if (SaveStore.getSceneId() != sceneId) switchPending = true;
				SaveStore.setStage(which);
			}

			// The previous screen's soft keys are removed here; a menu screen adds its own when it
			// is built on the next tick.
			if (commands != null) {
				int i;
				for (i = 0; i < commands.length; i++) if (commands[i] != null) listener.clearSoftKey(commands[i]);
			}
			commands = null; exitCommand = null;
		}
	}

	private void buildScreen()
	{
		// After the mode and the two screen ids, every record carries a panel style byte and a
		// string id for the title.
		int type = readValue(2);
		int title = readValue(3);
		slots = new int[1][8];

		switch (mode) {
		case 2: { // help
			DialogPanel.showBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40,
					255, type, new int[] {-1,-1,-1});
			DialogPanel.setText(MidiData.getString(title));
			closeReader();
		} return;
		default: {
			Image background = MidiData.loadImage(readValue(4));
			if (readValue(1) != 0) title = -2;
	
			int i, count = readValue(2);
			commands = new Command[count];
			// Each command takes a string id for its label and a byte used as its Command type.
			for (i = 0; i < count; i++) commands[i] = new Command(MidiData.getString(readValue(3)), readValue(2), 1);
	
			if (mode == 0) { // selectable list
				itemCount = 0;
				String[] source;
				int j;
				// Stage 9 lists the available locales instead of reading entries from the script.
				if (SaveStore.getStage() == 9) {
					source = MidiData.getLocaleNames();
					DialogPanel.showList(source.length,
										 background, title, type, 28, 0, 170, 256, null);
					for (j = 0; j < source.length; j++) {
						DialogPanel.addListItem(j, null, source[j], 0);
						itemCount++;
					}
					// The chosen locale becomes this stage's remembered selection, which the end of
					// buildScreen selects.
					SaveStore.slots[SaveStore.getStage() - 1] = SaveStore.getIntSlot(2);
					DialogPanel.scroll(0);
				} else {
					int entryCount = readValue(2);
					DialogPanel.showList(entryCount,
										 background, title, type, 28, 0, 170, 256, null);
					// Rows are allocated for every entry, but hidden entries do not advance
					// itemCount, so the next visible entry overwrites their row.
					slots = new int[entryCount][8];
					labels = new String[readValue(2)];
					choices = new int[readValue(2)];
	
					int k = 0, l = 0;
					for (i = 0; i < entryCount; i++) {
						int base = readValue(2);
						int extra = readValue(2);
						// A nonzero flag makes the entry's state come from
						// SaveStore.getExtraSlot(base); that value is also passed to addListItem.
						if (extra != 0) extra = SaveStore.getExtraSlot(base);
	
						slots[itemCount][7] = extra;
						if (extra == 1) { // hidden entry, skip its data
							readValue(-8);
							int assigns = readValue(2);
							readValue(-(assigns * 2 + Math.min(1, assigns)));
							readValue(-readValue(2));
						} else {
							slots[itemCount][0] = base;
							String name = MidiData.getString(readValue(3));
							Image image = MidiData.loadImage(readValue(4));
							slots[itemCount][1] = readValue(2); // target screen
							slots[itemCount][2] = readValue(2); // action flags
							slots[itemCount][3] = readValue(2); // number of option labels
							slots[itemCount][4] = k;
	
							int start = k;
							if (slots[itemCount][3] > 0) {
								slots[itemCount][0] = readValue(2); // slot holding the chosen option
								// The list shows the current option's label. For example, with k
								// at 4 and the slot holding 1, start is 5 and the entry is
								// displayed as labels[5].
								start += SaveStore.getIntSlot(slots[itemCount][0]);
								for (j = 0; j < slots[itemCount][3]; j++) {
									labels[k] = name + " [" + MidiData.getString(readValue(3)) + "]";
									k++;
								}
								name = labels[start];
							}
	
							slots[itemCount][5] = readValue(2); // number of assignment values
							slots[itemCount][6] = l;
							if (slots[itemCount][5] > 0) {
								for (j = 0; j < slots[itemCount][5]; j++) {
									choices[l] = readValue(2);
									l++;
								}
							}
	
							DialogPanel.addListItem(itemCount, image, name, extra);
	
							itemCount++;
						}
					}
				}
			} else { // message or text entry
				String message = null;
				if (mode == 3) { // text entry
					exitCommand = new Command(MidiData.getString(128), Command.CANCEL, 1);
					inputIndex = readValue(2);
					inputMode = readValue(2);
					String existing = SaveStore.getStringSlot(inputIndex);
					input = new StringBuffer();
					if (existing != null) input.append(existing);
					message = input.toString();
					inputEnabled = false;
				} else if (mode == 1) { // plain message
					message = MidiData.getString(readValue(3));
				}
	
				slots[0][7] = 0; // selectable
				slots[0][1] = firstScreenId; // target screen
				slots[0][2] = readValue(2); // action flags
				slots[0][5] = readValue(2); // number of assignment values
				choices = new int[slots[0][5] * 2];
				int k;
				// Messages and text entry have no list, so row 0 stands for the whole screen and
				// its flags run on select.
				for (k = 0; k < slots[0][5]; k++) choices[k] = readValue(2);
	
				DialogPanel.showMessage(background, title, type, 28, 0, 170, 256, null);
				DialogPanel.setText(message);
			}
		} break;
		}

		closeReader();
		// Restores the item remembered for this stage. The help branch returns earlier and skips
		// this step and the soft key refresh.
		SaveStore.selection = SaveStore.slots[SaveStore.getStage() - 1];
		refreshCommands();
		DialogPanel.scroll(0);
	}

	private void refreshCommands()
	{
		int i;

		if (exitCommand != null) listener.clearSoftKey(exitCommand); // shown again below only while there is text
		for (i = 0; i < commands.length; i++) {
			listener.clearSoftKey(commands[i]);
			// During text entry a BACK command is hidden while there is text, so the soft key
			// deletes a character instead of leaving; BACK returns once the text is empty.
			if (mode != 3 || input.length() == 0 || commands[i].getCommandType() != Command.BACK) {
				listener.setSoftKey(commands[i], null);
			}
		}
		if (mode == 3 && input.length() != 0) listener.setSoftKey(exitCommand, null);
	}

	private void runActions(int flags) // each set bit of flags selects an action, highest bit first
	{
		int i, j;
		int power2;
		for (i = 7; i >= 0; i--) {
			power2 = 1;
			// power2 is 2 to the i, and flags shrinks as bits are handled, so bits are taken
			// highest first. For flags 33, bit 5 applies the assignments before bit 0 loads the
			// target, so the new screen already sees the assigned values. Bits 3, 4, 6 and 7 are
			// consumed without any action.
			for (j = 0; j < i; j++) power2 *= 2;
			if (flags >= power2) {
				switch (i) {
					case 0: {
						int next = slots[SaveStore.selection][1];
						// Clearing the target's remembered selection makes it open on its first
						// item.
						SaveStore.slots[next - 1] = 0;
						loadScreen(next);
					} break;
					case 1:
						// No screen mode yields scene id 4; it is reached only through this bit.
						sceneId = 4;
						switchPending = true;
					break;
					case 2: {
						int next;
						// Java's % keeps the sign, so stepping back from option 0 gives -1, which
						// is wrapped to the last option; with optionStep 0 the current option is
						// only redisplayed.
						next = (SaveStore.getIntSlot(slots[SaveStore.selection][0]) + optionStep) % slots[SaveStore.selection][3];
						if (next < 0) next = slots[SaveStore.selection][3] - 1;
						SaveStore.setIntSlot(slots[SaveStore.selection][0], next);
						DialogPanel.addListItem(SaveStore.selection, null, labels[slots[SaveStore.selection][4] + next], 0);
						DialogPanel.scroll(0);
					} break;
					// assigns
					case 5: {
						int count, start;
						count = slots[SaveStore.selection][5];
						start = slots[SaveStore.selection][6];
						// count counts single values, so a run of 4 values makes two (slot, value)
						// assignments.
						for (j = 0; j < count; j += 2)
						{
							SaveStore.setIntSlot(choices[start+j], choices[start+j+1]);
						}
					} break;
				}
				flags -= power2;
			}
		}
	}

	public final void onMenuKey(int keyCode)
	{
		// Sets SaveStore's scene id to 0, the id loadScreen gives to screens built here, before
		// loading.
		SaveStore.setSceneId(0);

		switch (keyCode) {
			case 1: loadScreen(firstScreenId); break;
			case 2: loadScreen(backScreenId); break;
		}
	}

	public final void applyPendingSwitch() {
		if (switchPending) {
			DialogPanel.hide();
			SaveStore.setSceneId(sceneId);
			switchPending = false;
		}
	}

	public final void onShow() { }

	public final void tick(int deltaTime, int elapsedTime)
	{
		timeout -= deltaTime;
		timeout = Math.max(0, timeout);
		// When the letter timeout runs out, the open letter is closed and the text is redrawn,
		// with a trailing underscore as a cursor in letter mode. At 20 characters no cursor is
		// drawn, since appendChar then only replaces the last character.
		if (timeout == 0 && !inputEnabled && mode == 3 && input.length() < 20) {
			lastDigit = -1;
			if (inputMode == 0) {
				DialogPanel.setText(input.toString() + "_");
			} else {
				DialogPanel.setText(input.toString());
			}
			DialogPanel.scroll(0);
			inputEnabled = true;
		}
		if (buildPending) {
			buildScreen();
			buildPending = false;
			// Input queued while the previous screen was showing is dropped once the new one is
			// built.
			scroll = optionStep = 0;
			selectPending = false;
		}
		if (scroll != 0) {
			if (mode == 0) {
				// Moves are clamped to the visible entries, and the result is stored as this
				// stage's remembered item, which buildScreen restores on return.
				if (SaveStore.selection + scroll >= 0 && SaveStore.selection + scroll < itemCount) {
					SaveStore.selection += scroll;
					DialogPanel.scroll(scroll);
					SaveStore.slots[SaveStore.getStage() - 1] = SaveStore.selection;
				}
			} else if (mode == 2 && scroll == 1 && DialogPanel.isAtEnd()) { // handle the end of the help
				DialogPanel.hide();
				loadScreen(backScreenId);
			} else {
				DialogPanel.scroll(scroll);
			}
			scroll = 0;
		}
		if (optionStep != 0) {
			// Only visible entries whose flags are exactly 4 react to left and right.
			if (mode == 0 && SaveStore.selection < slots.length && slots[SaveStore.selection][2] == 4 && slots[SaveStore.selection][7] == 0) {
				runActions(4); // cycle the option of the selected entry
			}
			optionStep = 0;
		}
		if (selectPending) {
			selectPending = false;
			if (mode == 2) { // help so just go back
				DialogPanel.hide();
				loadScreen(backScreenId);
			} else if (SaveStore.getStage() == 9) { // remember the chosen entry and move on
				SaveStore.setIntSlot(2, SaveStore.selection);
				GameMIDlet.getInstance().settingsDirty = true;
				DialogPanel.hide();
				loadScreen(firstScreenId);
			} else if (slots[SaveStore.selection][7] == 0) {
				if (slots[SaveStore.selection][2] == 4) {
					// Select on an option entry steps it forward by one, the same as a right
					// press.
					optionStep = 1;
					runActions(slots[SaveStore.selection][2]);
					optionStep = 0;
				} else {
					runActions(slots[SaveStore.selection][2]);
				}
			}
		}
		if (backPending) {
			loadScreen(backScreenId);
			backPending = false;
		}
	}

	public final void paint(Graphics g, boolean clear)
	{
		DialogPanel.paint(g);
	}

	public final void onKeyPressed(int keyCode, int gameCode)
	{
		if (mode == 3) { // text entry
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				keyCode -= Canvas.KEY_NUM0;
				if (inputMode == 1) {
					appendChar((char)(keyCode + '0'));
				} else {
					// For example, if a digit's string has three characters, three presses put
					// index 0, 1 and 2 in the last position in turn, and a fourth press wraps back
					// to 0.
					if (keyCode == lastDigit) {
						letterIndex = (letterIndex + 1) % digitLabels[keyCode].length();
						input.setCharAt(input.length() - 1, digitLabels[keyCode].charAt(letterIndex));
						SaveStore.setStringSlot(inputIndex, input.toString());
					} else {
						letterIndex = 0;
						appendChar(digitLabels[keyCode].charAt(letterIndex));
					}
				}
				// The first character makes the text non-empty, which swaps BACK for the delete
				// command.
				if (input.length() == 1) refreshCommands();
				lastDigit = keyCode;
				// Counted down by the deltaTime passed to tick; when it runs out the letter is
				// committed and the next press of this digit starts a new one.
				timeout = 1200;
				DialogPanel.setText(input.toString());
				DialogPanel.scroll(0);
			} else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameCode == Canvas.DOWN) {
				// Ends the open letter at once; the next tick commits it because the timeout is
				// already 0.
				timeout = 0;
				lastDigit = -1;
			}
			// Cleared on every key so that the next tick with an expired timeout redraws the text.
			inputEnabled = false;
			if (keyCode == -8 && mode == 3 && input.length() != 0) appendChar('\0'); // delete the last character
		} else {
			if (keyCode == Canvas.KEY_NUM2 || gameCode == Canvas.UP) scroll = -1;
			else if (keyCode == Canvas.KEY_NUM8 || gameCode == Canvas.DOWN) scroll = 1;
			else if (keyCode == Canvas.KEY_NUM5 || gameCode == Canvas.FIRE) selectPending = true;
			else if (keyCode == Canvas.KEY_NUM4 || gameCode == Canvas.LEFT) optionStep = -1;
			else if (keyCode == Canvas.KEY_NUM6 || gameCode == Canvas.RIGHT) optionStep = 1;
		}
	}

	public final void onKeyReleased(int keyCode, int gameCode)
	{
	}

	public final void onCommand(Command command)
	{
		switch (command.getCommandType()) {
			case Command.BACK:
				// Back is ignored on help screens, which are left through select or by scrolling
				// past the end.
				if (mode == 0 || mode == 1 || mode == 3) backPending = true;
			break;
			case Command.OK:
				selectPending = true;
			break;
			case Command.EXIT:
				runActions(2);
			break;
			case Command.CANCEL:
				if (mode == 3 && input.length() != 0) appendChar('\0');
			break;
		}
	}

	private void appendChar(char c)
	{
		// The null character is a delete marker and is never stored in the text.
		if (c == '\0') {
			input.deleteCharAt(input.length() - 1);
			inputEnabled = false;
			// The next press of the same digit starts a new letter instead of changing one.
			lastDigit = -1;
			if (input.length() == 0) refreshCommands();
		} else {
			// Text is capped at 20 characters; beyond that, a new character replaces the last one.
			if (input.length() < 20) {
				input.append(c);
			} else {
				input.setCharAt(input.length() - 1, c);
			}
		}
		// Every edit, including deletes and letter changes, is written to the SaveStore string
		// slot at once.
		SaveStore.setStringSlot(inputIndex, input.toString());
	}

	private static void closeReader()
	{
		try {
			reader.close();
		} catch (Exception ignored) { }
		reader = null;
	}

	/**
	 * Kinds 1 to 4 read a signed byte, an unsigned byte, a signed short and an int. A negative
	 * kind skips that many bytes and returns 0. Any read error is swallowed and gives 0, so a
	 * short resource yields zeros rather than an exception.
	 */
	private static int readValue(int kind)
	{
		int r = 0;
		try {
			switch (kind) {
				case 1: r = reader.readByte(); break;
				case 2: r = reader.readUnsignedByte(); break;
				case 3: r = reader.readShort(); break;
				case 4: r = reader.readInt(); break;
				default: reader.skipBytes(-kind);
			}
		} catch (Exception ignored) { }
		return r;
	}
}
