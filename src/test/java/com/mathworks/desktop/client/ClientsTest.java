/*
 * Checks BasicClient's component lifecycle and attribute handling, then the default, unique-name
 * and composite client collections and the events they fire. Panel counts createComponent calls
 * and repaints and records each attribute change it is told of, so assertions can see exactly what
 * the base class triggered. record turns collection events into strings such as "add c@1" or "move
 * a@0>2", and names lists clients in iteration order.
 */
package com.mathworks.desktop.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.mathworks.desktop.attr.AttributeChangeEvent;
import com.mathworks.desktop.attr.Attrs;
import com.mathworks.desktop.attr.IntAttribute;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ClientsTest {
    static final IntAttribute WIDTH = new IntAttribute("width", 10);

    static class Panel extends BasicClient {
        int fCreated;
        int fRepaints;
        final List<String> fChanges = new ArrayList<>();

        Panel(String name) {
            super(name);
        }

        @Override
        protected JComponent createComponent() {
            fCreated++;
            // Overriding the five-argument repaint counts plain repaint() calls too, since
            // Component.repaint() delegates to it.
            return new JPanel() {
                @Override
                public void repaint(long tm, int x, int y, int width, int height) {
                    fRepaints++;
                }
            };
        }

        @Override
        protected void processAttributeChange(AttributeChangeEvent event) {
            fChanges.add(event.getAttribute() + "=" + event.getNewValue());
        }
    }

    private static <C extends Client> List<String> record(ClientCollection<C> collection) {
        List<String> events = new ArrayList<>();
        collection.addClientCollectionListener(new ClientCollectionListener<C>() {
            public void clientAdded(Added<C> e) {
                events.add("add " + e.getClient().getName() + "@" + e.getIndex());
            }

            public void clientRemoved(Removed<C> e) {
                events.add("remove " + e.getClient().getName() + "@" + e.getIndex());
            }

            public void clientMoved(Moved<C> e) {
                events.add("move " + e.getClient().getName() + "@" + e.getIndex() + ">" + e.getDstIndex());
            }
        });
        return events;
    }

    private static List<String> names(Iterable<? extends Client> clients) {
        List<String> names = new ArrayList<>();
        clients.forEach(c -> names.add(c.getName()));
        return names;
    }

    @Test
    void clientOwnsItsComponent() {
        Panel client = new Panel("files");
        // Refreshing before the component exists throws.
        assertThrows(IllegalStateException.class, client::refresh);
        JComponent component = client.getComponent();
        // The component is created on first request and cached: a second call returns the same
        // instance, and createComponent has run only once.
        assertSame(component, client.getComponent());
        assertEquals(1, client.fCreated);
        // The component carries the client's name, and Clients maps it back to its client until
        // dispose.
        assertEquals("files", component.getName());
        assertSame(client, Clients.getClient(component));

        int repaints = client.fRepaints;
        client.refresh();
        assertEquals(repaints + 1, client.fRepaints);

        // The one-argument dressUp applies TITLE but leaves WIDTH at its default 10. Passing true
        // applies WIDTH too, so only two changes are recorded.
        client.dressUp(Attrs.of(Client.TITLE, "Files", WIDTH, 5));
        assertEquals("Files", client.getAttribute(Client.TITLE));
        assertEquals(10, client.getAttribute(WIDTH));
        client.dressUp(Attrs.of(WIDTH, 5), true);
        assertEquals(5, client.getAttribute(WIDTH));
        assertEquals(List.of("title=Files", "width=5"), client.fChanges);

        client.dispose();
        assertNull(Clients.getClient(component));
        assertNull(Clients.getClient(new JPanel()));
    }

    @Test
    void defaultCollectionReportsEachChangeWithItsIndex() {
        Panel a = new Panel("a"), b = new Panel("b"), c = new Panel("c");
        // Starts as [a], and the events and final order below trace from there.
        DefaultClientCollection<Panel> collection = new DefaultClientCollection<>(a);
        List<String> events = record(collection);
        collection.add(c);
        collection.add(1, b);
        // Index 7 is beyond the size of 3, so d is appended and reported at index 3.
        collection.add(7, new Panel("d"));
        // Moving a from 0 to 2 turns [a, b, c, d] into [b, c, a, d].
        collection.move(0, 2);
        // Removing a reports its current index, 2. remove(2) then takes d from [b, c, d], also at
        // 2, leaving [b, c].
        collection.remove(a);
        collection.remove(2);
        assertEquals(List.of("add c@1", "add b@1", "add d@3", "move a@0>2", "remove a@2", "remove d@2"), events);
        assertEquals(List.of("b", "c"), names(collection));
        assertEquals(1, collection.indexOf(c));
        assertSame(c, collection.get("c"));
        // The test expects move(1, 0) to return false here, and moving an index onto itself to
        // throw.
        assertFalse(collection.move(1, 0));
        assertThrows(IllegalArgumentException.class, () -> collection.move(1, 1));
    }

    @Test
    void uniqueCollectionRefusesTakenNames() {
        UniqueClientCollection<Panel> collection = new UniqueClientCollection<>(new Panel("a"));
        // Both add forms and the constructor refuse a second client with a taken name, and a
        // refused add leaves the size at 1.
        assertThrows(IllegalArgumentException.class, () -> collection.add(new Panel("a")));
        assertThrows(IllegalArgumentException.class, () -> collection.add(0, new Panel("a")));
        assertThrows(IllegalArgumentException.class, () -> new UniqueClientCollection<>(new Panel("b"), new Panel("b")));
        assertEquals(1, collection.size());
    }

    @Test
    void compositeJoinsHeadAndTail() {
        Panel a = new Panel("a"), b = new Panel("b"), x = new Panel("x"), y = new Panel("y"), dup = new Panel("b");
        DefaultClientCollection<Panel> tail = new DefaultClientCollection<>(x, dup);
        // The composite indexes the head first and then the tail: a 0, b 1, x 2, dup 3.
        CompositeClientCollection<Panel> composite = new CompositeClientCollection<>(new DefaultClientCollection<>(a, b), tail);
        List<String> events = record(composite);

        assertSame(x, composite.get(2));
        assertEquals(3, composite.indexOf(dup));
        // Lookup by name returns the first match, the head's b, not dup.
        assertSame(b, composite.get("b"));
        // Inserted at tail index 1, y is reported by the composite at 2 + 1 = 3.
        tail.add(1, y);
        // Removing a leaves b, x, y, dup.
        composite.remove(0);
        // Reported as x moving from 1 to 2, which yields b, y, x, b.
        assertTrue(composite.move(1, 1));
        assertEquals(List.of("b", "y", "x", "b"), names(composite));
        assertEquals(names(composite), names(Lists.newArrayList(composite.toArray(new Panel[0]))));

        // Moves b from 0 to 1, giving y, b, x, b; index 1 then holds the original b rather than
        // dup.
        assertTrue(composite.move(0, 1));
        assertEquals(List.of("add y@3", "remove a@0", "move x@1>2", "move b@0>1"), events);
        assertEquals(List.of("y", "b", "x", "b"), names(composite));
        assertSame(b, composite.get(1));
    }
}
