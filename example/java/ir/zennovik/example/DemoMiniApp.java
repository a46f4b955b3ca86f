/*
 * Starts a mini-app that registers its layout manipulators and then connects the service demo to
 * the core through CoreHelper, with render as the handler. For each request, render loads the
 * layout that the request key names and passes it through every registered manipulator in turn. It
 * returns the result as a LAYOUT response.
 */
package ir.zennovik.example;

import ir.zennovik.sdk.APSConfig;
import ir.zennovik.sdk.FileUtils;
import ir.zennovik.sdk.ZennovikApplication;
import ir.zennovik.sdk.wfp.connection.CoreHelper;
import ir.zennovik.sdk.wfp.model.InteractionRequest;
import ir.zennovik.sdk.wfp.model.InteractionResponse;
import ir.zennovik.sdk.wfp.model.InteractionResponseType;
import ir.zennovik.sdk.xmlmanipulators.GlobalMustacheManipulator;
import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;
import ir.zennovik.sdk.xmlmanipulators.QualifierManipulator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * An example mini-app: connects the service "demo" to the core and answers each request with the
 * layout that its request key names, rendered for the request's qualifier.
 * args: core host, core port, token
 */
public class DemoMiniApp {

    public static void main(final String[] args) {
        GlobalMustacheManipulator globals = new GlobalMustacheManipulator();
        globals.addKeyValue("app_name", "Demo");
        // This is registered before run because only the first manipulator under a name is kept
        // (see ZennovikApplicationTest), and run adds its own Global Mustache Manipulator.
        ZennovikApplication.registerCodeManipulator(globals);
        ZennovikApplication.run(DemoMiniApp.class, args, new APSConfig());
        ZennovikApplication.registerCodeManipulator(new QualifierManipulator());

        ZennovikApplication.registerChannel(() ->
                new CoreHelper(args[0], Integer.parseInt(args[1]), args[2]).connectService("demo", DemoMiniApp::render));
    }

    public static InteractionResponse render(InteractionRequest request) throws Exception {
        // Request key main reads layouts/main.xml from the class path. A missing file throws, and
        // CoreHelperTest shows that no reply is then sent.
        Document layout = Jsoup.parse(FileUtils.readFile("layouts/" + request.getRequestKey() + ".xml"), Parser.xmlParser());
        List<ManipulatorInterface> manipulators = new ArrayList<>(ZennovikApplication.getCodeManipulators());
        // Sorts a copy by ascending getOrder. The sort is stable, so manipulators with equal
        // orders keep their registration order.
        manipulators.sort(Comparator.comparingInt(ManipulatorInterface::getOrder));
        for (ManipulatorInterface manipulator : manipulators) {
            layout = manipulator.manipulate(layout, request.getQualifier());
        }
        return new InteractionResponse(InteractionResponseType.LAYOUT, layout.toString());
    }
}
