/*
 * Serves three roles that share the same fields. load reads a frame set from a resource and builds
 * an indexed-colour PNG for each frame in a reusable byte buffer. The String constructor reads a
 * font into a glyph table that the measuring and drawing methods use. start, step and setTarget
 * animate a sprite, and the static methods manage a pool of sprites in which a null data marks a
 * free slot. posX is the PNG write cursor during load, the tallest glyph height in font mode, and
 * an 8.8 fixed-point x position in sprite mode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.b.e;
import javax.microedition.b.f;

public final class BitmapFont {
    /**
     * Sixteen values, of which drawFrame passes only the first entry to g.a.
     */
    private static int[] transforms = {
	    0,2,1,3,6,4,7,5, 3,1,2,0,5,7,4,6
    };

    /**
     * Set by load to one instance per loaded frame, each holding only geometry, image and boxes.
     */
    public BitmapFont[] frames;
    /**
     * In font mode, maps a byte character code to the offset of its 6-byte record in data, or to
     * -1 when the font has no such glyph.
     */
    public short[] glyphIndex;
    /**
     * Holds the PNG buffer during load, the glyph records in font mode, or the frame sequence in
     * sprite mode.
     */
    public byte[] data;
    public int posX, posY, targetX, targetY;
    public byte reserved, currentFrame;
    public f image;

    private short frameId;
    private short srcX, srcY, width, height;
    private short anchorX, anchorY;
    /**
     * For each box group, that group's rectangles stored as four shorts each; a group with no
     * rectangles stays null.
     */
    private short[][] boxes;

    /**
     * frameTimer counts down from frameDelay, and a loopFrame of -1 ends the animation instead of
     * looping it.
     */
    private byte loopFrame, frameDelay, frameTimer, frameIndex;
    private int speed;

    public BitmapFont() {
    }

    private final void writeInt(int pos, int value) {
	StreamUtil.writeInt(value, data, pos);
    }

    // Wraps the chunk data already placed at posX + 8 with its length, type and CRC.
    private void writeChunk(String name, int length) {
	writeInt(posX, length);
	System.arraycopy(name.getBytes(), 0, data, posX + 4, 4);
	// The chunk layout is length, type, data, then CRC, so an IHDR of length 13 gets its CRC at
	// posX + 21 and advances posX by 25.
	int posCrc = posX + length + 8;
	int crc = -1;
	int p = posX + 4;
	// The CRC covers the type and the data, hence length + 4 bytes starting at the type field,
	// using CRC-32 with initial -1 and a final inversion.
	int len = length + 4;
	while(--len >= 0) {
	    final int index = (crc ^ data[p++]) & 0xff;
	    crc = crc32table[index] ^ (crc >>> 8);
	}
	writeInt(posCrc, ~crc);
	posX += length + 12;
    } 

    // Builds an indexed-colour PNG in memory from a palette and the compressed pixel data.
    private f createImage(int w, int h, byte[] plte, int pLen, DataInputStream dis, int dSize) {
	// A temporary buffer is used only when no buffer is present; load allocates one before calling
	// here.
	final boolean dispose = (data == null);
	if (dispose) {
	    data = new byte[1024*10];
	    posX = 0;
	}

	// Every image is written from offset 0, so the same buffer is reused for each frame.
	writeInt(0, 0x89504E47);
	writeInt(4, 0x0D0A1A0A);

	posX = 8;
	// IHDR body: width, height, bit depth 8, colour type 3 (palette), then compression, filter and
	// interlace all set to 0.
	writeInt(posX+8, w);
	writeInt(posX+12, h);
	data[posX+16] = (byte)8;
	data[posX+17] = (byte)3;
	data[posX+18] = (byte)0;
	data[posX+19] = (byte)0;
	data[posX+20] = (byte)0;

	writeChunk("IHDR", 13);

	System.arraycopy(plte, 0, data, posX + 8, plte.length);
	writeChunk("PLTE", plte.length);

	// pLen -1 writes no tRNS chunk; otherwise entries 0 to pLen-1 are opaque and entry pLen is
	// transparent, so pLen 2 writes ff ff 00.
	if (pLen != -1) {
	    int i;
	    for (i = 0; i < pLen; i++) {
		data[posX + 8 + i] = (byte)0xff;
	    }
	    data[posX + 8 + i] = (byte)0x00;
	    writeChunk("tRNS", pLen + 1);
	}

	// 24 is the IDAT length, type and CRC plus the 12-byte IEND, and only the posX bytes already
	// written are copied.
	if (posX + dSize + 24 > data.length) {
	    byte[] oldata = data;
	    data = new byte[posX + dSize + 24];
	    System.arraycopy(oldata, 0, data, 0, posX);
	    System.gc();
	}
	try {StreamUtil.readFully(dis, data, posX + 8, dSize); }
	catch(IOException e) { }
	writeChunk("IDAT", dSize);

	writeChunk("IEND", 0);

	// posX now equals the total PNG length.
	f img = f.a(data, 0, posX);
	if (dispose) {
	    data = null;
	    System.gc();
	}

	return img;
    }

    public final BitmapFont load(String resource) throws IOException {
	int frameOptions = -1;
	int frameOptionsEnd = -1;
	byte[] palette = null;
	int paletteTransparency = -1;

	posX = 0;
	data = new byte[1024 * 10];

	InputStream in = getClass().getResourceAsStream(resource);
	if (in != null) {
	    DataInputStream dis = new DataInputStream(in);
	    // Versions above 4 carry one extra header byte, and versions above 5 add ver - 5 more
	    // bytes, which are skipped.
	    final int ver      = dis.readByte();
	    final int stateCnt = dis.readByte();
	    final int boxCnt   = dis.readShort();
	    final int sepBoxes = dis.readByte();
	    int bufs = 4;
	    if (ver > bufs) {
		dis.readByte();
		bufs++;
	    }
	    if (ver > bufs) dis.skipBytes(ver - bufs);

	    frames = new BitmapFont[boxCnt];


	    byte[][] plte = null;
	    short[] plteLen = null;

	    if (palette == null) {
		plte = new byte[stateCnt][];
		plteLen = new short[stateCnt];
		for (int i = 0; i < stateCnt; i++) {
		    // Each palette record is a count byte (entries minus one), three bytes per entry, then
		    // a short passed to createImage as pLen.
		    final int len = (dis.readByte() & 0xFF) + 1;
		    plte[i] = new byte[len * 3];
		    StreamUtil.readFully(dis, plte[i], 0, plte[i].length);
		    plteLen[i] = dis.readShort();
		}
	    } else {
		for (int i = 0; i < stateCnt; i++) {
		    int cnt = (dis.readByte() & 0xff) + 1;
		    dis.skipBytes((cnt * 3) + 2);
		}
		plte = new byte[1][];
		plteLen = new short[1];
		plte[0] = palette;
		plteLen[0] = (short)paletteTransparency;
	    }

	    // For each frame, the id of the frame whose image it reuses, or -1 when the frame carries
	    // its own pixel data.
	    final short[] previous = new short[boxCnt];
	    int n = 0;
	    for (int j = 0; j < boxCnt; j++) {
		BitmapFont frame = new BitmapFont((byte)0);
		frame.frameId   = dis.readShort();
		frame.anchorX   = dis.readShort();
		frame.anchorY   = dis.readShort();
		previous[n]     = dis.readShort();
		int state = dis.readByte();
		if (palette != null) state = 0;
		final boolean loadImage = (frameOptions == -1 ||
			frame.frameId >= frameOptions && 
			frame.frameId <= frameOptionsEnd);
		final boolean isImage = (previous[n] == -1);
		// Frames with their own image start at 0,0 of it, and a zero width or height means no size
		// or data follows.
		if (isImage) {
		    frame.srcX  = frame.srcY = 0;
		    frame.width  = dis.readShort();
		    frame.height = dis.readShort();
		    if (frame.width == 0 || frame.height == 0) {
			frame.image = null;
		    } else {
			final int size = dis.readInt();
			if (loadImage) {
			    frame.image       = createImage(
				frame.width, frame.height,
				plte[state], plteLen[state], dis, size);
			} else {
			    dis.skipBytes(size);
			}
		    }
		} else {
		    // Frames that reuse another image store a source rectangle within it.
		    frame.srcX   = dis.readShort();
		    frame.srcY   = dis.readShort();
		    frame.width  = dis.readShort();
		    frame.height = dis.readShort();
		}

		if (loadImage) { 
		    // Each group is a count byte followed by four shorts per rectangle, 8 bytes each,
		    // which is why a skipped group advances count << 3 bytes.
		    for (int i = 0; i < sepBoxes; i++) {
			int bc = dis.readByte();
			if (bc > 0) {
			    if (frame.boxes == null) {
				frame.boxes = new short[sepBoxes][];
			    }

			    short[] box = new short[bc << 2];
			    for (int bb = bc, k = 0; 
				    bb > 0; bb--, k += 4) {
				box[k  ] = dis.readShort();
				box[k+1] = dis.readShort();
				box[k+2] = dis.readShort();
				box[k+3] = dis.readShort();
			    }

			    frame.boxes[i] = box;
			}
		    }
		} else {
		    for (int i = 0; i < sepBoxes; i++) {
			dis.skipBytes(dis.readByte() << 3);
		    }
		}

		// One unread byte and a length-prefixed block close every frame record.
		dis.readByte();
		dis.skipBytes(dis.readByte());

		if (loadImage) frames[n++] = frame;
	    }

	    // When only a range of frames was loaded, clip the array to them.
	    if (frameOptions != -1) {
		BitmapFont[] buf = new BitmapFont[n];
		System.arraycopy(frames, 0, buf, 0, n);
		frames = buf;
	    }

	    // Any frames with no unique image have their image property
	    // updated to reference the one they share data with.
	    for (int i = frames.length - 1; i >= 0; i--) {
		if (frames[i] == null || previous[i] == -1) continue;
		final int dc = findFrame(previous[i]);
		BitmapFont dFrame = frames[dc];
		frames[i].image = dFrame.image;
	    }

	    // Clean up the little memory we can.
	    for (int i = 0; i < plte.length; i++) {
		plte[i] = null;
	    }
	    dis.close();
	}
	data = null;
	System.gc();
	return this;
    }

    public final void dispose() {
	if (frames != null) {
	    for (int i = frames.length - 1; i >= 0; i--) {
		frames[i].image = null;

		if (frames[i].boxes != null) {
		    for (int j = frames[i].boxes.length - 1; j >= 0; j--) {
			frames[i].boxes[j] = null;
		    }

		    frames[i].boxes = null;
		}
	    }
	    frames = null;
	}
    }

    /**
     * Binary search by frameId, so frames must be in ascending id order; returns -1 when no id
     * matches.
     */
    private int findFrame(int id) {
	for (int l = 0, h = frames.length - 1, m; l <= h; ) {
	    if (frames[m = (l + h) >> 1].frameId == id) return m;
	    if (id > frames[m].frameId) l = m + 1;
	    else h = m - 1;
	}
	return -1;
    }

    /**
     * Out-of-range indices draw nothing. The anchor is subtracted so that (x, y) places the
     * frame's anchor point, and align is not read.
     */
    public final void drawFrame(e g, int index, int x, int y, int align) {
	if (index < 0 || index >= frames.length) return;
	BitmapFont frame = frames[index];

	x -= frame.anchorX;
	y -= frame.anchorY;

	g.a(frame.image,
		frame.srcX,  frame.srcY,
		frame.width, frame.height,
		transforms[0], 
		x, y, 0);
    }


    private static int[] crc32table;
    static {
	// Standard reflected CRC-32 table, as used for the CRC of each PNG chunk.
	crc32table = new int[256];
	for (int i = 0; i < 256; i++) {
	    int acc = i;
	    for (int j = 8; --j >= 0;) {
		if ((acc & 1) != 0) {
		    acc = acc >>> 1;
		    acc = acc ^ 0xedb88320;
		} else {
		    acc = acc >>> 1;
		}
	    }
	    crc32table[i] = acc;
	}
    }

