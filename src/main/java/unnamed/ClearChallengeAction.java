/*
 * Closes the owner's challenge dialog if one is open: it stops the refresh tasks of both head
 * widgets, disposes and cleans up the dialog, then clears the owner's reference, so a second
 * execute finds no dialog. It always returns true.
 */
package unnamed;

final class ClearChallengeAction implements Action
{
    private final Hashing owner;
    
    ClearChallengeAction(final Hashing owner) {
        this.owner = owner;
    }
    
    public final boolean execute() {
        if (Hashing.getDialog(this.owner) != null) {
            if (Hashing.getDialog(this.owner).findComponent("gameChallengeHeadWidgetMy") != null) {
                ((HeadWidget)Hashing.getDialog(this.owner).findComponent("gameChallengeHeadWidgetMy")).cancelRefreshTask();
                ((HeadWidget)Hashing.getDialog(this.owner).findComponent("gameChallengeHeadWidgetOp")).cancelRefreshTask();
            }
            Hashing.getDialog(this.owner).dispose();
            Hashing.getDialog(this.owner).cleanUp();
            // Cleared last, because dispose and cleanUp above still reach the dialog through the
            // owner.
            Hashing.clearDialog(this.owner, null);
        }
        return true;
    }
}
