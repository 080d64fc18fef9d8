/*
 * Decodes a GIF held wholly in memory into a MIDP Image, or into a MatrixImage when decodeMatrix
 * has set useMatrix. The constructors only load bytes. decodeImage(n) reads the signature and
 * screen descriptor once, then walks the blocks: graphic control extensions set transparency, and
 * each image descriptor is LZW-decoded. frameIndex records the last frame reached, so frames must
 * be requested in increasing order. Every reader goes through readBytes, which fills the shared
 * buffer with unsigned values for the caller to parse at once. readBits takes codes LSB-first
 * across data sub-blocks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GifDecoder {

	private int frameIndex = -1;
	/**
	 * The largest single read is one sub-block, at most 255 bytes.
	 */
	private int[] buffer = new int[280]; // 读缓冲区
	private int transparentIndex = -1;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int backgroundIndex = 0;
	private int globalTableSize = 0;
	private boolean hasGlobalTable = false;
	private int[] globalTable = null;
	private int frameLeft = 0; // X position
	private int frameTop = 0; // Y position
	private int frameWidth = 0; // width
	private int frameHeight = 0; // height
	private int localTableSize = 0;
	private boolean hasLocalTable = false;
	private boolean interlaced = false;
	private int[] localTable = null;
	private int blockRemaining = 0; // 当前块剩余大小
	private boolean blockEnd; // 块循环结束
	private int blockIndex; // 当前块当前位置
	private long bitBuffer; // bits in a buffer
	private int bitCount = 0; // bit 数量
	/**
	 * Interlaced rows come in four passes, starting at rows 0, 4, 2 and 1 and stepping 8, 8, 4 and
	 * 2.
	 */
	private static final int[] passIncrement = {8, 8, 4, 2};
	private static final int[] passStart = {0, 4, 2, 1};
	int dataLength;
	int dataPos;
	byte[] data;
	boolean useMatrix = false;
	MatrixImage matrix; // matrix

	public GifDecoder(byte[] byteArray) {
		data = byteArray;
		dataLength = data.length;
		dataPos = 0;
	}

	public GifDecoder(InputStream inputStream) {
		// Holds chunks of 1024 bytes, 32 at first and twice as many when they are full. Each chunk
		// is read until it is full or the stream ends. For 2500 bytes the chunks are 1024, 1024 and 452.
		byte[][] byteArray = new byte[32][1];
		int iCounter = 0;
		int iLen = 0;
		while (true) {
			byteArray[iCounter] = new byte[1024];
			iLen = 0;
			try {
				// A read may return fewer bytes before the end of the stream.
				int n;
				while (iLen < 1024 && (n = inputStream.read(byteArray[iCounter], iLen, 1024 - iLen)) > 0) {
					iLen += n;
				}
			}
			catch (Exception ex) {
				// A failing read drops this chunk's bytes and ends loading, because 0 is not 1024.
				iLen = 0;
			}
			dataLength += iLen;
			// Only a short chunk stops the loop. iCounter then indexes that last chunk, and the
			// copy below takes iLen bytes from it.
			if (iLen != 1024) break;
			iCounter++;
			if (iCounter == byteArray.length) {
				byte[][] grown = new byte[iCounter * 2][];
				System.arraycopy(byteArray, 0, grown, 0, iCounter);
				byteArray = grown;
			}
		}
		data = new byte[dataLength];
		dataPos = 0;
		int counter = 0;
		for (int i = 0; i <= iCounter; ++i) {
			int chunkLength = 1024;
			if (i == iCounter) {
				chunkLength = iLen;
			}
			System.arraycopy(byteArray[i], 0, data, counter, chunkLength);
			counter += chunkLength;
		}
	}

	public MatrixImage decodeMatrix() {
		useMatrix = true;
		this.decodeImage(0);
		return matrix;
	}

	public Image decodeImage() {
		return this.decodeImage(0);
	}

	public Image decodeImage(int n) {
		// A frame already passed cannot be decoded again by this instance.
		if (n <= frameIndex) {
			return null;
		}
		if (frameIndex < 0) {
			if (!this.readSignature()) {
				return null;
			}
			if (!this.readScreenDescriptor()) {
				return null;
			}
		}
		while (this.readBytes(1)) {
			int label = buffer[0];
			// In GIF, 0x3B is the trailer, 0x21 starts an extension and 0x2C an image descriptor.
			// Any other byte is skipped one at a time.
			if (label == 0x3B) {
				return null;
			}
			if (label == 0x21) {
				if (!this.readExtension()) {
					return null;
				}
				continue;
			}
			if (label != 0x2C) continue; // block head
			if (!this.readFrameDescriptor()) {
				return null;
			}
			Image image = this.decodeFrame();
			// Skips the frame's unread sub-blocks up to its zero-size terminator.
			while (!blockEnd && this.readBlockSize() > 0) {
			}
			++frameIndex;
			// Earlier frames are fully decoded and then dropped until frame n is reached.
			if (frameIndex < n) continue;
			return image;
		}
		return null;
	}

	public void clear() {
		data = null;
		matrix = null;
		buffer = null;
		globalTable = null;
		localTable = null;
	}

	private Image decodeFrame() {
		Image image = null;
		Graphics graphics = null;
		int width = frameWidth;
		int height = frameHeight;
		int min_code_size = 0;
		int pass = 0;
		int xx, yy;
		// Codes are at most 12 bits wide, so the dictionary holds 4096 entries.
		int[] prefix = new int[4096];
		int[] suffix = new int[4096];
		int[] pixel_stack = new int[8192];

		if (!this.readBytes(1)) {
			return null;
		}

		// Read initial code size
		min_code_size = buffer[0];

		if (!useMatrix) {
			image = Image.createImage(width, height);
			graphics = image.getGraphics();
		}
		else {
			matrix = new MatrixImage(width, height);
		}

		// Choose the color table
		int[] table = globalTable;
		if (hasLocalTable) {
			table = localTable;
		}
		if (transparentIndex >= 0) {
			// Zeroed in a copy, so later frames still get the table's own color.
			int[] copy = new int[table.length];
			System.arraycopy(table, 0, copy, 0, table.length);
			table = copy;
			// A zero alpha in ARGB makes this index fully transparent in the Image.
			table[transparentIndex] = 0x00;
		}

		// For min_code_size 8: clear is 256, end is 257, new codes start at 258, and codes begin 9
		// bits wide.
		int clear_code = 1 << min_code_size;
		int eot_code = clear_code + 1;
		int compression_code_size = min_code_size + 1;
		int next_code = clear_code + 2;
		int old_code = -1;
		int first_code = -1;


		// Codes below clear_code stand for themselves as single pixels.
		for (int i2 = 0; i2 < clear_code; ++i2) {
			suffix[i2] = i2;
		}

		int pixel_stack_top = 0;

		this.resetBits();

		yy = 0;
		for (int row = 0; row < height; ){
			xx = 0;
			while (xx < width){
				if (pixel_stack_top == 0) {
					int code = readBits(compression_code_size);
					if (code < 0) {
						return image;
					}
					// A code beyond the next free entry cannot be decoded, so the frame stops with
					// what it has drawn so far.
					if (code > next_code) {
						return image;
					}
					if (code == eot_code) {
						return image;
					}

					if (code == clear_code) {
						compression_code_size = min_code_size + 1;
						next_code = clear_code + 2;
						old_code = -1;
						// continue reads again without advancing xx, so no pixel is spent on a
						// clear code.
						continue;
					}
					else if (old_code == -1) {
						pixel_stack[pixel_stack_top++] = suffix[code];
						old_code = code;
						first_code = code;
						continue;
					}
					else {
						int in_code = code;
						// String not in table?
						if (code == next_code) {
							// This is the case where the code names the entry still being built.
							// Its string is the previous string plus that string's first pixel.
							pixel_stack[pixel_stack_top++] = first_code;
							code = old_code;
						}
						// Get reversed string in pixel stack.
						while (code > clear_code) {
							pixel_stack[pixel_stack_top++] = suffix[code];
							code = prefix[code];
						}
						first_code = suffix[code];
						pixel_stack[pixel_stack_top++] = first_code;
						// Add new string with prefix,suffix of string
						// (a full dictionary takes no more, and 12-bit codes go on until a clear code)
						if (next_code < 4096) {
							prefix[next_code] = old_code;
							suffix[next_code] = first_code;
							next_code++;
						}

						// Increase code size
						if (next_code >= (1<<compression_code_size) && next_code < 4096) {
							compression_code_size++;
						}

						// The next entry is built from the code as read, not from the substituted
						// old_code.
						old_code = in_code;
					}
				}

				// Pop pixel from pixel stack
				// Note: pixel stack stores reversed composition string.
				int pixval = pixel_stack[--pixel_stack_top];

				if (pixval < 0) {
					return image;
				}

				// Paint pixel on screen
				if (!useMatrix) {
					graphics.setColor(table[pixval]);
					graphics.drawLine(xx, yy, xx, yy);
				}
				else {
					// In matrix mode, transparent pixels get 0xFFFFFFFF instead of the zeroed
					// table entry.
					if (pixval == transparentIndex) {
						matrix.setColor(xx, yy, 0xFFFFFFFF);
					}
					else {
						matrix.setColor(xx, yy, table[pixval]);
					}
				}
				xx++;
			} // while x

			if (interlaced) {
				// For height 20 the rows go 0, 8, 16, then 4, 12, then 2, 6, 10, 14, 18, then 1, 3
				// and so on up to 19.
				yy += passIncrement[pass];
				while (yy >= height) {
					pass++;
					if (pass > 3) {
						return image;
					}
					yy = passStart[pass];
				}
			}
			else {
				yy++;
			}
			// row counts output rows, while yy is where each row is drawn.
			row++;
		}

		return image;
	}

	private int readBits(int bits) {
		while (bitCount < bits) {
			if (blockEnd) {
				return -1;
			}
			if (blockRemaining == 0) {
				// The sub-block bytes now sit in buffer, and blockIndex walks them. Any other
				// readBytes call here would overwrite them.
				blockRemaining = readBlockSize();
				blockIndex = 0;
				if (blockRemaining <= 0) {
					// A zero-size terminator or the end of data stops the refill. The bits already
					// held are returned, and the next read that needs more bits gets -1.
					blockEnd = true;
					break;
				}
			}
			// New bytes go above the bits already held. With 3 bits 0b101 held and the byte 0x0F,
			// bitBuffer becomes 0x7D. A 5-bit read then gives 29 and leaves 3 in 6 bits.
			bitBuffer += buffer[blockIndex] << bitCount;
			++blockIndex;
			bitCount += 8;
			--blockRemaining;
		}
		int result = (int)bitBuffer & ((1 << bits) - 1);
		bitBuffer >>= bits;
		bitCount -= bits;
		return result;
	}

	private void resetBits() {
		bitCount = blockRemaining = 0;
		bitBuffer = 0L;
		blockEnd = false;
		blockIndex = -1;
	}

	private boolean readSignature() {
		if (!this.readBytes(6)) {
			return false;
		}
		// This is the six-byte GIF signature, version 87a or 89a.
		if ( buffer[0] != 0x47 || buffer[1] != 0x49 ||
			 buffer[2] != 0x46 || buffer[3] != 0x38 ||
			 (buffer[4] != 0x37 && buffer[4] != 0x39) ||
			 buffer[5] != 0x61) {
			return false;
		}
		return true;
	}

	private boolean readScreenDescriptor() {
		if (!this.readBytes(7)) {
			return false;
		}
		screenWidth = toShort(buffer[0], buffer[1]);
		screenHeight = toShort(buffer[2], buffer[3]);
		int flags = buffer[4];
		backgroundIndex = buffer[5];
		// Table sizes run from 2 entries (low bits 0) to 256 entries (low bits 7).
		globalTableSize = 2 << (flags & 7);
		hasGlobalTable = hasFlag(flags, 128);
		globalTable = null;
		if (hasGlobalTable && !this.readColorTable(globalTableSize, true)) {
			return false;
		}
		return true;
	}

	private boolean readFrameDescriptor() {
		if (!this.readBytes(9)) {
			return false;
		}
		frameLeft = toShort(buffer[0], buffer[1]);
		frameTop = toShort(buffer[2], buffer[3]);
		frameWidth = toShort(buffer[4], buffer[5]);
		frameHeight = toShort(buffer[6], buffer[7]);
		int flags = buffer[8];
		hasLocalTable = hasFlag(flags, 128);
		localTableSize = 2 << (flags & 7);
		// Flag 128 marks a local colour table and flag 64 marks interlaced rows.
		interlaced = hasFlag(flags, 64);
		localTable = null;
		if (hasLocalTable && !this.readColorTable(localTableSize, false)) {
			return false;
		}
		return true;
	}

	private boolean readColorTable(int size, boolean isGlobal) {
		int[] colors = new int[size];
		for (int i = 0; i < size; ++i) {
			if (!this.readBytes(3)) {
				return false;
			}
			// Entries are stored as opaque ARGB.
			colors[i] = buffer[0] << 16 | buffer[1] << 8 | buffer[2] | 0xFF000000;
		}
		if (isGlobal) {
			globalTable = colors;
		}
		else {
			localTable = colors;
		}
		return true;
	}

	private boolean readExtension() {
		if (!this.readBytes(1)) {
			return false;
		}
		switch (buffer[0]) {
			// 249 is the graphic control extension. readBlockSize leaves its sub-block in buffer:
			// the packed flags are at 0 and the transparent index at 3. The index set here stays
			// in force for later frames until another such extension.
			case 249:
				if (this.readBlockSize() < 0) {
					return true;
				}
				int packed = buffer[0];
				if ((packed & 1) != 0) {
					transparentIndex = buffer[3];
					break;
				}
				transparentIndex = -1;
				break;
		}
		// Drains the rest of any extension, known or not, up to its terminator.
		while (this.readBlockSize() > 0) {
		}
		return true;
	}

	/**
	 * Returns 0 for a terminator and -1 when data runs out.
	 */
	private int readBlockSize() {
		if (!this.readBytes(1)) {
			return -1;
		}
		int size = buffer[0];
		if (size != 0 && !this.readBytes(size)) {
			return -1;
		}
		return size;
	}

	private boolean readBytes(int count) {
		if (dataPos + count >= dataLength) {
			return false;
		}
		for (int i = 0; i < count; ++i) {
			int value = data[dataPos + i];
			if (value < 0) {
				value += 256;
			}
			buffer[i] = value;
		}
		dataPos += count;
		return true;
	}

	/**
	 * GIF fields are little-endian: toShort(0x40, 0x01) is 320.
	 */
	private static final int toShort(int low, int high) {
		return high << 8 | low;
	}

	private static final boolean hasFlag(int value, int flag) {
		return (value & flag) == flag;
	}

}
