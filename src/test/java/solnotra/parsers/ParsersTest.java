/*
 * Checks that JSON, XML and CSV text parse into nested Maps and Lists of Strings, and that lists
 * of rows are written back out as XML or CSV text. Each test builds its own parser and asserts on
 * the structure it returns. The JSON test also parses its own output again and expects the same
 * text, so writing and reading have to agree with each other.
 */
package solnotra.parsers;

import org.junit.Test;
import solnotra.parsers.csv.ZenCSVParser;
import solnotra.parsers.json.ZenJSONParser;
import solnotra.parsers.xml.ZenXMLParser;
import solnotra.types.ZPEList;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Round trips through the JSON, XML and CSV parsers, which all read through ZenithParser.
 */
public class ParsersTest {

	@Test
	public void jsonObjectWithNestedListAndObject() {
		ZenJSONParser parser = new ZenJSONParser();
		// Scalars come back as Strings rather than numbers or booleans: 2.5 is read as "2.5" and
		// true as "true".
		Map<?, ?> json = (Map<?, ?>) parser.ParseJSONString("{\"a\": [1, 2.5, {\"b\": \"c d\"}],\n \"e\": true}");
		List<?> a = (List<?>) json.get("a");
		assertEquals(3, a.size());
		assertEquals("2.5", a.get(1));
		assertEquals("c d", ((Map<?, ?>) a.get(2)).get("b"));
		assertEquals("true", json.get("e"));

		// Writing, reading back with a second parser and writing again must give identical text,
		// so the check covers the writer and the reader together rather than one parser instance.
		String text = parser.ParseJSONObject(json);
		assertEquals(text, parser.ParseJSONObject(new ZenJSONParser().ParseJSONString(text)));
	}

	@Test
	public void xmlElementWithAttributesAndTwoChildren() {
		// An element becomes a Map with "name", "attributes" and "children", and its text content
		// goes under "value". Attribute values may use double or single quotes. Exactly two
		// children are expected, so the whitespace-only text between elements must not add any.
		Map<?, ?> root = (Map<?, ?>) new ZenXMLParser().ParseXMLString("<a x=\"1\" y='2'>\n  <b>t</b>\n  <c/>\n</a>");
		assertEquals("a", root.get("name"));
		Map<?, ?> attributes = (Map<?, ?>) root.get("attributes");
		assertEquals("1", attributes.get("x"));
		assertEquals("2", attributes.get("y"));
		List<?> children = (List<?>) root.get("children");
		assertEquals(2, children.size());
		assertEquals("b", ((Map<?, ?>) children.get(0)).get("name"));
		assertEquals("t", ((Map<?, ?>) children.get(0)).get("value"));
		assertEquals("c", ((Map<?, ?>) children.get(1)).get("name"));
	}

	@Test
	public void xmlSelfClosingElementsAndTextSpacesAndEmptyJsonCollections() {
		// Both a self-closing element with an attribute and text containing a space must each
		// count as one child of the list.
		List<?> children = (List<?>) ((Map<?, ?>) new ZenXMLParser().ParseXMLString("<list><a x=\"1\"/><b>Ink pot</b></list>")).get("children");
		assertEquals(2, children.size());
		assertEquals("Ink pot", ((Map<?, ?>) children.get(1)).get("value"));

		Map<?, ?> json = (Map<?, ?>) new ZenJSONParser().ParseJSONString("{\"a\": [], \"b\": {}}");
		// Empty collections must come back as an empty List and an empty Map, not as null or empty
		// strings.
		assertEquals(List.of(), json.get("a"));
		assertEquals(Map.of(), json.get("b"));
		assertEquals(List.of(), new ZenJSONParser().ParseJSONString("[]"));
	}

	@Test
	public void jsonNullValueAndMalformedInputThrows() {
		// A JSON null is kept as the String "null".
		assertEquals("null", ((Map<?, ?>) new ZenJSONParser().ParseJSONString("{\"a\": null}")).get("a"));
		// A key with no colon after it throws IllegalArgumentException with this exact message.
		assertEquals("No COLON found.", assertThrows(IllegalArgumentException.class, () -> new ZenJSONParser().ParseJSONString("{\"a\" 1}")).getMessage());
	}

	/**
	 * A parse that never finishes fails after ten seconds instead of hanging the whole run.
	 */
	@Test(timeout = 10000)
	public void xmlDeclarationTextRunningToTheEndAndListWithEmptyFirstRow() {
		Map<?, ?> root = (Map<?, ?>) new ZenXMLParser().ParseXMLString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a><b>t</b></a>");
		assertEquals("a", root.get("name"));
		// An apostrophe inside text content must still parse to the enclosing element.
		assertEquals("a", ((Map<?, ?>) new ZenXMLParser().ParseXMLString("<a>It's</a>")).get("name"));
		ZPEList list = new ZPEList();
		list.add(new ZPEList());
		ZPEList row = new ZPEList();
		row.add("say \"hi\"");
		list.add(row);
		// The empty first row writes only a line separator. The second row's single field is
		// written quoted, with its inner quotes doubled.
		assertEquals(System.lineSeparator() + "\"say \"\"hi\"\"\"" + System.lineSeparator(), new ZenXMLParser().ZPEList_To_XML(list));
	}

	@Test
	public void csvEmptyFieldKeepsItsColumnAndQuotesAreDoubled() {
		// Two adjacent commas give an empty string, so "a,,b" keeps all three columns.
		assertEquals(List.of(List.of("a", "", "b")), new ZenCSVParser().CSV_String_To_ZPEList("a,,b" + System.lineSeparator()));
		ZPEList row = new ZPEList();
		row.add("say \"hi\"");
		row.add("x");
		ZPEList list = new ZPEList();
		list.add(row);
		// Every field is quoted on output, even a plain "x", and each inner quote is doubled.
		assertEquals("\"say \"\"hi\"\"\",\"x\"" + System.lineSeparator(), new ZenCSVParser().ZPEList_To_CSV(list));
	}

	@Test
	public void csvGivesOneRowPerLine() {
		// A quoted field may contain a comma. Each line separator ends one row, so the two lines
		// give two rows.
		List<?> rows = (List<?>) new ZenCSVParser().CSV_String_To_ZPEList("a,b" + System.lineSeparator() + "1,\"x, y\"" + System.lineSeparator());
		assertEquals(2, rows.size());
		assertEquals(List.of("a", "b"), rows.get(0));
		assertEquals(List.of("1", "x, y"), rows.get(1));
	}
}
