// Stand-in for Flutter's min/max accumulator: grows [minX, maxX, minY, maxY] by points through a 4x4 transform.
package geometry;

public class BoundsAccumulator {
    public boolean isAffine;
    public double[] matrix;
    public double[] bounds;

    // The matrix is column-major; the point is divided by w unless the transform is affine.
    public void inspect(double x, double y) {
        double w = isAffine ? 1 : matrix[3] * x + matrix[7] * y + matrix[15];
        double tx = (matrix[0] * x + matrix[4] * y + matrix[12]) / w;
        double ty = (matrix[1] * x + matrix[5] * y + matrix[13]) / w;
        bounds[0] = Math.min(bounds[0], tx);
        bounds[1] = Math.max(bounds[1], tx);
        bounds[2] = Math.min(bounds[2], ty);
        bounds[3] = Math.max(bounds[3], ty);
    }
}
