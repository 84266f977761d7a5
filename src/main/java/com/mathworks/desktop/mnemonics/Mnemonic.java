/*
 * Describes one mnemonic: its required key text, the required component it belongs to, and an
 * optional point on that component.
 */
package com.mathworks.desktop.mnemonics;

import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Mnemonic {
    @NotNull
    String getMnemonic();

    @Nullable
    Point getLocationOnComponent();

    @NotNull
    JComponent getComponent();
}
