/*
 * Gives the ZenithParser used by ZenJSONParser the token classes of JSON: StringToByteCode maps
 * each token's text to one of the byte constants the reader compares against, and the list methods
 * supply the separator, quote and whitespace characters. Value codes sit in 0 to 5 and punctuation
 * in 10 to 15, with -1 for text that fits neither.
 */
package solnotra.parsers.json;

import solnotra.zpe.core.Main;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.util.ArrayList;

class ZenJSONParserByteCodes implements Tokeniser
{

    static final String VAR_INT = "(((-[0-9]+)|[1-9][0-9]*)(E[0-9]+)?)";
    static final String VAR_DOUBLE = "(-?[0-9]+((\\.)?[0-9]*))(E[0-9]+)?";
    /**
     * Any token wrapped in double or single quotes counts as a string.
     */
    static final String VAR_STRING = "(\".*\")|('.*')";
    static final String VAR_NULL = "null";
    static final String VAR_TRUE = "true";
    static final String VAR_FALSE = "false";
    static final String VAR_BOOLEAN = "(" + VAR_TRUE + "|" + VAR_FALSE + ")";
    static final String NAME_STRING = "(_?[A-z][A-z0-9_]*)";

    public static final byte INT = 0;
    public static final byte DOUBLE = 1;
    public static final byte BOOL = 2;
    public static final byte STRING = 3;
    public static final byte LIST = 4;
    public static final byte NULL = 5;
    public static final byte COLON = 10;
    public static final byte COMMA = 11;
    public static final byte LSQBR = 12;
    public static final byte RSQBR = 13;
    public static final byte LBRACE = 14;
    public static final byte RBRACE = 15;

    @Override
    public byte StringToByteCode(String value)
    {
        // Order matters: VAR_DOUBLE also matches "42", so INT is tried first; "0" fails VAR_INT,
        // which needs a minus or a leading non-zero digit, and is classed DOUBLE.
        if(value.matches(VAR_INT))
        {
            return INT;
        }
        if(value.matches(VAR_DOUBLE))
        {
            return DOUBLE;
        }
        if(value.matches(VAR_BOOLEAN))
        {
            return BOOL;
        }
        if(value.matches(VAR_NULL))
        {
            return NULL;
        }
        if(value.matches(VAR_STRING))
        {
            return STRING;
        }
        if (value.equals(","))
        {
            return COMMA;
        }
        if (value.equals("["))
        {
            return LSQBR;
        }
        if (value.equals("]"))
        {
            return RSQBR;
        }
        if (value.equals("{"))
        {
            return LBRACE;
        }
        if (value.equals("}"))
        {
            return RBRACE;
        }
        if (value.equals(":"))
        {
            return COLON;
        }
        // Bare words such as "abc" get -1, which JSONValueToValueObject rejects as an unexpected
        // value.
        return -1;
    }

    @Override
    public String SymbolToString(int symbol)
    {
        // Every constant declared above has a name here; other values give "!UNKNOWN!".
        switch (symbol)
        {
            case INT:
                return "INT";
            case DOUBLE:
                return "DOUBLE";
            case BOOL:
                return "BOOL";
            case STRING:
                return "STRING";
            case LIST:
                return "LIST";
            case NULL:
                return "NULL";
            case RBRACE:
                return "RBRACE";
            case LBRACE:
                return "LBRACE";
            case RSQBR:
                return "RSQBR";
            case LSQBR:
                return "LSQBR";
            case COMMA:
                return "COMMA";
            case COLON:
                return "COLON";
        }
        return "!UNKNOWN!";
    }

    @Override
    public String[] ListOfSpecialCharacters()
    {
        // The space and each structural character of JSON are listed, and StringToByteCode maps
        // every listed character except the space.
        String[] special = {" ", "[", "]", "{", "}", ":", ","};
        return special;
    }

    @Override
    public String[] ListOfSubsequentCharacters()
    {
        return new String[0];
    }

    @Override
    public char[] ListOfQuoteTypes()
    {
        // Only the double quote is registered as a quote character, as in JSON.
        char[] quote_types = {'\"'};
        return quote_types;
    }

    @Override
    public String[] ListOfWhitespaces()
    {
        String[] whitespaces = {" ", "\n", "\r", Main.NEW_LINE};
        return whitespaces;
    }

    @Override
    public String[] ListOfBoundWords()
    {
        String[] bound_words = {};
        return bound_words;
    }

    @Override
    public ArrayList<ZenithParser.MultilineComment> ListOfComments()
    {
        // No comment delimiters are supplied; null is returned here, where the CSV tokeniser
        // returns a list.
        return null;
    }
}
