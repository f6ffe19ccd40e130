/*
 * Turns single source words into byte codes and turns codes back into display names, and supplies
 * the tables a tokeniser needs: single separator characters, multi-character operators, quote
 * characters, whitespace, bound words and comment delimiters. StringToByteCode tests a word in a
 * fixed order, and the first test that matches decides the code. That order is case-insensitive
 * type names, then exact-case keywords, then numeric and literal patterns, then a long chain of
 * exact keyword and operator checks, then the optional custom module names, then the identifier
 * pattern, and last a few punctuation marks, with RESERVED when nothing matches. SymbolToString
 * reverses the mapping for the codes it has cases for. The only instance state is the custom
 * module set given to the constructor, which only StringToByteCode reads. Every list method builds
 * a fresh array or list on each call.
 */
package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.util.ArrayList;
import java.util.Set;

public class YASSByteCodes implements Tokeniser
{
    
    /**
     * Stays null when the no-argument constructor is used, and StringToByteCode tests for null
     * before calling contains. When set, it holds the caller's set object itself, so names added
     * to that set later are seen by later calls.
     */
    private Set<String> custom_modules = null;
    
    public YASSByteCodes()
    {
    }
    
    /**
     * Passing null here behaves the same as the no-argument constructor, because the null check in
     * StringToByteCode skips the module lookup.
     */
    public YASSByteCodes(Set<String> modules)
    {
        custom_modules = modules;
    }
    
    /**
     * Whole-word integer pattern, because String.matches anchors at both ends. A minus sign is
     * allowed only before a number starting 1 to 9, while the unsigned branch accepts leading
     * zeros. For example "-12", "007" and "3E5" match, and "3e5" does not because the exponent
     * letter must be upper case.
     */
    final static String TYPE_INT = "(((-?[1-9][0-9]*)|[0-9][0-9]*)(E[0-9]+)?)";
    /**
     * Needs digits on both sides of the point, so "3.14", "-0.5" and "2.5E3" match while ".5" and
     * "5." do not.
     */
    final static String TYPE_DOUBLE = "(-?[0-9]+((\\.)[0-9]+))(E[0-9]+)?";
    /**
     * Needs the same quote character at both ends, so "'a\"b'" matches but a lone quote does not.
     * Because '.' excludes line terminators by default in Java regex, a quoted word that spans a
     * line break does not match.
     */
    final static String TYPE_STRING = "(\".*\")|('.*')";
    final static String TYPE_NULL = "null";
    /**
     * Lower case only, so "True" fails here and is later classified as NAME by the identifier
     * pattern.
     */
    final static String TYPE_BOOLEAN = "(true|false)";
    /**
     * An optional leading underscore, then a letter or underscore, then any mix of letters, digits
     * and underscores. For example, "_count" and "x1" match.
     */
    final static String IDENTIFIER = "_?([A-Za-z_][A-Za-z0-9_]*)";
    
    /**
     * Of the negative codes, StringToByteCode can return only NULL, UNDEFINED and RESERVED; the
     * other negative codes are never produced from a word here.
     */
    public static final byte MATHEMATICAL_EXPRESSION = -7;
    public static final byte LOGICAL_EXPRESSION = -6;
    public static final byte PARAMETERS = -5;
    public static final byte NULL = -4;
    public static final byte UNDEFINED = -3;
    public static final byte EXECUTION_FAILED = -2;
    public static final byte RESERVED = -1;
    /**
     * StringToByteCode maps "private" and "public" but no word to PROTECTED.
     */
    public static final byte PROTECTED = 0;
    public static final byte PRIVATE = 1;
    public static final byte PUBLIC = 2;
    public static final byte NAME = 3;
    public static final byte VAR = 4;
    public static final byte INT = 5;
    public static final byte DOUBLE = 6;
    public static final byte BOOL = 7;
    public static final byte STRING = 8;
    /**
     * OBJECT and LIST are not returned by StringToByteCode, but ASSOCIATION is, for "=>".
     */
    public static final byte OBJECT = 9;
    public static final byte LIST = 10;
    public static final byte ASSOCIATION = 11;
    public static final byte FUNCTION = 12;

