/*
 * Single-method callback for scale events; onScale receives the detector and returns a boolean.
 */
package ml.lenali.kunko.core.compatibility;

public interface CompatibilityScaleGestureListener {
    boolean onScale(CompatibilityScaleGestureDetector detector);
}
