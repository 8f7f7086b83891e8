/**
 * Calls MediaRegistry.poll about once a second for as long as MediaRegistry.running stays true.
 */
final class PollTask
    implements Runnable
{

    PollTask()
    {
    }

    public final void run()
    {
        while(MediaRegistry.running) 
        {
            MediaRegistry.poll();
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception _ex) { }
        }
    }
}
