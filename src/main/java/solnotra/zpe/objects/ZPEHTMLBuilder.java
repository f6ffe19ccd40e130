/*
 * Turns script lists and associative arrays into HTML markup strings: nested lists become nested
 * ul or ol elements, maps become dl definition lists, and lists of lists become table rows. Each
 * command first checks the type of its array argument and returns false when it does not match.
 * Otherwise it returns the finished markup as one string built by concatenation.
 */
package solnotra.zpe.objects;

import solnotra.types.ZPEAssociativeArray;
import solnotra.types.ZPEList;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.util.HashMap;
import java.util.Iterator;

public class ZPEHTMLBuilder extends ZPEStructure {


  private static final long serialVersionUID = 6815367120366638702L;

  public ZPEHTMLBuilder(YASSRuntimeInterpreter r, ZPEVariableContainer p) {
    super(r, p, "ZPEHTMLBuilderObject");
    addNativeMethod("list_to_html_list", new list_to_html_list_Command());
    addNativeMethod("map_to_html_definition_list", new map_to_html_definition_list_Command());
    addNativeMethod("list_to_html_table", new list_to_html_table_Command());
  }


  class list_to_html_list_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"array", "ordered"};
    }

    /**
     * Recurses into inner lists with the same ordered flag, so [1,[2,3]] unordered yields
     * <ul><li>1</li><li><ul><li>2</li><li>3</li></ul></li></ul>; other items are written with
     * toString.
     */
    public String toHTMLList(ZPEList list, boolean ordered) {
      String output = "";
      if (ordered) {
        output = "<ol>";
      } else {
        output = "<ul>";
      }
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if (o instanceof ZPEList) {
          output += "<li>" + toHTMLList((ZPEList) o, ordered) + "</li>";
        } else {
          output += "<li>" + o.toString() + "</li>";
        }
      }
      if (ordered) {
        output += "</ol>";
      } else {
        output += "</ul>";
      }
      return output;
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {

      boolean ordered = false;

      if (!(parameters.get("array") instanceof ZPEList)) {
        return false;
      }

      // Only a value whose text is exactly "true" selects ol; any other value, or no argument at
      // all, keeps ul.
      if (parameters.containsKey("ordered") && parameters.get("ordered").toString().equals("true")) {
        ordered = true;
      }

      return toHTMLList((ZPEList) parameters.get("array"), ordered);
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


  class map_to_html_definition_list_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"array"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      String output = "";

      if (!(parameters.get("array") instanceof ZPEAssociativeArray)) {
        return false;
      }

      ZPEAssociativeArray map = (ZPEAssociativeArray) parameters.get("array");
      output = "<dl>";
      // Each key becomes a dt followed by its value in a dd, in the map's key iteration order.
      for (Object k : map.keySet()) {
        output += "<dt>" + k.toString() + "</dt>";
        output += "<dd>" + map.get(k).toString() + "</dd>";
      }

      output += "</dl>";
      return output;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


  class list_to_html_table_Command implements ZPENativeMethod {

    @Override
    public String[] ParameterNames() {
      return new String[]{"array"};
    }

    @Override
    public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
      String output = "";

      if (!(parameters.get("array") instanceof ZPEList)) {
        return false;
      }

      ZPEList list = (ZPEList) parameters.get("array");

      output = "<table>";

      // Each inner list becomes one tr with a td per item; top-level items that are not lists are
      // skipped, so [[a,b],x,[c]] gives two rows and an empty list gives <table></table>.
      for (Object r : list) {
        if (r instanceof ZPEList) {
          output += "<tr>";
          ZPEList row = (ZPEList) r;
          for (Object item : row) {
            output += "<td>" + item.toString() + "</td>";
          }
          output += "</tr>";
        }
      }

      output += "</table>";
      return output;
    }

    @Override
    public int RequiredPermissionLevel() {
      return 0;
    }
  }


}
