import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 图片、文字与记录的工具. Text markup: '#', '$' and '*' start a coloured run, '/' ends it and
 * '&' breaks the line; none of them takes room.
 */
public final class ImageUtil {
	/** 标记颜色: '#' 黄, '$' 绿, '*' 橙 */
	private static final String MARKS = "#$*";
	/**
	 * Order must match MARKS, since a mark's index in MARKS picks its colour here.
	 */
	private static final int[] MARK_COLORS = {0xffff00, 0x00ff00, 0xff9900};

	/** 载入图片; an already loaded image is kept, a missing one gives null */
	static Image loadImage(Image old, String path) {
		// A non-null image is returned as is and never reloaded, so callers can call this every
		// frame.
		if (old != null)
			return old;
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	/** 动画文件所在目录, with its trailing '/' */
	static String getDirectory(String path) {
		// A path with no '/' gives "", because lastIndexOf returns -1; "a/b/c.png" gives "a/b/".
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor) {
		if (img != null)
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** 画横向图条的第 frame 格 (cells of w x h) */
	static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int frame) {
		if (img == null)
			return;
		// The strip holds getWidth() / w cells side by side, and the frame number wraps around
		// them; a 64 wide strip with w 16 has 4 cells, so frame 5 draws from x 16.
		int cells = img.getWidth() / w;
		drawRegion(g, img, frame % cells * w, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static int randomInt(Random random, int n) {
		// The unsigned shift clears the sign bit, so the result is never negative; n of 0 or less
		// gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	/** 角色朝向: units on side 1 (the party) are drawn mirrored */
	static boolean isFlipped(int side) {
		return side == 1;
	}

	/** 朝左: the party (side 1, or a hero type below 18) faces left */
	static boolean facesLeft(int sideOrType) {
		return sideOrType >= 0 && sideOrType < 18;
	}

	/** 按宽度折行; '&' breaks a line, markup takes no room */
	static String[] wrapText(String text, int maxWidth, int glyphWidth) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&' || c == '\n') {
				lines.addElement(line.toString());
				line = new StringBuffer();
				width = 0;
				continue;
			}
			if (c == '\r')
				continue;
			boolean mark = MARKS.indexOf(c) != -1 || c == '/';
			// Markup never forces a break; width > 0 keeps at least one glyph per line even when
			// one glyph is wider than maxWidth.
			if (!mark && width + glyphWidth > maxWidth && width > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				width = 0;
			}
			line.append(c);
			if (!mark)
				width += glyphWidth;
		}
		// A trailing empty line is dropped, so empty text gives an empty array.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 画一行带标记的文字, in the Graphics' colour outside marked runs */
	static void drawString(Graphics g, String s, int x, int y) {
		int base = g.getColor();
		int color = base;
		StringBuffer run = new StringBuffer();
		for (int i = 0; i <= s.length(); i++) {
			// A '/' past the end flushes the last run.
			char c = i < s.length() ? s.charAt(i) : '/';
			int mark = MARKS.indexOf(c);
			if (mark != -1 || c == '/' || c == '&') {
				String part = run.toString();
				BitmapFont.drawText(g, part, x, y, color);
				x += BitmapFont.measureText(part);
				run = new StringBuffer();
				color = mark != -1 ? MARK_COLORS[mark] : base;
			} else {
				run.append(c);
			}
		}
		// Restore the caller's colour changed by the marked runs.
		g.setColor(base);
	}

	static void drawString(Graphics g, String s, int x, int y, int r, int gr, int b) {
		g.setColor(r, gr, b);
		drawString(g, s, x, y);
	}

	/** 读记录库第一条记录为字符串; "" when there is none */
	static String readRecord(String storeName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// Record ids start at 1.
			String s = rs.getNumRecords() > 0 ? new String(rs.getRecord(1), "UTF-8") : "";
			rs.closeRecordStore();
			return s;
		} catch (Exception e) {
			return "";
		}
	}
}
