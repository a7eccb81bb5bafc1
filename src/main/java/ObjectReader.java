/*
 * Rebuilds an object graph from a binary stream in DataInputStream encoding. readObject reads an
 * int id: id 0 yields null, an id seen before returns the cached instance, and a new id is
 * followed by a class id. That class id is looked up first among Deserializable classes, whose
 * instances read their own data through readFrom(this), then among plain classes, which
 * readNewObject handles. readArray reads length-prefixed arrays, recursing for nested ones.
 * Containers are cached before their contents are read, so cyclic references resolve to the same
 * instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ObjectReader {
	/**
	 * Keyed by boxed Integer id; id 0 is never stored, so lookups for it always miss.
	 */
	private Map objectsById = new HashMap();
	private DataInputStream input;
	private Map deserializableClasses;
	/**
	 * If a class id is in neither map, plainClass is null and the isAssignableFrom call in
	 * readNewObject throws NullPointerException, which readObject wraps as IOException.
	 */
	private Map plainClasses;

	public ObjectReader(InputStream inputStream, Map deserializableClasses, Map plainClasses) {
		this.input = new DataInputStream(inputStream);
		this.deserializableClasses = deserializableClasses;
		this.plainClasses = plainClasses;
	}

	/**
	 * Primitive reads delegate to DataInputStream (big-endian), which throws EOFException at end
	 * of stream.
	 */
	public boolean readBoolean() throws IOException {
		return input.readBoolean();
	}

	public byte readByte() throws IOException {
		return input.readByte();
	}

	public char readChar() throws IOException {
		return input.readChar();
	}

	public short readShort() throws IOException {
		return input.readShort();
	}

	public int readInt() throws IOException {
		return input.readInt();
	}

	public long readLong() throws IOException {
		return input.readLong();
	}

	public float readFloat() throws IOException {
		return input.readFloat();
	}

	public double readDouble() throws IOException {
		return input.readDouble();
	}

	public Object readObject() throws IOException {
		try {
			int id = readInt();
			Object object = objectsById.get(id);
			if (id != 0 && object == null) {
				int classId = readInt();
				Class deserializableClass = (Class) deserializableClasses.get(classId);
				if (deserializableClass != null) {
					object = deserializableClass.newInstance();
					// Caching before readFrom lets a nested reference to this same id return the
					// partly filled instance instead of recursing forever.
					objectsById.put(id, object);
					((Deserializable) object).readFrom(this);
				} else {
					Class plainClass = (Class) plainClasses.get(classId);
					object = readNewObject(id, plainClass);
				}
			}
			return object;
		} catch (Exception e) {
			// Reflection, cast and parse failures all surface as IOException; an IOException from
			// a nested call gets wrapped again at each level.
			throw new IOException(e);
		}
	}

	/**
	 * Takes the array class, not the element class: for int[][].class the element class is int[].
	 * A length of -1 encodes a null array.
	 */
	public Object readArray(Class componentClass) throws IOException {
		Class elementClass = componentClass.getComponentType();
		int length = readInt();
		if (length == -1) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid array length: " + length);
		}
		// Capacity starts at no more than 16 and grows only as elements actually arrive, so a huge
		// declared length doesn't allocate up front; length 40 goes 16, 32, 40.
		Object array = Array.newInstance(elementClass, Math.min(length, 16));
		for (int index = 0; index < length; index++) {
			if (index == Array.getLength(array)) {
				array = growArray(array, elementClass, length);
			}
			// Nested arrays recurse with elementClass, which is itself an array class.
			if (elementClass.isArray()) {
				Object subArray = readArray(elementClass);
				Array.set(array, index, subArray);
			} else if (elementClass == Boolean.TYPE) {
				boolean value = readBoolean();
				Array.setBoolean(array, index, value);
			} else if (elementClass == Byte.TYPE) {
				byte value = readByte();
				Array.setByte(array, index, value);
			} else if (elementClass == Character.TYPE) {
				char value = readChar();
				Array.setChar(array, index, value);
			} else if (elementClass == Short.TYPE) {
				short value = readShort();
				Array.setShort(array, index, value);
			} else if (elementClass == Integer.TYPE) {
				int value = readInt();
				Array.setInt(array, index, value);
			} else if (elementClass == Long.TYPE) {
				long value = readLong();
				Array.setLong(array, index, value);
			} else if (elementClass == Float.TYPE) {
				float value = readFloat();
				Array.setFloat(array, index, value);
			} else if (elementClass == Double.TYPE) {
				double value = readDouble();
				Array.setDouble(array, index, value);
			} else {
				// Reference elements go through readObject, so shared ids resolve to shared
				// instances.
				Object element = readObject();
				Array.set(array, index, element);
			}
		}
		return array;
	}

	private static Object growArray(Object array, Class elementClass, int length) {
		int capacity = Array.getLength(array);
		// Doubling is done in long so it can't overflow, and is capped at length so the last array
		// is exactly length long.
		int newCapacity = (int) Math.min((long) capacity * 2, length);
		Object larger = Array.newInstance(elementClass, newCapacity);
		System.arraycopy(array, 0, larger, 0, capacity);
		return larger;
	}

	private Object readNewObject(int id, Class plainClass) throws IOException, IllegalAccessException, InstantiationException {
		Object object = null;
		// Each collection is cached before its elements are read, mirroring the Deserializable
		// path.
		if (Map.class.isAssignableFrom(plainClass)) {
			Map map = (Map) plainClass.newInstance();
			objectsById.put(id, map);
			int size = readInt();
			for (int index = 0; index < size; index++) {
				Object key = readObject();
				Object value = readObject();
				map.put(key, value);
			}
			return map;
		} else if (List.class.isAssignableFrom(plainClass)) {
			List list = (List) plainClass.newInstance();
			objectsById.put(id, list);
			int size = readInt();
			for (int index = 0; index < size; index++) {
				Object item = readObject();
				list.add(item);
			}
			return list;
		} else if (Set.class.isAssignableFrom(plainClass)) {
			Set set = (Set) plainClass.newInstance();
			objectsById.put(id, set);
			int size = readInt();
			for (int index = 0; index < size; index++) {
				Object item = readObject();
				set.add(item);
			}
			return set;
		} else if (plainClass == Boolean.class) {
			object = readBoolean();
		} else if (plainClass == Byte.class) {
			object = readByte();
		} else if (plainClass == Character.class) {
			object = readChar();
		} else if (plainClass == Short.class) {
			object = readShort();
		} else if (plainClass == Integer.class) {
			object = readInt();
		} else if (plainClass == Long.class) {
			object = readLong();
		} else if (plainClass == Float.class) {
			object = readFloat();
		} else if (plainClass == Double.class) {
			object = readDouble();
		} else if (plainClass == BigDecimal.class) {
			// readUTF expects an unsigned-short length prefix and modified UTF-8; a malformed
			// number text throws NumberFormatException, surfacing as IOException.
			String text = input.readUTF();
			object = new BigDecimal(text);
		} else if (plainClass == BigInteger.class) {
			String text = input.readUTF();
			object = new BigInteger(text);
		} else if (plainClass == String.class) {
			String text = input.readUTF();
			object = text;
		} else {
			throw new IllegalArgumentException("Unsupported class:" + plainClass);
		}

		// Only scalar values reach here; they have no children, so caching after the read is
		// enough.
		objectsById.put(id, object);
		return object;
	}
}
