package biz.brarorex.pcng.plugin;

/**
 * A {@link TopupAccountOnDemandPlugin} that can be switched on and off.
 */
public interface TopupAccountOnDemandPlugin2 extends TopupAccountOnDemandPlugin, EnableablePlugin {
}
