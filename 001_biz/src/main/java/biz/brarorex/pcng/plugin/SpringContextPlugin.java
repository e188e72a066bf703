package biz.brarorex.pcng.plugin;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A {@link Plugin} implementation should implement this interface if it wants access to the {@link ApplicationContext} used to boot PaperCut NG.
 */
public interface SpringContextPlugin extends Plugin, ApplicationContextAware {
  /**
   * Sets the spring {@link ApplicationContext} into the plugin. Then you can retrieve beans as intended by Spring by calling
   * {@link ApplicationContext#getBean(String)} on the context.
   * 
   * @param context The spring application context.
   */
  @Override
  public void setApplicationContext(ApplicationContext context);
}