private BitmapFont(byte marker) {
}

/**
 * The resource is one skipped byte, an int length and that many bytes for f.a, then a count byte
 * (glyphs minus one) and seven bytes per glyph.
 */
public BitmapFont(String resource) {
    try {
	final DataInputStream dis =
	    new DataInputStream(getClass().getResourceAsStream(resource));
	
	dis.readByte();
	final int size = dis.readInt();
	byte[] buf = new byte[size];
	StreamUtil.readFully(dis, buf, 0, size);
	image = f.a(buf, 0, size);

	final int boxCnt = (dis.readByte() & 0xFF) + 1;
	data = new byte[boxCnt * 6];

	glyphIndex = new short[256];
	for (int i = 0; i < 256; i++) {
	    glyphIndex[i] = -1;
	}

	posX = 0;
	for (int j = 0; j < boxCnt; j++) {
	    // Bytes 0 and 1 shift the image origin left and up, bytes 2 and 3 are the glyph width and
	    // height, byte 4 is the vertical offset and byte 5 the pen advance.
	    final int i = j * 6;
	    final int ch = dis.readByte() & 0xFF;
	    data[ i ] = dis.readByte();
	    data[i+1] = dis.readByte();
	    data[i+2] = dis.readByte();
	    data[i+3] = dis.readByte();
	    // posX ends as the tallest glyph height and is used for vertical alignment.
	    if (data[i+3] > posX) posX = data[i+3];
	    data[i+4] = dis.readByte();
	    data[i+5] = dis.readByte();
	    glyphIndex[ch] = (short)i;
	}

	dis.close();
    } catch (Exception e) {
    }
}

