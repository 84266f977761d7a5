package com.mathworks.desktop;

import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Runs test steps on the event dispatch thread of a real display.
 */
public final class SwingSupport {
    private SwingSupport() {
    }

    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the callable on the event dispatch thread and waits for it. Anything it throws is
     * caught there and rethrown on the calling thread, Errors as Errors and the rest as
     * Exceptions.
     */
    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        if (failure.get() instanceof Error) {
            throw (Error) failure.get();
        } else if (failure.get() != null) {
            throw (Exception) failure.get();
        }
        return result.get();
    }

    public static void onEdt(Step step) throws Exception {
        onEdt(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Lets the events already posted, and those they post in turn, be dispatched.
     */
    public static void flush() throws Exception {
        // Three rounds, so that events posted while earlier ones were being dispatched are
        // dispatched as well.
        for (int i = 0; i < 3; i++) {
            Toolkit.getDefaultToolkit().sync();
            onEdt(() -> { });
        }
    }

    /**
     * Shows the window and waits until it has focus.
     */
    public static void show(Window window) throws Exception {
        onEdt(() -> window.setVisible(true));
        // Waits at most 100 × 20 ms = 2 s for focus. It goes on without failing if focus never
        // arrives.
        for (int i = 0; i < 100 && !onEdt(window::isFocused); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        flush();
    }
}
