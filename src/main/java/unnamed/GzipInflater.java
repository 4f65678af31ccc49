/*
 * Decompresses a whole GZIP member held in memory. inflate checks the header, skips its optional
 * fields, sizes the output from the trailer's ISIZE and decodes deflate blocks into that array.
 * The bit-reading state lives in static fields shared by readBits and decodeSymbol, which is why
 * inflate is synchronized and resets that state first. Format errors are thrown as IOException
 * through sneakyThrow.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {

	private static final int[] lengthExtraBits;
	private static final int[] lengthBase;
	private static final int[] distExtraBits;
	private static final int[] distBase;
	private static final int[] codeLengthOrder;
	private static int inPos;
	/**
	 * bitCount is the number of bits of bitBuffer already consumed; 0 means the next bit needs a
	 * fresh byte at inPos.
	 */
	private static int bitBuffer;
	private static int bitCount;

	static {
		int[] le = new int[31];
		le[8] = 1; le[9] = 1; le[10] = 1; le[11] = 1;
		le[12] = 2; le[13] = 2; le[14] = 2; le[15] = 2;
		le[16] = 3; le[17] = 3; le[18] = 3; le[19] = 3;
		le[20] = 4; le[21] = 4; le[22] = 4; le[23] = 4;
		le[24] = 5; le[25] = 5; le[26] = 5; le[27] = 5;
		le[29] = 99; le[30] = 99;
		lengthExtraBits = le;

		int[] lb = new int[31];
		int[] lbVals = new int[] {3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258};
		for (int i = 0; i < lbVals.length; i++) lb[i] = lbVals[i];
		lengthBase = lb;

		int[] de = new int[30];
		de[4] = 1; de[5] = 1;
		de[6] = 2; de[7] = 2;
		de[8] = 3; de[9] = 3;
		de[10] = 4; de[11] = 4;
		de[12] = 5; de[13] = 5;
		de[14] = 6; de[15] = 6;
		de[16] = 7; de[17] = 7;
		de[18] = 8; de[19] = 8;
		de[20] = 9; de[21] = 9;
		de[22] = 10; de[23] = 10;
		de[24] = 11; de[25] = 11;
		de[26] = 12; de[27] = 12;
		de[28] = 13; de[29] = 13;
		distExtraBits = de;

		int[] db = new int[] {1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577};
		distBase = db;

		int[] clo = new int[19];
		clo[0] = 16; clo[1] = 17; clo[2] = 18;
		clo[4] = 8; clo[5] = 7; clo[6] = 9; clo[7] = 6;
		clo[8] = 10; clo[9] = 5; clo[10] = 11; clo[11] = 4;
		clo[12] = 12; clo[13] = 3; clo[14] = 13; clo[15] = 2;
		clo[16] = 14; clo[17] = 1; clo[18] = 15;
		codeLengthOrder = clo;
	}

	public static synchronized byte[] inflate(byte[] gzData) {
		bitCount = 0;
		bitBuffer = 0;
		inPos = 0;

		// GZIP fields are little-endian, so the two magic bytes read as 0x8B1F; method 8 is
		// deflate.
		if (readBits(gzData, 16) != 0x8B1F) {
			// sneakyThrow never returns; the leading throw only tells the compiler that the branch
			// ends.
			throw sneakyThrow(new IOException("Invalid GZIP format"));
		}
		int method = readBits(gzData, 8);
		if (method != 8) {
			throw sneakyThrow(new IOException("Invalid GZIP format"));
		}
		int flags = readBits(gzData, 8);
		inPos += 6;

		// The flag bits select, in order, a length-prefixed extra field, a NUL-terminated name, a
		// NUL-terminated comment and a 2-byte header CRC.
		if ((flags & 0x04) != 0) {
			inPos += readBits(gzData, 16);
		}
		if ((flags & 0x08) != 0) {
			while (gzData[inPos++] != 0);
		}
		if ((flags & 0x10) != 0) {
			while (gzData[inPos++] != 0);
		}
		if ((flags & 0x02) != 0) {
			inPos += 2;
		}

		int dataStart = inPos;
		// ISIZE is the last 4 bytes, read as two 16-bit halves; reading whole bytes keeps bitCount
		// at 0, so inPos can be moved freely.
		inPos = gzData.length - 4;
		int isize = readBits(gzData, 16);
		isize |= readBits(gzData, 16) << 16;
		// A deflate stream expands each input byte to at most 1032 output bytes.
		if (isize < 0 || isize > (long) gzData.length * 1032L) {
			throw sneakyThrow(new IOException("Invalid GZIP format"));
		}
		byte[] result = new byte[isize];
		inPos = dataStart;

		int opos = 0;
		while (true) {
			int bfinal = readBits(gzData, 1);
			int btype = readBits(gzData, 2);

			if (btype == 0) {
				// Stored blocks start on a byte boundary, so the rest of the current byte is
				// dropped; the complemented length after LEN is read past.
				bitCount = 0;
				int len = readBits(gzData, 16);
				readBits(gzData, 16);
				if (len > gzData.length - inPos || len > result.length - opos) {
					throw sneakyThrow(new IOException("Invalid GZIP format"));
				}
				System.arraycopy(gzData, inPos, result, opos, len);
				inPos += len;
				opos += len;
			} else {
				int[] litLenTable;
				int[] distTable;
				if (btype == 2) {
					int hlit = readBits(gzData, 5) + 257;
					int hdist = readBits(gzData, 5) + 1;
					int hclen = readBits(gzData, 4) + 4;
					byte[] codeLenLens = new byte[19];
					for (int i = 0; i < hclen; i++) {
						codeLenLens[codeLengthOrder[i]] = (byte) readBits(gzData, 3);
					}
					int[] codeLenTable = buildHuffmanTable(codeLenLens, 18);
					// The literal/length and distance code lengths are one sequence, so a repeat may
					// run from one into the other.
					byte[] llDistLens = readCodeLengths(gzData, codeLenTable, hlit + hdist);
					litLenTable = buildHuffmanTable(llDistLens, hlit - 1);
					byte[] distLens = new byte[hdist];
					System.arraycopy(llDistLens, hlit, distLens, 0, hdist);
					distTable = buildHuffmanTable(distLens, hdist - 1);
				} else {
					byte[] staticLen = new byte[288];
					for (int i = 0; i < 144; i++) staticLen[i] = 8;
					for (int i = 144; i < 256; i++) staticLen[i] = 9;
					for (int i = 256; i < 280; i++) staticLen[i] = 7;
					for (int i = 280; i < 288; i++) staticLen[i] = 8;
					litLenTable = buildHuffmanTable(staticLen, 287);
					byte[] staticDist = new byte[32];
					for (int i = 0; i < staticDist.length; i++) staticDist[i] = 5;
					distTable = buildHuffmanTable(staticDist, 31);
				}

				int sym;
				while ((sym = decodeSymbol(gzData, litLenTable)) != 256) {
					if (sym > 256) {
						sym -= 257;
						if (sym >= 29) {
							throw sneakyThrow(new IOException("Invalid GZIP format"));
						}
						int len = lengthBase[sym];
						int eb;
						if ((eb = lengthExtraBits[sym]) > 0) {
							len += readBits(gzData, eb);
						}
						sym = decodeSymbol(gzData, distTable);
						if (sym >= distBase.length) {
							throw sneakyThrow(new IOException("Invalid GZIP format"));
						}
						int dist = distBase[sym];
						if ((eb = distExtraBits[sym]) > 0) {
							dist += readBits(gzData, eb);
						}
						if (dist > opos || len > result.length - opos) {
							throw sneakyThrow(new IOException("Invalid GZIP format"));
						}
						int from = opos - dist;
						// The copy may overlap its own output, so copying dist bytes at a time and
						// then doubling dist keeps source and target apart. Example: dist 1 and
						// len 5 copy 1 byte, then 2, then the last 2, repeating the single byte
						// five times.
						while (dist < len) {
							System.arraycopy(result, from, result, opos, dist);
							opos += dist;
							len -= dist;
							dist <<= 1;
						}
						System.arraycopy(result, from, result, opos, len);
						opos += len;
					} else {
						if (opos >= result.length) {
							throw sneakyThrow(new IOException("Invalid GZIP format"));
						}
						result[opos++] = (byte) sym;
					}
				}
			}
			if (bfinal != 0) break;
		}
		return result;
	}

	/**
	 * Returns the next n bits LSB-first. Example: with bitCount 5 and n 6, the 3 unused high bits
	 * of the current byte form the low bits, 3 bits of a newly loaded byte go above them, and
	 * bitCount becomes 3.
	 */
	private static int readBits(byte[] data, int n) {
		int val;
		if (bitCount == 0) {
			val = bitBuffer = data[inPos++] & 0xFF;
		} else {
			val = bitBuffer >> bitCount;
		}
		for (int shift = 8 - bitCount; shift < n; shift += 8) {
			bitBuffer = data[inPos++] & 0xFF;
			val |= bitBuffer << shift;
		}
		bitCount = (bitCount + n) & 7;
		return val & ((1 << n) - 1);
	}

	/**
	 * Walks the tree one bit at a time, starting from the root entry table[0]. An internal entry
	 * holds the 0-child index in its high 16 bits and the 1-child index in its low 16 bits. A leaf
	 * is negative, with the symbol in its low 16 bits.
	 */
	private static int decodeSymbol(byte[] data, int[] table) {
		int node = table[0];
		while (node >= 0) {
			if (bitCount == 0) {
				bitBuffer = data[inPos++] & 0xFF;
			}
			if ((bitBuffer & (1 << bitCount)) == 0) {
				node = table[node >> 16];
			} else {
				node = table[node & 0xFFFF];
			}
			bitCount = (bitCount + 1) & 7;
		}
		return node & 0xFFFF;
	}

	/**
	 * Symbols 0-15 are lengths; 16 repeats the previous length 3-6 times, while 17 and 18 write
	 * 3-10 and 11-138 zeros.
	 */
	private static byte[] readCodeLengths(byte[] data, int[] table, int count) {
		byte[] lens = new byte[count];
		int i = 0;
		int prev = 0;
		while (i < count) {
			int sym;
			if ((sym = decodeSymbol(data, table)) < 16) {
				lens[i++] = (byte) sym;
			} else {
				int rep = 0;
				if (sym == 16) {
					rep = 3 + readBits(data, 2);
					sym = prev;
				} else if (sym == 17) {
					rep = 3 + readBits(data, 3);
					sym = 0;
				} else {
					rep = 11 + readBits(data, 7);
					sym = 0;
				}
				while (rep-- > 0) {
					lens[i++] = (byte) sym;
				}
			}
			prev = sym;
		}
		return lens;
	}

	/**
	 * Builds canonical Huffman codes, where the codes of each length are consecutive, shorter
	 * lengths come first and codes are assigned in symbol order. Example: the lengths B=1, A=2,
	 * C=3, D=3 give nextCode 0, 2, 6, so B=0, A=10, C=110 and D=111. Each code is then inserted
	 * into the node tree starting from its top bit.
	 */
	private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
		int[] counts = new int[17];
		for (int i = 0; i <= maxSymbol; i++) {
			counts[codeLengths[i]]++;
		}
		counts[0] = 0;
		int[] nextCode = new int[17];
		int code = 0;
		for (int bits = 1; bits <= 16; bits++) {
			nextCode[bits] = code = (code + counts[bits - 1]) << 1;
		}
		int[] table = new int[(maxSymbol << 1) + 16];
		// Node 0 is the root and is never a child, so a child index of 0 marks an empty slot.
		int nextNode = 1;
		for (int sym = 0; sym <= maxSymbol; sym++) {
			int len;
			if ((len = codeLengths[sym]) != 0) {
				code = nextCode[len]++;
				int node = 0;
				for (int bit = len - 1; bit >= 0; bit--) {
					int bval;
					int child;
					if ((bval = code & (1 << bit)) == 0) {
						if ((child = table[node] >> 16) == 0) {
							table[node] |= nextNode << 16;
							node = nextNode++;
						} else {
							node = child;
						}
					} else if ((child = table[node] & 0xFFFF) == 0) {
						table[node] |= nextNode;
						node = nextNode++;
					} else {
						node = child;
					}
				}
				// The sign bit marks a leaf, which ends decodeSymbol's loop.
				table[node] = 0x80000000 | sym;
			}
		}
		return table;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
