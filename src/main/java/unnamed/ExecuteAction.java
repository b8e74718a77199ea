package unnamed;

final class ExecuteAction implements Action {
   private final DiscDuelScreen owner;

   ExecuteAction(DiscDuelScreen owner) {
      this.owner = owner;
   }

   /**
    * The first player gets state 1 and the other 7; both mark the screen running.
    */
   public final boolean execute() {
      if (DiscDuelScreen.isFirstSide(this.owner)) {
         DiscDuelScreen.applyState(owner, 1);
      } else {
         DiscDuelScreen.applyState(owner, 7);
      }

      DiscDuelScreen.markRunning(this.owner, true);
      return true;
   }
}
