package com.mathworks.desktop.event;

/**
 * {@link VetoableEvent} indicates that an event  can be vetoed and cancelled the execution.
 */
public interface VetoableEvent {
}
