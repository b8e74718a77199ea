/*
 * Scores an object 1 if it equals the stored target and 0 otherwise. The first constructor
 * argument is not kept.
 */
package unnamed;

final class EqualsMatcher implements Indexable
{
    private final ComponentNode target;

    EqualsMatcher(final ComponentNode node, final ComponentNode target) {
        super();
        this.target = target;
    }

    public final int score(final Object o) {
        return o.equals(this.target) ? 1 : 0;
    }
}
