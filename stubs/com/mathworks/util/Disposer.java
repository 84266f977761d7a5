/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ties the disposal of children to a parent. Parents are held weakly and compared by identity.
 */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> sChildren = new MapMaker().weakKeys().makeMap();

    private Disposer() {
    }

    public static void register(Disposable child, Disposable parent) {
        synchronized (sChildren) {
            sChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        }
    }

    /**
     * Disposes every child registered under the disposable, then the disposable itself.
     */
    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (sChildren) {
            children = sChildren.remove(disposable);
        }
        if (children != null) {
            for (Disposable child : children) {
                dispose(child);
            }
        }
        disposable.dispose();
    }
}
