package unnamed;

/**
 * Callback for a chosen integer value.
 */
public interface ValueListener {

	/** Notified when a value is chosen */
	void onValueChanged(int value);

}
