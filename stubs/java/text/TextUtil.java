// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
package text;

public final class TextUtil {
    private TextUtil() {}

    public static String concat(String a, String b) {
        return a + b;
    }
}
