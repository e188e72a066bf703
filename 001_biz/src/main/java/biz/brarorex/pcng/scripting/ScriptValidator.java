/*
 * Checks JavaScript source with the Rhino parser so that every plain identifier a script reads or
 * writes resolves to something declared: the standard globals, names supplied by the caller, the
 * script's own top-level declarations, or bindings in an enclosing scope. validateScript first
 * gets the symbols declared at the top level of a common script file, using a cache keyed by path
 * and modification time, then passes them to validate. validate builds a fresh Runner, which
 * parses the body, registers declarations in three ordered tree walks and then checks every write
 * target and read. The first unresolved name stops validation with an EvaluatorException that
 * carries the source name and line. The cache is the only state kept between calls; each Runner
 * holds the state for a single validation.
 */
package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AbstractObjectProperty;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.CatchClause;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.ForInLoop;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.Spread;
import org.mozilla.javascript.ast.SpreadObjectProperty;
import org.mozilla.javascript.ast.Symbol;
import org.mozilla.javascript.ast.UnaryExpression;
import org.mozilla.javascript.ast.UpdateExpression;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Utility for validating JavaScript scripts to ensure all variable assignments
 * target declared variables or functions within the script.
 */
@Component
public class ScriptValidator {

  private static final Logger logger = LoggerFactory.getLogger(ScriptValidator.class);

  /**
   * These names count as declared in every validation without the script defining them; the
   * trailing entries match the package roots Rhino exposes for reaching Java classes.
   */
  private static final Set<String> STANDARD_GLOBALS = Set.of(
    "Object", "Function", "Array", "String", "Boolean", "Number", "Date",
    "RegExp", "Error", "EvalError", "RangeError", "ReferenceError",
    "SyntaxError", "TypeError", "URIError", "Math", "JSON", "parseInt",
    "parseFloat", "isNaN", "isFinite", "decodeURI", "decodeURIComponent",
    "encodeURI", "encodeURIComponent", "escape", "unescape", "undefined",
    "NaN", "Infinity", "console", "Proxy", "Reflect", "Map", "Set",
    "WeakMap", "WeakSet", "Promise", "Symbol",
    "Packages", "java", "javax", "org", "com", "net", "edu"
  );

  /**
   * Keyed by the common script path; each value pairs the file's lastModified stamp at read time
   * with the unmodifiable symbol set extracted from it.
   */
  private final ConcurrentMap<String, Pair<Long, Set<String>>> commonSymbolCache = new ConcurrentHashMap<>();

  /**
   * Extracts all symbols declared in the common script file.
   * Results are cached based on the file's last modified time.
   *
   * @param commonScriptPath Path to the common scripts file.
   * @return Set of declared symbols in the common script.
   */
  public Set<String> getDeclaredCommonSymbols(final String commonScriptPath) {
    // A null path and a missing file both give an empty set, so validation then accepts only
    // standard globals, caller globals and the script's own declarations.
    if (commonScriptPath == null) {
      return Collections.emptySet();
    }
    
    final File file = new File(commonScriptPath);
    if (!file.exists()) {
      return Collections.emptySet();
    }

    // Example: if the file's stamp is 1000 and the cache holds 1000, the stored set is returned
    // without rereading; after an edit moves the stamp to, say, 2000, the file is parsed again and
    // the entry replaced.
    final long lastModified = file.lastModified();
    final Pair<Long, Set<String>> cached = commonSymbolCache.get(commonScriptPath);
    if (cached != null && cached.get0() == lastModified) {
      return cached.get1();
    }

    try {
      final String commonSource = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
      // extractDeclaredSymbols returns an empty set when the common script fails to parse, and
      // that empty set is cached like any other result until the file's stamp changes.
      final Set<String> symbols = extractDeclaredSymbols(commonSource, commonScriptPath);
      // The unmodifiable view is both cached and returned, so callers cannot alter the shared
      // cached set.
      final Set<String> uniqueSymbols = Collections.unmodifiableSet(symbols);
      commonSymbolCache.put(commonScriptPath, Pair.from(lastModified, uniqueSymbols));
      return uniqueSymbols;
    } catch (final IOException e) {
      // A read failure caches nothing, so the next call reads the file again.
      logger.warn("Failed to read common script for symbol extraction: {}", e.getMessage());
      return Collections.emptySet();
    }
  }

