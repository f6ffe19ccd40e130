package solnotra.zpe.zen;

import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.parser.ZenithParser;

import java.util.Map;

public class ZENWebParser {

    YASSRuntimeInterpreter zx = new YASSRuntimeInterpreter();
    YASSWebByteCodes codes = new YASSWebByteCodes();

    public void Parse(String line, Map<String,Object> variables) {
        ZenithParser zp = new ZenithParser(line, false, codes);
        String output = "";
        long start = System.nanoTime();
        Main.IsInteractive(true);
        while (zp.HasNext()) {
            if (zp.GetCurrentSymbol() == YASSWebByteCodes.LESSTHAN && zp.PeekAhead() == YASSWebByteCodes.QUESTION && zp.PeekAhead(2) == YASSWebByteCodes.YWP) {

                zp.GetNextSymbol(); //go to question mark
                if (zp.HasNext()) {
                    zp.GetNextSymbol(); //what is next
                    if (zp.GetCurrentSymbol() == YASSWebByteCodes.YWP) {
                        System.out.println(output);
                        output = "";
                        
                        String program = zp.ParseTo(YASSWebByteCodes.YWP);
                        if (zp.PeekAhead() == YASSWebByteCodes.QUESTION) {

                            zx.Interpret(program, new Object[0], true, false, variables);

                            for (String s : zx.GetGlobalVariables().keySet()) {
                                variables.put(s, zx.GetGlobalVariables().get(s));
                            }

                            zp.GetNextSymbol(); //move to question mark
                            zp.GetNextSymbol(); //done >
                        }
                    }
                }
                

                
            } else {
                output += zp.GetWhitespace() + zp.GetCurrentWord();
            }
            zp.GetNextSymbol();
        }
        output += "<!--Parse Time:" + (System.nanoTime() - start) + "ns-->";
        System.out.println(output);
    }
}
