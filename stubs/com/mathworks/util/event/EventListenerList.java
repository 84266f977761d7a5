/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.event;

import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one type, held strongly or weakly; {@link #fire()} gives a T that passes each call
 * on to them.
 */
public class EventListenerList<T> {
    private final Class<T> fType;
    private final List<Object> fEntries = new CopyOnWriteArrayList<>();

    private EventListenerList(Class<T> type) {
        fType = type;
    }

    public static <T> EventListenerList<T> newEventListenerList(Class<T> type) {
        return new EventListenerList<>(type);
    }

    public void addListener(T listener) {
        fEntries.add(listener);
    }

    public void addListener(T listener, Disposable disposable) {
        addListener(listener);
        removeOnDispose(listener, disposable);
    }

    public void addWeakListener(T listener) {
        fEntries.add(new WeakReference<>(listener));
    }

    public void addWeakListener(T listener, Disposable disposable) {
        addWeakListener(listener);
        removeOnDispose(listener, disposable);
    }

    private void removeOnDispose(final T listener, Disposable disposable) {
        Disposer.register(() -> removeListener(listener), disposable);
    }

    public void removeListener(T listener) {
        for (Object entry : fEntries) {
            if (listener(entry) == listener) {
                fEntries.remove(entry);
            }
        }
    }

    private static Object listener(Object entry) {
        return entry instanceof WeakReference ? ((WeakReference<?>) entry).get() : entry;
    }

    /**
     * Each call on the result reaches every listener registered at the time of the call, in order.
     */
    public T fire() {
        return fType.cast(Proxy.newProxyInstance(fType.getClassLoader(), new Class<?>[]{fType}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            for (Object entry : fEntries) {
                Object listener = listener(entry);
                if (listener == null) {
                    fEntries.remove(entry);
                } else {
                    invoke(method, listener, args);
                }
            }
            return null;
        }));
    }

    private static void invoke(Method method, Object listener, Object[] args) throws Throwable {
        try {
            method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
