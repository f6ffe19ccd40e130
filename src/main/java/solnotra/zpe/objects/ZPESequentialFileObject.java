/*
 * Reads a text file one line at a time, always holding one line read ahead in current. open closes
 * any earlier reader, opens the file and reads the first line at once. read_line returns the held
 * line and then advances, so a script loops on has_next, which only checks that current is
 * non-null, and get_current peeks without advancing. The reader is closed when the end is reached.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPENativeMethod;
import solnotra.zpe.interfaces.ZPEVariableContainer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ZPESequentialFileObject extends ZPEStructure {

	private static final long serialVersionUID = 258448201218703335L;
	/**
	 * A null current means no line is waiting, either because nothing was opened, the file ended
	 * or a read failed.
	 */
	BufferedReader br = null;
	String current = null;

	public ZPESequentialFileObject(YASSRuntimeInterpreter interpreter, ZPEVariableContainer variableContainer) {
		super(interpreter, variableContainer, "SequentialFile");
		addNativeMethod("open", new open_Command());
		addNativeMethod("has_next", new has_next_Command());
		addNativeMethod("read_line", new read_line_Command());
		addNativeMethod("get_current", new get_current_Command());
	}
	
	
	class open_Command implements ZPENativeMethod
	{

		@Override
		public String[] ParameterNames() {
			return new String[]{"file"};
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			String file = parameters.get("file").toString();
			try{
				// A missing file, or any other exception from open, becomes a false result instead
				// of an error.
				return open(file);
			} catch (Exception e)
			{
				return false;
			}
		}

		@Override
		public int RequiredPermissionLevel() {
			return 4;
		}
		
	}
	
	private void getNext()
	{
		try {
			// Requires br to have been set by an earlier open. On a reader already closed at end
			// of input, readLine throws IOException, which ends up here as null.
			current = br.readLine();
			// The reader is closed once the end is reached.
			if (current == null) {
				br.close();
			}
		} catch (IOException e) {
			current = null;
		}
	}
	
	public boolean open(String file) throws FileNotFoundException 
	{
		// current is cleared first, so if the new FileReader throws, has_next reports false
		// instead of a line from the previous file.
		current = null;
		// A reader left open by an earlier open is closed first.
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
			}
		}
		br = new BufferedReader(new FileReader(file));
		// Primes the look-ahead. For an empty file, current is null right away and has_next is
		// false before any read.
		getNext();
		return true;
	}
	
	class has_next_Command implements ZPENativeMethod
	{

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			if(current != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class read_line_Command implements ZPENativeMethod
	{

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			// For example, with lines "a" and "b": after open, current is "a". The first read_line
			// returns "a" and holds "b". The second returns "b", sets current to null and closes
			// the reader. Any later call returns null.
			String s = current;
			getNext();
			return s;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}
	
	class get_current_Command implements ZPENativeMethod
	{

		@Override
		public String[] ParameterNames() {
			return new String[0];
		}

		@Override
		public Object MainMethod(HashMap<String, Object> parameters, ZPEObject parent) {
			return current;
		}

		@Override
		public int RequiredPermissionLevel() {
			return 0;
		}
		
	}

}
