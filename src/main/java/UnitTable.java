/**
 * Keeps unit rows keyed by the id in column 0 with a count in column 4. New rows are created from
 * the unitStats templates, and a row is removed once its count is used up.
 */
public final class UnitTable extends Table {

	// テーブルを確保
	public final void resetUnit(int rowCapacity) {
		// Each row is as wide as a template, which is 6 columns.
		allocate(rowCapacity, unitStats[0].length);
	}

	// 部隊を配置
	public final int placeUnit(int id, int count) {
		int index;
		// An existing row just gains the count. Otherwise a template row is added, and -1 is
		// returned when the table is full. The id must index unitStats, which holds 0..14.
		if ((index = indexOf(0, id)) < 0) {
			if (super.rowCount >= super.capacity) return -1;
			index = addRow(unitStats[id]);
		}

		addToCell(index, 4, count);
		return index;
	}

	// ユニットにダメージ
	public final void damageUnit(int id, int amount) {
		int index;
		if ((index = indexOf(0, id)) < 0) return;

		// Damage equal to or above the count removes the row. For example, a count of 5 with
		// damage 5 removes it.
		if (getRow(index)[4] > amount) {
			addToCell(index, 4, -amount);
			return;
		}

		removeRow(index);
	}

	// ユニットの数を減らす
	public final void reduceCount(int index, int amount) {
		// 編号と数が1以上の行のみ
		if (cells[index][0] < 1 || cells[index][4] < 1) return;
		// Rows with id 0 or a count below 1 are left untouched.
		if (cells[index][4] > amount) {
			// 数を減らす
			cells[index][4] -= amount;
			return;
		}

		// 移除(不足)
		removeRow(index);
	}

	// 部隊の数を取得
	public final int getCountById(int id) {
		int count = 0;
		// The first row with a matching id gives the result, and 0 is returned when none matches.
		for (int row = 0; row < cells.length; ++row) {
		// 見つかったの時
			if (cells[row][0] == id) {
				count = cells[row][4];
				break;
			}
		}

		return count;
	}

	// ユニットステータス
	// [0]:編号 [4]:数
	public static int[][] unitStats = new int[][] {
		{0, 0, 0, 0, 0, 0},
		{1, 1, 1, 100, 0, 90},
		{2, 1, 2, 100, 0, 90},
		{3, 1, 0, 30, 0, 30},
		{4, 1, 0, 30, 0, 30},
		{5, 3, 0, 0, 0, 0},
		{6, 3, 0, 0, 0, 0},
		{7, 0, 0, 0, 0, 250},
		{8, 0, 0, 0, 0, 250},
		{9, 0, 0, 0, 0, 200},
		{10, 3, 0, 0, 0, 0},
		{11, 3, 0, 0, 0, 0},
		{12, 3, 0, 0, 0, 0},
		{13, 3, 0, 0, 0, 0},
		{14, 3, 0, 0, 0, 0}};
}
