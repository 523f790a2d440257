package t0;

import java.util.AbstractList;

/** An enum's entries, as an unmodifiable list over its values array. */
public final class b_2<E> extends AbstractList<E> implements a_2<E> {
    private final E[] entries;

    public b_2(E[] entries) {
        this.entries = entries;
    }

    @Override
    public E get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
