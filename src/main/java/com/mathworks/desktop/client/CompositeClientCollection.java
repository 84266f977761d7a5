/*
 * Presents two client collections as one list: the head's clients take composite indexes 0 to head
 * size minus one, and the tail's clients follow them. Each index-based read or write picks a side
 * by comparing the index with the head's current size, and shifts tail indexes by that size.
 * Listeners attached to both sides re-fire their events to this object's own listeners, with tail
 * indexes offset by the head size. The doNotFireEvents flag, shared between move() and those
 * listeners, hides the add and remove events of a cross-boundary transfer so that listeners see a
 * single Moved event. Iteration walks the head and then the tail.
 */
package com.mathworks.desktop.client;

import com.mathworks.util.Disposable;
import com.mathworks.util.event.EventListenerList;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * Composite group item collection which combines 2 collections into one.
 */
public class CompositeClientCollection<C extends Client> implements ClientCollection<C>, Disposable {
    /**
     * Supplies the lower composite indexes; its size is the offset for every tail index.
     */
    private final ClientCollection<C> fHead;
    private final ClientCollection<C> fTail;
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final EventListenerList<ClientCollectionListener> fListeners = EventListenerList.newEventListenerList(ClientCollectionListener.class);
    /**
     * True only inside move() while a client crosses between the two collections; the forwarding
     * listeners check it before passing on add and remove events.
     */
    private boolean doNotFireEvents;

    /**
     * The single head client is wrapped in a new DefaultClientCollection, so the head starts with
     * exactly one client.
     */
    public CompositeClientCollection(final C head, final ClientCollection<C> tail) {
        this(new DefaultClientCollection<C>(head), tail);
    }

    public CompositeClientCollection(final ClientCollection<C> head, final ClientCollection<C> tail) {
        fHead = head;
        fTail = tail;

        // Head events are forwarded unchanged, because head indexes equal composite indexes. Moved
        // events ignore the suppression flag. The composite is passed as the disposer that holds
        // the listener.
        head.addClientCollectionListener(new ClientCollectionListener<C>() {
            @Override
            public void clientAdded(Added<C> event) {
                if (!doNotFireEvents) {
                    fListeners.fire().clientAdded(event);
                }
            }

            @Override
            public void clientRemoved(Removed<C> event) {
                if (!doNotFireEvents) {
                    fListeners.fire().clientRemoved(event);
                }
            }

            @Override
            public void clientMoved(Moved<C> event) {
                // move events are always forwarded, even while add/remove events are suppressed
                fListeners.fire().clientMoved(event);
            }
        }, this);
        // Tail events are re-created with the head size added, read at the moment the event fires.
        // For example, with two head clients, an Added event at tail index 0 is re-fired as Added
        // at index 2.
        tail.addClientCollectionListener(new ClientCollectionListener<C>() {
            @Override
            public void clientAdded(Added<C> event) {
                if (!doNotFireEvents) {
                    fListeners.fire().clientAdded(new Added<C>(event.getClient(), fHead.size() + event.getIndex()));
                }
            }

            @Override
            public void clientRemoved(Removed<C> event) {
                if (!doNotFireEvents) {
                    fListeners.fire().clientRemoved(new Removed<C>(event.getClient(), fHead.size() + event.getIndex()));
                }
            }

            @Override
            public void clientMoved(Moved<C> event) {
                fListeners.fire().clientMoved(new Moved<C>(event.getClient(), fHead.size() + event.getIndex(), event.getDelta()));
            }
        }, this);
    }

    public ClientCollection<C> getHead() {
        return fHead;
    }

    public ClientCollection<C> getTail() {
        return fTail;
    }

    @Override
    public void dispose() {
        // nothing to do
    }

    @Override
    public int size() {
        return fHead.size() + fTail.size();
    }

    @Override
    public C get(final int index) {
        // Example: with a head size of 3, index 4 resolves to fTail.get(1).
        return index < fHead.size() ? fHead.get(index) : fTail.get(index - fHead.size());
    }

    @Override
    public C get(final String name) {
        // The head is searched first, so if both sides hold the same name, the head's client is
        // returned.
        C client = fHead.get(name);
        if (client == null) {
            client = fTail.get(name);
        }
        return client;
    }

    @Override
    public int indexOf(final C client) {
        final int headIdx = fHead.indexOf(client);
        if (headIdx >= 0) {
            return headIdx;
        }

        final int tailIdx = fTail.indexOf(client);
        // A tail hit is shifted into composite indexes. For example, head size 2 and tail index 1
        // give 3.
        return tailIdx >= 0 ? fHead.size() + tailIdx : -1;
    }

