/*
 * Loads UTF-8 text resources, splits '&'-separated text into name lists, and draws wrapped,
 * shadowed text in a clipped, scrollable box with a line/column cursor. It also draws a one-line
 * message that drifts upward. readText stores its result in text, which splitText and drawText
 * then read. splitText leaves its result in parts, which loadLists copies out. drawWrapped
 * rebuilds its cached lines only when the text's hash changes, and invalidate forces a rebuild.
 * scroll does nothing useful until drawWrapped has recorded a text length.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {

	// コンストラクタ
	public TextBox() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = fontHeight = (byte)font.getHeight(); //텍스트 높이 저장
		// The width of one wide character is used as a margin when wrapping.
		charWidth = (byte)font.charWidth('\u6d9b');

		tipPrefix = "/strtip/";
		namePrefix = "/name/";
		pendingText = "";
		lines = new Vector();
		lineBuffer = new StringBuffer();
	}

	// リストを読み取り
	public final void loadLists() {
		// 内容(アイテム)名を読み取り
		readText(namePrefix + "item");
		// A text with no '&' becomes a list of one entry.
		splitText(text);
		// If a resource fails to load, text keeps its previous value, so the previous list is
		// split again.
		itemNames = new String[parts.length];
		for (int index = 0; index < parts.length; ++index) itemNames[index] = parts[index];

		// 内容(NPC)名を読み取り
		readText(namePrefix + "npc");
		splitText(text);
		npcNames = new String[parts.length];
		for (int index = 0; index < parts.length; ++index) npcNames[index] = parts[index];

		// 内容(武器)名を読み取り
		readText(namePrefix + "weapon");
		splitText(text);
		weaponNames = new String[parts.length];
		for (int index = 0; index < parts.length; ++index) weaponNames[index] = parts[index];

		// 内容(地点)名を読み取り
		readText(namePrefix + "sence");
		splitText(text);
		sceneNames = new String[parts.length];
		for (int index = 0; index < parts.length; ++index) sceneNames[index] = parts[index];
	}

	// テキストファイルを読み取り
	public final String readText(String path) {
		try {
			Object object = null;
			InputStream inputStream = GameCanvas.openResource((object = new Object()).getClass(), path);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int nextByte;
			while ((nextByte = inputStream.read()) != -1) byteArrayOutputStream.write(nextByte);
			inputStream.close();
			text = null;
			text = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
		} catch (Exception exception) {
			return null;
		}
		return text;
	}

	// テキスト表示
	public final int drawText(Graphics graphics, int x, int y, int width, int height) {
		return drawWrapped(graphics, text, x, y, width, height);
	}

	// 文字を分割
	public final int splitText(String source) {
		Object object = null;
		// When the integrity check reports true, nothing is split and parts keeps its old
		// contents.
		if (GameCanvas.checkIntegrity1()) return 0;
		int count = 0;
		for (int index = 0; index < source.length(); ++index) {
			if (source.charAt(index) == '&') {
				++count;
			}
		}

		if (count < 1) {
			parts = new String[] {source};
			return 0;
		}
		// "a&b&c" gives a count of 2 and three parts, while "a&&b" gives "a", "" and "b".
		parts = new String[count + 1];
		int start = 0;
		int end = 0;
		int partIndex = 0;
		for (int index = 0; index < source.length(); ++index) {
			if (source.charAt(index) == '&') {
				parts[partIndex] = source.substring(start, end);
				++partIndex;
				start = index + 1;
				end = index + 1;
			} else {
				++end;
			}
		}

			// A trailing '&' leaves the last slot null. For example, "a&" gives parts {"a", null}
			// and returns 1.
			if (end > start) parts[partIndex] = source.substring(start, end);
			return count;
		}

	// 影付き文字
	public final void drawShadowText(Graphics graphics, String str, int x, int y, int color) {
		int previousColor = graphics.getColor();
		graphics.setFont(font);
		// A near-black copy is drawn one pixel lower to form the shadow. The colour is restored
		// afterwards, but the font is not.
		graphics.setColor(0xFF101010);
		graphics.drawString(str, x, y + 1, 0);
		graphics.setColor(color);
		graphics.drawString(str, x, y, 0);
		graphics.setColor(previousColor);
	}

	// メッセージ設定
	public final void showMessage(String newMessage) {
		Object object = null;
		if (GameCanvas.checkIntegrity1()) return;
		message = newMessage;
		// drawMessage moves the text up 3 pixels per call and stops once it is above -30. Starting
		// from 100, that is 44 frames. The initial -40 keeps anything from being drawn before the
		// first message.
		messageY = 100;
	}

	// メッセージ表示
	public final void drawMessage(Graphics graphics) {
		if (messageY < -30) return;
		drawShadowText(graphics, message, 20, messageY, -1);
		messageY -= 3;
	}

	// 折り返しテキスト表示
	public final int drawWrapped(Graphics graphics, String content, int x, int y, int width, int height) {
		// The caller's clip and font are saved so they can be restored after drawing.
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		savedFont = graphics.getFont();
		// テキストが変わった時だけ行を作り直す
		if (content != null && content.hashCode() != lastHash) {
			reset();
			// A line breaks once its width exceeds wrapWidth minus charWidth, and the character
			// that crossed the limit stays on that line. For example, width 120 with a 12-pixel
			// character breaks past 102 pixels. A '&' also forces a break, and the last character
			// flushes whatever remains.
			wrapWidth = width - 6;
			viewHeight = height;
			for (int index = 0; index < content.length(); ++index) {
				char ch;
				if ((ch = content.charAt(index)) == '&') {
					lines.addElement(lineBuffer.toString());
					lineBuffer.delete(0, lineBuffer.length());
				} else {
					lineBuffer.append(ch);
				}
				if (font.stringWidth(lineBuffer.toString()) > wrapWidth - charWidth) {
					lines.addElement(lineBuffer.toString());
					lineBuffer.delete(0, lineBuffer.length());
				} else if (content.length() - 1 == index) {
					lines.addElement(lineBuffer.toString());
				}
			}

			lineCount = lines.size();
			// The cursor moves one step in the direction the length changed, however many
			// characters were added or removed.
			if (lastLength != content.length()) {
				if (lastLength > content.length()) {
					moveCursorBack();
				} else {
					moveCursorForward();
				}
				lastLength = content.length();
			}

			updateScroll();
			lastHash = content.hashCode();
			if (scrollable && cursorLine > lineCount - maxScroll - 1) {
				scrollOffset = cursorLine - (lineCount - maxScroll - 1);
			}
		}

		graphics.setFont(font);
		// The clip extends 1 pixel above and left of the box and is width + 3 pixels wide, leaving
		// room for the shadow.
		graphics.setClip(x - 1, y - 1, wrapWidth + 9, viewHeight + 2);
		for (int index = 0; index < lines.size(); ++index) {
			graphics.setColor(0xFF010101);
			// Each line is shifted up by scrollOffset whole lines, with the shadow drawn first and
			// the text colour on top.
			graphics.drawString(lines.elementAt(index).toString(), x, y + index * lineHeight - scrollOffset * lineHeight + 1, 0);
			graphics.setColor(textColor);
			graphics.drawString(lines.elementAt(index).toString(), x, y + index * lineHeight - scrollOffset * lineHeight, 0);
		}

		int size = lines.size();
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		if (savedFont != null) graphics.setFont(savedFont);
		return size;
	}

	// データ消去
	private void reset() {
		lineCount = 0;
		maxScroll = 0;
		scrollOffset = 0;
		scrollable = false;
		lines.removeAllElements();
		lineBuffer.delete(0, lineBuffer.length());
		// cursorColumn and lastLength survive a reset, so cursor movement continues from the
		// previous text.
		cursorLine = 0;
	}

	// スクロールが必要か
	private boolean updateScroll() {
		scrollable = lineCount * lineHeight > viewHeight;
		if (scrollable == true) {
			// This is the overflow rounded up to whole lines. For example, 10 lines of 12 pixels
			// in a 100-pixel view give (120 + 11 - 100) / 12 = 2.
			maxScroll = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
		}
		return scrollable;
	}

	// データ最新化
	public final void invalidate() {
		lastHash = -1;
	}

	// スクロール
	public final int scroll(int keyCode) {
		// The result is -100 before any text has been measured; otherwise the key code is returned
		// unchanged.
		if (lastLength == 0) return -100;
		switch (keyCode) {

 		default:
 			break;
		case -2:
			// Key -2 moves down one line and -1 moves up one, each clamping the column to the
			// target line's length. The scroll offset steps on every press, even when the cursor
			// cannot move, and stays within 0..maxScroll.
			if (cursorLine < lineCount - 1) {
				if (cursorColumn > lines.elementAt(cursorLine + 1).toString().length()) {
					cursorColumn = lines.elementAt(cursorLine + 1).toString().length();
				}
			cursorLine++;
			}
			if (scrollable == true) {
				scrollOffset = ++scrollOffset > maxScroll ? maxScroll : scrollOffset;
			}
 			break;
		case -1:
			if (cursorLine > 0) {
				if (cursorColumn > lines.elementAt(cursorLine - 1).toString().length()) {
					cursorColumn = lines.elementAt(cursorLine - 1).toString().length();
				}
			cursorLine--;
			}
			if (scrollable == true) {
				scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
			}
 		    break;
		}
 	return keyCode;
}

	// カーソルを前に移動
	private void moveCursorForward() {
		Object object = null;
		// When checkIntegrity0 reports true, the cursor stays where it is.
		if (GameCanvas.checkIntegrity0()) return;
		if (cursorLine < lineCount - 1) {
			cursorColumn++;
			// Moving past the end of a line wraps to column 1 of the next line. On the last line,
			// the column is clamped to that line's length instead.
			if (cursorColumn > lines.elementAt(cursorLine).toString().length()) {
				cursorColumn = 1;
				if (lines.size() > 1) cursorLine++;
				if (scrollable == true) {
					scrollOffset = ++scrollOffset > maxScroll ? maxScroll : scrollOffset;
				}
			}
		}
		else {
			cursorColumn = ++cursorColumn > lines.elementAt(cursorLine).toString().length() ? lines.elementAt(cursorLine).toString().length(): cursorColumn;
		}
	}

	// カーソルを後ろに移動
	private void moveCursorBack() {
		if (cursorLine > 0) {
			cursorColumn--;
			// Moving before column 1 jumps to the end of the previous line. On the first line, the
			// column stops at 0.
			if (cursorColumn < 1) {
				cursorColumn = lines.elementAt(cursorLine - 1).toString().length();
				cursorLine--;
				if (scrollable == true) {
					scrollOffset = --scrollOffset < 0 ? 0 : scrollOffset;
				}
			}
		}
		else {
			cursorColumn = --cursorColumn < 0 ? 0 : cursorColumn;
		}
	}

	// 文字幅
	public byte charWidth = 0;

	// ヒントファイルの接頭部
	public String tipPrefix;

	// 名前ファイルの接頭部
	public String namePrefix;

	public String pendingText = "";

	// 文データ
	public String text;

	// 分割結果
	public String[] parts;

	// フォント
	private Font font;
	private Font savedFont;

	// フォントの高さ
	public byte fontHeight = 0;

	// 行の高さ
	public int lineHeight;

	// 獲得の内容名
	public String[] itemNames;

	// 獲得のキャラ名
	public String[] npcNames;

	// 獲得の武器名
	public String[] weaponNames;

	// ゲームの地点名
	public String[] sceneNames;

	public String aboutText;

	public String helpText;

	// 行リスト
	private Vector lines;

	// テキスト
	private StringBuffer lineBuffer;

	// 現在テキストボックス・スクロールの現在位置
	private int scrollOffset = 0;

	// テキストボックス・最大のスクロール位置
	private int maxScroll = 0;

	// 行数
	private int lineCount = 0;

	// ウィンドウの高さ
	private int viewHeight = 100;

	// 折り返しテキストボックス幅
	private int wrapWidth = 100;

	// 保存したクリップ領域
	private int savedClipX = 0;
	private int savedClipY = 0;
	private int savedClipWidth = 0;
	private int savedClipHeight = 0;

	// TEXTのハッシュ
	private int lastHash = -1;

	// カーソル行
	private int cursorLine = 0;

	// カーソル列
	private int cursorColumn = 0;

	// 前回のテキスト長
	private int lastLength = 0;

	// スクロールが必要か
	private boolean scrollable = false;

	// 文字色
	private int textColor = 0xFFFFFFFF;

	public String message; // メッセージ
	public int messageY = -40; // メッセージY座標
}
