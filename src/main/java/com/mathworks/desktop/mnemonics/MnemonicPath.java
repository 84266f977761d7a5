/*
 * Holds an immutable, ordered sequence of mnemonics, from the root key down to the latest one. It
 * can be built empty, from a single mnemonic, by appending one mnemonic to an existing path, or by
 * copying any iterable of mnemonics.
 */
package com.mathworks.desktop.mnemonics;

import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;

public class MnemonicPath {
    private final ImmutableList<Mnemonic> fPath;

    public MnemonicPath() {
        fPath = ImmutableList.of();
    }

    public MnemonicPath(@NotNull Mnemonic mnemonic) {
        fPath = ImmutableList.of(mnemonic);
    }

    /**
     * The source path is left unchanged: a new immutable list is built with the mnemonic added at
     * the end, so paths can be extended step by step without shared mutable state.
     */
    public MnemonicPath(@NotNull MnemonicPath path, @NotNull Mnemonic mnemonic) {
        fPath = new ImmutableList.Builder<Mnemonic>().addAll(path.getPath()).add(mnemonic).build();
    }

    public MnemonicPath(@NotNull Iterable<? extends Mnemonic> iterable) {
        fPath = ImmutableList.copyOf(iterable);
    }

    @NotNull
    public ImmutableList<Mnemonic> getPath() {
        return fPath;
    }

    public boolean isEmpty() {
        return fPath.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty path, so callers should check isEmpty first.
     */
    @NotNull
    public Mnemonic getRoot() {
        return fPath.get(0);
    }

    /**
     * Joins the mnemonic texts with commas inside brackets, so a path of "F" then "O" prints
     * [F,O], and an empty path prints [].
     */
    public String toString() {
        StringBuilder builder = new StringBuilder("[");

        for (int i = 0; i < fPath.size(); i++) {
            builder.append(fPath.get(i).getMnemonic());
            if (i < fPath.size() - 1) {
                builder.append(",");
            }
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * Only the mnemonic strings are compared, position by position, so two paths over different
     * components with the same keys in the same order are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MnemonicPath)) {
            return false;
        }

        MnemonicPath path = (MnemonicPath) o;

        if (path.getPath().size() != getPath().size()) {
            return false;
        }

        final int size = fPath.size();

        for (int i = 0; i < size; i++) {
            Mnemonic mnemonic = fPath.get(i);
            Mnemonic otherMnemonic = path.getPath().get(i);

            if (!mnemonic.getMnemonic().equals(otherMnemonic.getMnemonic())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return fPath.hashCode();
    }
}
