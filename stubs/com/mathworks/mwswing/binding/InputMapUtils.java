/*
 * Replacement for the product's mwswing library, which is not available: written from the callers
 * in the desktop packages.
 */
package com.mathworks.mwswing.binding;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class InputMapUtils {
    private static final int[] CONDITIONS = {JComponent.WHEN_FOCUSED,
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, JComponent.WHEN_IN_FOCUSED_WINDOW};

    private InputMapUtils() {
    }

    /**
     * True when the keystroke is bound, in the component's input maps or in an ancestor's
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, to an enabled action of that component's action map.
     */
    public static boolean hasEnabledBinding(Component component, KeyStroke stroke) {
        if (!(component instanceof JComponent)) {
            return false;
        }
        for (int condition : CONDITIONS) {
            if (isEnabled((JComponent) component, condition, stroke)) {
                return true;
            }
        }
        for (Component c = component.getParent(); c instanceof JComponent; c = c.getParent()) {
            if (isEnabled((JComponent) c, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, stroke)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEnabled(JComponent component, int condition, KeyStroke stroke) {
        Object key = component.getInputMap(condition).get(stroke);
        Action action = key == null ? null : component.getActionMap().get(key);
        return action != null && action.isEnabled();
    }
}
