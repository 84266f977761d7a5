/*
 * Exercises the attribute constants declared here against Attributes containers: change events and
 * listener lifetimes, text round-trips for each value type, filling values from a resource bundle,
 * and loading an icon from the class path. The public static constants serve both as fixtures and
 * as the set that the resource and collection calls read from this class. The bundle supplies
 * values for six of the seven constants.
 */
package com.mathworks.desktop.attr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class AttributesTest {
    enum Side { NORTH, SOUTH }

    /**
     * Default 10: an unset width, or one set to null, reads back as 10.
     */
    public static final IntAttribute WIDTH = new IntAttribute("width", 10);
    public static final BooleanAttribute VISIBLE = new BooleanAttribute("visible");
    public static final ColorAttribute COLOR = new ColorAttribute("color");
    public static final RectangleAttribute BOUNDS = new RectangleAttribute("bounds");
    public static final EnumAttribute<Side> SIDE = new EnumAttribute<>("side", Side.class, Side.NORTH);
    public static final StringAttribute TITLE = new StringAttribute("title");
    public static final IconPathAttribute ICON = new IconPathAttribute("icon");

    /**
     * An attribute prints as its name here, so a title change from a to b is recorded as
     * "title:a>b"; the list is returned so the call can be inlined.
     */
    private static List<String> record(Attributes attributes, List<String> heard) {
        attributes.addAttributeChangeListener(e -> heard.add(e.getAttribute() + ":" + e.getOldValue() + ">" + e.getNewValue()));
        return heard;
    }

    @Test
    void setAndGetFireOneEventPerVisibleChange() {
        Attributes attributes = Attrs.of(TITLE, "a", WIDTH, 5);
        List<String> heard = record(attributes, new ArrayList<>());
        List<String> weak = new ArrayList<>();
        AttributeChangeListener weakListener = e -> weak.add(e.getAttribute().getName());
        // Weakly held, but the local weakListener keeps it reachable for the whole test, so both
        // events still reach it.
        attributes.addAttributeChangeListenerWeakly(weakListener);

        // setAttribute returns the previous value.
        assertEquals("a", attributes.setAttribute(TITLE, "b"));
        // Setting the same value again is no visible change and fires no event.
        attributes.setAttribute(TITLE, "b");
        // Null resets the width to its default, so the event reads 5>10 rather than 5>null, and
        // setting 10 explicitly afterwards fires nothing.
        attributes.setAttribute(WIDTH, null);
        assertEquals(10, attributes.getAttribute(WIDTH));
        attributes.setAttribute(WIDTH, 10);
        assertEquals(List.of("title:a>b", "width:5>10"), heard);
        assertEquals(List.of("title", "width"), weak);
        // A boolean that was never set reads as false.
        assertEquals(false, attributes.getAttribute(VISIBLE));
    }

    @Test
    void immutableAttributesAndListenerRemoval() {
        // The third argument false makes the attribute settable once: the first set succeeds and a
        // second one throws.
        StringAttribute fixed = new StringAttribute("fixed", null, false);
        DefaultAttributes attributes = new DefaultAttributes();
        attributes.setAttribute(fixed, "x");
        assertThrows(IllegalArgumentException.class, () -> attributes.setAttribute(fixed, "y"));

        List<String> heard = new ArrayList<>();
        Disposable owner = () -> { };
        attributes.addAttributeChangeListener(e -> heard.add("tied"), owner);
        AttributeChangeListener plain = e -> heard.add("plain");
        attributes.addAttributeChangeListener(plain);
        attributes.setAttribute(TITLE, "1");
        // Disposing the owner removes the listener tied to it, so together with the explicit
        // removal the second set reaches nobody.
        Disposer.dispose(owner);
        attributes.removeAttributeChangeListener(plain);
        attributes.setAttribute(TITLE, "2");
        assertEquals(List.of("tied", "plain"), heard);
    }

    @Test
    void valuesRoundTripThroughText() {
        assertEquals(true, VISIBLE.parse(VISIBLE.asString(true)));
        // The test expects "TRUE" to parse as false.
        assertEquals(false, VISIBLE.parse("TRUE"));
        assertEquals(-7, WIDTH.parse(WIDTH.asString(-7)));
        // Compared through getRGB, so the alpha values (128 and 0 here) must survive the trip
        // along with the colour channels.
        for (Color color : new Color[]{Color.RED, new Color(1, 2, 3, 128), new Color(0, 0, 0, 0)}) {
            Color back = COLOR.parse(COLOR.asString(color));
            assertEquals(color.getRGB(), back.getRGB());
        }
        assertEquals(new Rectangle(1, -2, 3, 4), BOUNDS.parse(BOUNDS.asString(new Rectangle(1, -2, 3, 4))));
        assertEquals(Side.SOUTH, SIDE.parse(SIDE.asString(Side.SOUTH)));
        assertEquals("t", TITLE.parse(TITLE.asString("t")));

        // Colour names such as "red" are not accepted.
        assertThrows(AttributeParseException.class, () -> COLOR.parse("red"));
        // A plain Attribute has no text form, so parse throws.
        assertThrows(AttributeParseException.class, () -> new Attribute<String>("plain").parse("x"));
        // An unknown enum constant throws IllegalArgumentException, not AttributeParseException.
        assertThrows(IllegalArgumentException.class, () -> SIDE.parse("EAST"));
    }

    @Test
    void resourceBundleFillsTheClassConstants() {
        Attributes attributes = Resources.toAttributes(Resources.getBundle(AttributesTest.class), AttributesTest.class, "panel");
        // Six entries, matching the six constants checked below; ICON is left out.
        assertEquals(6, attributes.getAttributes().length);
        assertEquals(120, attributes.getAttribute(WIDTH));
        assertEquals(true, attributes.getAttribute(VISIBLE));
        assertEquals(new Color(255, 0, 0, 128), attributes.getAttribute(COLOR));
        assertEquals(new Rectangle(1, 2, 3, 4), attributes.getAttribute(BOUNDS));
        assertEquals(Side.SOUTH, attributes.getAttribute(SIDE));
        assertEquals("Hello", attributes.getAttribute(TITLE));

        // Keys are attribute names, so the icon constant is found under "icon".
        Map<String, Attribute> constants = DefaultAttributes.collectAttributes(AttributesTest.class);
        assertEquals(ICON, constants.get("icon"));
        // A bundle that does not exist gives an empty Attributes rather than an exception.
        assertEquals(0, Resources.toAttributes(Resources.getBundle("Missing", AttributesTest.class), AttributesTest.class, "panel").getAttributes().length);
    }

    @Test
    void iconPathLoadsTheImageFromTheClassPath() {
        // The path is resolved on the class path, and the test image is 3 by 2 pixels.
        ImageIcon icon = ICON.getIcon(Attrs.of(ICON, "com/mathworks/desktop/attr/dot.png"));
        assertEquals(3, icon.getIconWidth());
        assertEquals(2, icon.getIconHeight());
        // With no icon path set, getIcon returns null.
        assertNull(ICON.getIcon(new DefaultAttributes()));
    }
}
