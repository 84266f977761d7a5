package com.mathworks.desktop.mnemonics;

import com.mathworks.util.async.Status;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies components and mnemonics for each level of a mnemonic path.
 */
public interface MnemonicsProvider {
    /**
     * return a Status that will be completed with a component that can select the remaining path, or is a leaf
     * completes the future when the component is selected (held pressed down),
     *
     * Note that the Future should not be completed until the component accepts focus (e.g., is a recognized focus owner),
     * which is sniffed will the key goes down
     *
     * The MnemonicsManager will hold onto the component until it is selected or canceled
     */
    @NotNull
    Status<Component> select(@NotNull MnemonicPath path);

    /**
     * Must return a non-null Mnemonics for any path, including an empty one.
     */
    @NotNull
    Mnemonics getMnemonics(@NotNull MnemonicPath path);

    /**
     * null Status if the component is a correct focus owner already.
     */
    @Nullable
    Status<Component> cancel(@NotNull MnemonicPath path);

    boolean isFocusOwner();

    boolean isDefaultFocusOwner();
}
