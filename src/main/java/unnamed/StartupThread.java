/*
 * Loads and initialises a theme on a separate thread, resetting theme data and showing an error on
 * any failure. Either way it then hides the notification and allows repainting.
 */
package unnamed;

import java.io.IOException;

final class StartupThread extends Thread {
	private final String themeName;

	StartupThread(String themeName) {
		super();
		this.themeName = themeName;
	}

	public final void run() {
		// load and init data
		try {
			Theme.loadData(themeName);
			Theme.initData(themeName);

		} catch(Exception e) {
			e.printStackTrace();
			try {
				Theme.resetData();
			} catch(IOException e2) {
				e2.printStackTrace();
			}
			ScreenManager.showError(Theme.getErrorMessage());
		}

		// hide and start
		ScreenManager.hideNotification();
		System.gc();
		ScreenManager.repaintAllowed = true;
		if(ScreenManager.getInstance() != null) {
			ScreenManager.getInstance().repaintIfDirty();
		}
	}
}
