/**
 * Sound playback.
 */
public final class MusicPlayer
{
	/**
	 * Loads a set of sound players from a resource stream and plays one of them at a time at a
	 * chosen volume. load must run first: it fills players from slot 1 and maps instrument numbers
	 * 0 to 3 to those slots, and play uses that map to find the player for a sound id.
	 * currentIndex is the shared state: play stops the previous player when another slot starts,
	 * and stop and setSoundLevel act on whatever slot it names.
	 */
	private static final int[] channelMap = 
	{ 
		0, 1, 4, -1, -1, -1, -1, 2, -1 
	};
	
	private static int volume = 100;
    private static boolean enabled = true;
	
	private static int[] instrumentMap;
	private static Storage[] players;
	
	/**
	 * Index of the player currently playing, or -1.
	 */
	private static int currentIndex = -1;
	
	private static byte[] volumeLevels = { 0x21, 0x42, 0x64 };
		
    /**
     * Level 0 turns sound off and stops the active player, but only the first time. Levels 1 to 3
     * pick volumeLevels[level - 1] and apply it at once to any active player.
     */
    public static void setSoundLevel(int level) {
        if (level == 0) {
            if (enabled) {
                enabled = false;
                stop();
            }
        } else {
            enabled = true;
            volume = volumeLevels[level - 1];
            if (currentIndex >= 0) {
                Storage player;

                if ((player = players[currentIndex]) != null) {
                    player.setVolume(volume);
                }
            }
        }
    }	
	
	public static void play(int soundId) 
	{
		if (volume == 0) {
			return;
		}

        if (AppScreen.savedSoundLevel < 0)
        {
			return;
        }

		if (AppScreen.getFlag(1) == 0)
			return;

		// Unmapped sound ids hold 0, and load never fills slot 0 of players, so such sounds return
		// at the null check below.
		final int id = instrumentMap[soundId];

		Storage player;

		if ((player = players[id]) == null) {
			return;
		}
								
		if (currentIndex >= 0 && id != currentIndex) {
			stop();
		}
		
		player.setVolume(volume);
		player.play();
		currentIndex = id;
	}
	
	public static void stop() 
	{
		if (currentIndex >= 0) {
			Storage player;
			
			if ((player = players[currentIndex]) != null) {
				player.stop();
			}
			
			currentIndex = -1;
		}
	}

	public static void load(DataReader reader) {
		instrumentMap = new int[4];

		// One extra slot is allocated so that record i lands in slot i and slot 0 stays null.
		players = new Storage[reader.readShort() + 1];

		for (int i = 1; i <= players.length - 1; ++i) {
			byte type = reader.readByte();

			int channel = 0;
			byte[] data = null;

			switch (type) {
			case 1:
				channel = 1;
				data = new byte[reader.readShort()];
				reader.readFully(data);
				break;

			case 2:
				channel = 0;
				data = new byte[reader.readShort()];
				reader.readFully(data);
				break;

			case 4:
				data = new byte[reader.readShort()];
				reader.readFully(data);
				// Type 4 records store their data before a channel byte, which channelMap
				// translates. Any other type creates a player with null data on channel 0.
				channel = channelMap[reader.readUnsignedByte()];
				break;

			default:
				break;
			}

			Storage player = Platform.createSound(channel, data);

			players[i] = player;

			int instrumentCount = reader.readShort();

			while (instrumentCount-- > 0) {
				byte instrument;
				
				// Negative instrument numbers are skipped. Numbers 0 to 3 also claim this slot in
				// instrumentMap, and panning is -1 for numbers up to 3 and 1 above.
				if ((instrument = reader.readByte()) >= 0) {
					if (instrument < instrumentMap.length)
						instrumentMap[instrument] = i;

					// set sound panning

					player.setPan(instrument <= 3 ? -1 : 1);
				} 
				 
			}
			
			// Each record ends with a short that is read and discarded.
			reader.readShort();
		 
		}
	}
}
