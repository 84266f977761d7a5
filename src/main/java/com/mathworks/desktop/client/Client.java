package com.mathworks.desktop.client;

import com.mathworks.desktop.attr.Attribute;
import com.mathworks.desktop.attr.Attributes;
import com.mathworks.desktop.attr.ColorAttribute;
import com.mathworks.desktop.attr.IconAttribute;
import com.mathworks.desktop.attr.IconPathAttribute;
import com.mathworks.desktop.attr.StringAttribute;
import com.mathworks.util.Disposable;

import java.awt.Color;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A client is a named, attribute-bearing, disposable owner of one Swing component.
 */
public interface Client extends Attributes, Disposable {
    /**
     * Client property key under which a component holds a reference to its client.
     */
    public static final String ATTACHED_CLIENT = "mwjavaguitest.instance";
    /**
     * Used to mark a client as a 'gui-test' client. It contains a reference to the client. GuiTest system uses this
     * property to filter out the clients.
     */
    public static final String GUI_TEST_PROPERTY = "mwjavaguitest.instance";
    /**
     * Client title
     */
    public static final Attribute<String> TITLE = new StringAttribute("title");

    /**
     * Path of an icon used to represent the client.
     */
    public static final IconPathAttribute ICON_PATH = new IconPathAttribute("icon_path");

    /**
     * An icon used to represent the client.
     */
    public static final IconAttribute ICON = new IconAttribute("icon");

    /**
     * Background color of the client
     */
    public static final Attribute<Color> COLOR = new ColorAttribute("color");

    /**
     * Gets client's name (must not be null).
     * 
     * @return client name
     */
    @NotNull
    String getName();

    /**
     * Returns the client's component
     * 
     * @return client's component
     */
    @NotNull
    JComponent getComponent();
}