    public static final byte ASSIGN = 16;
    public static final byte END = 17;
    public static final byte LBRA = 18;
    public static final byte RBRA = 19;
    public static final byte COMMA = 20;

    public static final byte IF = 21;
    public static final byte ELSE = 22;
    public static final byte ELSEIF = 23;
    public static final byte WHEN = 24;
    public static final byte IS = 25;
    public static final byte SWITCH = 26;
    public static final byte CASE = 27;
    public static final byte DEFAULT = 28;
    public static final byte OTHERWISE = 29;

    public static final byte WHILE = 30;
    public static final byte UNTIL = 31;
    public static final byte FOR = 32;

    public static final byte EQUAL = 33;
    public static final byte NEQUAL = 34;
    public static final byte GT = 35;
    public static final byte LT = 36;
    public static final byte GTE = 37;
    public static final byte LTE = 38;

    public static final byte EXACTLY_EQUAL = 39;
    public static final byte EXACTLY_NEQUAL = 40;

    public static final byte LAND = 41;
    public static final byte LOR = 42;
    /**
     * StringToByteCode only returns INCREMENT and DECREMENT for "++" and "--"; the pre and post
     * forms are never produced from a single word here.
     */
    public static final byte POST_INCREMENT = 43;
    public static final byte PRE_INCREMENT = 44;
    public static final byte POST_DECREMENT = 45;
    public static final byte PRE_DECREMENT = 46;
    public static final byte INCREMENT = 47;
    public static final byte DECREMENT = 48;

    public static final byte LOOP = 49;
    public static final byte LSQBR = 50;
    public static final byte RSQBR = 51;
    public static final byte DO = 52;

    public static final byte LBRACE = 53;
    public static final byte RBRACE = 54;

    public static final byte PLUS = 55;
    public static final byte MULT = 56;
    public static final byte MINUS = 57;
    public static final byte DIVIDE = 58;
    public static final byte MODULO = 59;
    public static final byte CIRCUMFLEX = 60;

    public static final byte EACH = 61;
    public static final byte AS = 62;
    public static final byte IN = 63;

    public static final byte STRUCTURE = 64;
    public static final byte NEW = 65;
    public static final byte OBJECT_POINTER = 66;
    public static final byte DOT = 67;
    public static final byte THEN = 68;

    public static final byte SEMI_COLON = 69;
    public static final byte THIS = 70;
    public static final byte LAMBDA_CALL = 71;
    public static final byte AT = 72;
    public static final byte TERNARY_MARK = 73;
    public static final byte COLON = 74;

    public static final byte TRY = 75;
    public static final byte CATCH = 76;
    public static final byte CONCAT = 77;

    public static final byte HEXADECIMAL = 78;
    public static final byte OCTAL = 79;
    public static final byte BINARY = 80;

    public static final byte INCLUDES = 81;
    public static final byte IMPORT = 82;
    public static final byte ALIASES = 83;

    public static final byte RETURN = 84;
    public static final byte BREAK = 85;

    public static final byte NEGATION = 86;
    public static final byte VAR_BY_REF = 87;
    public static final byte INDEX_ACCESSOR = 88;
    public static final byte GOTO = 89;
    public static final byte LABEL = 90;
    public static final byte NEGATIVE = 91;
    public static final byte DEFINE = 92;
    public static final byte ASSERTS = 93;
    public static final byte INHERITS = 94;
    public static final byte COUNT = 95;
    public static final byte ALT_VALUE = 96;
    public static final byte TO = 97;

    /**
     * No constant takes the values 98 to 115, so CUSTOM_MODULE and the type codes that follow sit
     * apart from the keyword codes.
     */
    public static final byte CUSTOM_MODULE = 116;
    
