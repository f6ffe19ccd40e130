package solnotra.zpe.formats;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * ZPEMapFile.
 * <p>
 * A map file is where a map, if open with Java, is loaded as an object.
 * </p>
 */
public class ZPEMapFile implements Serializable {

	private static final long serialVersionUID = -9167608254655483283L;
	Map<String, Object> values = new HashMap<>();

	public void Put(String name, Object value) {
		values.put(name, value);
	}

	public Object Get(String name) {
		return values.get(name);
	}

	public static ZPEMapFile OpenMap(String file) {
		ObjectInputStream reader = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			reader = new ObjectInputStream(fin);
			ZPEMapFile map = (ZPEMapFile) reader.readObject();
			reader.close();
			return map;
		} catch (Exception e) {
			try {
				if (reader != null) {
					reader.close();
				} else if (fin != null) {
					fin.close();
				}
			} catch (IOException e1) {

			}
			// An unreadable file yields an empty map
			return new ZPEMapFile();
		}
	}

	/**
	 * Returns false when the map could not be written.
	 */
	public static boolean SaveMap(String file, ZPEMapFile m) {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(m);
			oos.close();
			return true;
		} catch (Exception e) {
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e1) {

			}
			return false;
		}
	}
}
