/*
 * Routes logging through a replaceable singleton. The static d, e, i, v and w methods forward to
 * the instance methods of whichever Log is currently installed, and the default instance writes to
 * android.util.Log. Passing a subclass to setLog redirects every call made through these static
 * methods without changing the call sites.
 */
package jp.co.obbetec.konnect;

class Log {
    /**
     * Every static call uses this one instance, and only setLog replaces it; until then, output
     * goes to android.util.Log.
     */
    private static Log log = new Log();

    public static void d(String tag, String msg) {
        log.debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        log.debug(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        log.error(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        log.info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        log.info(tag, msg, t);
    }

    /**
     * Passing null makes every later static log call throw NullPointerException, because each one
     * dereferences this field.
     */
    public static void setLog(Log log) {
        Log.log = log;
    }

    public static void v(String tag, String msg) {
        log.verbose(tag, msg);
    }

    public static void v(String tag, String msg, Throwable t) {
        log.verbose(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        log.warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        log.warn(tag, msg, t);
    }

    /**
     * The instance methods are the override points: static methods cannot be overridden, so a
     * subclass installed through setLog changes behaviour by overriding these.
     */
    public void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public void debug(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
    }

    public void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    public void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public void info(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, msg, t);
    }

    public void verbose(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public void verbose(String tag, String msg, Throwable t) {
        android.util.Log.v(tag, msg, t);
    }

    public void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public void warn(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }
}
