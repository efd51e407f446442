/*
 * Inserts a space before each uppercase letter that follows a lowercase one and lowercases that
 * letter, e.g. "resultDetailFetched" becomes "result detail fetched".
 */
package app.cloudapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CamelCaseSplitter {
    public static String splitCamelCase(String text) {
        Pattern pattern = Pattern.compile("([a-z])([A-Z])");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String match = matcher.group(0);
            String replacement = matcher.group(1) + " " + matcher.group(2).toLowerCase();
            // The matcher keeps scanning the original text while edits land on the copy, so each
            // pair found is replaced once in order.
            text = text.replaceFirst(match, replacement);
        }
        return text;
    }
}
