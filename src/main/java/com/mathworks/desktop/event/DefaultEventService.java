package com.mathworks.desktop.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;
import com.mathworks.util.async.Callback;
import com.mathworks.util.async.Status;
import com.mathworks.util.logger.Log;

import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link EventService} that delivers events to annotated subscriber
 * methods, selected by event class (or superclass), event name or event name pattern.
 */
public class DefaultEventService implements EventService {
    private static final Log LOG = Log.getInstance("com.mathworks.desktop.event");
    private final SetMultimap<Class<?>, Listener> fClassBasedMap;
    private final SetMultimap<String, Listener> fNameBasedMap;
    private final SetMultimap<PatternWrapper, Listener> fPatternBasedMap;
    private final UIThreadInvoker fUIInvoker;

    private static final Supplier<Set<Listener>> FACTORY = new Supplier<Set<Listener>>() {
        @Override
        public Set<Listener> get() {
            return new LinkedHashSet<Listener>();
        }
    };

    private static final UIThreadInvoker sUI_INVOKER = new UIThreadInvoker() {
        @Override
        public void invoke(final Runnable pRunnable) {
            EventQueue.invokeLater(pRunnable);
        }
    };

    public DefaultEventService() {
        this(sUI_INVOKER);
    }

    /**
     * @param pUIInvoker Used to run deferred deliveries on the UI thread.
     */
    public DefaultEventService(final UIThreadInvoker pUIInvoker) {
        fUIInvoker = pUIInvoker;
        // Event classes are keys by identity. Each value set keeps registration order and drops
        // equal listeners, i.e. same method and subscriber.
        fClassBasedMap = Multimaps.newSetMultimap(new IdentityHashMap<Class<?>, Collection<Listener>>(), FACTORY);
        fNameBasedMap = Multimaps.newSetMultimap(new HashMap<String, Collection<Listener>>(), FACTORY);
        fPatternBasedMap = Multimaps.newSetMultimap(new HashMap<PatternWrapper, Collection<Listener>>(), FACTORY);
    }

    private static class PublishingState {
        private List<Listener> fUIListeners;
        private List<Status> fStatuses;
        private List<Throwable> fErrors;
        private List<Listener> fLastListeners;

        void add(final Listener pListener) {
            if (fUIListeners == null) {
                fUIListeners = new ArrayList<Listener>();
            }
            fUIListeners.add(pListener);
        }

        void addLast(final Listener pListener) {
            if (fLastListeners == null) {
                fLastListeners = new ArrayList<Listener>();
            }
            fLastListeners.add(pListener);
        }

        void add(final Status pStatus) {
            if (fStatuses == null) {
                fStatuses = new ArrayList<Status>();
            }

            fStatuses.add(pStatus);
        }

        void add(final Throwable pThrown) {
            if (fErrors == null) {
                fErrors = new ArrayList<Throwable>();
            }

            fErrors.add(pThrown);
        }
    }

    /**
     * Publish an event to all registered listeners that consume the given event, either
     * because the event's class was subscribed or a superclass of the event's class was subscribed.
     * <p/>
     * The listeners deal with the event asynchronously, to least partially. It is therefore
     * not guaranteed that all listeners have handled the event once this method returns.
     *
     * @param pEvent An event to be delivered to subscribers. Cannot be {@code null}.
     * @return An And instance that captures information about any statuses returned by
     * listeners.
     */
    @Override
    public Status.And publish(final Object pEvent) {
        return publish(pEvent, null);
    }

    @Override
    public Status.And publish(final Object pEvent, final Object pHandShake) {
        Preconditions.checkNotNull(pEvent, "Event cannot be null");
        // Strings are routed by name, so they must go through publishName.
        Preconditions.checkArgument(!(pEvent instanceof String), "Use publishName to publish String events");

        final PublishingState ps = new PublishingState();

        // Listeners are copied while locked, so handlers run without holding the map lock.
        final Collection<Listener> listenersForThisEvent = getListenersFor(pEvent);

        publishToList(pEvent, pHandShake, null, listenersForThisEvent, ps, false);
        return publishToDeferredListeners(pEvent, pHandShake, ps, null);
    }

