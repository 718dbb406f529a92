// Stand-in for the Paper server API (not served here): the lifecycle event types, and the manager that keeps
// a plug-in's handlers until the server fires their event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class LifecycleEvents {

    public static final Type<RegistrarEvent<Commands>> COMMANDS = new Type<>();

    private LifecycleEvents() {}

    public static final class Type<E> {}

    public interface RegistrarEvent<R> {
        R registrar();
    }

    public static final class Manager {
        private final Map<Type<?>, List<Consumer<?>>> handlers = new HashMap<>();

        public <E> void registerEventHandler(Type<E> type, Consumer<E> handler) {
            handlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
        }

        @SuppressWarnings("unchecked")
        public <E> void fire(Type<E> type, E event) {
            for (Consumer<?> handler : handlers.getOrDefault(type, List.of())) {
                ((Consumer<E>) handler).accept(event);
            }
        }
    }
}
