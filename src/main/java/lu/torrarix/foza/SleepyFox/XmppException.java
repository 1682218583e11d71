/*
 * A checked exception, so callers must declare or catch it. It can carry a message or wrap a
 * cause.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * A failure on the connection to the push server.
 */
public class XmppException extends Exception {
    public XmppException(String message) {
        super(message);
    }

    public XmppException(Throwable cause) {
        super(cause);
    }
}
