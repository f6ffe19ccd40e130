/*
 * Holds a private header map for a script-visible structure; setContentType writes an HTML, UTF-8
 * Content-Type entry into it.
 */
package solnotra.zpe.objects;

import solnotra.types.ZPEAssociativeArray;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEVariableContainer;

public class ZPEWebContext extends ZPEStructure {

  /**
   * Starts empty, so no Content-Type exists until setContentType runs.
   */
  private ZPEAssociativeArray headers = new ZPEAssociativeArray();

  protected ZPEWebContext(YASSRuntimeInterpreter interpreter, ZPEVariableContainer parent) {
    super(interpreter, parent, "ZPEWebContext");
  }

  private static final long serialVersionUID = 6815367120366638702L;
  
  public void setContentType(){
    headers.put("Content-Type", "text/html; charset=utf-8");
  }
}
