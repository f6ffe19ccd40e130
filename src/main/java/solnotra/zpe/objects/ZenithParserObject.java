/*
 * Exposes a ZenithParser to scripts through two native methods that share the parser field. load
 * reads a file as UTF-8 and builds a new parser over it, and eat returns that parser's next
 * symbol. parser starts null, so eat relies on an earlier successful load. The parser's tokeniser
 * recognises words only through the bytecodes map filled in the constructor.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZenithParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class that provides a way to control the parser from within a ZPE script.
 * This class is an object that has methods enabling loading source code and
 * reading its symbols
 */
public class ZenithParserObject extends ZPEStructure {

  private static final long serialVersionUID = 1194414315008940360L;

  class load_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      String[] strs = new String[1];
      strs[0] = "filename";
      return strs;
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      String filename = parameters.get("filename").toString();
      try {
        // Each successful load replaces the previous parser and its reading position.
        parser = new ZenithParser(HelperFunctions.ReadFileAsString(filename, "utf-8"), true, new SimpleTokeniser());
      } catch (IOException ex) {
        Main.PrintError("File could not be loaded into ZenithParser.");
        // On IOException the assignment above never ran, so any earlier parser stays in place and
        // the script sees false.
        return false;
      }
      return true;
    }

    @Override
    public int RequiredPermissionLevel() {
      // File access needs level 4, whereas eat on an already loaded parser needs level 0.
      return 4;
    }

  }

  class eat_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[0];
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      return parser.GetNextSymbol();
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }

  }

  public ZenithParserObject(YASSRuntimeInterpreter interpreter, ZPEVariableContainer parent) {
    super(interpreter, parent, "ZenithParserObject");
    addNativeMethod("load", new load_Command());
    addNativeMethod("eat", new eat_Command());

    // Only the word hello maps to a bytecode (0); SimpleTokeniser returns -1 for every other word.
    bytecodes.put("hello", (byte) 0);

    
  }

  ZenithParser parser = null;
  HashMap<String, Byte> bytecodes = new HashMap<>();



  public class SimpleTokeniser implements Tokeniser {

    @Override
    public byte StringToByteCode(String word) {
      // Exact lookup in the outer bytecodes map, so case variants of a known word also yield -1.
      if (bytecodes.containsKey(word)) {
        return bytecodes.get(word);
      }
      return -1;
    }

    @Override
    public String SymbolToString(int c) {
      // Every symbol converts back to the empty string.
      return "";
    }

    @Override
    public String[] ListOfSpecialCharacters() {
      return new String[0];
    }

    @Override
    public String[] ListOfSubsequentCharacters() {
      return new String[0];
    }

    @Override
    public char[] ListOfQuoteTypes() {
      return new char[0];
    }

    @Override
    public String[] ListOfBoundWords() {
      return new String[0];
    }

    @Override
    public String[] ListOfWhitespaces() {
      // The line.separator property is "\n" on Unix and "\r\n" on Windows, so it repeats an entry
      // already in the list.
      return new String[]{" ", "\n", "\r", "\r\n", "\t", "\u00a0", System.getProperty("line.separator")};
    }

    @Override
    public ArrayList<ZenithParser.MultilineComment> ListOfComments() {
      return new ArrayList<>();
    }

  }
}
