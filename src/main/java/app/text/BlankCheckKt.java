/*
 * Blank and suffix checks on text.
 */
package app.text;

public final class BlankCheckKt {
    private BlankCheckKt() {}

    /** True when the text is empty or holds only whitespace. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!TextUtilsKt.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
