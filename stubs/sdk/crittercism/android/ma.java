// Stand-in for the Crittercism value kind that crittercism.android.ll reports.
package crittercism.android;

public class ma {

    public static final ma j = new ma();
}
