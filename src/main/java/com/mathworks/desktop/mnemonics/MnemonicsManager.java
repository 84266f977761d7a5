/*
 * Registers and unregisters mnemonics providers for a window, and clears its state.
 */
package com.mathworks.desktop.mnemonics;

import java.awt.Window;

public interface MnemonicsManager {
    void clear();

    void register(MnemonicsProvider provider, Window window);

    void unRegister(MnemonicsProvider provider, Window window);
}
