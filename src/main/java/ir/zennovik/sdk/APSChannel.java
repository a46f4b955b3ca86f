package ir.zennovik.sdk;

/**
 * A channel that the application hands to ZennovikApplication.registerChannel, which calls init.
 */
public interface APSChannel {

    /**
     * Runs inside registerChannel, before registerChannel returns.
     */
    void init();
}