  /**
   * Validates a script body against the symbols declared in its associated common script.
   *
   * @param scriptBody The script content to validate.
   * @param sourceName The name of the script (for error reporting).
   * @param commonScriptPath Path to the common scripts file.
   * @throws EvaluatorException if an undeclared variable assignment is found.
   */
  public void validateScript(final String scriptBody, final String sourceName, final String commonScriptPath) throws EvaluatorException {
    final Set<String> commonSymbols = getDeclaredCommonSymbols(commonScriptPath);
    validate(scriptBody, sourceName, commonSymbols);
  }

  /**
   * Validates that all variable assignments in the script body target declared
   * variables or functions within the same script.
   *
   * @param scriptBody The script content to validate.
   * @param sourceName The name of the script (for error reporting).
   * @throws EvaluatorException if an undeclared variable assignment is found.
   */
  public void validate(final String scriptBody, final String sourceName) throws EvaluatorException {
    validate(scriptBody, sourceName, Collections.emptySet());
  }

  /**
   * Validates that all variable assignments in the script body target declared
   * variables or functions within the same script or globally declared in common script.
   *
   * @param scriptBody The script content to validate.
   * @param sourceName The name of the script (for error reporting).
   * @param additionalDeclaredGlobals Global variables declared externally (e.g. common scripts).
   * @throws EvaluatorException if an undeclared variable assignment is found.
   */
  public void validate(final String scriptBody, final String sourceName, final Set<String> additionalDeclaredGlobals) throws EvaluatorException {
    // Null, empty and whitespace-only bodies pass without being parsed.
    if (StringUtils.isBlank(scriptBody)) {
      return;
    }

    // A new Runner per call holds the mutable declaration set and tree, so concurrent validate
    // calls share none of that state.
    new Runner(sourceName, additionalDeclaredGlobals).run(scriptBody);
  }

  /**
   * Extracts all top-level function and variable declarations from the given script source.
   * Does not throw on syntax errors; returns an empty set if the source cannot be parsed.
   *
   * @param source The script source to parse.
   * @param sourceName The name of the script (for error reporting).
   * @return Set of top-level symbol names.
   */
  public Set<String> extractDeclaredSymbols(final String source, final String sourceName) {
    if (StringUtils.isBlank(source)) {
      return Collections.emptySet();
    }

    try {
      // Uses the same parser settings as validation; a syntax error throws here and is caught
      // below.
      final CompilerEnvirons env = createCompilerEnvirons();
      final Parser parser = new Parser(env);
      final AstRoot root = parser.parse(source, sourceName, 1);
      final Set<String> symbols = new HashSet<>();
      
      // Collects names only from declarations that sit directly under the root. Example: for
      // "function a(){ var b; } var {x: c, d: [e]} = o;" the result is a, c and e, since b is
      // nested and the object keys x and d are not bindings.
      root.visit(node -> {
        if (node instanceof final FunctionNode fn) {
          // AstRoot is itself a Scope, so the second test is the same identity check as the first;
          // either way only direct children of the root count.
          final boolean isTopLevel = fn.getParent() == root || (fn.getParent() instanceof final Scope s && s == root);
          final Name funcName = isTopLevel ? fn.getFunctionName() : null;
          if (funcName != null) {
            symbols.add(funcName.getIdentifier());
          }
        } else if (node instanceof final VariableDeclaration vd) {
          final boolean isTopLevel = vd.getParent() == root || (vd.getParent() instanceof final Scope s && s == root);
          if (!isTopLevel) {
            return true;
          }

          // Each initializer's target may be a plain name or a destructuring pattern, so all names
          // bound by the pattern are gathered.
          for (final VariableInitializer init : vd.getVariables()) {
            collectDeclaredNames(init.getTarget(), symbols);
          }
        }
        return true;
      });
      
      return symbols;

    } catch (final Exception e) {
      // extraction is best-effort; ignore errors and return an empty set.
      return Collections.emptySet();
    }
  }

  /**
   * Creates and configures CompilerEnvirons with settings shared by
   * all parser/validation instances in this class.
   */
  private static CompilerEnvirons createCompilerEnvirons() {
    final CompilerEnvirons env = new CompilerEnvirons();
    // Language version 200 and strict mode apply to every parse here. Turning recovery off makes
    // the parser throw on the first syntax error instead of building a partial tree.
    env.setLanguageVersion(200);
    env.setStrictMode(true);
    env.setReservedKeywordAsIdentifier(true);
    env.setRecoverFromErrors(false);
    return env;
  }

