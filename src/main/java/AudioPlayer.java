/*
 * Loads audio clips from MediaRegistry packs into numbered slots, each with a MIME type, and plays
 * them through Manager players on a background thread. Callers post a play or stop command with
 * enqueue or requestStop. The thread started by initialize reads the first command slot under the
 * class lock, acts on it through playClip or stopPlayer, and shifts the queue. The static player,
 * currentClip and timing fields are shared by all of these methods. initialize must run first,
 * because it allocates the arrays that loadClip, clearClip and the queue index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioPlayer  implements Runnable, AudioSource
{

    AudioPlayer()
    {
    }

    static void initialize(int i)
    {
        // The 33 clip slots match the 33 entries of durations, and the command queue has 20 slots.
        mimeTypes = new String[33];
        clips = new ByteArrayInputStream[33];
        commands = new int[20];
        arguments = new int[20];
        instance = new AudioPlayer();
        // The instance is kept so that restartThread can start a fresh thread on the same
        // Runnable.
        thread = new Thread(instance);
        thread.start();
    }

    static boolean isPlaying()
    {
        try
        {
            // Playback is judged by elapsed time against the clip's length from durations, not by
            // asking the player; a looping clip lasts 100 lengths. For example, with clip 0 (8000 ms)
            // started 5000 ms ago, this returns true.
            if(player == null || System.currentTimeMillis() - playStartTime > clipDuration)
                return false;
        }
        catch(Exception _ex)
        {
            return false;
        }
        return true;
    }

    static void loadClip(String s, int i)
    {
        if(i < 0)
            return;
        MediaRegistry.openPack(s);
        // The pack entry index is also the slot index; the stream is kept and rewound on each
        // play.
        clips[i] = new ByteArrayInputStream(MediaRegistry.readEntry(i));
        mimeTypes[i] = MediaRegistry.readString(MediaRegistry.currentEntry);
        if(mimeTypes[i].compareTo("") == 0)
            mimeTypes[i] = "audio/amr";
        MediaRegistry.closePack();
    }

    static boolean hasClip(int i)
    {
        if(i < 0)
            return false;
        return clips != null && i < clips.length && clips[i] != null;
    }

    static void clearClip(int i)
    {
        if(i < 0 || i >= clips.length)
        {
            return;
        } else
        {
            mimeTypes[i] = null;
            // playClip tests clips[i] before mimeTypes[i], so a cleared slot is skipped without
            // reading its null type.
            clips[i] = null;
            return;
        }
    }

    static synchronized void enqueue(int i, boolean loop, int level)
    {
        // A lower level wins while a clip plays: a request is dropped unless its level is below the
        // threshold, the level of the last accepted one.
        if(isPlaying() && level >= threshold)
            return;
        // commandCount is never negative, so each request overwrites slot 0 and leaves one pending
        // command, replacing any that has not yet run.
        if(commandCount >= 0)
            commandCount = 0;
        if(commands != null)
        {
            // For example, with threshold 1000 and a clip playing, level 5 is accepted and sets
            // threshold to 5, and a later level 7 is dropped until playback ends.
            threshold = level;
            commands[commandCount] = 1;
            arguments[commandCount] = i;
        }
        commandCount++;
        looping = loop;
    }

    public static void playDefault(int i)
    {
        playClip(0, false);
    }

    static void playClip(int i, boolean loop)
    {
        if(i < 0)
            return;
        if(clips == null)
            return;
        if(clips[i] == null || mimeTypes[i].compareTo("") == 0)
            return;
        try
        {
            if(isPlaying() && currentClip == i)
                return;
            long now = System.currentTimeMillis();
            // clips after the first two may not interrupt a running clip or follow each other too quickly
            if(i > 1 && now - playStartTime < clipDuration)
                return;
            if(i > 1 && now - lastPlayTime < 500L)
                return;
            stopPlayer();
            // This is set after stopPlayer, because stopPlayer zeroes lastPlayTime.
            lastPlayTime = now;
            // An earlier player consumed the stream, so reset rewinds it to its mark, position 0
            // unless mark was called.
            clips[i].reset();
            player = Manager.createPlayer(clips[i], mimeTypes[i]);
            if(player != null)
            {
                player.setLoopCount(loop ? 100 : 1);
                playStartTime = System.currentTimeMillis();
                // For example, clip 1 looping gives 49000 * 100 = 4,900,000 ms.
                clipDuration = loop ? durations[i] * 100L : durations[i];
                player.start();
            }
            currentClip = i;
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    static final synchronized void requestStop()
    {
        // With playStartTime and clipDuration at zero, isPlaying returns false at once, so the
        // next enqueue is accepted at any level.
        clipDuration = 0L;
        playStartTime = 0L;
        if(commandCount >= 0)
            commandCount = 0;
        if(commands != null)
        {
            commands[commandCount] = 2;
            arguments[commandCount] = -1;
        }
        commandCount++;
    }

    static final void stopPlayer()
    {
        try
        {
            if(player == null)
                return;
            lastPlayTime = 0L;
            playStartTime = 0L;
            // The player is stopped, deallocated and closed in that order, and then dropped;
            // currentClip -1 marks "stopped", unlike the initial -2.
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            currentClip = -1;
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void run()
    {
        do
        {
            if(thread == null)
                break;
            boolean handled = false;
            // The queue is shared with enqueue and requestStop.
            synchronized(AudioPlayer.class)
            {
                // 1 = play, 2 and 3 = stop
                switch(commands[0])
                {
                case 1:
                    // This runs while the class lock is held, so enqueue and requestStop wait
                    // while the player is being created.
                    playClip(arguments[0], looping);
                    handled = true;
                    break;

                case 2:
                case 3:
                    handled = true;
                    stopPlayer();
                    break;

                default:
                    break;
                }
                // shift the command queue by one
                if(commands != null && commandCount > 0)
                {
                    // With one pending command the loop does nothing, and the count drops to 0;
                    // slot 0 then resets to 0, and the default case idles.
                    for(int i = 1; i < commandCount; i++)
                    {
                        commands[i - 1] = commands[i];
                        commands[i] = 0;
                        arguments[i - 1] = arguments[i];
                        arguments[i] = -1;
                    }

                    if(--commandCount == 0)
                    {
                        commands[0] = 0;
                        arguments[0] = -1;
                    }
                }
            }
            // The thread sleeps only when idle, so a waiting command is handled on the next pass.
            if(!handled)
                try
                {
                    Thread.sleep(20L);
                }
                catch(Exception exception) { }
        } while(true);
    }

    public static void restartThread()
    {
        // A new thread starts only if the old one exists and has ended.
        if(thread != null && !thread.isAlive())
        {
            thread = new Thread(instance);
            thread.start();
        }
    }

    private static ByteArrayInputStream clips[];
    private static Player player = null;
    private static int commands[];
    private static int arguments[];
    private static int commandCount = 0;
    private static Thread thread = null;
    private static AudioPlayer instance = null;
    private static boolean looping = false;
    private static String mimeTypes[] = null;
    static int currentClip = -2;
    private static long clipDuration = 0L;
    static long playStartTime = 0L;
    /**
     * These are clip lengths in milliseconds, indexed by slot.
     */
    private static int durations[] = {
        8000, 49000, 7000, 8000, 9000, 10000, 8000, 8000, 9000, 9000, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 
        1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500, 1500
    };
    /**
     * While a clip plays, only levels below this are accepted; it starts at 1000.
     */
    private static int threshold = 1000;
    private static long lastPlayTime = 0L;

}
