package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text widget that wraps text, shows inline images and highlights links.
 *
 * <p>Content is stored as a list of {@link TextEntry} segments and
 * {@link ImageSlot}s.  Layout marks wrap points inside the text:
 * {@code \0} replaces a space where a line was wrapped and {@code \1} is
 * inserted where a word was broken.  Both are cleared again before the next
 * layout; {@code \n} is an explicit line break.</p>
 */
public final class RichTextPanel extends Screen {

	/** Number of lines in the current layout. */
	private int lineCount;

	/** Regular font. */
	private Font normalFont;

	/** Underlined font (used for links). */
	private Font linkFont;

	/** Line height in pixels. */
	private int lineHeight;

	/** All content items (TextEntry or ImageSlot). */
	private Vector items;

	/** Link text entries, for keyboard navigation. */
	private Vector links;

	private int scrollY;

	/** Currently focused link entry, or {@code null}. */
	private TextEntry focusedEntry;

	/** Index into {@link #links} of the currently selected link, or -1. */
	private int selectedLink;

	/** Cursor used during layout; retained so entries added later continue the layout. */
	private Cursor layoutCursor;

	// ─── Constructor ──────────────────────────────────────────────────────────

	public RichTextPanel(Widget parent) {
		super(parent);
		lineCount = 1;
		selectedLink = -1;
		scrollY = 0;
		items = new Vector();
		links = new Vector();
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		lineHeight = linkFont.getHeight();
		layoutCursor = new Cursor(0, 0);
		paddingX = 4;
	}

	// ─── Layout ───────────────────────────────────────────────────────────────

	protected final void layout(int width, int height) {
		synchronized (lock) {
			this.width = width;
			relayout();
			updateHeight();
			laidOut = true;
		}
	}

	private boolean updateHeight() {
		synchronized (lock) {
			int oldHeight = height;
			if (width <= 16) return false;
			height = (lineCount * lineHeight) + (2 * paddingY);
			if (0 > height) height = 0;
			if (0 > width)  width  = 0;
			return oldHeight != height;
		}
	}