  /**
   * Recursively gathers every identifier a binding pattern introduces: plain names, array
   * elements, object property values (not keys), spread and rest expressions, and the left side of
   * default values. Example: "[a, {k: b = 1}, ...c]" adds a, b and c. Other node kinds add
   * nothing.
   */
  private static void collectDeclaredNames(final AstNode target, final Set<String> symbols) {
    if (target instanceof final Name n) {
      symbols.add(n.getIdentifier());
    } else if (target instanceof final ArrayLiteral arrayLiteral) {
      for (final AstNode element : arrayLiteral.getElements()) {
        collectDeclaredNames(element, symbols);
      }
    } else if (target instanceof final ObjectLiteral o) {
      for (final AbstractObjectProperty prop : o.getElements()) {
        if (prop instanceof final ObjectProperty op) {
          collectDeclaredNames(op.getValue(), symbols);
        } else if (prop instanceof final SpreadObjectProperty sop) {
          if (sop.getSpreadNode() != null) {
            collectDeclaredNames(sop.getSpreadNode().getExpression(), symbols);
          }
        }
      }
    } else if (target instanceof final Assignment assignment) {
      collectDeclaredNames(assignment.getLeft(), symbols);
    } else if (target instanceof final Spread s) {
      collectDeclaredNames(s.getExpression(), symbols);
    }
  }

  /**
   * Same walk as collectDeclaredNames, but it also unwraps parentheses and only answers whether a
   * given spelling is bound. checkName uses it for catch variables.
   */
  private static boolean isNameInTarget(final AstNode target, final String name) {
    if (target instanceof final Name n) {
      return name.equals(n.getIdentifier());
    } else if (target instanceof final ArrayLiteral al) {
      for (final AstNode el : al.getElements()) {
        if (isNameInTarget(el, name)) return true;
      }
    } else if (target instanceof final ObjectLiteral ol) {
      for (final AbstractObjectProperty prop : ol.getElements()) {
        if (prop instanceof final ObjectProperty op) {
          if (isNameInTarget(op.getValue(), name)) return true;
        } else if (prop instanceof final SpreadObjectProperty sop) {
          if (sop.getSpreadNode() != null && isNameInTarget(sop.getSpreadNode().getExpression(), name)) return true;
        }
      }
    } else if (target instanceof final Assignment a) {
      return isNameInTarget(a.getLeft(), name);
    } else if (target instanceof final Spread s) {
      return isNameInTarget(s.getExpression(), name);
    } else if (target instanceof final ParenthesizedExpression pe) {
      return isNameInTarget(pe.getExpression(), name);
    }
    return false;
  }

  /**
   * Handles a single validation. root is assigned in run and read by getEnclosingScope and the
   * visitors, so those must only run after parsing.
   */
  private static final class Runner {
    private final String sourceName;
    private final Set<String> declaredGlobals;
    private AstRoot root;

    Runner(final String sourceName, final Set<String> additionalDeclaredGlobals) {
      this.sourceName = sourceName;
      // Copies the standard globals and the caller's set, so names this script adds never reach
      // STANDARD_GLOBALS or the caller's set.
      this.declaredGlobals = new HashSet<>(STANDARD_GLOBALS);
      if (additionalDeclaredGlobals != null) {
        this.declaredGlobals.addAll(additionalDeclaredGlobals);
      }
    }

