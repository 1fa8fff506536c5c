package eu.zenladex.eventbus;

import com.google.common.base.Strings;

import eu.zenladex.utils.ErrorReport;
import eu.zenladex.utils.NativeLibraries;
import eu.zenladex.utils.serialize.ICommand;
import eu.zenladex.utils.serialize.ISerializableGroup;
import eu.zenladex.utils.serialize.ISerializer;

/**
 * A low-level endpoint that uses the native C/C++ implementation
 * of the bus.
 */
public class NativeEventBusSender implements IEventBusSender {
	/**
	 * Never null: a null ID becomes the empty string in the constructor, as in the subscriber.
	 */
	private final String busID;
	
	static {
		// The load failure is caught as an Error and handed to NativeLibraries, so class
		// initialization still completes; a later call to a native method then fails with
		// UnsatisfiedLinkError instead of this block.
		try {
			System.loadLibrary("nxJVEventbus");
			NativeLibraries.loaded("nxJVEventbus", NativeEventBusSender.class);
		}
		catch(Error e) {
			NativeLibraries.error("nxJVEventbus", NativeEventBusSender.class, e);
		}
	}
	
	/**
	 * Constructs a sender for the bus with the given 
	 * identity.
	 * 
	 * @param busID the bus identity
	 */
	public NativeEventBusSender(String busID) {
		this.busID = Strings.nullToEmpty(busID);
	}

	@Override
	public void post(final IBusInternalConnection source, final String tag, final Object payload) {
		// Commands go through as they are; serializable groups are first turned into a command by
		// the shared serializer. Any other payload, null included, is reported and not sent.
		if(payload instanceof ICommand) 
			nativePost(this.busID, source, tag, (ICommand)payload);
		else if(payload instanceof ISerializableGroup) {
			nativePost(this.busID, source, tag, ISerializer.singleton.serialize((ISerializableGroup)payload));
		}
		else ErrorReport.report("Cannot convert payload on \"" + tag + "\" because the payload is not a command or a serializable group: " + (payload == null ? null : payload.getClass().getName()));
	}
	
	@Override
	public void addBusLink(IEventBusLink observer) {
		nativeAddBusLink(this.busID, observer);		
	}
	
	@Override
	public void removeBusLink(IEventBusLink observer) {
		nativeRemoveBusLink(this.busID, observer);
	}
	
	private static native void nativePost(String busID, IBusInternalConnection source, String tag, ICommand payload);
	
	private static native void nativeAddBusLink(String busID, IEventBusLink subscriber);
	private static native void nativeRemoveBusLink(String busID, IEventBusLink subscriber);
}
