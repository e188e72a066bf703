// Stand-in for the device platform's net.xoaframework.documentcreation.composing.ComposeJoblet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.composing;

public class ComposeJoblet {
    public void objAttributes() {}
}
