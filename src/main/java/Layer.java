/**
 * Holds a layer's point arrays and curve settings, and asks the shared AnimationManager whether a
 * drawn point exists at a position.
 */
public final class Layer {

    AnimationManager engine;
    int startX;
    int length;
    int curveMode;
    int[] sourcePoints;
    int[] drawPoints;
    int[] coefficients;

    public Layer(AnimationManager engine) {
        this.engine = engine;
    }

    public final boolean hasPointAt(int q) {
        if (this.engine.findFrame(this.drawPoints, q, false) != null) {
            return true;
        }
        return false;
    }
}
