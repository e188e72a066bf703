/*
 * Abstract component base requiring each subclass to supply its scripts list.
 */
package biz.brarorex.pcng.web.components

abstract class BaseJavascriptComponent : BaseComponent() {
    abstract val scripts: List<String>
}
