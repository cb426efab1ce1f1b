// Stand-in for Forge's event bus: the addListener the hook calls and the post the launcher needs.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    <T> void addListener(Consumer<T> listener);

    void post(Object event);
}
