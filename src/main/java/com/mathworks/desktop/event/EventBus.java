package com.mathworks.desktop.event;

import com.mathworks.util.Disposable;
import com.mathworks.util.async.Status;

/**
 * {@link EventBus} class provides an interface to publish and subscribe events form anywhere around the system.
 */
public class EventBus {

	/**
	 * Every static method delegates to this one shared DefaultEventService, so all callers in the
	 * process publish to and subscribe on the same registry.
	 */
	private static final EventService EVENT_SERVICE = new DefaultEventService();

	/**
	 * Published an event.
	 *
	 * @param event event to be published
	 * @return a status that indicates whether the event is published successfully or not
	 */
	public static Status.And publish(Object event) {
        return EVENT_SERVICE.publish(event);
	}

	/**
	 * Published an event on a target.
	 *
	 * @param event event to be published
	 * @param target target of the event publish
	 * @return a status that indicates whether the event is published successfully or not
	 */
	public static Status.And publish(Object event, Object target) {
        return EVENT_SERVICE.publish(event, target);
	}

	/**
	 * Published a vetoable event.
	 *
	 * @param instance input event object
	 * @param target target of the event publish
	 * @return a status that indicates whether the event is published successfully or not
	 */
    public static Status.And publishVetoable(VetoableEvent instance, Object target) {
        return EVENT_SERVICE.publishVetoable(instance, target);
	}

	/**
	 * Publish an event by name.
	 *
	 * @param name name of the event
	 * @param arguments event arguments
	 */
	public static void publishName(String name, Object... arguments) {
		// The Status.And returned by the service is dropped here, so callers of publishName cannot
		// tell whether publishing succeeded.
		EVENT_SERVICE.publishName(name, arguments);
	}

	/**
	 * Subscribe an event.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 */
	public static <V> V subscribe(V event) {
        return EVENT_SERVICE.subscribe(event);
	}

	/**
	 * Subscribe an event on a target.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 * @param target target of the event publishing
	 */
	public static <V> V subscribe(V event, Object target, Disposable disposable) {
        return EVENT_SERVICE.subscribe(event, target, disposable);
	}

	/**
	 * Unsubscribe an event.
	 *
	 * @param event event to be unsubscribed
	 */
	public static <V> V unSubscribe(V event) {
        return EVENT_SERVICE.unSubscribe(event);
	}

	/**
	 * Subscribe an event weakly.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 */
	public static <V> V subscribeWeakly(V event) {
        return EVENT_SERVICE.subscribeWeakly(event);
	}

	/**
	 * Not instantiable; the class only exposes static entry points onto the shared service.
	 */
	private EventBus() {
		// private constructor
	}
}
