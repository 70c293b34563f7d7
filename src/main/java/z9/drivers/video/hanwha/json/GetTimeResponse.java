/*
 * Reply of the VMS's time call, holding its clock in reply.osTime; neither field is checked here,
 * so a missing reply or time stays null.
 */
package z9.drivers.video.hanwha.json;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
public class GetTimeResponse {

	@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
	public static class Reply {
		/** The VMS's clock, epoch milliseconds */
		public Long osTime;

		@Override
		public String toString() {
			return "Reply [osTime=" + osTime + "]";
		}
	}

	public Reply reply;

	@Override
	public String toString() {
		return "GetTimeResponse [reply=" + reply + "]";
	}
}
