package org.bukkit.plugin;

/**
 * 替身：代替 Paper 的 org.bukkit.plugin.RegisteredServiceProvider。
 */
public class RegisteredServiceProvider<T> {

    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
