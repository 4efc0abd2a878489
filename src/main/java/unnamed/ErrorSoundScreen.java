/*
 * Loads one WAV player from a bundled resource when the class is initialised, then gives every
 * instance that shared player and the theme's error icon.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Screen that uses the bundled error sound as its player. */
public final class ErrorSoundScreen extends FormScreen {
	private static Player errorSound;

	static {
		try {
			// If loading fails, the exception is only printed and errorSound stays null, so
			// instances get a null player.
			errorSound = Manager.createPlayer(
				new Object().getClass().getResourceAsStream("/shm/mobile/shgui/res/snd/sndError.wav"),
				"audio/x-wav");
		} catch (Exception e) { e.printStackTrace(); }
	}

	public ErrorSoundScreen() {
		player = errorSound;
		icon   = Theme.errorIcon;
	}
}
