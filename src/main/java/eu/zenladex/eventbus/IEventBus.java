/*
 * Joins the subscribing and sending roles into one bus type.
 */
package eu.zenladex.eventbus;

public interface IEventBus extends IEventBusSubscriber, IEventBusSender {}
