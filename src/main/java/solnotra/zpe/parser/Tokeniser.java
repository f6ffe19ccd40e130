package solnotra.zpe.parser;

import java.util.ArrayList;

/**
 * Tells ZenithParser how to split a text into words and which byte code each word gets. Each
 * language read through ZenithParser (YASS, web pages, JSON, XML, CSV) supplies one.
 */
public interface Tokeniser {

	/**
	 * Gives the byte code of a word. A quoted word is passed with its quotes, so a pattern for
	 * strings can match them. The parser keeps -2 for the end of the input.
	 *
	 * @param word the word as read, lower-cased when the parser is case-insensitive
	 * @return the byte code of the word
	 */
	byte StringToByteCode(String word);

	/**
	 * Gives a readable name for a byte code.
	 *
	 * @param symbol the byte code
	 * @return the name of the code
	 */
	String SymbolToString(int symbol);

	/**
	 * Characters that are words of their own and split the words around them.
	 *
	 * @return the special characters
	 */
	String[] ListOfSpecialCharacters();

	/**
	 * Strings of several characters that are read as one word, such as "==" or "->". The longest
	 * one that matches is taken.
	 *
	 * @return the subsequent strings
	 */
	String[] ListOfSubsequentCharacters();

	/**
	 * Characters that open a quoted word. The word runs to the same character, spaces and special
	 * characters included, unless that character is escaped with a backslash.
	 *
	 * @return the quote characters
	 */
	char[] ListOfQuoteTypes();

	/**
	 * Strings that separate words and are no word themselves. One that is also a special character
	 * and is not the plain space is a word of its own.
	 *
	 * @return the whitespace strings
	 */
	String[] ListOfWhitespaces();

	/**
	 * Words that stand alone even when written against the next word, such as "$" in "$count".
	 *
	 * @return the bound words
	 */
	String[] ListOfBoundWords();

	/**
	 * Comments, skipped from their start string to their end string. Null means no comments.
	 *
	 * @return the comments, or null
	 */
	ArrayList<ZenithParser.MultilineComment> ListOfComments();
}
