/*
 * What a handler returns for a request: its type and its payload, which for LAYOUT is the rendered
 * XML text.
 */
package ir.zennovik.sdk.wfp.model;

public class InteractionResponse {

    private InteractionResponseType responseType;
    private String data;

    public InteractionResponse(InteractionResponseType responseType, String data) {
        this.responseType = responseType;
        this.data = data;
    }

    public InteractionResponseType getResponseType() {
        return responseType;
    }

    public String getData() {
        return data;
    }
}
