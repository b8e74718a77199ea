/*
 * Callbacks for a loading job: the first result with its template, each further item, a failure
 * with its message, and completion.
 */
package unnamed;

public interface ResourceListener {
    void onLoaded(LevelUpRow template, AchievementResult result);

    void onItemLoaded(AchievementResult result);

    void onFailed(String errorMessage);

    void onFinished();
}
