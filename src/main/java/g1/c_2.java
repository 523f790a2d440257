package g1;

/** String helpers. */
public final class c_2 {
    private c_2() {
    }

    /** Equality that allows nulls. */
    public static boolean b0(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Pads {@code value} on the left with zeros to {@code length} characters. */
    public static String f0(String value, int length) {
        StringBuilder padded = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(value).toString();
    }
}
