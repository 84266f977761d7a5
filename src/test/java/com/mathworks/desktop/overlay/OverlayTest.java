/*
 * Tests the overlay manager against a real, shown Swing frame. Setup builds a null-layout content
 * pane with two panels at fixed bounds, shows the frame, and fetches the manager for the anchor's
 * window. Each test adds overlays through that manager, then checks placement in layered-pane
 * coordinates, layering, window choice, popup dismissal and fade effects. Swing state is touched
 * only inside onEdt. flush is called after a change whose effect the next assertion reads.
 */
package com.mathworks.desktop.overlay;

import static com.mathworks.desktop.SwingSupport.flush;
import static com.mathworks.desktop.SwingSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.desktop.SwingSupport;
import com.mathworks.desktop.overlay.impl.DefaultOverlayManager;
import com.mathworks.util.Disposable;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OverlayTest {
    JFrame fFrame;
    JPanel fContent;
    JPanel fAnchor;
    JPanel fOther;
    OverlayManager fManager;
    /**
     * Written by whichever thread disposes a popup and read by the test thread, so the list is
     * synchronized; tests compare it with List.of(...) to check disposal order.
     */
    final List<String> fDisposed = Collections.synchronizedList(new ArrayList<>());

    /** A popup body that records when its overlay is disposed. */
    class Popup extends JPanel implements Disposable {
        Popup(String name) {
            setName(name);
        }

        /**
         * Records the name rather than the object so the order of disposal can be asserted as
         * plain strings.
         */
        public void dispose() {
            fDisposed.add(getName());
        }
    }

    @BeforeEach
    void showFrame() throws Exception {
        // The content pane has a null layout so the setBounds calls below stick: the anchor is at
        // (20,30) with size 100x40, and the other panel is at (200,150) with size 50x20.
        onEdt(() -> {
            fFrame = new JFrame("overlays");
            fContent = new JPanel(null);
            fAnchor = new JPanel();
            fAnchor.setBounds(20, 30, 100, 40);
            fOther = new JPanel();
            fOther.setBounds(200, 150, 50, 20);
            fContent.add(fAnchor);
            fContent.add(fOther);
            fFrame.setContentPane(fContent);
            fFrame.setSize(320, 240);
        });
        SwingSupport.show(fFrame);
        // The manager is looked up only after the frame is shown, from the anchor, so it is the
        // one for fFrame.
        fManager = onEdt(() -> OverlayManagers.get(fAnchor));
    }

    @AfterEach
    void closeFrame() throws Exception {
        onEdt(() -> fFrame.dispose());
    }

    /**
     * Maps a component's bounds into the frame's layered pane, the space in which the overlay
     * positions are asserted.
     */
    private Rectangle bounds(Component component) throws Exception {
        return onEdt(() -> SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), fFrame.getLayeredPane()));
    }

    @Test
    void oneManagerPerWindow() throws Exception {
        // Any component in the same window yields the same manager, and a dialog yields its own. A
        // label with no window yields null.
        assertSame(fManager, onEdt(() -> OverlayManagers.get(fOther)));
        assertSame(fFrame, fManager.getWindow());
        JDialog dialog = onEdt(() -> new JDialog(fFrame));
        JLabel inDialog = onEdt(() -> new JLabel());
        onEdt(() -> dialog.add(inDialog));
        assertNotSame(fManager, onEdt(() -> OverlayManagers.get(inDialog)));
        assertSame(dialog, onEdt(() -> OverlayManagers.get(inDialog).getWindow()));
        assertNull(onEdt(() -> OverlayManagers.get(new JLabel())));
        onEdt(dialog::dispose);
    }

    @Test
    void overlaySitsAtTheAnchorCornerAndFollowsIt() throws Exception {
        JLabel north = new JLabel("north");
        JLabel south = new JLabel("south");
        // The NORTHWEST corner of the anchor is (20,30); the offset (5,6) puts the overlay at
        // (25,36) with size 30x10. The SOUTHEAST corner is (120,70); the offset (-40,2) gives
        // (80,72).
        Overlay overlay = onEdt(() -> fManager.addOverlay(north, new OverlayConstraints(fAnchor, AnchorPosition.NORTHWEST, 5, 6, 30, 10, 1)));
        onEdt(() -> fManager.addOverlay(south, new OverlayConstraints(fAnchor, AnchorPosition.SOUTHEAST, -40, 2, 30, 10, 2)));
        assertEquals(new Rectangle(25, 36, 30, 10), bounds(north));
        assertEquals(new Rectangle(80, 72, 30, 10), bounds(south));
        assertEquals(JLayeredPane.DEFAULT_LAYER + 51, onEdt(() -> fFrame.getLayeredPane().getLayer(north)));
        assertSame(north, overlay.getComponent());

        // Moving the anchor to (40,50) must carry the overlay to (45,56); flush lets the queued
        // update run before the bounds are read.
        onEdt(() -> fAnchor.setLocation(40, 50));
        flush();
        assertEquals(new Rectangle(45, 56, 30, 10), bounds(north));
        onEdt(() -> fAnchor.setVisible(false));
        flush();
        assertFalse(north.isVisible());

        // removeOverlay detaches the component. Removing the anchor from its parent must also
        // detach the overlay still attached to it.
        onEdt(() -> fManager.removeOverlay(overlay));
        assertNull(north.getParent());
        onEdt(() -> fContent.remove(fAnchor));
        assertNull(south.getParent());
    }

    @Test
    void painterGetsTheAnchorAndItsSize() throws Exception {
        List<String> painted = new ArrayList<>();
        Painter<Component> painter = (graphics, component, width, height) -> painted.add((component == fAnchor) + " " + width + "x" + height);
        // A width of -1 makes the overlay take the anchor's width, so the painter is handed the
        // anchor and 100x12.
        Overlay overlay = onEdt(() -> fManager.addOverlay(painter, new OverlayConstraints(fAnchor, AnchorPosition.NORTHWEST, 0, 0, -1, 12, 1)));
        onEdt(() -> overlay.getComponent().repaint());
        flush();
        assertEquals("true 100x12", painted.get(0));
    }

    @Test
    void overlaysThatCannotBeLightweightGetWindows() throws Exception {
        JLabel label = new JLabel("wide");
        // The offset -30 from x=20 puts the left edge at -10, outside the layered pane, so the
        // label is expected in some window other than the frame.
        onEdt(() -> fManager.addOverlay(label, new OverlayConstraints(fAnchor, AnchorPosition.NORTHWEST, -30, 0, 20, 10, 1)));
        assertNotSame(fFrame, onEdt(() -> SwingUtilities.getWindowAncestor(label)));
        // With the anchor at x=60 the left edge is 30, inside the frame, so the label must move
        // back into the frame.
        onEdt(() -> fAnchor.setLocation(60, 30));
        flush();
        assertSame(fFrame, onEdt(() -> SwingUtilities.getWindowAncestor(label)));

        JPanel tagged = new JPanel();
        DefaultOverlayManager.tagAsHeavyweight(tagged);
        // Both a real heavyweight Canvas and a panel tagged as heavyweight must push the overlay
        // into its own window while present in the content pane.
        for (Component heavy : new Component[]{new Canvas(), tagged}) {
            onEdt(() -> fContent.add(heavy));
            assertNotSame(fFrame, onEdt(() -> SwingUtilities.getWindowAncestor(label)));
            onEdt(() -> fContent.remove(heavy));
            assertSame(fFrame, onEdt(() -> SwingUtilities.getWindowAncestor(label)));
        }

        onEdt(() -> fManager.packOverlay(label));
        // The anchor is at (60,30) and the offset is (-30,0), so packing keeps the overlay at
        // (30,30) at its preferred size.
        assertEquals(new Rectangle(30, 30, label.getPreferredSize().width, label.getPreferredSize().height), bounds(label));
        JLabel packed = new JLabel("packed");
        // The offset -70 from x=60 puts the overlay outside again. Packing it must reuse the same
        // window and resize it in place to the preferred size.
        onEdt(() -> fManager.addOverlay(packed, new OverlayConstraints(fAnchor, AnchorPosition.NORTHWEST, -70, 0, 20, 10, 1)));
        Window window = onEdt(() -> SwingUtilities.getWindowAncestor(packed));
        Point location = onEdt(() -> window.getLocation());
        onEdt(() -> fManager.packOverlay(packed));
        assertSame(window, onEdt(() -> SwingUtilities.getWindowAncestor(packed)));
        assertEquals(new Rectangle(location, packed.getPreferredSize()), onEdt(() -> window.getBounds()));
    }

    private MouseEvent press(Component component) throws Exception {
        // A left-button press at (2,2) inside the component, posted through the system queue so
        // the AWT listeners see it. flush makes sure dispatch has finished before the consumed
        // flag is read.
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
        flush();
        return event;
    }

    private OverlayConstraints popup(Component anchor, Popup body) {
        // The preferred size is set before the popup constraints are built from the body.
        body.setPreferredSize(new java.awt.Dimension(40, 30));
        return OverlayConstraints.popup(anchor, body);
    }

    @Test
    void pressesOutsidePopupsCloseThemFromTheTop() throws Exception {
        Popup lower = new Popup("lower"), upper = new Popup("upper");
        onEdt(() -> fManager.addOverlay(lower, popup(fAnchor, lower)));
        onEdt(() -> fManager.addOverlay(upper, popup(fOther, upper)));
        assertTrue(fManager.isPopupShowing());
        assertTrue(onEdt(() -> fFrame.getLayeredPane().getLayer(upper) > fFrame.getLayeredPane().getLayer(lower)));

        // A press on the lower popup's anchor neither dismisses nor is consumed. A press on bare
        // content closes both popups, topmost first, and consumes the press.
        assertFalse(press(fAnchor).isConsumed());
        assertEquals(List.of(), fDisposed);
        assertTrue(press(fContent).isConsumed());
        assertEquals(List.of("upper", "lower"), fDisposed);
        assertFalse(fManager.isPopupShowing());

        OverlayConstraints keepEvent = popup(fAnchor, lower);
        // This predicate tells the manager not to consume the press that dismisses the lower
        // popup.
        keepEvent.setShouldConsumeDismissEvent(event -> false);
        onEdt(() -> fManager.addOverlay(lower, keepEvent));
        onEdt(() -> fManager.addOverlay(upper, popup(fOther, upper)));
        // A press inside the lower popup closes only the upper one, which is the third entry
        // below.
        press(lower);
        assertEquals(List.of("upper", "lower", "upper"), fDisposed);
        // The press on content now dismisses the lower popup, but its predicate returns false, so
        // the event stays unconsumed.
        assertFalse(press(fContent).isConsumed());
        assertFalse(fManager.isPopupShowing());
    }

    @Test
    void singleSelectSweepStopsAtMultiSelectPopups() throws Exception {
        Popup lower = new Popup("lower"), upper = new Popup("upper");
        onEdt(() -> fManager.addOverlay(lower, popup(fAnchor, lower)));
        onEdt(() -> fManager.addOverlay(upper, popup(fOther, upper)));
        onEdt(() -> fManager.setAllowMultiSelect(lower, true));
        // The sweep disposes the upper popup only; the lower one, flagged multi-select, stays
        // showing until removePopups.
        onEdt(fManager::removeSingleSelectPopups);
        assertEquals(List.of("upper"), fDisposed);
        assertTrue(fManager.isPopupShowing());
        onEdt(fManager::removePopups);
        assertEquals(List.of("upper", "lower"), fDisposed);
        assertFalse(fManager.isPopupShowing());
    }

    private int alpha(Component component) throws Exception {
        return onEdt(() -> {
            BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            component.paint(image.getGraphics());
            // The component is painted into a transparent 10x10 image and the alpha byte is read
            // at the centre. The unsigned shift keeps 255 positive.
            return image.getRGB(5, 5) >>> 24;
        });
    }

    @Test
    void appearInFadesTheOverlayIn() throws Exception {
        JLabel label = new JLabel("fade");
        // An opaque red label makes the sampled alpha come from the wrapper's fade rather than the
        // label.
        label.setOpaque(true);
        label.setBackground(Color.RED);
        String[] task = new String[1];
        Component wrapper = onEdt(() -> {
            Component added = fManager.addOverlay(label, new OverlayConstraints(fAnchor, AnchorPosition.NORTHWEST, 0, 0, 30, 10, 1), Effects.appearIn(400)).getComponent();
            // The effect's task is named after the wrapper as it stands when the effect starts.
            task[0] = added + "_appear";
            return added;
        });
        assertTrue(Effects.AnimationService.isRunning(task[0]));
        assertSame(wrapper, label.getParent());
        // Samples are taken at about 0, 200 and 600 ms of a 400 ms fade. They must rise strictly
        // and end fully opaque, with the task already finished.
        int first = alpha(wrapper);
        Thread.sleep(200);
        int middle = alpha(wrapper);
        Thread.sleep(400);
        int last = alpha(wrapper);
        assertTrue(first < middle && middle < last, first + " " + middle + " " + last);
        assertEquals(255, last);
        assertFalse(Effects.AnimationService.isRunning(task[0]));
    }

    @Test
    void animationTasksRunOnTheEventThreadUntilStopped() throws Exception {
        List<Boolean> fast = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> slow = Collections.synchronizedList(new ArrayList<>());
        Effects.AnimationService.start("fast", () -> fast.add(SwingUtilities.isEventDispatchThread()));
        // "fast" uses the default period and "slow" runs every 250 ms. The startIfNotRunning call
        // must refuse a name that is already running and leave its task in place.
        Effects.AnimationService.start("slow", () -> slow.add(true), 250);
        assertFalse(Effects.AnimationService.startIfNotRunning("slow", () -> slow.add(false), 50));
        Thread.sleep(600);
        Effects.AnimationService.stop("fast");
        Effects.AnimationService.stop("slow");
        flush();
        int runs = fast.size();
        assertFalse(fast.contains(false));
        assertFalse(slow.contains(false));
        // Every run must have been on the event thread. The fast task must have run more than
        // twice as often as the slow one.
        assertTrue(runs > 2 * slow.size() && !slow.isEmpty(), runs + " " + slow.size());
        Thread.sleep(150);
        // After stop and a flush, no further runs may arrive.
        assertEquals(runs, fast.size());

        OverlayEffect effect = Effects.appearIn(10_000);
        JLabel label = new JLabel();
        Component wrapper = effect.create(label);
        effect.start(wrapper);
        Thread.sleep(150);
        // Stopping a long fade midway must freeze its alpha at the value it had reached.
        effect.stop(wrapper);
        flush();
        int stopped = alpha(wrapper);
        Thread.sleep(150);
        assertEquals(stopped, alpha(wrapper));
    }
}
