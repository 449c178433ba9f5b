/*
 * Turns a list of byte fields into the SSID strings for one run. preparePacks joins the fields
 * into one stream and turns each byte into two nibble chars. It cuts the chars into frames and
 * seals each frame with two check bytes from calCRC8. Markers must already be inside the fields,
 * since preparePacks adds none. The channel is read from the shared ConfigProperty while frames
 * are built, so it must be set before the call.
 */
package com.evmeno.smartconfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the hidden SSIDs. The fields, each followed by its marker byte, are one stream; every
 * stream byte becomes two chars, 0x40 | high nibble then 0x40 | low nibble. The chars are cut into
 * frames of at most 24, and each frame is one SSID of at most 31 bytes, all below 0x80:
 * <pre>
 * 0x40 | frame index (from 0)
 * 0x40 | frame count
 * 0x40 | channel of the access point
 * 0x41                 (one length byte follows)
 * 0x40 | data length   (1 to 24)
 * data chars
 * crc1                 (CRC-8 of all bytes before it, & 0x3F, + 0x3F)
 * crc2                 (CRC-8 of all bytes before it with crc1's raw CRC in its place, & 0x3F, + 0x3F)
 * </pre>
 */
class PackManager {
	private static final int MAX_DATA = 24;
	private ConfigProperty property = null;

	PackManager(ConfigProperty property) {
		this.property = property;
	}

	byte[] getBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	boolean isAscii(String str) {
		for (int i = 0; i < str.length(); ++i) {
			// Tests UTF-16 code units, so any char above 0x7F, including either half of a
			// surrogate pair, makes the string non-ASCII.
			if (str.charAt(i) > 0x7F)
				return false;
		}
		return true;
	}

	/**
	 * Turns a hex string such as "aabbccddeeff" into its bytes.
	 */
	byte[] hexStr2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * CRC-8/MAXIM (Dallas 1-Wire): polynomial 0x31 reflected (0x8C), initial value 0, over the
	 * first len bytes.
	 */
	byte calCRC8(byte[] bytes, int len) {
		int crc = 0;
		for (int i = 0; i < len; ++i) {
			crc ^= bytes[i] & 0xFF;
			for (int j = 0; j < 8; ++j) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		return (byte) crc;
	}

	List<String> preparePacks(List<byte[]> fields) {
		StringBuilder chars = new StringBuilder();
		for (byte[] field : fields) {
			for (byte b : field) {
				// The & 0x0F drops the sign bits that >> spreads from a negative byte; for
				// example, 0xE9 becomes 'N' (0x4E) then 'I' (0x49).
				chars.append((char) (0x40 | ((b >> 4) & 0x0F)));
				chars.append((char) (0x40 | (b & 0x0F)));
			}
		}
		// Ceiling division: 20 stream bytes give 40 chars and (40+23)/24 = 2 frames of 24 and 16
		// chars, while empty fields give no frames.
		int count = (chars.length() + MAX_DATA - 1) / MAX_DATA;
		List<String> packs = new ArrayList<String>();
		for (int i = 0; i < count; ++i) {
			String data = chars.substring(i * MAX_DATA, Math.min(chars.length(), (i + 1) * MAX_DATA));
			// Seven header and check bytes plus at most 24 data chars keep each frame within 31
			// bytes.
			byte[] frame = new byte[7 + data.length()];
			frame[0] = (byte) (0x40 | i);
			frame[1] = (byte) (0x40 | count);
			frame[2] = (byte) (0x40 | property.channel);
			frame[3] = 0x41;
			frame[4] = (byte) (0x40 | data.length());
			for (int j = 0; j < data.length(); ++j) {
				frame[5 + j] = (byte) data.charAt(j);
			}
			int n = frame.length - 2;
			byte crc = calCRC8(frame, n);
			frame[n] = crc;
			frame[n + 1] = (byte) ((calCRC8(frame, n + 1) & 0x3F) + 0x3F);
			// crc1 is masked only after crc2 has been computed over its raw value, so these three
			// steps must stay in this order.
			frame[n] = (byte) ((crc & 0x3F) + 0x3F);
			packs.add(new String(frame, StandardCharsets.US_ASCII));
		}
		return packs;
	}
}