	private void relayout() {
		lineCount = 1;
		if (width < 16) return;
		Cursor cur = new Cursor(0, 0);
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof TextEntry) {
				TextEntry ts = (TextEntry) items.elementAt(i);
				ts.y = (lineCount - 1) * lineHeight;
				ts.x = cur.x;
				layoutEntry(ts, cur, ts.link ? linkFont : normalFont);
				ts.height = lineCount * lineHeight;
			} else if (items.elementAt(i) instanceof ImageSlot) {
				ImageSlot sl = (ImageSlot) items.elementAt(i);
				sl.cellY = (lineCount - 1) * lineHeight;
				sl.cellX = cur.x;
				layoutImage(sl, cur);
			}
		}
		layoutCursor = cur;
	}

	/**
	 * Wraps a single {@link TextEntry} at spaces, breaking words that do not
	 * fit on an empty line.
	 *
	 * <p>Markers left by an earlier layout are cleared first:
	 * <ul>
	 *   <li>{@code \n} — explicit line break</li>
	 *   <li>{@code \0} — wrapped space, turned back into a space</li>
	 *   <li>{@code \1} — inserted word break, deleted</li>
	 * </ul>
	 * </p>
	 */
	private void layoutEntry(TextEntry te, Cursor cur, Font font) {
		if (width < 16) return;
		StringBuffer text = te.text;
		te.y = (lineCount - 1) * lineHeight;
		te.x = cur.x;
		int lastSpace = -1;
		int x = cur.x + (2 * paddingX);
		for (int pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			if (ch == '\0') {
				text.setCharAt(pos, ' ');
				ch = ' ';
			} else if (ch == '\u0001') {
				text.deleteCharAt(pos);
				ch = text.charAt(pos);
			}
			if (ch == ' ') {
				lastSpace = pos;
			} else if (ch == '\n') {
				lastSpace = -1;
				cur.x = 0;
				lineCount++;
				x = 2 * paddingX;
				continue;
			}
			x += font.charWidth(ch);
			if (x > width) {
				if (lastSpace == -1) {
					if (cur.x != 0) {
						text.insert(0, (char) 1);
						pos = 0;
					} else {
						text.insert(pos, (char) 1);
					}
				} else {
					text.setCharAt(lastSpace, '\0');
					pos = lastSpace;
				}
				x = 2 * paddingX;
				lastSpace = -1;
				cur.x = 0;
				lineCount++;
			}
		}
		cur.x = x - (2 * paddingX);
	}

	private void layoutImage(ImageSlot sl, Cursor cur) {
		Image img = sl.image;
		if (cur.x + img.getWidth() + (paddingX << 1) > width) {
			lineCount++;
			cur.x = 0;
		}
		sl.cellY = (lineCount - 1) * lineHeight;
		sl.cellX = cur.x;
		cur.x += img.getWidth() + 1;
	}

	// ─── Painting ─────────────────────────────────────────────────────────────

	/** {@inheritDoc} */
	public final void paint(Graphics g, boolean force) {
		if (!laidOut) return;
		synchronized (lock) {
			int clipTop    = g.getClipY();
			int clipBottom = g.getClipY() + g.getClipHeight();
			Cursor cur = new Cursor(0, originY + paddingY);
			for (int i = 0; i < items.size() && cur.y <= clipBottom; i++) {
				Object item = items.elementAt(i);
				if (item instanceof TextEntry) {
					TextEntry te = (TextEntry) item;
					if (originY + te.height < clipTop || originY + te.y >= clipBottom) continue;
					cur.x = te.x;
					cur.y = originY + paddingY + te.y;
					Font font = te.link ? linkFont : normalFont;
					g.setFont(font);
					g.setColor(te.color);
					StringBuffer text = te.text;
					int segStart  = 0;
					int clipHeight = g.getClipY() + g.getClipHeight();
					for (int j = 0; j < text.length(); j++) {
						char ch = text.charAt(j);
						if (ch != '\n' && ch != '\0' && ch != '\u0001') continue;
						char[] chars = new char[j - segStart];
						text.getChars(segStart, j, chars, 0);
						if (cur.y >= clipHeight) break;
						if (te == focusedEntry && visible) {
							g.setColor(0xD8EBFB);
							g.fillRect(originX + cur.x + paddingX, cur.y, font.charsWidth(chars, 0, chars.length), lineHeight);
							g.setColor(te.color);
						}
						g.drawChars(chars, 0, chars.length, originX + cur.x + paddingX, cur.y + lineHeight, Graphics.BOTTOM | Graphics.LEFT);
						cur.y += lineHeight;
						cur.x = 0;
						segStart = j + 1;
					}
					if (segStart < text.length()) {
						char[] chars = new char[text.length() - segStart];
						text.getChars(segStart, text.length(), chars, 0);
						if (cur.y < clipHeight) {
							if (te == focusedEntry && visible) {
								g.setColor(0xD8EBFB);
								g.fillRect(originX + cur.x + paddingX, cur.y, font.charsWidth(chars, 0, chars.length), lineHeight);
								g.setColor(te.color);
							}
							g.drawChars(chars, 0, chars.length, originX + cur.x + paddingX, cur.y + lineHeight, Graphics.BOTTOM | Graphics.LEFT);
						}
						cur.x += font.charsWidth(chars, 0, chars.length);
					}
				} else if (item instanceof ImageSlot) {
					ImageSlot sl = (ImageSlot) item;
					if (originY + sl.cellY + sl.image.getHeight() < clipTop || originY + sl.cellY >= clipBottom) continue;
					cur.x = sl.cellX;
					cur.y = originY + paddingY + sl.cellY;
					Image img = sl.image;
					g.drawImage(img, originX + cur.x + paddingX, cur.y + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					cur.x += img.getWidth() + 1;
				}
			}
		}
	}

	// ─── Input ────────────────────────────────────────────────────────────────

	protected final boolean keyPressed(int keyCode) {
		if (keyHandler != null && keyHandler.handleKey(keyCode)) return true;
		if (keyCode != -1 && keyCode != -38) {
			if (keyCode != -2 && keyCode != -39) {
				if (keyCode == -5 || keyCode == -42) {
					if (focusedEntry == null) return false;
					StringBuffer sb = new StringBuffer(focusedEntry.text.toString());
					for (int i = 0; i < sb.length(); i++) {
						if (sb.charAt(i) == '\0' || sb.charAt(i) == '\u0001') sb.deleteCharAt(i);
					}
					String url = sb.toString();
					if (!url.startsWith("http://")) {
						url = new StringBuffer("http://").append(url).toString();
					}
					display.openUrl(url);
					return false;
				}
			} else {
				if (selectedLink >= links.size() - 1) return false;
				TextEntry next = (TextEntry) links.elementAt(selectedLink + 1);
				if (originY + next.y < originY + height) {
					selectedLink++;
					focusedEntry = next;
					parent.repaint();
					return true;
				}
				return false;
			}
		} else {
			if (selectedLink <= 0) return false;
			TextEntry prev = (TextEntry) links.elementAt(selectedLink - 1);
			if (originY + prev.y >= originY) {
				selectedLink--;
				focusedEntry = prev;
				parent.repaint();
				return true;
			}
			return false;
		}
		return false;
	}

	// ─── Content API ──────────────────────────────────────────────────────────

	/**
	 * Appends {@code str} to the text, auto-detecting {@code http://} and
	 * {@code www.} URLs as link segments.
	 */
	public final void append(String str, int color) {
		synchronized (lock) {
			while (str.length() > 0) {
				int urlStart = str.indexOf("www.");
				int httpStart = str.indexOf("http://");
				if (urlStart == -1 || (httpStart != -1 && httpStart < urlStart)) urlStart = httpStart;
				if (urlStart == -1) break;
				if (urlStart > 0) {
					addEntry(str.substring(0, urlStart), color, false);
					str = str.substring(urlStart);
				}
				int sp = str.indexOf(" ");
				int nl = str.indexOf('\n');
				if (sp == -1 || (nl != -1 && nl < sp)) sp = nl;
				if (sp == -1) sp = str.length();
				addEntry(str.substring(0, sp), 0, true);
				if (sp != str.length()) { str = str.substring(sp); }
				else { str = ""; }
			}
			if (str.length() > 0) addEntry(str, color, false);
			updateHeight();
		}
		if (laidOut) {
			parent.update();
			parent.repaint();
		}
	}

	private void addEntry(String text, int color, boolean isLink) {
		String normalised = text.replace('\r', '\n');
		StringBuffer sb = new StringBuffer(normalised);
		// a CR LF pair is one line break
		for (int i = text.length() - 2; i >= 0; i--) if (text.charAt(i) == '\r' && text.charAt(i + 1) == '\n') sb.deleteCharAt(i);
		TextEntry te = new TextEntry(this);
		if (isLink) { color = 0xFF; focusedEntry = te; selectedLink++; }
		te.text  = sb;
		te.link  = isLink;
		te.color = color;
		items.addElement(te);
		if (isLink) links.addElement(te);
		if (laidOut) {
			layoutEntry(te, layoutCursor, isLink ? linkFont : normalFont);
			te.height = lineCount * lineHeight;
		}
	}

	/** Appends an inline image to the content. */
	public final void addImage(Image img) {
		synchronized (lock) {
			ImageSlot sl = new ImageSlot(this);
			sl.image = img;
			items.addElement(sl);
			if (laidOut) layoutImage(sl, layoutCursor);
		}
		if (laidOut) {
			if (updateHeight()) parent.update();
			parent.repaint();
		}
	}

	/** Replaces all content with {@code text} and reruns layout. */
	public final void setText(String text) {
		synchronized (lock) {
			items.removeAllElements();
			links.removeAllElements();
			focusedEntry = null;
			selectedLink = -1;
			TextEntry te = new TextEntry(this);
			te.text = new StringBuffer(text);
			items.addElement(te);
			if (laidOut) relayout();
		}
		if (laidOut) {
			if (updateHeight()) parent.update();
			parent.repaint();
		}
	}

	/** Sets the line height in pixels and reruns layout. */
	public final void setLineHeight(int lineHeight) {
		synchronized (lock) {
			this.lineHeight = lineHeight;
			relayout();
		}
		if (laidOut) {
			if (updateHeight()) parent.update();
			parent.repaint();
		}
	}

	/** Returns the current line height. */
	public final int getLineHeight() { return lineHeight; }

	/**
	 * Sets both the normal and link fonts based on {@code font}.
	 *
	 * <p>The link font is derived from {@code font} with the UNDERLINED style added.</p>
	 */
	public final void setFont(Font font) {
		synchronized (lock) {
			normalFont = font;
			linkFont   = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
			lineHeight = linkFont.getHeight();
			relayout();
		}
		if (laidOut) {
			if (updateHeight()) parent.update();
			parent.repaint();
		}
	}

	/** Returns {@code true} if no content has been added. */
	public final boolean isEmpty() { return items.size() == 0; }

	/**
	 * Returns all text content with wrap markers removed.
	 *
	 * <p>Wrapped-space {@code \0} characters become spaces; word-break
	 * {@code \1} characters are dropped.  Image items are skipped.</p>
	 */
	public final String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof TextEntry) {
				TextEntry te = (TextEntry) item;
				for (int j = 0; j < te.text.length(); j++) {
					char ch = te.text.charAt(j);
					if (ch == '\0') { sb.append(' '); }
					else if (ch != '\u0001') { sb.append(ch); }
				}
			}
		}
		return sb.toString();
	}
}
