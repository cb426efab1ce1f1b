/*
 * Periodically walks every class the JVM reports as loaded and halts the process when a class name
 * matches a listed package signature or, once the transformer reports its loading phase complete,
 * when a class under net.minecraft. or com.mojang. comes from a non-bootstrap loader whose class
 * name lacks a trusted prefix. start spawns a minimum-priority daemon thread that runs run, which
 * waits 15 seconds and then scans every 15 seconds until stop clears the flag or the thread is
 * interrupted. Each detection is sent through GuardReport.sendAlertBlocking before the halt, so
 * the report can finish first.
 */
package com.valbelix.guard;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime watchdog for ClassLoader monitoring.
 * Runs as a daemon thread (priority 1).
 * Scans all currently loaded classes every 15 seconds to catch:
 * 1. Known cheat signatures in package names.
 * 2. Suspicious ClassLoader injections (vanilla classes from non-standard loaders).
 */
public class ClassLoaderMonitor implements Runnable {
    private final Instrumentation instrumentation;
    /**
     * Shared with the agent's registered transformer; only its loading-phase flag is read here, to
     * gate the loader check.
     */
    private final GuardTransformer transformer;
    /**
     * Volatile so that a stop call from another thread is seen by the loop in run; it is checked
     * once per cycle, so a scan or sleep already in progress still finishes first.
     */
    private volatile boolean running = true;

    // Trusted standard classloaders
    private static final List<String> TRUSTED_LOADER_PREFIXES = Arrays.asList(
            "cpw.mods.",
            "jdk.internal.loader.",
            "net.minecraftforge.",
            "org.spongepowered.",
            "com.valbelix.",
            "java.lang."
    );

    // Target signatures for real-time detection
    private static final List<String> KNOWN_CHEAT_SIGNATURES = Arrays.asList(
            "meteorclient.",
            "net.wurstclient.",
            "net.ccbluex.liquidbounce.",
            "me.earth.phobos.",
            "com.lukflug.panelstudio.",
            "bleachhack.",
            "rusherhack.",
            "futureclient.",
            "aristois.",
            "impactclient.",
            "doomsday.",
            "dms_cheat.",
            "fun.celestial.",
            "ru.celestial.",
            "celestial.main.",
            "org.celestial.",
            "fun.expensive.",
            "ru.expensive.",
            "expensive.client.",
            "pub.vape.",
            "vape.loader.",
            "fun.akrien.",
            "ru.akrien.",
            "catlavan.",
            "ru.nurik.",
            "nurik.client.",
            "delta_cheat.",
            "solar_cheat.",
            "net.java.f.",
            "net.java.m.",
            "net.java.l.",
            "net.java.y.",
            "net.java.h."
    );

    public ClassLoaderMonitor(Instrumentation instrumentation, GuardTransformer transformer) {
        this.instrumentation = instrumentation;
        this.transformer = transformer;
    }

