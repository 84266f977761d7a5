package com.mathworks.desktop.client;

import com.google.common.base.Preconditions;
import com.mathworks.desktop.attr.Attribute;
import com.mathworks.desktop.attr.AttributeChangeEvent;
import com.mathworks.desktop.attr.AttributeChangeListener;
import com.mathworks.desktop.attr.Attributes;
import com.mathworks.desktop.attr.DefaultAttributes;
import com.mathworks.util.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Basic implementation of {@link Client}.
 */
public abstract class BasicClient implements Client, AttributeChangeListener {
    /**
     * Never null after construction; used as the component's Swing name and for name lookups in
     * client collections.
     */
    private final String fName;
    private JComponent fComponent;
    /**
     * Created with this client as owner, so listeners added here receive changes to this client's
     * attributes.
     */
    private final DefaultAttributes fAttributes = new DefaultAttributes(this);

    public BasicClient(@NotNull String name) {
        Preconditions.checkNotNull(name, "Client must have a name");
        fName = name;
        // Registers itself so attribute changes reach processAttributeChange through the final
        // attributeChange method.
        addAttributeChangeListener(this);
    }

    @NotNull
    @Override
    public String getName() {
        return fName;
    }

    /**
     * Replacing an existing component first detaches the old one, so only the newest component
     * points back to this client.
     */
    protected void setComponent(@NotNull JComponent component) {
        Preconditions.checkNotNull(component, "Component should not be null");
        cleanUp();
        fComponent = component;
        // The component carries the client's name and a back reference under GUI_TEST_PROPERTY,
        // which has the same key as ATTACHED_CLIENT.
        fComponent.setName(getName());
        fComponent.putClientProperty(GUI_TEST_PROPERTY, this);
    }

    /**
     * Detaches this client from its current component, if one has been created.
     */
    private void cleanUp() {
        if (isComponentCreated()) {
            // Clears the back reference so Clients.getClient no longer finds this client from the
            // old component.
            fComponent.putClientProperty(GUI_TEST_PROPERTY, null);
            fComponent = null;
        }
    }

    protected boolean isComponentCreated() {
        return fComponent != null;
    }

    @NotNull
    protected abstract JComponent createComponent();

    /**
     * Creates the component lazily on first call; later calls return the same instance until
     * dispose clears it.
     */
    @NotNull
    @Override
    public JComponent getComponent() {
        if (!isComponentCreated()) {
            setComponent(createComponent());
        }
        return fComponent;
    }

    @NotNull
    @Override
    public Attribute[] getAttributes() {
        return fAttributes.getAttributes();
    }

    @Override
    public <T> T setAttribute(Attribute<T> attribute, T value) {
        return fAttributes.setAttribute(attribute, value);
    }

    @Override
    public <T> T getAttribute(Attribute<T> attribute) {
        return fAttributes.getAttribute(attribute);
    }

    @Override
    public void addAttributeChangeListener(AttributeChangeListener listener) {
        fAttributes.addAttributeChangeListener(listener);
    }

    @Override
    public void addAttributeChangeListener(AttributeChangeListener listener, Disposable disposable) {
        fAttributes.addAttributeChangeListener(listener, disposable);
    }

    @Override
    public void addAttributeChangeListenerWeakly(AttributeChangeListener listener, Disposable disposable) {
        fAttributes.addAttributeChangeListenerWeakly(listener, disposable);
    }

    @Override
    public void addAttributeChangeListenerWeakly(AttributeChangeListener listener) {
        fAttributes.addAttributeChangeListenerWeakly(listener);
    }

    @Override
    public void removeAttributeChangeListener(AttributeChangeListener listener) {
        fAttributes.removeAttributeChangeListener(listener);
    }

    /**
     * Applies the values in the provided Attributes onto the current state. Attributes whose current value equals
     * their default are left unchanged.
     * 
     * @param attributes
     *            list of values to apply to the current Client
     */
    public void dressUp(Attributes attributes) {
        dressUp(attributes, false);
    }

    /**
     * Applies the values in the provided Attributes onto the current state. Unless <code>ignoreDefaults</code> is set,
     * attributes whose current value equals their default are left unchanged.
     * 
     * @param attributes
     *            list of values to apply to the current Client
     * @param ignoreDefaults
     *            if <code>true</code> - all values are applied, regardless of the current defaults.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dressUp(Attributes attributes, boolean ignoreDefaults) {
        for (Attribute attribute : attributes.getAttributes()) {
            final Object currentValue = getAttribute(attribute);
            // A null current value always counts as non-default, so it is overwritten even when
            // ignoreDefaults is false.
            if (ignoreDefaults || currentValue == null || !currentValue.equals(attribute.getDefault())) {
                // The value is copied even if it is null in the source attributes.
                setAttribute(attribute, attributes.getAttribute(attribute));
            }
        }
    }

    @Override
    public final void attributeChange(AttributeChangeEvent event) {
        processAttributeChange(event);
    }

    /**
     * Clients override this method instead of the
     * {@link #attributeChange(com.mathworks.desktop.attr.AttributeChangeEvent)} to receive callbacks on changes.
     * 
     * @param event
     *            Provides the client with information about the event.
     */
    protected void processAttributeChange(AttributeChangeEvent event) {
        // Default implementation does nothing.
    }

    /**
     * Forces the client's component to relayout and repaint. The component must already have been created.
     */
    public void refresh() {
        // Fails with IllegalStateException rather than creating a component only to repaint it.
        Preconditions.checkState(isComponentCreated(), "Attempt to refresh a client with uninitialized component");
        getComponent().revalidate();
        getComponent().repaint();
    }

    @Override
    public void dispose() {
        // Only detaches the component; attributes and listeners are kept.
        cleanUp();
    }
}
