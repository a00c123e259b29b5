/*
 * Computes a reflected CRC-16 over the bytes, starting from zero and shifting eight times per
 * byte.
 */
package common.utils;

/**
 * CRC-16 (polynomial 0xA001, reflected), from 0 to 65535.
 * 
 */
public class Crc16 {

	public static int getValue(byte[] bytes) {
		int crc = 0;
		for (byte b : bytes) {
			crc ^= (b & 0xFF);
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc & 0xFFFF;
	}
}
