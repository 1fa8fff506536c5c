/*
 * Writes a group with Java serialization into an in-memory byte array and wraps the bytes in a
 * SerializedCommand; a failure while writing becomes an IllegalArgumentException.
 */
package eu.zenladex.utils.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a group with Java serialization into a {@link SerializedCommand}.
 */
final class JavaSerializer implements ISerializer {

    @Override
    public ICommand serialize(ISerializableGroup group) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(group);
        } catch (IOException exc) {
            throw new IllegalArgumentException(new StringBuilder("Cannot serialize ")
                .append(group.getClass().getName())
                .toString(), exc);
        }
        // The bytes are read only after the stream is closed, because closing flushes the object
        // stream's buffered data into the array.
        return new SerializedCommand(bytes.toByteArray());
    }
}
