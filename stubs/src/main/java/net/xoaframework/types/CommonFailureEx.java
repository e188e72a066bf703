// Stand-in for the device platform's net.xoaframework.types.CommonFailureEx, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class CommonFailureEx extends RuntimeException {
    public CommonFailureEx(String message) {
        super(message);
    }
}
