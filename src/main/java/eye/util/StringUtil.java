/*
 * Collects static text helpers: splitting and joining camel-case names, title casing, word and
 * substring searches, padding and truncating into columns, URL and gzip encoding, and filling
 * numbered templates. The class extends Commons Lang StringUtils, so callers reach both its
 * helpers and the library's through one name, and static methods here with the same signature hide
 * the library's. Most methods keep no state; the exceptions are concatAction, whose returned
 * object gathers text across calls, and template, which rewrites entries of the list it is given.
 * Several helpers build on each other, such as containsWord through indexOfCasing and
 * javaNormalForm through the first-letter case helpers.
 */
package eye.util;

import eye.util.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Static methods with the same signature as ones in StringUtils, such as isNumeric(CharSequence)
 * and repeat(String, int), hide the library versions when called through StringUtil;
 * isEmpty(String) and isBlank(String) are narrower overloads, picked for String arguments only.
 */
public class StringUtil extends StringUtils {

    /**
     * Stop words for the one-argument convertToTitleCase. Lookups there are plain contains checks
     * on " word ", so a word counts where it appears with a space on both sides in this
     * concatenation, and the spaces of neighbouring entries combine: "a " still matches as " a "
     * because the entry before it ends in a space. Matching is case-sensitive, so a word matches
     * only in the case written here.
     */
    private static String STOP_WORDS = " and " //
            + " but " //
            + "for " //
            + " nor " //
            + " or " //
            + " so " //
            + " yet " //
            + " Articles - " //
            + "a " //
            + " an " //
            + " the " //
            + " about " //
            + " above " //
            + " across " //
            + " after " //
            + " against " //
            + " among " //
            + " around " //
            + " at " //
            + " before " //
            + " behind " //
            + " below " //
            + " beside " //
            + " between " //
            + " by " //
            + " down " //
            + " during " //
            + " for " //
            + " from " //
            + " in " //
            + " inside " //
            + " into " //
            + " near " //
            + " of " //
            + " off " //
            + " on " //
            + " out " //
            + " over " //
            + " through " //
            + " to " //
            + " toward " //
            + " under " //
            + " up " //
            + " with " //
            + " aboard " //
            + " along " //
            + " amid " //
            + " as " //
            + " beneath " //
            + " beyond " //
            + " but " //
            + " concerning " //
            + " considering " //
            + " despite " //
            + " except " //
            + " following " //
            + " like " //
            + " minus " //
            + " next " //
            + " onto " //
            + " opposite " //
            + " outside " //
            + " past " //
            + " per " //
            + " plus " //
            + " regarding " //
            + " round " //
            + " save " //
            + " since " //
            + " than " //
            + " till " //
            + " underneath " //
            + " unlike " //
            + " until " //
            + " upon " //
            + " versus " //
            + " via " //
            + " within " //
            + " without " //
    ;
    /**
     * Doubles every single quote in the text of x and wraps the result in single quotes, as in SQL
     * string literals; for example it's becomes 'it''s'. Null gives a quote, a space and a quote.
     */
    public static final Action escapeAndWrapWithSingleQuotes = new Action() {
        public Object act(Object x) {
            if (x != null) {
                return quoteAndWrapSymmetric("'", x.toString());
            }
            return "' '";
        }
    };
    /**
     * Doubles single quotes without adding outer quotes; null still yields the same quoted space
     * as escapeAndWrapWithSingleQuotes.
     */
    public static final Action escapeQuotes = new Action() {
        public Object act(Object x) {
            if (x != null) {
                return x.toString().replace("'", "''");
            }
            return "' '";
        }
    };
    /**
     * Casts its argument to String, so any other non-null type fails with ClassCastException; null
     * becomes the empty string.
     */
    public static final Action trimSpaces = new Action() {
        public Object act(Object x) {
            if (x != null) {
                return ((String) x).trim();
            }
            return "";
        }
    };

    /**
     * Called before appending each item, this puts ", " between items but never before the first,
     * since an empty builder gets nothing.
     */
    public static void addComma(final StringBuilder matched) {
        if (matched.length() > 0) {
            matched.append(", ");
        }
    }

