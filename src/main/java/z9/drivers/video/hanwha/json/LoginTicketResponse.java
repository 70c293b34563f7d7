/*
 * Ticket token of a login; toString prints asterisks instead of any set token, so logged replies
 * hide it.
 */
package z9.drivers.video.hanwha.json;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class LoginTicketResponse {

	public String token;

	@Override
	public String toString() {
		return "LoginTicketResponse [token=" + (token == null ? null : "********") + "]";
	}
}
