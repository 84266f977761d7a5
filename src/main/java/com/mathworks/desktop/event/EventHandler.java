package com.mathworks.desktop.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * Marks a method that handles a published event.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
	/**
	 * names of the events for subscription.
	 * 
	 * @return the names of the events
	 */
	public String[] names() default {};
	
	/**
	 * name of the event for subscription.
	 * 
	 * @return the name of the event
	 */
	public String name() default "";
	
	/**
	 * a pattern to specify the event names for the subscription.
	 * 
	 * @return the pattern of the event names
	 */
	public String pattern() default "";
	
	/**
	 * order of the event handling process.
	 * 
	 * @return the order of the event handler
	 */
	public String order() default "";
	
	/**
	 * if true, it will be executed on the UI thread.
	 * Default value false
	 * 
	 * @return true to execute on the ui thread
	 */
	public boolean uiOnly() default false;
}