    void run(final String scriptBody) {
      final CompilerEnvirons env = createCompilerEnvirons();
      final Parser parser = new Parser(env);
      // A syntax error throws EvaluatorException here, and it leaves validate as a validation
      // failure.
      root = parser.parse(scriptBody, sourceName, 1);

      // Names the parser already recorded in the root scope's symbol table count as globals.
      if (root.getSymbolTable() != null) {
        declaredGlobals.addAll(root.getSymbolTable().keySet());
      }

      // First pass: top-level function declarations become globals before any check runs, so a
      // call that appears above the declaration still resolves.
      root.visit(node -> {
        if (node instanceof final FunctionNode fn) {
          final boolean isTopLevel = fn.getParent() == root || (fn.getParent() instanceof final Scope s && s == root);
          final Name funcName = isTopLevel ? fn.getFunctionName() : null;
          if (funcName != null) {
            declaredGlobals.add(funcName.getIdentifier());
          }
        }
        return true;
      });

      // Second pass: puts declarations into Rhino scopes so that checkName's scope lookups find
      // them. A declaration of type code 137 goes to the nearest enclosing function or the root;
      // any other declaration type goes to the nearest Scope. Existing symbols are kept, and names
      // that land in the root are also added as globals.
      root.visit(node -> {
        if (node instanceof final VariableDeclaration vd) {
          final Scope targetScope = getEnclosingScope(vd, vd.getType() == 137);
          if (targetScope != null) {
            for (final VariableInitializer vi : vd.getVariables()) {
              final Set<String> names = new HashSet<>();
              collectDeclaredNames(vi.getTarget(), names);
              for (final String n : names) {
                if (targetScope.getSymbol(n) == null) {
                  targetScope.putSymbol(new Symbol(vd.getType(), n));
                }
                if (targetScope == root) {
                  declaredGlobals.add(n);
                }
              }
            }
          }
        } else if (node instanceof final FunctionNode fn) {
          // Parameters, including destructured and defaulted ones, are registered in the
          // function's own scope with type code 98, so reads of them in the body resolve.
          for (final AstNode param : fn.getParams()) {
            final Set<String> names = new HashSet<>();
            collectDeclaredNames(param, names);
            for (final String n : names) {
              if (fn.getSymbol(n) == null) {
                fn.putSymbol(new Symbol(98, n));
              }
            }
          }
        }
        return true;
      });

      // Third pass: checks every write target and every identifier read against the declarations
      // gathered above.
      final NodeVisitor visitor = new NodeVisitor() {
        @Override
        public boolean visit(final AstNode node) {
          if (node instanceof final Assignment assign) {
            // An assignment inside a binding pattern, such as the "= 1" default in "var [a = 1] =
            // o", supplies a default value and is not a write.
            if (!isDeclarationBinding(assign)) {
              checkTarget(assign.getLeft());
            }
          } else if (node instanceof final UpdateExpression update) {
            checkTarget(update.getOperand());
          } else if (node instanceof final UnaryExpression unary) {
            // Only unary operators with type code 121 or 122 have their operand checked as a write
            // target.
            if (unary.getType() == 121 || unary.getType() == 122) {
              checkTarget(unary.getOperand());
            }
          } else if (node instanceof final ForInLoop forIn) {
            final AstNode iterator = forIn.getIterator();
            // A for-in whose iterator is a declaration binds a new name; any other iterator is
            // written on each step and must resolve.
            if (!(iterator instanceof VariableDeclaration)) {
              checkTarget(iterator);
            }
          } else if (node instanceof final FunctionNode fn) {
            // Nodes in the default-parameter list are visited explicitly with this same visitor. A
            // missing parent is set to the function so that the upward walks in isVariableRead and
            // checkName start inside the function's scope. Entries that are not AstNodes are
            // skipped.
            @SuppressWarnings("unchecked")
            final List<Object> defaultParams = fn.getDefaultParams();
            if (defaultParams != null) {
              for (final Object item : defaultParams) {
                if (item instanceof final AstNode defaultNode) {
                  if (defaultNode.getParent() == null) {
                    defaultNode.setParent(fn);
                  }
                  defaultNode.visit(this);
                }
              }
            }
          } else if (node instanceof final Name name) {
            // Writes are excluded by isVariableRead and reported through checkTarget with a
            // different message, so each name is checked once with the right wording.
            if (isVariableRead(name)) {
              checkName(name, "Undeclared variable");
            }
          }
          return true;
        }
      };

      root.visit(visitor);
    }

    /**
     * Example: a declaration of type 137 in a block inside function f returns f, while other
     * declarations return the nearest Scope, which can be the block itself. The root is returned
     * if the parent chain ends without a match.
     */
    private Scope getEnclosingScope(final AstNode node, final boolean isVar) {
      AstNode curr = node.getParent();
      while (curr != null) {
        if (isVar) {
          if (curr instanceof final FunctionNode fn) {
            return fn;
          }
          if (curr instanceof final AstRoot astRoot) {
            return astRoot;
          }
        } else {
          if (curr instanceof final Scope scope) {
            return scope;
          }
        }
        curr = curr.getParent();
      }
      return root;
    }

