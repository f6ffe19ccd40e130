/*
 * Classifies CSV token text for the ZenithParser that ZenCSVParser builds: StringToByteCode turns
 * each token into a byte code, and the list methods supply the separator, quote, whitespace and
 * comment settings the parser is created with. ZenCSVParser only branches on COMMA and NEWLINE, so
 * every other code, -1 included, ends up as a cell value.
 */
package solnotra.parsers.csv;

import solnotra.zpe.core.Main;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.util.ArrayList;

class ZenCSVParserByteCodes implements Tokeniser
{

    static final String VAR_INT = "(((-[0-9]+)|[1-9][0-9]*)(E[0-9]+)?)";
    static final String VAR_DOUBLE = "(-?[0-9]+((\\.)?[0-9]*))(E[0-9]+)?";
    static final String VAR_STRING = "(\".*\")|('.*')";
    static final String VAR_NULL = "null";
    static final String VAR_TRUE = "true";
    static final String VAR_FALSE = "false";
    static final String VAR_BOOLEAN = "(" + VAR_TRUE + "|" + VAR_FALSE + ")";
    static final String NAME_STRING = "(_?[A-z][A-z0-9_]*)|!"; //the ! matches the END character

    public static final byte INT = 0;
    public static final byte DOUBLE = 1;
    public static final byte BOOL = 2;
    public static final byte STRING = 3;

    public static final byte COMMA = 11;

    public static final byte NEWLINE = 12;

    @Override
    public byte StringToByteCode(String value)
    {
        // Checks run in order and the first match wins: "42" and "-7" are INT, while "0" and "3.5"
        // fail VAR_INT, which needs a minus or a leading non-zero digit, and fall through to
        // DOUBLE.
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
        if(value.matches(VAR_STRING))
        {
            return STRING;
        }
        if (value.equals(","))
        {
            return COMMA;
        }
        if (value.equals(Main.NEW_LINE))
        {
            return NEWLINE;
        }
        // Unmatched text such as a bare word gives -1, which the CSV reader still keeps as a value
        // because it only tests for COMMA and NEWLINE.
        return -1;
    }

    @Override
    public String SymbolToString(int symbol)
    {
        // Only the four value codes have names; COMMA and NEWLINE give "!UNKNOWN!".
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
        }
        return "!UNKNOWN!";
    }

    @Override
    public String[] ListOfSpecialCharacters()
    {
        String[] special = {" ", Main.NEW_LINE, ","};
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
        // Both quote characters are registered, matching the two forms VAR_STRING accepts.
        char[] quote_types = {'\"', '\''};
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
        ArrayList<ZenithParser.MultilineComment> comments = new ArrayList<>();
        comments.add(new ZenithParser.MultilineComment("<!--", "-->"));
        return comments;
    }
}
