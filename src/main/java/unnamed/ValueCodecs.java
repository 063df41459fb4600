/*
 * Maps each supported datastore value class to a codec class and a one-byte type code, and
 * provides codecs that each write or read one value through DataWriter and DataReader. The static
 * block fills four lookup maps once, at class load. Writers go from a value's class to a codec via
 * codecOf; readers go from a stored type code to a fresh codec via codecForType. EntityReader
 * resolves column types through codecClassForType and typeCodeOf. Each codec holds one value: call
 * setValue before write, or read before getValue. Changing a codec's type code makes data written
 * with the old code decode with a different codec.
 */
package unnamed;

import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Category;
import com.google.appengine.api.datastore.Email;
import com.google.appengine.api.datastore.GeoPt;
import com.google.appengine.api.datastore.IMHandle;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Link;
import com.google.appengine.api.datastore.PhoneNumber;
import com.google.appengine.api.datastore.PostalAddress;
import com.google.appengine.api.datastore.Rating;
import com.google.appengine.api.datastore.ShortBlob;
import com.google.appengine.api.datastore.Text;
import com.google.appengine.api.users.User;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ValueCodecs {

	/**
	 * Maps the exact value class to its codec class; the null key maps to NullCodec, so a null
	 * value has a codec too.
	 */
	static private final Map<Class<?>, Class<?>> javaToCodec =
						new HashMap<Class<?>, Class<?>>();
	
	/**
	 * Maps a codec class to its type code, used when the codec class is already known, as in
	 * EntityReader.lookupCode.
	 */
	static private final Map<Class<?>, Byte> codecToType =
						new HashMap<Class<?>, Byte>();
	
	/**
	 * Maps a type code to its codec class; readers use it to pick a codec from a stored byte.
	 */
	static private final Map<Byte, Class<?>> typeToCodec =
						new HashMap<Byte, Class<?>>();
	
	/**
	 * Maps a type code back to its value class; register keeps it in step with the other three
	 * maps.
	 */
	static private final Map<Byte, Class<?>> typeToJava =
						new HashMap<Byte, Class<?>>();

	static {

		// The first instantiation failure stops registration at that codec. The exception is
		// printed, then wrapped in a RuntimeException, which makes class initialization fail, so
		// the class cannot be used with half-filled maps.
		InstantiationException ie = null;
		IllegalAccessException ia = null;
		
		try {
			register(null, NullCodec.class);
			register(Byte.class, ByteCodec.class);
			register(Boolean.class, BooleanCodec.class);
			register(Short.class, ShortCodec.class);
			register(Integer.class, IntegerCodec.class);
			register(Long.class, LongCodec.class);
			register(Float.class, FloatCodec.class);
			register(Double.class, DoubleCodec.class);
			register(Date.class, DateCodec.class);
			register(String.class, StringCodec.class);
			register(User.class, UserCodec.class);
			register(Key.class, KeyCodec.class);
			register(Blob.class, BlobCodec.class);
			register(Text.class, TextCodec.class);
			register(Link.class, LinkCodec.class);
			register(ShortBlob.class, ShortBlobCodec.class);
			register(GeoPt.class, GeoPtCodec.class);
			register(Category.class, CategoryCodec.class);
			register(Rating.class, RatingCodec.class);
			register(PhoneNumber.class, PhoneNumberCodec.class);
			register(PostalAddress.class, PostalAddressCodec.class);
			register(Email.class, EmailCodec.class);
			register(IMHandle.class, IMHandleCodec.class);
			register(BlobKey.class, BlobKeyCodec.class);
			register(ArrayList.class, ListCodec.class);

		} catch (InstantiationException e) {
			e.printStackTrace();
			ie = e;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			ia = e;
		}

		if (ie != null || ia != null) {
			throw new RuntimeException(ie == null ? ia : ie);
		}
	}

	/**
	 * Instantiates the codec once, only to ask for its type code, then records the pair in all
	 * four maps; a null value class gets a NullCodec directly. Example: register(Integer.class,
	 * IntegerCodec.class) stores Integer to IntegerCodec, IntegerCodec to 0x03, 0x03 to
	 * IntegerCodec and 0x03 to Integer.
	 */
	static private void register(final Class<?> aClass, final Class<?> aCodec) throws InstantiationException, IllegalAccessException {

		ValueCodec valueCodec = aClass == null ?
				new NullCodec() : (ValueCodec)(aCodec.newInstance());
		byte typeCode = valueCodec.typeCode();

		assert !javaToCodec.containsValue(typeCode);
		assert !codecToType.containsValue(typeCode);
		// With assertions enabled, a second codec that reuses a type code fails here instead of
		// replacing the earlier mapping.
		assert !typeToCodec.containsKey(typeCode);
		assert !typeToJava.containsKey(typeCode);

		javaToCodec.put(aClass, aCodec);
		codecToType.put(aCodec, typeCode);
		typeToCodec.put(typeCode, aCodec);
		typeToJava.put(typeCode, aClass);
	}

	/**
	 * Looks up by exact runtime class, so a subclass or another List implementation such as
	 * LinkedList gets null, while a null value gets NullCodec.class. ListCodec compares these
	 * results to tell whether all elements share a codec.
	 */
	static public Class<?> codecClassOf(Object aValue) {

		Class<?> clazz;

		if (aValue == null)
			clazz = null; // NULL values of Object will be read by a NullCodec
		else
			clazz = aValue.getClass();

		return javaToCodec.get(clazz);
	}
	
	/**
	 * Returns a new, empty codec for the value's class; the caller still has to call setValue
	 * before write, as ListCodec.write does.
	 */
	static public ValueCodec codecOf(Object aValue) {
		
		Class<?> clazz;
		ValueCodec codec;

		if (aValue == null)
			clazz = null; // NULL values of Object will be read by a NullCodec
		else
			clazz = aValue.getClass();

		if ((codec = instantiate(clazz)) == null) {
			assert false;
		}
		
		return codec;
	}
	
	/**
	 * For a class with no mapping, get returns null and the newInstance call throws
	 * NullPointerException. The two caught exceptions leave codec null, and are only printed plus
	 * flagged by the assertion.
	 */
	static private ValueCodec instantiate(final Class<?> aClass) {
		
		ValueCodec codec = null;
		
		try {
			codec = (ValueCodec)javaToCodec.get(aClass).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		if (codec == null) {
			assert false;
		}
		
		return codec;
	}

	/**
	 * Expects a codec class, not a value class. For example, IntegerCodec.class gives 0x03, while
	 * Integer.class has no entry, so unboxing the null result throws NullPointerException.
	 */
	static public byte typeCodeOf(final Class<?> aClass) {

		return codecToType.get(aClass);
	}
	
	/**
	 * Looks up in two steps, from value class to codec class to code; e.g. Date.class gives
	 * DateCodec, then 0x0D.
	 */
	static public byte typeCodeOfValueClass(final Class<?> aClass) {

		return codecToType.get(javaToCodec.get(aClass));
	}
	
	/**
	 * Each call returns a new instance. An unknown code leaves clazz null, so the newInstance call
	 * throws NullPointerException.
	 */
	static public ValueCodec codecForType(byte aType) {
		
		ValueCodec codec = null;
		Class<?> clazz = typeToCodec.get(aType);
		
		try {
			codec = (ValueCodec)clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		if (codec == null) {
			assert false;
		}

		return codec;
	}
	
	/**
	 * Returns the codec class without instantiating it; EntityReader stores this class for each
	 * column and later turns it back into a code with typeCodeOf.
	 */
	static public Class<?> codecClassForType(byte aType) {
		
		return typeToCodec.get(aType);
	}
	
	/**
	 * Base for all codecs, with one mutable value slot that setValue or read fills and write or
	 * getValue consumes. Each subclass fixes its wire layout and its own typeCode. typeCode is
	 * protected, so other packages reach codes only through the static lookups.
	 */
	static abstract public class ValueCodec {

		protected Object value;
		
		abstract protected byte typeCode();
		
		/**
		 * Compares the held values, so two codecs are equal when their values are; the argument is
		 * cast to ValueCodec without a check.
		 */
		@Override
		public boolean equals(Object aObject) {
			
			return value.equals(((ValueCodec)aObject).value);
		}
		
		public final void setValue(Object aValue) {
			
			value = aValue; 
		}
		
		public final Object getValue() {
			
			return value; 
		}

		abstract public void write(DataWriter aWriter) throws IOException;
		abstract public void read(DataReader aReader) throws IOException;
	}

	static public class ByteCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x01;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeByte(((Byte)value).byteValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			// readUnsignedByte yields 0 to 255, and the cast folds that back into the signed byte
			// that was written, e.g. 0xFF becomes -1.
			value = Byte.valueOf((byte)aReader.readUnsignedByte());
		};
	}

	/**
	 * Two bytes per value; read boxes the short into a Short, so getValue returns the registered
	 * value class.
	 */
	static public class ShortCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x02;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeShort(((Short)value).shortValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readShort();
		};
	}

	/**
	 * Four bytes per value, boxed back into an Integer on read.
	 */
	static public class IntegerCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x03;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeInt((Integer)value);
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readInt();
		};
	}

	/**
	 * Four bytes per value, boxed back into a Float on read.
	 */
	static public class FloatCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x04;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeFloat(((Float)value).floatValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readFloat();
		};
	}

	/**
	 * The string layout is whatever DataWriter.writeString produces; every string-based codec
	 * below shares it through readString and writeString.
	 */
	static public class StringCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x05;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString((String)value);
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readString();
		};
	}

	/**
	 * Eight bytes per value, boxed back into a Long on read.
	 */
	static public class LongCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x06;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeLong(((Long)value).longValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readLong();
		};
	}

	/**
	 * Eight bytes per value, boxed back into a Double on read.
	 */
	static public class DoubleCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x07;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeDouble(((Double)value).doubleValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readDouble();
		};
	}

	static public class BooleanCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x08;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeBoolean(((Boolean)value).booleanValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = aReader.readBoolean();
		};
	}

	/**
	 * Writes four strings in a fixed order: email, auth domain, user id and federated identity.
	 * read must consume them in the same order, because the User constructor takes them by
	 * position.
	 */
	static public class UserCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x09;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {
			
			User user = (User)value;

			aWriter.writeString(user.getEmail());
			aWriter.writeString(user.getAuthDomain());
			aWriter.writeString(user.getUserId());
			aWriter.writeString(user.getFederatedIdentity());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			String email = aReader.readString();
			String authDomain = aReader.readString();
			String id = aReader.readString();
			String fedId = aReader.readString();
			
			value = new User(email, authDomain, id, fedId);
		};
	}

	/**
	 * Stores the key as the string from KeyFactory.keyToString, which stringToKey turns back into
	 * the same Key. EntityRecord also uses this codec for each entity's own key.
	 */
	static public class KeyCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0A;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(KeyFactory.keyToString((Key)value));
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

			value = KeyFactory.stringToKey(aReader.readString());
		};
	}

	/**
	 * Writes an int length followed by the raw bytes; e.g. a 3-byte blob takes 4 + 3 = 7 bytes.
	 */
	static public class BlobCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0B;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			byte[] data = ((Blob)value).getBytes();

			aWriter.writeInt(data.length);
			aWriter.write(data);
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			int len = aReader.readInt();
			byte[] data = aReader.readBytes(len);

			value = new Blob(data);
		};
	}

	/**
	 * Stored as a plain string; read wraps it back into Text so the restored property keeps its
	 * type.
	 */
	static public class TextCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0C;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((Text)value).getValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String str = aReader.readString();

			value = new Text(str);
		};
	}

	/**
	 * Stores milliseconds since the epoch as a long; e.g. new Date(0) writes 0 and reads back the
	 * same instant.
	 */
	static public class DateCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0D;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeLong(((Date)value).getTime());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			long timestamp = aReader.readLong();

			value = new Date(timestamp);
		};
	}

	static public class LinkCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0E;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((Link)value).getValue());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String str = aReader.readString();

			value = new Link(str);
		};
	}

	/**
	 * Uses the same layout as BlobCodec; only the distinct type code makes the restored value a
	 * ShortBlob.
	 */
	static public class ShortBlobCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x0F;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			byte[] data = ((ShortBlob)value).getBytes();

			aWriter.writeInt(data.length);
			aWriter.write(data);
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			int len = aReader.readInt();
			byte[] data = aReader.readBytes(len);

			value = new ShortBlob(data);
		};
	}

	/**
	 * Stores latitude, then longitude, as two floats, 8 bytes in all.
	 */
	static public class GeoPtCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x10;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			GeoPt pt = (GeoPt)value;

			aWriter.writeFloat(pt.getLatitude());
			aWriter.writeFloat(pt.getLongitude());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			float latitude = aReader.readFloat();
			float longitude = aReader.readFloat();
			
			value = new GeoPt(latitude, longitude);
		};
	}

	static public class CategoryCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x11;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((Category)value).getCategory());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String data = aReader.readString();
			
			value = new Category(data);
		};
	}

	/**
	 * Stores the rating as a plain int.
	 */
	static public class RatingCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x12;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeInt(((Rating)value).getRating());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			int rating = aReader.readInt();
			
			value = new Rating(rating);
		};
	}

	static public class PhoneNumberCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x13;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((PhoneNumber)value).getNumber());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String data = aReader.readString();
			
			value = new PhoneNumber(data);
		};
	}

	static public class PostalAddressCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x14;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((PostalAddress)value).getAddress());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String data = aReader.readString();
			
			value = new PostalAddress(data);
		};
	}

	static public class EmailCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x15;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((Email)value).getEmail());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String data = aReader.readString();
			
			value = new Email(data);
		};
	}

	/**
	 * Writes the protocol string first, then the address; read takes them in that order.
	 */
	static public class IMHandleCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x16;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			IMHandle handle = (IMHandle)value;

			aWriter.writeString(handle.getProtocol());
			aWriter.writeString(handle.getAddress());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String address, protocol;
			
			protocol = aReader.readString();
			address = aReader.readString();
			
			// A protocol that names an IMHandle.Scheme constant restores that scheme. Any other
			// string is parsed as a URL, and a malformed one throws MalformedURLException, an
			// IOException, out of read.
			try {
				value = new IMHandle(
						IMHandle.Scheme.valueOf(protocol), address);
			} catch (IllegalArgumentException e) {
				value = new IMHandle(new URL(protocol), address);
			}
		};
	}

	static public class BlobKeyCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x17;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

			aWriter.writeString(((BlobKey)value).getKeyString());
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			String data = aReader.readString();
			
			value = new BlobKey(data);
		};
	}

	/**
	 * Writes and reads zero bytes: the 0x18 type code alone marks a null value, and any two
	 * NullCodecs compare equal.
	 */
	static public class NullCodec extends ValueCodec {

		@Override
		public boolean equals(Object aObject) {
		
			return true;
		}
		
		@Override
		protected final byte typeCode() {
			
			return 0x18;
		};
		
		@Override
		public final void write(final DataWriter aWriter) throws IOException {

		};

		@Override
		public final void read(final DataReader aReader) throws IOException {

		};
	}
	
	/**
	 * Serializes an ArrayList of values, resolving each element's codec by its class on write and
	 * by stored type codes on read.
	 */
	static public class ListCodec extends ValueCodec {

		@Override
		protected final byte typeCode() {
			
			return 0x19;
		};
		
		// Writes the element count (0xFFFF and an int from 65535 on), the type code of the first element
		// (the list's own type code when the elements differ, each element then led by its type code)
		// and then all elements; an empty list has no type code
		@Override
		public final void write(final DataWriter aWriter) throws IOException {
			
			ArrayList<?> list = (ArrayList<?>)value;
			boolean mixed = false;

			// Compares each element's codec class with the first element's. For an empty list the
			// loop body never runs, so list.get(0) is not called. A null next to strings counts as
			// mixed, because null maps to NullCodec.
			for (Object element : list)
				mixed |= ValueCodecs.codecClassOf(element) != ValueCodecs.codecClassOf(list.get(0));

			// Casting 0xFFFF to short writes -1, which read masks back to 65535. A size of exactly
			// 65535 therefore also needs the int: 65535 writes 0xFFFF then 65535, while 3 writes
			// just 3.
			aWriter.writeShort((short)Math.min(list.size(), 0xFFFF));
			if (list.size() >= 0xFFFF)
				aWriter.writeInt(list.size());
			
			for (int i = 0; i < list.size(); ++i) {
				
				Object value = list.get(i);
				ValueCodec codec = ValueCodecs.codecOf(value);
				
				// With assertions enabled, an element that is itself an ArrayList is rejected
				// here.
				assert !(codec instanceof ListCodec);
				
				codec.setValue(value);
				
				// Example: [1, 2] writes count 2, then 0x03, then two ints; [1, "a"] writes count
				// 2, then 0x19, then 0x03 and the int, then 0x05 and the string.
				if (i == 0) {
					aWriter.writeByte(mixed ? typeCode() : codec.typeCode());
				}
				if (mixed)
					aWriter.writeByte(codec.typeCode());

				codec.write(aWriter);
			}
		};

		@Override
		public final void read(final DataReader aReader) throws IOException {
			
			ArrayList<Object> list;

			// The mask turns the signed short into 0 to 65535, so the sentinel that was written as
			// -1 is recognised as 0xFFFF.
			int length = aReader.readShort() & 0xFFFF;
			if (length == 0xFFFF)
				length = aReader.readInt();
			// No type byte follows a zero count; type is then 0 but is never used, since the loop
			// does not run.
			byte type = length > 0 ? (byte)aReader.readUnsignedByte() : 0;

			list = new ArrayList<Object>(length);
			
			for (int i = 0; i < length; ++i) {

				// When the shared byte is this list's own code 0x19, every element carries its own
				// type byte; otherwise each element is read with the shared type.
				ValueCodec codec = ValueCodecs.codecForType(type == typeCode() ? (byte)aReader.readUnsignedByte() : type);
				codec.read(aReader);
				
				list.add(codec.getValue());
			}
			
			value = list;
		};
	}
}
