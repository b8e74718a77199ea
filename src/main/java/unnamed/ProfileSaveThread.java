/*
 * Background thread that writes a new nickname to the loaded account, then persists the session's
 * sound setting when it differs from the requested one, stopping MIDI playback when sound is
 * turned off. Last, it hides the progress overlay.
 */
package unnamed;

final class ProfileSaveThread extends Thread {

    private final String nickname;
    private final MainMenuScreen mainMenuScreen;
    private final boolean sfxOn;

    ProfileSaveThread(final MainMenuScreen mainMenuScreen,
            final String nickname, final boolean sfxOn) {

        this.mainMenuScreen = mainMenuScreen;
        this.nickname = nickname;
        this.sfxOn = sfxOn;
    }

    public final void run() {

        try {

            // A null nickname leaves the account untouched.
            if (nickname != null) {

                final User profile = MainMenuScreen.getSession(mainMenuScreen)
                        .loadAccount();
                profile.setNickname(nickname);
                profile.save();
            }

            if (MainMenuScreen.getSession(mainMenuScreen)
                    .isSfxOn() && !sfxOn) {

                MainMenuScreen.getSession(mainMenuScreen).setSfxOn(sfxOn);
                
                MainMenuScreen.getSession(mainMenuScreen).saveRecord();

                MidiPlayer.getInstance().stop(true);

            } else if (!MainMenuScreen.getSession(mainMenuScreen)
                    .isSfxOn() && sfxOn) {

                MainMenuScreen.getSession(mainMenuScreen).setSfxOn(sfxOn);
                
                MainMenuScreen.getSession(mainMenuScreen).saveRecord();
            }
        } catch (final Exception e) {

        }

        // Runs even after a failure, since the catch above swallows every Exception.
        ProgressOverlay.hideActivity();
    }
}
