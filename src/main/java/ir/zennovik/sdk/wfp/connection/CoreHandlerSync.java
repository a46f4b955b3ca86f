package ir.zennovik.sdk.wfp.connection;

import ir.zennovik.sdk.wfp.model.InteractionRequest;
import ir.zennovik.sdk.wfp.model.InteractionResponse;

/**
 * syncro callback that answers each user interaction of a connected service
 */
public interface CoreHandlerSync {

    /**
     * If this throws, no reply is sent for that request, and later requests are still answered.
     */
    InteractionResponse OnReceive(InteractionRequest request) throws Exception;
}
