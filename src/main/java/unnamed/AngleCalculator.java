package unnamed;

/**
 * Worker action that closes a popup box; also hosts an atan2 approximation.
 */
public class AngleCalculator implements Action {

    /** Popup box closed when the action runs. */
    private PopupBox popup;

    public AngleCalculator() {
    }

    /**
     * @param popup dialog to dismiss
     */
    AngleCalculator(PopupBox popup) {
        this.popup = popup;
    }

    public boolean execute() {

        this.popup.dispose();
        return true;
    }

    /**
     * Rational approximation of arctan(x) for small x.
     */
    private static double atanPolynomial(double x) {
        // An odd rational function: x times a ratio of polynomials in x squared, so
        // atanPolynomial(-x) = -atanPolynomial(x).
        double square = x * x;
        return (((((square * 16.15364129822302 + 268.42548195503974) * square + 1153.029351540485) * square
                + 1780.406316433197) * square + 896.7859740366387) / (((((square + 58.95697050844462) * square + 536.2653740312153)
                * square + 1666.7838148816338) * square + 2079.33497444541) * square + 896.7859740366387)) * x;
    }

    /**
     * Reduce a non-negative argument into the approximation's range using
     * atan(x) = pi/2 - atan(1/x) and atan(x) = pi/4 + atan((x-1)/(x+1)).
     */
    private static double atanReduce(double x) {
        // 0.414... is tan(pi/8) and 2.414... is tan(3pi/8). Each branch passes atanPolynomial an
        // argument within ±tan(pi/8); for example, x = 1 gives pi/4 + atan(0).
        if (x < 0.41421356237309503) return atanPolynomial(x);
        else if (x > 2.414213562373095) return 1.5707963267948966 - atanPolynomial(1.0 / x);
        else return 0.7853981633974483 + atanPolynomial((x - 1.0) / (x + 1.0));
    }

    /**
     * atan2 approximation built on the reduced arctangent.
     */
    public static double atan2(double y, double x) {
        // True when x is zero or too small to change y, so the result is ±pi/2; y = 0 with x = 0
        // gives +pi/2.
        if (y + x == y) {
            if (y >= 0.0) return 1.5707963267948966;
            else return -1.5707963267948966;
        }

        double ratio;
        double angle = (ratio = y / x) > 0.0 ? atanReduce(ratio) : -atanReduce(-ratio);
        // For x < 0 the angle is moved by pi into the left half-plane; for example, y 1, x -1
        // gives -pi/4 + pi = 3pi/4.
        if (x < 0.0) if (angle <= 0.0) return angle + 3.141592653589793;
        else return angle - 3.141592653589793;
        else return angle;
    }

}