    /**
     * A Name counts as a read unless it is a property name after a dot, an object key distinct
     * from its value, a declaration, parameter or catch binding, a function's own name, a break or
     * continue label, or a direct write target.
     */
    private boolean isVariableRead(final Name name) {
      final AstNode parent = name.getParent();
      if (parent == null) {
        return false;
      }

      if (parent instanceof final PropertyGet pg && pg.getProperty() == name) {
        return false;
      }

      // For shorthand "{a}" the key and value are the same node, so a is treated as a read.
      if (parent instanceof final ObjectProperty op && op.getKey() == name && op.getValue() != name) {
        return false;
      }

      if (isDeclarationTarget(name)) {
        return false;
      }

      if (parent instanceof final FunctionNode fn && fn.getFunctionName() == name) {
        return false;
      }

      if (isFunctionParam(name)) {
        return false;
      }

      if (isCatchParam(name)) {
        return false;
      }

      return switch (parent) {
        case BreakStatement bs when bs.getBreakLabel() == name -> false;
        case ContinueStatement cs when cs.getLabel() == name -> false;
        case Assignment assign when assign.getLeft() == name -> false;
        case UpdateExpression update when update.getOperand() == name -> false;
        case UnaryExpression unary when (unary.getType() == 121 || unary.getType() == 122) && unary.getOperand() == name -> false;
        case ForInLoop forIn when forIn.getIterator() == name -> false;
        default -> true;
      };
    }

    /**
     * Climbs from a node through pattern containers while it stays in binding position, and
     * returns true on reaching a declaration target, parameter or catch variable. Example: in "var
     * [x = y] = z", the walk goes Assignment, ArrayLiteral, then the VariableInitializer whose
     * target is that literal, so the result is true. In "a = [b = 1]" the literal is the right
     * side of the outer Assignment, so the result is false and b is checked.
     */
    private static boolean isDeclarationBinding(final AstNode node) {
      AstNode curr = node;
      while (curr != null) {
        final AstNode parent = curr.getParent();
        if (parent instanceof VariableInitializer) {
          final VariableInitializer vi = (VariableInitializer) parent;
          return vi.getTarget() == curr;
        } else if (parent instanceof FunctionNode) {
          final FunctionNode fn = (FunctionNode) parent;
          for (final AstNode param : fn.getParams()) {
            if (param == curr) return true;
          }
          return false;
        } else if (parent instanceof CatchClause) {
          final CatchClause cc = (CatchClause) parent;
          return cc.getVarName() == curr;
        } else if (parent instanceof ArrayLiteral || parent instanceof ObjectLiteral) {
          curr = parent;
        } else if (parent instanceof ObjectProperty) {
          final ObjectProperty op = (ObjectProperty) parent;
          if (op.getValue() == curr) curr = parent;
          else return false;
        } else if (parent instanceof Assignment) {
          final Assignment assignment = (Assignment) parent;
          if (assignment.getLeft() == curr) curr = parent;
          else return false;
        } else if (parent instanceof Spread) {
          final Spread spread = (Spread) parent;
          if (spread.getExpression() == curr) curr = parent;
          else return false;
        } else if (parent instanceof SpreadObjectProperty) {
          final SpreadObjectProperty sop = (SpreadObjectProperty) parent;
          if (sop.getSpreadNode() == curr) curr = parent;
          else return false;
        } else if (parent instanceof ParenthesizedExpression) {
          final ParenthesizedExpression pe = (ParenthesizedExpression) parent;
          if (pe.getExpression() == curr) curr = parent;
          else return false;
        } else {
          return false;
        }
      }
      return false;
    }

    /**
     * Returns at the first initializer and tests only its target pattern, so in "var a = b" the
     * name b is a read. The walk stops at the first Scope, so names inside nested functions or
     * blocks are never taken as that initializer's bindings.
     */
    private static boolean isDeclarationTarget(final Name name) {
      AstNode curr = name.getParent();
      while (curr != null) {
        if (curr instanceof final VariableInitializer vi) {
          return isBindingIdentifier(vi.getTarget(), name);
        } else if (curr instanceof Scope) {
          break;
        }
        curr = curr.getParent();
      }
      return false;
    }

    /**
     * FunctionNode is itself a Scope, so its branch must come before the Scope test or parameters
     * would never be recognised. Only the nearest function is examined.
     */
    private static boolean isFunctionParam(final Name name) {
      AstNode curr = name.getParent();
      while (curr != null) {
        if (curr instanceof final FunctionNode fn) {
          for (final AstNode param : fn.getParams()) {
            if (isBindingIdentifier(param, name)) {
              return true;
            }
          }
          break;
        } else if (curr instanceof Scope) {
          break;
        }
        curr = curr.getParent();
      }
      return false;
    }

