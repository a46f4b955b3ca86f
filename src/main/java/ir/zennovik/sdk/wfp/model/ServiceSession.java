/*
 * Holds a service's outgoing stream and its connection state, and records when the state last
 * changed so that a CONNECTING state lasting too long can be detected. The state fields are
 * volatile, so reads from other threads see the latest write.
 */
package ir.zennovik.sdk.wfp.model;

import io.grpc.stub.StreamObserver;

import ir.zennovik.connector.intr.MiniAppRequest;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A service's stream to the core and its connection state.
 */
public class ServiceSession {

    private static final long CONNECTING_TIMEOUT_MILLIS = 10000;

    private AtomicReference<StreamObserver<MiniAppRequest>> observer;
    private volatile ServiceConnectionState connectionState;
    private volatile long stateSetAt;

    public ServiceSession(AtomicReference<StreamObserver<MiniAppRequest>> observer, ServiceConnectionState state) {
        this.observer = observer;
        setConnectionState(state);
    }

    public AtomicReference<StreamObserver<MiniAppRequest>> getObserver() {
        return observer;
    }

    public ServiceConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ServiceConnectionState connectionState) {
        this.connectionState = connectionState;
        // Every call restarts the clock, even one that sets the same state again. So a CONNECTING
        // set at t reports too long from t+10001 ms, not at t+10000.
        stateSetAt = System.currentTimeMillis();
    }

    //true when the state is CONNECTING and was set more than 10 seconds ago
    public boolean isConnectingTakesTooLong() {
        return connectionState == ServiceConnectionState.CONNECTING
                && System.currentTimeMillis() - stateSetAt > CONNECTING_TIMEOUT_MILLIS;
    }
}
