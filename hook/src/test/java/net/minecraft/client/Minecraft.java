package net.minecraft.client;

/** Test class under a name the agent watches; TamperMod defines it from an untrusted loader. */
public class Minecraft {
}
