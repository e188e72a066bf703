// Stand-in for the device platform's net.xoaframework.types.ServiceUsage, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class ServiceUsage<T> {
    private final T[] services;

    public ServiceUsage(T[] services) {
        this.services = services;
    }

    public T[] getServices() {
        return services;
    }

    public void releaseServices() {
    }
}
