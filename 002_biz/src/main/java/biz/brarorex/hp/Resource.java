/*
 * Wraps a named cleanup action so it runs at most once; subclasses do the work in releaseImpl and
 * callers use release.
 */
package biz.brarorex.hp;

import org.apache.log4j.Logger;

abstract class Resource {
  private static final Logger logger = Logger.getLogger(Resource.class);

  private String _name;
  private boolean _released;

  Resource(final String name) {
    _name = name;
    logger.debug("creating " + _name);
  }

  abstract void releaseImpl() throws InterruptedException;

  /**
   * The flag is set only after releaseImpl returns, so a cleanup that throws can be retried by a
   * later call.
   */
  final synchronized void release() throws InterruptedException {
    if (!_released) {
      logger.debug("releasing " + _name);
      releaseImpl();
      _released = true;
      logger.debug(_name + " released");
    }
  }
}
