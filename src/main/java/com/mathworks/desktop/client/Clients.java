package com.mathworks.desktop.client;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Set of helper methods for clients.
 */
public class Clients {
    private Clients() {
        // private since utility
    }

    /**
     * Retrieves client from component to which the client is attached or <code>null</code> if the component is not
     * attached to a client.
     *
     * @param component a component attached to a client
     * @return a client or <code>null</code>.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Client getClient(Component component) {
        // Only a JComponent can carry client properties, so any other component yields null.
        if (component instanceof JComponent) {
            final JComponent jComponent = (JComponent) component;
            // The cast fails with ClassCastException if something other than a Client is stored
            // under this key.
            return (Client) jComponent.getClientProperty(Client.ATTACHED_CLIENT);
        }
        return null;
    }
}
