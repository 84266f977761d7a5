/*
 * Shows a frame holding a BasicClient's panel of three buttons and connects it to the event bus,
 * the mnemonics manager and an overlay. main subscribes Printer before it builds any UI, so the
 * PRESSED events that clicks publish can reach it. On the event dispatch thread it then asks the
 * client for its component, which fills fButtons. Only after that does it build ButtonsProvider
 * from that list and register it for the frame. Last, a small "new" label is laid over the Save
 * button with an appear effect.
 */
package example;

import com.mathworks.desktop.client.BasicClient;
import com.mathworks.desktop.event.EventBus;
import com.mathworks.desktop.event.EventHandler;
import com.mathworks.desktop.mnemonics.Mnemonic;
import com.mathworks.desktop.mnemonics.MnemonicPath;
import com.mathworks.desktop.mnemonics.Mnemonics;
import com.mathworks.desktop.mnemonics.MnemonicsManagers;
import com.mathworks.desktop.mnemonics.MnemonicsProvider;
import com.mathworks.desktop.overlay.AnchorPosition;
import com.mathworks.desktop.overlay.Effects;
import com.mathworks.desktop.overlay.OverlayConstraints;
import com.mathworks.desktop.overlay.OverlayManagers;
import com.mathworks.util.async.Status;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A frame whose content is a client's panel of buttons: Alt shows a label on each button, typing a
 * button's letter presses it, and each press is published on the event bus and printed.
 */
public class ClientExample {
    /**
     * Shared by the buttons' publishing listeners and Printer's handler annotation, so both sides
     * match on the same event name.
     */
    static final String PRESSED = "example.pressed";

    static class ButtonsClient extends BasicClient {
        /**
         * Filled only by createComponent, so the list stays empty until the client's component has
         * been built, and ButtonsProvider must be constructed after that.
         */
        final List<JButton> fButtons = new ArrayList<>();

        ButtonsClient() {
            super("buttons");
        }

        @Override
        protected JComponent createComponent() {
            JPanel panel = new JPanel(new FlowLayout());
            for (String text : new String[]{"Open", "Save", "Close"}) {
                JButton button = new JButton(text);
                // The lambda captures the loop's text, so a click on Save publishes PRESSED with
                // the argument "Save", which Printer prints as "example.pressed: Save".
                button.addActionListener(e -> EventBus.publishName(PRESSED, text));
                fButtons.add(button);
                panel.add(button);
            }
            return panel;
        }
    }

    static class ButtonMnemonic implements Mnemonic {
        private final JButton fButton;

        ButtonMnemonic(JButton button) {
            fButton = button;
        }

        public String getMnemonic() {
            // The first character of the label: "Open", "Save" and "Close" give O, S and C, so the
            // three letters differ.
            return fButton.getText().substring(0, 1);
        }

        public Point getLocationOnComponent() {
            // Places the label 10 pixels in from the button's left edge at half its height; a
            // button 26 pixels high gives (10, 13).
            return new Point(10, fButton.getHeight() / 2);
        }

        public JComponent getComponent() {
            return fButton;
        }
    }

    static class ButtonsProvider implements MnemonicsProvider {
        private final List<Mnemonic> fMnemonics = new ArrayList<>();

        ButtonsProvider(List<JButton> buttons) {
            // One mnemonic per button, in the list's order, created once and reused for every
            // root-level request.
            buttons.forEach(button -> fMnemonics.add(new ButtonMnemonic(button)));
        }

        /**
         * The empty path opens the session; a button's path presses it and, by failing, ends the
         * session with focus on that button.
         */
        public Status<Component> select(MnemonicPath path) {
            if (path.isEmpty()) {
                return new Status.Success<>(null);
            }
            // The path's last element is the mnemonic just chosen; the cast holds because only
            // ButtonMnemonic instances, each wrapping a JButton, are offered.
            JButton button = (JButton) path.getPath().get(path.getPath().size() - 1).getComponent();
            button.doClick();
            return new Status.Fail<>(button);
        }

        public Mnemonics getMnemonics(MnemonicPath path) {
            // Only the root level has mnemonics; any deeper path gets an empty set, so there is no
            // second level.
            return path.isEmpty() ? new Mnemonics(fMnemonics) : new Mnemonics();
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

    public static class Printer {
        /**
         * The handler receives the event name first and the published argument second, matching
         * the single argument each button publishes.
         */
        @EventHandler(name = PRESSED)
        public void pressed(String event, String button) {
            System.out.println(event + ": " + button);
        }
    }

    public static void main(String[] args) {
        EventBus.subscribe(new Printer());
        SwingUtilities.invokeLater(() -> {
            ButtonsClient client = new ButtonsClient();
            JFrame frame = new JFrame("Client example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // getComponent creates the panel here, and with it the buttons in fButtons that the
            // provider below relies on.
            frame.setContentPane(client.getComponent());
            frame.setSize(320, 120);
            frame.setVisible(true);

            MnemonicsManagers.get().register(new ButtonsProvider(client.fButtons), frame);
            // Index 1 is Save, from the order of the label array in createComponent.
            JButton save = client.fButtons.get(1);
            JLabel badge = new JLabel("new");
            Dimension size = badge.getPreferredSize();
            // The constraints anchor the badge at Save's north-east corner and shift it left by
            // its own preferred width, so it lies over the button's top-right corner at its
            // preferred size.
            OverlayManagers.get(save).addOverlay(badge,
                    new OverlayConstraints(save, AnchorPosition.NORTHEAST, -size.width, 0, size.width, size.height, 1),
                    Effects.appearIn(500));
        });
    }
}
