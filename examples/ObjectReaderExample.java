/*
 * Builds a byte stream by hand with DataOutputStream and reads it back with ObjectReader, whose
 * class map ties the ids 10, 11 and 12 to ArrayList, String and Integer. Each record starts with
 * an object id and a class id. The list's third item is only the id 2, which points back at the
 * string already read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Reads a small list written in ObjectReader's format: the same string twice, by id. */
public class ObjectReaderExample {
	@Test
	public void run() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1); out.writeInt(10); out.writeInt(3);     // list #1 of class 10, 3 items
		out.writeInt(2); out.writeInt(11); out.writeUTF("ball"); // string #2 of class 11
		out.writeInt(3); out.writeInt(12); out.writeInt(11);     // integer #3 of class 12
		out.writeInt(2);                                         // string #2 again

		Map plain = new HashMap();
		plain.put(10, ArrayList.class);
		plain.put(11, String.class);
		plain.put(12, Integer.class);
		List list = (List) new ObjectReader(new ByteArrayInputStream(bytes.toByteArray()), new HashMap(), plain).readObject();
		// == compares identity, so true means the back-reference gave the very same String
		// instance and not an equal copy.
		System.out.println("read: " + list + ", first and last are one object: " + (list.get(0) == list.get(2)));
	}
}
