/*
 * Request kinds, each tied to a byte. getEnum returns the constant holding a byte, or null for any
 * other byte, such as 2.
 */
package ir.zennovik.sdk.wfp.model;

/**
 * Values match the MiniAppMessageType numbers.
 */
public enum InteractionRequestType {
    TEXT((byte) 0),
    LAYOUT((byte) 1);

    public final byte value;

    InteractionRequestType(byte value) {
        this.value = value;
    }

    public static InteractionRequestType getEnum(byte value) {
        for (InteractionRequestType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
