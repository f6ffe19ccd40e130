/*
 * Plugin.java: STANDS IN FOR A USER'S PLUG-IN (a minimal example of a function library).
 * Built into Plugin.jar by stubs/plugins/build.sh; installed into ~/.zpe_tools/plugins/, where the runtime
 * loads class "Plugin" (default package) from each jar and adds its functions() to the commands.
 *
 * One custom function, reverse_text($text): returns the text reversed (by code point, so letters outside
 * the basic plane stay whole). In a script:  print(reverse_text("stressed"))  prints  desserts
 */

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPELibrary;

import java.util.HashMap;
import java.util.Map;

public class Plugin implements ZPELibrary {

    @Override
    public Map<String, Class<?>> objects() {
        return new HashMap<>();
    }

    @Override
    public ZPECustomFunction[] functions() {
        return new ZPECustomFunction[]{new ReverseText()};
    }

    @Override
    public String name() {
        return "stand-in text plug-in";
    }

    public static class ReverseText implements ZPECustomFunction {

        @Override
        public String ManualEntry() {
            return "Returns the text with its characters in reverse order (stand-in example plug-in).";
        }

        @Override
        public String ManualHeader() {
            return "reverse_text(string text)";
        }

        @Override
        public String CommandString() {
            return "reverse_text";
        }

        @Override
        public String[] ParameterNames() {
            return new String[]{"text"};
        }

        @Override
        public Object MainMethod(HashMap<String, Object> variables, YASSRuntimeInterpreter run) {
            Object v = variables.get("text");
            if (v == null && variables.size() == 1) {
                v = variables.values().iterator().next();
            }
            String text = v == null ? "" : v.toString();
            StringBuilder out = new StringBuilder();
            text.codePoints().forEach(cp -> out.insert(0, Character.toChars(cp)));
            return out.toString();
        }

        @Override
        public int MinimumParameters() {
            return 1;
        }

        @Override
        public byte ReturnType() {
            return YASSByteCodes.STRING;
        }

        @Override
        public String ImportLines(String language) {
            return "";
        }

        @Override
        public String ConvertToLanguage(String command, String language) {
            return "python".equals(language) ? "def reverse_text(text):\n    return text[::-1]\n" : "";
        }

        @Override
        public int RequiredPermissionLevel() {
            return 0;
        }
    }
}
