/*
 * Pairs a static MD5 helper with the event handler of a challenge dialog. The constructor stores
 * who asks whom for which game and creates a ChallengeDataProvider over this handler. onFinish
 * builds the dialog, and handleEvent switches it between the challenge view and the rules view by
 * flipping showingRules and calling onFinish again. Package-level static accessors give
 * ChallengeDataProvider and ClearChallengeAction access to the private state.
 */
package unnamed;

public class Hashing implements EventHandler {

    private ChallengeDataProvider dataProvider;

    private boolean asking;
    private User player;
    private User opponent;
    private GameMode game;
    private PopupBox dialog;

    private boolean showingRules = false;

    public static String hashString(String x) {
        Md5Digest md5 = new Md5Digest();
        // getBytes uses the platform's default encoding, so the same text can hash differently
        // under different charsets; a null input throws NullPointerException.
        md5.update(x.getBytes(), 0x00, x.getBytes().length);
        // Sixteen bytes is the length of an MD5 digest.
        byte[] buf = new byte[16];
        md5.digest(buf, 0);
        return ByteUtil.toHex(buf);
    }

    public Hashing(boolean asking, User player, User opponent, GameMode game) {
        this.asking = asking;
        this.player = player;
        this.opponent = opponent;
        this.game = game;

        dataProvider = new ChallengeDataProvider(this);
    }

    /**
     * Leaves every field at its default, including a null dataProvider.
     */
    public Hashing() {
    }

    /**
     * Returns false for the three sources it acts on, and true for any other source.
     */
    public final boolean handleEvent(Object eventSource, Object[] extra) {
        if ("rules".equals(eventSource)) {
            showingRules = true;
            onFinish();
            return false;
        }

        if ("hideRules".equals(eventSource)) {
            showingRules = false;
            onFinish();
            return false;
        }

        if ("sg".equals(eventSource)) {
            // asking dispatches yesSG and otherwise accSG, passing extra on unchanged.
            if (asking) {
                org.kalmeo.kuix.core.f.a().dispatch("yesSG", extra);
            } else {
                org.kalmeo.kuix.core.f.a().dispatch("accSG", extra);
            }
            return false;
        }

        return true;
    }

    /**
     * Each call builds a new dialog from one of the two XML views with the shared dataProvider and
     * replaces the dialog field. The right button carries the event that switches to the other
     * view.
     */
    public final void onFinish() {
        String eventSource;
        String rightLabel;
        Element content;

        if (showingRules) {
            eventSource = "hideRules";
            rightLabel = org.kalmeo.kuix.core.f.a_14("BACK");
            content = org.kalmeo.kuix.core.f.a_9("/game_rules_s.xml", dataProvider);
        } else {
            eventSource = "rules";
            rightLabel = org.kalmeo.kuix.core.f.a_14("RULES");
            content = org.kalmeo.kuix.core.f.a_9("/game_challenge_s.xml", dataProvider);
        }

        // asking picks the NO/noSG left button, otherwise REJECT/rejSG.
        if (asking) {
            dialog = org.kalmeo.kuix.core.f.a("full", -1, content,
                                             rightLabel, eventSource,
                                             org.kalmeo.kuix.core.f.a_14("NO"), "noSG", null);
        } else {
            dialog = org.kalmeo.kuix.core.f.a("full", -1, content,
                                             rightLabel, eventSource,
                                             org.kalmeo.kuix.core.f.a_14("REJECT"), "rejSG", null);
        }
        dialog.setCleanupWhenRemoved(true);
    }

    public final void onPause() {
        UiUtil.dispatchAction(new ClearChallengeAction(this));
    }

    public final void onResume() {
        UiUtil.switchToMainScreenIfLandscape();
    }

    /**
     * Static accessors used by ChallengeDataProvider and ClearChallengeAction.
     */
    static User getPlayer(Hashing owner) {
        return owner.player;
    }

    static User getOpponent(Hashing owner) {
        return owner.opponent;
    }

    static GameMode getGame(Hashing owner) {
        return owner.game;
    }

    static boolean isAsking(Hashing owner) {
        return owner.asking;
    }

    static PopupBox getDialog(Hashing owner) {
        return owner.dialog;
    }

    /**
     * Stores the given dialog and returns it, so a caller can set the field, for example back to
     * null, within one expression.
     */
    static PopupBox clearDialog(Hashing owner, PopupBox dialog) {
        owner.dialog = dialog;
        return dialog;
    }
}
