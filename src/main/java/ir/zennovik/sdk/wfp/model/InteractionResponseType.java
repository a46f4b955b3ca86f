package ir.zennovik.sdk.wfp.model;

/**
 * Values match the MiniAppMessageType numbers.
 */
public enum InteractionResponseType {
    TEXT(0),
    LAYOUT(1);

    /**
     * This is an int here but a byte in InteractionRequestType. Both use the same numbers.
     */
    public final int value;

    InteractionResponseType(int value) {
        this.value = value;
    }
}