public final int getCharAdvance(char ch) {
    // The acute, diaeresis, grave, tilde and circumflex take no advance, because drawString
    // overlays them on the next glyph.
    if (ch == 0xb4 || ch == 0xa8 ||
	ch == 0x60 || ch == 0x7e ||
	ch == 0x5e) return 0;
    final int n = ch & 0xFF;
    short idx;

    if ((idx = glyphIndex[n]) == -1) {
	return 0;
    }
    return data[idx+5];
}

/**
 * Returns the height of the 'H' glyph, or 0 when the font lacks it.
 */
private int getCharHeight(char ch) {
    short idx;
    if ((idx = glyphIndex['H']) == -1) {
	return 0;
    }

    return data[idx + 3];
}
/**
 * For "ab", 'a' adds its advance and 'b' its width, so trailing spacing is not counted.
 */
public final int getStringWidth(String str) {
    short idx;
    char ch;
    int width = 0;

    for (int n = 0, len = str.length(); n < len; n++) {
	if ((ch = (char)(str.charAt(n) & 0xFF)) == 0xb4 ||
	    ch == 0xa8 || ch == 0x60 ||
	    ch == 0x7e || ch == 0x5e) continue;
	if ((idx = glyphIndex[ch & 0xFF]) == -1) continue;
	// The last character counts with its glyph width instead of its advance.
	width += (len - n > 1 ? data[idx+5] : data[idx+2]);
    }

    return width;
}

