/**
 * Plays background music chosen from a fixed list of three MIDI resources, closing the previous
 * player before each new track starts. It remembers the last track played and a volume level from
 * 0 to 5 that is scaled into the player's volume.
 */
public final class MusicManager {

	// コンストラクタ
	public MusicManager() {
		soundTracks = new String[] {
			"/music/title.mid",
			"/music/map.mid",
			"/music/war.mid"};

		// SE
		String[] effectTracks = new String[] {
			"/music/levup.mid",
			"/music/getitem.wav",
			"/music/btn.wav",
			"/music/walk.wav",
			"/music/war_arw.wav",
			"/music/war_health.wav",
			"/music/war_shot.wav",
			"/music/war_magic.wav",
			"/music/war_bomb.wav",
			"/music/war_slp.wav"};
	}

	// 開始タイトル歌
	public final void playTitle() {
		// Until this runs, trackCount is 0, so playTrack rejects every track.
		trackCount = soundTracks.length;
		player = new SoundPlayer(soundTracks[0], 0, true);
	}

	// musicの再生
	public final void playTrack(int track) {
		// At volume 0, nothing plays, and any running player is left as it is.
		if (volume < 1) return;
		if (track < 0 || track >= trackCount) return;
		if (player != null) player.close();

		player = null;
		player = new SoundPlayer(soundTracks[track], 0, true);
		if (player != null) {
			// Levels 0..5 map to 0..100 in steps of 20.
			player.setVolume(volume * 20);
			player.play();
			currentTrack = track;
		}
	}

	// music 停止
	public final void stopMusic() {
		if (player != null) player.close();
	}

	// music 再開
	public final void resumeMusic() {
		// A new player is created, so the track starts again from its beginning.
		playTrack(currentTrack);
	}

	// 音量変更
	public final void changeVolume(int delta) {
		volume += delta;
		if (volume < 0) volume = 0;
		if (volume > 5) volume = 5;
	}

	// トラック数
	public int trackCount = 0;

	// BGMボリューム
	public int volume = 5;
	public int currentTrack = 0;

	// プレイヤー
	public SoundPlayer player;

	// サウンドトラック名の文字列
	private String[] soundTracks;

}
