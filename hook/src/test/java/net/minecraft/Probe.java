package net.minecraft;

/** Test class under a vanilla package that the agent does not watch by name. */
public class Probe {
}
