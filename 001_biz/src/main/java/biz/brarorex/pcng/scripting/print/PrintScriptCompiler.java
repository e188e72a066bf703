/*
 * Supplies the print-script compiler with the location of the shared print script and reports
 * which print hooks an evaluated script defines. The common-script path is fixed once, when the
 * class loads, from the server's custom directory. getDefinedHookSet looks up each PrintHookPoints
 * method name in the script scope and keeps only the names bound to a Rhino Function.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.scripting.AbstractScriptCompiler;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PrintScriptCompiler extends AbstractScriptCompiler {
  private static final Logger logger = LoggerFactory.getLogger(PrintScriptCompiler.class);

  private static final String PRINT_SCRIPT_COMMON = "print-script-common.js";

  /**
   * Evaluated once during class initialisation, so a later change to ServerConfig's custom path is
   * not reflected here.
   */
  public static final String PRINT_SCRIPT_COMMON_PATH =
      new File(ServerConfig.getInstance().getCustomPath(), PRINT_SCRIPT_COMMON)
          .getAbsolutePath();

  public PrintScriptCompiler(ApplicationLogManager applicationLogManager) {
    super(applicationLogManager);
  }

  @Override
  public String getCommonScriptPath() {
    return PRINT_SCRIPT_COMMON_PATH;
  }

  @Override
  public Set<? extends Enum<?>> getDefinedHookSet(ScriptableObject scope) {
    // Starts empty, so a script that defines no hook functions yields an empty set, and a name
    // bound to a non-function value is left out.
    Set<PrintHookPoints> validHooks = EnumSet.noneOf(PrintHookPoints.class);

    for (PrintHookPoints hookPoint : PrintHookPoints.values()) {
      Object funcObj = scope.get(hookPoint.getMethodName(), scope);

      // Fancy way of doing if(funcObj instanceof Function)
      if (funcObj != Scriptable.NOT_FOUND && funcObj instanceof Function) {
        validHooks.add(hookPoint);
      }
    }
    return validHooks;
  }
}
