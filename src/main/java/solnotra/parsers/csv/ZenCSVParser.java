package solnotra.parsers.csv;

import solnotra.HelperFunctions;
import solnotra.types.ZPEList;
import solnotra.zpe.core.Main;
import solnotra.zpe.parser.ZenithParser;

import java.io.IOException;
import java.util.List;

public class ZenCSVParser
{
    ZenithParser parser;

    public static void main(String[] args)
    {
        try{
            String text = HelperFunctions.ReadFileAsString("test.csv", "utf-8");
            ZenCSVParser csvparser = new ZenCSVParser();
            Object data = csvparser.CSV_String_To_ZPEList(text);

            System.out.println(data);
        }
        catch (IOException e)
        {
            System.err.println("File not found!");
        }
    }

    /**
     * Parses a CSV to a ZPEList of rows, each row being a ZPEList of values
     */
    public Object CSV_String_To_ZPEList(String data)
    {
        ZenCSVParserByteCodes bytecodes = new ZenCSVParserByteCodes();
        parser = new ZenithParser(data, false, bytecodes);

        List out = new ZPEList();

        List current = new ZPEList();

        while (true)
        {
            // Reads symbols until END_OF_INPUT. A NEWLINE closes the current row and starts a new one, a
            // COMMA is skipped (or gives "" right after another COMMA), and every other symbol is
            // kept as a value.
            parser.GetNextSymbol();

            if (parser.GetCurrentSymbol() == ZenithParser.END_OF_INPUT)
            {
                break;
            }
            else
            {
                if (parser.GetCurrentSymbol() == ZenCSVParserByteCodes.NEWLINE)
                {
                    out.add(current);
                    current = new ZPEList();
                }
                else if (parser.GetCurrentSymbol() != ZenCSVParserByteCodes.COMMA)
                {
                    current.add(parser.GetCurrentWord());
                }
                else if (parser.GetPreviousSymbol() == ZenCSVParserByteCodes.COMMA)
                {
                    //An empty field between two commas keeps its column
                    current.add("");
                }
            }

        }

        // Keeps a last row that has no trailing line break, and adds no empty row after one that
        // does.
        if (current.size() > 0)
        {
            out.add(current);
        }

        return out;
    }

    /**
     * Converts a ZPEList to a CSV
     */
    public String ZPEList_To_CSV(ZPEList list)
    {
        String out = "";
        if(list.size() > 0)
        {
            // The shape is decided by the first item only. In the nested case every item is cast
            // to ZPEList, so a plain value there throws ClassCastException.
            if(list.get(0) instanceof ZPEList)
            {
                //multi-dimensional array
                for(Object item : list)
                {
                    ZPEList current = (ZPEList)item;
                    for(Object part : current)
                    {
                        // Every value is quoted, so row [1, a] is written as "1","a" followed by
                        // Main.NEW_LINE.
                        out += "\"" + part.toString().replace("\"", "\"\"") + "\",";
                    }
                    if (out.endsWith(","))
                    {
                        out = out.substring(0, out.length()-1);//chops off last comma
                    }
                    out += Main.NEW_LINE;

                }
            }
            else{
                // A flat list keeps its final comma and gets no line break, so [1, 2] gives
                // "1","2",.
                for(Object item : list)
                {
                    out += "\"" + item.toString().replace("\"", "\"\"")  + "\",";

                }
            }
        }
        return out;
    }
}
