package ir.zennovik.sdk.wfp.connection;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import ir.zennovik.connector.intr.MiniAppMessage;
import ir.zennovik.connector.intr.MiniAppMessageType;
import ir.zennovik.connector.intr.MiniAppRequest;
import ir.zennovik.connector.intr.MiniAppResponse;
import ir.zennovik.connector.intr.MiniAppServiceGrpc;
import ir.zennovik.connector.intr.RequestType;
import ir.zennovik.sdk.wfp.model.InteractionRequest;
import ir.zennovik.sdk.wfp.model.InteractionRequestType;
import ir.zennovik.sdk.wfp.model.InteractionResponse;
import ir.zennovik.sdk.wfp.model.ServiceConnectionState;
import ir.zennovik.sdk.wfp.model.ServiceSession;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one gRPC stream per service name in serviceMap; a health-check timer replaces a stream
 * that dropped or stalled.
 */
public class CoreHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(CoreHelper.class);

    private String token;
    private MiniAppServiceGrpc.MiniAppServiceStub miniAppServiceStub;
    private Map<String, ServiceSession> serviceMap;
    private Gson gson;
    private ManagedChannel channel;

    private static final String CORE_CHANNEL_NAME = "miniApp";

    /**
     * constructor
     *
     * @param host  core host or ip
     * @param port  core port
     * @param token core token
     */
    public CoreHelper(String host, int port, String token) {

        this.token = token;

        serviceMap = new ConcurrentHashMap<>();
        gson = new Gson();
        //connect to wfp server
        initialConnection(host, port);
    }

    private void initialConnection(String host, int port) {

        // Port 443 uses the builder's default transport security; every other port is forced to
        // plaintext.
        if (port == 443) {
            channel = ManagedChannelBuilder.forTarget(host + ":" + port).build();
        } else {
            channel = ManagedChannelBuilder.forTarget(host + ":" + port).usePlaintext().build();
        }

        miniAppServiceStub = MiniAppServiceGrpc.newStub(channel);
    }

    /**
     * connect and register to core based on service name and syncro callback with awaiting
     *
     * @param serviceName service name to register
     * @param handler     syncro callback for fetching user data dynamically
     */
    public void connectService(String serviceName, CoreHandlerSync handler) {
        // The latch is never counted down, so this call blocks the calling thread for good while
        // the daemon timer and stream callbacks do the work.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The timer's first run is 5000 ms out, which leaves time for registerService to put the
        // session in serviceMap before it is read.
        registerHealthCheck(serviceName, handler);
        registerService(serviceName, handler);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //connect and register client stream observer to wfp server
    private void registerService(String serviceName, final CoreHandlerSync handler) {

        //#### connect to wfp server and set local stream observer ####

        AtomicReference<StreamObserver<MiniAppRequest>> atomicObserver = new AtomicReference<>();
        //build service and keep service state to keep track of service's connection to server
        final ServiceSession serviceSession = new ServiceSession(atomicObserver, ServiceConnectionState.CONNECTING);

        StreamObserver<MiniAppRequest> observer = miniAppServiceStub.streamConnect(new StreamObserver<MiniAppResponse>() {
            public void onNext(MiniAppResponse miniAppResponse) {
                //manipulate server responses based on it's type

                switch (miniAppResponse.getRequestType()) {
                    // Each callback sets the state of this stream's own session, which may no
                    // longer be the one in serviceMap.
                    case CONNECT:
                        //if service connection established,set service connection state to CONNECTED
                        serviceSession.setConnectionState(ServiceConnectionState.CONNECTED);
                        LOGGER.trace("connection established!, service: " + serviceName);
                        System.out.println("connection established!, service: " + serviceName);
                        break;
                    case MESSAGE:
                        //if service is MESSAGE type, process message from service stream, return process result via stream response
                        handleMessage(serviceName, miniAppResponse.getMessage(), handler);
                        break;
                    case HEALTH_CHECK:
                        //health check response from server,maintain connection
                        LOGGER.trace("health check response, service: " + serviceName);
                        break;
                }
            }

            // Only marks the session; reconnection happens on the next health-check tick.
            public void onError(Throwable throwable) {
                //when connection error occurs set server connection state to DISCONNECTED and reconnect later in healthcheck operation
                serviceSession.setConnectionState(ServiceConnectionState.DISCONNECTED);
                LOGGER.error("connection error", throwable);
                System.out.println("connection error");
            }

            // A server close marks the session too, so the next health-check tick reconnects.
            public void onCompleted() {
                serviceSession.setConnectionState(ServiceConnectionState.DISCONNECTED);
                LOGGER.error("connection closed by server");
                System.out.println("connection closed by server");
            }
        });


        //#### connection request from client to server ####

        // The session keeps this reference; a reconnect builds a new session and replaces the map
        // entry instead of reusing it.
        atomicObserver.set(observer);

        //build connection request for core server
        MiniAppRequest connectRequest = MiniAppRequest.newBuilder()
                .setChannelName(CORE_CHANNEL_NAME)
                .setServiceName(serviceName)
                .setToken(token)
                .setRequestType(RequestType.CONNECT)
                .build();

        //save current service connection state in collection to keep track, before the core can answer
        serviceMap.put(serviceName, serviceSession);

        //send connection request to server
        atomicObserver.get().onNext(connectRequest);
    }


    //register standard health-check for checking connection alive and reconnect if connection is down
    private void registerHealthCheck(final String serviceName, final CoreHandlerSync handler) {

        // A daemon timer, so it does not keep the JVM alive once the blocking call in
        // connectService ends.
        Timer healthCheckTimer = new Timer("healthCheckTimer", true);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                //if service connection is disconnected OR connection is in CONNECTING state too long, re-register stream observer
                if (serviceMap.get(serviceName).getConnectionState() == ServiceConnectionState.DISCONNECTED ||
                        serviceMap.get(serviceName).isConnectingTakesTooLong()) {
                    LOGGER.trace("Trying to re register to server");
                    System.out.println("Trying to re register to server");
                    //cancel the old stream, which would otherwise stay open on the channel
                    StreamObserver<MiniAppRequest> oldObserver = serviceMap.get(serviceName).getObserver().get();
                    synchronized (oldObserver) {
                        oldObserver.onError(Status.CANCELLED.asException());
                    }
                    // Replaces the map entry, so the health check below goes out on the new
                    // stream.
                    registerService(serviceName, handler);
                }

                //build health-check request
                MiniAppRequest healthCheckRequest = MiniAppRequest.newBuilder()
                        .setChannelName(CORE_CHANNEL_NAME)
                        .setServiceName(serviceName)
                        .setRequestType(RequestType.HEALTH_CHECK)
                        .build();

                //send health-check to server
                sendRequest(serviceName, healthCheckRequest);
                LOGGER.trace("HealthCheck requested!, state: " + channel.getState(false));
                System.out.println("HealthCheck requested!, state: " + channel.getState(false));
            }
        };

        // First run after 5 s, then every 2 s; with a fixed rate, missed runs are caught up
        // quickly after a delay.
        healthCheckTimer.scheduleAtFixedRate(timerTask, 5000, 2000);
    }


    //process message from service stream
    private void handleMessage(String serviceName, MiniAppMessage message, CoreHandlerSync handler) {

        // Any failure, including one from the handler, is logged and no reply is sent for that
        // message.
        try {
            //create interaction request from server message
            InteractionRequest interactionRequest = createInteractionRequest(message);
            //sync callback
            InteractionResponse interactionResponse = handler.OnReceive(interactionRequest);
            //create client response for server stream
            MiniAppRequest miniAppRequest = createMiniAppRequest(serviceName, message, interactionResponse);
            //send client response to server
            sendRequest(serviceName, miniAppRequest);
        } catch (Exception e) {
            LOGGER.error("exception in process message", e);
            System.out.println("exception in process message");
            e.printStackTrace();
        }
    }


    //send a request on the service's current stream; writes to one stream are serialized on its observer
    private void sendRequest(String serviceName, MiniAppRequest request) {
        StreamObserver<MiniAppRequest> observer = serviceMap.get(serviceName).getObserver().get();
        synchronized (observer) {
            observer.onNext(request);
        }
    }


    private InteractionRequest createInteractionRequest(MiniAppMessage message) {

        // Maps the proto enum number through a byte cast, so numbers over 127 wrap to negative
        // values.
        InteractionRequestType interactionRequestType = InteractionRequestType.getEnum((byte) message.getRequestType().getNumber());
        //initial qualifier
        JsonObject qualifier = null;
        // An empty qualifier string gives a null qualifier and is not parsed.
        if (!message.getQualifier().isEmpty()) {
            qualifier = gson.fromJson(message.getQualifier(), JsonObject.class);
        }

        //build interaction request object
        return new InteractionRequest(message.getTrackCode(), interactionRequestType, message.getRequestKey(), message.getUserKey(), message.getData(), qualifier);
    }


    private MiniAppRequest createMiniAppRequest(String serviceName, MiniAppMessage message, InteractionResponse interactionResponse) {

        // Depends on the response type value matching a MiniAppMessageType number; an unmatched
        // number gives null from forNumber.
        MiniAppMessageType miniAppMessageType = MiniAppMessageType.forNumber(interactionResponse.getResponseType().value);
        //build response
        MiniAppMessage.Builder responseMessage = MiniAppMessage.newBuilder()
                .setData(interactionResponse.getData())
                .setTrackCode(message.getTrackCode())
                .setType(miniAppMessageType);

        //build response
        return MiniAppRequest.newBuilder()
                .setChannelName(CORE_CHANNEL_NAME)
                .setServiceName(serviceName)
                .setRequestType(RequestType.MESSAGE)
                .setMessage(responseMessage)
                .build();
    }

}
