/*
 * Converts between JSON text and the ZPE list and map types in both directions. ParseJSONString
 * joins the input onto one line, wraps it in a ZenithParser, reads the first symbol and hands off
 * to JSON_To_List or JSON_To_Map, which call JSONValueToValueObject for every value and recurse
 * through it for nested brackets. Those three share the parser field as a cursor: each starts with
 * the current symbol on its value's first token and leaves it on that value's last token.
 * ParseJSONObject goes the other way through MapToJSON, ListToJSON and GetInnerValue, and
 * malformed input ends in throw_error's IllegalArgumentException.
 */
package solnotra.parsers.json;

import solnotra.HelperFunctions;
import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.parser.ZenithParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ZenJSONParser
{
    /**
     * Replaced on every ParseJSONString call; the reading helpers all advance this one instance.
     */
    ZenithParser parser;


    /**
     * Reads sysinfo.json, prints the parsed structure and its re-serialised form, and exits with
     * status 1 on a parse error.
     */
    public static void main(String[] args)
    {

        try{
            String text = HelperFunctions.ReadFileAsString("sysinfo.json", "utf-8");
            ZenJSONParser jbjson = new ZenJSONParser();
            Object json = jbjson.ParseJSONString(text);
            System.out.println(json);
            System.out.println(jbjson.ParseJSONObject(json));
            System.out.println("Done");
        }
        catch (IOException e)
        {
            System.err.println("File not found!");
        }
        catch (IllegalArgumentException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }


    /**
     * Trims each line of a JSON and joins the non-empty lines with spaces
     *
     * @return the trimmed string
     */
    private String line_trimmer(String text)
    {

        String out = "";
        Scanner scanner = new Scanner(text);

        while (scanner.hasNextLine())
        {
            String ln = scanner.nextLine();
            ln = ln.trim();
            if (!ln.equals(""))
            {
                // The trailing space keeps tokens from adjacent lines apart: "[1,\n  2]" becomes
                // "[1, 2] ".
                out += ln + " ";
            }
        }

        scanner.close();

        return out;
    }

    /**
     * Parse an object (such as ZPEList or ZPEAssociativeArray) to a JSON string;
     */
    public String ParseJSONObject(Object object)
    {
        if (object instanceof Map)
        {
            return MapToJSON(object);
        }
        if (object instanceof List)
        {
            return ListToJSON(object);
        }


        return "";
    }

    /**
     * Parses a JSON string to a Map or List object
     */
    public Object ParseJSONString(String json)
    {
        ZenJSONParserByteCodes bytecodes = new ZenJSONParserByteCodes();
        parser = new ZenithParser(line_trimmer(json), false, bytecodes);


        Object out = null;
        //It will either be a map or a list
        parser.GetNextSymbol();
        if (parser.GetCurrentSymbol() == ZenJSONParserByteCodes.LSQBR)
        {
            out = JSON_To_List();
        } else if (parser.GetCurrentSymbol() == ZenJSONParserByteCodes.LBRACE)
        {
            out = JSON_To_Map();
        }

        // Null when the first symbol is neither '[' nor '{', for example a top-level scalar or
        // empty input.
        return out;

    }

    private String GetInnerValue(Object value)
    {
        if (value instanceof Map)
        {
            return MapToJSON(value);
        } else if (value instanceof List)
        {
            return ListToJSON(value);
        } else if (value instanceof Integer || value instanceof Double || value instanceof Long)
        {
            return value.toString();
        } else {
            return "\"" + value.toString() + "\"";
        }
    }

    /**
     * Turns a list object into a JSON string
     */
    private String ListToJSON(Object object)
    {
        List list = (List) object;
        String out = "[";

        for (int i = 0; i < list.size(); i++)
        {
            out += GetInnerValue(list.get(i));
            // A comma follows every element except the last, so a list of the integers 1 and 2
            // gives "[1,2]" with no trailing comma.
            if ((i + 1) != list.size())
            {
                out += ",";
            }
        }

        out += "]";
        return out;
    }

    /**
     * Turns a map object into a JSON string
     */
    private String MapToJSON(Object object)
    {
        Map map = (Map) object;
        Object[] keys;

        String out = "{";

        // Ordered arrays supply keys in their own order; other maps use keySet order.
        if(map instanceof ZPEOrderedAssociativeArray)
        {
            keys = ((ZPEOrderedAssociativeArray)map).keys();
        }
        else{
            keys = map.keySet().toArray();
        }

        for (int i = 0; i < keys.length; i++)
        {
            out += "\"" + keys[i] + "\"" + " : " + GetInnerValue(map.get(keys[i]));
            if ((i + 1) != map.size())
            {
                out += ",";
            }
        }

        out += "}";
        return out;
    }

    private Object JSONValueToValueObject()
    {

        // Callers must have advanced the parser onto the value's first token before calling.
        int symb = parser.GetCurrentSymbol();

        if (symb == ZenJSONParserByteCodes.STRING || symb == ZenJSONParserByteCodes.DOUBLE || symb == ZenJSONParserByteCodes.INT || symb == ZenJSONParserByteCodes.BOOL || symb == ZenJSONParserByteCodes.NULL)
        {
            // Scalars are returned as the token text, so numbers, booleans and null stay strings.
            return parser.GetCurrentWord();
        } else if (symb == ZenJSONParserByteCodes.LSQBR)
        {
            return JSON_To_List();
        } else if (symb == ZenJSONParserByteCodes.LBRACE)
        {
            return JSON_To_Map();
        } else {
            // throw_error throws, so the exit and return below it are never reached.
            throw_error("ZenJSONParser: Unexpected value");
            System.exit(-1);
        }
        return null;
    }

    private ZPEList JSON_To_List()
    {
        ZPEList out = new ZPEList();

        if (parser.GetCurrentSymbol() != ZenJSONParserByteCodes.LSQBR)
        {
            throw_error("No LSQBR found.");
        }

        // After '[' comes ']' for an empty list, or a value. Reading continues while the next symbol
        // is a comma, and the symbol that stops the loop must be ']'.
        do
        {
            // Reading '[' then ']' returns the empty list at once; the isEmpty test means a ']'
            // after a comma, as in "[1,]", goes on to JSONValueToValueObject and raises
            // "Unexpected value".
            if (parser.GetNextSymbol() == ZenJSONParserByteCodes.RSQBR && out.isEmpty())
            {
                return out;
            }
            Object value = JSONValueToValueObject();

            out.add(value);
        } while (parser.GetNextSymbol() == ZenJSONParserByteCodes.COMMA);

        // The loop stops on the first non-comma symbol, so anything other than ']' there is an
        // error.
        if (parser.GetCurrentSymbol() != ZenJSONParserByteCodes.RSQBR)
        {
            throw_error("No RSQBR found.");
        }

        return out;
    }

    private ZPEAssociativeArray JSON_To_Map()
    {
        ZPEAssociativeArray out = new ZPEAssociativeArray();

        if (parser.GetCurrentSymbol() != ZenJSONParserByteCodes.LBRACE)
        {
            throw_error("No LBRACE found.");
        }

        do
        {
            // Same shape as the list loop, except each entry must be a STRING key, then COLON,
            // then a value: {"a" : 1} reads STRING, COLON, INT, then RBRACE.
            if (parser.GetNextSymbol() == ZenJSONParserByteCodes.RBRACE && out.isEmpty())
            {
                return out;
            }
            if (parser.GetCurrentSymbol() != ZenJSONParserByteCodes.STRING)
            {
                throw_error("No STRING found.");
            }

            // The key is stored as the token text exactly as the parser returns it.
            String key = parser.GetCurrentWord();

            if (parser.GetNextSymbol() != ZenJSONParserByteCodes.COLON)
            {
                throw_error("No COLON found.");
            }

            // Step past the colon onto the value's first token, where JSONValueToValueObject
            // expects the cursor.
            parser.GetNextSymbol();
            Object value = JSONValueToValueObject();

            out.put(key, value);
        } while (parser.GetNextSymbol() == ZenJSONParserByteCodes.COMMA);

        if (parser.GetCurrentSymbol() != ZenJSONParserByteCodes.RBRACE)
        {
            throw_error("No RBRACE found.");
        }

        return out;
    }

    /**
     * Throws an IllegalArgumentException with the message, so it never returns to the caller.
     */
    private void throw_error(String message)
    {
        throw new IllegalArgumentException(message);
    }

}
