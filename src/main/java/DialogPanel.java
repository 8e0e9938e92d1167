/*
 * Draws text panels on an LCDUI Graphics context from one set of static fields that every method
 * shares: a selectable list, a paged message under a header bar, or a framed box. A show method
 * first calls reset, then stores the area and, through setHeader, the header lines and clamped
 * geometry. addListItem or setText then fill the content, and scroll moves through pages or picks
 * up the list selection. paint dispatches on mode and redraws most content only while
 * SaveStore.dirty is true, clearing it afterwards, so every state change sets the flag. init must
 * run first because it loads the fonts, palette and arrow strip that layout and painting read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one panel exists at a time and each show call replaces the previous
 * one.
 */
public final class DialogPanel {
	/**
	 * Values of mode chosen by showList, showMessage and showBox; paint dispatches on them, and
	 * NO_TYPE or the initial -1 draws nothing.
	 */
	private static final int TYPE_LIST = 1;

	private static final int TYPE_MESSAGE = 2;

	private static final int TYPE_BOX = 3;

	/**
	 * Header index that gives one blank header line and sets headerTextDisabled, so paintTitle
	 * draws only the icon, centered.
	 */
	private static final int NO_HEADER_TEXT = -2;

	/**
	 * Vertical space kept above and below scrollable content for the 18-pixel arrow cells.
	 */
	private static final int SCROLLABLE_PADDING = 18;

	private static final int DIALOG_PADDING = 8;

	/**
	 * Header index that leaves lines null, so no header text is drawn.
	 */
	private static final int NO_HEADER_ID = -1;

	private static final int UNDEFINED = -1;

	/**
	 * Index of the fill colour in frameColor; index 0 is the text colour and index 2 the border.
	 */
	private static final int BOX_FILL = 1;

	private static final int NO_TYPE = 0;

	/**
	 * Milliseconds each line of a multi-line header stays on screen; the last 500 of them are the
	 * slide to the next line.
	 */
	private static final int ANIMATION_TIME = 1500;

	private static int mode = -1;

	/**
	 * Wrapped header lines; null means no header text.
	 */
	private static String[] lines;

	private static int lineHeight;

	private static int textAlign = 0;

	private static boolean scrollable;

	/**
	 * Index of the page currently drawn, kept within 0..pages.length-1 by scroll.
	 */
	private static int scrollPos;

	private static boolean atEnd;

	/**
	 * Number of entries counted so far; paintList draws only entries below it.
	 */
	private static int listItems = 0;

	private static int selItem = 0;

	private static int[] palette;

	/**
	 * Start of the header animation clock; 0 means the next paint starts it. Only showList zeroes
	 * it.
	 */
	private static long animTime;

	private static Image[] elementImages;

	private static String[][] elementText;

	private static int[] elementType;

	/**
	 * Vertical strip of 18-pixel arrow cells; the draw methods clip to one cell and offset the
	 * image to pick it.
	 */
	private static Image arrows;

	private static int maxImageHeight;

	private static int maxImageWidth;

	/**
	 * Text from setText, wrapped as pages[page][line].
	 */
	private static String[][] pages;

	/**
	 * Wrap width for setText; set by showMessage and showBox, UNDEFINED otherwise.
	 */
	private static int width = -1;

	private static int left = -1;

	private static int top = -1;

	private static int areaWidth = -1;

	private static int areaHeight = -1;

	private static int headerHeight = -1;

	private static int headerTop = -1;

	/**
	 * showBox stores alpha here; paintBox only tests it for zero, which skips the fill and border.
	 */
	private static int transparency = -1;

	/**
	 * Text, fill and border colours for a box; UNDEFINED entries fall back to palette colours when
	 * painted.
	 */
	private static int[] frameColor = new int[3];

	private static Font fontBig;

	private static Font fontSmall;

	private static boolean headerTextDisabled;

	public static Image headerIcon;

	/**
	 * Set by showBox and cleared by reset only while SaveStore.getSceneId() is 1; the box fields
	 * below are published under the same condition.
	 */
	public static boolean active;

