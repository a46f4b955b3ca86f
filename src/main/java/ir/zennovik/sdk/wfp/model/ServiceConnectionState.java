/*
 * Stages of a service's link to the core, held by ServiceSession.
 */
package ir.zennovik.sdk.wfp.model;

public enum ServiceConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
