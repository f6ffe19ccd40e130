package solnotra.zpe.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text word by word and gives each word the byte code its Tokeniser assigns. The
 * tokeniser decides which strings are whitespace, special characters, subsequent strings, quotes,
 * bound words and comments.
 *
 * Before the first GetNextSymbol there is no current word: the word is empty and the symbol is
 * -1. After the last word the symbol is -2 and the word is empty.
 */
public class ZenithParser {

	public static final String VERSION = "1.0";

	/**
	 * A comment that runs from its start string to its end string, both included.
	 */
	public static class MultilineComment {

		private final String start;
		private final String end;

		public MultilineComment(String start, String end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * One word found in the program, or the end of the program when text is null.
	 */
	private static class Word {

		String text = null;
		boolean quoted = false;
		int start;
		int end;
		String whitespace = "";
	}

	public static final byte END_OF_INPUT = -2;

	private String program;
	private final boolean case_insensitive;
	private final Tokeniser tokeniser;

	private final String[] special_characters;
	private final String[] subsequent_characters;
	private final char[] quote_types;
	private final String[] whitespaces;
	private final String[] bound_words;
	private final List<MultilineComment> comments;

	// The character offset just past the current word.
	private int program_counter = 0;
	private int word_start = 0;
	private String current_word = "";
	private byte current_symbol = -1;
	private byte previous_symbol = -1;
	private String whitespace = "";
	private boolean at_end = false;
	private final List<String> word_list = new ArrayList<>();

	/**
	 * @param program the text to read
	 * @param caseInsensitive true to lower-case every word outside quotes before it is coded
	 * @param tokeniser the rules for splitting and coding words
	 */
	public ZenithParser(String program, boolean caseInsensitive, Tokeniser tokeniser) {
		this.program = program == null ? "" : program;
		this.case_insensitive = caseInsensitive;
		this.tokeniser = tokeniser;

		// The lists are read once, since tokenisers build a fresh array on every call.
		special_characters = NonEmpty(tokeniser.ListOfSpecialCharacters());
		subsequent_characters = NonEmpty(tokeniser.ListOfSubsequentCharacters());
		whitespaces = NonEmpty(tokeniser.ListOfWhitespaces());
		bound_words = NonEmpty(tokeniser.ListOfBoundWords());
		char[] quotes = tokeniser.ListOfQuoteTypes();
		quote_types = quotes == null ? new char[0] : quotes;

		comments = new ArrayList<>();
		List<MultilineComment> c = tokeniser.ListOfComments();
		if (c != null) {
			for (MultilineComment m : c) {
				if (m != null && m.start != null && !m.start.isEmpty()) {
					comments.add(m);
				}
			}
		}
	}

	//<editor-fold defaultstate="collapsed" desc="reading">
	/**
	 * Moves on one word.
	 *
	 * @return the code of the new current word, or -2 at the end of the input
	 */
	public byte GetNextSymbol() {
		previous_symbol = current_symbol;

		Word w = ReadWord(program_counter);
		whitespace = w.whitespace;
		word_start = w.start;
		program_counter = w.end;

		if (w.text == null) {
			at_end = true;
			current_word = "";
			current_symbol = END_OF_INPUT;
			return current_symbol;
		}

		current_word = Unquote(w);
		current_symbol = tokeniser.StringToByteCode(w.text);
		word_list.add(current_word);
		return current_symbol;
	}

	public byte GetCurrentSymbol() {
		return current_symbol;
	}

	/**
	 * @return the current word, without its quotes when it is a quoted word
	 */
	public String GetCurrentWord() {
		return current_word;
	}

	public byte GetPreviousSymbol() {
		return previous_symbol;
	}

	/**
	 * @return the code of the next word, without moving
	 */
	public byte PeekAhead() {
		return PeekAhead(1);
	}

	/**
	 * Gives the code of the word n words ahead without moving. Past the end it gives -2.
	 *
	 * @param n how many words ahead; 0 or less gives the current symbol
	 * @return the code of that word
	 */
	public byte PeekAhead(int n) {
		if (n <= 0) {
			return current_symbol;
		}
		if (at_end) {
			return END_OF_INPUT;
		}

		int position = program_counter;
		Word w = null;
		for (int i = 0; i < n; i++) {
			w = ReadWord(position);
			if (w.text == null) {
				return END_OF_INPUT;
			}
			position = w.end;
		}
		return tokeniser.StringToByteCode(w.text);
	}

	/**
	 * Replaces the current word, as when a constant's name is swapped for its value.
	 */
	public void SetCurrentWord(String word) {
		current_word = word;
	}

	/**
	 * Replaces the code of the current word.
	 */
	public void SetCurrentSymbol(byte symbol) {
		current_symbol = symbol;
	}

	/**
	 * @return true until a move has gone past the last word
	 */
	public boolean HasNext() {
		return !at_end;
	}

	/**
	 * @return true while there is text after the current word
	 */
	public boolean CheckProgramCounter() {
		return program_counter < program.length();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="position and text">
	public String GetProgram() {
		return program;
	}

	/**
	 * @return the character offset just past the current word
	 */
	public int GetProgramCounter() {
		return program_counter;
	}

	/**
	 * @return the line, counted from 1, on which the current word starts
	 */
	public int GetCurrentLine() {
		int line = 1;
		int limit = Math.min(word_start, program.length());
		for (int i = 0; i < limit; i++) {
			if (program.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/**
	 * @return the words read so far, in order, as GetCurrentWord gave them
	 */
	public List<String> GetWordList() {
		return word_list;
	}

	/**
	 * Inserts text right after the current word, so it is read next.
	 *
	 * @param text the text to insert
	 */
	public void InsertProgram(String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		program = program.substring(0, program_counter) + text + program.substring(program_counter);
		at_end = false;
	}

	/**
	 * @return the whitespace that stood before the current word
	 */
	public String GetWhitespace() {
		return whitespace;
	}

	/**
	 * Moves on until the current symbol is the given symbol, or the end of the input.
	 *
	 * @param symbol the code to stop at
	 * @return the program text between the word this started on and the word it stopped on,
	 * spacing kept
	 */
	public String ParseTo(byte symbol) {
		int from = program_counter;
		while (GetNextSymbol() != symbol && !at_end) {
			//move on
		}
		int to = at_end ? program.length() : word_start;
		if (to < from) {
			return "";
		}
		return program.substring(from, to);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="splitting">
	/**
	 * Reads the word that follows a position without changing any state.
	 */
	private Word ReadWord(int position) {
		Word w = new Word();
		int length = program.length();
		StringBuilder space = new StringBuilder();

		// Skip whitespace and comments
		while (position < length) {
			MultilineComment comment = CommentAt(position);
			if (comment != null) {
				position = CommentEnd(comment, position);
				continue;
			}
			String s = LongestMatch(whitespaces, position);
			if (s != null && !IsWordWhitespace(s)) {
				space.append(s);
				position += s.length();
				continue;
			}
			break;
		}

		w.whitespace = space.toString();
		w.start = position;
		w.end = position;

		if (position >= length) {
			return w;
		}

		char first = program.charAt(position);

		// A quoted word runs to the same quote, skipping escaped characters
		if (IsQuote(first)) {
			int i = position + 1;
			while (i < length) {
				char c = program.charAt(i);
				if (c == '\\') {
					i += 2;
					continue;
				}
				i++;
				if (c == first) {
					break;
				}
			}
			i = Math.min(i, length);
			w.text = program.substring(position, i);
			w.quoted = true;
			w.end = i;
			return w;
		}

		// Subsequent strings, special characters and bound words are words of their own
		String symbol = LongestSymbol(position, true);
		if (symbol != null) {
			w.text = symbol;
			w.end = position + symbol.length();
			return w;
		}

		int i = position + 1;
		while (i < length) {
			if (CommentAt(i) != null || IsQuote(program.charAt(i)) || LongestMatch(whitespaces, i) != null) {
				break;
			}
			// A dot between digits keeps a number whole
			if (program.charAt(i) == '.' && IsDigits(position, i) && i + 1 < length
					&& Character.isDigit(program.charAt(i + 1))) {
				i++;
				continue;
			}
			if (LongestSymbol(i, false) != null) {
				break;
			}
			i++;
		}

		String text = program.substring(position, i);
		if (case_insensitive) {
			text = text.toLowerCase();
		}
		w.text = text;
		w.end = i;
		return w;
	}

	/**
	 * Gives the longest subsequent string, special character or, at the start of a word, bound
	 * word at a position.
	 */
	private String LongestSymbol(int position, boolean at_word_start) {
		String best = LongestMatch(subsequent_characters, position);
		String s = LongestMatch(special_characters, position);
		if (s != null && (best == null || s.length() > best.length())) {
			best = s;
		}
		if (at_word_start) {
			s = LongestMatch(bound_words, position);
			if (s != null && (best == null || s.length() > best.length())) {
				best = s;
			}
		}
		return best;
	}

	private String LongestMatch(String[] list, int position) {
		String best = null;
		for (String s : list) {
			if (program.startsWith(s, position) && (best == null || s.length() > best.length())) {
				best = s;
			}
		}
		return best;
	}

	/**
	 * A whitespace string that is also a special character, other than the space, is a word.
	 */
	private boolean IsWordWhitespace(String s) {
		if (s.equals(" ")) {
			return false;
		}
		for (String c : special_characters) {
			if (c.equals(s)) {
				return true;
			}
		}
		return false;
	}

	private MultilineComment CommentAt(int position) {
		MultilineComment best = null;
		for (MultilineComment c : comments) {
			if (program.startsWith(c.start, position) && (best == null || c.start.length() > best.start.length())) {
				best = c;
			}
		}
		return best;
	}

	/**
	 * Gives the position just past the end of a comment, or the end of the program when it is not
	 * closed. A comment closed by a line break also ends at a line break of another system.
	 */
	private int CommentEnd(MultilineComment comment, int position) {
		int from = position + comment.start.length();
		String end = comment.end;
		if (end == null || end.isEmpty()) {
			return program.length();
		}
		if (end.equals("\n") || end.equals("\r\n") || end.equals("\r")) {
			for (int i = from; i < program.length(); i++) {
				if (program.charAt(i) == '\n') {
					return i + 1;
				}
				if (program.charAt(i) == '\r') {
					return program.startsWith("\r\n", i) ? i + 2 : i + 1;
				}
			}
			return program.length();
		}
		int i = program.indexOf(end, from);
		return i < 0 ? program.length() : i + end.length();
	}

	private boolean IsQuote(char c) {
		for (char q : quote_types) {
			if (q == c) {
				return true;
			}
		}
		return false;
	}

	private boolean IsDigits(int from, int to) {
		for (int i = from; i < to; i++) {
			if (!Character.isDigit(program.charAt(i))) {
				return false;
			}
		}
		return to > from;
	}

	/**
	 * Gives a word without its quotes when it is a quoted word.
	 */
	private static String Unquote(Word w) {
		String t = w.text;
		if (!w.quoted) {
			return t;
		}
		if (t.length() >= 2 && t.charAt(t.length() - 1) == t.charAt(0)) {
			return t.substring(1, t.length() - 1);
		}
		return t.substring(1);
	}

	private static String[] NonEmpty(String[] list) {
		List<String> out = new ArrayList<>();
		if (list != null) {
			for (String s : list) {
				if (s != null && !s.isEmpty()) {
					out.add(s);
				}
			}
		}
		return out.toArray(new String[0]);
	}
	//</editor-fold>
}
