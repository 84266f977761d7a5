package com.mathworks.desktop.client;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A ClientCollection which ensures that for each client instance added to the collection it remains unique in terms of
 * it's name, i.e. there can be no two different clients with the same name in a collection at the same time.
 * 
 * @param <C>
 *            client type
 */
public class UniqueClientCollection<C extends Client> extends DefaultClientCollection<C> {

    private static final String THIS_COLLECTION_DOES_NOT_ALLOW_CLIENTS_WITH_DUPLICATE_NAMES = "This collection does not allow clients with duplicate names";
    private static final String CLIENT_NAME_SHOULD_NOT_BE_NULL = "Client name should not be null";

    /**
     * Creates an empty client collection.
     */
    public UniqueClientCollection() {
        super();
    }

    /**
     * Creates a client collection from an array of clients.
     * 
     * @param client
     *            array of clients
     */
    public UniqueClientCollection(C... client) {
        super(client);
        checkAll();
    }

    /**
     * Creates a client list from a collection of clients.
     * 
     * @param clientCollection
     *            list of clients
     */
    public UniqueClientCollection(Collection<C> clientCollection) {
        super(clientCollection);
        checkAll();
    }

    @Override
    public boolean add(int index, C client) {
        // The name check runs before insertion, so a rejected client leaves the list and its
        // listeners untouched.
        check(client);
        return super.add(index, client);
    }

    @Override
    public boolean add(final C client) {
        check(client);
        return super.add(client);
    }

    private void check(Client client) {
        Preconditions.checkNotNull(client.getName(), CLIENT_NAME_SHOULD_NOT_BE_NULL);
        // A name already held by any client, even the same instance, is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(get(client.getName()) == null, THIS_COLLECTION_DOES_NOT_ALLOW_CLIENTS_WITH_DUPLICATE_NAMES);
    }

    /**
     * Validates items copied in by the superclass constructor, which does not go through add and
     * so skips check.
     */
    private void checkAll() {
        final Set<String> nameSet = new HashSet<String>();
        for (Client client : this) {
            Preconditions.checkNotNull(client.getName(), CLIENT_NAME_SHOULD_NOT_BE_NULL);
            // The first duplicate name found aborts construction.
            Preconditions.checkArgument(!nameSet.contains(client.getName()), THIS_COLLECTION_DOES_NOT_ALLOW_CLIENTS_WITH_DUPLICATE_NAMES);
            nameSet.add(client.getName());
        }
    }
}
