import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound over an MMAPI Player made from a byte array: MIDI ("MThd") or WAV
 * ("RIFF") data. Channel 0 repeats until stopped (music), other channels play
 * once (effects). A MIDI sound is panned by a pan controller event on each of
 * its 16 channels at the start of its first track. A sound that the phone
 * cannot build or play stays silent.
 */
public final class RecordBuffer extends Storage
{
    private final int channel;
    private final byte[] data;
    private Player player;
    private boolean failed;
    private int volume = 100;
    private int pan;

    public RecordBuffer(int channel, byte[] data)
    {
        this.channel = channel;
        this.data = data;
        failed = data == null || data.length < 4;
    }

    /** Builds the player on first use; returns null when the sound cannot play. */
    private Player player()
    {
        if (player != null || failed)
            return player;
        Player p = null;
        try
        {
            String type = "audio/midi";
            byte[] bytes = data;
            if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
                type = "audio/x-wav";
            else if (pan != 0)
                bytes = panned(data, pan);
            p = Manager.createPlayer(new ByteArrayInputStream(bytes), type);
            p.realize();
            p.prefetch();
            if (channel == 0)
                p.setLoopCount(-1);
            player = p;
            applyVolume();
        }
        catch (Throwable e)
        {
            if (p != null)
                p.close();
            failed = true;
            player = null;
        }
        return player;
    }

    /**
     * Returns a copy of a MIDI file with "controller 10 (pan)" events for the
     * 16 channels put at the start of its first track, or the file itself when
     * it has no track.
     */
    private static byte[] panned(byte[] midi, int pan)
    {
        if (midi.length < 22 || midi[0] != 'M' || midi[1] != 'T' || midi[2] != 'h' || midi[3] != 'd')
            return midi;
        int track = 8 + readInt(midi, 4);
        if (track + 8 > midi.length || midi[track] != 'M' || midi[track + 1] != 'T')
            return midi;
        int value = Math.max(0, Math.min(127, 64 + pan));
        byte[] out = new byte[midi.length + 64];
        System.arraycopy(midi, 0, out, 0, track + 4);
        int length = readInt(midi, track + 4) + 64;
        out[track + 4] = (byte) (length >> 24);
        out[track + 5] = (byte) (length >> 16);
        out[track + 6] = (byte) (length >> 8);
        out[track + 7] = (byte) length;
        int pos = track + 8;
        for (int ch = 0; ch < 16; ++ch)
        {
            out[pos++] = 0;
            out[pos++] = (byte) (0xb0 | ch);
            out[pos++] = 10;
            out[pos++] = (byte) value;
        }
        System.arraycopy(midi, track + 8, out, pos, midi.length - track - 8);
        return out;
    }

    private static int readInt(byte[] b, int pos)
    {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
    }

    private void applyVolume()
    {
        if (player == null)
            return;
        try
        {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume);
        }
        catch (Throwable e)
        {
        }
    }

    public final void play()
    {
        Player p = player();
        if (p == null)
            return;
        try
        {
            if (p.getState() == Player.STARTED)
                p.stop();
            p.setMediaTime(0);
            p.start();
        }
        catch (Throwable e)
        {
            failed = true;
        }
    }

    public final void stop()
    {
        if (player == null)
            return;
        try
        {
            player.stop();
        }
        catch (Throwable e)
        {
        }
    }

    public final void setVolume(int volume)
    {
        this.volume = Math.max(0, Math.min(100, volume));
        applyVolume();
    }

    /** Takes effect when the player is built, at the first play. */
    public final void setPan(int pan)
    {
        this.pan = pan;
    }
}