public final void drawChar(e g, char ch, int x, int y, int align) {
    // Each unit of the low nibble moves x left by half the advance, so 1 centres and 2 roughly
    // right-aligns. The high nibble does the same vertically with posX unless bit 0x40 is set,
    // which instead raises y by the 'H' height minus one.
    if ((align & 0x0F) != 0) {
	x -= (getCharAdvance(ch) >> 1) * (align & 0x0F);
    }
    if ((align & 0xF0) != 0) {
	if ((align & 0x40) == 0) {
	    y -= (posX >> 1) * ((align >> 4) & 0x0F);
	} else {
	    y -= getCharHeight('H') - 1;
	}
    }

    short idx;
    // glyphIndex holds 256 entries, so the code is masked to one byte as in getCharAdvance.
    if ((idx = glyphIndex[ch & 0xFF]) == -1) {
	return;
    }

    // These four values are handed back to g.d after drawing, so whatever the first g.a call
    // changed is restored.
    final int clipX = g.c();
    final int clipY = g.d();
    final int clipW = g.b();
    final int clipH = g.a();

    g.a(x, y + data[idx+4], data[idx+2], data[idx+3]);
    g.a(image, 
	x - (data[idx] & 0xFF), 
	y + data[idx+4] - data[idx+1], 
	0);

    g.d(clipX, clipY, clipW, clipH);
}

/**
 * Alignment works as in drawChar, but uses the whole string's width.
 */
public final void drawString(e g, String str, int x, int y, int align) {
    if ((align & 0x0F) != 0) {
	x -= (getStringWidth(str) >> 1) * (align & 0x0F);
    }
    if ((align & 0xF0) != 0) {
	if ((align & 0x40) == 0) {
	    y -= (posX >> 1) * ((align >> 4) & 0x0F);
	} else {
	    y -= getCharHeight('H') - 1;
	}
    }


    short idx, last = -1;
    char ch;
    
    final int clipX = g.c();
    final int clipY = g.d();
    final int clipW = g.b();
    final int clipH = g.a();

    for (int n = 0, len = str.length(); n < len; n++) {
	// An accent does not move the pen. Its record is kept in last and drawn after the next glyph,
	// shifted right by that glyph's advance minus the accent's own.
	if ((ch = (char)(str.charAt(n) & 0xFF)) == 0xb4 ||
	    ch == 0xa8 || ch == 0x60 ||
	    ch == 0x7e || ch == 0x5e) {
	    last = glyphIndex[ch];
	    continue;
	}
	if ((idx = glyphIndex[ch]) == -1) continue;

	// The saved values are restored before every glyph, so each g.a rectangle starts from the
	// caller's state.
	g.d(clipX, clipY, clipW, clipH);
	g.a(x, y + data[idx+4], data[idx+2], data[idx+3]);
	g.a(image, 
	    x - (data[idx] & 0xFF), 
	    y + data[idx+4] - data[idx+1], 
	    0);

	if (last != -1) {
	    int tx = x + data[idx+5] - data[last+5];
	    int ty = y             + data[last+4];

	    g.d(clipX, clipY, clipW, clipH);
	    g.a(tx, ty, data[last+2], data[last+3]);
	    g.a(image, 
		tx - (data[last] & 0xFF), 
		ty - data[last+1], 
		0);

	    last = -1;
	}

	x += data[idx+5];
    }

    g.d(clipX, clipY, clipW, clipH);
}
public BitmapFont(char ch) {
    data = null;
}

