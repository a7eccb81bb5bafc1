/*
 * Tests ObjectReader against bytes written by hand with a DataOutputStream. As the tests lay it
 * out, an object is an int reference id (0 for null) followed, on its first appearance, by an int
 * type code and its contents; a repeated id yields the object already read. Lists, maps and sets
 * carry an int count; strings and decimals use writeUTF. Arrays are an int length, with -1 meaning
 * null. Each test fills the shared buffer first and only then calls reader(), which maps POINT to
 * a Deserializable class and every other code to a plain class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ObjectReaderTest {
	/**
	 * Type codes that the writes and the two maps in reader() must agree on.
	 */
	private static final int LIST = 1, MAP = 2, SET = 3, STRING = 4, INTEGER = 5, DECIMAL = 6, POINT = 7;

	public static class Point implements Deserializable {
		int x;
		Object label;

		/**
		 * Reads x and then label, the same order in which the test writes them after the POINT
		 * code.
		 */
		public void readFrom(ObjectReader reader) {
			try {
				x = reader.readInt();
				label = reader.readObject();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	private ObjectReader reader() {
		Map deserializable = new HashMap();
		deserializable.put(POINT, Point.class);
		Map plain = new HashMap();
		plain.put(LIST, ArrayList.class);
		plain.put(MAP, HashMap.class);
		plain.put(SET, HashSet.class);
		plain.put(STRING, String.class);
		plain.put(INTEGER, Integer.class);
		plain.put(DECIMAL, BigDecimal.class);
		// toByteArray takes a snapshot, so bytes written after this call are never seen by the
		// returned reader.
		return new ObjectReader(new ByteArrayInputStream(bytes.toByteArray()), deserializable, plain);
	}

	@Test
	public void readsAnObjectGraphWithSharedObjects() throws IOException {
		// list #1: [ "goal" #2, Point #3 { x 7, label #2 }, map #4 { 12.50 #5 : set #6 { 42 #7 } }, #3, null ]
		out.writeInt(1); out.writeInt(LIST); out.writeInt(5);
		out.writeInt(2); out.writeInt(STRING); out.writeUTF("goal");
		// The label is written as id 2, a back-reference to "goal", which is why assertSame holds
		// at the label check.
		out.writeInt(3); out.writeInt(POINT); out.writeInt(7); out.writeInt(2);
		// A map with one entry: the key (decimal #5) comes first, then the value (set #6).
		out.writeInt(4); out.writeInt(MAP); out.writeInt(1);
		out.writeInt(5); out.writeInt(DECIMAL); out.writeUTF("12.50");
		out.writeInt(6); out.writeInt(SET); out.writeInt(1);
		out.writeInt(7); out.writeInt(INTEGER); out.writeInt(42);
		// Id 3 again, so the fourth element is the same Point instance, not a copy.
		out.writeInt(3);
		out.writeInt(0);

		List list = (List) reader().readObject();

		assertEquals(5, list.size());
		assertEquals("goal", list.get(0));
		Point point = (Point) list.get(1);
		assertEquals(7, point.x);
		assertSame(list.get(0), point.label);
		Map map = (Map) list.get(2);
		Set set = (Set) map.get(new BigDecimal("12.50"));
		assertTrue(set.contains(42));
		assertSame(point, list.get(3));
		assertNull(list.get(4));
	}

	@Test
	public void readsArraysLargerThanTheFirstCapacity() throws IOException {
		out.writeInt(20);
		for (int i = 0; i < 20; i++) {
			out.writeInt(i * i);
		}
		// Outer long[][] of length 2: the first element is a long[] of length 1 holding 5, the
		// second is -1 and so null.
		out.writeInt(2);
		out.writeInt(1); out.writeLong(5L);
		out.writeInt(-1);
		// A lone -1 makes readArray return null for a String[].
		out.writeInt(-1);

		ObjectReader reader = reader();
		int[] squares = (int[]) reader.readArray(int[].class);
		long[][] nested = (long[][]) reader.readArray(long[][].class);

		assertEquals(20, squares.length);
		// Last element is 19 * 19 = 361, showing all 20 elements survived.
		assertEquals(361, squares[19]);
		assertArrayEquals(new long[] {5L}, nested[0]);
		assertNull(nested[1]);
		assertNull(reader.readArray(String[].class));
	}

	@Test
	public void rejectsANegativeArrayLength() throws IOException {
		// Only -1 stands for null; -2 must be rejected with this exact message.
		out.writeInt(-2);
		try {
			reader().readArray(int[].class);
			fail();
		} catch (IOException e) {
			assertEquals("Invalid array length: -2", e.getMessage());
		}
	}
}
