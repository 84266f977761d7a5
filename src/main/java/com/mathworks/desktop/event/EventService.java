package com.mathworks.desktop.event;

import com.mathworks.util.Disposable;
import com.mathworks.util.async.Status;

/**
 * {@link EventService} class provides an interface to publish and subscribe events form anywhere around the system.
 */
public interface EventService {
	/**
	 * Published an event.
	 *
	 * @param event event to be published
	 * @return a status that indicates whether the event is published successfully or not
	 */
    Status.And publish(Object event);

	/**
	 * Published an event on a target.
	 *
	 * @param event event to be published
	 * @param target target of the event publish
	 * @return a status that indicates whether the event is published successfully or not
	 */
    Status.And publish(Object event, Object target);

	/**
	 * Published a vetoable event.
	 *
	 * @param instance input event object
	 * @param target target of the event publish
	 * @return a status that indicates whether the event is published successfully or not
	 */
    Status.And publishVetoable(VetoableEvent instance, Object target);

	/**
	 * Publish an event by name.
	 *
	 * @param name name of the event
	 * @param arguments event arguments
	 */
    Status.And publishName(String name, Object... arguments);

	/**
	 * Subscribe an event.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 */
    <V> V subscribe(V event);

	/**
	 * Subscribe an event on a target.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 * @param target target of the event publishing
	 */
    <V> V subscribe(V event, Object target, Disposable disposable);

	/**
	 * Unsubscribe an event.
	 *
	 * @param event event to be unsubscribed
	 */
    <V> V unSubscribe(V event);

	/**
	 * Subscribe an event weakly.
	 *
	 * @param event event to be subscribed (the event parameters should be annotated)
	 */
    <V> V subscribeWeakly(V event);

}
