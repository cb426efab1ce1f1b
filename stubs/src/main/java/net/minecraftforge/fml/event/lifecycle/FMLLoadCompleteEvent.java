// Stand-in for Forge's FMLLoadCompleteEvent: posted once, when every mod has been loaded.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent {
}