public BitmapFont(int x, int y, byte[] data, int delay, int loop) {
    start(x, y, data, delay, loop);
}

public final void start(int x, int y, byte[] data, int delay, int loop) {
    // For example, x 10 becomes 2560. The target starts equal to the position, so nothing moves
    // until setTarget, and data must be non-empty because data[0] is read.
    posX = (x << 8);
    posY = (y << 8);

    this.data       = data;
    this.loopFrame  = (byte)loop;
    this.frameDelay = 
	this.frameTimer = (byte)delay;

    this.frameIndex = 0;
    this.currentFrame = data[0];

    targetX = posX;
    targetY = posY;
}

public final void setTarget(int x, int y, int spd) {
    // The target and the speed in pixels per step use the same 8.8 format as the position.
    targetX = (x << 8);
    targetY = (y << 8);
    speed = spd << 8;
}

public final boolean step() {
    // When the timer reaches zero the frame advances. Past the end it jumps to loopFrame, or
    // returns false when loopFrame is -1, which updateAll uses to free the slot.
    if (--frameTimer == 0) {
	if (++frameIndex == data.length) {
	    if (loopFrame == -1) {
		return false;
	    } else {
		frameIndex = loopFrame;
	    }
	}

	currentFrame = data[frameIndex];
	frameTimer = frameDelay;
    }

    if (speed != 0) {
	if (targetX != posX || targetY != posY) {
	    int vx = (targetX - posX);
	    int vy = (targetY - posY);

	    // sx is the larger axis distance, so the major axis moves by speed each step. For example,
	    // with vx 2560, vy 0 and speed 512, posX gains (2560<<8)/2560*2 = 512, which is 2 pixels.
	    int sx = 
		(Math.abs(vx) > Math.abs(vy)) ? Math.abs(targetX - posX) :
		Math.abs(targetY - posY);

	    if (speed < sx) {
		posX += (vx << 8) / sx * (speed >> 8);
		posY += (vy << 8) / sx * (speed >> 8);
	    } else {
		// Once the remaining distance is no more than speed, the position snaps to the target.
		posX = targetX;
		posY = targetY;
	    }
	}
    }
	
    return true;
}

/**
 * Each pool instance starts with data null, which marks it as free for acquire.
 */
public static BitmapFont[] createArray(int count) {
    BitmapFont[] array = new BitmapFont[count];
    for (int i = count - 1; i >= 0; i--) {
	array[i] = new BitmapFont('\0');
    }
    return array;
}

public static void releaseAll(BitmapFont[] array) {
    for (int i = array.length - 1; i >= 0; i--) {
	// The slots themselves are nulled, so the array needs createArray again before reuse.
	array[i].data = null;
	array[i] = null;
    }
}

/**
 * Searches from the end for a free slot, starts it and returns its index, or returns -1 when every
 * slot is busy; type is not read.
 */
public static int acquire(BitmapFont[] array, int type, int x, int y,
	byte[] data, int delay, int loop) {
    int idx;
    for (idx = array.length - 1; idx >= 0; idx--) {
	if (array[idx].data == null) break;
    }
    if (idx != -1) array[idx].start(x, y, data, delay, loop);
    return idx;
}

public static void updateAll(BitmapFont[] array) {
    for (int i = array.length - 1; i >= 0; i--) {
	BitmapFont inst = array[i];
	if (inst.data != null) {
	    if (!inst.step()) inst.data = null;
	}
    }
}

/**
 * frame supplies the frame set, and each active instance draws its currentFrame at its whole-pixel
 * position.
 */
public static void drawAll(e g, BitmapFont[] array, BitmapFont frame) {
    for (int i = array.length - 1; i >= 0; i--) {
	BitmapFont inst = array[i];
	if (inst.data != null) {
	    frame.drawFrame(g, inst.currentFrame, inst.posX >> 8, inst.posY >> 8, 0);
	}
    }
}
}
