// Stand-in for Forge's IEventBus: listeners found by @SubscribeEvent, and posting.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /**
     * A {@link Class} registers its static {@link SubscribeEvent} methods, any other object its
     * instance ones (also those its superclasses declare); any access level. Each takes one parameter, an {@link Event} type, and receives
     * every posted event that is an instance of it.
     */
    void register(Object target);

    /** Hands the event to every matching listener in registration order; returns whether it ended cancelled. */
    boolean post(Event event);
}
