/*
 * Exposes an optional mnemonic and an optional mnemonics provider for a component.
 */
package com.mathworks.desktop.mnemonics;

import org.jetbrains.annotations.Nullable;

public interface HasMnemonic {
    @Nullable
    Mnemonic getComponentMnemonic();

    @Nullable
    MnemonicsProvider getMnemonicsProvider();
}
