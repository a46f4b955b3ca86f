package ir.zennovik.stub;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import ir.zennovik.connector.intr.MiniAppMessage;
import ir.zennovik.connector.intr.MiniAppMessageType;
import ir.zennovik.connector.intr.MiniAppRequest;
import ir.zennovik.connector.intr.MiniAppResponse;
import ir.zennovik.connector.intr.MiniAppServiceGrpc;
import ir.zennovik.connector.intr.RequestType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the core server, which can't be had here: it keeps each connected service's
 * stream, answers connects and health checks, sends the messages typed on standard input as
 * "service TEXT|LAYOUT requestKey userKey [qualifier JSON]" and prints the services' replies.
 */
public class CoreStandIn extends MiniAppServiceGrpc.MiniAppServiceImplBase {

    private final Map<String, StreamObserver<MiniAppResponse>> services = new ConcurrentHashMap<>();
    public final BlockingQueue<MiniAppRequest> replies = new LinkedBlockingQueue<>();
    private Server server;

    public static void main(String[] args) throws Exception {
        CoreStandIn core = new CoreStandIn().start(Integer.parseInt(args[0]));
        System.out.println("core listening on 127.0.0.1:" + args[0]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 5);
            if (words.length < 4) {
                System.out.println("usage: service TEXT|LAYOUT requestKey userKey [qualifier JSON]");
            } else if (core.send(words[0], MiniAppMessageType.valueOf(words[1]), words[2], words[3], words.length > 4 ? words[4] : "") == null) {
                System.out.println("refused: service " + words[0] + " is not connected");
            }
        }
        core.stop();
    }

    public CoreStandIn start(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
        return this;
    }

    public void stop() throws InterruptedException {
        server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    /**
     * sends a MESSAGE to a connected service; returns its new track code, or null when the service
     * has not connected
     */
    public String send(String service, MiniAppMessageType type, String requestKey, String userKey, String qualifier) {
        StreamObserver<MiniAppResponse> stream = services.get(service);
        if (stream == null) {
            return null;
        }
        String trackCode = UUID.randomUUID().toString();
        MiniAppMessage message = MiniAppMessage.newBuilder().setTrackCode(trackCode).setRequestType(type)
                .setRequestKey(requestKey).setUserKey(userKey).setQualifier(qualifier).build();
        answer(stream, MiniAppResponse.newBuilder().setRequestType(RequestType.MESSAGE).setMessage(message).build());
        return trackCode;
    }

    //ends a connected service's stream normally, as a core does when it lets a service go
    public void close(String service) {
        StreamObserver<MiniAppResponse> stream = services.remove(service);
        synchronized (stream) {
            stream.onCompleted();
        }
    }

    private static void answer(StreamObserver<MiniAppResponse> stream, MiniAppResponse response) {
        synchronized (stream) {
            stream.onNext(response);
        }
    }

    @Override
    public StreamObserver<MiniAppRequest> streamConnect(final StreamObserver<MiniAppResponse> stream) {
        return new StreamObserver<MiniAppRequest>() {
            public void onNext(MiniAppRequest request) {
                switch (request.getRequestType()) {
                    case CONNECT:
                        services.put(request.getServiceName(), stream);
                        System.out.println("connected: " + request.getServiceName());
                        answer(stream, MiniAppResponse.newBuilder().setRequestType(RequestType.CONNECT).build());
                        break;
                    case HEALTH_CHECK:
                        System.out.println("health check: " + request.getServiceName());
                        answer(stream, MiniAppResponse.newBuilder().setRequestType(RequestType.HEALTH_CHECK).build());
                        break;
                    case MESSAGE:
                        MiniAppMessage message = request.getMessage();
                        System.out.println("reply: " + request.getServiceName() + " " + message.getTrackCode() + " "
                                + message.getType() + " " + message.getData());
                        replies.add(request);
                        break;
                }
            }

            public void onError(Throwable throwable) {
                services.values().remove(stream);
            }

            public void onCompleted() {
                services.values().remove(stream);
                stream.onCompleted();
            }
        };
    }
}