    /**
     * Publish an event, identified by name, to all registered listeners that have
     * registered for that name, either via the `name` or `names` parameter of
     * {@link EventHandler}, or listeners that have registered for a name pattern that
     * matches the given name.
     * If there are any arguments, then only listeners with the same number of
     * parameters will be notified, with those parameters matching the given types.
     * <p/>
     * The listeners deal with the event asynchronously, to least partially. It is therefore
     * not guaranteed that all listeners have handled the event once this method returns.
     *
     * @param pEventName The name of the event to be delivered to subscribers. Cannot be {@code null}.
     * @param pArgs      Zero or more arguments to be delivered with the event. Handlers whose
     *                   remaining parameter types do not accept the given arguments are skipped.
     * @return An And instance that captures information about any statuses returned by listeners.
     */
    @Override
    public Status.And publishName(final String pEventName, final Object... pArgs) {
        // Support "named" events. These can be either those subscribed with specific names,
        // or those subscribed with regexp-like, pattern names. But if there are any
        // arguments to the event then the non-null ones must be assignable to
        // the parameter types of the method.
        Preconditions.checkNotNull(pEventName, "Event name cannot be null");

        final PublishingState ps = new PublishingState();

        ImmutableList<Listener> listenersForThisEvent = null;

        // Copied under the lock so handlers that subscribe or unsubscribe during delivery do not
        // change the list being walked.
        synchronized (fNameBasedMap) {
            if (fNameBasedMap.containsKey(pEventName)) {
                listenersForThisEvent = ImmutableList.copyOf(fNameBasedMap.get(pEventName));
            }
        }

        if (listenersForThisEvent != null) {
            // Got some listeners registered against this very name.
            publishToList(pEventName, null, pArgs, listenersForThisEvent, ps, false);
        }

        Collection<Listener> listeners = null;

        // Each pattern is matched against the whole name, not a substring.
        synchronized (fPatternBasedMap) {
            for (PatternWrapper pw : fPatternBasedMap.keySet()) {
                if (pw.pattern().matcher(pEventName).matches()) {
                    if (listeners == null) {
                        listeners = new ArrayList<Listener>();
                    }

                    listeners.addAll(fPatternBasedMap.get(pw));
                }
            }
        }

        if (listeners != null) {
            // Matching listeners have been collected
            publishToList(pEventName, null, pArgs, listeners, ps, false);
        }

        // Both name and pattern listeners share one state, so their deferred listeners run
        // together in a single UI-thread pass.
        return publishToDeferredListeners(pEventName, null, ps, pArgs);
    }

