package com.mathworks.desktop.client;

import com.mathworks.util.Disposable;

import org.jetbrains.annotations.Nullable;

/**
 * A simple list-like collection of clients which notifies listeners when clients are added, removed or moved.
 */
public interface ClientCollection<C extends Client> extends Iterable<C> {
    /**
     * Gets the number of clients
     *
     * @return number of clients in the collection
     */
    int size();

    /**
     * Gets a client by its position in the collection
     *
     * @param index 0-based client index
     * @return client
     */
    C get(int index);

    /**
     * Gets a client by its name, or {@code null} if it doesn't exist
     *
     * @param name client name
     * @return client with the given name, or {@code null}
     */
    @Nullable
    C get(String name);

    /**
     * Returns the index in this collection of the first occurrence of the specified client, or -1 if this collection
     * does not contain this element.
     * 
     * @param client
     *            target client
     * @return index of the client or -1 if none found
     */
    int indexOf(C client);

    /**
     * Appends the given client to the end of the collection
     *
     * @param client to append
     * @return {@code true} if the client was added
     */
    boolean add(C client);

    /**
     * Inserts the given client at the specified position.
     *
     * @param index  position to insert to (inclusive)
     * @param client to insert
     * @return {@code true} if the client was added
     */
    boolean add(int index, C client);

    /**
     * Removes the given client from the collection.
     *
     * @param index client index
     * @return removed client
     */
    C remove(int index);

    /**
     * Removes the given client from the collection.
     *
     * @param client - client to remove
     * @return {@code true} if the client was removed
     */
    boolean remove(C client);

    /**
     * Moves a client by the given offset
     *
     * @param index client index
     * @param delta position shift; {@code -1} =&gt; move one position up, {@code +1} =&gt; move one position down
     * @return {@code true} if the client was moved, {@code false} if nothing was moved
     */
    boolean move(int index, int delta);

    /**
     * Returns an array containing all of the elements (clients) in this collection; the runtime type of the returned
     * array is that of the specified array.
     * 
     * @param a an array whose runtime type is used for the returned array
     * @return an array containing all of the elements in this collection
     */
    C[] toArray(C[] a);

    /**
     * Adds a listener for items' lists changes
     *
     * @param listener listener to add
     */
    void addClientCollectionListener(ClientCollectionListener<C> listener);

    /**
     * Adds a listener for items' lists changes
     *
     * @param listener listener to add
     * @param disposer entity to hold reference to the listener
     */
    void addClientCollectionListener(final ClientCollectionListener<C> listener, final Disposable disposer);

    /**
     * Removes the listener
     *
     * @param listener listener to remove
     */
    void removeClientCollectionListener(ClientCollectionListener<C> listener);
}
