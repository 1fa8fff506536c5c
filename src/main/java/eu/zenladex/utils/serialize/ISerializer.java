package eu.zenladex.utils.serialize;

/**
 * Turns {@link ISerializableGroup}s into {@link ICommand}s.
 */
public interface ISerializer {

    /** The shared serializer: Java serialization into a {@link SerializedCommand}. */
    ISerializer singleton = new JavaSerializer();

    /**
     * @param group the group to serialize
     * @return a command that carries the serialized group
     * @throws IllegalArgumentException if the group cannot be serialized
     */
    ICommand serialize(ISerializableGroup group);
}
