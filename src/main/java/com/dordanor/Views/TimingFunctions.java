package com.dordanor.Views;

/**
 * Easing curves for hand-driven animations. Each one maps a progress value in [0, 1] to an eased
 * value in [0, 1]: slow at both ends and fastest in the middle. The higher the power, the longer
 * the slow start and the steeper the middle.
 */
public final class TimingFunctions {

    private TimingFunctions() {
    }

    /**
     * Quadratic ease in and out: 2t² up to the middle, mirrored after it.
     */
    public static float easeInOutQuad(float t) {
        // Inputs outside [0, 1] are not clamped.
        if (t < 0.5f)
            return 2 * t * t;

        // Mirror of the first half around (0.5, 0.5): 1 - 2(1 - t)².
        float u = 1 - t;
        return 1 - 2 * u * u;
    }

    /**
     * Cubic ease in and out: 4t³ up to the middle, mirrored after it.
     */
    public static float easeInOutCubic(float t) {
        // Example: 0.25 gives 0.0625 and 0.75 gives 0.9375; both halves meet at 0.5.
        if (t < 0.5f)
            return 4 * t * t * t;

        float u = 1 - t;
        return 1 - 4 * u * u * u;
    }

    /**
     * Quartic ease in and out: 8t⁴ up to the middle, mirrored after it.
     */
    public static float easeInOutQuart(float t) {
        if (t < 0.5f)
            return 8 * t * t * t * t;

        float u = 1 - t;
        return 1 - 8 * u * u * u * u;
    }
}
