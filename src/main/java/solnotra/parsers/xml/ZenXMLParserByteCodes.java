/*
 * Tokeniser rules for the XML parser: StringToByteCode sorts each word into a byte code, and the
 * List methods give the parser its special characters, quote marks, whitespace and comment
 * markers. ZenXMLParser walks tags and attributes by these codes, chiefly NAME, LT, GT, EQUALS and
 * FORWARD_SLASH.
 */
package solnotra.parsers.xml;

import solnotra.zpe.core.Main;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.util.ArrayList;

class ZenXMLParserByteCodes implements Tokeniser
{
	//INT RULE
    //Matches 1
    //Matches (integer)
    //Matches (integer)E(integer)
    //Matches -(integer)
    //DOES NOT MATCH 0
	static final String VAR_INT = "(((-[0-9]+)|[1-9][0-9]*)(E[0-9]+)?)";
	
	//FLOAT RULE
    //2.5
    //-22.23
    //9.1E100
	static final String VAR_DOUBLE = "(-?[0-9]+((\\.)?[0-9]*))(E[0-9]+)?";
	
	//STRING RULE
    //"example"
	static final String VAR_STRING = "(\".*\")|('.*')";
	
	//NULL
	static final String VAR_NULL = "null";
	
	//TRUE
	static final String VAR_TRUE = "true";
	
	//FALSE
	static final String VAR_FALSE = "false";
	
	
	//BOOLEAN
	static final String VAR_BOOLEAN = "(" + VAR_TRUE + "|" + VAR_FALSE + ")";
	
	//NAME_STRING
	static final String NAME_STRING = "(_?[A-z][:A-z0-9_]*)";
	
	//INT
	public static final byte INT = 0;
	//DOUBLE
	public static final byte DOUBLE = 1;
	//BOOL
	public static final byte BOOL = 2;
	//STRING
	public static final byte STRING = 3;
	//LIST
	public static final byte LIST = 4;
	//NAME
	public static final byte NAME = 5;
	
	//SPECIAL IDENTIFIERS
	//LT
	public static final byte LT = 10;
	//GT
	public static final byte GT = 11;
	//EQUALS
	public static final byte EQUALS = 12;
	//QUESTION
	public static final byte QUESTION = 13;
	//FORWARD_SLASH
	public static final byte FORWARD_SLASH = 14;

	@Override
	public byte StringToByteCode(String word)
	{
		// Patterns are tried in this order and the first match wins: "-3" and "1E5" give INT,
		// while "0" fails VAR_INT and "2.5" has a dot, so both fall to DOUBLE; "true" gives BOOL
		// even though NAME_STRING would also match it.
		if (word.matches(VAR_INT))
		{
			return INT;
		}
		else if (word.matches(VAR_DOUBLE))
		{
			return DOUBLE;
		}
		else if (word.matches(VAR_BOOLEAN))
		{
			return BOOL;
		}
		else if (word.matches(VAR_STRING))
		{
			return STRING;
		}
		else if (word.matches(NAME_STRING))
		{
			// Element and attribute names such as "xml:lang" end here, since NAME_STRING allows
			// colons after the first letter.
			return NAME;
		}
		else if (word.equals("<"))
		{
			return LT;
		}
		else if (word.equals(">"))
		{
			return GT;
		}
		else if (word.equals("="))
		{
			return EQUALS;
		}
		else if (word.equals("?"))
		{
			return QUESTION;
		}
		else if (word.equals("/"))
		{
			return FORWARD_SLASH;
		}

		// A word that no rule matches, such as a lone "-", gives -1.
		return -1;
	}

	@Override
	public String SymbolToString(int symbol)
	{
		// Gives a readable name for a symbol; any code without a case here gives "!UNKNOWN!".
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
			case LT:
				return "LT";
			case GT:
				return "GT";
			case EQUALS:
				return "EQUALS";
			case QUESTION:
				return "QUESTION";
			case FORWARD_SLASH:
				return "FORWARD_SLASH";
			default:
				return "!UNKNOWN!";
		}
	}

	@Override
	public String[] ListOfSpecialCharacters()
	{
		// Space, "=", "<", ">" and "/" are handed to the parser as special characters; "?" has a
		// byte code but is not listed among them.
		String[] specialCharacters =
		{
				" ", "=", "<", ">", "/"
		};
		return specialCharacters;
	}

	@Override
	public String[] ListOfSubsequentCharacters()
	{
		// This tokeniser uses no subsequent characters and no bound words.
		return new String[0];
	}

	@Override
	public char[] ListOfQuoteTypes()
	{
		// Both double and single quotes are listed, matching the two forms VAR_STRING accepts.
		char [] quote_types = 
		{
			'"','\''
		};
		return quote_types;
	}

	@Override
	public String[] ListOfWhitespaces()
	{
		// Main.NEW_LINE is listed beside "\n" and "\r", so the platform line separator also counts
		// as whitespace.
		String[] whitespaces =
		{
				" ", "\n","\r", Main.NEW_LINE
		};
		return whitespaces;
	}

	@Override
	public String[] ListOfBoundWords()
	{
		String[] bound_words = new String[0];
		return bound_words;
	}

	@Override
	public ArrayList<ZenithParser.MultilineComment> ListOfComments()
	{
            ArrayList<ZenithParser.MultilineComment> comments = new ArrayList<>();
            // XML comments are given as opening with "<!--" and closing with "-->".
            comments.add(new ZenithParser.MultilineComment("<!--", "-->"));
            return comments;
	}

}
