package eu.zenladex.utils.serialize;

import java.io.Serializable;

/**
 * A payload that is turned into an {@link ICommand} by an {@link ISerializer} before it is sent.
 */
public interface ISerializableGroup extends Serializable {
}
