/*
 * Community menu screen that loads its layout in onFinish and lazily attaches one
 * ProfileInfoProvider to the shared PlayerState. onPause stops and detaches the provider.
 * handleEvent pushes a sub-screen for each menu event, or removes itself on "back".
 */
package unnamed;

public final class CommunityScreen extends AbstractScreen {

    private PlayerState context;

    private ProfileInfoProvider infoProvider = null;

    public CommunityScreen(PlayerState context) {
        this.context = context;
    }

    public void onFinish() {
        // This guard keeps repeated onFinish calls from attaching a second provider. onPause
        // resets the field to null, so the next onFinish creates a fresh one.
        if (infoProvider == null) {
            infoProvider = new ProfileInfoProvider(context);
            context.addChild(infoProvider);
        }
        content = org.kalmeo.kuix.core.f.a_8("/community_s.xml", context);
        setState(Alignment.CENTER);
    }

    public void onPause() {
        if (infoProvider != null) {
            infoProvider.stopRefreshing();
            context.removeChild(infoProvider);
            infoProvider = null;
        }
        super.onPause();
    }

    public boolean handleEvent(Object event, Object[] parameters) {
        if ("news".equals(event)) {
            org.kalmeo.kuix.core.f.a().push(new NewsScreen2(context));
            return false;
        }
        if ("leaderboards".equals(event)) {
            org.kalmeo.kuix.core.f.a().push(new LeaderboardScreen(context));
            return false;
        }
        if ("friends".equals(event)) {
            org.kalmeo.kuix.core.f.a().push(new FriendsFrame(context));
            return false;
        }
        if ("blocklist".equals(event)) {
            org.kalmeo.kuix.core.f.a().push(new BlockListScreen(context));
            return false;
        }
        if ("back".equals(event)) {
            org.kalmeo.kuix.core.f.a().remove(this);
            return false;
        }
        // Only unrecognised events return true; each handled event returns false.
        return true;
    }
}
