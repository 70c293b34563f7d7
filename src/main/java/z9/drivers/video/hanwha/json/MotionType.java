/*
 * Lets Gson turn the MT_-prefixed motion type strings into these constants, each SerializedName
 * giving the exact JSON text to match.
 */
package z9.drivers.video.hanwha.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum MotionType {

    @SerializedName("MT_Default") DEFAULT,
    @SerializedName("MT_HardwareGrid") HARDWARE_GRID,
    @SerializedName("MT_SoftwareGrid") SOFTWARE_GRID,
    @SerializedName("MT_MotionWindow") MOTION_WINDOW,
    @SerializedName("MT_NoMotion") NO_MOTION
}
