/*
 * Value type for one display mode: id, physical pixel size and refresh rate, with field-wise
 * equality and hashing so modes can be compared or used as keys.
 */
package app.display;

public final class LegacyDisplayMode {
    public final int modeId;
    public final int physicalWidth;
    public final int physicalHeight;
    public final float refreshRate;

    public LegacyDisplayMode(int modeId, int physicalWidth, int physicalHeight, float refreshRate) {
        this.modeId = modeId;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.refreshRate = refreshRate;
    }

    public final int getModeId() {
        return modeId;
    }

    public final int getPhysicalHeight() {
        return physicalHeight;
    }

    public final int getPhysicalWidth() {
        return physicalWidth;
    }

    public final float getRefreshRate() {
        return refreshRate;
    }

    /**
     * Equal when all four fields match; refresh rates compare with Float.compare, so NaN equals
     * NaN and 0.0f differs from -0.0f.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LegacyDisplayMode) {
                LegacyDisplayMode mode = (LegacyDisplayMode) other;
                if (modeId == mode.modeId
                        && physicalWidth == mode.physicalWidth
                        && physicalHeight == mode.physicalHeight
                        && Float.compare(refreshRate, mode.refreshRate) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31, using the float's bit pattern so it agrees with
        // Float.compare in equals. Example: mode 1, 2x3, 0f gives ((1*31+2)*31+3)*31+0 = 31806.
        return ((modeId * 31 + physicalWidth) * 31 + physicalHeight) * 31 + Float.floatToIntBits(refreshRate);
    }

    @Override
    public String toString() {
        // The text label reads LegacyMode rather than the class name.
        return "LegacyMode" +
            "(modeId=" + modeId + ", " +
            "physicalWidth=" + physicalWidth + "," +
            " physicalHeight=" + physicalHeight + "," +
            " refreshRate=" + refreshRate + ")";
    }
}
