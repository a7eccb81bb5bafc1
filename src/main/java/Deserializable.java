/**
 * Contract for classes that fill their own fields from an ObjectReader.
 */
interface Deserializable {
	void readFrom(ObjectReader reader);
}
