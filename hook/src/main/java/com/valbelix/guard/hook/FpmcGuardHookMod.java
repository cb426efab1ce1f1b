package com.valbelix.guard.hook;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Lightweight loader hook for FPMC-Guard.
 *
 * It registers a listener for FMLLoadCompleteEvent and, when that event fires,
 * tells the GuardAgent that Forge mod loading is complete.
 */
@Mod("fpmcguard")
public class FpmcGuardHookMod {

    /**
     * Any failure to register is caught and only logged, so the mod still loads, but GuardAgent
     * will then never be notified.
     */
    public FpmcGuardHookMod() {
        try {
            FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onLoadComplete);
            System.out.println("[FPMC-Guard-Hook] Registered listener for FMLLoadCompleteEvent.");
        } catch (Throwable e) {
            System.err.println("[FPMC-Guard-Hook] Failed to register Forge lifecycle listener: " + e.getMessage());
        }
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        try {
            // Look up the GuardAgent class by name and call its static notifyLoadComplete method.
            Class<?> guardAgentClass = Class.forName("com.valbelix.guard.GuardAgent");
            // Looked up by name, so this hook needs no compile-time link to GuardAgent. A missing
            // class or method ends in the warning below.
            java.lang.reflect.Method notifyMethod = guardAgentClass.getMethod("notifyLoadComplete");
            // The null receiver works only because notifyLoadComplete is static and takes no
            // arguments.
            notifyMethod.invoke(null);
            System.out.println("[FPMC-Guard-Hook] \u0440\u045f\u203a\u040e\u043f\u0451\u040f GuardAgent notified: Forge mod loading is COMPLETE. Anti-tamper locks ENGAGED.");
        } catch (Throwable e) {
            System.err.println("[FPMC-Guard-Hook] Warning: Could not notify GuardAgent: " + e.getMessage());
        }
    }
}
