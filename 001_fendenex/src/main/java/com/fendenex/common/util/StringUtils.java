package com.fendenex.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers. Most of them return null or an empty result for null input rather than
 * throwing, but identifyLineDelimiter, containsIgnoreCase and getRegexNamedGroup do not check for
 * null.
 */
public class StringUtils {
    // This isn't a perfect regex, but it is a good starting point to
    // validate that the email looks like an email address. Other
    // non-email strings can still pass this regex.
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");

    public static boolean isNullOrBlank(final String input) {
        return input == null || input.trim().isEmpty();
    }

    public static String toTitleCase(String input) {
        StringBuilder result = new StringBuilder();
        if (input != null) {
        	input = input.replace("_", " ");
            
        	// Splits on single whitespace characters, so a run of spaces gives empty parts. Those
        	// parts are skipped, which turns each run into one space. For example, "HELLO__world"
        	// becomes "Hello World".
        	String[] parts = input.split("\\s");

            for (String part : parts) {
                // A space goes only between non-empty words, so there is never a leading or
                // trailing space.
                if (result.length() > 0 && !part.isEmpty()) {
                	result.append(" ");
                }

                if (!part.isEmpty()) {
                	result.append(part.substring(0, 1).toUpperCase());
                }

	            if (!part.isEmpty()) {
	            	result.append(part.substring(1).toLowerCase());
	            }
            }
        }

        return result.toString();
    }
    
    /**
     * Join array into a string, separated by `delimiter`.
     * Optionally trim values in the array `items`.
     *
     * If an `item` is `null`, then that delimited value will not be joined.
     *
     * If `items` is null, then the returned value is null.
     * If `items` is empty, then the returned value is the empty string.
     */
    public static String join(List<?> items, String delimiter, boolean trim) {
        return items == null ? null : StringUtils.join(items.toArray(), delimiter, trim);
    }

    public static String join(Object[] items, char delimiter, boolean trim) {
        return StringUtils.join(items, String.valueOf(delimiter), trim);
    }

    public static String join(Object[] items, String delimiter, boolean trim) {
        String result = null;
        // The delimiter stays empty until the first non-null item is appended. This means null
        // items leave no empty slot and no doubled delimiter behind.
        String loopDelimiter = "";
        if (items != null) {
            final StringBuilder builder = new StringBuilder();
            for (Object item : items) {
                if (item != null) {
                    builder.append(loopDelimiter);
                    String str = item.toString();
                    if (trim) {
                        str = str.trim();
                    }
                    builder.append(str);
                    loopDelimiter = delimiter;
                }
            }
            result = builder.toString();
        }

        return result;
    }

    public static List<String> split(String str, String delimiter, boolean trim) {
        List<String> result = null;
        if (str != null) {
            result = new ArrayList<>();
            // The delimiter is a regular expression, and String.split drops trailing empty
            // strings. For example, "a,b,," gives [a, b].
            for (String s : str.split(delimiter)) {
                if (trim) {
                    s = s.trim();
                }
                result.add(s);
            }
        }
        return result;
    }

    private static String[] enumNames(Class<? extends Enum<?>> e) {
        return Arrays.stream(e.getEnumConstants()).map(Enum::name).toArray(String[]::new);
    }

    public static String quote(String str) { return quote(str, "\""); }

    /**
     * Quote a string with whatever quote mark is specified, and return the resulting string.
     *
     * If the passed-in string is null, the resulting string is null.
     */
    public static String quote(String str, String quotationMark) {
        String quoted = null;
        if (str != null) {
            quoted = (quotationMark + str + quotationMark);
        }
        return quoted;
    }

