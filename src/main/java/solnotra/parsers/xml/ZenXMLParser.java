package solnotra.parsers.xml;

import solnotra.HelperFunctions;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.core.Main;
import solnotra.zpe.parser.ZenithParser;

import java.io.IOException;
import java.util.Scanner;

/**
 * Turns XML text into nested ZPEAssociativeArray nodes, each with "name", "attributes" and then
 * either "value" for text content or "children" for a list of child nodes.
 */
public class ZenXMLParser
{
	ZenithParser jb_parser;

	public static void main(String[] args)
	{
		try
		{
			//Read the contents of our test XML file as a string
			String s = HelperFunctions.ReadFileAsString("test.xml", "utf-8");
			ZenXMLParser jbxml = new ZenXMLParser();

			//This will turn the XML into an object
			Object xml = jbxml.ParseXMLString(s);
			//Print the object
			System.out.println(xml);
			//All done!
			System.out.println("Done");
		}
		catch (IOException e)
		{
			System.err.println("File not found!");
		}
	}

	/**
	 * Blank lines are dropped and each line is trimmed before tokenising. The result is null when
	 * the first symbol is not "<".
	 */
	public Object ParseXMLString(String xml)
	{
		//Create the byte code set for parsing XML
		ZenXMLParserByteCodes bytecodes = new ZenXMLParserByteCodes();

		//Call the parser
		jb_parser = new ZenithParser(line_trimmer(xml), false, bytecodes);

		//Pull the first symbol from the string
		jb_parser.GetNextSymbol();

		//Skip an XML declaration such as <?xml version="1.0"?> up to its ">"
		if (jb_parser.GetProgram().startsWith("<?"))
		{
			jb_parser.ParseTo(ZenXMLParserByteCodes.GT);
			jb_parser.GetNextSymbol();
		}

		//Now we started parsing the XML tree
		//This will recursively parse child nodes until it gets the entire tree
		return ParseElement();
	}
	/**
	 * Expects the current symbol to be "<". If the closing tag matches, it returns with the
	 * current symbol on that tag's ">". Callers must step past it themselves.
	 */
	private Object ParseElement()
	{
		if (jb_parser.GetCurrentSymbol() == ZenXMLParserByteCodes.LT)
		{
			jb_parser.GetNextSymbol();
		}
		else
		{
			//Not the start of an element
			return null;
		}

		ZPEAssociativeArray element = new ZPEAssociativeArray();

		//Get the element name
		String name = jb_parser.GetCurrentWord();
		//We know that the next word is the name of the node
		//So we'll store that first of all
		//Then we can check for any attributes
		element.put("name", name);

		//Create an associative array to store all the attributes for the node
		ZPEAssociativeArray attributes = new ZPEAssociativeArray();

		//While we keep finding attributes in the node, harvest them all
		while (jb_parser.GetNextSymbol() == ZenXMLParserByteCodes.NAME)
		{
			//Store the attribute name
			String attr_name = jb_parser.GetCurrentWord();

			//All attributes must have an equal sign next
			if (jb_parser.GetNextSymbol() != ZenXMLParserByteCodes.EQUALS)
			{
				// throw_error ends the process, so a malformed attribute never yields a partial
				// element.
				throw_error("EQUALS EXPECTED");
			}

			//Pull the next value
			jb_parser.GetNextSymbol();
			//Store the value in the string for the next line
			String value = jb_parser.GetCurrentWord();

			//Add the attribute to the list
			attributes.put(attr_name, value);
		}
		//Add the attribute list to the node
		element.put("attributes", attributes);

		//The next symbol should be a greater than
		//However, if we've got /> then it is self closing

		//If the current symbol is a forward slash, we need to skip it and move on
		if (jb_parser.GetCurrentSymbol() == ZenXMLParserByteCodes.FORWARD_SLASH)
		{
			//If the current one was a forward slash we need to move on
			jb_parser.GetNextSymbol();
		}

		//If the current symbol is not a greater than, then throw an error
		if (jb_parser.GetCurrentSymbol() != ZenXMLParserByteCodes.GT)
		{
			throw_error("GT EXPECTED");
		}

		//A self-closing element has no content, so it ends on its ">"
		if (jb_parser.GetPreviousSymbol() == ZenXMLParserByteCodes.FORWARD_SLASH)
		{
			return element;
		}

		//Go to the next symbol
		jb_parser.GetNextSymbol();

		//If the next symbol does not start a tag, the element holds text
		if (jb_parser.GetCurrentSymbol() != ZenXMLParserByteCodes.LT)
		{
			//If there was non-whitespace text between the opening and closing tags, we'll bundle that up as a value

			//Start with the current word
			String w = jb_parser.GetCurrentWord();
			//Loop until we hit a LT (i.e. the start of a new tag) or the end of the input
			while (jb_parser.GetNextSymbol() != ZenXMLParserByteCodes.LT && jb_parser.HasNext())
			{
				//Append everything to the string, with the whitespace before each word
				w += jb_parser.GetWhitespace() + jb_parser.GetCurrentWord();
			}
			//Store the value inside the associative array
			element.put("value", w);
		}
		else
		{
			//If we found child nodes, we need to put them somewhere to reference them later!

			//If we found the current element has a child, create a list to store all the child nodes under
			ZPEList children = new ZPEList();

			//Keep parsing child elements until a closing tag </ is reached
			while (jb_parser.GetCurrentSymbol() == ZenXMLParserByteCodes.LT && jb_parser.PeekAhead() != ZenXMLParserByteCodes.FORWARD_SLASH)
			{
				//Auto add the child nodes to the list
				children.add(ParseElement());

				//For some reason we need to keep skipping forwards here
				jb_parser.GetNextSymbol();
			}

			//Store the children inside the associative array
			element.put("children", children);
		}

		//The remaining tag should be the closing tag of the form </X>
		//If its name matches this element's name, skip past it
		if (jb_parser.GetCurrentSymbol() == ZenXMLParserByteCodes.LT && jb_parser.PeekAhead() == ZenXMLParserByteCodes.FORWARD_SLASH)
		{
			// Steps over "<" and then "/" so the current word is the closing tag's name.
			jb_parser.GetNextSymbol();

			jb_parser.GetNextSymbol();

			if (jb_parser.GetCurrentWord().equals(name))
			{
				// Runs only when the name matches. Otherwise the closing tag is left unconsumed.
				jb_parser.GetNextSymbol();
			}
		}



		//Return the associative array
		return element;
	}
	/**
	 * Builds quoted, comma-separated text. If the first item is a list, every item must be a
	 * ZPEList, or the cast fails. Each inner list becomes one line without a trailing comma, e.g.
	 * [[1,2],[3]] gives "1","2" then "3". A flat list keeps its trailing comma, e.g. [a,b] gives
	 * "a","b",.
	 */
	public String ZPEList_To_XML(ZPEList list)
	{
		String out = "";
		if (list.size() > 0)
		{
			if (list.get(0) instanceof ZPEList)
			{
				for (Object c : list)
				{
					ZPEList current = (ZPEList) c;
					for (Object s : current)
					{
						out += "\"" + s.toString().replace("\"", "\"\"") + "\",";
					}
					if (out.endsWith(","))
					{
						out = out.substring(0, out.length() - 1);
					}
					out += Main.NEW_LINE;
				}
				return out;
			}
			else
			{
				for (Object c : list)
				{
					out += "\"" + c.toString().replace("\"", "\"\"") + "\",";
				}
				return out;
			}
		}
		else
		{
			return out;
		}
	}
	/**
	 * Example: "  <a>\n\n </a>" becomes "<a> </a> ". Every kept line gets one trailing space.
	 */
	private String line_trimmer(String text)
	{
		String out = "";
		Scanner scanner = new Scanner(text);
		while (scanner.hasNextLine())
		{
			String ln = scanner.nextLine();
			ln = ln.trim();
			if (!(ln.equals("")))
			{
				out += ln + " ";
			}
		}
		scanner.close();
		return out;
	}

	/**
	 * Never returns, because it exits the JVM with status 1.
	 */
	private void throw_error(String message)
	{
		System.err.println(message);
		System.exit(1);
	}
}
