/**
 * Clears column 6 of a loaded row and sets that row's column-1/column-2 position on map layer 3.
 */
public final class EventTable extends Table {

	// リソースから読み込み
	public final void load(String path) {
		loadFromResource(path, 1);
	}

	// 探索中の図を表示
	public final void revealTile(int index, MapScene scene) {
		if (index >= rowCount) return;
		cells[index][6] = 0;
		// Out-of-range rows or positions change nothing on the map, but an in-range row has
		// already had column 6 cleared.
		if (cells[index][1] >= scene.mapWidth || cells[index][2] >= scene.mapHeight) return;
		// 地图マップ・レイヤー3のピクセル
		scene.mapData[3][cells[index][2]][cells[index][1]] = 1;
	}
}
