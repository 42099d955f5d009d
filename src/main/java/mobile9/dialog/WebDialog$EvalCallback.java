/*
 * Receives the string value of an expression run by WebDialog.evaluateJs.
 */
package mobile9.dialog;

public interface WebDialog$EvalCallback {
    void onResult(String result);
}
