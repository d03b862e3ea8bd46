// Stand-in for a media3 extractor value handed to o0.Q_2.D.
package w0;

public class y_2 {
}
