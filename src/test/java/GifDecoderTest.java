/*
 * Builds GIFs in memory with the JDK's ImageIO writer from small indexed images and checks
 * GifDecoder against known palette colours. The cases cover a second frame with its own colour
 * table read from a stream, and a transparent index with interlaced rows decoded to a MatrixImage.
 * They also cover a large file served by a stream that returns at most 1000 bytes per read, and
 * input that is not a GIF, for which both decode methods return null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GifDecoderTest {
	@BeforeClass
	public static void start() {
		// decodeImage draws into a MIDP Image, which needs the host's device.
		GameTest.start();
	}

	/** An indexed image of the given width whose pixels are the given palette indexes. */
	static BufferedImage indexed(int width, int[] rgb, int transparent, int... pixels) {
		// Splits each 0xRRGGBB palette entry into the red, green and blue byte arrays that
		// IndexColorModel takes.
		byte[] r = new byte[rgb.length], g = new byte[rgb.length], b = new byte[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			r[i] = (byte) (rgb[i] >> 16);
			g[i] = (byte) (rgb[i] >> 8);
			b[i] = (byte) rgb[i];
		}
		// 4 bits per pixel allows up to 16 palette entries, and a transparent index of -1 makes no
		// entry transparent.
		IndexColorModel colors = new IndexColorModel(4, rgb.length, r, g, b, transparent);
		// The height is the pixel count divided by the width, so the pixels must fill whole rows.
		BufferedImage image = new BufferedImage(width, pixels.length / width, BufferedImage.TYPE_BYTE_INDEXED, colors);
		image.getRaster().setPixels(0, 0, width, pixels.length / width, pixels);
		return image;
	}

	/** The flags of the last image descriptor: 0x2C, a zero position, the size, then the flags. */
	static int lastFrameFlags(byte[] gif) {
		// Scans backwards, so the last matching descriptor wins. Byte i + 5 is the low byte of the
		// width, so only frames 2 pixels wide are found, and byte i + 9 is the packed field after
		// the width and height.
		for (int i = gif.length - 10; i >= 0; i--) {
			if (gif[i] == 0x2C && gif[i + 1] == 0 && gif[i + 2] == 0 && gif[i + 3] == 0 && gif[i + 4] == 0 && gif[i + 5] == 2) {
				return gif[i + 9];
			}
		}
		return 0;
	}

	@Test
	public void decodesALaterFrameWithItsLocalColourTableFromAStream() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		// Frame 0 is two pixels of index 0 on one palette. Frame 1 is indexes 1 and 0 on a
		// different palette.
		writer.writeToSequence(new IIOImage(indexed(2, new int[] {0x102030, 0}, -1, 0, 0), null, null), null);
		ImageWriteParam plain = writer.getDefaultWriteParam();
		// With progressive mode off, the second frame is written without interlacing.
		plain.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
		writer.writeToSequence(new IIOImage(indexed(2, new int[] {0xA0B0C0, 0x405060}, -1, 1, 0), null, null), plain);
		writer.endWriteSequence();
		out.close();
		byte[] gif = bytes.toByteArray();
		// Flag bit 0x80 of the descriptor means the frame carries a local colour table.
		assertEquals("second frame has a local table", 0x80, lastFrameFlags(gif) & 0x80);

		// Indexes 1 and 0 in frame 1 must map to its own palette, 0x405060 then 0xA0B0C0, with
		// full alpha.
		Image frame = new GifDecoder(new ByteArrayInputStream(gif)).decodeImage(1);
		int[] rgb = new int[2];
		frame.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		assertArrayEquals(new int[] {0xFF405060, 0xFFA0B0C0}, rgb);
	}

	@Test
	public void decodesTransparencyAndInterlacedRowsToAMatrix() throws Exception {
		int[] palette = new int[16];
		int[] pixels = new int[20];
		// Row r holds palette index r on the left, coloured 0x101010 * (r + 1), and the
		// transparent index 15 on the right. Ten rows span every interlace pass.
		for (int row = 0; row < 10; row++) {
			palette[row] = 0x101010 * (row + 1);
			pixels[2 * row] = row;
			pixels[2 * row + 1] = 15;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(indexed(2, palette, 15, pixels), "gif", bytes);
		byte[] gif = bytes.toByteArray();
		// The default write interlaces, which flag bit 0x40 shows.
		assertEquals("interlaced", 0x40, lastFrameFlags(gif) & 0x40);

		MatrixImage matrix = new GifDecoder(gif).decodeMatrix();
		for (int row = 0; row < 10; row++) {
			// Opaque pixels come back with alpha 0xFF, so row 3 reads 0xFF404040. Transparent
			// pixels come back as 0xFFFFFFFF, the value MatrixImage.paint skips.
			assertEquals(0xFF000000 | palette[row], matrix.pixels[2 * row]);
			assertEquals(0xFFFFFFFF, matrix.pixels[2 * row + 1]);
		}
	}

	@Test
	public void readsAllOfALargeStreamThatGivesShortReads() throws Exception {
		int[] pixels = new int[300 * 300];
		// A fixed seed keeps the random pixels, and so the file size, the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt(16);
		int[] palette = new int[16];
		for (int i = 0; i < 16; i++) palette[i] = 0x0F0F0F * i;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(indexed(300, palette, -1, pixels), "gif", bytes);
		assertTrue("over 32 KiB", bytes.size() > 32 * 1024);
		FilterInputStream shortReads = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Each call returns at most 1000 bytes, so the decoder has to keep reading until
				// it has all the data.
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		MatrixImage matrix = new GifDecoder(shortReads).decodeMatrix();
		// The last pixel decodes correctly only if the stream was read to its end.
		assertEquals(0xFF000000 | palette[pixels[pixels.length - 1]], matrix.pixels[pixels.length - 1]);
	}

	@Test
	public void refusesDataThatIsNotAGif() {
		// The PNG file signature followed by the first chunk's length.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
		assertNull(new GifDecoder(png).decodeMatrix());
		assertNull(new GifDecoder(png).decodeImage());
	}
}