    /**
     * Split a java normal form name into words joined by sep
     */
    public static String addSepToJavaNormalFormName(String headline, String sep) {
        // Inserts sep before each word start in a camel-case name, and replaces underscore, hyphen
        // and space with sep while upper-casing the next letter. A capital opens a new word only
        // when it follows neither a separator nor another capital and is followed by a lower-case
        // letter, so runs of capitals stay joined. A run of digits gets sep before its first
        // digit. With sep " ", parseXmlFile becomes parse Xml File, page2Count becomes page 2
        // Count and my_name becomes my Name.
        final StringBuilder accum = new StringBuilder();
        boolean upperCaseNextLetter = false;
        int lastUpper = -1;
        int lastNumber = -1;
        int lastSep = -1;
        // Checked only when assertions are enabled.
        assert sep.length() == 1;
        for (int i = 0; i < headline.length(); i++) {
            boolean hasNext = i < headline.length() - 1;
            char letter = headline.charAt(i);
            boolean isUpper = Character.isUpperCase(letter);
            // Index 0 never gets a leading sep, even when it is a capital.
            if (isUpper && i != 0) {
                if (lastSep == i - 1) {
                    // just a sep
                } else if (lastUpper == i - 1) {
                    // part of acronym
                } else if (!hasNext || !Character.isLowerCase(headline.charAt(i + 1))) {
                    // part of ending acronym
                } else {
                    // start of a word
                    accum.append(sep);
                }
            } else if (Character.isDigit(letter)) {
                if (lastNumber != i - 1) {
                    // start of a number
                    accum.append(sep);
                }
                lastNumber = i;
            }

            // The case test above ran on the original character, so a letter capitalised here
            // after a separator adds no second sep; marking it upper records it in lastUpper, so a
            // capital right after it joins the same run.
            if (upperCaseNextLetter) {
                letter = Character.toUpperCase(letter);
                isUpper = true;
                upperCaseNextLetter = false;
            }
            // remove and captialize anythring after
            // weird separator
            if (letter == '_' || letter == '-' || letter == ' ') {
                accum.append(sep);
                upperCaseNextLetter = true;
                lastSep = i;
            } else {
                accum.append(letter);
            }
            // '<' is treated like a capital, so a capital right after it, as in List<String>,
            // starts no new word.
            if (isUpper
                    || letter == '<') {
                lastUpper = i;
            }
        }
        return accum.toString();
    }

    /**
     * A space goes before every capital whose previous character is not a capital, and before
     * every digit whose previous character is not a digit. For example myHTTPServer2Go becomes my
     * HTTPServer 2 Go, because capitals inside a run add nothing.
     */
    public static String addSpacesToJavaNormalFormName(String headline) {
        final StringBuilder accum = new StringBuilder();
        for (int i = 0; i < headline.length(); i++) {
            char letter = headline.charAt(i);
            if (i > 0) {
                char previous = headline.charAt(i - 1);
                if (Character.isUpperCase(letter)
                        && !Character.isUpperCase(previous)) {
                    accum.append(" ");
                } else if (Character.isDigit(letter)
                        && !Character.isDigit(previous)) {
                    accum.append(" ");
                }
            }
            accum.append(letter);
        }
        return accum.toString();
    }

    /**
     * Null becomes the empty string; anything else gives its toString.
     */
    public static String blankNull(Object object) {
        if (object == null) {
            return "";
        } else {
            return object.toString();
        }
    }

    /**
     * Only trims; a null argument throws NullPointerException.
     */
    public static String clean(String text) {
        text = text.trim();
        return text;
    }

    /**
     * Pads or truncates the text to exactly columnSize characters. Longer text keeps its first
     * columnSize - 10 characters plus "...", and padding fills the rest: with columnSize 20 and 25
     * characters of text, 10 characters plus "..." make 13 and seven spaces follow. columnSize
     * must be at least 10 when the text is longer, or substring throws.
     */
    public static String column(int columnSize, Object colContent) {
        String col = null;
        if (colContent == null) {
            col = "";
        } else {
            col = colContent.toString();
        }
        if (col.length() > columnSize) {
            col = col.substring(0, columnSize - 10) + "...";
        }
        int dif = columnSize - col.length();
        col = col + StringUtil.repeat(" ", dif);
        return col;
    }

    /**
     * Concatenates one fixed-width cell per element, each built by column.
     */
    public static String columns(int columnSize, Iterable colContents) {
        String accum = "";
        for (Object colContent : colContents) {
            String col = column(columnSize, colContent);
            accum += col;
        }
        return accum;
    }

    /**
     * Same cell rule as column, but the text comes from ObjectUtil.format rather than toString.
     */
    public static String columns(int columnSize, Object... colContents) {
        String accum = "";
        for (Object colContent : colContents) {
            String col = ObjectUtil.format(colContent);
            if (col.length() > columnSize) {
                col = col.substring(0, columnSize - 10) + "...";
            }
            int dif = columnSize - col.length();
            col = col + StringUtil.repeat(" ", dif);
            accum += col;
        }
        return accum;
    }

    public static String columns(int columnSize, String... colContents) {
        // Without the cast the call would resolve to this same method again and recurse forever;
        // with it, the Object varargs overload receives each string as its own cell.
        return columns(columnSize, (Object[]) colContents);
    }

    /**
     * Returns a stateful Action: each act call appends x, preceded by joiner after the first call,
     * and returns x unchanged, so it can sit in a chain of actions; toString gives the text
     * gathered so far. A null x is appended as the text null. The buffer is never reset, so one
     * instance gathers text across every use.
     */
    public static Action concatAction(final String joiner) {
        return new Action() {
            StringBuffer out = new StringBuffer();

            @Override
            public Object act(Object x) {
                if (out.length() > 0) {
                    out.append(joiner);
                }
                out.append(x);
                return x;
            }

            @Override
            public String toString() {
                return out.toString();
            }
        };
    }

