/*
 * Round-trips objects through standard Java serialization in memory. Both directions return null
 * for null input, and on any exception they log and return null. Callers therefore cannot tell a
 * failure from an absent value.
 */
package lu.torrarix.foza.SleepyFox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of messages and envelopes; null on failure.
 */
public class MessageSerializer {

    public static byte[] serialize(Serializable object) {
        if (object == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffer; without it, toByteArray could miss the trailing
            // bytes.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static Object deserialize(byte[] bytes) {
        if (bytes == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
