package unnamed;

/**
 * Target of ProgressThread's decaying steps.
 */
public interface ProgressBar {

	/** Advances by the given step */
	void setValue(int value);

}
