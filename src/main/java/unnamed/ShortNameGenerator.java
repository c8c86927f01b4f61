package unnamed;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Builds short names in 8.3 form (basis up to 8 characters, extension up to 3) that do not collide
 * with any name in the set.
 */
public final class ShortNameGenerator {
    /* maximum suffix number */
    private final static int MAX_SUFFIX = 99999;

    /* maximum length of the basisname (WITHOUT DOT!!) */
    private final static int MAX_BASISNAME_LENGTH = 8;

    /* maximum length of the extension (WITHOUT DOT!!) */
    private final static int MAX_EXTENSION_LENGTH = 3;

    /* names already in use, compared in lower case */
    private final Set existingNames;

    /**
     * Creates a new short name generator for a set of existing names.
     *
     * @param existingLongNames
     *            a {@code Set<String>} of names already in use
     */
    public ShortNameGenerator(final Set existingLongNames) {
        // The set is wrapped as a view, not copied, so later changes to the caller's set are seen
        // by generate; lookups use lower-case strings.
        this.existingNames = Collections.unmodifiableSet(existingLongNames);
    }

    /**
     * Determines if the specified character is allowed in a short name.
     *
     * @param c
     *            the character to test
     * @return {@code true} if the character is allowed in a short name,
     *         {@code false} otherwise
     */
    public static boolean isAllowedChar(final char c) {

        // Only upper-case letters pass, so callers upper-case a character before testing it.
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        if (c >= '0' && c <= '9') {
            return true;
        }

        return c == '_' || c == '^' || c == '$' || c == '~' || c == '!'
                || c == '#' || c == '%' || c == '&' || c == '-' || c == '{'
                || c == '}' || c == '(' || c == ')' || c == '@' || c == '\''
                || c == '`';
    }

    /**
     * Determines if the specified character is a name separator (dot or space).
     *
     * @param c
     *            the character to test
     * @return {@code true} if the character is a separator, {@code false}
     *         otherwise
     */
    public static boolean isSeparator(final char c) {
        return c == '.' || c == ' ';
    }

    /**
     * Upper-cases each character, drops dots and spaces, and turns any other disallowed character
     * into '_'. Example: "my file+1" gives "MYFILE_1".
     */
    private String toShortChars(final String s) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            final char c = Character.toUpperCase(s.charAt(i));

            /* skip dots and spaces */
            if (isSeparator(c)) {
                continue;
            }

            if (isAllowedChar(c)) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }

        return sb.toString();
    }

    /**
     * True only if every character can be used unchanged with no separator; an empty string counts
     * as plain.
     */
    private boolean isPlainName(final String fileName) {
        for (int i = 0; i < fileName.length(); i++) {
            if (isSeparator(fileName.charAt(i))) {
                return false;
            }

            if (!isAllowedChar(fileName.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops all leading dots, so ".profile" gives "profile"; an empty or all-dot string gives "".
     */
    private String stripLeadingDots(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c != '.') {
                sb.append(s.substring(i));
                break;
            }
        }
        return sb.toString();
    }

    /**
     * @param longName
     *            the long file name to get an unique short name for, must
     *            *include* the extension
     * @return ShortFileName
     * @throws IllegalStateException
     *             if no short name could be generated
     */
    public ShortFileName generate(final String longName)
            throws IllegalStateException {
        // Leading dots are removed first so ".config" gets the basis CONFIG rather than an empty
        // basis.
        String name = stripLeadingDots(longName);
        name = name.toUpperCase(Locale.ROOT); // the long name only in upper
                                                // case

        int lastDot = name.lastIndexOf('.');
        boolean isPlainName;
        String bn;
        String ext;

        if (lastDot == -1) { // no dot at all
            isPlainName = isPlainName(name);
            bn = toShortChars(name);
            ext = "";
        } else {
            // Only the basis decides plainness; the extension is always converted and cut to 3
            // characters. Example: "a.b.txt" gives basis "AB", extension "TXT".
            isPlainName = isPlainName(name.substring(0, lastDot));
            bn = toShortChars(name.substring(0, lastDot));
            ext = toShortChars(name.substring(lastDot + 1));
        }

        if (ext.length() > MAX_EXTENSION_LENGTH) {
            ext = ext.substring(0, MAX_EXTENSION_LENGTH);
        }

        // The name is used unchanged only when it is plain, fits in 8 characters and is not taken;
        // otherwise numbered tails are tried.
        if (isPlainName && bn.length() <= MAX_BASISNAME_LENGTH) {
            ShortFileName sfn = new ShortFileName(bn, ext);
            /* check, if there is a collision with an existing name */
            if (!this.existingNames.contains(sfn.asString().toLowerCase(Locale.ROOT))) {
                return sfn;
            }
        }

        final int max_bn_length = Math.min(bn.length(), MAX_BASISNAME_LENGTH);

        // Tries ~1 up to ~99998, cutting the basis so basis plus tail stays within 8. Example:
        // "LONGFILENAME" gives "LONGFI~1", and at 10 gives "LONGF~10".
        for (int i = 1; i < MAX_SUFFIX; i++) {
            final String suffix = "~" + i;
            final int sl = suffix.length();
            final int max = Math.min(max_bn_length, MAX_BASISNAME_LENGTH - sl);
            final String shortName = bn.substring(0, max) + suffix;
            ShortFileName sfn = new ShortFileName(shortName, ext);
            if (!this.existingNames.contains(sfn.asString().toLowerCase(Locale.ROOT))) {
                return sfn;
            }
        }

        // Reached only when every numbered tail collides.
        throw new IllegalStateException("could not generate short name for \""
                + name + "\"");
    }

}
