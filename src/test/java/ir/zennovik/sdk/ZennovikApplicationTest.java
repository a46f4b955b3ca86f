/*
 * Checks the manipulator registry of ZennovikApplication: repeated run calls and a later
 * registration keep only the first manipulator of each name. It also checks that registerChannel
 * calls the channel's init at once.
 */
package ir.zennovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ir.zennovik.sdk.xmlmanipulators.IncludeManipulation;
import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;

public class ZennovikApplicationTest {

    /**
     * Lists registered manipulators under one name, so a size above one would mean duplicates.
     */
    private static List<ManipulatorInterface> named(String name) {
        return ZennovikApplication.getCodeManipulators().stream()
                .filter(manipulator -> manipulator.getName().equals(name)).collect(Collectors.toList());
    }

    @Test
    public void runRegistersEachDefaultManipulatorOnceAndTheFirstOfANameStays() {
        ZennovikApplication.run(getClass(), new String[0], new APSConfig());
        // Kept so that assertSame can later prove the second run and the extra IncludeManipulation
        // were dropped rather than swapped in.
        ManipulatorInterface first = named("includeManipulator").get(0);
        ZennovikApplication.run(getClass(), new String[0], new APSConfig());
        ZennovikApplication.registerCodeManipulator(new IncludeManipulation());

        assertEquals(1, named("includeManipulator").size());
        assertEquals(1, named("Global Mustache Manipulator").size());
        assertSame(first, named("includeManipulator").get(0));
    }

    @Test
    public void registerChannelInitsTheChannel() {
        AtomicBoolean initialized = new AtomicBoolean();
        // The lambda is the channel's init. The flag is read right after with no waiting, so init
        // must run before registerChannel returns.
        ZennovikApplication.registerChannel(() -> initialized.set(true));
        assertTrue(initialized.get());
    }
}
