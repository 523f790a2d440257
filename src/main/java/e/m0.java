package e;

/** An owner told when a task it handed on has run. */
public interface m0 {
    void a();
}
