package z9.util;

public final class Bytes {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Bytes() {
	}

	/**
	 * @return the bytes as lowercase hex, two digits a byte
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops bits carried in by the sign. For b = -1, b >> 4 is -1, masking gives
			// 15, and the digit is 'f'.
			builder.append(HEX_DIGITS[(b >> 4) & 0xf]);
			builder.append(HEX_DIGITS[b & 0xf]);
		}
		return builder.toString();
	}
}
