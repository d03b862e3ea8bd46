// Stand-in for the listener that forwards SQLite errors and events to a method-channel result.
package reply;

public interface ReplyListener {
    void reportSqliteError(Object exception, String sql);

    void logEvent(Object event);
}
