package unnamed;

final class ProfileSaveThread extends Thread {

    private final String profileName;
    private final MainMenuScreen mainMenuScreen;
    private final boolean enabled;

    ProfileSaveThread(final MainMenuScreen mainMenuScreen,
            final String strText, final boolean enabled) {

        this.mainMenuScreen = mainMenuScreen;
        profileName = strText;
        this.enabled = enabled;
    }

    public final void run() {

        try {

            // A null name leaves the nickname untouched.
            if (profileName != null) {

                final User profile = MainMenuScreen.getSession(mainMenuScreen)
                        .loadAccount();
                profile.setNickname(profileName);
                profile.save();
            }

            // Sound is saved only when it changes, and switching it off also stops the MIDI
            // player.
            if (MainMenuScreen.getSession(mainMenuScreen)
                    .isSfxOn() && !enabled) {

                MainMenuScreen.getSession(mainMenuScreen).setSfxOn(enabled);
                
                MainMenuScreen.getSession(mainMenuScreen).saveRecord();

                MidiPlayer.getInstance().stop(true);

            } else if (!MainMenuScreen.getSession(mainMenuScreen)
                    .isSfxOn() && enabled) {

                MainMenuScreen.getSession(mainMenuScreen).setSfxOn(enabled);
                
                MainMenuScreen.getSession(mainMenuScreen).saveRecord();
            }
        } catch (final Exception e) {

        }

        // Runs after success or after any exception from the block above.
        ProgressOverlay.hideActivity();
    }
}
