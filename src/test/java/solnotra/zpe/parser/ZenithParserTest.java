package solnotra.zpe.parser;

import org.junit.Test;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests how ZenithParser splits text into words and moves through them.
 */
public class ZenithParserTest {

	/**
	 * A CSV-like tokeniser: the comma and the line break are words, the line break is also
	 * whitespace.
	 */
	static class LineTokeniser implements Tokeniser {

		@Override
		public byte StringToByteCode(String word) {
			if (word.equals(",")) {
				return 1;
			}
			if (word.equals(Main.NEW_LINE)) {
				return 2;
			}
			return 0;
		}

		@Override
		public String SymbolToString(int symbol) {
			return "" + symbol;
		}

		@Override
		public String[] ListOfSpecialCharacters() {
			return new String[]{" ", Main.NEW_LINE, ","};
		}

		@Override
		public String[] ListOfSubsequentCharacters() {
			return new String[0];
		}

		@Override
		public char[] ListOfQuoteTypes() {
			return new char[]{'"'};
		}

		@Override
		public String[] ListOfWhitespaces() {
			return new String[]{" ", "\n", "\r", Main.NEW_LINE};
		}

		@Override
		public String[] ListOfBoundWords() {
			return new String[0];
		}

		@Override
		public ArrayList<ZenithParser.MultilineComment> ListOfComments() {
			return null;
		}
	}

	private static ZenithParser yass(String code) {
		return new ZenithParser(code, false, new YASSByteCodes());
	}

	private static List<String> words(ZenithParser p) {
		List<String> out = new ArrayList<>();
		while (p.GetNextSymbol() != -2) {
			out.add(p.GetCurrentWord());
		}
		return out;
	}

	private static List<Byte> symbols(String code) {
		ZenithParser p = yass(code);
		List<Byte> out = new ArrayList<>();
		while (p.GetNextSymbol() != -2) {
			out.add(p.GetCurrentSymbol());
		}
		return out;
	}

	@Test
	public void quotedWordKeepsSpacesAndLosesQuotes() {
		ZenithParser p = yass("print(\"a b\") 'x \\' y'");
		assertEquals(List.of("print", "(", "a b", ")", "x \\' y"), words(p));
		assertEquals(List.of(YASSByteCodes.NAME, YASSByteCodes.LBRA, YASSByteCodes.STRING, YASSByteCodes.RBRA, YASSByteCodes.STRING),
				symbols("print(\"a b\") 'x \\' y'"));
	}

	@Test
	public void caseInsensitiveLowersWordsOutsideQuotes() {
		ZenithParser p = new ZenithParser("PRINT(\"MiXed\")", true, new YASSByteCodes());
		assertEquals(List.of("print", "(", "MiXed", ")"), words(p));
	}

	@Test
	public void commentsAreSkipped() {
		ZenithParser p = yass("a /* x y */ b // z" + Main.NEW_LINE + "c");
		assertEquals(List.of("a", "b", "c"), words(p));
	}

	@Test
	public void subsequentStringsTakeTheLongestMatch() {
		assertEquals(List.of(YASSByteCodes.EXACTLY_EQUAL, YASSByteCodes.EQUAL, YASSByteCodes.ASSIGN,
				YASSByteCodes.OBJECT_POINTER, YASSByteCodes.VAR_BY_REF, YASSByteCodes.NAME),
				symbols("=== == = -> &$x"));
	}

	@Test
	public void dotBetweenDigitsKeepsANumberWhole() {
		assertEquals(List.of(YASSByteCodes.DOUBLE, YASSByteCodes.NAME, YASSByteCodes.DOT, YASSByteCodes.NAME),
				symbols("1.5 x.y"));
	}

	@Test
	public void boundWordStandsAlone() {
		assertEquals(List.of("$", "count", "=", "1"), words(yass("$count=1")));
	}

	@Test
	public void lineBreakListedAsSpecialIsAWord() {
		ZenithParser p = new ZenithParser("a,b" + Main.NEW_LINE + "1", false, new LineTokeniser());
		assertEquals(List.of("a", ",", "b", Main.NEW_LINE, "1"), words(p));
	}

	@Test
	public void insertedProgramIsReadNext() {
		ZenithParser p = yass("includes \"f.yass\" $after");
		p.GetNextSymbol();
		p.GetNextSymbol();
		assertEquals("f.yass", p.GetCurrentWord());
		p.InsertProgram(" end ");
		assertEquals(List.of("end", "$", "after"), words(p));
	}

	@Test
	public void parseToReturnsTheTextBetween() {
		ZenithParser p = yass("a ( b  \"c\" ) d");
		p.GetNextSymbol();
		p.GetNextSymbol();
		assertEquals(" b  \"c\" ", p.ParseTo(YASSByteCodes.RBRA));
		assertEquals(YASSByteCodes.RBRA, p.GetCurrentSymbol());
		assertEquals(YASSByteCodes.NAME, p.GetNextSymbol());
	}

	@Test
	public void peekAheadDoesNotMove() {
		ZenithParser p = yass("$x = 2.5 + \"s t\"");
		p.GetNextSymbol();
		assertEquals(YASSByteCodes.NAME, p.PeekAhead());
		assertEquals(YASSByteCodes.DOUBLE, p.PeekAhead(3));
		assertEquals(YASSByteCodes.STRING, p.PeekAhead(5));
		assertEquals(-2, p.PeekAhead(6));
		assertEquals("$", p.GetCurrentWord());
		assertEquals(YASSByteCodes.VAR, p.GetCurrentSymbol());
		assertEquals(YASSByteCodes.NAME, p.GetNextSymbol());
		assertEquals(YASSByteCodes.VAR, p.GetPreviousSymbol());
	}

	@Test
	public void endOfInputIsMinusTwo() {
		ZenithParser p = yass("x ");
		assertEquals("", p.GetCurrentWord());
		assertTrue(p.GetCurrentSymbol() != -2);
		assertTrue(p.HasNext());
		p.GetNextSymbol();
		assertTrue(p.HasNext());
		assertEquals(-2, p.GetNextSymbol());
		assertFalse(p.HasNext());
		assertEquals(-2, p.GetNextSymbol());
	}
}