    @Override
    public boolean add(final C client) {
        // Plain add always appends to the tail.
        return fTail.add(client);
    }

    @Override
    public boolean add(final int index, final C client) {
        // An index equal to the head size inserts at the start of the tail rather than at the end
        // of the head.
        return index < fHead.size() ? fHead.add(index, client) : fTail.add(index - fHead.size(), client);
    }

    @Override
    public C remove(final int index) {
        return index < fHead.size() ? fHead.remove(index) : fTail.remove(index - fHead.size());
    }

    @Override
    public boolean remove(final C client) {
        final int index = indexOf(client);
        // Goes through the index-based remove, so the forwarded Removed event carries the
        // composite index.
        return index >= 0 && remove(index) != null;
    }

    @Override
    public boolean move(final int index, final int delta) {
        final int dstIndex = index + delta;
        // A zero delta or a collection of fewer than two clients returns false before any bounds
        // are checked.
        if (index == dstIndex || size() < 2) {
            return false;
        }

        // When both ends fall on the same side, that side moves the client itself; the delta is
        // relative, so it passes through unchanged.
        if (index < fHead.size() && dstIndex < fHead.size()) {
            return fHead.move(index, delta);
        }
        if (index >= fHead.size() && dstIndex >= fHead.size()) {
            return fTail.move(index - fHead.size(), delta);
        }

        // moving between two collections, need to do remove() and add() instead
        final C client;
        // Crossing the boundary means removing and then inserting at dstIndex in the shortened
        // list. For example, with head size 2, move(1, +2) removes from the head (leaving a head
        // size of 1), then add(3) goes to fTail.add(2), giving composite index 1 + 2 = 3.
        try {
            // suppress intermediate add/remove events
            doNotFireEvents = true;
            client = remove(index);
            add(dstIndex, client);
        } finally {
            // The finally block resets the flag even if remove or add throws, so later events are
            // not silently dropped.
            doNotFireEvents = false;
        }
        // fire Moved event
        fListeners.fire().clientMoved(new ClientCollectionListener.Moved<C>(client, index, delta));

        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public C[] toArray(final C[] a) {
        // Each side gets an array sized exactly to its contents, created with the runtime type of
        // a. The contents and length of a are only used for that type, so the result is always a
        // newly allocated array.
        final C[] objects1 = (C[]) newInstance(a.getClass(), fHead.size());
        final C[] objects2 = (C[]) newInstance(a.getClass(), fTail.size());
        final C[] result1 = fHead.toArray(objects1);
        final C[] result2 = fTail.toArray(objects2);

        final C[] result = (C[]) newInstance(a.getClass(), result1.length + result2.length);
        System.arraycopy(result1, 0, result, 0, result1.length);
        System.arraycopy(result2, 0, result, result1.length, result2.length);
        return result;
    }

    /**
     * For a plain Object[] request, an Object array is created directly; any other array class
     * goes through reflection using its component type.
     */
    private static <C> C[] newInstance(Class<? extends C[]> klass, final int size) {
        return klass.equals(Object[].class)
                ? (C[]) new Object[size]
                : (C[]) Array.newInstance(klass.getComponentType(), size);
    }

    @Override
    public void addClientCollectionListener(ClientCollectionListener<C> listener, Disposable disposer) {
        // The disposer is handed to the listener list together with the listener.
        fListeners.addListener(listener, disposer);
    }

    @Override
    public void addClientCollectionListener(ClientCollectionListener<C> listener) {
        fListeners.addListener(listener);
    }

    @Override
    public void removeClientCollectionListener(ClientCollectionListener<C> listener) {
        fListeners.removeListener(listener);
    }

    @Override
    public Iterator<C> iterator() {
        // this implementation nullifies the field head to mark that the head collection
        // has already been processed
        return new Iterator<C>() {
            // head is set to null once it is exhausted, so later hasNext() and next() calls go
            // straight to the tail.
            Iterator<C> head = fHead.iterator();
            Iterator<C> tail = fTail.iterator();

            @Override
            public boolean hasNext() {
                if (head == null) {
                    return tail.hasNext();
                }
                if (head.hasNext()) {
                    return true;
                }
                head = null;
                return tail.hasNext();
            }

            @Override
            public C next() {
                if (head == null) {
                    return tail.next();
                }
                if (head.hasNext()) {
                    return head.next();
                }
                // no more items in the "head" collection
                head = null;
                return tail.next();
            }

            @Override
            public void remove() {
                // Removal goes to the head's iterator until head has been nulled, and to the
                // tail's iterator after that.
                if (head == null) {
                    tail.remove();
                } else {
                    head.remove();
                }
            }
        };
    }
}
