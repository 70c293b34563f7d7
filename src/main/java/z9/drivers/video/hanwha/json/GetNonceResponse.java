/*
 * Reply of the VMS's nonce call: an error code and, inside reply, the realm and nonce; both
 * toString methods print every field for the log.
 */
package z9.drivers.video.hanwha.json;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class GetNonceResponse {

	@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
	public static class Reply {
		public String realm;
		public String nonce;

		@Override
		public String toString() {
			return "Reply [realm=" + realm + ", nonce=" + nonce + "]";
		}
	}

	/** "0" when the call succeeded */
	public String error;
	public Reply reply;

	@Override
	public String toString() {
		return "GetNonceResponse [error=" + error + ", reply=" + reply + "]";
	}
}
