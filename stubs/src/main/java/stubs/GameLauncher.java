// Stand-in for the game and Forge's mod loader: it does Forge's part for the mods and no more.
package stubs;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Usage: GameLauncher &lt;@Mod class&gt;... Constructs each mod class in the order given, posts one
 * FMLLoadCompleteEvent on the mod event bus, then keeps running like a game until stopped.
 */
public class GameLauncher {

    public static void main(String[] args) throws Exception {
        for (String className : args) {
            Class<?> modClass = Class.forName(className);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) {
                throw new IllegalArgumentException(className + " is not annotated with @Mod");
            }
            System.out.println("[Forge stand-in] Constructing mod " + mod.value() + " (" + className + ")");
            modClass.getDeclaredConstructor().newInstance();
        }
        System.out.println("[Forge stand-in] Posting FMLLoadCompleteEvent");
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLLoadCompleteEvent());
        System.out.println("[Forge stand-in] Game running; stop it with Ctrl+C");
        Thread.sleep(Long.MAX_VALUE);
    }
}
