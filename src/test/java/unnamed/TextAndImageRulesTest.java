/*
 * Tests, with JUnit, how the app wraps text into lines, measures and draws font characters, reads
 * a stream in full, and turns deflated paletted rows into images. The game is booted once before
 * all tests so that App.fontSmall is ready, and each test then builds its own input and compares
 * arrays or pixels read back from images.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.App;

public class TextAndImageRulesTest {

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Test
	public void readLinesWrapsAtTheLastSpaceThatFitsAndBreaksAtNewLines() {
		final Sprite font = App.fontSmall;
		final int width = font.stringWidth("one two three ");
		// The width fits "one two three " but not the next word, so the break falls at the last
		// space, which is dropped, and the newline starts "five" on its own line.
		final String[] lines = App.readLines("one two three four\nfive".getBytes(), font, width);
		assertArrayEquals(new String[] { "one two three", "four", "five" }, lines);
		// With no font and width 0 no wrapping is expected, and the empty line between two
		// newlines is kept as "".
		assertArrayEquals(new String[] { "a b", "", "c" }, App.readLines("a b\n\nc".getBytes(), null, 0));
	}

	@Test
	public void accentsTakeNoWidth() {
		final Sprite font = App.fontSmall;
		// Accent marks advance zero, so "a`e^" measures the same as "ae".
		assertEquals(0, font.charAdvance('`'));
		assertEquals(font.stringWidth("ae"), font.stringWidth("a`e^"));
		assertEquals(font.charAdvance('a') + font.charAdvance('e'), font.stringWidth("ae"));
	}

	@Test
	public void charactersAboveTheFontsRangeDrawAsTheirLowByteAsTheyAreMeasured() {
		final Sprite font = App.fontSmall;
		final Image plain = Image.createImage(20, 20);
		final Image wide = Image.createImage(20, 20);
		font.drawString(plain.getGraphics(), "A", 0, 0, 0);
		font.drawString(wide.getGraphics(), "\u0141", 0, 0, 0);
		// U+0141 has low byte 0x41, the code of 'A', so both its string and char drawings must
		// match the plain "A" pixels.
		font.drawChar(wide.getGraphics(), '\u0141', 0, 0, 0);
		assertArrayEquals(pixels(plain), pixels(wide));
		assertEquals(font.stringWidth("A"), font.stringWidth("\u0141"));
	}

	@Test
	public void readFullyGathersPiecesAndThrowsAtTheEnd() throws IOException {
		// a stream that hands out one byte a read
		final DataInputStream slow = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }) {
			public int read(final byte[] buffer, final int offset, final int length) {
				// Hands back at most one byte per call, so readFully must loop to gather a piece.
				return super.read(buffer, offset, Math.min(1, length));
			}
		});
		final byte[] buffer = new byte[5];
		// Fills buffer[1..3] with 1, 2, 3 and leaves both ends at 0.
		StreamReader.readFully(slow, buffer, 1, 3);
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, buffer);
		try {
			// Only one byte is left, so asking for two must end in EOFException.
			StreamReader.readFully(slow, buffer, 0, 2);
			fail();
		} catch (final EOFException ex) {
		}
	}

	// PNG image data: rows of a filter byte and the palette indices
	static byte[] deflated(final byte[] rows) {
		final Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		final byte[] buffer = new byte[256];
		// deflate returns how many bytes it wrote, and the copy keeps only those.
		return Arrays.copyOf(buffer, deflater.deflate(buffer));
	}

	@Test
	public void createPngImageMakesTheIndexAfterTheOpaqueOnesTransparent() {
		// Two RGB entries: red, then green.
		final byte[] palette = { (byte) 255, 0, 0, 0, (byte) 255, 0 };
		// One row: filter byte 0, then palette indices 0 and 1.
		final byte[] data = deflated(new byte[] { 0, 0, 1 });
		assertEquals(0xffff0000, pixels(new Sprite().createPngImage(2, 1, palette, 1, new DataInputStream(new ByteArrayInputStream(data)), data.length))[0]);
		// Passing 1 gives index 1 an alpha of 0, while -1 below keeps both pixels opaque.
		assertEquals(0, pixels(new Sprite().createPngImage(2, 1, palette, 1, new DataInputStream(new ByteArrayInputStream(data)), data.length))[1] >>> 24);
		assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00 },
				pixels(new Sprite().createPngImage(2, 1, palette, -1, new DataInputStream(new ByteArrayInputStream(data)), data.length)));
	}

	static int[] pixels(final Image image) {
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		// A scan length equal to the width packs rows with no gaps, one ARGB int per pixel.
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

}
