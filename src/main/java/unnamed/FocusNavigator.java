/*
 * Keeps keyboard and pointer focus inside one root element. Key events go first to the focused
 * element, then to the collected focusable elements, and finally become directional focus moves.
 * Focus moves search the tree with findNextFocus, scroll enclosing scroll panes, and can wrap back
 * to the root. Pointer events are converted to root coordinates and sent to the element under the
 * point. Two static helpers produce Base64 and percent-encoded strings.
 */
package unnamed;

import java.util.Vector;

public class FocusNavigator {
	protected Element root;
	/**
	 * When true, a search that runs out of candidates clears focus and restarts once from the
	 * root.
	 */
	private boolean wrapFocus;
	protected Element focused;
	/**
	 * Filled during handleKey by root.collectFocusables, which is expected to call addFocusable;
	 * it is scanned from the last entry to the first.
	 */
	private Vector focusables;

	private boolean needsRebuild;// Forces the focusable list to be rebuilt on the next key event
	/**
	 * The element that keeps receiving consecutive events of type 22; any other pointer event
	 * clears it.
	 */
	private Element pointerTarget;

	public FocusNavigator() {
	}

	public FocusNavigator(Element root, boolean wrapFocus) {
		needsRebuild = true;
		pointerTarget = null;
		this.root = root;
		this.wrapFocus = wrapFocus;
	}

	/* Properties */

	public final void setWrapFocus(boolean wrapFocus) {
		this.wrapFocus = wrapFocus;
	}

	public final Element getFocused() {
		return focused;
	}

	/* Methods */

	public final void clearFocus() {
		setFocused(null);
	}

	/**
	 * Null and duplicate entries are ignored, and the vector is created on first use.
	 */
	public final void addFocusable(Element focusable) {
		if (focusable == null) {
		} else {
			if (focusables == null) {
				focusables = new Vector();
			}
			if (!focusables.contains(focusable)) {
				focusables.addElement(focusable);
			}
		}
	}

	/**
	 * Assigning the current element again does nothing; otherwise the old element gets event 31
	 * before the new one gets event 30.
	 */
	public final void setFocused(Element focused) {
		if (this.focused == focused) {
		} else {
			Element oldFocused = this.focused;
			this.focused = focused;
			if (oldFocused != null) {
				oldFocused.handleFocusEvent((byte) 31);
			}
			if (this.focused != null) {
				this.focused.handleFocusEvent((byte) 30);
			}
		}
	}

	/**
	 * The loop runs while cycles is 0 or 1, so a wrapping search restarts from the root at most
	 * once: the first wrap raises cycles to 1 and the second raises it to 2, which ends the loop.
	 */
	private void findFocus(Element fromElement, boolean next, Alignment transition, int cycles) {
		while (cycles <= 1) {
			Element element = fromElement == null ? root : fromElement;
			Element newFocused = element.findNextFocus(root, fromElement, null, next, transition, true, true, true);
			if (newFocused != null) {
				ScrollPane scrollPane = org.kalmeo.kuix.core.f.a(newFocused);
				if (scrollPane != null) {
					// If the pane cannot scroll to the candidate, focus stays where it is.
					if (scrollPane.scrollToChild(newFocused, fromElement != null)) {
						// A scroll indicator is skipped in favour of the next candidate when that
						// candidate lies in another pane, or is a visible non-indicator child of
						// the same pane; otherwise the indicator itself takes focus.
						if (scrollPane.isIndicator(newFocused)) {
							Element nextFocused = newFocused.findNextFocus(root, newFocused, null, next, transition, false, true, true);
							if (nextFocused == null) {
								if (!wrapFocus) {
									return;
								}
								setFocused(null);
								cycles++;
								fromElement = null;
								continue;
							} else {
								if (org.kalmeo.kuix.core.f.a(nextFocused) != scrollPane || scrollPane.isChildVisible(nextFocused) && !scrollPane.isIndicator(nextFocused)) {
									newFocused = nextFocused;
								}
							}
						}
					} else {
						return;
					}
				}
				setFocused(newFocused);
				return;
			} else {
				// With no candidate: wrapping clears focus and retries from the root, no focus and
				// no wrapping gives up, and otherwise the current focus is kept and scrolled back
				// into view.
				if (wrapFocus || focused == null) {
					if(wrapFocus) {
						setFocused(null);
						cycles++;
						fromElement = null;
					} else {
						return;
					}
				} else {
					ScrollPane scrollPane = org.kalmeo.kuix.core.f.a(focused);
					if (scrollPane != null) {
						scrollPane.scrollToChild(focused, true);
					}
					return;
				}
			}
		}
	}

	public final void moveFocus(boolean next, Alignment transition) {
		findFocus(focused, next, transition, 0);
	}

	public final void resetFocus() {
		setFocused(null);
		moveFocus(true, null);
	}

	/* Inputs */

