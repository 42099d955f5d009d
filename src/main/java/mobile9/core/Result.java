package mobile9.core;

import android.os.Bundle;

import com.mobile9.cronus.R;

import mobile9.util.ResourcesUtil;

/**
 * Outcome of a request or background task. A null error means success; data holds the payload
 * and extras the arguments handed back to the caller.
 */
public class Result {
    public Error error;
    public Object data;
    public Bundle extras;
    /**
     * Set by the backends from the server's message; it wins over the text of the error.
     */
    public String message;

    public Result(Error error) {
        this(error, null, null);
    }

    public Result(Error error, Object data) {
        this(error, data, null);
    }

    public Result(Error error, Object data, Bundle extras) {
        this.error = error;
        this.data = data;
        this.extras = extras;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getErrorMessage() {
        return message != null ? message : getErrorMessage(error);
    }

    public static String getErrorMessage(Error error) {
        if (error == null) {
            return null;
        }
        if (error == Error.OFFLINE) {
            return ResourcesUtil.getString(R.string.no_internet_connection);
        }
        return ResourcesUtil.getString(R.string.connection_problem);
    }
}
