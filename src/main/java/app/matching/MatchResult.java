/*
 * A regular-expression match as the text helpers read it: the values of its groups, group 0
 * being the whole match and an unmatched group "".
 */
package app.matching;

import java.util.ArrayList;
import java.util.List;

public final class MatchResult {
    public final List<String> groupValues;

    public MatchResult(java.util.regex.MatchResult match) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i <= match.groupCount(); i++) {
            String value = match.group(i);
            values.add(value != null ? value : "");
        }
        this.groupValues = values;
    }
}
