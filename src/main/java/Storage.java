/**
 * A sound that MusicPlayer plays: one piece of music or one effect, built by
 * Platform.createSound from the bytes in /l.
 */
public abstract class Storage
{
    /** Starts the sound from its beginning. */
    public abstract void play();

    /** Stops the sound. */
    public abstract void stop();

    /** Sets the loudness, 0..100. */
    public abstract void setVolume(int volume);

    /** Sets the side the sound comes from, in MIDI pan steps from the middle: -64 left .. 0 middle .. 63 right. */
    public abstract void setPan(int pan);
}
