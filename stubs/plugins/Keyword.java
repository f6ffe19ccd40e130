/*
 * Keyword.java: STANDS IN FOR A USER'S COMPILER KEYWORD PLUG-IN (a minimal example).
 * Built into Keyword.jar by stubs/plugins/build.sh; installed into ~/.zpe_tools/compiler-keywords/, where
 * the runtime loads class "Keyword" (default package) and registers it under GetName(): the tokeniser then
 * reads the word `banner` as a custom module, the compiler stores CompileToAST()'s tree in the program,
 * and running the statement calls Traverse on that tree.
 *
 * In a script, the bare word   banner   prints a framed line with the number of times it has run so far:
 *   +------------------------------------------+
 *   | banner keyword from the stand-in plug-in |
 *   | run 1                                    |
 *   +------------------------------------------+
 */

import solnotra.zpe.core.FAST;
import solnotra.zpe.interfaces.ZPECustomModule;

public class Keyword implements ZPECustomModule {

    @Override
    public String GetName() {
        return "banner";
    }

    /** A two-node tree: the text to frame, and (in left) a counter node whose value Traverse advances. */
    @Override
    public FAST CompileToAST() {
        FAST text = new FAST();
        text.type = 8;
        text.id = "banner";
        text.value = "banner keyword from the stand-in plug-in";
        FAST counter = new FAST();
        counter.type = 5;
        counter.value = 0L;
        text.left = counter;
        return text;
    }

    @Override
    public void Traverse(FAST tree) {
        long runs = 1;
        if (tree.left != null && tree.left.value instanceof Long) {
            runs = (Long) tree.left.value + 1;
            tree.left.value = runs;
        }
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
