/*
 * Drives the shared MnemonicsManager with synthetic key and mouse events posted to a real frame
 * holding three buttons. It checks the labels the manager places and the paths it selects.
 * Provider serves a root level and one level under fa, keyed by the path's string form, and
 * records every select. Each test starts with the provider registered, the frame shown and focus
 * on Alpha. Every posted event is followed by a flush, so the manager has reacted before
 * assertions read the layered pane or focus. Teardown clears any open session before unregistering
 * and disposing the frame.
 */
package com.mathworks.desktop.mnemonics;

import static com.mathworks.desktop.SwingSupport.flush;
import static com.mathworks.desktop.SwingSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mathworks.desktop.SwingSupport;
import com.mathworks.util.async.Status;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MnemonicsTest {
    static class Mnem implements Mnemonic {
        final String fText;
        final JComponent fComponent;
        final Point fLocation;

        Mnem(String text, JComponent component, Point location) {
            fText = text;
            fComponent = component;
            fLocation = location;
        }

        public String getMnemonic() {
            return fText;
        }

        public Point getLocationOnComponent() {
            return fLocation;
        }

        public JComponent getComponent() {
            return fComponent;
        }
    }

    /** Offers FA, FB and X (and Z, with no location) at the root, and N below FA. */
    class Provider implements MnemonicsProvider {
        final List<String> fSelected = Collections.synchronizedList(new ArrayList<>());

        /**
         * Records each path. Every non-empty path returns fB, which is why focus is expected on
         * Beta after a selection.
         */
        public Status<Component> select(MnemonicPath path) {
            fSelected.add(path.toString());
            return new Status.Success<>(path.isEmpty() ? null : fB);
        }

        public Mnemonics getMnemonics(MnemonicPath path) {
            // The tests reach "fa" by typing f then A, so case does not matter. Z has no location,
            // so it gets no label.
            Map<String, List<Mnemonic>> levels = Map.of(
                    "[]", List.of(new Mnem("fa", fA, new Point(10, 8)), new Mnem("FB", fB, new Point(20, 10)),
                            new Mnem("X", fC, new Point(11, 9)), new Mnem("Z", fC, null)),
                    "[fa]", List.of(new Mnem("N", fC, new Point(30, 12))));
            // Any other path, such as [FB] or [X], has no mnemonics.
            return new Mnemonics(levels.getOrDefault(path.toString(), List.of()));
        }

        public Status<Component> cancel(MnemonicPath path) {
            return null;
        }

        public boolean isFocusOwner() {
            return false;
        }

        public boolean isDefaultFocusOwner() {
            return true;
        }
    }

    /**
     * The manager is shared, which is why setup registers and teardown unregisters the provider
     * each time.
     */
    final MnemonicsManager fManager = MnemonicsManagers.get();
    final Provider fProvider = new Provider();
    JFrame fFrame;
    JButton fA;
    JButton fB;
    JButton fC;

    @BeforeEach
    void showFrame() throws Exception {
        onEdt(() -> {
            fFrame = new JFrame("mnemonics");
            fFrame.getContentPane().setLayout(new FlowLayout());
            fA = new JButton("Alpha");
            fB = new JButton("Beta");
            fC = new JButton("Gamma");
            fFrame.getContentPane().add(fA);
            fFrame.getContentPane().add(fB);
            fFrame.getContentPane().add(fC);
            fFrame.setSize(320, 120);
            fManager.register(fProvider, fFrame);
        });
        SwingSupport.show(fFrame);
        // Focus starts on Alpha so tests can check that ending a session returns it there.
        onEdt(() -> fA.requestFocusInWindow());
        awaitFocus(fA);
    }

    @AfterEach
    void closeFrame() throws Exception {
        onEdt(() -> {
            // Ends any session a test left open before the provider goes away.
            fManager.clear();
            fManager.unRegister(fProvider, fFrame);
            fFrame.dispose();
        });
    }

    private void awaitFocus(Component component) throws Exception {
        // Focus moves asynchronously, so this polls for up to about two seconds before asserting.
        for (int i = 0; i < 100 && focusOwner() != component; i++) {
            Thread.sleep(20);
        }
        assertSame(component, focusOwner());
    }

    private static Component focusOwner() throws Exception {
        return onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    private void post(int id, int keyCode, char keyChar, int modifiers) throws Exception {
        // The frame is the source; flushing after each event lets the manager finish with it
        // before the next step.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new KeyEvent(fFrame, id, System.currentTimeMillis(), modifiers, keyCode, keyChar));
        flush();
    }

    private void alt() throws Exception {
        // A lone Alt press and release, with nothing typed between, opens a session.
        post(KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, InputEvent.ALT_DOWN_MASK);
        post(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, 0);
    }

    private void type(char letter, int modifiers) throws Exception {
        // The letter's key code, so the press and release carry the same code and the typed event
        // carries the character.
        int code = KeyEvent.getExtendedKeyCodeForChar(letter);
        post(KeyEvent.KEY_PRESSED, code, letter, modifiers);
        post(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, letter, modifiers);
        post(KeyEvent.KEY_RELEASED, code, letter, modifiers);
    }

    private void key(int keyCode) throws Exception {
        post(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED, 0);
        post(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED, 0);
    }

    /**
     * The labels in the layered pane, each named by the button and the point on it that it is
     * centred on.
     */
    private List<String> labels() throws Exception {
        return onEdt(() -> {
            List<String> labels = new ArrayList<>();
            JLayeredPane pane = fFrame.getLayeredPane();
            // Labels are looked for only in layer DEFAULT_LAYER + 1050, that is 1050.
            for (Component label : pane.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER + 1050)) {
                Rectangle bounds = label.getBounds();
                // Converting the centre to button coordinates recovers the point a mnemonic gave;
                // for example, fa's (10, 8) comes back as Alpha 10,8.
                Point centre = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
                for (JButton button : List.of(fA, fB, fC)) {
                    Point onButton = SwingUtilities.convertPoint(pane, centre, button);
                    if (button.contains(onButton)) {
                        labels.add(button.getText() + " " + onButton.x + "," + onButton.y);
                    }
                }
            }
            // Sorted so the result does not depend on the pane's child order.
            Collections.sort(labels);
            return labels;
        });
    }

    @Test
    void altShowsLabelsAndLettersSelect() throws Exception {
        alt();
        // Three labels, not four, because Z has no location; opening the session selects the empty
        // path.
        assertEquals(List.of("Alpha 10,8", "Beta 20,10", "Gamma 11,9"), labels());
        assertEquals(List.of("[]"), fProvider.fSelected);

        type('f', 0);
        // f is a prefix of fa and FB, so only their labels stay and nothing is selected yet.
        assertEquals(List.of("Alpha 10,8", "Beta 20,10"), labels());
        // Completing fa selects [fa] and shows the next level, N on Gamma, while focus moves to
        // Beta because select returned it.
        type('A', 0);
        assertEquals(List.of("[]", "[fa]"), fProvider.fSelected);
        assertEquals(List.of("Gamma 30,12"), labels());
        awaitFocus(fB);
    }

    @Test
    void escapeGoesBackALevelThenEndsAndReturnsFocus() throws Exception {
        alt();
        type('f', 0);
        type('a', 0);
        // The first Escape returns to the root labels; the second ends the session, and focus goes
        // back to Alpha.
        key(KeyEvent.VK_ESCAPE);
        assertEquals(List.of("Alpha 10,8", "Beta 20,10", "Gamma 11,9"), labels());
        key(KeyEvent.VK_ESCAPE);
        assertEquals(List.of(), labels());
        awaitFocus(fA);
    }

    @Test
    void clearMissAndMousePressEndTheSession() throws Exception {
        alt();
        // x selects X, which moves focus to Beta; clear then ends the session, and focus returns
        // to Alpha.
        type('x', 0);
        awaitFocus(fB);
        onEdt(fManager::clear);
        assertEquals(List.of(), labels());
        awaitFocus(fA);

        alt();
        assertEquals(3, labels().size());
        // q matches no mnemonic, and typing it with Alt held ends the session.
        type('q', InputEvent.ALT_DOWN_MASK);
        assertEquals(List.of(), labels());

        alt();
        assertEquals(3, labels().size());
        // A mouse press on Gamma also ends the session.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(fC, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        flush();
        assertEquals(List.of(), labels());
    }

    @Test
    void windowsWithoutProvidersShowNothing() throws Exception {
        // With the provider unregistered, Alt opens nothing and select is never called.
        onEdt(() -> fManager.unRegister(fProvider, fFrame));
        alt();
        assertEquals(List.of(), labels());
        assertEquals(List.of(), fProvider.fSelected);
        // MnemonicsManagers.get and MnemonicsManagerFactory.getInstance give the same manager.
        assertSame(fManager, MnemonicsManagerFactory.getInstance());
    }
}
