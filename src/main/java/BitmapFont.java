/*
 * Draws text either with the platform Font or with a square one-bit bitmap font read from a
 * resource, and GameScreen.useBitmapFont picks the path in each method. loadFont fills the static
 * fields with the glyph height, the sorted character codes and the packed glyph rows. drawText
 * binary-searches each character's code, expands its bits into an ARGB pixel buffer one cell per
 * character, and draws that buffer as one image. measureText and getFontHeight report sizes for
 * the same path, so callers can centre text.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	// 字符编码表
	private static int[] charCodes;
	// 字符点阵数据
	static byte[] glyphData;
	// 每个字符字高，字宽与字高相同
	private static byte charHeight;
	// 可用字符数
	private static int charCount;

	static {
		// 颜色表，未被使用
		int[] colors = {12320512, 11206417, 10092322, 8978227, 7864132, 6750037, 5635942, 4521847, 3407752, 2293657,
				1179562, 65467};
	}

	// 载入专用字库
	static void loadFont() {
		// When the system font is used nothing is loaded and glyphData stays null, so drawText
		// loads the font on demand if the flag is later switched on.
		if (!GameScreen.useBitmapFont)
			return;
		InputStream inputStream;
		DataInputStream inputData;
		try {
			inputStream = BitmapFont.class.getResourceAsStream("/option/myFont.bin");
			inputData = new DataInputStream(inputStream);
			// 字符高度
			charHeight = inputData.readByte();
			// 字符数
			charCount = inputData.readInt();
			charCodes = new int[charCount];
			// 字符代码区
			for (int p = 0; p < charCount; p++)
				charCodes[p] = inputData.readInt();

			// 字符点阵区，单色字库
			int fontDataSize = charHeight
					* ((((charHeight - 1) >> 3) + 1) * charCount);
			// Each glyph is charHeight rows of ceil(charHeight/8) bytes. For example, height 12
			// needs 2 bytes per row and 24 bytes per glyph, so 100 characters take 2400 bytes.
			glyphData = new byte[fontDataSize];
			inputData.readFully(glyphData, 0, fontDataSize);
			inputData.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	static int measureText(String str) {
		if (!GameScreen.useBitmapFont)
			return GameScreen.font.stringWidth(str);

		// Null or empty counts as zero width, and drawText then draws nothing because it skips a
		// zero-width image.
		if (str == null || str.length() == 0)
			return 0;

		// 字符宽度等于字符高度
		return str.length() * (charHeight);
	}

	static int getFontHeight() {
		if (GameScreen.useBitmapFont)
			return charHeight;
		return GameScreen.font.getHeight();
	}

	static void drawText(Graphics g, String s, int x, int y, int color) {
		if (GameScreen.useBitmapFont == false) {
			// 设定使用的画笔颜色
			g.setColor(color);
			g.drawString(s, x, y, 0);
		} else {
			// 位图字体
			if (BitmapFont.glyphData == null) {
				BitmapFont.loadFont();
			}
			int offsetX = 0;
			// 得到字串宽度
			int lineWidth = BitmapFont.measureText(s);
			// 工作像素阵列
			int[] workPixels = new int[lineWidth * BitmapFont.charHeight];

			// 没有透明度时补上不透明
			if ((color & 0xff000000) == 0)
				color |= 0xff000000;
			// 每行点阵占用的字节数
			int bytePerLine = ((BitmapFont.charHeight - 1) >> 3) + 1;
			// 依序打出每一个绘出字串中的字元
			for (int index = 0; index < s.length(); index++) {
				// Every cell is charHeight wide, so character k starts at k*charHeight. For
				// example, with height 12 the third character starts at x 24.
				if (index == 0)
					offsetX = 0;
				else
					offsetX += BitmapFont.measureText(s.substring(index - 1, index));
				// 取得目前的字元
				char ch = s.charAt(index);

				// 用二分查找确定字符在字库中的位置
				int glyph = 0;
				
				// The binary search needs charCodes sorted ascending in the font file, and found
				// stays -1 for a character the font lacks.
				int found = -1;
				int siz = charCodes.length;
				int lo = 0, hi = siz - 1, mid = 0;
				while (lo <= hi) {
					mid = (lo + hi) >> 1;
					if (charCodes[mid] == ch) {
						found = mid;
						break;
					} else {
						if (charCodes[mid] > ch)
							hi = mid - 1;
						else if (charCodes[mid] < ch)
							lo = mid + 1;
					}
				}

				glyph = found;
				if (glyph != -1) {
					// Turns the glyph index into a byte offset in glyphData. For example, index 3
					// at height 12 starts at 3*24 = 72.
					glyph *= (BitmapFont.charHeight * ((BitmapFont.charHeight - 1) / 8 + 1));
				}

				// 取出一个完整字元的点阵记忆组号码(首址)
				int base = glyph;
				// 字库中没有的字符不画
				if (glyph != -1) {
					// 依据字元点阵记忆组的内容把字元的点阵图样描绘至工作影像缓冲区的对应位置
					for (int i = 0; i < BitmapFont.charHeight; i++) {
						for (int col = 0; col < bytePerLine; col++) {
							int idx = base + (i * bytePerLine) + col;
							// Row i of the buffer starts at i*lineWidth, and col<<3 moves to the
							// 8-pixel group that this byte covers.
							int pos = i * lineWidth + offsetX + (col << 3);
							// Stops at charHeight so the padding bits in a row's last byte are
							// skipped. At height 12, the second byte yields only 4 pixels.
							for (int bit = 0; bit < 8 && col * 8 + bit < BitmapFont.charHeight; bit++) {
								// The most significant bit is the leftmost pixel. Unset pixels
								// stay 0, which is fully transparent in the alpha-processed image.
								if ((BitmapFont.glyphData[idx] & (0x80 >> bit)) != 0) {
									workPixels[pos + bit] = color;
								}
							}
						}
					}
				}
			}

			// 将阵列中的资料画出
			// The host's drawRGB copies pixels without blending, so the glyphs go through an image.
			if (lineWidth > 0)
				g.drawImage(Image.createRGBImage(workPixels, lineWidth, BitmapFont.charHeight, true), x, y, 0);
		}
	}

	// 画暂停画面：黑底，居中显示白色提示文字
	static void drawPause(Graphics g, GameScreen screen) {
		// Clears the whole canvas so the paused scene is hidden.
		g.setColor(0x000000);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		String string = "任意键继续游戏";
		int width = measureText(string);
		int height = BitmapFont.getFontHeight();
		g.setColor(0xFFFFFF);
		// g.getColor() returns 0xFFFFFF without alpha, so drawText adds the opaque alpha byte and
		// the hint is drawn in opaque white.
		BitmapFont
				.drawText(g, string, (screen.getWidth() - width) / 2,
						(screen.getHeight() - height) / 2, g.getColor());
	}
	
}
