/*
 * Watches class definitions and redefinitions as the JVM passes them through transform, never
 * changing bytes, since every path returns null. While the loading phase is open it only looks for
 * a trigger class name, whose arrival flips the volatile flag. After that, any redefinition, or a
 * first definition of a watched class by a loader outside the trusted prefixes, is reported
 * through GuardReport.sendAlertBlocking and the JVM is halted. The same flag is read by
 * ClassLoaderMonitor and can also be set externally through markLoadingPhaseComplete, so whichever
 * caller arrives first ends the phase.
 */
package com.valbelix.guard;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Core ClassFileTransformer implementation for active bytecode anti-tamper security.
 * Performs real-time ClassFile redefinition attempt checks and locks down core client classes.
 */
public class GuardTransformer implements ClassFileTransformer {

    /**
     * Volatile so that transform threads and the ClassLoaderMonitor thread see the change without
     * locking; it only ever goes from false to true.
     */
    private volatile boolean loadingPhaseComplete = false;

    // Critical classes that must only be loaded by trusted class loaders
    private static final Set<String> WATCHED_CLASSES;
    static {
        // Names use the slash-separated internal form that transform compares against, with $ for
        // nested classes; the set is wrapped as unmodifiable once filled.
        Set<String> set = new HashSet<>();
        set.add("net/minecraft/client/player/LocalPlayer");
        set.add("net/minecraft/client/multiplayer/MultiPlayerGameMode");
        set.add("net/minecraft/client/Minecraft");
        set.add("net/minecraft/client/renderer/GameRenderer");
        set.add("net/minecraft/client/renderer/LevelRenderer");
        set.add("net/minecraft/client/renderer/entity/EntityRenderDispatcher");
        set.add("net/minecraft/client/renderer/ItemInHandRenderer");
        set.add("net/minecraft/client/gui/screens/inventory/AbstractContainerScreen");
        set.add("net/minecraft/world/entity/player/Player");
        set.add("net/minecraft/world/entity/Entity");
        set.add("net/minecraft/world/entity/LivingEntity");
        set.add("net/minecraft/network/Connection");
        set.add("net/minecraft/network/protocol/game/ServerboundMovePlayerPacket");
        set.add("net/minecraft/network/protocol/game/ServerboundMovePlayerPacket$Pos");
        set.add("net/minecraft/network/protocol/game/ServerboundMovePlayerPacket$PosRot");
        set.add("net/minecraft/network/protocol/game/ServerboundMovePlayerPacket$Rot");
        set.add("net/minecraft/network/protocol/game/ServerboundInteractPacket");
        set.add("net/minecraft/network/protocol/game/ServerboundUseItemOnPacket");
        set.add("net/minecraft/network/protocol/game/ServerboundPlayerActionPacket");
        set.add("net/minecraft/network/protocol/game/ServerboundSwingPacket");
        set.add("net/minecraftforge/client/event/RenderLevelStageEvent");
        set.add("net/minecraftforge/client/event/ViewportEvent");
        set.add("net/minecraftforge/event/TickEvent$ClientTickEvent");
        WATCHED_CLASSES = Collections.unmodifiableSet(set);
    }

    // Classes whose loading indicates the game loading phase has ended
    private static final Set<String> GAME_STARTUP_COMPLETION_TRIGGERS;
    static {
        // Loading any one of these names, by any loader, ends the loading phase.
        Set<String> set = new HashSet<>();
        set.add("net/minecraft/client/gui/screens/TitleScreen");
        set.add("net/minecraft/client/multiplayer/ClientPacketListener");
        set.add("net/minecraft/client/gui/screens/ReceivingLevelScreen");
        set.add("net/minecraftforge/client/gui/TitleScreenModUpdateIndicator");
        set.add("net/minecraftforge/fml/event/lifecycle/FMLLoadCompleteEvent");
        GAME_STARTUP_COMPLETION_TRIGGERS = Collections.unmodifiableSet(set);
    }

