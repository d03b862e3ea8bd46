// Stand-in for a media3 media-period internal (not public) that takes a w0.y_2 through D.
package o0;

public interface Q_2 {
    void D(w0.y_2 value);
}