	public static int boxX;

	public static int boxY;

	public static int boxW;

	public static int boxH;

	public static int boxAlpha;

	public static int boxAlign;

	public static String boxText;

	/**
	 * Must run before any show or paint call, because setHeader and the paint methods read the
	 * fonts, lineHeight, palette and arrow strip.
	 */
	public static final void init(int[] pal) {
		fontBig = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = fontBig.getHeight() + 4;
		palette = pal;
		arrows = MidiData.loadImage(-2147483648);
		SaveStore.dirty = true;
	}

	/**
	 * Content is redrawn only while SaveStore.dirty is set; a multi-line header is the only part
	 * that animates on every call.
	 */
	public static final void paint(Graphics g) {
		switch (mode) {
		case TYPE_LIST:
			paintList(g);
			break;
		case TYPE_MESSAGE:
			paintMessage(g);
			break;
		case TYPE_BOX:
			paintBox(g);
			break;
		}

		// Cleared after each frame so unchanged content is not redrawn; any later change to the
		// panel has to set the flag again.
		SaveStore.dirty = false;
	}

	/**
	 * num fixes the capacity of the entry arrays, so addListItem needs indices below it.
	 */
	public static final void showList(int num, Image headerIcon, int headerTextIndex, int align,
			int x, int y, int w, int h, String modalDialogPrompt) {
		listItems = 0;

		// reset nulls the entry arrays, so they are allocated after it.
		reset();
		elementImages = new Image[num];
		elementText = new String[num][];
		elementType = new int[num];

		// Geometry is stored before setHeader, which moves top below the header and clamps the
		// area to the screen.
		left = x;
		top = y;
		areaWidth = w;
		areaHeight = h;

		mode = TYPE_LIST;

		textAlign = align;
		setHeader(headerIcon, headerTextIndex, modalDialogPrompt);

		animTime = 0;

		SaveStore.dirty = true;
	}

	public static final void showMessage(Image headerIcon, int headerTextIndex, int align, int x,
			int y, int w, int h, String modalDialogPrompt) {
		reset();
		mode = TYPE_MESSAGE;

		left = x;
		top = y;
		areaWidth = w;
		areaHeight = h;
		transparency = 255;

		textAlign = align;

		setHeader(headerIcon, headerTextIndex, modalDialogPrompt);

		// Computed after setHeader because that call may shrink areaWidth; four paddings match the
		// two-padding left indent paintText uses in message mode.
		width = areaWidth - DIALOG_PADDING * 4;

		SaveStore.dirty = true;
	}

	public static final void showBox(int x, int y, int w, int h, int alpha, int align, int[] color) {
		reset();
		mode = TYPE_BOX;

		transparency = alpha;

		textAlign = align;

		left = x;
		top = y;

		areaWidth = w;
		// Clamped so the box ends at the screen edge, e.g. x = 200 and w = 100 on a 240-pixel
		// screen give 40.
		areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth - left);
		areaHeight = h;
		areaHeight = Math.min(areaHeight, GameMIDlet.screenHeight - top);

		width = areaWidth - DIALOG_PADDING * 2;

		// A null array keeps the UNDEFINED entries from reset, so palette colours are used;
		// otherwise the first three entries are copied.
		if (color != null) {
			for (int i = 0; i < 3; i++) {
				frameColor[i] = color[i];
			}
		}

		SaveStore.dirty = true;

