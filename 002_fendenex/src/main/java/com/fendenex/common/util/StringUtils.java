package com.fendenex.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Determines whether the given string is null, empty, or only contains spaces.
	 * @param input the string input
	 * @return "true" if this string is null, empty or only contains spaces
	 */
	public static boolean isNullOrBlank(String input) {
		return (input == null || input.trim().isEmpty());
	}

	/**
	 * Converts a given string to title case, treating underscores as spaces.
	 * @return Examples: 'THE MAN' -> 'The Man', '黑色'->'黑色'
	 */
	public static String toTitleCase(String input) {
		StringBuilder result = new StringBuilder();
		if(input != null) {
			input = input.replace("_", " ");
			// Splitting on single whitespace gives empty parts for runs of spaces; these are
			// skipped, so "A__B" becomes "A B".
			String[] parts = input.split("\\s");
			for (String part : parts) {
				if (result.length() > 0 && !part.isEmpty()) {
					result.append(" ");
				}
				if (!part.isEmpty()) result.append(part.substring(0, 1).toUpperCase());
				if (!part.isEmpty()) result.append(part.substring(1).toLowerCase());
			}
		}
		return result.toString();
	}

	public static String join( List<?> items, String delimiter, boolean trim ) {
		return items == null ? null : join( items.toArray(), delimiter, trim );
	}

	public static String join( Object[] items, char delimiter, boolean trim ) {
		return join( items, String.valueOf( delimiter ), trim );
	}

	/**
	 * Null items are skipped without leaving an empty slot, e.g. [a, null, b] with "," gives
	 * "a,b". Returns null only for a null array.
	 */
	public static String join(Object[] items, String delimiter, boolean trim ) {

		String result = null;
		String loopDelimiter = "";

		if ( items != null ) {

			StringBuilder builder = new StringBuilder();

			for (Object item : items) {
				if (item != null) {
					builder.append( loopDelimiter );
					String str = item.toString();
					if ( trim ) {
						str = str.trim();
					}
					builder.append( str );
					loopDelimiter = delimiter;
				}
			}

			result = builder.toString();
		}

		return result;
	}

	/**
	 * The delimiter is a regex, and String.split drops trailing empty parts.
	 */
	public static List<String> split( String str, String delimiter, boolean trim ) {

		List<String> result = null;

		if ( str != null ) {

			result = new ArrayList<>();

			for ( String s : str.split( delimiter )  ) {
				if ( trim ) {
					s = s.trim();
				}
				result.add( s );
			}
		}

		return result;
	}

	private static String[] enumNames( Class<? extends Enum<?>> e ) {
		return Arrays.stream( e.getEnumConstants() ).map( Enum::name ).toArray( String[]::new );
	}

	public static String quote( String str ) {
		return quote( str, "\"" );
	}

	public static String quote( String str, String quotationMark ) {
		String quoted = null;
		if ( str != null ) {
			quoted = quotationMark + str + quotationMark;
		}
		return quoted;
	}

	/**
	 * Gives the form "a", "b" or "c"; one item gives just "a".
	 */
	public static String quotedChoices( String[] items, String quoteMark ) {
		if( items == null || items.length == 0 ) { return ""; }
		int itemsLength = items.length;
		StringBuilder result = new StringBuilder();
		for ( int i = 0; i < itemsLength; i++ ) {
			result.append( quote( items[ i ], quoteMark ) );
			if ( i < ( itemsLength - 2 ) ) {
				result.append( ", " );
			} else { if ( (i == (itemsLength - 2) ) ) {
				result.append( " or " );
			}}
		}
		return result.toString();
	}

	public static String quotedChoices( Class<? extends Enum<?>> e, String quoteMark) {
		return quotedChoices( enumNames( e ), quoteMark );
	}

	/**
	 * Finds the precision of a real number
	 * @param value the real number as a String
	 * @return the precision of the real number
	 */
	public static int getValuePrecision(String value) {
		int precision = 0;
		if (value != null && value.contains(".")) {
			// Counts characters after the first dot, e.g. "12.340" gives 3.
			precision = Math.max(0, value.length() - value.indexOf(".") - 1);
		}
		return precision;
	}

	/**
	 * Formats a real number by giving it the specified number of decimal places.
	 * Removes trailing zeros after the decimal point (floating point only)
	 * @param value the real number to be formatted
	 * @param precision the number of decimal places
	 * @return the formatted real number
	 */
	public static String formatWithPrecision(double value, int precision) {
		// Removes trailing zeros but keeps at least one decimal digit, e.g. 2.500 with precision 3
		// gives "2.5" and 2.000 gives "2.0". Precision 0 is left unchanged.
		return String.format("%." + precision + "f", value).replaceAll("(\\.\\d+?)0*$", "$1");
	}

	/**
	 * Determines what kind of line delimiter the String uses (whether it use Windows (CR LF),
	 * Linux/Unix (LF), or old Mac (CR).
	 * @param str the String
	 * @return the String's line delimiter
	 */
    public static String identifyLineDelimiter(String str) {
        // CR LF is checked first, since the LF check alone would also match Windows text. With no
        // terminator the result is "\n".
        if (str.matches("(?s).*(\\r\\n).*"))
            return "\r\n";
        if (str.matches("(?s).*(\\n).*"))
            return "\n";
        if (str.matches("(?s).*(\\r).*"))
            return "\r";
        return "\n";
    }

	/**
	 * Checks to see if a string contains another series of characters.
	 * Ignores case of strings.
	 * @param src the parent string
	 * @param what the string to be searched in [src] for
	 * @return {@code true} if [src] contains [what] and {@code false} otherwise
	 */
	public static boolean containsIgnoreCase(String src, String what) {
		// Null arguments throw; an empty target always matches.
		final int length = what.length();
		if (length == 0)
			return true;
		
		final char firstLo = Character.toLowerCase(what.charAt(0));
		final char firstUp = Character.toUpperCase(what.charAt(0));
		
		// Scans from the last possible start toward the front, so the target never runs past the
		// end of src.
		for (int i = src.length() - length; i >= 0; i--) {
			final char ch = src.charAt(i);
			// Comparing the first character before regionMatches skips most positions cheaply.
			if (ch != firstLo && ch != firstUp)
				continue;
			if (src.regionMatches(true, i, what, 0, length))
				return true;
		}
		return false;
	}
	
	/**
	 * Replaces all occurrences of target in source with replacement.
	 */
	public static String replace(String source, String target, String replacement) {
		if (source == null)
			return null;
		int i = 0;
		if ((i = source.indexOf(target, i)) >= 0) {
			final char[] sourceArray = source.toCharArray();
			final char[] nsArray = replacement.toCharArray();
			final int oLength = target.length();
			StringBuilder buf = new StringBuilder(sourceArray.length);
			buf.append(sourceArray, 0, i).append(nsArray);
			i += oLength;
			int j = i;
			// Replace all remaining instances of target with replacement.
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
	 * Other characters in the pattern match literally. '?' matches zero or one character, and
	 * the whole text must match.
	 */
	public static boolean wildMatch(final String text, final String pattern) {
		return text != null && pattern != null
				&& text.matches(Pattern.quote(pattern).replace("?", "\\E.?\\Q").replace("*", "\\E.*?\\Q"));
	}

	/**
	 * Checks whether string contains any Latin characters.
	 * @param input the String to test
	 * @return true if the string contains at least one Latin character, else false
	 */
	public static boolean containsAnyLatinCharacters(String input) {
		return input != null && input.matches("^.*\\p{IsLatin}.*$");
	}

	/**
	 * Checks whether the string contains any digits.
	 * @param input the String to test
	 * @return true if the string contains at least one digit
	 */
	public static boolean containsAnyDigits(String input) {
		return input != null && input.matches("^.*\\d.*$");
	}

	/**
	 * Checks whether the string contains exactly one or more punctuation
	 * characters and nothing else.
	 * @param input the String to test
	 * @return true if the string contains only punctuation and nothing else
	 */
	public static boolean containsOnlyPunctuation(String input) {
		return input != null && input.matches("^\\p{Punct}+$");
	}

	public static List<String> getRegexNamedGroup(String input, String regex, String groupName) {
		java.util.List<String> matches = new ArrayList<>();
		// Matching ignores case. An unknown group name throws IllegalArgumentException.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			matches.add(matcher.group(groupName));
		}
		return matches;
	}

	/**
	 * Replaces all apostrophes with two consecutive apostrophes, then removes
	 * all HTML (and JS) tags.
	 * @param input string input to be stripped of apostrophes and HTML tags
	 * @return the string input with all apostrophes doubled and HTML tags removed
	 */
	public static String sanitizeHtmlInput(String input) {
		// Apostrophes are doubled before the tags are removed. Null or blank input is returned as
		// it is.
		if (isNullOrBlank(input)) {
			return input;
		}
		String output = input.replace("'", "''");
		// A "<" left over from an unclosed or split tag is removed too, so no tag can open.
		return output.replaceAll("(?s)\\<.*?\\>", "").replace("<", "");
	}
	
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
		);

	/**
	 * Checks if an email is valid.
	 * @param email the email to check.
	 * @return true if the email is valid, false otherwise.
	 */
	public static boolean isValidEmail(String email) {
		return email != null
				&& !email.trim().isEmpty()
				&& EMAIL_PATTERN.matcher(email.trim()).matches();
	}

}