    /**
     * These type codes come only from the case-insensitive first switch in StringToByteCode. No
     * word maps to FUNCTION_TYPE, and no constant uses 122.
     */
    public static final byte MIXED_TYPE = 117;
    public static final byte STRING_TYPE = 118;
    public static final byte NUMBER_TYPE = 119;
    public static final byte BOOLEAN_TYPE = 120;
    public static final byte LIST_TYPE = 121;
    public static final byte FUNCTION_TYPE = 123;
    public static final byte OBJECT_TYPE = 124;
    
    /**
     * Both "increase" and "by" map to this one code, so a caller must inspect the word text to
     * tell them apart.
     */
    public static final byte SPECIAL_KEYWORD = 125;

    // Returns the byte code of a given operator
    @Override
    public byte StringToByteCode(String word)
    {
        // Type names are matched case-insensitively
        switch (word.toLowerCase())
        {
            // This switch runs before every other test, so a word such as "String", "LIST" or
            // "Object" in any case yields a type code and can never reach the identifier test. The
            // word must not be null, since the toLowerCase call would throw NullPointerException.
            case "string":
                return STRING_TYPE;
            case "number":
                return NUMBER_TYPE;
            case "boolean":
                return BOOLEAN_TYPE;
            case "list":
                return LIST_TYPE;
            case "object":
                return OBJECT_TYPE;
            case "mixed":
                return MIXED_TYPE;
        }

        // Unlike the first switch, these comparisons are case-sensitive. For example "Import"
        // misses here, matches none of the later exact checks, and ends as NAME through the
        // identifier pattern.
        switch (word)
        {
            case "includes":
                return INCLUDES;
            case "import":
                return IMPORT;
            case "define":
                return DEFINE;
            case "asserts":
                return ASSERTS;
            case "$":
                return VAR;
            case "&$":
                return VAR_BY_REF;
            case "label":
                return LABEL;
            case "goto":
                return GOTO;
        }
       
            // The prefix must be 0 or 1 followed by a lower-case marker. So "0xFF" and "1x1F" give
            // HEXADECIMAL, while "0XFF" matches no pattern here, is not an identifier because it
            // starts with a digit, and ends as RESERVED.
            if (word.matches("(0|1)x[0-9A-Fa-f]+"))
            {
                return HEXADECIMAL;
            }
            else if (word.matches("(0|1)o[0-7]+"))
            {
                return OCTAL;
            }
            else if (word.matches("(0|1)b[01]+"))
            {
                return BINARY;
            }
            else if (word.matches(TYPE_INT))
            {
                return INT;
            }
            else if (word.matches(TYPE_DOUBLE))
            {
                return DOUBLE;
            }
            else if (word.matches(TYPE_BOOLEAN))
            {
                return BOOL;
            }
            else if (word.matches(TYPE_STRING))
            {
                return STRING;
            }
            else if (word.equals("return"))
            {
                return RETURN;
            }
            else if (word.equals("break"))
            {
                return BREAK;
            }
            else if (word.equals("="))
            {
                return ASSIGN;
            }
            else if (word.equals("function"))
            {
                return FUNCTION;
            }
            else if (word.equals("fn"))
            {
                return FUNCTION;
            }
            else if (word.equals("aliases"))
            {
                return ALIASES;
            }
            else if (word.equals("end"))
            {
                return END;
            }
            else if (word.equals("("))
            {
                return LBRA;
            }
            else if (word.equals(")"))
            {
                return RBRA;
            }
            else if (word.equals(","))
            {
                return COMMA;
            }
            else if (word.equals("try"))
            {
                return TRY;
            }
            else if (word.equals("catch"))
            {
                return CATCH;
            }
            else if (word.equals("on_error"))
            {
                return CATCH;
            }
            else if (word.equals("if"))
            {
                return IF;
            }
            else if (word.equals("then"))
            {
                return THEN;
            }
            else if (word.equals("else"))
            {
                return ELSE;
            }
            else if (word.equals("elseif"))
            {
                return ELSEIF;
            }
            else if (word.equals("when"))
            {
                return WHEN;
            }
            else if (word.equals("switch"))
            {
                return SWITCH;
            }
            else if (word.equals("is"))
            {
                return IS;
            }
            else if (word.equals("case"))
            {
                return CASE;
            }
            else if (word.equals("otherwise"))
            {
                return OTHERWISE;
            }
            else if (word.equals("default"))
            {
                return DEFAULT;
            }
            else if (word.equals("while"))
            {
                return WHILE;
            }
            else if (word.equals("until"))
            {
                return UNTIL;
            }
            else if (word.equals("for"))
            {
                return FOR;
            }
            else if (word.equals("inherits"))
            {
                return INHERITS;
            }
            else if (word.equals("count"))
            {
                return COUNT;
            }
            else if (word.equals("increase") || word.equals("by"))
            {
                return SPECIAL_KEYWORD;
            }
            else if (word.equals("to"))
            {
                return TO;
            }
            else if (word.equals("=="))
            {
                return EQUAL;
            }
            else if (word.equals("==="))
            {
                return EXACTLY_EQUAL;
            }
            else if (word.equals(">"))
            {
                return GT;
            }
            else if (word.equals("<"))
            {
                return LT;
            }
            else if (word.equals(">="))
            {
                return GTE;
            }
            else if (word.equals("<="))
            {
                return LTE;
            }
            else if (word.equals("!="))
            {
                return NEQUAL;
            }
            else if (word.equals("&&") || word.equals("and") || word.equals("\u2227"))
            {
                return LAND;
            }
            else if (word.equals("||") || word.equals("or") || word.equals("\u2228"))
            {
                return LOR;
            }
            else if (word.equals("!"))
            {
                return NEGATION;
            }
            else if (word.equals("&"))
            {
                return CONCAT;
            }
            else if (word.equals("loop"))
            {
                return LOOP;
            }
            else if (word.equals("["))
            {
                return LSQBR;
            }
            else if (word.equals("]"))
            {
                return RSQBR;
            }
            else if (word.equals("do"))
            {
                return DO;
            }
            else if (word.equals("{"))
            {
                return LBRACE;
            }
            else if (word.equals("}"))
            {
                return RBRACE;
            }
            else if (word.equals("each"))
            {
                return EACH;
            }
            else if (word.equals("as"))
            {
                return AS;
            }
            else if (word.equals("in"))
            {
                return IN;
            }
            else if (word.equals("++"))
            {
                return INCREMENT;
            }
            else if (word.equals("--"))
            {
                return DECREMENT;
            }
            else if (word.equals("+"))
            {
                return PLUS;
            }
            else if (word.equals("-"))
            {
                return MINUS;
            }
            else if (word.equals("*"))
            {
                return MULT;
            }
            else if (word.equals("/"))
            {
                return DIVIDE;
            }
            else if (word.equals("%"))
            {
                return MODULO;
            }
            else if (word.equals("^"))
            {
                return CIRCUMFLEX;
            }
            else if (word.equals("struct") || word.equals("class") || word.equals("structure"))
            {
                return STRUCTURE;
            }
            else if (word.equals("new") || word.equals("copyof"))
            {
                return NEW;
            }
            else if (word.equals("->"))
            {
                return OBJECT_POINTER;
            }
            else if (word.equals("=>"))
            {
                return ASSOCIATION;
            }
            else if (word.equals("null"))
            {
                return NULL;
            }
            else if (word.equals("."))
            {
                return DOT;
            }
            else if (word.equals("this") || word.equals("self"))
            {
                return THIS;
            }
            else if (word.equals(";"))
            {
                return SEMI_COLON;
            }
            else if (word.equals("@"))
            {
                return AT;
            }
            else if (word.equals("private"))
            {
                return PRIVATE;
            }
            else if (word.equals("public"))
            {
                return PUBLIC;
            }
            else if (word.equals("undefined"))
            {
                return UNDEFINED;
            }
            else if (custom_modules != null && custom_modules.contains(word))
            {
                return CUSTOM_MODULE;
            }
            else if (word.matches(IDENTIFIER))
            {
                return NAME;
            }
            else if (word.equals("??"))
            {
                return ALT_VALUE;
            }
            else if (word.equals("?"))
            {
                return TERNARY_MARK;
            }
            else if (word.equals(":"))
            {
                return COLON;
            }

        // If all else fails, return reserved
        return RESERVED;
    }

