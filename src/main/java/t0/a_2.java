package t0;

import java.util.List;

/** The list of an enum's entries. */
public interface a_2<E> extends List<E> {
}