    /**
     * Being synchronized, together with this check, makes the banner print once even if a trigger
     * class and an external notifyLoadComplete call race.
     */
    public synchronized void markLoadingPhaseComplete() {
        if (!loadingPhaseComplete) {
            this.loadingPhaseComplete = true;
            System.out.println("=================================================");
            System.out.println(" [FPMC-Guard] \u0440\u045f\u203a\u040e\u043f\u0451\u040f FORGE MOD LOADING COMPLETE!");
            System.out.println(" [FPMC-Guard] Anti-Tamper Bytecode Locks ENGAGED.");
            System.out.println("=================================================");
        }
    }

    public boolean isLoadingPhaseComplete() {
        return loadingPhaseComplete;
    }

    @Override
    public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {

        // A null name is ignored; returning null leaves the class bytes unchanged.
        if (className == null) {
            return null;
        }

        // JVM internal names already use slashes, so this normally changes nothing; it lets a
        // dotted name still match the slash-form sets.
        String transformedClassName = className.replace('.', '/');

        // --- 1. Check if mod loading phase is complete triggers
        if (!loadingPhaseComplete && GAME_STARTUP_COMPLETION_TRIGGERS.contains(transformedClassName)) {
            // This runs before the redefinition check, so redefining a trigger class while the
            // phase is open first closes the phase and then counts as a violation below.
            markLoadingPhaseComplete();
        }

        // --- 2. Check for Class Redefinition Attempts
        if (classBeingRedefined != null) {
            String loaderName = (loader != null) ? loader.getClass().getName() : "bootstrap";
            // If a class is being redefined, it's an anti-tamper violation post-load
            if (loadingPhaseComplete) {
                // After the phase, any redefinition, whatever its class or loader, is a violation;
                // before the phase, redefinitions pass without a report.
                GuardReport.sendAlertBlocking("RUNTIME_CLASS_RETRANSFORM", transformedClassName, loaderName,
                        "Post-launch class retransformation attempt detected on: " + classBeingRedefined.getName());

                // Terminate immediately!
                System.err.println("[FPMC-Guard] \u0440\u045f\u0459\u0401 RUNTIME CLASS RETRANSFORM DETECTED: Terminating JVM process...");
                // halt stops the JVM without shutdown hooks, so the return below is never reached
                // in practice.
                Runtime.getRuntime().halt(0xC0000409);
                return null;
            }
        }

        // --- 3. Monitor watched core classes for illegal or untrusted class loading
        if (loadingPhaseComplete && WATCHED_CLASSES.contains(transformedClassName)) {
            // Only first definitions reach here after the phase, because a redefinition has
            // already halted above.
            String loaderName = (loader != null) ? loader.getClass().getName() : "bootstrap";

            // Only trusted class loaders (launcher, bootstrap, platform, mixin or this project's own loaders)
            // should be used for core engine classes.
            if (!isTrustedLoader(loaderName)) {
                // For example, a watched class defined by a loader of class com.example.Foo fails
                // every prefix and takes this path, while one defined by
                // jdk.internal.loader.ClassLoaders$AppClassLoader passes.
                GuardReport.sendAlertBlocking("UNTRUSTED_CLASS_LOADER_INJECTION", transformedClassName, loaderName,
                        "Critical game class loaded by untrusted classloader post-initialization: " + loaderName);

                // Terminate immediately!
                System.err.println("[FPMC-Guard] \u0440\u045f\u0459\u0401 UNTRUSTED CLASSLOADER INJECTION: Terminating JVM process...");
                Runtime.getRuntime().halt(0xC0000409);
                return null;
            }
        }

        // No path ever transforms a class; null tells the JVM to keep the original bytes.
        return null;
    }

    /**
     * Prefix match on the loader's class name; null and "bootstrap" are trusted. This duplicates
     * ClassLoaderMonitor.TRUSTED_LOADER_PREFIXES, so both must change together.
     */
    private boolean isTrustedLoader(String loaderName) {
        if (loaderName == null || loaderName.equals("bootstrap")) {
            return true;
        }
        return loaderName.startsWith("cpw.mods.") ||
               loaderName.startsWith("jdk.internal.loader.") ||
               loaderName.startsWith("net.minecraftforge.") ||
               loaderName.startsWith("org.spongepowered.") ||
               loaderName.startsWith("com.valbelix.") ||
               loaderName.startsWith("java.lang.");
    }
}
