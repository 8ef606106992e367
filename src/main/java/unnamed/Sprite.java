/*
 * Serves three roles, chosen by which constructor and methods are used, and the roles reuse the
 * fields data and x. As an animated instance, x/y hold 24.8 fixed-point positions, data holds
 * frame codes, and advance steps the animation and moves toward a target; a separate sheet
 * instance draws each code. As a sheet, loadSpriteData reads a binary resource of frame records
 * into frames, and createPngImage uses data as a scratch buffer with x as its write cursor. As a
 * bitmap font, the String constructor fills data with 6-byte glyph records and charIndex with
 * their offsets. Pools from createArray treat data == null as a free slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Pixel position shifted left by 8 for instances; write cursor while building PNG chunks;
	 * tallest glyph height for fonts.
	 */
	public int x;

	public int y;

	/**
	 * Must be set before draw, since drawing goes through this sheet's frames.
	 */
	public Sprite sheet;

	public int targetX;

	public int targetY;

	/**
	 * Per tick, advance moves speed>>8 whole pixels along the longer axis, so values below 256
	 * give no movement.
	 */
	public int speed;

	/**
	 * For instances, null marks an idle pool slot that allocate may reuse.
	 */
	public byte[] data = null;

	/**
	 * Low 6 bits select a frame index into the sheet; bits 6 and 7 hold the transform passed to
	 * drawFrame.
	 */
	public byte frameCode;

	/**
	 * Frame index to restart at after the last code; -1 ends the animation.
	 */
	public byte loopIndex;

	// In frame records this holds the image flags: 1 = maskImage present, 2 = overlayImage present
	public byte frameIndex;

	public byte frameTicksReset;

	public byte ticksLeft;

	/**
	 * Ids are expected in ascending order in frames, because findFrameIndex binary-searches on
	 * them.
	 */
	public short frameId;

	public short anchorX;

	public short anchorY;

	public short width;

	public short height;

	/**
	 * For frames that reference another frame, this is the position of the frame's rectangle
	 * inside the shared image.
	 */
	public short offsetX;

	public short offsetY;

	public boolean hasFrameRef;

	public Image image;

	/**
	 * One array per box set, four shorts per box; a set stays null when its count is zero.
	 */
	public short[][] boxes;

	/**
	 * Maps the low byte of a char to its record offset in data, or -1 when the font has no glyph
	 * for it.
	 */
	public short[] charIndex;
	/**
	 * Standard CRC-32 table for the reflected polynomial 0xEDB88320, as PNG chunk CRCs require.
	 */
	public static int[] crcTable = new int[256];

	static
	{
		for(int i = 0; i < 256; i++)
		{
			int crc = i;

			int k = 8;

			while(--k >= 0)
			{
				if((crc & 1) != 0)
				{
					crc = 0xEDB88320 ^ (crc >>> 1);
				}
				else
				{
					crc = crc >>> 1;
				}
			}

			crcTable[i] = crc;
		}
	}

	/**
	 * Drawn instead of image for transform 1, and only when flag bit 1 is set.
	 */
	public Image maskImage;

	public Image overlayImage;

	public Sprite() {}

	/**
	 * flipTransform is not used.
	 */
	public Sprite(Sprite sheet, int pxX, int pxY, byte[] data, int frameTime, int loopIndex, int flipTransform)
	{
		reset(sheet, pxX, pxY, data, frameTime, loopIndex);
	}

	public final void reset(Sprite sheet, int pxX, int pxY, byte[] data, int frameTime, int loopIndex)
	{
		// setPosition runs first, so speed is zeroed; callers must set speed after reset.
		setPosition(pxX, pxY);
		setData(data, frameTime, loopIndex);
		this.sheet = sheet;
	}

	public final void setData(byte[] data, int frameTime, int loopIndex)
	{
		this.data = data;

		if(data != null)
		{
			this.loopIndex = (byte) loopIndex;

			ticksLeft = frameTicksReset = (byte) frameTime;

			frameIndex = 0;

			// data must hold at least one code.
			frameCode = data[0];
		}
	}

	public final void setPosition(int pxX, int pxY)
	{
		// Pixels become fixed-point; for example, 10 becomes 2560.
		x = targetX = pxX << 8;

		y = targetY = pxY << 8;

		speed = 0;
	}

	public final boolean advance()
	{
		if(data != null)
		{
			// With frameTime 3, the code changes on every third call.
			if(--ticksLeft == 0)
			{
				if(++frameIndex == data.length)
				{
					// This returns false while frameIndex still equals data.length, and updateAll
					// then frees the slot.
					if(loopIndex == -1)
					{
						return false;
					}

					frameIndex = loopIndex;
				}

				frameCode = data[frameIndex];

				ticksLeft = frameTicksReset;
			}

			if(speed != 0)
			{
				if((targetX != x) || (targetY != y))
				{
					int deltaX = targetX - x;

					int deltaY = targetY - y;

					// The larger axis distance decides whether the target can be reached in one
					// step.
					int range = Math.abs(deltaX) > Math.abs(deltaY) ? Math.abs(deltaX) : Math.abs(deltaY);

					if(speed < range)
					{
						// Example: deltas of 2560 and 1280 (10 and 5 px) with speed 512 give range
						// 2560, so x gains 256*2 = 512 (2 px) and y gains 128*2 = 256 (1 px).
						x += ((deltaX << 8) / range) * (speed >> 8);
						y += ((deltaY << 8) / range) * (speed >> 8);
					}
					else
					{
						// The sprite snaps onto the target once a step would reach or pass it.
						x = targetX;
						y = targetY;
					}
				}
			}

			return true;
		}

		return false;
	}

	public final void draw(Graphics g)
	{
		if(data != null)
		{
			sheet.drawFrame(g, frameCode & 63, x >> 8, y >> 8, (frameCode >>> 6) & 3);
		}
	}

	// ----------- static methods -------------
		public static Sprite[] createArray(int size)
		{
			Sprite[] array = new Sprite[size];

			int i = size - 1;

			while(i >= 0)
				array[i--] = new Sprite();

			return array;
		}

		/**
		 * Slots become null, so the array must be rebuilt with createArray before allocate or
		 * updateAll touch it again.
		 */
		public static void releaseAll(Sprite[] array)
		{
			int i = array.length - 1;

			while(i >= 0)
			{
				array[i].data = null;

				array[i--] = null;
			}
		}

		/**
		 * With idx -1 the first slot whose data is null is used, and -1 is returned when all slots
		 * are busy. Any other idx is overwritten whether busy or not.
		 */
		public static int allocate(Sprite[] array, Sprite sheet, int idx, int pxX, int pxY, byte[] data, int frameTime, int loopIndex)
		{
			if(idx == -1)
			{
				idx = 0;

				while(idx < array.length)
				{
					if(array[idx].data == null)
						break;

					idx++;
				}
				if(idx == array.length)
					idx = -1;
			}
			if(idx != -1)
			{
				array[idx].reset(sheet, pxX, pxY, data, frameTime, loopIndex);
			}

			return idx;
		}

		/**
		 * Every entry must be non-null. A finished animation frees its slot by nulling data.
		 */
		public static void updateAll(Sprite[] array)
		{
			for(int i = array.length - 1; i >= 0; i--)
			{
				Sprite spr;

				if((spr = array[i]).data != null)
				{
					if(!spr.advance())
					{
						spr.data = null;
					}
				}
			}
		}

		/**
		 * Slots are drawn in index order, so higher slots appear over lower ones.
		 */
		public static void drawAll(Graphics g, Sprite[] array)
		{
			for(int i = 0; i < array.length; i++)
			{
				Sprite spr;

				if((spr = array[i]).data != null)
				{
					spr.sheet.drawFrame(g, spr.frameCode & 63, spr.x >> 8, spr.y >> 8, (spr.frameCode >>> 6) & 3);
				}
			}
		}
	// ------------------------------------------------

		// Single-argument constructor; does nothing
		public Sprite(int value) {}

		/**
		 * CRC-32 over data[offset, offset+length), with the register starting at all ones and
		 * complemented at the end.
		 */
		public int computeCrc(int offset, int length)
		{

			int crc = -1;

			int i = length;

			for(int pos = offset; --i >= 0; pos++){
				crc = (crc >>> 8) ^ crcTable[(crc ^ data[pos]) & 255];
			}
			return ~crc;
		}

		/**
		 * Big-endian, as PNG requires.
		 */
		public void writeInt(int offs, int value)
		{
			data[offs] = (byte) (value >>> 24);
			data[offs + 1] = (byte) (value >>> 16);
			data[offs + 2] = (byte) (value >>> 8);
			data[offs + 3] = (byte) value;
		}

		// Writes length, 4-byte type and CRC around chunk data already placed at x + 8
		public void writeChunk(String type, int length)
		{
			writeInt(x, length);
			System.arraycopy(type.getBytes(), 0, data, x + 4, 4);

			// The CRC covers the type and the payload but not the length, hence the start at x +
			// 4.
			writeInt(x + length + 8, computeCrc(x + 4, 4 + length));
			// The cursor skips the 4-byte length, 4-byte type, payload and 4-byte CRC; for IHDR, x
			// goes from 8 to 33.
			x = x + length + 12;

		}

		/**
		 * Builds an 8-bit indexed PNG in data: IHDR, PLTE, an optional tRNS chunk, an IDAT whose
		 * payload is copied straight from the stream, and IEND. A caller-provided buffer is kept
		 * afterwards; a buffer allocated here is dropped after use.
		 */
		public Image createPngImage(int width, int height, byte[] palette, int transparentCount, DataInputStream stream, int dataLength)
		{
			boolean ownsBuffer = false;

			if (data == null)
			{
				data = new byte[10240];
				x = 0;
				ownsBuffer = true;
			}

			// PNG signature
			writeInt(0, -1991225785);
			writeInt(4, 218765834);
			// Chunks start after the 8-byte signature.
			x = 8;

			writeInt(x + 8, width);
			writeInt(x + 12, height);
			// Bit depth 8 and colour type 3 (indexed); compression, filter and interlace are 0.
			data[x + 16] = 8;
			data[x + 17] = 3;
			data[x + 18] = 0;
			data[x + 19] = 0;
			data[x + 20] = 0;
			writeChunk("IHDR", 13);

			System.arraycopy(palette, 0, data, x + 8, palette.length);
			writeChunk("PLTE", palette.length);

			if (transparentCount != -1)
			{
				int i;
				for (i = 0; i < transparentCount; i++)
				{
					// Entries below transparentCount are fully opaque, and entry transparentCount
					// itself gets alpha 0. For example, 0 makes only index 0 transparent. A count
					// of -1 writes no tRNS chunk.
					data[x + 8 + i] = -1;
				}
				data[x + 8 + i] = 0;
				writeChunk("tRNS", transparentCount + 1);
			}

			// The 24 extra bytes cover the IDAT header and CRC (12) plus the whole IEND chunk
			// (12). Only the x bytes written so far are copied.
			if (x + dataLength + 24 > data.length)
			{
				byte[] oldData = data;
				data = new byte[x + dataLength + 24];
				System.arraycopy(oldData, 0, data, 0, x);

				System.gc();
			}

			try
			{
				StreamReader.readFully(stream, data, x + 8, dataLength);
			}
			catch (IOException e)
			{
			}
			writeChunk("IDAT", dataLength);
			writeChunk("IEND", 0);
			// The image spans exactly the bytes written, which is x after IEND.
			Image result = Image.createImage(data, 0, x);

			if (ownsBuffer)
			{
				data = null;
				System.gc();
			}

			return result;

		}

		// Sprite sheet loading
		public Sprite(int first, int second) {}

		public Sprite loadSprite(String path) throws IOException
		{
			return loadSpriteWithPalette(path, null, -1, -1);
		}

		/**
		 * The palette file holds a short transparent count, a colour-count byte (0 means 256),
		 * then RGB triples. If the resource is missing, palBuf stays null and each frame uses the
		 * palettes stored in the sprite file.
		 */
		public Sprite loadSpriteWithPalette(String path, String palettePath, int firstFrameId, int lastFrameId) throws IOException
		{
			byte[] palBuf = null;
			short palTransparent = -1;
			if (palettePath != null)
			{
				// A leading '/' makes getResourceAsStream resolve the path from the resource root.
				if (palettePath.charAt(0) != '/')
					palettePath = '/' + palettePath;
				InputStream input;
				if ((input = getClass().getResourceAsStream(palettePath)) != null)
				{
					DataInputStream stream = new DataInputStream(input);
					palTransparent = stream.readShort();
					int colorCount;
					if ((colorCount = stream.read()) == 0)
						colorCount = 256;
					palBuf = new byte[colorCount * 3];
					StreamReader.readFully(stream, palBuf, 0, palBuf.length);
					stream.close();
				}
			}
			loadSpriteData(path, palBuf, palTransparent, firstFrameId, lastFrameId);
			return this;
		}

		/**
		 * Reads a header (size byte, palette count, short frame count, box-set count, then extra
		 * bytes up to the size), the palettes, and one record per frame. With firstFrameId -1
		 * every frame is kept; otherwise only ids within [first, last] are decoded and the rest
		 * are skipped byte for byte.
		 */
		public Sprite loadSpriteData(String path, byte[] palette, int transparentCount, int firstFrameId, int lastFrameId) throws IOException
		{
			Sprite[] trimmed;

			DataInputStream stream;

			InputStream input = null;
			x = 0;
			// Because data is non-null here, each createPngImage call reuses and grows this one
			// buffer.
			data = new byte[10240];

			if ((input = getClass().getResourceAsStream(path)) != null)
			{
				stream = new DataInputStream(input);
				byte headerSize = stream.readByte();
				byte paletteCount = stream.readByte();
				short frameCount = stream.readShort();
				byte boxSetCount = stream.readByte();
				int headerRead = 4;
				if (headerSize > 4)
				{
					stream.readByte();
					headerRead++;
				}
				if (headerSize > headerRead)
				{
					stream.skipBytes(headerSize - headerRead);
				}

				frames = new Sprite[frameCount];
				short[] refIds = new short[frameCount];
				byte[][] palettes = null;
				short[] transparentCounts = null;
				if (palette == null)
				{
					palettes = new byte[paletteCount][];
					transparentCounts = new short[paletteCount];
					for (int i = 0; i < paletteCount; i++)
					{
						// A stored count byte of n means n+1 colours, so 255 gives 256.
						palettes[i] = new byte[((stream.readByte() & 255) + 1) * 3];
						StreamReader.readFully(stream, palettes[i], 0,
								palettes[i].length);
						transparentCounts[i] = stream.readShort();
					}
				}
				else
				{
					for (int i = 0; i < paletteCount; i++)
					{
						// Each file palette is skipped along with its 2-byte transparent count
						// when an external palette overrides them all.
						stream.skipBytes(((stream.readByte() & 255) + 1) * 3 + 2);
					}
					palettes = new byte[1][];
					transparentCounts = new short[1];
					palettes[0] = palette;
					transparentCounts[0] = (short)transparentCount;
				}
				int kept = 0;
				for (int i = 0; i < frameCount; i++)
				{
					Sprite frame = new Sprite(0, 0);

					frame.frameId = stream.readShort();
					frame.anchorX = stream.readShort();
					frame.anchorY = stream.readShort();
					// Indexed by kept, so a skipped frame's entry is overwritten by the next
					// record and the entries stay aligned with the kept frames.
					refIds[kept] = stream.readShort();
					byte paletteIndex = stream.readByte();
					if (palette != null)
						paletteIndex = 0;
					int box;
					// Only frames inside the requested id range are decoded
					boolean keep = (firstFrameId == -1)
						|| ((frame.frameId >= firstFrameId) && (frame.frameId <=
						lastFrameId));

					if (!(frame.hasFrameRef = refIds[kept] != -1))
					{
						frame.offsetY = 0;
						frame.offsetX = 0;
						frame.width = stream.readShort();
						frame.height = stream.readShort();
						// A zero-sized frame has no length field and no image.
						if ((frame.width == 0) || (frame.height == 0))
							frame.image = null;
						else
						{
							int length = stream.readInt();
							if (keep)
								frame.image = createPngImage(
									frame.width, frame.height,
									palettes[paletteIndex], transparentCounts[paletteIndex],
									stream, length);
							else
								stream.skipBytes(length);
						}
					}
					else
					{
						frame.offsetX = stream.readShort();
						frame.offsetY = stream.readShort();
						frame.width = stream.readShort();
						frame.height = stream.readShort();
					}

					if (keep)
					{
						for (box = 0; box < boxSetCount; box++)
						{
							byte boxCount;
							if ((boxCount = stream.readByte()) > 0)
							{
								if (frame.boxes == null)
									frame.boxes = new short[boxSetCount][];
								// Four shorts make 8 bytes per box, which is why skipped sets
								// shift the count left by 3.
								short[] boxData = new short[boxCount << 2];
								int remaining = boxCount;
								int pos = 0;
								while (remaining > 0)
								{
									boxData[pos] = stream.readShort();
									boxData[(pos + 1)] = stream.readShort();
									boxData[(pos + 2)] = stream.readShort();
									boxData[(pos + 3)] = stream.readShort();
									remaining--;
									pos += 4;
								}
								frame.boxes[box] = boxData;
							}
						}
					}
					else
					{
						for (box = 0; box < boxSetCount; box++)
						{
							stream.skipBytes(stream.readByte() << 3);
						}
					}
					frame.frameIndex = stream.readByte();
					if ((frame.frameIndex & 1) != 0)
					{
						int length = stream.readInt();
						if (keep)
							frame.maskImage = createPngImage(frame.width,
								frame.height, palettes[paletteIndex],
								transparentCounts[paletteIndex], stream, length);
						else
							stream.skipBytes(length);
					}
					if ((frame.frameIndex & 2) != 0)
					{
						int length = stream.readInt();
						if (keep)
							frame.overlayImage = createPngImage(
								frame.width, frame.height,
								palettes[paletteIndex], transparentCounts[paletteIndex],
								stream, length);
						else
							stream.skipBytes(length);
					}
					// Each record ends with a block whose length is given by one byte, and that
					// block is skipped.
					stream.skipBytes(stream.readByte());
					if (keep)
					{
						frames[(kept++)] = frame;
					}
				}
				if (firstFrameId != -1)
				{
					trimmed = new Sprite[kept];
					System.arraycopy(frames, 0, trimmed, 0, kept);
					frames = trimmed;
				}
				// Frames that reference another frame share its images and flags
				for (int i = frames.length - 1; i >= 0; i--)
				{
					if ((frames[i] != null) && (refIds[i] != -1))
					{
						// The referenced id must be among the kept frames, and frames must be
						// sorted for the search.
						Sprite source = frames[findFrameIndex(refIds[i])];
						frames[i].image = source.image;
						frames[i].frameIndex = source.frameIndex;
						frames[i].maskImage = source.maskImage;
						frames[i].overlayImage = source.overlayImage;
					}
				}
				for (int i = 0; i < palettes.length; i++)
				{
					palettes[i] = null;
				}

				stream.close();
			}
			// The scratch buffer is released even when the resource was not found.
			data = null;

			System.gc();
			return this;
		}

		public void clearFrames()
		{
			if (frames != null)
			{
				for (int i = frames.length - 1; i >= 0; i--)
				{
					frames[i].image = null;
					frames[i].maskImage = null;
					frames[i].overlayImage = null;
					if (frames[i].boxes != null)
					{
						for (int j = frames[i].boxes.length - 1; j >= 0; j--)
						{
							frames[i].boxes[j] = null;
						}
						frames[i].boxes = null;
					}
				}
				frames = null;
			}
		}

		/**
		 * Binary search on frameId. The shift binds after the addition, so mid is the average. For
		 * ids [2,5,9], looking for 9 gives mid 1, then low 2, then a hit at 2.
		 */
		public int findFrameIndex(int id)
		{
			int low = 0;
			for (int high = frames.length - 1; low <= high;)
			{
				int mid = low + high >> 1;
				if (frames[mid].frameId == id) { return mid; }
				if (id > frames[mid].frameId)
					low = mid + 1;
				else
				{
					high = mid - 1;
				}
			}
			return -1;
		}

		// transform: 0 = normal, 1 = flip h, 2 = flip v, 3 = flip h/v
		public void drawFrame(Graphics g, int index, int px, int py,
				int transform)
		{
			if ((index < 0) || (index >= frames.length)) { return; }
			Sprite frame = frames[index];
			Image img = frame.image;
			// Transform 1 or 2 falls back to the plain image and no mirroring when the matching
			// flag bit is missing. Transform 3 always uses image and mirrors both anchors.
			switch (transform)
			{
			case 0:
				break;
			case 1:
				if ((frame.frameIndex & 1) == 0)
				{
					transform = 0;
				}
				else
				{
					img = frame.maskImage;
				}
				break;
			case 2:
				if ((frame.frameIndex & 2) == 0)
				{
					transform = 0;
				}
				else
					img = frame.overlayImage;
				break;
			}
			// The anchor is mirrored for flipped draws; with width 16 and anchorX 4, drawX becomes
			// px - 11.
			int drawX = (transform & 0x1) == 0 ? px - frame.anchorX
				: px - (frame.width - frame.anchorX - 1);
			int drawY = (transform & 0x2) == 0 ? py - frame.anchorY
				: py - (frame.height - frame.anchorY - 1);
			// A referencing frame shows only its rectangle of the shared image: the clip is
			// narrowed to the frame, the image is shifted back by the offset (measured from the
			// far edge for a flipped image), and the old clip is restored.
			if (frame.hasFrameRef)
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.clipRect(drawX, drawY, frame.width, frame.height);
				int imageX = (transform & 0x1) != 0
					&& (frame.frameIndex & 0x1) != 0 ? drawX
						- (img.getWidth() - (frame.offsetX + frame.width)) : drawX
							- frame.offsetX;
				int imageY = (transform & 0x2) != 0
					&& (frame.frameIndex & 0x2) != 0 ? drawY
						- (img.getHeight() - (frame.offsetY + frame.height))
						: drawY - frame.offsetY;

				g.drawImage(img, imageX, imageY, 0);

				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				// Anchor 0 places the image's top-left corner at the point.
				g.drawImage(img, drawX, drawY, 0);
			}
		}
		// Bitmap font
		public Sprite(String path)
		{
			this(path, null);
		}

		/**
		 * Reads a type byte (0 means an embedded image preceded by an int length), a glyph-count
		 * byte holding count-1, and then per glyph a char code followed by six bytes. Those bytes
		 * are source x (unsigned), source y, width, height, vertical offset and advance.
		 */
		public Sprite(String path, String unused)
		{
			try
			{
				InputStream input = getClass().getResourceAsStream(path);
				DataInputStream stream = new DataInputStream(input);
				switch (stream.readByte())
				{
				case 0:
					int length = stream.readInt() ;
					byte[] bytes = new byte[length];
					StreamReader.readFully(stream, bytes, 0, bytes.length);
					image = Image.createImage(bytes, 0, bytes.length);
					break;
				default:
					break;
				}
				int count = (stream.readByte() & 255) + 1;
				data = new byte[count * 6];
				charIndex = new short[256];
				for (int i = 0; i < 256; i++)
				{
					charIndex[i] = -1;
				}
				// x holds the tallest glyph height
				x = 0;
				for (int i = 0; i < count; i++)
				{
					int offset = i * 6;
					int code = stream.readByte() & 255;
					data[offset + 0] = stream.readByte();
					data[offset + 1] = stream.readByte();
					data[offset + 2] = stream.readByte();
					data[offset + 3] = stream.readByte();
					if (data[offset + 3] > x)
					{
						x = data[offset + 3];
					}
					data[offset + 4] = stream.readByte();
					data[offset + 5] = stream.readByte();
					charIndex[code] = (short)offset;
				}
				input.close();
			}
			catch (Exception e) {}
		}

		public int charAdvance(char ch)
		{
			// Accent chars take no width because drawString draws them over the following glyph.
			if ((ch == '\u00b4') || (ch == '\u00a8') || (ch == '`') || (ch == '~') || (ch == '^'))
				return 0;
			short glyph = charIndex[(ch & 0xFF)];
			if (glyph == -1)
			{
				return 0;
			}
			return data[(glyph + 5)];
		}

		public int charHeight(char ch)
		{
			int glyph;
			if ((glyph = charIndex[(ch & 255)]) == -1) { return 0; }
			return data[(glyph + 3)];
		}

		public int stringWidth(String text)
		{
			int remaining;
			int code;
			int glyph;
			int width = 0;
			int pos = 0;
			for (remaining = text.length(); remaining != 0; remaining--)
			{
				// These codes are the same five accent chars that charAdvance treats as zero
				// width.
				if ((code = text.charAt(pos) & 255) != 180 && code != 168 && code != 96 && code != 126 && code != 94)
				{
					glyph = charIndex[code];
					if (glyph != -1)
						width += data[(glyph + 5)];
				}
				pos++;
			}
			return width;
		}

		public void drawChar(Graphics g, char ch, int px, int py, int anchor)
		{
			short glyph;
			// A low-nibble value of 1 centres the text and 2 right-aligns it; for example, advance
			// 8 with value 2 moves px left by 8.
			if ((anchor & 0xF) != 0)
				px -= (charAdvance(ch) >> 1) * (anchor & 0xF);
			// With bit 0x40 set, the text is lifted by the height of 'H'. Otherwise it moves up by
			// half the tallest glyph height times the high nibble.
			if ((anchor & 0xF0) != 0)
				if ((anchor & 0x40) == 0)
					py -= (x >> 1) * (anchor >> 4 & 0xF);
				else {
					py -= charHeight('H') - 1;
				}
			if ((glyph = charIndex[ch & 255]) != -1)
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int imageY;
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Clipping to the glyph cell and then drawing the whole font image at an offset
				// leaves only that glyph visible.
				g.clipRect(px, py + data[(glyph + 4)], data[(glyph + 2)], data[(glyph + 3)]);

				int imageX = px - (data[(glyph + 0)] & 255);
				imageY = py + data[(glyph + 4)] - data[(glyph + 1)];
				g.drawImage(image, imageX, imageY, 0);

				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}

		public void drawString(Graphics g, String text, int px, int py,
				int anchor)
		{
			short glyph;
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			int pos;
			// Accent marks are held back and drawn over the next glyph
			short accent = -1;
			char ch;
			int remaining = text.length();
			if ((anchor & 0xF) != 0)
				px -= (stringWidth(text) >> 1) * (anchor & 0xF);
			if ((anchor & 0xF0) != 0)
				if ((anchor & 0x40) == 0)
					py -= (x >> 1) * (anchor >> 4 & 0xF);
				else {
					py -= charHeight('H') - 1;
				}

			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			for (pos = 0; remaining != 0; remaining--)
			{
				if (((ch = (char) (text.charAt(pos) & 255)) == '\u00b4') || (ch == '\u00a8') || (ch == '`')
					|| (ch == '~') || (ch == '^'))
					accent = charIndex[ch];
				else if ((glyph = charIndex[ch]) != -1)
				{
					// clipRect can only narrow the clip, so the saved clip is restored before each
					// glyph.
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(px, py + data[(glyph + 4)], data[(glyph + 2)], data[(glyph + 3)]);
					g.drawImage(image, px
						- (data[(glyph + 0)] & 255),
						py + data[(glyph + 4)] - data[(glyph + 1)], 0);
					if (accent != -1)
					{
						// The accent is right-aligned to the glyph's advance and uses its own
						// stored advance, not charAdvance's zero. An accent with no following
						// glyph is never drawn.
						int accentX = px + data[(glyph + 5)] - data[(accent + 5)];
						int accentY = py + data[(accent + 4)];
						g.setClip(clipX, clipY, clipWidth, clipHeight);
						g.clipRect(accentX, accentY, data[(accent + 2)], data[(accent + 3)]);
						g.drawImage(image, accentX
							- (data[(accent + 0)] & 255),
							accentY - data[(accent + 1)], 0);
						accent = -1;
					}
					px += data[(glyph + 5)];
				}
				pos++;
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		/**
		 * Sorted by frameId; trimmed to the kept frames when an id range was requested.
		 */
		public Sprite[] frames;
}
