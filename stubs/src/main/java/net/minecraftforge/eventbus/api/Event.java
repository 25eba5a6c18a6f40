// Stand-in for Forge's Event: the base of everything posted on a bus, with cancellation.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** True when this event's class, or a class it extends, carries {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Throws on an event that is not cancelable. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                "setCanceled called on " + getClass().getName() + ", which is not @Cancelable");
        }
        canceled = cancel;
    }
}
