// Stand-in for the Crittercism value base class that crittercism.android.ll extends.
package crittercism.android;

public abstract class lo {

    protected abstract int b(ky other);

    public abstract ma b();

    public abstract String e();

    public abstract String g_();

    public abstract boolean f();

    public abstract int g();

    public abstract long h();
}
