/*
 * Tests event delivery through the global EventBus and separate DefaultEventService instances. It
 * covers dispatch by event type and superclass, topics, disposable and weak subscriptions, named
 * events with arguments and patterns, vetoable events, and ordering on the event thread. Handlers
 * append to fCalls, and each publish returns a Status over the handlers' return values. outcome
 * and await turn that Status into "success:[...]" or "fail:[...]" strings for comparison. Each
 * test gets its own service and call list; only the first uses the shared EventBus, and it
 * unsubscribes when done.
 */
package com.mathworks.desktop.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;
import com.mathworks.util.async.Callback;
import com.mathworks.util.async.Status;

import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventServiceTest {
    static class Base {
    }

    static class Sub extends Base {
    }

    static class Close implements VetoableEvent {
    }

    /**
     * Synchronized because handlers may run on the event dispatch thread while the test thread
     * reads the list.
     */
    final List<String> fCalls = Collections.synchronizedList(new ArrayList<>());
    final DefaultEventService fService = new DefaultEventService();

    class TypeSubscriber {
        @EventHandler
        String onBase(Base event) {
            fCalls.add("base");
            return "base";
        }

        @EventHandler
        String onSub(Sub event) {
            fCalls.add("sub");
            return "sub";
        }
    }

    /** Completion of a status: "success:" or "fail:" with its value. */
    private static CompletableFuture<String> outcome(Status<Object[]> status) {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        // Whichever branch the status takes completes the future once, with the values listed in
        // order.
        status.on(new Callback<Object[]>() {
            public void success(Object[] values) {
                outcome.complete("success:" + Arrays.asList(values));
            }

            public void fail(Object[] values) {
                outcome.complete("fail:" + Arrays.asList(values));
            }
        });
        return outcome;
    }

    private static String await(Status<Object[]> status) throws Exception {
        // The five-second bound makes a status that never completes fail the test instead of
        // hanging it.
        return outcome(status).get(5, TimeUnit.SECONDS);
    }

    @Test
    void eventBusDeliversByTypeAndSuperclass() throws Exception {
        TypeSubscriber subscriber = EventBus.subscribe(new TypeSubscriber());
        // A Sub matches both handlers, and the results list the subclass handler's value first.
        assertEquals("success:[sub, base]", await(EventBus.publish(new Sub())));
        EventBus.unSubscribe(subscriber);
        // With no subscriber left, publishing still succeeds, with no results.
        assertEquals("success:[]", await(EventBus.publish(new Base())));
        assertEquals(List.of("sub", "base"), fCalls);
    }

    @Test
    void targetsUnsubscribingAndErrors() throws Exception {
        Disposable disposable = () -> { };
        // Subscribed to topic t1 and tied to disposable: only the publish aimed at t1 reaches it,
        // not the one aimed at t2, the untargeted one, or the one after disposal.
        fService.subscribe(new TypeSubscriber(), "t1", disposable);
        fService.publish(new Base(), "t2");
        fService.publish(new Base());
        fService.publish(new Base(), "t1");
        Disposer.dispose(disposable);
        fService.publish(new Base(), "t1");

        // A handler that throws adds no result and does not make the status fail, as the
        // success:[base] below shows.
        fService.subscribe(new Object() {
            @EventHandler
            void fails(Base event) {
                throw new IllegalStateException("handler failure");
            }
        });
        TypeSubscriber weak = fService.subscribeWeakly(new TypeSubscriber());
        // Only the weak TypeSubscriber contributes, and with the t1 subscription disposed, fCalls
        // ends with exactly two entries.
        assertEquals("success:[base]", await(fService.publish(new Base())));
        fService.unSubscribe(weak);
        fService.publish(new Base());
        assertEquals(List.of("base", "base"), fCalls);

        // A String is refused as an event object.
        assertThrows(IllegalArgumentException.class, () -> fService.publish("a string"));
        // An object with no handler methods is refused.
        assertThrows(InvalidEventSubscriberException.class, () -> fService.subscribe(new Object()));
        // Keeps the weakly subscribed object reachable up to here, so it cannot be collected
        // before the publish that expects its result.
        java.lang.ref.Reference.reachabilityFence(weak);
    }

    @Test
    void namesAndPatternsWithArguments() {
        fService.subscribe(new Object() {
            // Handler parameters are the event name followed by the published arguments.
            @EventHandler(name = "open")
            void open(String name) {
                fCalls.add(name);
            }

            @EventHandler(names = {"a", "b"})
            void ab(String name) {
                fCalls.add("ab " + name);
            }

            @EventHandler(pattern = "file\\..*")
            void file(String name, Integer count) {
                fCalls.add(name + " " + count);
            }
        });
        fService.publishName("open");
        // With an extra argument that open does not declare, the event reaches no handler.
        fService.publishName("open", 1);
        fService.publishName("b");
        fService.publishName("file.save", 3);
        // The argument must fit the parameter type, so a String where Integer is declared is
        // skipped.
        fService.publishName("file.save", "three");
        // The pattern must match the whole name, so xfile.save is not delivered.
        fService.publishName("xfile.save", 3);
        assertEquals(List.of("open", "ab b", "file.save 3"), fCalls);

        // A named handler whose first parameter cannot take the name is refused.
        assertThrows(InvalidEventSubscriberException.class, () -> fService.subscribe(new Object() {
            @EventHandler(name = "x")
            void bad(Integer value) {
            }
        }));
    }

    /** A vetoable handler that records its call and returns a future the test completes. */
    class Veto {
        final String fName;
        /**
         * Completed by the test to let the vetoable chain continue or stop.
         */
        final Status.Future<Object> fResult = new Status.Future<>();

        Veto(String name) {
            fName = name;
        }

        @EventHandler
        Status<Object> onClose(Close event) {
            fCalls.add(fName);
            if (fName.equals("throws")) {
                throw new IllegalStateException("veto by exception");
            }
            return fResult;
        }
    }

    /**
     * Its handler returns void, which a vetoable event does not allow, so subscribing an
     * implementation fails.
     */
    @EventSubscriber
    interface CloseSubscriber {
        void onClose(Close event);
    }

    @Test
    void vetoableHandlersRunOneAfterAnother() throws Exception {
        Veto a = fService.subscribe(new Veto("a"));
        Veto b = fService.subscribe(new Veto("b"));
        Veto c = fService.subscribe(new Veto("c"));
        // Handlers run one at a time, most recently subscribed first: only c has run until its
        // future completes.
        CompletableFuture<String> outcome = outcome(fService.publishVetoable(new Close(), null));
        assertEquals(List.of("c"), fCalls);
        c.fResult.success("ok");
        assertEquals(List.of("c", "b"), fCalls);
        // b's failure stops the chain before a runs and fails the whole status.
        b.fResult.fail("no");
        assertEquals("fail:[ok, null, no]", outcome.get(1, TimeUnit.SECONDS));
        assertEquals(List.of("c", "b"), fCalls);

        DefaultEventService service = new DefaultEventService();
        service.subscribe(new Veto("after"));
        // Subscribed last, so called first; its exception fails the status, and after is never
        // called.
        service.subscribe(new Veto("throws"));
        assertTrue(await(service.publishVetoable(new Close(), null)).startsWith("fail:"));
        assertEquals(List.of("c", "b", "throws"), fCalls);

        assertThrows(InvalidEventSubscriberException.class, () -> service.subscribe(new Object() {
            @EventHandler
            void noStatus(Close event) {
            }
        }));
        assertThrows(InvalidEventSubscriberException.class, () -> service.subscribe(new CloseSubscriber() {
            public void onClose(Close event) {
            }
        }));
        a.fResult.success(null);

        // A collected weak handler is cleaned away, so it adds no result of its own.
        DefaultEventService weakly = new DefaultEventService();
        Veto kept = weakly.subscribe(new Veto("kept"));
        WeakReference<Veto> collected = new WeakReference<>(weakly.subscribeWeakly(new Veto("collected")));
        // Runs garbage collection until the weakly held handler is gone, for at most 100 rounds of
        // 10 ms.
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(collected.get());
        // Subscribing and at once unsubscribing leaves only kept, whose result is completed
        // beforehand, so the status completes with kept's value alone.
        weakly.unSubscribe(weakly.subscribe(new Veto("other")));
        kept.fResult.success("kept");
        assertEquals("success:[kept]", await(weakly.publishVetoable(new Close(), null)));
    }

    @EventSubscriber(uiOnly = true)
    interface UiSubscriber {
        String onBase(Base event);
    }

    @Test
    void uiOnlyHandlersRunOnTheEventThreadAndLastOnesAfter() throws Exception {
        fService.subscribe(new Object() {
            // The test expects this handler to run after all others, and on the dispatch thread
            // like the UI ones.
            @EventHandler(order = "last")
            String last(Base event) {
                fCalls.add("last " + EventQueue.isDispatchThread());
                return "last";
            }
        });
        fService.subscribe(new Object() {
            @EventHandler(uiOnly = true)
            String ui(Base event) {
                fCalls.add("ui " + EventQueue.isDispatchThread());
                return "ui";
            }
        });
        // uiOnly on the subscriber interface makes its handler run on the dispatch thread too.
        fService.subscribe(new UiSubscriber() {
            public String onBase(Base event) {
                fCalls.add("subscriber " + EventQueue.isDispatchThread());
                return "subscriber";
            }
        });
        fService.subscribe(new TypeSubscriber());

        Status.And and = fService.publish(new Base());
        // Results come in call order: the plain handler, the two UI handlers, then the last one.
        assertEquals("success:[base, ui, subscriber, last]", await(and));
        assertEquals(List.of("base", "ui true", "subscriber true", "last true"), fCalls);

        assertThrows(InvalidEventSubscriberException.class, () -> fService.subscribe(new Object() {
            // An order of first is refused.
            @EventHandler(order = "first")
            void first(Base event) {
            }
        }));
        // A vetoable handler marked uiOnly is refused.
        assertThrows(InvalidEventSubscriberException.class, () -> fService.subscribe(new Object() {
            @EventHandler(uiOnly = true)
            Status<Object> close(Close event) {
                return null;
            }
        }));
    }
}
