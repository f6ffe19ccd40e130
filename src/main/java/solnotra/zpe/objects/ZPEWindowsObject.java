/*
 * Construction reports an error off Windows but still completes; the object holds no state.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;

public class ZPEWindowsObject {

  public ZPEWindowsObject() {
    if (!HelperFunctions.isWindows()) {
      Main.PrintError("Platform is not Windows.");
    }

  }

}
