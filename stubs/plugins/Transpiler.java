/*
 * Transpiler.java: STANDS IN FOR A USER'S TRANSPILER PLUG-IN (a minimal example, not a full converter).
 * Built into Transpiler.jar by stubs/plugins/build.sh; installed into ~/.zpe_tools/transpilers/, where
 * YASSCompiler.GetTranspiler loads class "Transpiler" (default package) from each jar and keeps the one
 * whose LanguageName() matches `-e FILE -t python`.
 *
 * It turns each global function into Python-like text: a `def` with the function's parameter names
 * (without their $), and a body translated statement by statement for the common nodes (calls, print,
 * return, assignment, literals, variables, arithmetic, comparisons, concatenation); any other statement
 * becomes a comment naming its node code, followed by `pass` where needed.
 */

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

import java.util.ArrayList;
import java.util.List;

public class Transpiler implements ZPESyntaxTranspiler {

    @Override
    public String LanguageName() {
        return "python";
    }

    @Override
    public String Transpile(YASSRuntimeInterpreter.CovertibleFunction[] functions, String className) {
        StringBuilder out = new StringBuilder();
        out.append("# Python-like text made by the stand-in transpiler plug-in");
        if (className != null && !className.isEmpty()) {
            out.append(" for ").append(className);
        }
        out.append("\n# ").append(functions.length).append(" function(s)\n");
        boolean hasMain = false;
        for (YASSRuntimeInterpreter.CovertibleFunction f : functions) {
            List<String> params = new ArrayList<>();
            if (f.parameters != null) {
                for (String p : f.parameters) {
                    params.add(name(p));
                }
            }
            out.append("\ndef ").append(f.name).append("(").append(String.join(", ", params)).append("):\n");
            List<String> body = new ArrayList<>();
            for (FAST s = f.code; s != null; s = s.next) {
                body.add(statement(s));
            }
            boolean onlyComments = body.stream().allMatch(l -> l.startsWith("#"));
            for (String line : body) {
                out.append("    ").append(line).append("\n");
            }
            if (onlyComments) {
                out.append("    pass\n");
            }
            hasMain |= f.name.equals("main");
        }
        if (hasMain) {
            out.append("\nif __name__ == \"__main__\":\n    main()\n");
        }
        return out.toString();
    }

    /** "$total" becomes "total". */
    static String name(String id) {
        return id == null ? "" : id.startsWith("$") ? id.substring(1) : id;
    }

    static String statement(FAST n) {
        try {
            switch (n.type) {
                case YASSByteCodes.RETURN:
                    return n.left == null ? "return" : "return " + expr(n.left);
                case YASSByteCodes.ASSIGN: // middle is the variable, value the expression
                    return name(n.middle.id) + " = " + expr((FAST) n.value);
                case YASSByteCodes.NAME: // call
                case YASSByteCodes.VAR:
                case YASSByteCodes.LOGICAL_EXPRESSION:
                case YASSByteCodes.MATHEMATICAL_EXPRESSION:
                    return expr(n);
                default:
                    return "# (statement with node code " + n.type + " is not translated by this example)";
            }
        } catch (RuntimeException e) {
            return "# (statement with node code " + n.type + " could not be translated: " + e + ")";
        }
    }

    static String expr(FAST n) {
        if (n == null) {
            return "None";
        }
        switch (n.type) {
            case YASSByteCodes.MATHEMATICAL_EXPRESSION:
            case YASSByteCodes.LOGICAL_EXPRESSION:
                return expr((FAST) n.value);
            case YASSByteCodes.LBRA: // brackets
                return "(" + expr((FAST) n.value) + ")";
            case YASSByteCodes.VAR:
                return name(n.id);
            case YASSByteCodes.INT:
            case YASSByteCodes.DOUBLE:
                return String.valueOf(n.value);
            case YASSByteCodes.BOOL:
                return Boolean.TRUE.equals(n.value) || "true".equals(String.valueOf(n.value)) ? "True" : "False";
            case YASSByteCodes.STRING:
                return quote(String.valueOf(n.value));
            case YASSByteCodes.NULL:
                return "None";
            case YASSByteCodes.NAME: { // call: value is a bare PARAMETERS node, or the first argument with the rest through next
                List<String> args = new ArrayList<>();
                FAST a = (FAST) n.value;
                if (a != null && a.type == YASSByteCodes.PARAMETERS) {
                    a = a.next;
                }
                for (; a != null; a = a.next) {
                    args.add(expr(a));
                }
                String fn = n.id.equals("echo") || n.id.equals("out") ? "print" : n.id;
                return fn + "(" + String.join(", ", args) + ")";
            }
            case YASSByteCodes.CONCAT:
                return "str(" + expr(n.left) + ") + str(" + expr(n.next) + ")";
            case YASSByteCodes.PLUS: return expr(n.left) + " + " + expr(n.next);
            case YASSByteCodes.MULT: return expr(n.left) + " * " + expr(n.next);
            case YASSByteCodes.MINUS: return expr(n.left) + " - " + expr(n.next);
            case YASSByteCodes.DIVIDE: return expr(n.left) + " / " + expr(n.next);
            case YASSByteCodes.MODULO: return expr(n.left) + " % " + expr(n.next);
            case YASSByteCodes.CIRCUMFLEX: return expr(n.left) + " ** " + expr(n.next);
            case YASSByteCodes.EQUAL: return expr(n.left) + " == " + expr(n.middle);
            case YASSByteCodes.NEQUAL: return expr(n.left) + " != " + expr(n.middle);
            case YASSByteCodes.GT: return expr(n.left) + " > " + expr(n.middle);
            case YASSByteCodes.LT: return expr(n.left) + " < " + expr(n.middle);
            case YASSByteCodes.GTE: return expr(n.left) + " >= " + expr(n.middle);
            case YASSByteCodes.LTE: return expr(n.left) + " <= " + expr(n.middle);
            case YASSByteCodes.LAND: return expr(n.left) + " and " + expr(n.next);
            case YASSByteCodes.LOR: return expr(n.left) + " or " + expr(n.next);
            default:
                return "None  # (node code " + n.type + ")";
        }
    }

    static String quote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
