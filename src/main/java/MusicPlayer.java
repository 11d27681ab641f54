/**
 * Sound playback.
 */
public final class MusicPlayer
{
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

		players = new Storage[(short) (reader.readShort()) + 1];

		for (int i = 1; i <= players.length - 1; ++i) {
			byte type = reader.readByte();

			int channel = 0, match = 0;
			byte[] mem = null;

			switch (type) {
			case 1:
				channel = 1;
				mem = new byte[(short) (reader.readShort())];
				reader.readFully(mem);
				match = channel;
				break;

			case 2:
				channel = 0;
				mem = new byte[(short) (reader.readShort())];
				reader.readFully(mem);
				match = channel;
				break;

			case 4:
				mem = new byte[(short) (reader.readShort())];
				reader.readFully(mem);
				channel = channelMap[reader.readUnsignedByte()];
				match = channel;
				break;

			default:
				break;
			}

			Storage player = Platform.createSound(match, mem);

			players[i] = player;

			int instrumentCount = (int) (reader.readShort());

			while (instrumentCount-- > 0) {
				byte instrument;
				
				if ((instrument = (byte) (reader.readByte())) >= 0) {
					if (instrument < instrumentMap.length)
						instrumentMap[instrument] = i;

					// set sound panning

					player.setPan(instrument <= 3 ? -1 : 1);
				} 
				 
			}
			
			reader.readShort();
		 
		}
	}
}
