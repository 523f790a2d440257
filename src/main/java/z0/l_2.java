package z0;

/** A callback that takes one value and answers a value. */
public interface l_2 {
    Object c(Object object);
}
