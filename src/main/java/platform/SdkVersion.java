/*
 * Chooses behaviour by the API level it is given; here that is how the screen density is read.
 * Each getDensityResolver call returns a lambda that reads densityDpi on DONUT and later, or one
 * that always gives the default density.
 */
package platform;

import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Picks what the device's API level supports.
 */
public final class SdkVersion {

    /**
     * Gives the screen's dpi.
     */
    public interface DensityResolver {
        int resolve(DisplayMetrics metrics);
    }

    private final int apiLevel;

    public SdkVersion(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public final DensityResolver getDensityResolver() {
        // densityDpi came with API level 4; older devices are taken as medium density.
        if (apiLevel >= Build.VERSION_CODES.DONUT) {
            return metrics -> metrics.densityDpi;
        }
        return metrics -> DisplayMetrics.DENSITY_DEFAULT;
    }
}
