package eu.zenladex.eventbus;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import eu.zenladex.utils.NativeLibraries;

/**
 * Low-level entity for managing subscribers of a bus with the
 * given ID:
 * <ul>
 * <li>Bus is identified by ID</li>
 * <li>A subscriber subscribes to a bus with its interface and the tag</li> 
 * <li>A subscriber may be removed with its interface</li>
 * </ul>
 */
public class NativeEventBusSubscriber implements IEventBusSubscriber {
	/**
	 * Never null: a null ID becomes the empty string in the constructor.
	 */
	private final String busID;
	
	static {
		// A failed load is reported rather than thrown, so the class still initializes and native
		// calls fail later.
		try {
			System.loadLibrary("nxJVEventbus");
			NativeLibraries.loaded("nxJVEventbus", NativeEventBusSubscriber.class);
		}
		catch(Error e) {
			NativeLibraries.error("nxJVEventbus", NativeEventBusSubscriber.class, e);
		}
	}
	
	/**
	 * Constructs a subscriber manager for the bus with the given 
	 * identity.
	 * @param busID the bus identity
	 */
	public NativeEventBusSubscriber(String busID) {
		this.busID = Strings.nullToEmpty(busID);
	}
	
	@Override
	public void subscribe(final String tag, final IBusInternalConnection conn) throws NullPointerException { 
		// A null tag is sent as the empty string, while a null connection throws
		// NullPointerException before any native call.
		nativeSubscribe(this.busID, Strings.nullToEmpty(tag), Preconditions.checkNotNull(conn));
	}
	
	@Override
	public void unsubscribe(final String tag, final IBusInternalConnection conn) throws NullPointerException { 
		nativeUnsubscribe(this.busID, Strings.nullToEmpty(tag), Preconditions.checkNotNull(conn));
	}
		
	@Override
	public void unsubscribe(final IBusInternalConnection conn) throws NullPointerException {
		// Removes the connection under every tag on this bus, not just one.
		nativeUnsubscribeAll(this.busID, Preconditions.checkNotNull(conn));
	}

	private static native void nativeSubscribe(String busID, String tag, IBusInternalConnection subscriber);
	private static native void nativeUnsubscribe(String busID, String tag, IBusInternalConnection subscriber);
	private static native void nativeUnsubscribeAll(String busID, IBusInternalConnection subscriber);
}
