import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: starts the sound worker and PollTask, and reads clips from a pack. A pack
 * holds, for each slot in order, an int length, that many bytes of clip data and the clip's MIME
 * type as a UTF string.
 */
public final class MediaRegistry extends MIDlet
{

    public MediaRegistry()
    {
    }

    static void openPack(String s)
    {
        currentEntry = new DataInputStream(MediaRegistry.class.getResourceAsStream(s));
    }

    static byte[] readEntry(int i)
    {
        try
        {
            for(int j = 0; j < i; j++)
            {
                currentEntry.skipBytes(currentEntry.readInt());
                currentEntry.readUTF();
            }
            byte data[] = new byte[currentEntry.readInt()];
            currentEntry.readFully(data);
            return data;
        }
        catch(IOException ioexception)
        {
            return null;
        }
    }

    static String readString(DataInputStream in)
    {
        try
        {
            return in.readUTF();
        }
        catch(IOException ioexception)
        {
            return null;
        }
    }

    static void closePack()
    {
        try
        {
            currentEntry.close();
        }
        catch(IOException ioexception) { }
    }

    static void poll()
    {
        AudioPlayer.restartThread();
    }

    protected void startApp()
    {
        if(running)
            return;
        running = true;
        AudioPlayer.initialize(0);
        new Thread(new PollTask()).start();
        for(int i = 0; i < 33; i++)
            AudioPlayer.loadClip("/sounds.pak", i);
        AudioPlayer.enqueue(0, false, 0);
    }

    protected void pauseApp()
    {
        AudioPlayer.requestStop();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        AudioPlayer.requestStop();
    }

    static DataInputStream currentEntry;
    static volatile boolean running = false;
}
