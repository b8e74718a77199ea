package unnamed;

import java.util.Vector;

/**
 * What one sync round or one finished round changed for a user: the respect points won or lost,
 * whether the user rank changed, and the achievements newly earned. Built from the user before
 * and the user after the change.
 */
public final class AchievementResult
{
    private final User before;
    private final User after;
    private final Vector achievements = new Vector();

    public AchievementResult(final User before, final User after) {
        super();
        this.before = before;
        this.after = after;
    }

    /**
     * The user after the change.
     */
    public final User getUser() {
        return this.after;
    }

    /**
     * Respect points gained (negative when lost), for example 120 before and 130 after gives 10.
     */
    public final int getScore() {
        return this.after.getRespectPoints() - this.before.getRespectPoints();
    }

    public final boolean hasScore() {
        return getScore() != 0;
    }

    /**
     * True when both users carry a rank and the rank ids differ. A missing rank counts as no
     * change.
     */
    public final boolean isRankChanged() {
        final UserRank oldRank = this.before.getUserRank();
        final UserRank newRank = this.after.getUserRank();
        return oldRank != null && newRank != null && oldRank.getEntityId() != newRank.getEntityId();
    }

    /**
     * The display name of the new rank; a rank without a name is shown as the USERRANK_ text of
     * its id.
     */
    public final String getRankLabel() {
        return this.after.getUserRank().getRankName();
    }

    public final void addAchievement(final Achievement achievement) {
        this.achievements.addElement(achievement);
    }

    /**
     * The achievements added, in the order they were added.
     */
    public final Vector getAchievements() {
        return this.achievements;
    }
}