		// At scene id 1 the box parameters are also published in the public box fields and
		// active is set.
		if (SaveStore.getSceneId() == 1) {
			boxX = x;
			boxY = y;
			boxW = w;
			boxH = h;
			boxAlpha = alpha;
			boxAlign = align;

			active = true;
		}
	}

	public static final void hide() {
		reset();
		SaveStore.dirty = true;
	}

	/**
	 * Ignored unless showList is active.
	 */
	public static final void addListItem(int n, Image image, String text, int type) {
		if (mode != TYPE_LIST) {
			return;
		}

		if (image != null) {
			maxImageHeight = Math.max(maxImageHeight, image.getHeight());
			maxImageWidth = Math.max(maxImageWidth, image.getWidth());
		}

		// The count grows by one only when n is at or past it, so adding indices 0, 1, 2 in order
		// makes it 3; re-adding an index already counted replaces that entry.
		if (n + 1 > listItems) {
			listItems++;
		}

		elementImages[n] = image;
		// Wraps against the widest image seen so far, so an entry added before a wider image keeps
		// its longer lines.
		elementText[n] = wrapLine(text, areaWidth - DIALOG_PADDING * 2 - maxImageWidth, fontSmall);
		elementType[n] = type;
	}

	public static final void setText(String text) {
		// Area height less arrow space and padding on both sides, e.g. (200 - 36 - 16) / 16 = 9
		// lines with a 16-pixel font.
		int linesPerPage = (areaHeight - SCROLLABLE_PADDING * 2 - DIALOG_PADDING * 2)
				/ fontSmall.getHeight();

		pages = wrapParagraphs(text, linesPerPage, width, fontSmall);

		// Only multi-page text scrolls; a single page counts as read at once, so isAtEnd is true
		// immediately.
		if (pages.length > 1) {
			scrollable = true;
			scrollPos = 0;
		} else {
			atEnd = true;
		}

		SaveStore.dirty = true;

		if (SaveStore.getSceneId() == 1) {
			boxText = text;
		}
	}

	/**
	 * Moves by dir pages, clamped to the first and last page, and sets atEnd when the last page is
	 * reached. Every call also sets the list selection from SaveStore.selection.
	 */
	public static final void scroll(int dir) {
		// With 3 pages and scrollPos 2, scroll(1) gives 3, which is clamped back to 2, and atEnd
		// stays true.
		if (scrollable) {
			scrollPos += dir;
			scrollPos = Math.max(0, scrollPos);
			scrollPos = Math.min(pages.length - 1, scrollPos);

			atEnd = (scrollPos == pages.length - 1);
		}

		SaveStore.dirty = true;
		selItem = SaveStore.selection;
	}

	public static final boolean isAtEnd() {
		return atEnd;
	}

	/**
	 * Besides the header text, this fixes the final panel geometry, so the show methods call it
	 * after storing their area.
	 */
	private static void setHeader(Image icon, int headerTextIndex, String modalDialogPrompt) {
		headerTextDisabled = false;
		headerIcon = icon;

		if (headerTextIndex == NO_HEADER_TEXT) {
			lines = new String[] { "" };
			headerTextDisabled = true;
		} else if (headerTextIndex != NO_HEADER_ID) {
			// The header wraps to the screen width less one pixel and then less 25 beside an icon
			// or one padding without one; NO_HEADER_ID skips this and leaves lines null from
			// reset.
			int textWidth = GameMIDlet.screenWidth - 1;
			if (headerIcon != null) {
				textWidth -= 25;
			} else {
				textWidth -= DIALOG_PADDING;
			}

			lines = wrapLine(MidiData.getString(headerTextIndex), textWidth, fontBig);
		}

		headerTop = 0;

		// The header bar is 30 pixels high, or taller when the icon is more than 28 pixels high.
		headerHeight = 30;

		if (headerIcon != null) {
			headerHeight = Math.max(headerHeight, headerIcon.getHeight() + 2);
		}

		// Keeps the panel below the header, e.g. top = -1 with a 30-pixel header becomes 30.
		top = Math.max(top, headerTop + headerHeight);

		if (areaWidth == UNDEFINED) {
			areaWidth = GameMIDlet.screenWidth;
		}

		areaWidth = Math.min(areaWidth, GameMIDlet.screenWidth - left);

		if (areaHeight == UNDEFINED) {
			areaHeight = GameMIDlet.screenHeight;
		}
		// Keeps one lineHeight free at the bottom: on a 320-pixel screen with top 30 and
		// lineHeight 20, an undefined height becomes 270.
		areaHeight = Math.min(GameMIDlet.screenHeight - top - lineHeight, areaHeight);

		SaveStore.dirty = true;
	}

	/**
	 * animTime, textAlign, the fonts and the public box fields are left as they are.
	 */
	private static void reset() {
		mode = NO_TYPE;
		lines = null;
		atEnd = false;
		scrollPos = 0;

		listItems = 0;
		selItem = 0;
		headerIcon = null;
		elementImages = null;
		maxImageHeight = 0;
		maxImageWidth = 0;
		elementText = null;

		elementType = null;

		pages = null;

		width = UNDEFINED;
		left = UNDEFINED;
		top = UNDEFINED;
		areaWidth = UNDEFINED;
		areaHeight = UNDEFINED;
		headerHeight = UNDEFINED;
		headerTop = UNDEFINED;
		transparency = UNDEFINED;
		for (int i = 0; i < frameColor.length; i++) {
			frameColor[i] = UNDEFINED;
		}

		scrollable = false;

		if (SaveStore.getSceneId() == 1) {
			active = false;
		}
	}

	/**
	 * Sums the entry heights to find the selected entry's offset, scrolls so it sits near the
	 * middle row, then draws the entries and arrows for any lines that are cut off.
	 */
	private static void paintList(Graphics g) {
		paintTitle(g);

		if (SaveStore.dirty) {

			int fontHeight = fontSmall.getHeight();
			// Each row fits a text line or the tallest image plus 2 pixels; an entry with k
			// wrapped lines is rowHeight + (k - 1) font heights high.
			int rowHeight = Math.max(fontHeight, maxImageHeight + 2);

			g.setFont(fontSmall);
			int listHeight = 0;

			int textX = left + DIALOG_PADDING * 2 + maxImageWidth;
			int imageX = left + DIALOG_PADDING;
			if (textAlign == Graphics.HCENTER) {
				textX = left + (areaWidth >> 1);
			}

			int topY = top + SCROLLABLE_PADDING + DIALOG_PADDING;
			int y = topY;
			int listHeightUnscrolled = areaHeight - SCROLLABLE_PADDING * 2 - DIALOG_PADDING * 2;
			int visibleItems = listHeightUnscrolled / rowHeight;
			int centerItem = (visibleItems - 1) >> 1;
			int imageOffsetY = (rowHeight - maxImageHeight) / 2;
			int fontOffsetY = (rowHeight - fontSmall.getHeight()) / 2;

			// Stays rowHeight if selItem matches no counted entry.
			int selectedItemY = rowHeight;
			boolean hiddenAbove = false;
			boolean hiddenBelow = false;

			for (int i = 0; i < listItems; i++) {
				String[] text = elementText[i];

				if (i == selItem) {
					selectedItemY = listHeight;
				}

				listHeight += rowHeight + fontSmall.getHeight() * (text.length - 1);
			}

			// With rowHeight 20, five visible rows (centerItem 2) and ten single-line entries,
			// selecting entry 6 gives 120 - 40 = 80, within 0..100. Short lists clamp to 0.
			int scrollY = selectedItemY - centerItem * rowHeight;
			scrollY = Math.max(0, Math.min(scrollY, listHeight - visibleItems * rowHeight));
			y -= scrollY;

			for (int i = 0; i < listItems; i++) {
				String[] text = elementText[i];

				if (i == selItem) {
					g.setColor(palette[6]);
					if (GameMIDlet.getInstance().theme == 1) {
						g.setColor(0x90c0d6);
						g.fillRect(left + DIALOG_PADDING, y, areaWidth - DIALOG_PADDING * 2,
								(rowHeight + fontSmall.getHeight() * (text.length - 1)));
					} else {
						g.fillRect(left + DIALOG_PADDING, y, areaWidth - DIALOG_PADDING * 2,
								(rowHeight + fontSmall.getHeight() * (text.length - 1)));
					}
				}

				if (elementType[i] == 2) {
					g.setColor(palette[5]);
				} else {
					g.setColor(palette[2]);
					if (GameMIDlet.getInstance().theme == 1) {
						g.setColor(0x000000);
					}

					if (i == selItem) {
						g.setColor(palette[7]);
						if (GameMIDlet.getInstance().theme == 1) {
							g.setColor(0xffffff);
						}
					}
				}

				int anchorX = Graphics.TOP | Graphics.HCENTER;
				if (textAlign == 0) {
					anchorX = Graphics.TOP | Graphics.LEFT;
				}
				for (int j = 0; j < text.length; j++) {
					// A line is drawn only if its whole row fits inside the visible band;
					// otherwise it marks hidden content above or below, depending on whether its
					// entry comes before the selection.
					if (y >= topY && y + rowHeight <= topY + listHeightUnscrolled) {
						if (elementImages[i] != null && j == 0) {
							int imageAlignOffset = 0;
							if (textAlign == Graphics.HCENTER) {
								int textMax = 0;
								for (int k = 0; k < text.length; k++) {
									textMax = Math.max(textMax, fontSmall.stringWidth(text[k]));
								}
								// Centered entries move the image by textX less the image width,
								// padding and half the widest line of the entry.
								imageAlignOffset = textX
										- (maxImageWidth + DIALOG_PADDING + (textMax >> 1));
							}

							g.drawImage(elementImages[i], imageX + imageAlignOffset, y
									+ imageOffsetY, Graphics.TOP | Graphics.LEFT);
						}

						g.drawString(text[j], textX, y + fontOffsetY, anchorX);
					} else {
						if (i < selItem) {
							hiddenAbove = true;
						} else {
							hiddenBelow = true;
						}
					}

					// y moves one font height between an entry's lines and rowHeight after its
					// last line, matching the heights summed in the first pass.
					if (j < text.length - 1) {
						y += fontSmall.getHeight();
					}
				}
				y += rowHeight;
			}

			if (hiddenAbove) {
				drawArrowUp(g, left + areaWidth / 2 - 9, top + DIALOG_PADDING, true);
			}

			if (hiddenBelow) {
				drawArrowDown(g, left + areaWidth / 2 - 9, top + areaHeight
						- SCROLLABLE_PADDING - DIALOG_PADDING, false);
			}
		}
	}

	private static void paintMessage(Graphics g) {
		paintTitle(g);

		if (SaveStore.dirty) {
			paintText(g, false);
		}
	}

	/**
	 * The text is drawn even when alpha 0 skips the fill and border.
	 */
	private static void paintBox(Graphics g) {
		if (SaveStore.dirty) {
			int x = left;
			int y = top;
			int w = areaWidth;
			int h = areaHeight;

			int right = left + w, bottom = top + h;

			g.setClip(x, y, right, bottom);

			if (transparency != 0) {
				if (frameColor[BOX_FILL] == UNDEFINED) {
					g.setColor(palette[4]);
				} else {
					g.setColor(frameColor[BOX_FILL]);
				}

				g.fillRect(x, y, w, h);

				if (frameColor[2] == UNDEFINED) {
					g.setColor(palette[8]);
				} else {
					g.setColor(frameColor[2]);
				}

				// The border runs along x + w and y + h, one pixel outside the filled rectangle.
				g.drawLine(x, y, right, y);
				g.drawLine(right, y, right, bottom);
				g.drawLine(x, bottom, right, bottom);
				g.drawLine(x, y, x, bottom);
			}

			paintText(g, true);
		}
	}

	/**
	 * Themes 1 and 2 clear the screen to white and return without a header bar. Theme 2 reads
	 * pages.length and headerIcon, so both must be set, and moves top so that paintText starts the
	 * text 8 pixels below the centered icon.
	 */
	private static void paintTitle(Graphics g) {
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		if (GameMIDlet.getInstance().theme == 2 || GameMIDlet.getInstance().theme == 1) {
			if (SaveStore.dirty) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

				if (GameMIDlet.getInstance().theme == 2) {
					int textY = (GameMIDlet.screenHeight - lineHeight) / 2
							- fontSmall.getHeight() * pages.length / 2;
					g.drawImage(headerIcon, GameMIDlet.screenWidth / 2, textY, Graphics.HCENTER
							| Graphics.VCENTER);

					top = textY + (headerIcon.getHeight() / 2) - SCROLLABLE_PADDING;
				}
			}
			return;
		}

		int textX = 9;
		int textY = 0;

		g.setColor(palette[1]);

		if (headerTextDisabled) {
			if (SaveStore.dirty) {
				g.drawImage(headerIcon, GameMIDlet.screenWidth >> 1, headerTop + 1, Graphics.TOP
						| Graphics.HCENTER);
			}
		} else if (SaveStore.dirty || lines != null && lines.length > 1) {
			// A multi-line header refills the bar on every frame, even when not dirty, so each
			// animation step draws over a clean background.
			g.fillRect(0, headerTop, GameMIDlet.screenWidth, headerHeight);

			if (headerIcon != null) {
				g.drawImage(headerIcon, 1, headerTop + 1, Graphics.TOP | Graphics.LEFT);
				textX = 26;
			}
		}

		if (lines != null) {
			textY = headerTop + ((headerHeight - fontBig.getHeight()) >> 1);

			g.setColor(palette[0]);
			g.setFont(fontBig);

			int anchor = Graphics.TOP | Graphics.LEFT;

			if (headerIcon == null && textAlign == Graphics.HCENTER) {
				textX = GameMIDlet.screenWidth >> 1;
				anchor = Graphics.TOP | Graphics.HCENTER;
			}

			if (lines.length > 1) {
				// Multi-line headers show one line at a time, scrolling up to the next
				long time = System.currentTimeMillis();
				if (animTime == 0) {
					animTime = time;
				}
				time = (int) (time - animTime);

				int totalTime = ANIMATION_TIME * lines.length + 500;
				time %= totalTime;

				int line = (int) time / ANIMATION_TIME;
				time = time % ANIMATION_TIME;
				int yOffset = (int) time;

				if (line < lines.length) {
					// Negative for the first 1000 ms of a line, while it is drawn still.
					yOffset = (int) (time - 1000);
				} else {
					line = -1;
				}

				int sX = g.getClipX();
				int sY = g.getClipY();
				int sW = g.getClipWidth();
				int sH = g.getClipHeight();
				// Limits drawing to the header bar so sliding lines stay inside it; the saved clip
				// is restored afterwards.
				g.setClip(0, headerTop, GameMIDlet.screenWidth, headerHeight);

				String curText = null;
				String endText = null;
				if (line >= 0) {
					curText = lines[line];
				}

				if (yOffset < 0) {
					if (curText != null) {
						g.drawString(curText, textX, textY, anchor);
					}
				} else {
					if (line + 1 < lines.length) {
						endText = lines[line + 1];
					}

					// Scales 0..499 ms to 0..headerHeight pixels, e.g. 200 ms in a 30-pixel bar
					// gives 12: the current line sits 12 pixels up and the next 18 pixels below
					// textY.
					yOffset = headerHeight * yOffset / 500;

					if (curText != null) {
						g.drawString(curText, textX, textY - yOffset, anchor);
					}
					if (endText != null) {
						g.drawString(endText, textX, textY + headerHeight - yOffset, anchor);
					}
				}

				g.setClip(sX, sY, sW, sH);
			} else if (SaveStore.dirty) {
				g.drawString(lines[0], textX, textY, anchor);
			}
		}
	}

	/**
	 * Draws the current page below one padding and the arrow space; border chooses which
	 * down-arrow cell marks the end of the text.
	 */
	private static void paintText(Graphics g, boolean border) {
		int x = left;
		int x2 = x + areaWidth;
		int textX = x + areaWidth / 2;
		int y = top;
		int y2 = y + areaHeight;

		int topY = y;
		y += DIALOG_PADDING;

		int fontHeight = fontSmall.getHeight();

		int xpadding = DIALOG_PADDING;
		// Message mode indents left-aligned text by two paddings, box mode by one.
		if (mode == TYPE_MESSAGE) {
			xpadding += DIALOG_PADDING;
		}

		int textY = 0;

		if (frameColor[0] == UNDEFINED) {
			g.setColor(palette[2]);
		} else {
			g.setColor(frameColor[0]);
		}
		if (GameMIDlet.getInstance().theme == 2) {
			g.setColor(0);
		}

		g.setFont(fontSmall);

		if (scrollable && scrollPos > 0) {
			drawArrowUp(g, textX - 9, topY + 2, false);
		}

		y += SCROLLABLE_PADDING;

		g.setClip(x, topY, x2, y2);
		for (int i = 0; i < pages[scrollPos].length; i++) {
			if (textAlign != Graphics.HCENTER) {
				g.drawString(pages[scrollPos][i], x + xpadding, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(pages[scrollPos][i], textX, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += fontHeight;
		}

		// At the end only a box shows the third arrow cell; an unfinished scrollable text shows
		// the second cell.
		if (atEnd) {
			if (border) {
				drawArrowDown(g, textX - 9, y2 - 18 - 1, true);
			}
		} else {
			if (scrollable) {
				drawArrowDown(g, textX - 9, y2 - 18 - 1, false);
			}
		}

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * Shows the top 18-pixel cell of the strip; without clear the caller is left with the 18x18
	 * clip.
	 */
	public static final void drawArrowUp(Graphics g, int x, int y, boolean clear) {
		g.setClip(x, y, 18, 18);
		g.drawImage(arrows, x, y, Graphics.TOP | Graphics.LEFT);

		if (clear) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
	}

	/**
	 * border picks the third cell and false the second: the clip stays at the requested spot while
	 * the strip is drawn 36 or 18 pixels higher.
	 */
	public static final void drawArrowDown(Graphics g, int x, int y, boolean border) {
		if (border) {
			y -= (18 * 2);

			g.setClip(x, y + (18 * 2), 18, 18);

			g.drawImage(arrows, x, y, Graphics.TOP | Graphics.LEFT);

		} else {
			g.setClip(x, y, 18, 18);

			g.drawImage(arrows, x, y - 18, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	// Word wrap into lines, without page limit
	public static final String[] wrapLine(String str, int width, Font font) {
		// Only the first page is returned: with no line limit it holds every line up to the first
		// page-break marker.
		return wrapParagraphs(str, UNDEFINED, width, font)[0];
	}

	// Word wrap into pages of at most maxLines lines (-1 for no limit)
	public static final String[][] wrapParagraphs(String str, int maxLines, int width, Font font) {
		// Each pass takes the segment from pos to the next marker (backslash-n for a new line,
		// backslash-p for a new page, two characters each) or to the end, then fits as many
		// space-separated words of it as the width allows.
		int strLen = str.length();
		int lineWidth = 0;
		int lineCount = 0;
		int pos = 0;
		int wordPos = 0;
		int newlinePos = 0;
		int pagebreakPos = 0;

		Vector pagesTmp = new Vector();
		Vector lineTmp = null;

		Vector wordsTmpLine = new Vector();
		String nextLine = null;

		do {
			boolean foundLine = false;
			boolean foundPage = false;
			boolean widthOverflow = false;
			int word = 0;
			int newPos = 0;

			if (lineTmp == null) {
				if (maxLines != -1) {
					lineTmp = new Vector(maxLines);
				} else {
					lineTmp = new Vector();
				}
				lineCount = 0;
			}

			// A marker is searched for again only once pos has passed it; a missing marker counts
			// as strLen.
			if (newlinePos <= pos) {
				newlinePos = str.indexOf("\\n", pos);
				if (newlinePos == -1) {
					newlinePos = strLen;
				}
			}

			if (pagebreakPos <= pos) {
				pagebreakPos = str.indexOf("\\p", pos);
				if (pagebreakPos == -1) {
					pagebreakPos = strLen;
				}
			}

			// The nearer marker ends the segment, and newPos skips its two characters. The two can
			// only be equal at strLen, when the segment runs to the end.
			if (pagebreakPos < newlinePos) {
				word = pos;
				wordPos = pagebreakPos;
				newPos += pagebreakPos + "\\p".length();
				foundPage = true;
				foundLine = true;
			} else if (newlinePos < pagebreakPos) {
				word = pos;
				wordPos = newlinePos;
				newPos += newlinePos + "\\n".length();
				foundLine = true;
			} else {
				word = pos;
				wordPos = strLen;
				newPos = strLen;
			}

			int currentWordPos = str.indexOf(' ', word);
			if (currentWordPos == -1) {
				currentWordPos = strLen;
			}
			currentWordPos = Math.min(currentWordPos, wordPos);

			int testWidth = lineWidth + font.substringWidth(str, pos, currentWordPos - pos);

			int lastPos = -1;
			// Adds one word at a time while the line stays narrower than width; lastPos ends at
			// the last space or segment end that fit, or -1 if the first word alone is too wide.
			while (testWidth < width && currentWordPos != -1) {
				lastPos = currentWordPos;

				if (currentWordPos == wordPos) {
					break;
				}

				currentWordPos = str.indexOf(' ', currentWordPos + 1);
				if (currentWordPos > wordPos || currentWordPos == -1) {
					currentWordPos = wordPos;
				}

				testWidth = lineWidth + font.substringWidth(str, pos, currentWordPos - pos);
			}

			if (lastPos == -1) {
				widthOverflow = true;
			} else if (lastPos < wordPos) {
				// The segment is too long: break at the last space that fit and resume after it,
				// leaving a marker's page break to the pass that reaches it.
				wordPos = lastPos;
				newPos = lastPos + 1;
				foundLine = true;
				foundPage = false;
			}

			lineWidth += font.substringWidth(str, pos, wordPos - pos);

			nextLine = str.substring(pos, wordPos);

			if (widthOverflow) {
				// Even the first word is too wide: break it by characters
				newPos = pos;
				// Adds characters while the prefix is narrower than width, then steps back one, so
				// the line holds the longest prefix that fits and the next pass starts at the
				// first character left out.
				while (true) {
					newPos++;
					String lineChecked = str.substring(pos, newPos);
					if (font.stringWidth(lineChecked) < width) {
						nextLine = lineChecked;
						if (newPos < strLen) {
							continue;
						}
					} else {
						newPos--;
					}
					foundLine = true;
					break;
				}
			}

			// With a limit, a page closes when it reaches maxLines, e.g. on the ninth line of
			// 9-line pages.
			if (foundLine) {
				lineTmp.addElement(nextLine);
				lineWidth = 0;
				nextLine = null;

				lineCount++;
				foundLine = false;

				if (maxLines != -1 && lineCount >= maxLines) {
					foundPage = true;
				}
			}

			// A null lineTmp makes the next pass open a new page.
			if (foundPage) {
				pagesTmp.addElement(lineTmp);
				lineTmp = null;
			}

			pos = newPos;
		} while (pos < strLen);

		// Text that ends without a marker leaves its last line in nextLine and an open page in
		// lineTmp, and both are kept.
		if (lineTmp != null) {

			if (nextLine != null) {
				lineTmp.addElement(nextLine);
			}

			pagesTmp.addElement(lineTmp);
		}

		String[][] elementList = new String[pagesTmp.size()][];
		for (int i = 0; i < pagesTmp.size(); i++) {
			lineTmp = (Vector) pagesTmp.elementAt(i);
			int count = lineTmp.size();
			elementList[i] = new String[count];
			for (int j = 0; j < count; j++) {
				elementList[i][j] = (String) lineTmp.elementAt(j);
			}
		}

		return elementList;
	}
}
