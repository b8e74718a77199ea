/*
 * Parses a style selector string into an optional name, id, class name and list of pseudo-classes
 * in one pass, and keeps the raw string for equality. Each of '#', '.' and ':' switches the buffer
 * that receives the following characters; parent links chain selectors, and equals follows those
 * links.
 */
package unnamed;

import java.util.Vector;

public final class Selector {

	private String selector;
	
	public Selector parent;
	
	private boolean hasName = false;
	private boolean hasId = false;
	private boolean hasClassName = false;
	private boolean hasPseudoClasses = false;
	
	private String name;
	private String id;
	private String className;
	private String[] pseudoClasses;
	
	public Selector(String selector) {
		this.selector = selector;
		
		StringBuffer name = new StringBuffer();
		StringBuffer id = new StringBuffer();
		StringBuffer className = new StringBuffer();
		Vector pseudoClasses = new Vector();
		
		StringBuffer currentPart = name;
		char currentChar;
		// Example: "button#ok.big:hover:focus" gives name "button", id "ok", class "big" and
		// pseudo-classes hover and focus. A repeated '#' or '.' appends to the same buffer, so
		// "a#x#y" gives id "xy", while each ':' starts a new entry, possibly empty.
		for (int i = 0; i < selector.length(); i++) {
			currentChar = selector.charAt(i);
			
			switch (currentChar) {
				case '#': {
					currentPart = id;
					break;
				}
				case '.': {
					currentPart = className;
					break;
				}
				case ':': {
					currentPart = new StringBuffer();
					pseudoClasses.addElement(currentPart);
					break;
				}
				default: {
					currentPart.append(currentChar);
					break;
				}
			}
		}
		
		// An empty part leaves its field null and its has-flag false.
		hasName = name.length() != 0;
		if (hasName) {
			this.name = name.toString();
		}
		
		hasId = id.length() != 0;
		if (hasId) {
			this.id = id.toString();
		}
		
		hasClassName = className.length() != 0;
		if (hasClassName) {
			this.className = className.toString();
		}
		
		final int pseudoClassesCount = pseudoClasses.size();
		hasPseudoClasses = pseudoClassesCount != 0;
		if (hasPseudoClasses) {
			this.pseudoClasses = new String[pseudoClassesCount];
			
			for (int i = 0; i < pseudoClassesCount; i++) {
				this.pseudoClasses[i] = ((StringBuffer) pseudoClasses.elementAt(i)).toString();
			}
		}

	}
	
	public final boolean hasNameSet() {
		return hasName;
	}
	public final String getName() {
		return name;
	}
	
	public final boolean hasIdSet() {
		return hasId;
	}
	public final String getId() {
		return id;
	}
	
	public final boolean hasClassNameSet() {
		return hasClassName;
	}
	public final String getClassName() {
		return className;
	}
	
	public final boolean hasPseudoClassSet() {
		return hasPseudoClasses;
	}
	public final String[] getPseudoClasses() {
		return pseudoClasses;
	}
	
	/**
	 * Equality compares the raw strings and the parent chains, so "a.b#c" and "a#c.b" differ even
	 * though their parts match. Two null parents count as equal.
	 */
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		final Selector selector;
		if ((selector = (Selector) obj) != null) {
			boolean equalsParent = selector.parent == null;
			if (parent != null) {
				equalsParent = parent.equals(selector.parent);
			}
			
			return equalsParent && this.selector.equals(selector.selector);
		}
		
		return false;
	}
}
