// Stand-in for a Crittercism crash-reporter value type that crittercism.android.ll compares against.
package crittercism.android;

public class ky {
}