    public void start() {
        Thread monitorThread = new Thread(this, "FPMC-ClassLoader-Watchdog");
        // Daemon status means this thread never keeps the JVM alive on its own.
        monitorThread.setDaemon(true);
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void run() {
        // Initial 15 second delay before the first scan
        try {
            // An interrupt during this first wait is swallowed and scanning still begins; only an
            // interrupt during the loop's sleep ends the thread.
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            // ignore
        }

        while (running) {
            try {
                scanLoadedClasses();
                // Scan every 15 seconds
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                // Interruption is the only exception that leaves the loop; any other Throwable
                // from a scan is caught, so one bad class cannot stop later scans.
                break;
            } catch (Throwable t) {
                // Swallow all errors and keep scanning
            }
        }
    }

    private void scanLoadedClasses() {
        // The returned array reflects the classes loaded at the moment of the call, so classes
        // loaded later are seen only on the next cycle.
        Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();
        if (loadedClasses == null) {
            return;
        }

        for (Class<?> clazz : loadedClasses) {
            if (clazz == null) {
                continue;
            }

            String className = clazz.getName();

            // Skip lambdas, generated classes and hidden classes quickly
            if (className.contains("$$Lambda") || className.contains("$$") || className.contains("/0x")) {
                // The "$$" test also covers "$$Lambda", and hidden classes carry "/0x" in their
                // names; for example, Foo$$Lambda/0x01 is skipped by both, so such names are never
                // matched against signatures.
                continue;
            }

            ClassLoader loader = clazz.getClassLoader();
            // Bootstrap classes report a null loader, which is mapped to "bootstrap" for the alert
            // text.
            String loaderName = (loader != null) ? loader.getClass().getName() : "bootstrap";

            // 1. Check for Known Cheat Signatures (also as nested packages)
            String lowerClassName = className.toLowerCase();
            boolean isCheatPresent = false;
            String detectedCheatSignature = null;

            // Check Doomsday specific loaders (mod_d, net.java.f/m/l/y)
            if (className.equals("mod_d") || className.equals("net.java.f") || className.equals("net.java.m") || className.equals("net.java.l") || className.equals("net.java.y")) {
                isCheatPresent = true;
                detectedCheatSignature = "Doomsday/DMS Obfuscated Loader: " + className;
            } else {
                // Check standard signatures and sub-packages
                for (String signature : KNOWN_CHEAT_SIGNATURES) {
                    // Signatures are lower case and are compared with the lower-cased name, so
                    // case is ignored; the dotted contains test also catches a signature nested
                    // under another package, e.g. "a.b.aristois.c" contains ".aristois.".
                    if (lowerClassName.startsWith(signature) || lowerClassName.contains("." + signature)) {
                        isCheatPresent = true;
                        detectedCheatSignature = signature;
                        // The first matching signature in list order wins and is the one reported.
                        break;
                    }
                }
            }

            if (isCheatPresent) {
                // This call blocks until the alert is sent or fails within its request timeout, so
                // the report is attempted before the halt below.
                GuardReport.sendAlertBlocking("CHEAT_SIGNATURE_DETECTED", className, loaderName, "Known cheat signature detected in loaded class: " + detectedCheatSignature);
                // Terminate immediately!
                System.err.println("[FPMC-Guard] \u0440\u045f\u0459\u0401 CRITICAL CHEAT DETECTED: Terminating JVM process...");
                // halt ends the JVM at once without running shutdown hooks, so the return after it
                // is never reached in practice.
                Runtime.getRuntime().halt(0xC0000409);
                return;
            }

            // 2. Check for suspicious or malicious class loaders (Only after loading phase completes)
            if (transformer.isLoadingPhaseComplete()) {
                // If a critical vanilla class is loaded from an untrusted classloader
                if (className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")) {
                    // The null-loader test exempts bootstrap classes; otherwise the loader's class
                    // name must start with a listed prefix, e.g. a loader class named cpw.mods.x.Y
                    // passes while com.example.Y does not.
                    if (loader != null && !isTrustedLoader(loaderName)) {
                        GuardReport.sendAlertBlocking("SUSPICIOUS_CLASSLOADER", className, loaderName, "Critical vanilla class loaded by non-standard ClassLoader: " + loaderName);
                        // Terminate immediately!
                        System.err.println("[FPMC-Guard] \u0440\u045f\u0459\u0401 SUSPICIOUS CLASSLOADER INJECTION: Terminating JVM process...");
                        Runtime.getRuntime().halt(0xC0000409);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Matches on the loader's class name, not the loader instance; null and "bootstrap" count as
     * trusted. GuardTransformer.isTrustedLoader repeats the same prefixes, so both lists must
     * change together.
     */
    private boolean isTrustedLoader(String loaderName) {
        if (loaderName == null || loaderName.equals("bootstrap")) {
            return true;
        }
        for (String prefix : TRUSTED_LOADER_PREFIXES) {
            if (loaderName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
