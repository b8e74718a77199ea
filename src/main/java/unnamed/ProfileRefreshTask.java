/*
 * Timer task that on each run increments the owner's tick count, signals a change of profileInfo
 * and then refreshes communityInfo, in that order.
 */
package unnamed;

import java.util.TimerTask;

final class ProfileRefreshTask extends TimerTask
{
    private final ProfileInfoProvider owner;
    
    private ProfileRefreshTask(final ProfileInfoProvider owner, final byte ignored) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        ProfileInfoProvider.incrementTickCount(this.owner);
        ProfileInfoProvider.notifyKeyChanged(this.owner, "profileInfo");
        ProfileInfoProvider.refreshKey(this.owner, "communityInfo");
    }
    
    /**
     * The byte argument only tells this constructor apart from the private one it calls.
     */
    ProfileRefreshTask(final ProfileInfoProvider owner) {
        this(owner, (byte)0);
    }
}