	public boolean handleKey(byte event, int keyCode) {
		// The focused element gets the first chance to consume the key.
		if (focused != null) {
			if (focused.handleKey(event, keyCode)) {
				return true;
			}
		}
		if (root != null) {
			// Rebuilds the focusable list when the navigator is flagged or the root reports it
			// needs an update.
			if (needsRebuild || root.needsUpdate()) {
				if (focusables != null) {
					focusables.removeAllElements();
				}
				root.collectFocusables(this, needsRebuild);
				needsRebuild = false;
			}
		}
		boolean allowNavigation = true;
		if (focusables != null && !focusables.isEmpty()) {
			int i = focusables.size() - 1;
			while (i >= 0) {
				Element element = (Element) focusables.elementAt(i);
				// For event 10, any focusable that handles this key for event 11 or 12 blocks
				// arrow navigation, and handleKey then returns true.
				if (allowNavigation && event == 10
				        && (element.handlesKey(keyCode, (byte) 11) || element.handlesKey(keyCode, (byte) 12))) {
					allowNavigation = false;
				}
				if (element != null && element.isInteractive() && element.acceptsEvent(event)
				        && element.handlesKey(keyCode, event)) {
					if (element.handleCommand(event, keyCode)) {
						return true;
					} else {
						// The first element that matches but declines the command ends the scan,
						// so no earlier entry is tried.
						break;
					}
				}
				i--;
			}
		}
		if (!allowNavigation) {
			return true;
		} else {
			// For events 10 and 12, key codes 1 and 4 move focus backward and 2 and 8 move it
			// forward, each with its own alignment; other key codes return false.
			switch (event) {
				case 12 :
				case 10 :
					switch (keyCode) {
						case 1 :
							moveFocus(false, Alignment.TOP);
							return true;
						case 2 :
							moveFocus(true, Alignment.BOTTOM);
							return true;
						case 4 :
							moveFocus(false, Alignment.LEFT);
							return true;
						case 8 :
							moveFocus(true, Alignment.RIGHT);
							return true;
					}
			}
		}
		return false;
	}

	/**
	 * For key codes 32 and 64, fires the current screen's menu item for that key and returns true
	 * whenever a screen exists, even if no item matches.
	 */
	protected final boolean handleCommand(byte event, int keyCode) {
		switch (event) {
			case 10 :
			case 12 :
				if ((keyCode == 32 || keyCode == 64)) {
					XmlScreen xmlScreen = root.getDesktop().getCurrentScreen();
					if (xmlScreen != null) {
						MenuItem menuItem = xmlScreen.findMenuItem(keyCode);
						if (menuItem != null) {
							menuItem.fireAction();
						}
						return true;
					}
				}
		}
		return false;
	}

	public boolean handlePointer(byte event, int x, int y) {
		// Subtracts the position of every ancestor of root. With parents at (10,0) and (0,20), the
		// point (15,25) becomes (5,5).
		Element parent = root.parent;
		while (parent != null) {
			x -= parent.getX();
			y -= parent.getY();
			parent = parent.parent;
		}
		if (event == 22) {
			// During an event-22 sequence the element hit first stays the target even when the
			// pointer moves off it.
			if (pointerTarget == null) {
				pointerTarget = root.getElementAt(x, y);
			}
			if (pointerTarget != null) {
				return pointerTarget.handlePointer(event, x, y);
			}
		} else {
			pointerTarget = null;
			Element target = root.getElementAt(x, y);
			if (target != null) {
				return target.handlePointer(event, x, y);
			}
		}
		return false;
	}

	/**
	 * Packs each group of up to three bytes, taken as unsigned, into a 24-bit value and emits four
	 * 6-bit alphabet indices. For the single byte 77, n is 77<<16, the indices are 19 and 16, and
	 * padding gives "TQ==".
	 */
	public static String encodeBase64(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i += 3) {
			int n = 0;
			// The offset of the last byte in this group: 0, 1 or 2.
			int size = (buf.length - i - 1) >= 2 ? 2 : (buf.length - i - 1);
			for (int j = 0; j <= size; j++) {
				int b = buf[i + j];
				if (b < 0)
					b += 256;
				n += b << (8 * (2 - j));
			}
			char[] tb = new char[4];
			for (int j = 0; j < 4; j++)
				tb[j] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((n >>> (6 * (3 - j))) & 0x3F);
			// One byte left in the group pads two characters; two bytes left pad only the last.
			if ((buf.length - i - 1) <= 0)
				tb[2] = '=';
			if ((buf.length - i - 1) < 2)
				tb[3] = '=';
			sb.append(tb);
		}
		return sb.toString();
	}

	/**
	 * Keeps ASCII letters and digits and writes any other char as '%' plus lowercase hex. Values
	 * up to 15 get a leading zero, so a space becomes "%20" and a newline "%0a". A char above 0xFF
	 * gives more than two hex digits. A null input returns null.
	 */
	public static String urlEncode(String url) {
		if (url != null) {
			StringBuffer out = new StringBuffer();
			int i = 0;
			try {
				// Runs until charAt throws past the end of the string
				while (true) {
					char token = url.charAt(i++);
					if ((token >= '0' && token <= '9') || (token >= 'A' && token <= 'Z')
					        || (token >= 'a' && token <= 'z')) {
						out.append(token);
					} else {
						out.append("%");
						if (token <= 15) {
							out.append("0");
						}
						out.append(Integer.toHexString(token));
					}
				}
			} catch (Exception e) {
			}
			return out.toString();
		}
		return null;
	}
}
