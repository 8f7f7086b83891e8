/*
 * Launches MediaRegistry headless in the emulator through the system class loader, and expects
 * clip 0 to be playing, all 33 slots loaded and running set.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class MediaRegistryTest
{

    @Test
    public void startsInEmulatorWithAllSlotsAndPlaysDefault() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "MediaRegistry"});
        assertTrue(AudioPlayerTest.waitFor(() -> AudioPlayer.currentClip == 0 && AudioPlayer.isPlaying()));
        for(int i = 0; i < 33; i++)
            assertTrue(AudioPlayer.hasClip(i));
        assertTrue(MediaRegistry.running);
    }
}
