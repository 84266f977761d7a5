package com.mathworks.desktop.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * Marks a type as a subscriber of published events.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventSubscriber {
	
	/**
	 * Subscribe the event on ui thread.
	 * 
	 * @return return true to subscribe on ui thread, or false not
	 */
	public boolean uiOnly() default false;
}
