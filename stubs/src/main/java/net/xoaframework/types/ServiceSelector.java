// Stand-in for the device platform's net.xoaframework.types.ServiceSelector, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class ServiceSelector<T> {
    final Class<T> serviceClass;

    public ServiceSelector(Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }
}
