package eu.zenladex.utils.serialize;

/**
 * A payload that the native bus carries as it is.
 */
public interface ICommand {
}
