/*
 * An immutable, ordered list of Mnemonic values. Constructors build an empty path, a one-element
 * path, a copy of any iterable, or a new path that extends an existing one by one element and
 * leaves the original untouched. Equality and the text form both go by each element's
 * getMnemonic() value.
 */
package com.mathworks.desktop.mnemonics;

import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;

/**
 * A list of mnemonics
 */
public class MnemonicPath {
    private final ImmutableList<Mnemonic> fPath;

    public MnemonicPath() {
        fPath = ImmutableList.of();
    }

    public MnemonicPath(@NotNull Mnemonic mnemonic) {
        fPath = ImmutableList.of(mnemonic);
    }

    public MnemonicPath(@NotNull MnemonicPath path, @NotNull Mnemonic mnemonic) {
        // Appending copies the whole list, so a path [a] plus b yields a new path [a,b], while the
        // given path stays [a].
        fPath = ImmutableList.<Mnemonic>builder().addAll(path.getPath()).add(mnemonic).build();
    }

    public MnemonicPath(@NotNull Iterable<? extends Mnemonic> path) {
        fPath = ImmutableList.copyOf(path);
    }

    @NotNull
    public ImmutableList<Mnemonic> getPath() {
        return fPath;
    }

    public boolean isEmpty() {
        return fPath.isEmpty();
    }

    @NotNull
    public Mnemonic getRoot() {
        // Throws IndexOutOfBoundsException on an empty path, so check isEmpty() first.
        return fPath.get(0);
    }

    @Override
    public String toString() {
        // Joins the mnemonic values with commas and no spaces, for example [a,b]; an empty path
        // gives [].
        final StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < fPath.size(); i++) {
            b.append(fPath.get(i).getMnemonic());
            if (i < fPath.size() - 1) {
                b.append(",");
            }
        }
        b.append("]");
        return b.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MnemonicPath)) {
            return false;
        }

        final MnemonicPath rhs = (MnemonicPath) object;

        if (rhs.getPath().size() != this.getPath().size()) {
            return false;
        }
        final int size = fPath.size();
        for (int i=0; i<size; i++) {
            final Mnemonic lhsMnemonic = fPath.get(i);
            final Mnemonic rhsMnemonic = rhs.getPath().get(i);
            if (!lhsMnemonic.getMnemonic().equals(rhsMnemonic.getMnemonic())) {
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
