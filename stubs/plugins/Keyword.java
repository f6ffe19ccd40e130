/*
 * Keyword.java: STANDS IN FOR A USER'S COMPILER KEYWORD PLUG-IN (a minimal example).
 * Built into Keyword.jar by stubs/plugins/build.sh; installed into ~/.zpe_tools/compiler-keywords/, where
 * the runtime loads class "Keyword" (default package) and registers it under GetName(): the tokeniser then
 * reads the word `banner` as a custom module, the compiler stores CompileToAST()'s tree in the program,
 * and running the statement calls Traverse on that tree.
 *
 * In a script, the bare word   banner   prints a framed text with the number of times a banner statement
 * has run so far in this process:
 *   +------------------------------------------+
 *   | banner keyword from the stand-in plug-in |
 *   | run 1                                    |
 *   +------------------------------------------+
 */

import solnotra.zpe.core.FAST;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.interfaces.ZPECustomModule;

import java.util.concurrent.atomic.AtomicLong;

public class Keyword implements ZPECustomModule {

    /** How many times any `banner` statement has run in this process. */
    static final AtomicLong RUNS = new AtomicLong();

    @Override
    public String GetName() {
        return "banner";
    }

    /** A one-node tree holding the text to frame; each occurrence of the word gets its own. */
    @Override
    public FAST CompileToAST() {
        FAST text = new FAST();
        text.type = YASSByteCodes.STRING;
        text.id = "banner";
        text.value = "banner keyword from the stand-in plug-in";
        return text;
    }

    @Override
    public void Traverse(FAST tree) {
        long runs = RUNS.incrementAndGet();
        String[] lines = {String.valueOf(tree.value), "run " + runs};
        int width = 0;
        for (String l : lines) {
            width = Math.max(width, l.length());
        }
        String edge = "+" + "-".repeat(width + 2) + "+";
        System.out.println(edge);
        for (String l : lines) {
            System.out.println("| " + l + " ".repeat(width - l.length()) + " |");
        }
        System.out.println(edge);
    }
}
