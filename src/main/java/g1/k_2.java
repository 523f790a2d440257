package g1;

/** String replacement helpers. */
public final class k_2 {
    private k_2() {
    }

    /** Replaces every occurrence of {@code oldValue} in {@code text} with {@code newValue}. */
    public static String a0(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
