package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 替身：代替 Paper 的 org.bukkit.plugin.PluginManager。
 * 事件按 EventPriority 顺序交给已注册监听器的 @EventHandler 方法；ignoreCancelled 的方法不接收已取消的事件。
 */
public class PluginManager {

    private record Handler(EventPriority priority, boolean ignoreCancelled, Listener listener, Method method) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Object event) {
        List<Handler> handlers = new ArrayList<>();
        for (Listener listener : listeners) {
            // Only public methods are found; Bukkit also takes a listener's private handler
            // methods.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation != null && method.getParameterTypes()[0].isInstance(event)) {
                    handlers.add(new Handler(annotation.priority(), annotation.ignoreCancelled(), listener, method));
                }
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : handlers) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception stops delivery and propagates, where Bukkit logs it and
                // calls the remaining handlers.
                throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
