package com.valbelix.guard;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

/**
 * Java Agent entry point for the FPMC Security Guard.
 */
public class GuardAgent {

    private static volatile GuardTransformer transformerInstance;
    private static volatile Instrumentation instrumentationInstance;
    private static volatile ClassLoaderMonitor classLoaderMonitor;

    /**
     * Premain hook: Invoked by the JVM when the agent is loaded at JVM startup.
     * @param agentArgs Startup parameters/configuration encoded in a string.
     * @param inst Instrumentation interface to register/manipulate JVM class parsing.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // Stored before anything else so getInstrumentationInstance() is set even if a later step
        // throws.
        instrumentationInstance = inst;
        System.out.println("=================================================");
        System.out.println(" [FPMC-Guard] Initializing Minecraft Security Agent");
        System.out.println(" [FPMC-Guard] Target: Forge 1.20.1 / Java 17+");
        System.out.println("=================================================");

        // 1. Parse parameters
        Map<String, String> config = parseConfig(agentArgs);

        // 2. Init Reporter
        GuardReport.init(
                config.getOrDefault("reportUrl", System.getenv("FPMC_REPORT_URL")),
                config.getOrDefault("hmacSecret", System.getenv("FPMC_HMAC_SECRET")),
                config.getOrDefault("sessionToken", System.getenv("FPMC_SESSION_TOKEN"))
        );

        // 3. Register Transformer
        transformerInstance = new GuardTransformer();
        // The second argument is canRetransform = true, so this transformer also sees
        // retransformation. That is what lets GuardTransformer see classBeingRedefined.
        inst.addTransformer(transformerInstance, true);

        // 4. Start Runtime Classloader Watchdog Thread
        classLoaderMonitor = new ClassLoaderMonitor(inst, transformerInstance);
        // The monitor shares the transformer so both use the same loading-phase flag.
        classLoaderMonitor.start();

        System.out.println("[FPMC-Guard] ClassFileTransformer and ClassLoaderWatchdog active.");
    }

    /**
     * Agentmain hook: Loaded dynamically while running.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        // A dynamic attach runs the full premain sequence. Attaching twice registers a second
        // transformer and starts a second monitor thread.
        premain(agentArgs, inst);
    }

    /**
     * Marks the mod loading phase as complete, engaging the anti-tamper checks.
     */
    public static void notifyLoadComplete() {
        if (transformerInstance != null) {
            // This only flips the flag; calling it repeatedly is harmless because
            // markLoadingPhaseComplete() ignores repeats.
            transformerInstance.markLoadingPhaseComplete();
        } else {
            System.err.println("[FPMC-Guard] Warning: notifyLoadComplete() invoked but transformerInstance is null!");
        }
    }

    public static GuardTransformer getTransformerInstance() {
        return transformerInstance;
    }

    public static Instrumentation getInstrumentationInstance() {
        return instrumentationInstance;
    }

    /**
     * Decodes simple key=value arguments e.g. "reportUrl=https://...;hmacSecret=...;sessionToken=..."
     */
    private static Map<String, String> parseConfig(String args) {
        Map<String, String> res = new HashMap<>();
        if (args == null || args.isBlank()) {
            return res;
        }

        if (!args.contains("=")) {
            // Fallback: Directly extract reportUrl if only a base URL is given
            res.put("reportUrl", args.trim());
            return res;
        }

        // Split pairs separated by semicolon
        String[] pairs = args.split(";");
        for (String pair : pairs) {
            // The limit of 2 keeps any '=' inside the value, e.g. "k=a=b" gives k -> "a=b". Pairs
            // with no '=' are dropped, and a later duplicate key overwrites an earlier one.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                res.put(kv[0].trim(), kv[1].trim());
            }
        }

        return res;
    }
}
