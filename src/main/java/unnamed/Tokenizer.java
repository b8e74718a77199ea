/*
 * Splits text into tokens separated by any character in a delimiter set, with whitespace as the
 * default set. maxDelimiter serves as a fast path: a character above the largest delimiter can't
 * be one, so the indexOf search is skipped. hasMoreTokens saves the start of the next token in
 * peekPos, and nextToken reuses it unless the delimiter set has changed since.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Tokenizer {
	/**
	 * -1 means no position is saved.
	 */
	private int peekPos;
	private int pos;
	private String text;
	private int length;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean delimiterPending;
	private char maxDelimiter;

	public Tokenizer(String text) {
		this(text, " \t\n\r\f", false);
	}

	public Tokenizer(String text, String delimiters) {
		this(text, delimiters, false);
	}

	private Tokenizer(String text, String delimiters, boolean returnDelimiters) {
		peekPos = -1;
		pos = 0;
		delimiterPending = false;
		this.text = text;
		length = text.length();
		this.delimiters = delimiters;
		this.returnDelimiters = false;
		updateMaxDelimiter();
	}

	public final int countTokens() {
		int nt = 0;
		// Counts from the current position on a local copy, so the tokenizer's state does not
		// move.
		int start = pos;
		while (start < length) {
			if ((start = skipDelimiters(start)) >= length) {
				break;
			}
			start = scanToken(start);
			nt++;
		}

		return nt;
	}

	public final boolean hasMoreTokens() {
		peekPos = skipDelimiters(pos);
		if (peekPos < length) {
			return true;
		}
		return false;
	}

	public final String nextToken() {
		// For "a b": after "a", pos is 1; hasMoreTokens sets peekPos to 2, and this call starts
		// there and returns "b".
		pos = peekPos >= 0 && !delimiterPending ? peekPos : skipDelimiters(pos);
		delimiterPending = false;
		peekPos = -1;
		if (pos >= length) {
			throw new NoSuchElementException();
		}
		int start = pos;
		pos = scanToken(pos);
		return text.substring(start, pos);
	}

	public final String nextToken(String delimiters) {
		this.delimiters = delimiters;
		// Flags that any saved peekPos was found with the old set; the new set stays in use for
		// later calls.
		delimiterPending = true;
		updateMaxDelimiter();
		return nextToken();
	}

	private int scanToken(int start) {
		int pos = start;
		do {
			if (pos >= length) {
				break;
			}
			char c = text.charAt(pos);
			// With delimiters " \t" the maximum is ' ' (32), so 'a' (97) is taken as a token
			// character without a search.
			if (c > maxDelimiter || delimiters.indexOf(c) < 0) {
				pos++;
			} else {
				break;
			}
		} while (true);
		if (returnDelimiters && start == pos) {
			char c = text.charAt(pos);
			if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) {
				pos++;
			}
		}
		return pos;
	}

	private void updateMaxDelimiter() {
		if (delimiters == null) {
			// With no set, the maximum is '\0', but skipDelimiters then throws
			// NullPointerException.
			maxDelimiter = '\0';
			return;
		}
		char m = '\0';
		for (int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);
			if (m < c) {
				m = c;
			}
		}

		maxDelimiter = m;
	}

	private int skipDelimiters(int startPos) {
		if (delimiters == null) {
			throw new NullPointerException();
		}
		int position = startPos;
		do {
			if (returnDelimiters || position >= length) {
				break;
			}
			char c = text.charAt(position);
			if (c > maxDelimiter || delimiters.indexOf(c) < 0) {
				break;
			}
			position++;
		} while (true);
		return position;
	}
}
