package unnamed;

/**
 * Receives the commands of the screens it is set on (Screen.setListener).
 */
public interface ActionListener {

	/** Called off the event thread when a command of the screen is chosen */
	void onCommand(Command2 command);

}
