/*
 * Wraps a fixed list of Mnemonic values, either empty, a single one or copied from a collection,
 * which getMnemonics returns read-only.
 */
package com.mathworks.desktop.mnemonics;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class Mnemonics
{
    private final ImmutableCollection<Mnemonic> fMnemonics;

    public Mnemonics()
    {
        fMnemonics = ImmutableList.of();
    }

    public Mnemonics(@NotNull Mnemonic mnemonic)
    {
        this(ImmutableList.of(mnemonic));
    }

    public Mnemonics(@NotNull Collection<Mnemonic> mnemonics)
    {
        // copyOf takes a snapshot, so later edits to the passed collection are not seen, and null
        // elements throw.
        this.fMnemonics = ImmutableList.copyOf(mnemonics);
    }

    @NotNull
    public ImmutableCollection<Mnemonic> getMnemonics()
    {
        return fMnemonics;
    }
}
