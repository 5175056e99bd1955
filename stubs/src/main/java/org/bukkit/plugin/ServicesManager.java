package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：代替 Paper 的 org.bukkit.plugin.ServicesManager（Vault 经由它提供 Economy）。
 */
public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider) {
        // Overwrites earlier providers; Bukkit keeps all, ranked by priority.
        providers.put(service, new RegisteredServiceProvider<>(provider));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
