/*
 * A single shared instance, a, that reports itself as a known null value. Every ll equals every
 * other and has one fixed hash code. The zero-returning accessors g and h give 0, and f gives
 * true. b(ky) returns 0 for any argument.
 */
package crittercism.android;

public final class ll extends lo {

    public static final ll a = new ll();

    private ll() {
    }

    @Override
    public final boolean equals(Object other) {
        // Equality by type alone matches the constant hashCode, and the private constructor leaves
        // a as the one instance.
        return other instanceof ll;
    }

    @Override
    public final int hashCode() {
        return 1147565434;
    }

    @Override
    protected final int b(ky anotherValue) {
        return 0;
    }

    @Override
    public final String toString() {
        return "known-null";
    }

    @Override
    public final ma b() {
        return ma.j;
    }

    @Override
    public final String e() {
        return "known-null";
    }

    @Override
    public final String g_() {
        return "null";
    }

    @Override
    public final boolean f() {
        return true;
    }

    @Override
    public final int g() {
        return 0;
    }

    @Override
    public final long h() {
        return 0L;
    }
}
