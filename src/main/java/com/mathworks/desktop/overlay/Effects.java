package com.mathworks.desktop.overlay;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.logger.Log;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

/**
 * Effects for use with OverlayManager.addOverlay(). The most
 * efficient way of implementing this is wrapping your own JComponent
 * inside an animating component.  Changing properties on your own
 * JComponent will cause too many repaints, and the Overlay
 * architecture will suffer if your program is not tuned for
 * OverlayEffects at the time that you call addOverlay.
 */
public class Effects {
    /**
     * Fades the component in from fully transparent to opaque over the given duration.
     */
    public static OverlayEffect appearIn(final int durationInMilliseconds) {

        return new OverlayEffect() {
            // Shared by every component this effect creates, so one effect instance should drive
            // one overlay at a time.
            float fTransparency = 0.0F;
            String fKey;

            public Component create(final Component component) {
                return new EffectComponent(component) {
                    public void paint(Graphics graphics) {
                        Graphics2D gfx = (Graphics2D) graphics.create();
                        // SRC_OVER with this alpha draws the wrapped component at the current
                        // opacity, 0 to 1.
                        gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fTransparency));
                        super.paint(gfx);
                        gfx.dispose();
                    }
                };
            }

            public void start(final Component component) {
                final long start = System.currentTimeMillis();
                final long end = start + durationInMilliseconds;

                // The key includes the component's toString, so two effects on the same component
                // string replace each other's task.
                fKey = component+"_appear";

                AnimationService.start(fKey, new Runnable() {
                    public void run() {
                        long cur = System.currentTimeMillis();
                        // Past the end the task stops and the component is painted fully opaque.
                        if (cur > end) {
                            AnimationService.stop(fKey);
                            fTransparency = 1.0F;
                            component.repaint();
                        } else {
                            // Linear progress, e.g. 100 ms into a 400 ms fade gives 0.25.
                            fTransparency = (float) (cur - start) / (end - start);
                            component.repaint();
                        }
                    }
                });
            }

            public void stop(Component component) {
                AnimationService.stop(fKey);
            }
        };
    }

    /**
     * Non-opaque wrapper so the content behind the overlay shows through while it fades.
     */
    private static class EffectComponent extends JComponent {
        EffectComponent(Component component) {
            setLayout(new BorderLayout());
            add(component, BorderLayout.CENTER);
            setOpaque(false);
        }
    }

    /**
     * AnimationService allows multiple clients to ask for "animation"
     * by running the callback "runnable" every 50 milliseconds by default.
     * Client's may unregister.
     * <p/>
     * This is essentially a timer that only fires other event's rather than calling the subscribers during the event handling.
     */
    public final static class AnimationService {
        /**
         * Debug tracing
         */
        private static final Log LOG = Log.getInstance("com.mathworks.util.AnimationService");

        /**
         * Tick length in milliseconds; task periods are rounded down to whole multiples of it.
         */
        public static final int INTERNAL_PERIOD = 50;

        /**
         * Weak keys let a task vanish once its key is no longer referenced elsewhere; every access
         * locks on this map.
         */
        private static final Map<Object, Task> myTasks = new WeakHashMap<Object, Task>();

        private static long myInternalCounter = 0;

        private static Runnable myRunner = new MyRunner();

        /**
         * Runs the tasks that are due on each tick
         */
        private static class MyRunner implements Runnable {
            /**
             * Tasks are collected here first and run outside the lock, so a runnable may call
             * start or stop without deadlocking.
             */
            private final List<Task> toRun = new ArrayList<Task>();

            private boolean running;

            public void run() {
                myInternalCounter++;

                // Guards against reentry if a runnable pumps events and the next tick arrives
                // during it.
                if (running) {
                    return;
                }

                running = true;
                try {
                    toRun.clear();
                    synchronized (myTasks) {
                        for (Task task : myTasks.values()) {
                            if (task != null) {
                                task.current--;
                                // Counts down each tick and runs when it reaches zero, then
                                // reloads; with skipLoops 0 or 1 the task runs every tick.
                                if (task.current <= 0) {
                                    task.current = task.skipLoops;
                                    toRun.add(task);
                                }
                            }
                        }
                    }
                    for (Task task : toRun) {
                        try {
                            task.runnable.run();
                        } catch (Throwable e) {
                            // One failing runnable is logged so the others still run on this tick.
                            LOG.error(e);
                        }
                    }
                } finally {
                    running = false;
                }
            }
        }

        /**
         * Sleeps for INTERNAL_PERIOD milliseconds and then schedules the runner on the event thread
         */
        private static class MyAnimator implements Runnable {
            public void run() {
                for (; ; ) {
                    try {
                        Thread.sleep(INTERNAL_PERIOD);
                    } catch (InterruptedException e) {
                        break;
                    }

                    // Runnables run on the event thread, so they may touch Swing components.
                    MJUtilities.invokeLater(myRunner);
                }
            }

        }

        /**
         * Task descriptor
         */
        private static class Task {
            private Runnable runnable;

            private int skipLoops;

            private int current;

            public Task(Runnable runnable, int period) {
                this.runnable = runnable;
                // Integer division, e.g. a period of 120 gives 2 ticks, about 100 ms; a period
                // under 50 gives 0, which still runs every tick.
                this.skipLoops = period / INTERNAL_PERIOD;
                this.current = skipLoops;
            }
        }

        static {
            // Daemon thread, so it does not keep the JVM alive; it ticks for the life of the
            // process.
            Thread thread = new Thread(new MyAnimator(), "Animation Service");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }

        /**
         * Is an animator with the given key running?
         *
         * @param key the registring client's id.
         * @return true if running false if not
         */
        public static boolean isRunning(Object key) {
            synchronized (myTasks) {
                return myTasks.containsKey(key);
            }
        }

        /**
         * Remove the animator, have it be gone forever.
         *
         * @param key the registring client's id.
         */
        public static void stop(Object key) {
            synchronized (myTasks) {
                myTasks.remove(key);
            }
        }

        /**
         * Defaults to 50 milliseconds start an animation.  Will change an animation
         * already running with the given id.
         */
        public static void start(Object key, Runnable runnable) {
            start(key, runnable, INTERNAL_PERIOD);
        }

        public static void start(Object key, Runnable runnable, int period) {
            synchronized (myTasks) {
                // Replaces any task already under this key and resets its countdown.
                myTasks.put(key, new Task(runnable, period));
            }
        }

        public static boolean startIfNotRunning(Object key, Runnable runnable, int period) {
            synchronized (myTasks) {
                // Lock is reentrant, so this nested call holds the same monitor and keeps check
                // and put atomic.
                if (isRunning(key)) {
                    return false;
                } else {
                    myTasks.put(key, new Task(runnable, period));
                    return true;
                }
            }
        }
    }


}
