package unnamed;

/**
 * Stand-in for the start-up callback interface of the third-party start-up/URL SDK.
 */
public interface HandlerUIIFace {

    /** Called once the SDK has started the application. */
    void startPoint();
}
