package unnamed;

import java.util.NoSuchElementException;

/**
 * A forward cursor over the nodes of a {@link NodeList}. If a filter is set,
 * nodes it scores as 0 are skipped.
 */
public final class FilteredIterator {

	FilteredIterator(final NodeList source, final Indexable filter) {
		this.source = source;
		this.filter = filter;
		reset();
	}

	public final NodeList getSource() {
		return source;
	}

	/**
	 * Find the next accepted node.
	 */
	private TreeNode findNext() {
		if (exhausted) { // shortcut
			return null;
		}
		// Starts at the list's first node, then moves through getParent links from the last
		// returned node.
		TreeNode node = current == null ? // choose starting node
				NodeList.getFirstNode(source) : current.getParent();
		if (filter != null) { // find next match
			// Nodes scored 0 are skipped; any other score is accepted.
			while (node != null && filter.score(node) == 0) {
				TreeNode parent = node.getParent();
				node = parent;
			}
		}
		// Once no node is found, the iterator stays exhausted until reset.
		exhausted = node == null;
		return node;
	}

	/**
	 * @return the next item in the iterator
	 * @throws NoSuchElementException if no such item exists
	 */
	public final TreeNode next() {
		// A node already found by hasNext is returned first, so calling hasNext before next never
		// skips a node.
		final TreeNode node = pending != null ? pending : findNext();
		if (node == null) { // no more matches
			throw new NoSuchElementException();
		}
		current = node;
		pending = null;
		return current;
	}

	/**
	 * @return true if this iterator has another element to return
	 */
	public final boolean hasNext() {
		// Repeated calls reuse the pending node instead of searching again.
		if (!exhausted && pending == null) {
			pending = findNext();
			if (pending == null) {
				exhausted = true;
			}
		}
		return !exhausted && pending != null;
	}

	/**
	 * Resets this iterator, so that it can be re-used. It will now iterate
	 * through all items over again from the beginning.
	 */
	public final void reset() {
		pending = null;
		current = null;
		exhausted = false;
	}

	private final NodeList source; // collection being iterated

	private Indexable filter; // determines which nodes are accepted
	private TreeNode pending; // next match found ahead by hasNext()

	private boolean exhausted; // true if source returns no more matches
	private TreeNode current; // null until the first accepted node
	// has been returned
}
