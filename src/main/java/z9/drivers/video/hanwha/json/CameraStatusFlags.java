/*
 * Lets Gson read the two CSF_-prefixed camera status flag strings as these constants.
 */
package z9.drivers.video.hanwha.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum CameraStatusFlags {

    @SerializedName("CSF_NoFlags") NO_FLAGS,
    @SerializedName("CSF_HasIssuesFlag") HAS_ISSUES_FLAG
}
