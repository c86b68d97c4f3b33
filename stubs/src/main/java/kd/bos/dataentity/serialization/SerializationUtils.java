// Stand-in for the host platform (kd.bos): turns objects into text and back: JSON (through fastjson,
// from the objects' getters) and base64 of Java serialisation.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    /** The object as JSON text; null gives "null". */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** The object, which must be Serializable, as base64 text of its Java serialisation. */
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("SerializationError", "cannot serialize " + obj + ": " + e.getMessage()));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The object that serializeToBase64 wrote to the text. */
    public static Object deSerializeFromBase64(String text) {
        byte[] bytes = Base64.getDecoder().decode(text.trim());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("SerializationError", "cannot deserialize base64 text: " + e.getMessage()));
        }
    }
}