    // Returns the name of a given byte code
    @Override
    public String SymbolToString(int code)
    {
        // The int parameter accepts the byte constants through widening, and each case label is
        // one of those constants.
        switch (code)
        {

            // Several display names differ from the constant names: LBRA gives "LBRACKET", MULT
            // gives "MULTIPLY", OBJECT_POINTER gives "ACCESSOR", AT gives "DOCUMENTATION",
            // TERNARY_MARK gives "QUESTION", STRUCTURE gives "STRUCT" and LAMBDA_CALL gives
            // "ANONYMOUS_FUNCTION_CALL".
            case PARAMETERS:
                return "PARAMETERS";
            case NULL:
                return "NULL";
            case UNDEFINED:
                return "UNDEFINED";
            case RESERVED:
                return "RESERVED";
            case PRIVATE:
                return "PRIVATE";
            case PUBLIC:
                return "PUBLIC";
            case END:
                return "END";
            case LBRA:
                return "LBRACKET";
            case RBRA:
                return "RBRACKET";
            case COMMA:
                return "COMMA";
            case IF:
                return "IF";
            case ELSE:
                return "ELSE";
                
            case GT:
                return "GT";
            case CUSTOM_MODULE:
                return "CUSTOM_MODULE";
            case LT:
                return "LT";
            case GTE:
                return "GTE";
            case LTE:
                return "LTE";
            case EQUAL:
                return "EQUAL";
            case NEQUAL:
                return "NEQUAL";
            case LAND:
                return "LAND";
            case LOR:
                return "LOR";
            case ALIASES:
                return "ALIASES";
            case IMPORT:
                return "IMPORT";
            case INCLUDES:
                return "INCLUDES";
            case WHILE:
                return "WHILE";
            case SEMI_COLON:
                // The display name uses a hyphen, "SEMI-COLON", unlike the underscore in the
                // constant name.
                return "SEMI-COLON";
            case FOR:
                return "FOR";
            case INCREMENT:
                return "INCREMENT";
            case DECREMENT:
                return "DECREMENT";
            case PRE_INCREMENT:
                return "PRE_INCREMENT";
            case PRE_DECREMENT:
                return "PRE_DECREMENT";
            case POST_INCREMENT:
                return "POST_INCREMENT";
            case POST_DECREMENT:
                return "POST_DECREMENT";
            case VAR:
                return "VAR";
            case NEW:
                return "NEW";
            case PLUS:
                return "PLUS";
            case MULT:
                return "MULTIPLY";
            case MINUS:
                return "MINUS";
            case DIVIDE:
                return "DIVIDE";
            case MODULO:
                return "MODULO";
            case CIRCUMFLEX:
                return "CIRCUMFLEX";
            case LBRACE:
                return "LBRACE";
            case RBRACE:
                return "RBRACE";
            case LSQBR:
                return "LSQBR";
            case RSQBR:
                return "RSQBR";
            case DO:
                return "DO";
            case BREAK:
                return "BREAK";
            case LOOP:
                return "LOOP";
            case ASSIGN:
                return "ASSIGN";
            case RETURN:
                return "RETURN";

            case NAME:
                return "NAME";
            case FUNCTION:
                return "FUNCTION";
            case WHEN:
                return "WHEN";
            case IS:
                return "IS";
            case AS:
                return "AS";
            case OTHERWISE:
                return "OTHERWISE";
            case ELSEIF:
                return "ELSEIF";
            case DOUBLE:
                return "DOUBLE";
            case INT:
                return "INT";
            case BOOL:
                return "BOOL";
            case THIS:
                return "THIS";
            case LIST:
                return "LIST";
            case ASSOCIATION:
                return "ASSOCIATION";
            case NEGATIVE:
                return "NEGATIVE";
            case UNTIL:
                return "UNTIL";
            case STRING:
                return "STRING";
            case STRUCTURE:
                return "STRUCT";
            case OBJECT_POINTER:
                return "ACCESSOR";
            case DOT:
                return "DOT";   
            case EACH:
                return "EACH";
            case LAMBDA_CALL:
                return "ANONYMOUS_FUNCTION_CALL";
            case AT:
                return "DOCUMENTATION";
            case TERNARY_MARK:
                return "QUESTION";
            case COLON:
                return "COLON";
            case CONCAT:
                return "CONCAT";
            case DEFINE:
                return "DEFINE";
            case ASSERTS:
                return "ASSERTS";
            case NEGATION:
                return "NEGATION";
            case INDEX_ACCESSOR:
                return "INDEX_ACCESSOR";
            case NUMBER_TYPE:
                // NUMBER_TYPE is the only type code with a case here, and it reads "NUMBER".
                return "NUMBER";
        }
        // Codes without a case fall through to this line. For example HEXADECIMAL, which is 78,
        // produces "!!UNKNOWN!!78", and STRING_TYPE produces "!!UNKNOWN!!118".
        return "!!UNKNOWN!!" + code;
    }