    private Status.And publishToDeferredListeners(final Object pEvent, final Object pHandShake, final PublishingState pState,
                                                  final Object[] pParameters) {
        // Without UI listeners everything can finish on this thread: last listeners run now and
        // only the statuses already collected are returned.
        if (pState.fUIListeners == null) {
            if (pState.fLastListeners != null) {
                publishToList(pEvent, pHandShake, pParameters, pState.fLastListeners, pState, true);
            }

            if (pState.fStatuses == null) {
                //noinspection unchecked,ZeroLengthArrayAllocation
                return new Status.And(new Status[0]);
            } else {
                return new Status.And(pState.fStatuses);
            }
        }

        // Dispatch the listener entries that need to happen on the event dispatch thread to
        // a Runnable dispatched to the event dispatch queue.
        if (pState.fLastListeners != null) {
            // Last listeners run after the UI listeners on the UI thread. The first pass there
            // uses pIsLast false, so LAST listeners get queued again in the cleared list and are
            // run by the second pass.
            pState.fUIListeners.addAll(pState.fLastListeners);
            pState.fLastListeners.clear();
        }

        Status[] statuses;
        int start;
        if (pState.fStatuses == null) {
            start = 0;
            statuses = new Status[pState.fUIListeners.size()];
        } else {
            start = pState.fStatuses.size();
            statuses = new Status[start + pState.fUIListeners.size()];
            for (int i = 0; i < start; i++) {
                statuses[i] = pState.fStatuses.get(i);
            }
        }

        // One pending future for each deferred listener. Each is completed after the UI-thread
        // run, so the returned And can finish only after that run.
        for (int i = start; i < statuses.length; i++) {
            statuses[i] = new Status.Future();
        }

        // Cleared so that statuses added on the UI thread can be told apart from those already
        // copied into the array.
        pState.fStatuses = null;

        final Status[] finalStatuses = statuses;
        final int finalStart = start;
        fUIInvoker.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    publishToList(pEvent, pHandShake, pParameters, pState.fUIListeners, pState, false);
                    if (pState.fLastListeners != null) {
                        publishToList(pEvent, pHandShake, pParameters, pState.fLastListeners, pState, true);
                    }
                } catch (Exception ex) {
                    LOG.warn(ex);
                } finally {
                    List<Status> statuses = pState.fStatuses;
                    // The UI-thread run reset the status list, so it holds only statuses returned
                    // by UI and last listeners. Slots from finalStart up to uiStart complete with
                    // null at once; the rest are tied to returned statuses. With 2 earlier
                    // statuses, 3 UI listeners and 2 of them returning a Status: length 5, uiStart
                    // 3, slot 2 succeeds and slots 3 and 4 wait.
                    int uiStart = finalStatuses.length - (statuses == null ? 0 : statuses.size());
                    for (int i = finalStart; i < uiStart; i++) {
                        ((Status.Future) finalStatuses[i]).success(null);
                    }

                    if (statuses != null) {
                        final int fi = uiStart;
                        Callback callback = new Callback() {
                            // Each completion fills the next free slot, so slots are filled in the
                            // order the returned statuses complete, not in the order they were
                            // returned.
                            private AtomicInteger fIdx = new AtomicInteger(fi);

                            @Override
                            public void success(final Object pThing) {
                                ((Status.Future) finalStatuses[fIdx.getAndIncrement()]).success(pThing);
                            }

                            @Override
                            public void fail(final Object pThing) {
                                ((Status.Future) finalStatuses[fIdx.getAndIncrement()]).fail(pThing);
                            }
                        };

                        for (Status s : statuses) {
                            s.on(callback);
                        }
                    }

                }
            }
        });

        return new Status.And(statuses);
    }

    private static void publishToList(final Object pEvent, final Object pHandshake, final Object[] pArgs,
                                      final Collection<Listener> pListeners, final PublishingState pState, final boolean pIsLast) {
        // Note that some event listeners require the event dispatch thread. The event object might
        // be fine to send from a non-event dispatch thread. Any listeners that need it require
        // the event delivery to be dispatched to the event dispatch thread.
        final boolean isDispatchThread = EventQueue.isDispatchThread();

        // Dispatch to everyone, collecting UI and non-UI listeners.
        listenerLoop:
        for (final Listener l : pListeners) {
            // A listener subscribed with a handshake gets only events published with an equal
            // handshake. A listener without one gets every event.
            if ((l.fHandShake != null) && !Objects.equal(l.fHandShake, pHandshake)) {
                continue;
            }

            final Object subscriber = l.fSubscriber.get();

            if (subscriber != null) {
                try {
                    Object returned;

                    // UI only handlers need to be posted to the EDT if being accessed from
                    // a non-EDT.
                    if (l.fUIOnly && !isDispatchThread) {
                        // UI-only listeners reached off the UI thread are queued and run later
                        // through the invoker.
                        pState.add(l);
                        continue;
                    }

                    // LAST listeners are queued in the first pass and called only in the pass made
                    // with pIsLast set.
                    if ((l.fOrder == Order.LAST) && !pIsLast) {
                        pState.addLast(l);
                        continue;
                    }

                    // With arguments, a handler must take exactly one parameter more than the
                    // argument count, the name coming first. Null arguments skip the type check
                    // and any other mismatch skips the listener.
                    if ((pArgs != null) && (pArgs.length > 0)) {
                        // Note that l.fParameterTypes[0] should be String!
                        if (l.fParameterTypes.length - 1 != pArgs.length) {
                            continue;
                        }

                        for (int i = 0; i < pArgs.length; i++) {
                            Object o = pArgs[i];
                            if (o != null) {
                                if (!l.fParameterTypes[i + 1].isAssignableFrom(o.getClass())) {
                                    // don't even bother to try
                                    continue listenerLoop;
                                }
                            }
                        }

                        Object[] wholeArgs = new Object[pArgs.length + 1];
                        wholeArgs[0] = pEvent;
                        System.arraycopy(pArgs, 0, wholeArgs, 1, pArgs.length);

                        returned = l.fMethod.invoke(subscriber, wholeArgs);
                    } else {
                        returned = l.fMethod.invoke(subscriber, pEvent);
                    }

                    // A Status result is kept as is; any other non-null result is wrapped as a
                    // success; null adds nothing.
                    if (returned != null) {
                        if (returned instanceof Status) {
                            pState.add((Status) returned);
                        } else {
                            pState.add(new Status.Success(returned));
                        }
                    }
                } catch (InvocationTargetException ex) {
                    // The cause is recorded and delivery continues with the remaining listeners.
                    pState.add(ex.getTargetException());
                    LOG.warn(ex, "Error publishing event %s to %s.%s", pEvent, subscriber.getClass(), l.fMethod);
                } catch (Throwable ex) {
                    pState.add(ex);
                    LOG.warn(ex, "Error publishing event %s to %s.%s", pEvent, subscriber.getClass(), l.fMethod);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Status.And publishVetoable(final VetoableEvent pEvent, final Object pHandShake) {
        // Dispatch to the listeners one after another. If any of them veto the event then terminate the publication.
        final List<Listener> listenersForThisEvent = getListenersFor(pEvent);

        if (!listenersForThisEvent.isEmpty()) {
            final Status.Future[] futures = new Status.Future[listenersForThisEvent.size()];
            final List<Status.Future> statuses = new ArrayList<Status.Future>(futures.length);
            for (int i = 0; i < futures.length; i++) {
                // Futures are filled backwards into the list, so taking from the end of pStatuses
                // yields futures[0] first. This matches listeners being taken from the end of
                // their list, one future per listener.
                futures[futures.length - i - 1] = new Status.Future();
                statuses.add(futures[futures.length - i - 1]);
            }

            publishVetoableToList(pEvent, pHandShake, listenersForThisEvent, new PublishingState(), statuses, false);

            return new Status.And(futures);
        } else {
            //noinspection unchecked,ZeroLengthArrayAllocation
            return new Status.And(new Status[0]);
        }
    }

    private void publishVetoableToList(final Object pEvent, final Object pHandShake, final List<Listener> pListeners, final PublishingState pState,
                                       final List<Status.Future> pStatuses, final boolean pIsLast) {
        if (pListeners.isEmpty()) {
            // With the list exhausted, deferred last listeners run next with pIsLast set, so they
            // are not deferred again.
            if (pState.fUIListeners == null) {
                if (pState.fLastListeners != null) {
                    final List<Listener> lastListeners = pState.fLastListeners;
                    pState.fLastListeners = null;
                    publishVetoableToList(pEvent, pHandShake, lastListeners, pState, pStatuses, true);
                }
            } else {
                // Switch to EDT
                final List<Listener> uiListeners = pState.fUIListeners;
                // UI and last listeners are merged and the state cleared before switching threads.
                // On the UI thread LAST listeners are deferred again and handled once the list is
                // empty.
                if (pState.fLastListeners != null) {
                    uiListeners.addAll(pState.fLastListeners);
                }
                pState.fLastListeners = null;
                pState.fUIListeners = null;

                fUIInvoker.invoke(new Runnable() {
                    @Override
                    public void run() {
                        publishVetoableToList(pEvent, pHandShake, uiListeners, pState, pStatuses, pIsLast);
                    }
                });
            }
        } else {
            boolean invoked = false;
            boolean deferredCall = false;

            // Take the last listener off the list so it doesn't get bothered later
            final Listener listener = pListeners.remove(pListeners.size() - 1);

            // Either the listener doesn't care, or the shake is the same
            if ((listener.fHandShake == null) || Objects.equal(listener.fHandShake, pHandShake)) {
                final Object subscriber = listener.fSubscriber.get();
                if (subscriber != null) {
                    try {
                        if (listener.fUIOnly && !EventQueue.isDispatchThread()) {
                            pState.add(listener);
                        } else if ((listener.fOrder == Order.LAST) && !pIsLast) {
                            pState.addLast(listener);
                        } else {
                            deferredCall = true;
                            // Subscribe-time checks ensure vetoable handlers declare a Status
                            // return, so the cast holds for them.
                            final Status returned = (Status) listener.fMethod.invoke(subscriber, pEvent);
                            returned.on(new Callback() {
                                @Override
                                public void success(final Object pOptionalObj) {
                                    // Pull the next one out
                                    pStatuses.remove(pStatuses.size() - 1).success(pOptionalObj);

                                    // The next listener is called only after the previous one
                                    // succeeds; a fail status stops the chain and fails every
                                    // future left.
                                    publishVetoableToList(pEvent, pHandShake, pListeners, pState, pStatuses, pIsLast);
                                }

                                @Override
                                public void fail(final Object pOptionalObj) {
                                    // Boot the rest of them
                                    failList(pStatuses, pOptionalObj);
                                }
                            });
                        }
                        // Deferred UI or last listeners also count as invoked, so their future is
                        // left in place and is taken only when they actually run later.
                        invoked = true;
                    } catch (InvocationTargetException ex) {
                        pState.add(ex.getTargetException());
                        LOG.warn(ex, "Error publishing event %s to %s.%s", pEvent, subscriber.getClass(), listener.fMethod);

                        // A thrown handler vetoes the rest: all remaining futures fail with null
                        // and publication stops.
                        failList(pStatuses, null);
                        return;
                    } catch (Throwable ex) {
                        pState.add(ex);
                        LOG.warn(ex, "Error publishing event %s to %s.%s", pEvent, subscriber.getClass(), listener.fMethod);

                        failList(pStatuses, null);
                        return;
                    }
                }
            }

            // A handshake mismatch or a collected subscriber still uses up one future, completed
            // as success, so futures stay matched with listeners.
            if (!invoked) {
                // Remove the 'success' since we're not calling that listener
                pStatuses.remove(pStatuses.size() - 1).success(null);
            }

            // When the handler returned a Status, the chain continues from its callback. Otherwise
            // the next listener is handled at once by recursion.
            if (!deferredCall) {
                publishVetoableToList(pEvent, pHandShake, pListeners, pState, pStatuses, pIsLast);
            }
        }
    }

    // Fail the rest of the items in the list
    private static void failList(final List<Status.Future> pStatuses, final Object pOptionalObj) {
        for (Status.Future f : pStatuses) {
            f.fail(pOptionalObj);
        }
    }

    private List<Listener> getListenersFor(final Object pEvent) {
        final List<Listener> listenersForThisEvent = new ArrayList<Listener>();

        synchronized (fClassBasedMap) {
            // Only the superclass chain is walked, not interfaces, and Object is excluded.
            // Subclass listeners come before superclass ones.
            for (Class<?> eventClass = pEvent.getClass(); eventClass != null && eventClass != Object.class; eventClass = eventClass.getSuperclass()) {
                final Set<Listener> classListeners = fClassBasedMap.get(eventClass);
                if (classListeners != null) {
                    listenersForThisEvent.addAll(classListeners);
                }
            }
        }

        return listenersForThisEvent;
    }

    @Override
    public <V> V subscribe(final V pSubscriber) {
        return subscribe(pSubscriber, null, null, false);
    }

    @Override
    public <V> V subscribe(final V pSubscriber, final Object pHandShake, final Disposable pDisposable) {
        return subscribe(pSubscriber, pHandShake, pDisposable, false);
    }

    @Override
    public <V> V subscribeWeakly(final V pSubscriber) {
        return subscribe(pSubscriber, null, null, true);
    }

    @Override
    public <V> V unSubscribe(final V pSubscriber) {
        final List<Listener> listeners = getListeners(pSubscriber);

        if (!listeners.isEmpty()) {
            unRegister(listeners, pSubscriber);
        }

        return pSubscriber;
    }

    private <V> void unRegister(final List<Listener> pListeners, final V pSubscriber) {
        synchronized (fClassBasedMap) {
            for (Listener l : pListeners) {
                final Method m = l.fMethod;
                // A strong reference is used so the probe listener equals stored entries holding
                // the same method and subscriber.
                l.fSubscriber = new Ref(pSubscriber, false);
                boolean registered = false;
                // Use the names or the pattern, if new, else fall back to the type.
                final EventHandler eventHandler = m.getAnnotation(EventHandler.class);
                if (eventHandler != null) {
                    final String firstName = eventHandler.name();
                    final String[] names = eventHandler.names();
                    // Removal follows the same name, pattern or type rules as subscribe, so it
                    // reaches the map the listener was put in.
                    if ((firstName.length() != 0) || (names.length != 0)) {
                        // There was specific names to bind to
                        registered = true;

                        final Set<String> allNames = new HashSet<String>();
                        if (firstName.length() != 0) {
                            allNames.add(firstName);
                        }
                        for (String n : names) {
                            if (n != null) {
                                if (n.length() != 0) {
                                    allNames.add(n);
                                }
                            }
                        }

                        synchronized (fNameBasedMap) {
                            for (String n : allNames) {
                                fNameBasedMap.remove(n, l);
                            }

                            // Also drops entries whose weakly held subscriber has been collected.
                            clean(fNameBasedMap);
                        }
                    } else if (eventHandler.pattern().length() != 0) {
                        // There was a pattern string to bind to
                        registered = true;

                        synchronized (fPatternBasedMap) {
                            fPatternBasedMap.remove(new PatternWrapper(eventHandler.pattern()), l);

                            clean(fPatternBasedMap);
                        }
                    }
                }

                if (!registered) {
                    // The parameters were the event class type
                    final Class<?> eventType = l.eventType();
                    // Listeners that could not have been registered by type are skipped.
                    if ((eventType == null) || eventType.isPrimitive()) {
                        continue;
                    }

                    fClassBasedMap.remove(eventType, l);

                    clean(fClassBasedMap);
                }
            }
        }
    }

    private static void clean(final Multimap<?, Listener> pMap) {
        final List<Map.Entry<?, Listener>> toRemove = new ArrayList<Map.Entry<?, Listener>>();
        // Entries are collected first and removed afterwards so the multimap is not changed while
        // it is being iterated.
        for (Map.Entry<?, Listener> entry : pMap.entries()) {
            if (entry.getValue().fSubscriber.get() == null) {
                toRemove.add(entry);
            }
        }

        for (Map.Entry<?, Listener> entry : toRemove) {
            pMap.remove(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <V> V subscribe(final V pSubscriber, final Object pHandShake, final Disposable pDisposable, final boolean pIsWeak) {
        final List<Listener> listeners = getListeners(pSubscriber);
        // A subscriber without any handler is rejected rather than silently ignored.
        if (listeners.isEmpty()) {
            throw new InvalidEventSubscriberException("No event handlers found in subscriber " + pSubscriber.getClass());
        }

        final Set<String> signatures = new HashSet<String>();

        for (Listener l : listeners) {
            final Method m = l.fMethod;
            // A method may be found both on a container and on the subscriber class. Make sure that it's
            // not registered twice.
            final String signature = getMethodSignature(m);
            if (signatures.contains(signature)) {
                continue;
            }
            signatures.add(signature);

            // Needed so reflective calls reach non-public handler methods.
            m.setAccessible(true);
            boolean registered = false;

            l.fSubscriber = new Ref(pSubscriber, pIsWeak);
            l.fHandShake = pHandShake;

            // Use the names or the pattern, if new, else fall back to the type.
            final EventHandler eventHandler = m.getAnnotation(EventHandler.class);
            if (eventHandler != null) {
                l.fUIOnly = eventHandler.uiOnly();

                final String order = eventHandler.order();
                // Only "last" or an empty order is accepted; anything else throws.
                if ("last".equals(order)) {
                    l.fOrder = Order.LAST;
                } else if (!"".equals(order)) {
                    // Only order=last is supported
                    throw new InvalidEventSubscriberException("Event handler " + m + " has invalid order " + order + ", only order=last is supported");
                }

                final String firstName = eventHandler.name();
                final String[] names = eventHandler.names();
                if ((firstName.length() != 0) || (names.length != 0)) {
                    // There was specific names to bind to
                    registered = true;

                    final Set<String> allNames = new HashSet<String>();
                    if (firstName.length() != 0) {
                        allNames.add(firstName);
                    }
                    for (String n : names) {
                        if (n != null) {
                            if (n.length() != 0) {
                                allNames.add(n);
                            }
                        }
                    }

                    // Named and pattern handlers get the event name as their first argument, so it
                    // must be declared String.
                    if (l.eventType() != String.class) {
                        throw new InvalidEventSubscriberException("Event handler " + m + " should have first parameter of class String");
                    }

                    synchronized (fNameBasedMap) {
                        for (String n : allNames) {
                            fNameBasedMap.put(n, l);
                        }
                    }
                } else if (eventHandler.pattern().length() != 0) {
                    // There was a pattern string to bind to
                    registered = true;

                    if (l.eventType() != String.class) {
                        throw new InvalidEventSubscriberException("Event handler " + m + " should have first parameter of class String");
                    }

                    // An invalid pattern is refused here, so it cannot break later publications.
                    try {
                        Pattern.compile(eventHandler.pattern());
                    } catch (PatternSyntaxException e) {
                        throw new InvalidEventSubscriberException("Event handler " + m + " has invalid pattern " + eventHandler.pattern(), e);
                    }

                    synchronized (fPatternBasedMap) {
                        fPatternBasedMap.put(new PatternWrapper(eventHandler.pattern()), l);
                    }
                }
            }

            if (!registered) {
                // The parameters were the event class type
                final Class<?> eventType = l.eventType();
                // Type-based handlers need a first parameter, and it must be a reference type to
                // be used as a map key.
                if ((eventType == null) || eventType.isPrimitive()) {
                    throw new InvalidEventSubscriberException("Event handler " + m + " should have at least one parameter" +
                            " and first parameters should not be primitive");
                }

                // Vetoable handlers, annotated or container methods, must return a Status because
                // the chain waits on it.
                if (VetoableEvent.class.isAssignableFrom(eventType)) {
                    // Subscribed to a vetoable event, must return Status
                    if (!Status.class.isAssignableFrom(l.returnType())) {
                        throw new InvalidEventSubscriberException("Event handler " + m + " handles vetoable events, but does not return Status");
                    }
                }

                // UI-only handlers cannot subscribe to vetoable event types.
                if (l.fUIOnly && VetoableEvent.class.isAssignableFrom(eventType)) {
                    throw new InvalidEventSubscriberException("UIOnly subscriber " + m + " attempted to subscribe to vetoable event " + eventType);
                }

                synchronized (fClassBasedMap) {
                    fClassBasedMap.put(eventType, l);
                }
            }
        }

        // Disposing pDisposable unsubscribes this subscriber.
        if (pDisposable != null) {
            Disposer.register(new Disposable() {
                @Override
                public void dispose() {
                    unSubscribe(pSubscriber);
                }

                @Override
                public boolean isDisposed() {
                    return false;
                }
            }, pDisposable);
        }

        return pSubscriber;
    }

    private static List<Listener> getListeners(final Object pSubscriber) {
        final Class<?> subscriberClass = pSubscriber.getClass();

        // Use the containers (i.e. interfaces or super classes annotated as subscribers) as well as
        // the subscriber itself, for its event handler annotations.
        final List<Listener> listeners = new ArrayList<Listener>();

        final Collection<Class<?>> ifaces = getEventHandlerContainers(subscriberClass);

        if (!ifaces.isEmpty()) {
            for (Class<?> iface : ifaces) {
                EventSubscriber eventSubscriberAnn = iface.getAnnotation(EventSubscriber.class);
                // Every method of an annotated container shares the container's uiOnly setting.
                boolean uiOnly = eventSubscriberAnn.uiOnly();

                for (Method m : iface.getDeclaredMethods()) {
                    if (isMyMethod(m)) {
                        listeners.add(new Listener(m, uiOnly));
                    }
                }
            }

            // Now fix-up the declared methods to be the methods on the subscriber and not the methods on the
            // container, where the subscriber class declares them.
            for (Listener l : listeners) {
                Class<?>[] parameterTypes = l.fMethod.getParameterTypes();

                try {
                    // Where the subscriber declares the same method, it replaces the container
                    // method; otherwise the container method is kept.
                    l.fMethod = subscriberClass.getDeclaredMethod(l.fMethod.getName(), parameterTypes);
                } catch (NoSuchMethodException e) {
                    // ignore
                }
            }
        }

        // Now look at methods of the actual subscriber.
        for (Method m : subscriberClass.getDeclaredMethods()) {
            // Methods of the subscriber itself count only when annotated, and never as UI-only by
            // this path.
            if (isEventHandler(m)) {
                listeners.add(new Listener(m, false));
            }
        }

        return listeners;
    }

    private static boolean isMyMethod(final Method pMethod) {
        // Bridge, synthetic and static methods are never treated as handlers.
        return !pMethod.isBridge() && !pMethod.isSynthetic() &&
                ((pMethod.getModifiers() & Modifier.STATIC) == 0);
    }

    private static String getMethodSignature(final Method pMethod) {
        StringBuilder builder = new StringBuilder(pMethod.getName());
        builder.append(":");
        for (Class<?> parm : pMethod.getParameterTypes()) {
            builder.append(parm.getName()).append(",");
        }
        return builder.toString();
    }

    private enum Order {FIRST, LAST, UNSPECIFIED}

    private static class Listener {
        // This could be the method from the container and not the method that the user implements
        private Method fMethod;
        private Class<?>[] fParameterTypes;
        private boolean fUIOnly;
        private Ref fSubscriber;
        private Object fHandShake;
        private Order fOrder = Order.UNSPECIFIED;

        private Listener(final Method pMethod, final boolean pIsUiOnly) {
            fMethod = pMethod;
            fUIOnly = pIsUiOnly;
            fParameterTypes = pMethod.getParameterTypes();
        }

        @Nullable
        Class<?> eventType() {
            // Null when the method takes no parameters.
            return (fParameterTypes.length > 0) ? fParameterTypes[0] : null;
        }

        Class<?> returnType() {
            return fMethod.getReturnType();
        }

        @Override
        public boolean equals(final Object pObj) {
            if (pObj instanceof Listener) {
                return (((Listener) pObj).fMethod.equals(fMethod)) &&
                        (((Listener) pObj).fSubscriber.equals(fSubscriber));
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(fMethod, fSubscriber);
        }

        @Override
        public String toString() {
            return fMethod.getName();
        }
    }

    private static class PatternWrapper {
        private Pattern fPattern;
        private String fPatternStr;

        private PatternWrapper(final String pPatternStr) {
            fPatternStr = pPatternStr;
        }

        Pattern pattern() {
            // Compiled lazily on first use; subscribe has already refused an invalid pattern.
            if (fPattern == null) {
                fPattern = Pattern.compile(fPatternStr);
            }

            return fPattern;
        }

        public int hashCode() {
            // Equality and hash use the source string, so one pattern text maps to one key.
            return fPatternStr.hashCode();
        }

        public boolean equals(final Object pThat) {
            return ((PatternWrapper) pThat).fPatternStr.equals(fPatternStr);
        }
    }

    private static class Ref {
        private Object fRef;
        private boolean fWeak;
        private int fHash;

        private Ref(final Object pSubscriber, final boolean pIsWeak) {
            fWeak = pIsWeak;
            // Taken while the subscriber is held, so the hash stays the same once a weakly held
            // subscriber is collected and clean can still find the entry.
            fHash = Objects.hashCode(pSubscriber);
            if (pIsWeak) {
                fRef = new WeakReference(pSubscriber);
            } else {
                fRef = pSubscriber;
            }
        }

        public Object get() {
            if (fWeak) {
                // Returns null once a weakly held subscriber has been collected.
                return ((WeakReference) fRef).get();
            } else {
                return fRef;
            }
        }

        public boolean equals(final Object pObj) {
            final Ref r = (Ref) pObj;
            // Equality compares the referent alone, so the strong probe of unSubscribe finds a
            // weakly held subscriber, and a cleared weak reference no longer equals one made for
            // the same subscriber.
            return Objects.equal(r.get(), get());
        }

        public int hashCode() {
            return fHash;
        }
    }

    private static Collection<Class<?>> getEventHandlerContainers(final Class<?> pClass) {
        return findEventHandlerContainers(pClass, new HashSet<Class<?>>());
    }

    private static Set<Class<?>> findEventHandlerContainers(final Class<?> pClass, final Set<Class<?>> pFound) {
        // The found set stops revisiting annotated types reached through several paths.
        if ((pClass == null) || (pClass == Object.class) || pFound.contains(pClass)) {
            return pFound;
        }

        if (isEventHandlerContainer(pClass)) {
            pFound.add(pClass);
        }

        for (Class<?> iface : pClass.getInterfaces()) {
            findEventHandlerContainers(iface, pFound);
        }

        findEventHandlerContainers(pClass.getSuperclass(), pFound);

        return pFound;
    }

    private static boolean isEventHandlerContainer(final Class<?> pClass) {
        return pClass.isAnnotationPresent(EventSubscriber.class);
    }

    private static boolean isEventHandler(final Method pMethod) {
        return (pMethod.isAnnotationPresent(EventHandler.class) && isMyMethod(pMethod));

    }

    public interface UIThreadInvoker {
        void invoke(Runnable pRunnable);
    }
}
