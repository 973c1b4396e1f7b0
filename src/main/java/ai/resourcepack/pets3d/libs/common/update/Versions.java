package ai.resourcepack.pets3d.libs.common.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Version strings and how to order them. */
public final class Versions {

    /** Versions we are prepared to accept at all: no spaces, no newlines, nothing odd to print to a console. */
    private static final Pattern WELL_FORMED = Pattern.compile("[0-9A-Za-z.+_-]{1,32}");

    private Versions() {}

    /**
     * Null is rejected rather than thrown, so callers can pass a body straight through.
     */
    public static boolean wellFormed(String version) {
        return version != null && WELL_FORMED.matcher(version).matches();
    }

    /** True when {@code candidate} is a later release than {@code running}. Unintelligible means no. */
    public static boolean isNewer(String candidate, String running) {
        Parsed c = parse(candidate);
        Parsed r = parse(running);
        if (c == null || r == null) return false;
        return compare(c, r) > 0;
    }

    private static int compare(Parsed c, Parsed r) {
        // Missing parts count as zero, so 1.2 and 1.2.0 compare equal.
        int length = Math.max(c.numbers.size(), r.numbers.size());
        for (int i = 0; i < length; i++) {
            long a = i < c.numbers.size() ? c.numbers.get(i) : 0;
            long b = i < r.numbers.size() ? r.numbers.get(i) : 0;
            if (a != b) return Long.compare(a, b);
        }
        // 1.0.0 is later than 1.0.0-SNAPSHOT.
        if (c.suffix.isEmpty() != r.suffix.isEmpty()) return c.suffix.isEmpty() ? 1 : -1;
        return 0;
    }

    private static Parsed parse(String version) {
        if (version == null) return null;
        String s = version.trim();
        // A leading v is dropped, so "v1.2" parses as 1.2.
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);

        List<Long> numbers = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int start = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            // A run longer than 18 digits stops the parse here, which keeps Long.parseLong from
            // overflowing.
            if (i == start || i - start > 18) break; // No number here.
            numbers.add(Long.parseLong(s.substring(start, i)));
            // "1.4.2-ABCDEFGH": a dot continues the string, dash starts the suffix.
            if (i >= s.length() || s.charAt(i) != '.') break;
            i++;
        }
        // No leading number at all makes the version unintelligible, so isNewer answers false.
        if (numbers.isEmpty()) return null;
        // The suffix is everything after the last number read, e.g. "-SNAPSHOT" from
        // "1.0.0-SNAPSHOT".
        return new Parsed(numbers, s.substring(i));
    }

    private static final class Parsed {
        final List<Long> numbers;
        final String suffix;

        Parsed(List<Long> numbers, String suffix) {
            this.numbers = numbers;
            this.suffix = suffix;
        }
    }
}