    /**
     * Only catch clauses reached before the first enclosing Scope are considered.
     */
    private static boolean isCatchParam(final Name name) {
      AstNode curr = name.getParent();
      while (curr != null) {
        if (curr instanceof final CatchClause cc) {
          return isBindingIdentifier(cc.getVarName(), name);
        } else if (curr instanceof Scope) {
          break;
        }
        curr = curr.getParent();
      }
      return false;
    }

    /**
     * Matches by node identity, not by spelling, so another Name with the same text elsewhere in
     * the pattern is not counted as this binding.
     */
    private static boolean isBindingIdentifier(final AstNode target, final Name name) {
      if (target == null) {
        return false;
      }
      if (target == name) {
        return true;
      }
      switch (target) {
        case ArrayLiteral arrayLiteral -> {
          for (final AstNode element : arrayLiteral.getElements()) {
            if (isBindingIdentifier(element, name)) {
              return true;
            }
          }
        }
        case ObjectLiteral objectLiteral -> {
          for (final AbstractObjectProperty prop : objectLiteral.getElements()) {
            if (prop instanceof final ObjectProperty op) {
              if (isBindingIdentifier(op.getValue(), name)) {
                return true;
              }
            } else if (prop instanceof final SpreadObjectProperty sop) {
              if (sop.getSpreadNode() != null && isBindingIdentifier(sop.getSpreadNode().getExpression(), name)) {
                return true;
              }
            }
          }
        }
        case Assignment assignment -> {
          return isBindingIdentifier(assignment.getLeft(), name);
        }
        case Spread spread -> {
          return isBindingIdentifier(spread.getExpression(), name);
        }
        case ParenthesizedExpression pe -> {
          return isBindingIdentifier(pe.getExpression(), name);
        }
        default -> {}
      }
      return false;
    }

    /**
     * Resolves the base identifier of a write target. Example: for "a.b[c] = 1" the walk goes
     * ElementGet, PropertyGet, then Name a, which is checked; the index c is checked separately as
     * a read. Patterns recurse into every bound element, while null and other nodes such as call
     * results pass.
     */
    private void checkTarget(final AstNode target) {
      switch (target) {
        case Name name -> checkName(name, "Assignment to undeclared variable");
        case PropertyGet propGet -> checkTarget(propGet.getTarget());
        case ElementGet elemGet -> checkTarget(elemGet.getTarget());
        case ArrayLiteral arrayLiteral -> {
          for (final AstNode element : arrayLiteral.getElements()) {
            checkTarget(element);
          }
        }
        case ObjectLiteral objectLiteral -> {
          for (final AbstractObjectProperty prop : objectLiteral.getElements()) {
            if (prop instanceof final ObjectProperty op) {
              checkTarget(op.getValue());
            } else if (prop instanceof final SpreadObjectProperty sop) {
              checkTarget(sop.getSpreadNode().getExpression());
            }
          }
        }
        case Assignment assignment -> checkTarget(assignment.getLeft());
        case Spread spread -> checkTarget(spread.getExpression());
        case ParenthesizedExpression pe -> checkTarget(pe.getExpression());
        case null, default -> {}
      }
    }

    /**
     * Looks in three places in order: the declared globals, the scope chain Rhino reports for the
     * name, and then the symbols and catch variables of every ancestor on the way up. Example: in
     * "function f(p){ q = p; }" with q declared nowhere, p is found in f's symbols, but q fails
     * all three and throws with q's line.
     */
    private void checkName(final Name name, final String errorPrefix) {
      final String varName = name.getIdentifier();

      if (declaredGlobals.contains(varName)) {
        return;
      }

      for (Scope s = name.getDefiningScope(); s != null; s = s.getParentScope()) {
        if (s.getSymbol(varName) != null) {
          return;
        }
      }

      for (AstNode parent = name.getParent(); parent != null; parent = parent.getParent()) {
        if (parent instanceof final Scope scope && scope.getSymbol(varName) != null) {
          return;
        }
        if (parent instanceof final CatchClause catchClause) {
          final AstNode catchVar = catchClause.getVarName();
          if (isNameInTarget(catchVar, varName)) {
            return;
          }
        }
      }

      // The message puts the name in quotes after the prefix, and the exception carries the
      // script's source name and the line of the offending name.
      throw new EvaluatorException(errorPrefix + " \"" + varName + "\"", sourceName, name.getLineno());
    }
  }
}
