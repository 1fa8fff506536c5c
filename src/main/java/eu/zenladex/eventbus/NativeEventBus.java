/*
 * Implements a bus by delegation alone, with no state of its own. Subscription calls go to a
 * NativeEventBusSubscriber, and posting and link registration go to a NativeEventBusSender.
 */
package eu.zenladex.eventbus;

public class NativeEventBus implements IEventBus {
	
	private final NativeEventBusSubscriber subscriber;
	private final NativeEventBusSender sender;
	
	/**
	 * Both delegates are built from the same busID; nothing is checked on it here.
	 */
	public NativeEventBus(String busID){
		subscriber = new NativeEventBusSubscriber(busID);
		sender = new NativeEventBusSender(busID);
	}
	
	@Override
	public void subscribe(String tag, IBusInternalConnection conn) {
		subscriber.subscribe(tag,conn);
	}

	@Override
	public void unsubscribe(String tag, IBusInternalConnection conn) {
		subscriber.unsubscribe(tag,conn);
	}

	@Override
	public void unsubscribe(IBusInternalConnection conn) {
		subscriber.unsubscribe(conn);
	}

	@Override
	public void post(IBusInternalConnection origin, String tag, Object payload) {
		sender.post(origin, tag, payload);
	}

	/**
	 * A link targeting this bus registers through the sender side.
	 */
	@Override
	public void addBusLink(IEventBusLink observer) {
		sender.addBusLink(observer);
	}

	@Override
	public void removeBusLink(IEventBusLink observer) {
		sender.removeBusLink(observer);
	}

}
