package biz.brarorex.pcng.delivery;

import java.util.Collections;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Empty scan action. This action currently performs no operation whatsoever.
 */
public class EmptyScanActionHandler extends ScanActionHandler {

  public EmptyScanActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
    super(ctx, name, params);
  }

  /** {@inheritDoc} */
  @Override
  protected Map<String, Boolean> call() {
    // Reports no per-file results, so no source file is marked as delivered.
    return Collections.emptyMap();
  }
}
