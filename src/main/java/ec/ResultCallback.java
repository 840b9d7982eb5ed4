/*
 * A callback that takes a result as a code, a string and an extra object.
 */
package ec;

public interface ResultCallback {
    void onResult(int code, String data, Object extra);
}
