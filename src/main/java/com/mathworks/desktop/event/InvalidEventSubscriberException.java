package com.mathworks.desktop.event;

/**
 * {@link InvalidEventSubscriberException} indicates there is an invalid event subscriber.
 */
public class InvalidEventSubscriberException extends RuntimeException {

	/**
	 * Constructor.
	 */
	public InvalidEventSubscriberException() {
		// Unchecked, so subscription calls can throw it without declaring it.
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param message message
	 */
	public InvalidEventSubscriberException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message message
	 * @param cause cause
	 */
	public InvalidEventSubscriberException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @param cause cause
	 */
	public InvalidEventSubscriberException(Throwable cause) {
		super(cause);
	}
}
