package com.mathworks.desktop.client;

public interface ClientCollectionListener<C extends Client> {
    /**
     * Called when a client has been added
     *
     * @param event change event
     */
    void clientAdded(Added<C> event);

    /**
     * Called when a client has been removed
     *
     * @param event change event
     */
    void clientRemoved(Removed<C> event);

    /**
     * Called when a client has been moved
     *
     * @param event change event
     */
    void clientMoved(Moved<C> event);

    /**
     * Index is the client's position at the time the change happened, in the collection that fired
     * the event.
     */
    public static class Event<C> {
        private final int fIndex;
        private final C fClient;

        public Event(final C client, final int index) {
            fClient = client;
            fIndex = index;
        }

        public int getIndex() {
            return fIndex;
        }

        public C getClient() {
            return fClient;
        }
    }

    public static class Added<C> extends Event<C> {
        public Added(final C client, final int index) {
            super(client, index);
        }
    }

    public static class Removed<C> extends Event<C> {
        public Removed(final C client, final int index) {
            super(client, index);
        }
    }

    public static class Moved<C> extends Event<C> {
        private final int fDelta;

        /**
         * Delta is the signed position shift; for example index 2 and delta -1 give a destination
         * index of 1.
         */
        public Moved(final C client, final int index, final int delta) {
            super(client, index);
            fDelta = delta;
        }

        public int getDelta() {
            return fDelta;
        }

        public int getDstIndex() {
            return getIndex() + fDelta;
        }
    }
}
