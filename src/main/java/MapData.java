/*
 * Reads a binary map resource into plain arrays alongside the image passed in. The stream holds,
 * in order, a header, a block of 4-byte part entries, character frames made of positioned cells
 * plus two 4-value boxes, and map objects made of grid pairs plus five counts. Each block is
 * prefixed by a 16-bit count stored high byte first. Any exception while reading ends parsing, so
 * later arrays may be left null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 地图数据
public final class MapData {

	// コンストラクタ
	public MapData(Image image, String path) {
		this.image = image;
		loadMap(path);
	}

	// 地図を読み込み
	private void loadMap(String path) {
		byte[] pair = new byte[2];
		byte[] record = new byte[9];
		Object object = null;
		int cellCount = 0;
		int objectCellCount = 0;
		try {
			InputStream inputStream;
			(inputStream = GameCanvas.openResource((object = "0").getClass(), path)).read(pair);

			// 先頭の4バイトを読み飛ばして部品数を読む
			inputStream.read(pair);
			inputStream.read(pair);

			// 地図パーツの数
			short tileCount;
			// The count is the high byte shifted left 8 plus the unsigned low byte, so bytes 0x01
			// 0x02 give 258. A high byte of 0x80 or above makes the count negative, the allocation
			// throws, and the catch handler ends loading.
			tileInfo = new int[tileCount = (short)((pair[1] & 255) + (pair[0] << 8))][4];
			for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
				inputStream.read(pair);
				tileInfo[tileIndex][0] = pair[0] & 255;
				tileInfo[tileIndex][1] = pair[1] & 255;

				inputStream.read(pair);
				tileInfo[tileIndex][2] = pair[0] & 255;
				tileInfo[tileIndex][3] = pair[1] & 255;
			}

			// キャラ図の数
			inputStream.read(pair);
			short frameCount;
			frames = new ActorStats[frameCount = (short)((pair[1] & 255) + (pair[0] << 8))];
			for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
				frames[frameIndex] = new ActorStats();
				// 図のセル数
				inputStream.read(pair);
				// Only the low byte is used, so a frame holds at most 255 cells.
				cellCount = pair[1] & 255;
				frames[frameIndex].table = new int[cellCount][4];
				for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
					// 部分を区別する数
					inputStream.read(pair);
					frames[frameIndex].table[cellIndex][0] = pair[0] & 255;

					// 反転か?
					frames[frameIndex].table[cellIndex][3] = pair[1] & 255;

					// 表示座標
					inputStream.read(pair);
					// Offsets are kept as signed bytes in the range -128..127, unlike the other
					// fields, which are masked to 0..255.
					frames[frameIndex].table[cellIndex][1] = pair[0];
					frames[frameIndex].table[cellIndex][2] = pair[1];
					// Code 1 subtracts the part's column 2 value from x, code 2 subtracts its
					// column 3 value from y, and code 3 does both. For example, x offset 10 with
					// code 1 and a column 2 value of 16 becomes -6. The part index in column 0
					// must be below the part count, or the lookup throws and loading stops.
					switch (frames[frameIndex].table[cellIndex][3]) {
						case 1:
							frames[frameIndex].table[cellIndex][1]-= tileInfo[frames[frameIndex].table[cellIndex][0]][2];
							break;
						case 3:
							frames[frameIndex].table[cellIndex][1]-= tileInfo[frames[frameIndex].table[cellIndex][0]][2];
							frames[frameIndex].table[cellIndex][2]-= tileInfo[frames[frameIndex].table[cellIndex][0]][3];
							break;
						case 2:
							frames[frameIndex].table[cellIndex][2]-= tileInfo[frames[frameIndex].table[cellIndex][0]][3];
							break;
					}
				}

				// Four unsigned bytes fill highs, then four more fill lows, in stream order.
				inputStream.read(pair);
				frames[frameIndex].highs[0] = pair[0] & 255;
				frames[frameIndex].highs[1] = pair[1] & 255;
				inputStream.read(pair);
				frames[frameIndex].highs[2] = pair[0] & 255;
				frames[frameIndex].highs[3] = pair[1] & 255;
				inputStream.read(pair);
				frames[frameIndex].lows[0] = pair[0] & 255;
				frames[frameIndex].lows[1] = pair[1] & 255;
				inputStream.read(pair);
				frames[frameIndex].lows[2] = pair[0] & 255;
				frames[frameIndex].lows[3] = pair[1] & 255;
			}

			// 地图オブジェの数
			inputStream.read(pair);
			short objectCount;
			mapObjects = new StatBlock[objectCount = (short)((pair[1] & 255) + (pair[0] << 8))];
			for (int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
				mapObjects[objectIndex] = new StatBlock();
				// 図のセル数
				inputStream.read(pair);
				// As with frame cells, only the low byte gives the grid pair count.
				objectCellCount = pair[1] & 255;
				mapObjects[objectIndex].grid = new int[objectCellCount][2];
				for (int gridIndex = 0; gridIndex < objectCellCount; ++gridIndex) {
					inputStream.read(pair);
					mapObjects[objectIndex].grid[gridIndex][0] = pair[0] & 255;
					mapObjects[objectIndex].grid[gridIndex][1] = pair[1] & 255;
				}

				// Each object ends with a 9-byte record, of which only bytes 0, 2, 4, 6 and 8 are
				// kept as counts.
				inputStream.read(record);
				mapObjects[objectIndex].counts[0] = record[0] & 255;
				mapObjects[objectIndex].counts[1] = record[2] & 255;
				mapObjects[objectIndex].counts[2] = record[4] & 255;
				mapObjects[objectIndex].counts[3] = record[6] & 255;
				mapObjects[objectIndex].counts[4] = record[8] & 255;
			}

			inputStream.close();
		} catch (Exception exception) {
			// Arrays assigned before the failure stay in place, and any array not yet reached
			// stays null.
			System.out.println("" + exception);
			return;
		}
	}

	// 画像
	public Image image;

	// 地図パーツのdata
	public int[][] tileInfo;

	// キャラ図のdata
	public ActorStats[] frames;

	// 地图オブジェ
	public StatBlock[] mapObjects;

}
