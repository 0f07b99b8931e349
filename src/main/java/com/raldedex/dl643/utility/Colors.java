/*
 * Builds fully opaque ARGB color ints for the blue button and for the disarmed, armed and unknown
 * alarm states.
 */
package com.raldedex.dl643.utility;

import android.graphics.Color;

public class Colors {

    /**
     * Alpha 255 keeps the color fully opaque.
     */
    public static int blueButtonColor() {
        // 08A8E2
        return Color.argb(255, 8, 168, 226);
    }

    public static int alarmDisarmedColor() {
        // green
        return Color.argb(255, 28, 156, 32);
    }

    public static int alarmArmedColor() {
        // red
        return Color.argb(255, 205, 0, 41);
    }

    public static int alarmUnknownColor() {
        // orange #F0840E
        return Color.argb(255, 240, 132, 14);
    }
}
