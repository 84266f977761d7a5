/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An outcome that completes once, by success or by fail, with a value.
 */
public class Status<T> {
    private final List<Callback<? super T>> fCallbacks = new ArrayList<>();
    private boolean fDone;
    private boolean fSucceeded;
    private T fValue;

    /**
     * Calls the callback at once when already complete, else when this completes, in the order of
     * registration.
     */
    public void on(Callback<? super T> callback) {
        synchronized (fCallbacks) {
            if (!fDone) {
                fCallbacks.add(callback);
                return;
            }
        }
        deliver(callback);
    }

    /**
     * Returns false, changing nothing, when already complete.
     */
    protected boolean complete(boolean succeeded, T value) {
        List<Callback<? super T>> callbacks;
        synchronized (fCallbacks) {
            if (fDone) {
                return false;
            }
            fDone = true;
            fSucceeded = succeeded;
            fValue = value;
            callbacks = new ArrayList<>(fCallbacks);
            fCallbacks.clear();
        }
        for (Callback<? super T> callback : callbacks) {
            deliver(callback);
        }
        return true;
    }

    private void deliver(Callback<? super T> callback) {
        if (fSucceeded) {
            callback.success(fValue);
        } else {
            callback.fail(fValue);
        }
    }

    public static class Future<T> extends Status<T> {
        public void success(T value) {
            complete(true, value);
        }

        public void fail(T value) {
            complete(false, value);
        }
    }

    public static class Success<T> extends Status<T> {
        public Success() {
            this(null);
        }

        public Success(T value) {
            complete(true, value);
        }
    }

    public static class Fail<T> extends Status<T> {
        public Fail(T value) {
            complete(false, value);
        }
    }

    /**
     * Succeeds with the parts' values, in order, once every part has succeeded; fails as soon as one
     * part fails, with the values known so far.
     */
    public static class And extends Status<Object[]> {
        private final Object[] fValues;
        private int fPending;

        public And(Status... statuses) {
            fValues = new Object[statuses.length];
            fPending = statuses.length;
            if (fPending == 0) {
                complete(true, fValues);
            }
            for (int i = 0; i < statuses.length; i++) {
                final int index = i;
                statuses[i].on(new Callback<Object>() {
                    @Override
                    public void success(Object value) {
                        boolean last;
                        synchronized (fValues) {
                            fValues[index] = value;
                            last = --fPending == 0;
                        }
                        if (last) {
                            And.this.complete(true, fValues.clone());
                        }
                    }

                    @Override
                    public void fail(Object value) {
                        Object[] known;
                        synchronized (fValues) {
                            fValues[index] = value;
                            known = fValues.clone();
                        }
                        And.this.complete(false, known);
                    }
                });
            }
        }

        public And(Collection<? extends Status> statuses) {
            this(statuses.toArray(new Status[0]));
        }
    }
}
