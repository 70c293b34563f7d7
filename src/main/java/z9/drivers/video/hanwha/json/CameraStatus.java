/*
 * Lets Gson map the camera status strings Offline, Online, Recording and Unauthorized onto these
 * constants.
 */
package z9.drivers.video.hanwha.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum CameraStatus {

    @SerializedName("Offline") OFFLINE,
    @SerializedName("Online") ONLINE,
    @SerializedName("Recording") RECORDING,
    @SerializedName("Unauthorized") UNAUTHORIZED
}
