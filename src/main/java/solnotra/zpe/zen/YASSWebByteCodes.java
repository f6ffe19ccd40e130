package solnotra.zpe.zen;

import solnotra.zpe.core.Main;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.util.ArrayList;

class YASSWebByteCodes implements Tokeniser{

	
	public static final byte YASSOpen=0;
	public static final byte YASSClose=1;
	public static final byte YWP=2;
	public static final byte LESSTHAN=3;
	public static final byte GREATERTHAN=4;
	public static final byte QUESTION = 5;

    public YASSWebByteCodes() {}
	
      
    public byte StringToByteCode(String w) {
        if (w.equals("<?")) return YASSOpen;
        if (w.equals("?>")) return YASSClose;
        if (w.equals("ywp")) return YWP;
        if (w.equals("<")) return LESSTHAN;
        if (w.equals(">")) return GREATERTHAN;
        if (w.equals("?")) return QUESTION;
        return -1;
    }

    public String SymbolToString(int i) {
        return "!!UNKNOWN!!" + i;
    }

    public String[] ListOfSpecialCharacters() {
        String[] s = {"<", "?", ">", " "};
        return s;
    }

    public String[] ListOfSubsequentCharacters() {
        String[] s = {"zpe"};
        return s;
    }

    public char[] ListOfQuoteTypes() {
        char[] quote_types = {};
        return quote_types;
    }

    public String[] ListOfWhitespaces() {
        String[] whitespaces = {" ", "\n", "\r", "\r\n", "\t", Main.NEW_LINE};
        return whitespaces;
    }

    public String[] ListOfBoundWords() {
        String[] bound_words = {};
        return bound_words;
    }

    public ArrayList<ZenithParser.MultilineComment> ListOfComments() {
        ArrayList<ZenithParser.MultilineComment> comments = new ArrayList<>();
        return comments;
    }

}