    /**
     * Case-insensitive; stops at the first missing key, and an empty key list gives true.
     */
    public static boolean containsAll(String target, String... keys) {
        for (String key : keys) {
            if (!containsIgnoreCase(target, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each key must pass containsWord; no keys gives true.
     */
    public static boolean containsAllWords(String target, String... keys) {
        for (String key : keys) {
            final boolean contains = containsWord(target, key);
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /**
     * True at the first key found ignoring case; no keys gives false.
     */
    public static boolean containsAny(String target, String... keys) {
        for (String key : keys) {
            if (containsIgnoreCase(target, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True at the first key that passes containsWord; no keys gives false.
     */
    public static boolean containsAnyWord(String target, String... keys) {
        for (String key : keys) {
            if (containsWord(target, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive search when key is all lower case, case-sensitive otherwise
     */
    public static boolean containsIgnoreCaseIfSearchLowerCase(String target, String key) {
        // A key holding any character that is not a lower-case letter, even a space or digit, is
        // searched case-sensitively, since isAllLowerCase is false for it: "foo bar" does not
        // match "Foo bar".
        if (target == null) {
            return false;
        }
        if (StringUtil.isAllLowerCase(key)) {
            return containsIgnoreCase(target, key);
        } else {
            return target.contains(key);
        }
    }

    /**
     * Finds key as a whole camel-case or delimited word. A match from indexOfCasing counts when it
     * starts a word (its first character is not lower case, it is at index 0, or the character
     * before is not a letter) and ends one (it reaches the end of target or the next character is
     * not lower case). For example containsWord("getFooBar", "foo") is true, since F and B are
     * capitals, while containsWord("football", "foot") is false. Later matches are tried from
     * index + 1.
     */
    public static boolean containsWord(String target, String key) {
        for (int index = indexOfCasing(target, key, 0); index >= 0;
                index = indexOfCasing(target, key, index + 1)) {
            boolean isFirstLetter = !Character.isLowerCase(target.codePointAt(index));
            // The index 0 test must come before the look at index - 1; the short-circuit then
            // skips codePointAt(-1), which would throw.
            isFirstLetter = isFirstLetter || index == 0;
            isFirstLetter = isFirstLetter || !Character.isAlphabetic(target.codePointAt(index - 1));
            boolean atEnd = key.length() + index == target.length();
            boolean endsWord = atEnd || !Character.isLowerCase(target.codePointAt(index + key.length()));
            if (isFirstLetter && endsWord) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverses convertToCompressedString. The string is a Latin-1 carrier whose chars 0 to 255 map
     * one-to-one to gzip bytes; inflated bytes are collected one per char, turned back into bytes
     * through Latin-1, and only then decoded as UTF-8, so multi-byte characters survive. Text that
     * is not gzip data surfaces as a RuntimeException wrapping the cause.
     */
    public static String convertFromCompressedString(String str) {
        try {
            final InputStream stringIn = new ByteArrayInputStream(str.getBytes(StandardCharsets.ISO_8859_1));
            final GZIPInputStream zip = new GZIPInputStream(stringIn);
            StringBuilder buf = new StringBuilder();
            int read;
            while ((read = zip.read()) != -1) {
                buf.append((char) read);
            }
            zip.close();
            stringIn.close();
            return new String(buf.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gzips the UTF-8 bytes of x and returns them as a Latin-1 string, one char per byte, so every
     * byte value fits in a String without loss. zip must be closed before destination is read,
     * since closing writes the remaining data and the gzip trailer.
     */
    public static String convertToCompressedString(String x) {
        try {
            ByteArrayOutputStream destination = new ByteArrayOutputStream();
            OutputStream zip = new GZIPOutputStream(destination);
            zip.write(x.getBytes(StandardCharsets.UTF_8));
            zip.close();
            destination.close();
            return destination.toString(StandardCharsets.ISO_8859_1);
        } catch (Exception io) {
            throw new RuntimeException(io);
        }
    }

    public static String convertToTitleCase(final String original) {
        return convertToTitleCase(original, STOP_WORDS);
    }

    /**
     * Upper-cases the first letter of each word, where a word starts after any non-letter, so
     * digits and hyphens start one too. A word is left lower-case when it is not first, a space
     * still follows it, and stopWords contains it with a space on each side. For example "the lord
     * of the rings" becomes "The Lord of the Rings": the first word and the word after the last
     * space are always capitalised. Existing capitals are never lowered. Any error, such as a null
     * original, is logged and original is returned.
     */
    public static String convertToTitleCase(final String original, String stopWords) {
        String name = original;
        try {
            boolean useUpper = true;
            StringBuilder accum = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char curChar = name.charAt(i);
                if (useUpper) {
                    // end only bounds nextWord, which runs from this character to the next space,
                    // so after a hyphen it holds just the part after the hyphen.
                    int end = original.indexOf(" ", i);
                    if (end == -1) {
                        end = original.length();
                    }
                    if (i != 0
                            && name.indexOf(" ", i) != -1) {
                        String nextWord = original.substring(i, end);
                        if (stopWords.contains(nextWord)) {
                            if (stopWords.contains(" " + nextWord + " ")) {
                                useUpper = false;
                            }
                        }
                    }
                    if (useUpper) {
                        curChar = Character.toUpperCase(curChar);
                        useUpper = false;
                    }
                }
                accum.append(curChar);
                // Recomputed after every character, so the flag is true exactly when the character
                // just appended is not a letter.
                useUpper = !Character.isLetter(curChar);
            }
            return accum.toString();
        } catch (Throwable e) {
            Log.severe(e);
            return original;
        }
    }

    /**
     * Counts occurrences of key, overlapping ones included, because each search resumes one
     * character after the previous match. The search starts at index 1, so a match at 0 is
     * supplied by seeding counter with 0 instead of -1; the final failing search adds one, which
     * the -1 seed cancels. Example: countOf("abab", "b") starts at -1, finds 1 and 3, then fails,
     * ending at 2; countOf("aaa", "aa") gives 2.
     */
    public static int countOf(String main, String key) {
        int x = 0;
        int counter = main.startsWith(key) ? 0 : -1;
        while (x != -1) {
            x = main.indexOf(key, x + 1);
            counter++;
        }
        return counter;
    }

    /**
     * Null becomes the empty string here, while the String overload returns null; the call below
     * resolves to that overload because toString returns String.
     */
    public static String cutOff(Object value, int cutOff) {
        if (value == null) {
            return "";
        }
        return cutOff(value.toString(), cutOff);
    }

    /**
     * Strings shorter than cutOff come back whole; any other gets its first cutOff characters plus
     * "...", so a string exactly cutOff long still gains the ellipsis: cutOff("abcde", 5) gives
     * "abcde...".
     */
    public static String cutOff(String string, int cutOff) {
        if (string == null) {
            return null;
        }
        if (string.length() < cutOff) {
            return string;
        } else {
            return string.substring(0, cutOff) + "...";
        }
    }

    /**
     * Decodes form-encoded text as UTF-8, so "+" becomes a space and %XX escapes become bytes.
     * Every Java platform supports UTF-8, so the catch is not reached; malformed escapes raise
     * IllegalArgumentException from URLDecoder, which passes through.
     */
    public static String decode(String s) throws UtilException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UtilException("shouldn't see this exception");
        }
    }

    /**
     * Form-encodes as UTF-8: spaces become "+", and characters other than letters, digits and
     * ".-*_" become %XX escapes.
     */
    public static String encode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            return value;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unexpected StringUtil exception: ", e);
        }
    }

    /**
     * False for a null or empty string or no search strings; otherwise true at the first suffix
     * matched ignoring case.
     */
    public static boolean endsWithAnyIgnoreCase(CharSequence string, CharSequence... searchStrings) {
        if (isEmpty(string)
                || ArrayUtils.isEmpty(searchStrings)) {
            return false;
        }
        for (CharSequence searchString : searchStrings) {
            if (endsWithIgnoreCase(string, searchString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares after trimming both sides, so "a " equals "a". For two String arguments this
     * overload is chosen over StringUtils.equals(CharSequence, CharSequence). Two nulls are equal,
     * one null is not.
     */
    public static boolean equals(String txt, String search) {
        if (txt == search) {
            return true;
        }
        if (txt == null
                || search == null) {
            return false;
        }
        return txt.trim().equals(search.trim());
    }

    /**
     * Returns exactly length characters: shorter text is padded with spaces, longer text keeps
     * length - 3 characters plus "...", as fixedLength("abcdefgh", 6) gives "abc...". length must
     * be at least 3 when raw is longer.
     */
    public static String fixedLength(String raw, int length) {
        int size = raw.length();
        if (size <= length) {
            for (int i = size; i < length; i++) {
                raw += " ";
            }
        } else {
            raw = raw.substring(0, length - 3) + "...";
        }
        return raw;
    }

    public static String getFirstWord(String name) {
        // Trimming first keeps leading spaces from yielding an empty word; only the space
        // character separates words.
        name = name.trim();
        int space =
                name.indexOf(" ");
        if (space == -1) {
            return name;
        }
        return name.substring(0, space);
    }

    public static String getPrefix(String begin, int i) {
        // Drops the last i characters; i larger than the length throws.
        return begin.substring(0, begin.length() - i);
    }

    public static String getPrefix(String string, String endCap) {
        int index = string.indexOf(endCap);
        if (index == -1) {
            return string;
        } else {
            return string.substring(0, index);
        }
    }

    /**
     * Tries suffixes in argument order, not by position in label: getPrefix("a.b-c", "-", ".")
     * gives "a.b". A match at index 0 is skipped, so the result is not cut to empty. With a single
     * String argument the (String, String) overload is chosen instead, and that one returns "" for
     * a match at 0.
     */
    public static String getPrefix(String label, String... suffixes) {
        for (String suffix : suffixes) {
            int index = label.indexOf(suffix);
            if (index > 0) {
                return label.substring(0, index);
            }
        }
        return label;
    }

    /**
     * Returns what follows the last startCap, starting one character after where it begins, as
     * getSuffix("a.b.c", ".") gives "c".
     */
    public static String getSuffix(String string, String startCap) {
        int index = string.lastIndexOf(startCap);
        if (index == -1) {
            return string;
        } else if (index == string.length()) {
            return getSuffix(string.substring(0, string.length() - 1), startCap);
        } else {
            return string.substring(index + 1);
        }
    }

    public static boolean hasContent(String value) {
        // Uses this class's isEmpty, so null and "" both give false.
        return !isEmpty(value);
    }

    public static boolean hasSubstring(String source, String target) {
        // Case-sensitive; null source gives false.
        if (null != source) {
            return (0 <= source.indexOf(target));
        } else {
            return false;
        }
    }

    public static int ignoreCaseIndexOf(ArrayList<String> list, String target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(target)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(String string, String embedded) {
        // Null or empty string gives -1 before any search.
        if (isEmpty(string)) {
            return -1;
        }
        return string.indexOf(embedded);
    }

    public static String intern(String target) {
        if (target != null) {
            target = target.intern();
        }
        return target;
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isEmpty(String s) {
        // isNumeric passes a CharSequence, so it calls the library's isEmpty, not this one.
        return s == null || s.length() == 0;
    }

    public static boolean isFirstLetterLowerCase(String name) {
        // Reads index 0, so an empty name throws.
        return Character.isLowerCase(name.charAt(0));
    }

    public static boolean isFirstLetterUpperCase(String name) {
        return Character.isUpperCase(name.charAt(0));
    }

    public static boolean isIn(String key, String... targets) {
        for (String target : targets) {
            // Case-insensitive equality; key must be non-null, while a null target simply does not
            // match.
            if (key.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True at the first capital directly after a letter, such as the B in fooBar or the first O in
     * FOO. A character that is neither a letter nor a Java identifier part, such as a space, gives
     * false when met before any such capital, and text with no such capital is false: foo_bar and
     * "foo bar" both are.
     */
    public static boolean isJavaNormalForm(String label) {
        boolean previousLetter = false;
        for (int i = 0; i < label.length(); i++) {
            char cur = label.charAt(i);
            if (Character.isUpperCase(cur)
                    && previousLetter) {
                return true;
            }
            previousLetter = Character.isLetter(cur);
            if (!previousLetter
                    && !Character.isJavaIdentifierPart(cur)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Hides StringUtils.isNumeric with a looser rule: digits, at most one '.', and any number of
     * ',', so "1,000.5" is numeric while "1.2.3" and "-5" are not. A single character must be a
     * digit, which rejects "." and "," alone. Character.isDigit also accepts digits of other
     * scripts.
     */
    public static boolean isNumeric(final CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }
        int sz = cs.length();
        boolean foundDot = false;
        for (int i = 0; i < sz; i++) {
            if (cs.charAt(i) == '.') {
                if (foundDot) {
                    return false;
                }
                foundDot = true;
            } else if (!Character.isDigit(cs.charAt(i)) && !(cs.charAt(i) == '.') && !(cs.charAt(i) == ',')) {
                return false;
            }
        }
        if (cs.length() == 1 && !Character.isDigit(cs.charAt(0))) {
            return false;
        }
        return true;
    }

    /**
     * Encodes target as UTF-8 and decodes it with the platform default charset, returning whether
     * the text comes back unchanged, so the answer depends on that default. The catch is not
     * reached, as UTF-8 is always supported.
     */
    public static boolean isUtf8(String target) {
        try {
            byte[] myBytes = target.getBytes("UTF-8");
            String converted = new String(myBytes);
            return target.contentEquals(converted);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Builds a lower camel-case identifier: each space-separated word gets a capital first letter,
     * empty pieces from repeated spaces are skipped, the first letter is lowered, and \W removes
     * every character other than ASCII letters, digits and underscore. "hello big world" becomes
     * helloBigWorld. Text with no words throws, since lowerCaseFirstLetter reads index 0; null is
     * returned as is.
     */
    public static String javaNormalForm(String target) {
        if (target != null) {
            final String[] labelWords = target.split(" ");
            final StringBuilder accum = new StringBuilder();
            for (String labelWord : labelWords) {
                if (hasContent(labelWord)) {
                    accum.append(upperCaseFirstLetter(labelWord));
                }
            }
            target = lowerCaseFirstLetter(accum.toString()).replaceAll("\\W", "");
        }
        return target;
    }

    /**
     * The char and shorter overloads all reach the four-argument join; nulls keep their separators
     * unless dropNullValues is set.
     */
    public static String join(Iterable list, char separator) {
        return join(list, String.valueOf(separator), false);
    }

    public static String join(Iterable list, char separator, boolean dropNullValues) {
        return join(list, String.valueOf(separator), dropNullValues);
    }

    public static String join(Iterable list, String separator) {
        return join(list, separator, false);
    }

    /**
     * A null element adds no text; with dropNullValues it adds no separator either, otherwise it
     * leaves an empty slot, so ["a", null, "b"] with "," gives "a,,b", or "a,b" when dropping. The
     * output is empty unless TypeUtil.hasContents accepts list.
     */
    public static String join(Iterable list, String separator, boolean dropNullValues) {
        boolean first = true;
        final StringBuilder sb = new StringBuilder();
        if (TypeUtil.hasContents(list)) {
            for (Object value : list) {
                boolean hasValue = (value != null);
                if (first) {
                    first = false;
                } else if (hasValue
                        || !dropNullValues) {
                    sb.append(separator);
                }
                if (hasValue) {
                    sb.append(value.toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Calls toString on each element, so a null element throws NullPointerException; the iterator
     * is consumed.
     */
    public static String join(Iterator iter, String separator) {
        StringBuilder buffer = new StringBuilder();
        boolean afterFirst = false;
        while (iter.hasNext()) {
            if (afterFirst) {
                buffer.append(separator);
            } else {
                afterFirst = true;
            }
            buffer.append(iter.next().toString());
        }
        return buffer.toString();
    }

    /**
     * For List arguments this overload is picked over the Iterable ones, and StringUtils.join
     * writes null elements as empty text.
     */
    public static String join(final List items, String separator) {
        return StringUtils.join(items.iterator(), separator);
    }

    /**
     * Null entries appear as the text null, as StringBuilder.append writes them.
     */
    public static String join(String[] items, String separator) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(items[i]);
        }
        return buffer.toString();
    }

    /**
     * Keeps the first of equally long candidates, since the comparison is strict; an empty list
     * gives "". Elements must be Strings.
     */
    public static String longest(final List candidates) {
        String longer = "";
        for (int i = 0; i < candidates.size(); i++) {
            if (((String) candidates.get(i)).length() > longer.length()) {
                longer = (String) candidates.get(i);
            }
        }
        return longer;
    }

    public static String longest(final String[] candidates) {
        String longer = "";
        for (String candidate : candidates) {
            if (candidate.length() > longer.length()) {
                longer = candidate;
            }
        }
        return longer;
    }

    public static String lowerCaseFirstLetter(String target) {
        // Empty target throws, since substring(0, 1) needs one character; upperCaseFirstLetter has
        // the same rule.
        String first = target.substring(0, 1);
        return first.toLowerCase() + target.substring(1);
    }

    /**
     * Replaces every tag with replacement in place. Each search resumes just after the inserted
     * replacement, so a replacement containing tag is not matched again: "a-b-c" with "-" and "--"
     * becomes "a--b--c". Any null argument makes it a no-op.
     */
    public static void map(StringBuffer buffer, String tag, String replacement) {
        if ((buffer == null)
                || (tag == null)
                || (replacement == null)) {
            return;
        }
        for (int start = buffer.indexOf(tag); start != -1; start = buffer.indexOf(tag, start + replacement.length())) {
            buffer.replace(start, start + tag.length(), replacement);
        }
    }

    public static int maxLength(String[] list) {
        // Gives 0 for an empty array.
        int accum = 0;
        for (String element : list) {
            accum = Math.max(accum, element.length());
        }
        return accum;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Appends spaces until pad characters; longer text is left whole. Concatenating "" would turn
     * a null from ObjectUtil.format into the text null.
     */
    public static String pad(Object name, int pad) {
        StringBuilder accum = new StringBuilder(ObjectUtil.format(name) + "");
        while (accum.length() < pad) {
            accum.append(" ");
        }
        return accum.toString();
    }

    /**
     * Right-aligns: spaces come first, as many as pad exceeds the text length, so prepend(42, 5)
     * gives "   42". Longer text gets no spaces; name must be non-null.
     */
    public static String prepend(Object name, int pad) {
        StringBuilder accum = new StringBuilder();
        String text = name.toString();
        while (accum.length() < pad - text.length()) {
            accum.append(" ");
        }
        accum.append(text);
        return accum.toString();
    }

    public static String quoteAndTrim(String s) {
        return "'" + s.trim() + "'";
    }

    /**
     * quote serves both as a regular expression and as a replacement string, so it needs a
     * character with no special meaning in either, such as '; then "'" and it's give 'it''s'.
     */
    public static String quoteAndWrapSymmetric(String quote, String quoted) {
        return quote + quoted.replaceAll(quote, quote + quote) + quote;
    }

    /**
     * True when either string contains the other; an empty string relates to everything. Both must
     * be non-null.
     */
    public static boolean related(String parentTitle, String title) {
        return parentTitle.indexOf(title) >= 0 || title.indexOf(parentTitle) >= 0;
    }

    /**
     * Trims; blank text becomes null. One pair of surrounding double quotes is removed; quotes
     * inside are left as they are.
     */
    public static String removeExcelFormatting(String target) {
        target = target.trim();

        if (target.isEmpty()) {
            target = null;
            return target;
        }
        if (target.charAt(0) == '"'
                && target.charAt(target.length() - 1) == '"') {
            target = target.substring(1, target.length() - 1);
        }
        return target;
    }

    /**
     * Hides StringUtils.repeat(String, int) with a plain loop; zero or negative numTimes gives "".
     */
    public static String repeat(String toRepeat, int numTimes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numTimes; i++) {
            sb.append(toRepeat);
        }
        return sb.toString();
    }

    public static void repeat(String string, int index, StringBuffer b) {
        String x = repeat(string, index);
        b.append(x);
    }

    /**
     * Same scan as map, resuming after each inserted replacement, but without the null checks.
     */
    public static void replace(StringBuffer x, String current, String replacement) {
        for (int start = x.indexOf(current); start != -1; start = x.indexOf(current, start + replacement.length())) {
            x.replace(start, start + current.length(), replacement);
        }
    }

    /**
     * Lowercases both with the default locale; null string gives false, null key throws.
     */
    public static boolean safeContains(String string, String key) {
        if (string == null) {
            return false;
        }
        return string.toLowerCase().contains(key.toLowerCase());
    }

    /**
     * True when target starts with any key, case-sensitive; StringUtils.startsWithAny gives false
     * for a null target or no keys.
     */
    public static boolean startsWith(String target, String... keys) {
        return StringUtils.startsWithAny(target, keys);
    }

    /**
     * Whether key occurs in text at the start of a word. Note the difference with startsWith
     */
    public static boolean startsWord(String text, String key) {
        // Case-sensitive; a match counts when it is at index 0 or follows a non-letter, and only
        // its start is checked, never its end. startsWord("a-foo", "foo") and startsWord("foobar",
        // "foo") are true, while startsWord("myFoo", "Foo") is false because y is a letter, though
        // containsWord accepts it.
        for (int index = text.indexOf(key); index != -1;
                index = text.indexOf(key, index + 1)) {
            if (index == 0) {
                return true;
            }
            char before = text.charAt(index - 1);
            if (!Character.isAlphabetic(before)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Are prefix letters the first letters for the words of targetWords.
     *
     */
    public static boolean startsWords(String targetWords, String prefix) {
        // Matches prefix letters, ignoring case, against the words of targetWords split on space
        // or underscore, moving only forward. Each letter must start the current word or a later
        // one, and a matched letter is cut off that word, so several letters can come from one
        // word. With "java normal form", both "jnf" and "jano" match: j and a from java, n and o
        // from normal. Null or empty prefix is true; spaces in prefix are skipped.
        if (prefix == null
                || prefix.length() < 1) {
            return true;
        }
        CharSequence[] words = targetWords.split(" |_");
        int wordIndex = 0;
        for (int i = 0; i < prefix.length(); i++) {
            final String current = prefix.substring(i, i + 1);
            if (current.equals(" ")) {
                continue;
            }
            boolean foundMatch = false;
            for (; wordIndex < words.length; wordIndex++) {
                CharSequence currentWord = words[wordIndex];
                if (StringUtils.startsWithIgnoreCase(currentWord, current)) {
                    foundMatch = true;
                    words[wordIndex] = currentWord.subSequence(1, currentWord.length());
                    break;
                }
            }
            if (!foundMatch) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the first and last characters when each is one of charactersRepresentingQuotes; they
     * need not match each other, so with "'\"" the text 'x" becomes x. Empty input is returned as
     * is.
     */
    public static String stripQuotes(String havingQuotes, String charactersRepresentingQuotes) {
        if (havingQuotes.length() < 1) {
            return havingQuotes;
        }
        if (charactersRepresentingQuotes.indexOf(havingQuotes.substring(0, 1)) != -1
                && charactersRepresentingQuotes.indexOf(havingQuotes.substring(havingQuotes.length() - 1, havingQuotes.length())) != -1) {
            return havingQuotes.substring(1, havingQuotes.length() - 1);
        }
        return havingQuotes;
    }

    public static String substring(String target, String begin, String end) {
        return substring(target, begin, end, false);
    }

    /**
     * Returns the text between begin and end. A null or absent begin starts at 0. With useFirstEnd
     * the first end after begin closes the range, otherwise the last end anywhere; an end that is
     * null, absent or before the start runs to the end of target. With "<a><b>", "<" and ">", the
     * last end gives "a><b", the first gives "a".
     */
    public static String substring(String target, String begin, String end, boolean useFirstEnd) {
        int index = -1;
        if (begin != null) {
            index = target.indexOf(begin);
        }
        if (index == -1) {
            index = 0;
        } else {
            index += begin.length();
        }
        int endIndex = -1;
        if (end != null) {
            if (useFirstEnd) {
                endIndex = target.indexOf(end, index);
            } else {
                endIndex = target.lastIndexOf(end);
            }
        }
        if (endIndex == -1
                || endIndex < index) {
            endIndex = target.length();
        }
        return target.substring(index, endIndex);
    }

    public static String template(String template, List toInsert) {
        return StringUtil.template("#", template, toInsert);
    }

    /**
     * Replaces each indicator followed by a digit 1 to 9 with the matching one-based entry of
     * toInsert, so "#1 of #2" with ["3", "7"] gives "3 of 7". Only one digit is read, so "#12" is
     * entry 1 then a literal 2. An indicator followed by anything else, including 0, is copied and
     * scanning continues after it; one at the very end is copied with the tail. A missing entry
     * throws UtilException.
     */
    public static String template(String tokenIndicator, String template, List toInsert) {
        StringBuilder buf = new StringBuilder();
        // Rewrites toInsert in place before filling: nulls become "" and DOM Elements their
        // toString, so the list must support set and the caller sees the changes.
        for (int i = 0; i < toInsert.size(); i++) {
            Object element = toInsert.get(i);
            if (element == null) {
                toInsert.set(i, "");
            } else if (element instanceof Element) {
                String result = element.toString();
                toInsert.set(i, result);
            }
        }
        try {
            int pos = 0;
            while (pos < template.length()) {
                int newPos = template.indexOf(tokenIndicator, pos);
                if (newPos == -1
                        || newPos + tokenIndicator.length() == template.length()) {
                    buf.append(template.substring(pos));
                    return buf.toString();
                }
                buf.append(template.substring(pos, newPos));
                char which = template.charAt(newPos + tokenIndicator.length());
                int digit = Character.digit(which, 10) - 1;
                if (digit >= 0) {
                    if (toInsert.size() <= digit) {
                        throw new UtilException("Template given " + toInsert.size() + " wants  " + (digit + 1));
                    }
                    buf.append(toInsert.get(digit));
                    pos = newPos + tokenIndicator.length() + 1;
                } else {
                    buf.append(tokenIndicator);
                    pos = (newPos + tokenIndicator.length());
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new UtilException(e.getLocalizedMessage() + " during processing of " + toInsert + " on template \n" + template.substring(100) + "...", e);
        }
        return buf.toString();
    }

    public static String toFileName(String target) {
        return toRestrictedAscii(target).toLowerCase();
    }

    public static String toHandle(HasHandle target) {
        if (target == null) {
            // Null gives the text "null" rather than throwing.
            return "null";
        }
        return target.toHandle();
    }

    /**
     * Wraps in HTML tags, turns each newline into <BR/> and drops carriage returns, so "a\r\nb"
     * gives <HTML>a<BR/>b</HTML>.
     */
    public static String toHtml(String text) {
        text = "<HTML>" + text + "</HTML>";
        text = text.replace("\n", "<BR/>");
        text = text.replace("\r", "");
        return text;
    }

    /**
     * Null passes through; otherwise toString lowered with the default locale.
     */
    public static String toLowerCase(Object object) {
        if (object == null) {
            return null;
        }
        return object.toString().toLowerCase();
    }

    /**
     * Null becomes "unnamed". After trimming, * becomes X, < and > become _less_ and _more_, and
     * only then does each run of colon, question mark, double quote, bar, space, dot or underscore
     * collapse to one underscore, so underscores from earlier steps merge with neighbours:
     * "a<b>.c" gives a_less_b_more_c. Other characters are kept.
     */
    public static String toRestrictedAscii(String target) {
        if (target == null) {
            return "unnamed";
        }
        target = target.trim();
        target = target.replace("*", "X");
        target = target.replace("<", "_less_");
        target = target.replace(">", "_more_");
        target = target.replaceAll("[:?\"| ._]+", "_");
        return target;
    }

    /**
     * Splits on single spaces, so repeated spaces add an empty entry; duplicates collapse in the
     * set.
     */
    public static HashSet<String> toSet(String spaceList) {
        HashSet set = new HashSet();
        for (String key : spaceList.split(" ")) {
            set.add(key);
        }
        return set;
    }

    /**
     * Null or whitespace-only text gives null; other text comes back untrimmed.
     */
    public static String nullIfBlank(Object object) {
        if (object == null) {
            return null;
        }
        String str = object.toString();
        if (str.trim().length() == 0) {
            return null;
        } else {
            return str;
        }
    }

    public static String upperCaseFirstLetter(String target) {
        String first = target.substring(0, 1);
        return first.toUpperCase() + target.substring(1);
    }

    /**
     * From offset wrap, scans to the next space and inserts a newline before it, then jumps wrap
     * characters past that point, so each following line begins with that space. Text no longer
     * than wrap is returned unchanged.
     */
    public static String wordWrap(String x, int wrap) {
        final StringBuilder buf = new StringBuilder(x);
        if (buf.length() > wrap) {
            int i = wrap;
            while (i < buf.length()) {
                while (i < x.length() && buf.charAt(i) != ' ') {
                    i++;
                }
                buf.insert(i, "\n");
                i += wrap;
            }
        }
        return buf.toString();

    }

    /**
     * Returns an Action without state that surrounds the text of its argument with begin and end;
     * null becomes the text null.
     */
    public static Action wrapAction(final String begin, final String end) {
        return new Action() {
            public Object act(Object o) {
                return begin + o + end;
            }
        };
    }

    /**
     * Case-sensitive when key begins with a capital, otherwise case-insensitive through
     * StringUtils.indexOfIgnoreCase; key must be non-empty, since its first character is read.
     */
    private static int indexOfCasing(String target, String key, int startFrom) {
        int index;
        if (isFirstLetterUpperCase(key)) {
            index = target.indexOf(key, startFrom);
        } else {
            index = indexOfIgnoreCase(target, key, startFrom);
        }
        return index;
    }
}
