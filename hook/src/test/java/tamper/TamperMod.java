package tamper;

import com.valbelix.guard.GuardAgent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.io.InputStream;

/**
 * Test mod that, once mod loading is complete, tampers with the game in the way the system
 * property "tamper" names. It lives outside the packages the agent trusts.
 */
@Mod("tamper")
public class TamperMod {

    /**
     * A static field keeps the defined class and its loader reachable after the listener returns.
     */
    private static Object kept;

    public TamperMod() {
        // afterLoad runs only when the launcher posts FMLLoadCompleteEvent, after every mod has
        // been constructed.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::afterLoad);
    }

    private void afterLoad(FMLLoadCompleteEvent event) {
        try {
            // An unset property makes the switch throw NullPointerException, which is wrapped like
            // the other failures.
            switch (System.getProperty("tamper")) {
                case "retransform" -> GuardAgent.getInstrumentationInstance().retransformClasses(TamperMod.class);
                case "inject" -> kept = new Loader().define("net.minecraft.client.Minecraft");
                case "foreign" -> kept = new Loader().define("net.minecraft.Probe");
                case "cheat" -> kept = Class.forName("tamper.dms_cheat.Probe");
                case "doomsday" -> kept = Class.forName("mod_d");
                default -> throw new IllegalArgumentException(System.getProperty("tamper"));
            }
        } catch (Exception e) {
            // Rethrown unchecked, so a failure escapes the event post and ends the launcher's
            // main.
            throw new RuntimeException(e);
        }
    }

    /** An untrusted loader that defines a class from the class path's bytes of it. */
    private static class Loader extends ClassLoader {
        Class<?> define(String name) throws Exception {
            // The bytes come from the system class path but are defined in this loader. A missing
            // resource gives null, and readAllBytes then throws.
            try (InputStream in = getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            }
        }
    }
}
