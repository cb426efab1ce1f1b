/*
 * Runs end-to-end tests in child JVMs. Game.launch starts stubs.GameLauncher with the given mods,
 * adds the agent jar when agent arguments are given, and writes all output to a temporary log.
 * Each test waits in that log for a marker line. It then checks the agent's messages, that the
 * game is still running, or that it halted with exit code 9 after naming the alert. The tamper
 * system property chooses what TamperMod does once loading is complete.
 */
package com.valbelix.guard.hook;

import com.sun.tools.attach.VirtualMachine;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the game stand-in in a child JVM with the packaged agent jar, the hook and the test mod
 * TamperMod, as a user runs them.
 */
class GuardJobsTest {

    private static final String AGENT_JAR = System.getProperty("agentJar");
    // Nothing listens there: alerts are refused at once and the agent goes on to halt.
    private static final String REPORT_URL = "http://localhost:9/api/protection/alert";
    private static final String HOOK = FpmcGuardHookMod.class.getName();
    private static final String TAMPER = "tamper.TamperMod";

    @Test
    void hookTellsTheAgentThatLoadingIsComplete() throws Exception {
        String out;
        // The agent is configured by arguments and nothing is tampered with, so the game should
        // reach the hook's notification and stay alive.
        try (Game game = Game.launch("reportUrl=" + REPORT_URL + ";hmacSecret=s;sessionToken=t", "none", HOOK)) {
            out = game.await("GuardAgent notified");
            assertTrue(game.process.isAlive(), out);
        }
        for (String line : List.of("Initializing Minecraft Security Agent", "Reporter initialized with endpoint: " + REPORT_URL,
                "ClassFileTransformer and ClassLoaderWatchdog active.", "Registered listener for FMLLoadCompleteEvent.")) {
            assertTrue(out.contains(line), out);
        }
        // A limit of -1 gives one part more than there are matches, so two parts mean the banner
        // appeared exactly once.
        assertEquals(2, out.split("FORGE MOD LOADING COMPLETE!", -1).length, out);
    }

    @Test
    void hookWarnsWithoutTheAgentAndTheAgentAttachesToTheRunningGame() throws Exception {
        // A null agentArgs launches without -javaagent, so the hook cannot reach GuardAgent and
        // prints its warning.
        try (Game game = Game.launch(null, "none", HOOK)) {
            assertTrue(game.await("Game running").contains("Warning: Could not notify GuardAgent"));
            // The Attach API loads the agent into the running JVM by process id, and detach ends
            // only this connection.
            VirtualMachine vm = VirtualMachine.attach(Long.toString(game.process.pid()));
            vm.loadAgent(AGENT_JAR);
            vm.detach();
            // No agent arguments: the endpoint comes from FPMC_REPORT_URL.
            String out = game.await("ClassFileTransformer and ClassLoaderWatchdog active.");
            assertTrue(out.contains("Reporter initialized with endpoint: " + REPORT_URL), out);
        }
    }

    @Test
    void retransformationAfterLoadingHalts() throws Exception {
        assertHalts(Game.launch("", "retransform", HOOK, TAMPER), "[RUNTIME_CLASS_RETRANSFORM] Target: tamper/TamperMod");
    }

    @Test
    void watchedClassFromAnUntrustedLoaderAfterLoadingHalts() throws Exception {
        assertHalts(Game.launch("", "inject", HOOK, TAMPER), "[UNTRUSTED_CLASS_LOADER_INJECTION] Target: net/minecraft/client/Minecraft");
    }

    @Test
    void watchdogFindsCheatsInNestedPackagesAndUnderDoomsdayNames() throws Exception {
        // Both games are launched before either is awaited, so the two child JVMs run side by
        // side.
        Game nested = Game.launch("", "cheat", HOOK, TAMPER);
        Game doomsday = Game.launch("", "doomsday", HOOK, TAMPER);
        assertHalts(nested, "[CHEAT_SIGNATURE_DETECTED] Target: tamper.dms_cheat.Probe");
        assertHalts(doomsday, "Doomsday/DMS Obfuscated Loader: mod_d");
    }

    @Test
    void watchdogFindsAVanillaClassFromAnUntrustedLoader() throws Exception {
        assertHalts(Game.launch("", "foreign", HOOK, TAMPER), "[SUSPICIOUS_CLASSLOADER] Target: net.minecraft.Probe");
    }

    /**
     * try (game) closes the Game that was passed in, killing its process even when an assertion
     * fails.
     */
    private static void assertHalts(Game game, String alert) throws Exception {
        try (game) {
            String out = game.await(alert);
            // waitFor returns false if the process is still alive after 10 s, which fails the test
            // with the log attached.
            assertTrue(game.process.waitFor(10, TimeUnit.SECONDS), out);
            assertEquals(9, game.process.exitValue(), out);
            assertTrue(out.contains(alert), out);
        }
    }

    private record Game(Process process, Path log) implements AutoCloseable {

        static Game launch(String agentArgs, String tamper, String... mods) throws Exception {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            if (agentArgs != null) {
                command.add("-javaagent:" + AGENT_JAR + "=" + agentArgs);
            }
            // The class path is relative to the working directory and holds this module's main and
            // test classes plus the stubs module's classes.
            command.addAll(List.of("-Dtamper=" + tamper, "-cp",
                    String.join(File.pathSeparator, "target/classes", "target/test-classes", "../stubs/target/classes"),
                    "stubs.GameLauncher"));
            command.addAll(List.of(mods));
            Path log = Files.createTempFile("game", ".log");
            log.toFile().deleteOnExit();
            // stderr is merged into stdout and both go to one file, so await can reread the whole
            // output at any time without a reader thread.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
            // It is set for every launch, so an agent started without arguments still finds the
            // endpoint.
            builder.environment().put("FPMC_REPORT_URL", REPORT_URL);
            return new Game(builder.start(), log);
        }

        /** Waits, at most 60 s, until the output holds the text or the game has ended; returns the output. */
        String await(String text) throws Exception {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            String out = read();
            // The loop stops on the text, on process exit or at the deadline, so callers check
            // which one happened.
            while (!out.contains(text) && process.isAlive() && System.nanoTime() < deadline) {
                Thread.sleep(200);
                out = read();
            }
            // One more read after the loop picks up output written just before the process ended.
            return read();
        }

        private String read() throws Exception {
            return new String(Files.readAllBytes(log), UTF_8);
        }

        @Override
        public void close() {
            // The launcher sleeps forever, so it must be killed or it would outlive the test.
            process.destroyForcibly();
        }
    }
}
