/**
 * Integer maths for the screens.
 */
public final class MathUtil {
    /**
     * Sine of an angle in degrees, scaled to -256..256.
     */
    public static final int wave(final int degrees) {
        return (int)(Math.sin(Math.toRadians(degrees)) * 256.0);
    }
}
