/*
 * Tests AudioPlayer's clip slots, direct play, queued play on its worker thread and stopping,
 * against the emulator's player, after the game has been started once for the whole class. Each
 * test begins from a stopped worker and watches shared static state such as currentClip through
 * waitFor. Any test that clears or replaces a slot loads it back from /sounds.pak, so later tests
 * still find every slot filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AudioPlayerTest
{

    /**
     * Checks the condition up to 150 times, 20 ms apart (about three seconds), then returns its
     * last value, so callers assert on the result rather than rely on a timeout.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for(int i = 0; i < 150 && !condition.getAsBoolean(); i++)
            Thread.sleep(20L);
        return condition.getAsBoolean();
    }

    // The emulator keeps its open players in a plain list, which the worker's close and the
    // close that a clip's STOP event sets off can change at once; the tests put it behind a lock.
    static void lockEmulatorPlayers() throws Exception
    {
        // The field is static, hence set with a null target; it must be replaced before any player
        // opens, since entries already in the old list are not carried over.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        players.set(null, new ArrayList<Object>()
        {
            public synchronized boolean add(Object o) { return super.add(o); }
            public synchronized boolean remove(Object o) { return super.remove(o); }
        });
    }

    @BeforeClass
    public static void startGame() throws Exception
    {
        lockEmulatorPlayers();
        new MediaRegistry().startApp();
    }

    // Each test starts once the worker has stopped the sound and released its player.
    @Before
    public void stop() throws InterruptedException
    {
        AudioPlayer.requestStop();
        waitFor(() -> AudioPlayer.currentClip == -1);
        // The result of waitFor is not checked here: after about three seconds the test starts
        // whatever state the worker is in.
        Thread.sleep(40L);
    }

    @Test
    public void loadClipTakesTypeFromPackAndFallsBackToAmr() throws Exception
    {
        // Slot -1 is out of range and must be taken without error; slot 0 is then replaced by the
        // untyped pack's clip.
        AudioPlayer.loadClip("/untyped.pak", -1);
        AudioPlayer.loadClip("/untyped.pak", 0);
        AudioPlayer.playClip(0, false);
        // audio/amr is asked for and the emulator has no player for it
        assertEquals(0, AudioPlayer.currentClip);
        assertFalse(AudioPlayer.isPlaying());
        // Reloading slot 0 restores the clip the other tests expect.
        AudioPlayer.loadClip("/sounds.pak", 0);
        AudioPlayer.playClip(0, false);
        assertTrue(AudioPlayer.isPlaying());
    }

    @Test
    public void hasAndClearClipAnswerOnlyInRange()
    {
        assertFalse(AudioPlayer.hasClip(-1));
        assertFalse(AudioPlayer.hasClip(33));
        AudioPlayer.clearClip(-1);
        AudioPlayer.clearClip(33);
        // Slot 32 is the last of the 33 that startApp loads; once it is cleared, playClip leaves
        // no current clip, and the last step loads it back.
        AudioPlayer.clearClip(32);
        assertFalse(AudioPlayer.hasClip(32));
        assertTrue(AudioPlayer.hasClip(31));
        AudioPlayer.playClip(32, false);
        assertEquals(-1, AudioPlayer.currentClip);
        AudioPlayer.loadClip("/sounds.pak", 32);
    }

    @Test
    public void enqueuePlaysOnWorkerAndDropsRequestsNotBelowLevel() throws Exception
    {
        AudioPlayer.enqueue(2, true, 5);
        assertTrue(waitFor(() -> AudioPlayer.currentClip == 2));
        // Level 5 equals the level of the running request, so it is dropped; level 4 is below it
        // and replaces clip 2.
        AudioPlayer.enqueue(0, false, 5);
        Thread.sleep(200L);
        assertEquals(2, AudioPlayer.currentClip);
        AudioPlayer.enqueue(1, false, 4);
        assertTrue(waitFor(() -> AudioPlayer.currentClip == 1));
    }

    @Test
    public void playClipDoesNotRestartRunningClipAndIgnoresNegative() throws Exception
    {
        AudioPlayer.playClip(0, false);
        // An unchanged start time after a 20 ms gap shows that the second call did not restart
        // clip 0.
        long started = AudioPlayer.playStartTime;
        Thread.sleep(20L);
        AudioPlayer.playClip(0, false);
        AudioPlayer.playClip(-1, false);
        assertEquals(started, AudioPlayer.playStartTime);
        assertEquals(0, AudioPlayer.currentClip);
    }

    @Test
    public void playClipKeepsRunningClipAgainstLaterClips() throws Exception
    {
        AudioPlayer.playClip(12, false);
        AudioPlayer.playClip(13, false);
        assertEquals(12, AudioPlayer.currentClip);
        assertTrue(waitFor(() -> !AudioPlayer.isPlaying()));
        AudioPlayer.playClip(13, false);
        assertEquals(13, AudioPlayer.currentClip);
        // the first two clips replace a running one
        AudioPlayer.playClip(1, true);
        // Clip 5, asked for while looping clip 1 plays, is ignored.
        AudioPlayer.playClip(5, false);
        assertEquals(1, AudioPlayer.currentClip);
        assertTrue(AudioPlayer.isPlaying());
    }

    @Test
    public void playDefaultPlaysClipZero()
    {
        AudioPlayer.playDefault(7);
        assertEquals(0, AudioPlayer.currentClip);
        assertTrue(AudioPlayer.isPlaying());
    }

    @Test
    public void requestStopEndsPlayingAtOnceAndWorkerReleasesPlayer() throws Exception
    {
        AudioPlayer.playClip(1, true);
        AudioPlayer.requestStop();
        // isPlaying turns false at once, while currentClip reaches -1 only after the worker has
        // closed the player.
        assertFalse(AudioPlayer.isPlaying());
        assertTrue(waitFor(() -> AudioPlayer.currentClip == -1));
        // a clip asked for while the worker closes the stopped player is played after it
        AudioPlayer.playClip(1, true);
        AudioPlayer.requestStop();
        Thread.sleep(100L);
        AudioPlayer.enqueue(2, false, 0);
        assertTrue(waitFor(() -> AudioPlayer.currentClip == 2));
    }

    @Test
    public void isPlayingEndsWithClipDuration() throws Exception
    {
        AudioPlayer.playClip(10, false);
        assertTrue(AudioPlayer.isPlaying());
        assertTrue(waitFor(() -> !AudioPlayer.isPlaying()));
        // An ended clip stays current until something stops or replaces it.
        assertEquals(10, AudioPlayer.currentClip);
        // a looping clip plays on past one length
        AudioPlayer.playClip(11, true);
        Thread.sleep(1600L);
        assertTrue(AudioPlayer.isPlaying());
    }

    @Test
    public void pollRevivesEndedWorker() throws Exception
    {
        // slot 40 does not exist: the worker ends on it
        AudioPlayer.enqueue(40, false, 0);
        Thread.sleep(100L);
        // MediaRegistry.poll calls AudioPlayer.restartThread; the test expects the worker to take
        // clip 2 within waitFor's three seconds.
        AudioPlayer.enqueue(2, false, 0);
        assertTrue(waitFor(() -> AudioPlayer.currentClip == 2));
    }
}
