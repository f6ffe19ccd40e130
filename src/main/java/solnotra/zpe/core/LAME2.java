package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.types.Null;
import solnotra.types.Undefined;
import solnotra.zpe.interfaces.ZPELAME;

/**
 * Evaluates FAST expression trees: plain values, indexing, ternary and fallback forms,
 * concatenation, logic and arithmetic.
 */
class LAME2 implements ZPELAME {

    private YASSRuntimeInterpreter interpreter;

    /**
     * Creates a new instance of LAME
     *
     * @param interpreter The interpreter used to look up values and functions
     */
    public LAME2(YASSRuntimeInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    /**
     * Converts a numeric or boolean value to a boolean
     *
     * @param v the value to convert
     * @return True if the value is a non-zero number or a true boolean, false otherwise
     */
    private boolean ToBoolean(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Double) {
            return HelperFunctions.StringToDouble(v.toString()) != 0.0;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return false;
    }

    /**
     * Is this symbol for a mathematical operator
     *
     * @param s The opcode to evaluate
     * @return True if this opcode is a mathematical operator
     */
    private static boolean is_maths_operator(final int s) {
        // Opcodes PLUS to CIRCUMFLEX inclusive are the arithmetic operators handled by the passes below.
        return s >= YASSByteCodes.PLUS && s <= YASSByteCodes.CIRCUMFLEX;
    }

    private static boolean is_comparison(final int s) {
        return s >= YASSByteCodes.EQUAL && s <= YASSByteCodes.EXACTLY_NEQUAL;
    }

    private static boolean is_logical_join(final int s) {
        return s == YASSByteCodes.LAND || s == YASSByteCodes.LOR;
    }

    /**
     * Opcodes POST_INCREMENT to PRE_DECREMENT are the forms handled by crementValue.
     */
    private static boolean is_crement(final int s) {
        return s >= YASSByteCodes.POST_INCREMENT && s <= YASSByteCodes.PRE_DECREMENT;
    }

    /**
     * Is this particular part of an expression a part of logic
     *
     * @param type        The type of symbol
     * @param inner_value The type of symbol in its inner form...type is redundant here
     * @return True if the expression is part of logic
     */
    private boolean IsLogical(byte type, byte inner_value) {
        // LBRA is a bracketed expression, so its inner symbol decides
        return is_logical_join(type) || is_comparison(type) || (type == YASSByteCodes.LBRA && (is_logical_join(inner_value) || is_comparison(inner_value)));
    }

    /**
     * The true branch is expr.left.left and the false branch is expr.left.middle. The chosen
     * branch is read as a value.
     */
    private Object evaluateTernary(FAST expr, Object value) {
        if (HelperFunctions.ToBoolean(value)) {
            return interpreter.get_value(expr.left.left, interpreter.getCurrentFunction());
        } else {
            return interpreter.get_value(expr.left.middle, interpreter.getCurrentFunction());
        }
    }

    private Object evaluateAltValue(FAST expr, Object value) {
        // The fallback in expr.left.left is used only for a Java null, Null or Undefined. Any
        // other value, including false or 0, passes through unchanged.
        if (value == null || value instanceof Null || value instanceof Undefined) {
            return interpreter.get_value(expr.left.left, interpreter.getCurrentFunction());
        } else {
            return value;
        }
    }

    /**
     * Using type switching, is this a known type.
     *
     * @param expr The expression tree to evaluate
     * @return An object which represents an evaluated expression whether that be a boolean of a string
     */
    @Override
    public Object EvaluateExpressions(FAST expr) {
        byte inner_value = -1;
        switch (expr.type) {
            case YASSByteCodes.NAME:
                return interpreter.get_value(expr);
            case YASSByteCodes.VAR:
                return interpreter.get_value(expr, interpreter.getCurrentFunction());
            case YASSByteCodes.OBJECT_POINTER:
                return interpreter.get_value(expr, interpreter.getCurrentFunction());
            case YASSByteCodes.THIS:
                // Returns the current function's parent object itself, not a copy of it.
                return interpreter.getCurrentFunction().getParent();
            case YASSByteCodes.INDEX_ACCESSOR: {
                // Index access: the value from expr.left is indexed by the value of the tree held
                // in expr.value.
                Object v = interpreter.get_value(expr.left, interpreter.getCurrentFunction());
                // So we now MUST have v as an array or a ZArray
                Object index = interpreter.get_value((FAST) expr.value, interpreter.getCurrentFunction());
                return HelperFunctions.getIndex(v, index);
            }
        }
        if (expr.value != null) {
            if (expr.value instanceof FAST) {
                FAST value = ((FAST) expr.value);

                // Strips nested brackets by overwriting expr.value, so later evaluations of this
                // same node skip them as well.
                while (value != null && value.type == YASSByteCodes.LBRA) {
                    expr.value = ((FAST) expr.value).value;
                    value = ((FAST) expr.value);
                }
                // inner_value is only set when expr is itself a bracket. IsLogical then uses it to
                // decide whether the bracket holds logic.
                if (expr.type == YASSByteCodes.LBRA) {
                    inner_value = value.type;
                }

                if (value != null) {

                    if (value.type == YASSByteCodes.DOT) {
                        return interpreter.get_value(value, interpreter.getCurrentFunction());
                    } else if (value.type == YASSByteCodes.FUNCTION) {
                        return interpreter.get_value(value, interpreter.getCurrentFunction());
                    } else if (value.left == null && value.type != YASSByteCodes.LBRA) {
                        Object output = interpreter.get_value(value, interpreter.getCurrentFunction());
                        if (expr.left != null) {
                            if (expr.left.type == YASSByteCodes.TERNARY_MARK) {

                                output = evaluateTernary(expr, output);
                            }else if (expr.left.type == YASSByteCodes.ALT_VALUE){
                                return evaluateAltValue(expr, output);
                            }
                        }
                        return output;
                    }
                }
            } else {
                // A non-FAST value is a literal and is returned as it is.
                return expr.value;
            }
        }

        Object results = null;
        if (expr.value != null && ((FAST) expr.value).type == YASSByteCodes.CONCAT) {
            results = EvaluateConcatenation((FAST) expr.value);
        } else if (expr.value != null && expr.value instanceof FAST && IsLogical(((FAST) expr.value).type, inner_value)) {

            results = EvaluateLogic((FAST) expr.value);//force it to evaluate as logical
        } else if (expr.value != null && expr.value instanceof FAST && is_maths_operator(((FAST) expr.value).type)) {
            results = EvaluateMathematics((FAST) expr.value);
            // A whole-number result is turned into a long. For example, 6.0 becomes 6 and 2.5
            // stays 2.5. Large values print as "1.0E10", which does not end in ".0", so they stay
            // double.
            if (results.toString().endsWith(".0")) {
                results = Math.round((Double) results);
            }
        } else {

            results = interpreter.get_value((FAST) expr.value, interpreter.getCurrentFunction());
        }
        if (expr.left == null) {
            return results;
        }
        if (expr.left.type == YASSByteCodes.TERNARY_MARK) {
            return evaluateTernary(expr, results);
        }
        if (expr.left.type == YASSByteCodes.ALT_VALUE) {
            return evaluateAltValue(expr, results);
        } else {
            return results;
        }
    }

    /**
     * This loops through the nodes and joins them together as a single String
     *
     * @param m The expression tree to evaluate
     * @return A String which represents a concatenated expression
     */
    public String EvaluateConcatenation(final FAST m) {

        // Operands that already hold a String are used as they are. Any other operand is evaluated
        // and then converted with String.valueOf, so a null value reads "null" as print shows it.
        String l = "";

        if (m.left.value != null && m.left.value instanceof String) {
            l = m.left.value.toString();
        } else {
            l = String.valueOf(interpreter.get_value(m.left));
        }

        String r = "";

        if (m.next.value != null && m.next.value instanceof String) {
            r = m.next.value.toString();
        } else {
            r = String.valueOf(EvaluateExpressions(m.next));
        }
        return l + r;
    }

    /**
     * Evaluates logic
     *
     * @param m The expression tree to evaluate
     * @return A boolean value which represents the logical answer
     */
    public boolean EvaluateLogic(FAST m) {

        //should only do if BRACKET
        while (m.type == YASSByteCodes.LBRA) {
            m = (FAST) m.value;
        }
        if (m.type == YASSByteCodes.BOOL) {
            return HelperFunctions.ToBoolean(m.value);
        }

        if (is_comparison(m.type)) {

            Object v1 = get_logic_value(m.left);
            Object v2 = get_logic_value(m.middle);

            if (m.type == YASSByteCodes.EXACTLY_EQUAL) {
                // EXACTLY_EQUAL uses Objects.equals, so it is sensitive to type: Integer 1 and Long 1 are
                // unequal.
                return java.util.Objects.equals(v1, v2);
            }

            // EQUAL tests for equality, NEQUAL for inequality
            if (m.type == YASSByteCodes.EQUAL || m.type == YASSByteCodes.NEQUAL) {
                boolean v = false;

                // Undefined only equals the same instance, and two nulls compare equal. Mixed
                // Double and Integer or Long operands fall through to string comparison, so 1.0
                // and 1 give "1.0" against "1" and are unequal. If either side is Boolean, both
                // sides are compared as booleans using the private ToBoolean.
                if ((v1 instanceof Undefined) || (v2 instanceof Undefined)) {
                    v = (v1 == v2);
                } else if (v1 != null && v2 != null) {

                    if (v1 instanceof Double && v2 instanceof Double) {
                        double v1x = HelperFunctions.StringToDouble(v1.toString());
                        double v2x = HelperFunctions.StringToDouble(v2.toString());
                        v = (v1x == v2x);
                    } else if ((v1 instanceof Integer || v1 instanceof Long) && (v2 instanceof Integer || v2 instanceof Long)) {
                        long v1x = HelperFunctions.StringToLong(v1.toString());
                        long v2x = HelperFunctions.StringToLong(v2.toString());
                        v = (v1x == v2x);
                    } else {
                        if ((v1 instanceof Boolean) || (v2 instanceof Boolean)) {

                            v = (ToBoolean(v1) == ToBoolean(v2));
                        } else {

                            v = v1.toString().equals(v2.toString());
                        }
                    }
                } else {
                    v = (v1 == v2);
                }

                if (m.type == YASSByteCodes.NEQUAL) {
                    v = !v;
                }

                return v;
            }//check if either is a double, then check for long
            else if (m.type == YASSByteCodes.GT || m.type == YASSByteCodes.LT || m.type == YASSByteCodes.GTE || m.type == YASSByteCodes.LTE) {
                // Ordering applies only when both sides are numeric. Otherwise it falls through to
                // the final return false.
                if ((v1 instanceof Double || v1 instanceof Integer || v1 instanceof Long) && (v2 instanceof Double || v2 instanceof Integer || v2 instanceof Long)) {
                    if (m.type == YASSByteCodes.GT) {
                        return HelperFunctions.StringToDouble(v1.toString()) > HelperFunctions.StringToDouble(v2.toString());
                    }
                    if (m.type == YASSByteCodes.LT) {
                        return HelperFunctions.StringToDouble(v1.toString()) < HelperFunctions.StringToDouble(v2.toString());
                    }
                    if (m.type == YASSByteCodes.GTE) {
                        return HelperFunctions.StringToDouble(v1.toString()) >= HelperFunctions.StringToDouble(v2.toString());
                    }
                    if (m.type == YASSByteCodes.LTE) {
                        return HelperFunctions.StringToDouble(v1.toString()) <= HelperFunctions.StringToDouble(v2.toString());
                    }
                }
            }

        } else if (m.type == YASSByteCodes.LAND) {

            boolean v1 = EvaluateLogic(m.left);

            // LAND is AND. With short-circuiting off, the right side is evaluated even when the
            // left is false, so its side effects such as crements still run.
            if (!v1 && Main.SHORT_CIRCUIT_EVALUATION) {
                return false;
            }
            boolean v2 = EvaluateLogic(m.next);
            if (v1 && v2) {
                return true;
            } else {
                return false;
            }

        } else if (m.type == YASSByteCodes.LOR) {

            boolean v1 = EvaluateLogic(m.left);
            // LOR is OR, with the same short-circuit rule as AND.
            if (v1 && Main.SHORT_CIRCUIT_EVALUATION) {
                return true;
            }
            boolean v2 = EvaluateLogic(m.next);
            if (!v1 && !v2) {
                return false;
            } else {
                return true;
            }
        } else {
            // Any other node is read as a value. Null counts as false.
            Object v = interpreter.get_value(m);
            if (v != null && HelperFunctions.ToBoolean(v)) {
                return true;
            } else {
                return false;
            }

        }

        return false;
    }

    /**
     * Brackets are unwrapped first so that an arithmetic operand of a comparison goes through
     * EvaluateMathematics. A whole-number result is turned into a long, as in EvaluateExpressions.
     */
    private Object get_logic_value(FAST m) {
        while (m.type == YASSByteCodes.LBRA) {
            m = (FAST) m.value;
        }
        if (is_maths_operator(m.type)) {
            double d = EvaluateMathematics(m);
            return Double.toString(d).endsWith(".0") ? (Object) Math.round(d) : d;
        }
        return interpreter.get_value(m);
    }

    /**
     * This retrieves the value which is specified by an internal node of the expression tree completely
     *
     * @param m The expression tree to evaluate
     * @return An object which represents an evaluated expression whether that be a boolean of a double
     */
    private FAST get_value_full(FAST m) { //turn this into a cache system, sort of...

        //change this so that if a node has an id, then value is built just once at point of access for subsequent reference
        if (m.type == YASSByteCodes.NAME) {
            m.value = interpreter.get_value(m);
            m.type = -1;
            m.id = "";
        }

        if (m.type == YASSByteCodes.INDEX_ACCESSOR) {
            //will be in side of an expression...would only be an expression if in brackets from something like this.i
            Object v = interpreter.get_value(m.left, interpreter.getCurrentFunction());
            //this access must be to an ARRAY or ARRAYLIST. Anything else will throw an error

            Object index = interpreter.get_value((FAST) m.value, interpreter.getCurrentFunction());
            v = HelperFunctions.getIndex(v, index);

            m.value = v;
            m.left = null;
            m.type = -1;
            m.id = "";
        }


        if (m.type == YASSByteCodes.LAMBDA_CALL) {
            Object value = interpreter.getCurrentFunction().getVariable(m.id);
            if (value instanceof ZPEFunction) {
                value = ((ZPEFunction) value).run();
            }
            m.value = interpreter.get_value(m);
            m.left = null;
            m.type = -1;
            m.id = "";
        }

        if (m.type == YASSByteCodes.FUNCTION || m.type == YASSByteCodes.OBJECT_POINTER) {

            Object v = interpreter.get_value(m, interpreter.getCurrentFunction());
            if (v instanceof ZPEFunction) {
                v = ((ZPEFunction) v).run();
            }
            m.value = v;
            m.left = null;
            m.type = -1;
            m.id = "";
        }

        if (m.type == YASSByteCodes.NEGATIVE) {
            m.value = interpreter.get_value(m);
            m.type = -1;
            m.id = "";
        }

        if (m.type == YASSByteCodes.VAR) {
            m.value = interpreter.get_value(m);
            m.type = -1;
            m.id = "";
        }

        return m;

    }

    /**
     * Like in maths, there are rules on how subsequent mathematical equations are evaluated. The operator precedence rules are as follows: Brackets >
     * Indices > MULTIPLICATION and DIVISION > ADDITION and SUBTRACTION
     *
     * @param m The expression tree to evaluate
     * @return A double value which represents the mathematical answer
     */
    public double EvaluateMathematics(final FAST m) {
        // Passes run in precedence order: resolve operands, brackets, powers, multiplication and
        // division, then addition and subtraction. Each pass rewrites q in place, which is why it
        // works on q = m.copy() rather than m. The result is read from the surviving node's
        // left.value.
        FAST q = m.copy();

        q = EvaluateMathematicsBasics(q);
        q = EvaluateBrackets(q);
        q = EvaluatePowers(q);
        q = EvaluateMultiplicationAndDivision(q);
        q = EvaluateSubtractionAndAddition(q);

        return HelperFunctions.StringToDouble(q.left.value.toString());
    }

    /**
     * Should the left right and next halves of the pointer be internal value, then they stay. Otherwise, they are evaluated, or converted into double.
     *
     * @param m The expression tree to evaluate
     * @return A FAST value that represents the new simplified head of the tree
     */
    private FAST EvaluateMathematicsBasics(FAST m) {

        // Children are resolved before the node itself, so the whole chain is bottom-up. The body
        // of a function (type FUNCTION) runs only when the function is called.
        if (m.left != null && m.type != YASSByteCodes.FUNCTION) {
            m.left = EvaluateMathematicsBasics(m.left);
        }
        if (m.middle != null) {
            m.middle = EvaluateMathematicsBasics(m.middle);
        }
        if (m.next != null) {
            m.next = EvaluateMathematicsBasics(m.next);
        }

        return get_value_full(m);
    }

    /**
     * This function deals with BRACKETED expressions.
     *
     * @param m The expression tree to evaluate
     * @return A FAST node which represents the tree without brackets
     */
    private FAST EvaluateBrackets(FAST m) {

        if (m.left != null) {
            m.left = EvaluateBrackets(m.left);
        }
        if (m.middle != null) {
            m.middle = EvaluateBrackets(m.middle);
        }
        if (m.next != null) {
            m.next = EvaluateBrackets(m.next);
        }

        // A bracket is evaluated as a whole expression and becomes a literal node of type BOOL.
        if (m.type == YASSByteCodes.LBRA) {
            m.value = EvaluateExpressions(m);
            m.type = YASSByteCodes.BOOL;
            m.id = "";
        }

        if (m.left != null) {
            if (m.left.type == YASSByteCodes.LBRA) {
                m.left.value = EvaluateExpressions(m.left);

                //m.left is now =  to (m.left.value)
                m.left.type = -1;
                m.left.id = "";
            }
        }

        return m;
    }

    /**
     * This evaluates power operators
     *
     * @param m The expression tree to evaluate
     * @return A FAST node which represents the tree without powers
     */
    private FAST EvaluatePowers(FAST m) {

        // The tail is reduced first, which makes powers right-associative: 2^3^2 becomes 2^9 =
        // 512. The power node is dropped, and its result is stored in the following node's
        // left.value.
        if (m.next != null) {
            m.next = EvaluatePowers(m.next);
        }
        if (m.type == YASSByteCodes.CIRCUMFLEX) {
            m.type = m.next.type;

            // A missing operand defaults to 0 for the base and 1 for the exponent.
            double q = 1;
            double l = 0;
            if (m.left != null) {
                l = SingleVal(m.left);
            }

            if (m.next != null) {

                q = SingleVal(m.next);
            }

            double v = Math.pow(l, q);
            if (m.next != null) {
                m.next.left = new FAST();
                m.next.left.value = v;
                m.next.value = null;
            }
            return m.next;

        }
        return m;
    }

    /**
     * This evaluates expression nodes which have a MULTIPLICATION or DIVISION operator in them.
     *
     * @param m The expression tree to evaluate
     * @return A FAST node which represents the tree without MULTIPLICATION and DIVISION node
     */
    private FAST EvaluateMultiplicationAndDivision(FAST m) {

        // Folds left to right. The result goes into m.left.value, and the node then takes over the
        // next operator and skips the consumed operand. For example, 8/2*3 becomes 4*3 and then
        // 12. Division by 0 follows double rules, so 1/0 gives Infinity and 0/0 gives NaN.
        if (m.type == YASSByteCodes.MULT || m.type == YASSByteCodes.DIVIDE || m.type == YASSByteCodes.MODULO) {
            double q = 1;
            double l = 0;
            if (m.left != null) {
                l = SingleVal(m.left);
            }
            if (m.next != null) {
                q = SingleVal(m.next);
            }

            double v = 0;

            if (m.type == YASSByteCodes.DIVIDE) {
                v = l / q;
            }
            if (m.type == YASSByteCodes.MULT) {
                v = l * q;
            }
            if (m.type == YASSByteCodes.MODULO) {
                v = l % q;
            }

            m.left.value = v;

            if (m.next != null) {
                m.type = m.next.type;
                m.next = m.next.next;
                return EvaluateMultiplicationAndDivision(m);

            }
        }
        if (m.next != null) {
            m.next = EvaluateMultiplicationAndDivision(m.next);
        }
        return m;
    }

    /**
     * This evaluates expression nodes which have a SUBTRACTION or ADDITION operator in them.
     *
     * @param m The expression tree to evaluate
     * @return A FAST node which represents the tree without SUBTRACTION and ADDITION node
     */
    private FAST EvaluateSubtractionAndAddition(FAST m) {
        // Folds left to right in the same way as multiplication and division. For example, 10-4+1
        // becomes 6+1 and then 7.
        if (m.type == YASSByteCodes.PLUS || m.type == YASSByteCodes.MINUS) {
            double q = 1;
            double l = 0;
            if (m.left != null) {
                l = SingleVal(m.left);
            }
            if (m.next != null) {
                q = SingleVal(m.next);
            }
            double v = 0;

            if (m.type == YASSByteCodes.PLUS) {
                v = l + q;
            }
            if (m.type == YASSByteCodes.MINUS) {
                v = l - q;
            }

            m.left.value = v;
            if (m.next != null) {
                m.type = m.next.type;
                m.next = m.next.next;
                return EvaluateSubtractionAndAddition(m);
            }
        }
        if (m.next != null) {
            return EvaluateSubtractionAndAddition(m.next);

        }
        return m;
    }

    /**
     * This checks if the crement operator is used. This is executed before the main evaluation takes place.
     *
     * @param m The expression tree to evaluate
     * @return A double value which represents the final value after execution
     */
    private double crementValue(FAST m) {

        double l = HelperFunctions.StringToDouble(interpreter.getCurrentFunction().getVariable(m.id).toString());

        if (m.type == YASSByteCodes.PRE_INCREMENT) {

            l = l + 1;
            interpreter.getCurrentFunction().setVariable(m.id, l);
        }
        if (m.type == YASSByteCodes.PRE_DECREMENT) {

            l = l - 1;
            interpreter.getCurrentFunction().setVariable(m.id, l);
        }
        if (m.type == YASSByteCodes.POST_INCREMENT) {
            interpreter.getCurrentFunction().setVariable(m.id, l + 1);
        }
        if (m.type == YASSByteCodes.POST_DECREMENT) {
            interpreter.getCurrentFunction().setVariable(m.id, l - 1);
        }
        // Retyping the node means a later pass over the same node no longer counts it as a
        // crement, so the variable changes only once.
        m.type = YASSByteCodes.INT;
        return l;
    }

    /**
     * This retrieves the value which is specified by an internal node of the expression tree
     *
     * @param m The expression tree to evaluate
     * @return A double value who represents a value on a node of the expression tree.
     */
    private double SingleVal(FAST m) {

        // Checks are tried in order. A cached left.value takes priority over looking up the left
        // variable by id.
        Object o = null;

        if (m.type == YASSByteCodes.VAR) {
            o = interpreter.getCurrentFunction().getVariable(m.id);
        } else if (m.type == YASSByteCodes.NEGATIVE) {
            o = interpreter.get_value(m, interpreter.getCurrentFunction());
        } else if (m.type == YASSByteCodes.DOT) {
            o = interpreter.get_value(m, interpreter.getCurrentFunction());

        } else if (m.left != null && m.left.value != null) {
            o = m.left.value;
        } else if (m.left != null && m.left.type == YASSByteCodes.VAR) {
            o = interpreter.getCurrentFunction().getVariable(m.left.id);
        } else if (m.left != null && is_crement(m.left.type)) {
            o = crementValue(m.left);
        } else if (is_crement(m.type)) {
            o = crementValue(m);
        } else if (m.value != null) {
            o = m.value;
        }
        return HelperFunctions.StringToDouble(o.toString());
    }
}
