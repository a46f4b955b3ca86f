/*
 * Drives a round trip over a local gRPC server: starts CoreStandIn on a free loopback port and
 * runs the demo service through CoreHelper on a daemon thread. It checks a normal answer and that
 * a handler exception gives no reply while later messages are still answered. It also checks that
 * the service connects again after the core completes its stream and after a restarted core comes
 * up on the same port.
 */
package ir.zennovik.sdk.wfp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.zennovik.connector.intr.MiniAppMessage;
import ir.zennovik.connector.intr.MiniAppMessageType;
import ir.zennovik.example.DemoMiniApp;
import ir.zennovik.sdk.APSConfig;
import ir.zennovik.sdk.ZennovikApplication;
import ir.zennovik.sdk.wfp.model.InteractionRequest;
import ir.zennovik.sdk.xmlmanipulators.QualifierManipulator;
import ir.zennovik.stub.CoreStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CoreHelperTest {

    /**
     * With android_version 28, the night dir qualified by v29 does not match (per
     * ManipulatorsTest), so the main title resolves to Demo by night.
     */
    private static final String NIGHT_DEVICE = "{\"size\":\"normal\",\"ratio\":\"long\",\"density\":\"mdpi\","
            + "\"night_mode\":\"night\",\"android_version\":28,\"zennovik_version\":1}";

    //waits until the service has connected to the core, then sends it a LAYOUT message
    private static String send(CoreStandIn core, String layout, String userKey, String qualifier) throws InterruptedException {
        String trackCode;
        // send returns null until the service has registered under demo, so this polls every 100
        // ms through the first connect and each reconnect.
        while ((trackCode = core.send("demo", MiniAppMessageType.LAYOUT, layout, userKey, qualifier)) == null) {
            Thread.sleep(100);
        }
        return trackCode;
    }

    private static MiniAppMessage reply(CoreStandIn core) throws InterruptedException {
        // poll gives null after 10 seconds without a reply, which then fails the test with a
        // NullPointerException.
        return core.replies.poll(10, TimeUnit.SECONDS).getMessage();
    }

    @Test(timeout = 60000)
    public void aServiceAnswersTheCoreAndReRegistersAfterACloseOrARestart() throws Exception {
        int port;
        // Binds port 0 only to learn a free port, and closes the socket before the core binds that
        // port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        CoreStandIn core = new CoreStandIn().start(port);
        // Registers the default manipulators plus the qualifier one, so render resolves qualifier
        // values as it does in DemoMiniApp, but without its app_name global.
        ZennovikApplication.run(DemoMiniApp.class, new String[0], new APSConfig());
        ZennovikApplication.registerCodeManipulator(new QualifierManipulator());
        BlockingQueue<InteractionRequest> received = new LinkedBlockingQueue<>();
        CoreHelper coreHelper = new CoreHelper("127.0.0.1", port, "token");
        // The handler records each request before rendering it, so the test can inspect exactly
        // what the service received.
        Thread service = new Thread(() -> coreHelper.connectService("demo", request -> {
            received.add(request);
            return DemoMiniApp.render(request);
        }));
        // Daemon, so that the service thread does not keep the JVM alive after the test.
        service.setDaemon(true);
        service.start();

        String trackCode = send(core, "main", "user-1", NIGHT_DEVICE);
        MiniAppMessage message = reply(core);
        InteractionRequest request = received.take();
        assertEquals("main", request.getRequestKey());
        assertEquals("user-1", request.getUserKey());
        assertEquals("night", request.getQualifier().get("night_mode").getAsString());
        assertEquals(trackCode, message.getTrackCode());
        assertEquals(MiniAppMessageType.LAYOUT, message.getType());
        assertTrue(message.getData().contains("title=\"Demo by night\""));

        // the handler throws for a layout that does not exist: no reply, and the next is answered
        send(core, "missing", "user-2", "");
        // A reply to the missing layout would arrive first and fail this track-code check.
        trackCode = send(core, "main", "user-2", "");
        assertEquals(trackCode, reply(core).getTrackCode());

        // the core ends the stream normally: the service registers again
        core.close("demo");
        trackCode = send(core, "main", "user-3", "");
        assertEquals(trackCode, reply(core).getTrackCode());

        core.stop();
        // A fresh core starts with no registered services, so send keeps returning null until the
        // service reconnects to the new server.
        core = new CoreStandIn().start(port);
        trackCode = send(core, "main", "user-4", "");
        assertEquals(trackCode, reply(core).getTrackCode());
        core.stop();
    }
}