    /**
     * Return a string containing all items, each surrounded by the given quote mark,
     * with a " or " after the second-to-last item, a comma after each of the other items,
     * and a space after each comma.
     *
     * For example:
     *   quotedChoices(new String[] { "foo", "bar", "baz"}, "'") --> "'foo', 'bar' or 'baz'"
     */
    public static String quotedChoices(String[] items, String quoteMark) {
        // One item gives just that item quoted. Two items give "'a' or 'b'".
        if (items == null || items.length == 0) {
            return "";
        }
        final int itemsLength = items.length;
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < itemsLength; ++i) {
            result.append(StringUtils.quote(items[i], quoteMark));
            // Items before the second-to-last get a comma, the second-to-last gets " or ", and the
            // last gets nothing.
            if (i < itemsLength - 2) {
                result.append(", ");
            } else if (i == itemsLength - 2) {
                    result.append(" or ");
            }
        }
        return result.toString();
    }

    public static String quotedChoices(Class<? extends Enum<?>> e, String quoteMark) {
        return StringUtils.quotedChoices(StringUtils.enumNames(e), quoteMark);
    }

    public static int getValuePrecision(String value) {
       int precision = 0;
       if (value != null && value.contains(".")) {
          // Calculate precision by finding how many characters come after the dot
          precision = Math.max(0, value.length() - value.indexOf(".") - 1);
       }
       return precision;
    }

    public static String formatWithPrecision(double value, int precision) {
       // Formats to a fixed number of places and then drops trailing zeros, keeping at least one
       // digit after the dot. For example, 2.5 with precision 3 gives "2.500", which becomes
       // "2.5"; 2.0 gives "2.000", which becomes "2.0". Precision 0 gives no dot, so the regex
       // leaves the text alone.
       return String.format("%." + precision + "f", value).replaceAll("(\\.\\d+?)0*$", "$1");
    }

    public static String identifyLineDelimiter(String str) {
    	String lineDelimiter = "";
		// CRLF is tested before LF because any CRLF text also contains a bare LF. Text with no
		// line terminator falls back to "\n".
		if(str.matches("(?s).*(\\r\\n).*")) {
			lineDelimiter = "\r\n";
		}
		else if(str.matches("(?s).*(\\n).*")) {
			lineDelimiter = "\n";
		}
		else if(str.matches("(?s).*(\\r).*")) {
			lineDelimiter = "\r";
		}
		else {
			lineDelimiter = "\n"; 
		}
        return lineDelimiter;
    }
    
    public static boolean containsIgnoreCase(String src, String what) {
		final int length = what.length();
		if (length == 0)
		    return true;
		
		final char firstLo = Character.toLowerCase(what.charAt(0));
		final char firstUp = Character.toUpperCase(what.charAt(0));
		
		// Scans from the last index where `what` could still fit, down to 0. If `what` is longer
		// than `src`, the start index is negative and the result is false.
		for (int i = src.length() - length; i >= 0; i--) {
			final char ch = src.charAt(i);
			// A cheap check on the first character skips most positions before the full
			// case-insensitive regionMatches runs.
			if (ch != firstLo && ch != firstUp)
			    continue;
			
			if (src.regionMatches(true, i, what, 0, length))
			    return true;
		}
		return false;
    }
    
    public static String replace(String source, String target, String replacement) {
        if (source == null) {
            return null;
        }
        int i = 0;
        // If target does not occur, source is returned unchanged. The first hit is copied outside
        // the loop, and j marks where the next unmatched run begins.
        if ((i = source.indexOf(target, i)) >= 0) {
            char[] sourceArray = source.toCharArray();
            char[] nsArray = replacement.toCharArray();
            int oLength = target.length();
            StringBuilder buf = new StringBuilder(sourceArray.length);
            buf.append(sourceArray, 0, i).append(nsArray);
            i += oLength;
            int j = i;
            while ((i = source.indexOf(target, i)) > 0) {
                buf.append(sourceArray, j, i - j).append(nsArray);
                i += oLength;
                j = i;
            }
            buf.append(sourceArray, j, sourceArray.length - j);
            source = buf.toString();
            buf.setLength(0);
        }
        return source;
    }


    /**
     * Matches a string based on a pattern. This is done by converting the pattern to a basic regex.
     *
     * "*" acts as a wildcard for 0 or more characters, 
     * "?" acts as a wildcard for 0 or 1 characters
     * text "chicken" will match with "*" "ch*" "*en" and "c?ic?en*"
     * 
     * @param text Text to check if string matches the pattern
     * @param pattern Pattern to check String agaisnt
     * @return If text matches the pattern, accounting for wildcard characters
     */
    public static boolean wildMatch(String text, String pattern) {
    	if(text == null || pattern == null) {
    		return false;
    	}
    	// matches() must cover the whole text. The lazy ".*?" does not change what matches; it
    	// only changes how the match is found.
    	return text.matches(Pattern.quote(pattern).replace("?", "\\E.?\\Q").replace("*", "\\E.*?\\Q"));
    }
    
    public static boolean containsAnyLatinCharacters(String input) {
    	return input != null && input.matches("^.*\\p{IsLatin}.*$");
    }

    public static boolean containsAnyDigits(String input) {
    	return input != null && input.matches("^.*\\d.*$");
    }
    
    public static boolean containsOnlyPunctuation(String input) {
    	return input != null && input.matches("^\\p{Punct}+$");
    }
    
    public static List<String> getRegexNamedGroup(String input, String regex, String groupName) {
    
    	List<String> matches = new ArrayList<String>();
    	// Matching ignores case. groupName must be defined in regex or matcher.group throws. A
    	// match where the group did not take part adds null.
    	Pattern pattern = Pattern.compile(regex,  Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(input);
		while(matcher.find()) {
			matches.add(matcher.group(groupName));
		}
		
		return matches;
    }
    
    public static String sanitizeHtmlInput(final String input) {
    	if(isNullOrBlank(input)) {
    		return input;
    	}
    	// Single quotes are doubled before tags are stripped. Blank or null input is returned as
    	// is.
    	String output = input.replace("'", "''");
    	// The lazy match removes each tag on its own, so the text between two tags is kept.
    	output = output.replaceAll("\\<.*?\\>", ""); // regex to strip html tags such as <svg>
    	// Any "<" left over from an unclosed or split tag is removed as well, so no tag can open.
    	output = output.replace("<", "");

    	return output;

    }
    
    /**
     * Uses a basic regex pattern to validate that the user
     * entered *something* that looks like an email address.
     *
     * This does not check that the email address is real
     * or deliverable.
     */
    public static boolean isValidEmail(String email) {
        // The address is trimmed before matching, so leading and trailing spaces are accepted.
        return email != null
            && !email.trim().isEmpty()
            && EMAIL_PATTERN.matcher(email.trim()).matches();
    }
}
