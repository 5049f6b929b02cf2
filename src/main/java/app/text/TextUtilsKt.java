/*
 * Text helpers: prefixes, trimming, searching, and expanding a replacement template against a
 * match.
 */
package app.text;

import app.matching.MatchResult;

public final class TextUtilsKt {
    private TextUtilsKt() {}

    static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** The first n characters, or the whole text when it is shorter. */
    public static String take(int n, String text) {
        return text.substring(0, Math.min(n, text.length()));
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** The text without the given character repeated at its end. */
    public static String trimEnd(String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(0, end);
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(ignoreCase, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }

    /** The text without its last n characters. */
    public static String dropLast(int n, String text) {
        return take(Math.max(text.length() - n, 0), text);
    }

    /** The template with each $n replaced by the match's group n. */
    public static String expandMatch(String template, MatchResult match) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i++);
            if (c == '$' && i < template.length() && Character.isDigit(template.charAt(i))) {
                int group = 0;
                while (i < template.length() && Character.isDigit(template.charAt(i))) {
                    group = group * 10 + (template.charAt(i++) - '0');
                }
                out.append(match.groupValues.get(group));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
