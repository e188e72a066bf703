package biz.brarorex.pcng.plugin;

/**
 * Marker for the classes that {@link PluginManager} loads from the <code>*.plugin</code> files. What a
 * plugin does is given by the other plugin interfaces it implements.
 */
public interface Plugin {
}
