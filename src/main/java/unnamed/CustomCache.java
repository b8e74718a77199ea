/*
 * Overrides lookup only to pass straight through to ComponentNode's version.
 */
package unnamed;

public final class CustomCache extends ComponentNode {
	protected final Object lookup(String id) {
		return super.lookup(id);
	}
}
