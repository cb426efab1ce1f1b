/*
 * Tests GuardTransformer's loading phase by calling transform directly with internal class names
 * and empty bytes. Before the trigger class arrives, classes pass through from any loader. Once
 * the load-complete class name arrives, the phase flag turns true and the banner prints only once.
 */
package com.valbelix.guard;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuardTransformerTest {

    @Test
    void triggerClassEngagesTheLocksOnceAndNothingIsStoppedBefore() throws Exception {
        GuardTransformer transformer = new GuardTransformer();
        // A URLClassLoader with no URLs serves as a loader outside the trusted ones, and empty
        // bytes suffice because no class is expected to be changed here.
        ClassLoader untrusted = new URLClassLoader(new URL[0]);
        byte[] bytes = new byte[0];

        // Before loading is complete a redefinition or a watched class from any loader passes.
        assertNull(transformer.transform(untrusted, "net/minecraft/client/Minecraft", null, null, bytes));
        // A non-null classBeingRedefined marks a retransformation, and a null result from
        // transform leaves the class bytes as they are.
        assertNull(transformer.transform(untrusted, "net/minecraft/client/Minecraft", String.class, null, bytes));
        assertFalse(transformer.isLoadingPhaseComplete());

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a capturing stream so the banner can be counted, and the
        // finally block restores it even if transform throws.
        System.setOut(new PrintStream(captured, true));
        try {
            transformer.transform(null, "net/minecraftforge/fml/event/lifecycle/FMLLoadCompleteEvent", null, null, bytes);
            // A further class after completion checks that the banner is not printed a second
            // time.
            transformer.transform(null, "net/minecraft/client/gui/screens/TitleScreen", null, null, bytes);
        } finally {
            System.setOut(out);
        }
        assertTrue(transformer.isLoadingPhaseComplete());
        // With limit -1 trailing empty parts are kept, so the part count minus one is the number
        // of banners: one banner gives two parts.
        assertEquals(1, captured.toString().split("FORGE MOD LOADING COMPLETE!", -1).length - 1);
    }
}
