/*
 * Session token of a login; toString shows asterisks for a set token and null for none.
 */
package z9.drivers.video.hanwha.json;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class LoginSessionResponse {

	public String token;

	@Override
	public String toString() {
		return "LoginSessionResponse [token=" + (token == null ? null : "********") + "]";
	}
}
