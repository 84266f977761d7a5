/*
 * Keeps clients in order in an ArrayList and, after each change made through its methods, fires an
 * Added, Removed or Moved event carrying the index where the change happened. The constructors
 * fill the list without firing events. Name lookup and indexOf scan the list from the front, so
 * the first match wins.
 */
package com.mathworks.desktop.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mathworks.util.Disposable;
import com.mathworks.util.event.EventListenerList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of {@link ClientCollection}. Event listeners are notified when an item is added, removed or
 * moved.
 *
 * @param <C> type of collection items (clients)
 */
public class DefaultClientCollection<C extends Client> implements ClientCollection<C> {
    private final static String CLIENT = "client";
    @SuppressWarnings("unchecked")
    private final List<C> fItems = Lists.newArrayList();
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final EventListenerList<ClientCollectionListener> fListeners = EventListenerList.newEventListenerList(ClientCollectionListener.class);

    /**
     * Creates an empty client collection.
     */
    public DefaultClientCollection() {
    }

    /**
     * Creates a client collection from an array of clients.
     *
     * @param client array of clients
     */
    public DefaultClientCollection(final C... client) {
        // No events are fired here, because no listener can be registered before construction
        // ends.
        fItems.addAll(Arrays.asList(client));
    }

    /**
     * Creates a client list from a collection of clients.
     *
     * @param clientCollection list of clients
     */
    public DefaultClientCollection(final Collection<C> clientCollection) {
        fItems.addAll(clientCollection);
    }

    @Override
    public Iterator<C> iterator() {
        return fItems.iterator();
    }

    @Override
    public int size() {
        return fItems.size();
    }

    @Override
    public boolean add(final int index, final C client) {
        boolean result;
        // Any out-of-range index, negative or at least the size, falls back to appending. For
        // example, with size 3, add(7, c) places c at index 3 and fires Added at index 3.
        if (index < 0 || index >= size()) {
            result = add(client);
        } else {
            fItems.add(index, client);
            fListeners.fire().clientAdded(new ClientCollectionListener.Added<C>(client, index));
            result = true;
        }

        return result;
    }

    @Override
    public boolean add(final C client) {
        boolean result = fItems.add(client);
        // The event index is computed after the insertion, so size() - 1 is the new client's
        // position.
        fListeners.fire().clientAdded(new ClientCollectionListener.Added<C>(client, size() - 1));
        return result;
    }

    @Override
    public C get(final int index) {
        return fItems.get(index);
    }

    @Override
    @Nullable
    public C get(final String name) {
        for (C client : fItems) {
            // Names are compared with equals, and the first client with a matching name is
            // returned.
            if (client.getName().equals(name)) {
                return client;
            }
        }
        return null;
    }

    @Override
    public int indexOf(final C client) {
        for (int k = 0; k < fItems.size(); k++) {
            Client c = fItems.get(k);
            // A client counts as found when it is the same instance or is equal to the argument.
            if (c == client || c.equals(client)) {
                return k;
            }
        }
        return -1;
    }

    @Override
    public C remove(final int index) {
        // List.remove throws on an invalid index before any event fires, so listeners never see a
        // failed removal.
        final C client = fItems.remove(index);
        fListeners.fire().clientRemoved(new ClientCollectionListener.Removed<C>(client, index));
        return client;
    }

    @Override
    public boolean remove(final C client) {
        // Matching uses List.indexOf, which relies on equals; the event fires only when a client
        // was found and removed.
        final int index = fItems.indexOf(client);
        if (index >= 0) {
            fItems.remove(index);
            //noinspection unchecked
            fListeners.fire().clientRemoved(new ClientCollectionListener.Removed<C>(client, index));
        }
        return index >= 0;
    }

    @Override
    public boolean move(final int index, final int delta) {
        final int size = size();
        final int dstIndex = index + delta;
        // Both ends must lie within [0, size), otherwise an IllegalArgumentException is thrown;
        // unlike add, a move that goes too far is never clamped.
        Preconditions.checkArgument(index >= 0 && index < size && dstIndex >= 0 && dstIndex < size, "Source index %s or destination index %s is invalid", index, dstIndex);

        boolean result = false;
        // The client is removed first and then inserted at dstIndex in the shortened list. For
        // example, [a,b,c] with move(0, 2) becomes [b,c] and then [b,c,a], so a ends at dstIndex.
        if (index != dstIndex && size >= 2) {
            final C client = fItems.remove(index);
            fItems.add(dstIndex, client);
            fListeners.fire().clientMoved(new ClientCollectionListener.Moved<C>(client, index, delta));

            result = true;
        }
        return result;
    }

    @Override
    public C[] toArray(final C[] a) {
        // List.toArray rules apply: a is filled if it is large enough, otherwise a new array of
        // its runtime type is returned.
        return fItems.toArray(a);
    }

    @Override
    public void addClientCollectionListener(ClientCollectionListener<C> listener) {
        fListeners.addListener(listener);
    }

    @Override
    public void addClientCollectionListener(ClientCollectionListener<C> listener, Disposable disposer) {
        fListeners.addListener(listener, disposer);
    }

    @Override
    public void removeClientCollectionListener(ClientCollectionListener<C> listener) {
        fListeners.removeListener(listener);
    }


}