    // Returns an string array of the special characters used by the language
    @Override
    public String[] ListOfSpecialCharacters()
    {
        // Every character in each entry of ListOfSubsequentCharacters also appears in this list.
        // Space is included alongside the whitespace list.
        return new String[]
        {
            " ", "(", ")", ",", "[", "]", "=", "<", ">", "!", "&", "|",
            "{", "}", "+", "-", "/", "*", "%", "@", ".", ";", "?", ":", "$", "^", "\u2227", "\u2228"
        };
    }

    // Returns an string array of the multiple character strings used by the language
    @Override
    public String[] ListOfSubsequentCharacters()
    {
        // Each entry here is two or three characters long. StringToByteCode maps each entry to its
        // own code except "**", for which it has no branch.
        return new String[]
        {
            "++", "--", "=>", "->", "&$", "===", "==", ">=", "<=", "!=", "&&", "||", "**", "??"
        };
    }
    
    @Override
    public char[] ListOfQuoteTypes()
    {
        // These are the same two delimiters TYPE_STRING accepts, so a quoted word produced with
        // either quote character is classified as STRING.
        return new char[]{'"', '\''};
    }

    // Returns an string array of the whitespace characters used by the language
    @Override
    public String[] ListOfWhitespaces()
    {
        // Both the separate "\r" and "\n" entries and the combined "\r\n" are listed, as is
        // Main.NEW_LINE.
        return new String[]
        {
            " ", "\n", "\r", "\r\n", "\t", "\u00a0", Main.NEW_LINE
        };
    }

    @Override
    public String[] ListOfBoundWords()
    {
        // The one bound word "$" is also the word that StringToByteCode maps to VAR.
        return new String[]
        {
            "$"
        };
    }

    @Override
    public ArrayList<ZenithParser.MultilineComment> ListOfComments()
    {
        // A new list is built on each call, so a caller that changes the returned list does not
        // affect later calls.
        ArrayList<ZenithParser.MultilineComment> comments = new ArrayList<>();
        comments.add(new ZenithParser.MultilineComment("/*", "*/"));
        // The single-line comment is expressed as a pair whose end marker is Main.NEW_LINE, so it
        // runs from "//" to the next new line in the same form as the block comment.
        comments.add(new ZenithParser.MultilineComment("//", Main.NEW_LINE));
        return comments;
    }
}
