package eu.zenladex.utils.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A command that carries an {@link ISerializableGroup} written with Java serialization.
 */
public final class SerializedCommand implements ICommand {

    private final byte[] bytes;

    SerializedCommand(byte[] bytes) {
        // The array is kept as given, not copied; only this package can create commands.
        this.bytes = bytes;
    }

    /**
     * Reads the carried group back.
     * @return a copy of the group that was serialized
     * @throws IllegalStateException if the bytes cannot be read back
     */
    public ISerializableGroup deserialize() {
        // Each call reads the bytes anew and builds a new copy of the group.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes that hold another type fail this cast with a ClassCastException, which is not
            // caught here.
            return (ISerializableGroup) in.readObject();
        } catch (IOException | ClassNotFoundException exc) {
            throw new IllegalStateException("Cannot read the serialized group", exc);
        }
    }
}
