// Stand-in for the Cast library's task handle: the outcome of an asynchronous receiver call.
package Y2;

public final class TaskHandle {
    public final boolean successful;

    public TaskHandle(boolean successful) {
        this.successful = successful;
    }
}
