/*
 * Keeps process-wide static state: application class, config, debug flag and the list of XML code
 * manipulators. run registers the include and global mustache manipulators, then stores class and
 * config; since registration skips names already listed, a second run adds no duplicates.
 */
package ir.zennovik.sdk;

import ir.zennovik.sdk.xmlmanipulators.GlobalMustacheManipulator;
import ir.zennovik.sdk.xmlmanipulators.IncludeManipulation;
import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;

import java.util.ArrayList;
import java.util.List;

public class ZennovikApplication {

    protected static APSConfig config;
    protected static Class appClass;
    protected static boolean debug = false;
    protected static List<ManipulatorInterface> codeManipulators = new ArrayList<>();


    public static void run(Class appClass, String[] args, APSConfig config) {
        registerCodeManipulator(new IncludeManipulation());
        registerCodeManipulator(new GlobalMustacheManipulator());
        ZennovikApplication.appClass = appClass;
        ZennovikApplication.config = config;
    }

    public static void registerChannel(APSChannel channel) {
        channel.init();
    }

    public static void setDebug(boolean debug) {
        ZennovikApplication.debug = debug;
    }

    /**
     * Matched by getName: the first manipulator under a name stays, later ones are ignored.
     */
    public static void registerCodeManipulator(ManipulatorInterface manipulator) {
        for (ManipulatorInterface registered : codeManipulators) {
            if (registered.getName().equals(manipulator.getName())) {
                return;
            }
        }
        codeManipulators.add(manipulator);
    }

    /**
     * Returns the held list itself, so changes made by a caller affect all later reads.
     */
    public static List<ManipulatorInterface> getCodeManipulators() {
        return codeManipulators;
    }

}
