package z0;

/** A task without arguments that answers a value. */
public interface a_2 {
    Object a();
}
