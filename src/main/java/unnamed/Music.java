/*
 * Plays one looping MIDI background track and keeps its mute flag and volume in a record store,
 * loading both once when the class is first used. Every setter for these two values rewrites the
 * same two-byte record, so the stored copy follows each change. setMuted drives playback: it stops
 * and releases the player when muting, and calls play when unmuting. play builds a player only
 * when unmuted, idle and given a resource name, so setResourceName and setLoopCount must come
 * before play to take effect. stop releases the player and its volume control so the next play
 * starts fresh.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Global MIDI background music whose mute flag and volume persist in a two-byte record store entry.
 */
public final class Music 
{
    // fields
    public static Player player = null;
    /**
     * Set only when the running player offers a VolumeControl, and cleared by stop; setVolume
     * touches the live level only while this is non-null.
     */
    private static VolumeControl volumeControl = null;
    private static String resourceName = null;

    /**
     * Read only when play creates a player, so a new value applies to the next player and not the
     * one already running; -1 asks MMAPI to loop indefinitely.
     */
    private static int loopCount = -1;
    private static int volume = 0;
    private static boolean muted = false;

    // static constructor
    static
    {
        RecordStore recordStore = null;
        try
        {
            // Record 1 stores the mute flag byte followed by the volume byte.
            recordStore = RecordStore.openRecordStore("audio_VFdPssRg==", true);
            // The first record added to a fresh store gets ID 1, which is why record 1 is read
            // here and rewritten by the setters.
            if (recordStore.getNumRecords() > 0)
            {
                byte[] settingsRecord = recordStore.getRecord(1);
                // Any byte other than 1 reads as unmuted.
                muted = settingsRecord[0] == 1;
                // The byte is sign-extended; values written by setVolume stay in 0..100, so they
                // read back unchanged.
                volume = settingsRecord[1];
            }
            else
            {
                // With no stored record the default is unmuted at volume 50; a read failure leaves the
                // field initialisers (unmuted, volume 0).
                muted = false;
                volume = 50;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The store is null when opening failed, so only a store that actually opened gets
            // closed.
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // setters and getters
	public static void setMuted(boolean mute)
    {
        // The flag changes in memory before the write, so a failed write still mutes or unmutes
        // for this session.
        muted = mute;
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("audio_VFdPssRg==", true);
            // The current volume is written alongside the new flag, so the record always holds
            // both values.
            byte[] settingsRecord = new byte[] { (byte)(mute ? 1 : 0), (byte)volume };
            // The first save adds the record and later saves overwrite record 1 in place.
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(settingsRecord, 0, settingsRecord.length);
            }
            else
            {
                recordStore.setRecord(1, settingsRecord, 0, settingsRecord.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Unmuting calls play, which does nothing if a player is already running or no resource
        // name is set.
        if (mute)
        {
            Music.stop();
        }
        else
        {
            Music.play();
        }
    }

    public static boolean isMuted()
    {
        return muted;
    }

    public static void setResourceName(String resourceName)
    {
        // A running player keeps its old resource until stop, and the new name is used by the next
        // play.
        Music.resourceName = resourceName;
    }

    public static String getResourceName()
    {
        return resourceName;
    }

    public static void setLoopCount(int loopCount)
    {
        Music.loopCount = loopCount;
    }

    public static void setVolume(int volume)
    {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; the result fits in the stored
        // byte.
        Music.volume = Math.max(0, Math.min(100, volume));
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("audio_VFdPssRg==", true);
            byte[] settingsRecord = new byte[] { (byte)(muted ? 1 : 0), (byte)Music.volume };
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(settingsRecord, 0, settingsRecord.length);
            }
            else
            {
                recordStore.setRecord(1, settingsRecord, 0, settingsRecord.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Without a live control the level is applied later, when play looks up the control.
        if (volumeControl != null)
        {
            volumeControl.setLevel(Music.volume);
        }
    }

    public static int getVolume()
    {
        return volume;
    }

    // public methods
    public static void play()
    {
        // This guard keeps repeated play calls from stacking players and keeps a muted track
        // silent.
        if (muted || player != null || resourceName == null)
        {
            return;
        }
        try
        {
            // The name is resolved through the String class, so it resolves relative to that
            // class's package unless it starts with a slash.
            player = Manager.createPlayer(resourceName.getClass().getResourceAsStream(resourceName), "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
            // The control is requested after start; if it is missing, volumeControl stays null and
            // the stored volume is not applied.
            Control volCtrl = ((Controllable)player).getControl("VolumeControl");
            if (volCtrl == null)
            {
                return;
            }
            volumeControl = (VolumeControl)volCtrl;
            volumeControl.setLevel(volume);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A player that failed to start is closed, so the next play builds a fresh one.
            Music.stop();
        }
    }

    public static void stop()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            // A failed stop is only logged, so close and the field reset below still run and the
            // state always returns to idle.
            player.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        player.close();
        player = null;
        volumeControl = null;
    }
}
