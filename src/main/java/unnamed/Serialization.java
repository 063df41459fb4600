/*
 * Turns a Serializable object into Base64 text through Java serialization and back; on I/O,
 * decoding or class-lookup failure the stack trace is printed and null is returned.
 */
package unnamed;

import com.google.appengine.repackaged.com.google.common.util.Base64;
import com.google.appengine.repackaged.com.google.common.util.Base64DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class Serialization {

	public static String serialize(Serializable o) {

		String result = null;

		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		try {

			ObjectOutputStream oos = new ObjectOutputStream(buf);
			oos.writeObject(o);
			// Closing before encoding flushes the object stream's buffered bytes into buf.
			oos.close();

			result = Base64.encode(buf.toByteArray());

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static Serializable deserialize(String s) {

		// Stays null when decoding or reading fails, so callers must check for null.
		Serializable result = null;

		try {

			byte[] buf = Base64.decode(s);
			ObjectInputStream ois;

			ois = new ObjectInputStream(new ByteArrayInputStream(buf));
			result = (Serializable) ois.readObject();
			ois.close();

		} catch (Base64DecoderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

}
