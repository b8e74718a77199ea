package unnamed;

final class ClearChallengeAction implements Action
{
    private final Hashing owner;
    
    ClearChallengeAction(final Hashing owner) {
        this.owner = owner;
    }
    
    /**
     * Closes an open challenge dialog, first cancelling the refresh tasks of both head widgets. It
     * assumes the Op widget exists whenever the My widget does. It then clears the reference.
     */
    public final boolean execute() {
        if (Hashing.getDialog(this.owner) != null) {
            if (Hashing.getDialog(this.owner).getChild("gameChallengeHeadWidgetMy") != null) {
                ((HeadWidget)Hashing.getDialog(this.owner).getChild("gameChallengeHeadWidgetMy")).cancelRefreshTask();
                ((HeadWidget)Hashing.getDialog(this.owner).getChild("gameChallengeHeadWidgetOp")).cancelRefreshTask();
            }
            Hashing.getDialog(this.owner).dispose();
            Hashing.getDialog(this.owner).hide();
            Hashing.clearDialog(this.owner, (PopupBox)null);
        }
        return true;
    }
}
