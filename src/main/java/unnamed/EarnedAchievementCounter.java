/*
 * Scores an item 1 when it is an earned Achievement and 0 otherwise, null included.
 */
package unnamed;

public final class EarnedAchievementCounter implements Indexable {
    public final int score(Object item) {
        return item instanceof Achievement && ((Achievement) item).isEarned() ? 1 : 0;
    }
}
