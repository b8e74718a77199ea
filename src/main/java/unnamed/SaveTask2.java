package unnamed;

/**
 * Stores the synced heads and friends in the account, then queues the follow-up action.
 */
final class SaveTask2 implements Runnable {
    /**
     * Owner screen providing the session and the edited head list.
     */
    private final MainMenuScreen owner;

    SaveTask2(MainMenuScreen owner) {
        this.owner = owner;
    }

    /**
     * Write the edited heads into the account and persist it.
     */
    public final void run() {
        try {
            // Show the saving indicator.
            ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_SAVING"));
            User account;
            (account = MainMenuScreen.getSession(owner).loadAccount()).setHeadsMapFlag(true);

            RecordStoreCache heads;
            // Show a hint when heads were added.
            if ((heads = account.getHeadsMap()).size() < MainMenuScreen.getHeads(owner).size())
                HelpManager.getInstance().show((byte) 7);

            // Replace the stored heads with the edited list.
            heads.replaceAll(MainMenuScreen.getHeads(owner), true);

            // The friends fetched with them are stored too.
            account.setFriendsMapFlag(true);
            account.getFriendsMap().replaceAll(MainMenuScreen.getUsers(owner), true);

            // Fall back to the first head when the active one is gone.
            CharacterHead active;
            // The stored active id may be gone after the replace; the first edited head is used
            // instead.
            if ((active = (CharacterHead) heads.get(account.getActiveHeadId())) == null) {
                active = (CharacterHead) heads.get(((NestedElement) MainMenuScreen.getHeads(owner).firstElement()).getEntityId());
            }

            account.setActiveHead(active);

            account.save();
            MainMenuScreen.getSession(owner).saveRecord();
        } catch (Throwable e) {
            // The sync is told to have failed, as a failed reply of its chain is.
            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED"), 72);
        }

        // Queued after the try, so the follow-up runs even when saving threw.
        WorkerQueue.INSTANCE.addTask(new GxCloseAction(this));
    }

    static MainMenuScreen getOwner(SaveTask2 task) {
        return task.owner;
    }
}
