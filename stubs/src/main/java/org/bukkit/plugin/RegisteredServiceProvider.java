package org.bukkit.plugin;

/** Stand-in for Bukkit's RegisteredServiceProvider: one registered service. */
public final class RegisteredServiceProvider<T> {

    private final T provider;
    private final ServicePriority priority;

    /**
     * Unlike Bukkit's, this holds no service class or owning plug-in.
     */
    public RegisteredServiceProvider(T provider, ServicePriority priority) {
        this.provider = provider;
        this.priority = priority;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
