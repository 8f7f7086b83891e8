/*
 * Drives the MIDlet's lifecycle by hand alongside a second PollTask thread. pauseApp must stop the
 * sound at once and let the worker release its player, and destroyApp must clear running so the
 * polling thread ends within two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PollTaskTest
{

    @Test
    public void pauseStopsSoundAndDestroyEndsPolling() throws Exception
    {
        AudioPlayerTest.lockEmulatorPlayers();
        MediaRegistry midlet = new MediaRegistry();
        midlet.startApp();
        assertTrue(AudioPlayerTest.waitFor(() -> AudioPlayer.currentClip == 0));
        Thread poll = new Thread(new PollTask());
        poll.start();
        midlet.pauseApp();
        assertFalse(AudioPlayer.isPlaying());
        assertTrue(AudioPlayerTest.waitFor(() -> AudioPlayer.currentClip == -1));
        // a resume starts nothing again
        midlet.startApp();
        Thread.sleep(200L);
        assertEquals(-1, AudioPlayer.currentClip);
        midlet.destroyApp(true);
        poll.join(2000L);
        assertFalse(poll.isAlive());
        assertFalse(MediaRegistry.running);
    }
}
