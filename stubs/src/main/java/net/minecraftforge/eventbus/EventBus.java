// Stand-in for Forge's event bus implementation.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners run in the order they were registered (within one class, sorted by method name so the
 * order does not depend on the JVM). A cancelled event still reaches every later listener; a
 * listener that throws stops the post and the exception reaches the poster.
 */
public class EventBus implements IEventBus {
    private record Listener(Object target, Method method, Class<?> eventType) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A class's own methods of any access; an object's also those of its superclasses, unless overridden.
        for (Class<?> c = type; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isSynthetic() || m.isBridge()) continue;
                String signature = m.getName() + Arrays.toString(m.getParameterTypes());
                if (!seen.add(signature)) continue;
                if (m.isAnnotationPresent(SubscribeEvent.class)) methods.add(m);
            }
        }
        methods.sort(Comparator.comparing(Method::getName).thenComparing(Method::toGenericString));
        List<Listener> found = new ArrayList<>();
        for (Method m : methods) {
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isClass && !isStatic) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but is not static;"
                    + " register an instance of " + type.getName() + " for it");
            }
            if (!isClass && isStatic) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent and is static;"
                    + " register the class " + type.getName() + " for it");
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m
                    + " has @SubscribeEvent but does not take exactly one Event parameter");
            }
            m.setAccessible(true);
            found.add(new Listener(isStatic ? null : target, m, params[0]));
        }
        listeners.addAll(found);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.eventType.isInstance(event)) continue;
            try {
                l.method.invoke(l.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call listener " + l.method, e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }
}
