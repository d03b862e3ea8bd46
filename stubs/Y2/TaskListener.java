// Stand-in for the Cast library's task listener that CastCallbackAdapter implements.
package Y2;

public interface TaskListener {
    void onApplicationJoined(TaskHandle task);
}
