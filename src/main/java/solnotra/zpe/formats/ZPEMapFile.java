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
		try {
			FileInputStream door = new FileInputStream(file);
			reader = new ObjectInputStream(door);
			ZPEMapFile k = (ZPEMapFile) reader.readObject();
			reader.close();
			return k;
		} catch (Exception e) {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {

			}
			// An unreadable file yields an empty map
			return new ZPEMapFile();
		}
	}

	public static void SaveMap(String file, ZPEMapFile m) {
		try {
			FileOutputStream fout;
			fout = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(m);
			oos.close();
		} catch (Exception e) {

		}
	}
}
