/*
 * MIDlet entry point that builds the shared MusicPlayer and Engine on first start and shows the
 * Engine on every start. Pausing mutes and pauses the engine; destroying clears its loop flags,
 * drops Engine.instance and opens Links.exitUrl when one is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNYN extends MIDlet
{

    public GloftNYN()
    {
    }

    public final void startApp()
    {
        instance = this;
        // When Engine.instance already exists, the game is only shown again, not rebuilt; the call
        // after new Engine() relies on the constructor having set Engine.instance.
        if(Engine.instance == null)
        {
            musicPlayer = new MusicPlayer();
            new Engine();
            Engine.instance.start();
        }
        Display.getDisplay(this).setCurrent(Engine.instance);
    }

    public final void destroyApp(boolean unconditional)
    {
        if(Links.exitUrl != null)
            try {
                instance.platformRequest(Links.exitUrl);
            } catch(Exception e) {
                System.out.println("exception in platformRequest");
            }
        Display.getDisplay(this).setCurrent(null);
        if(Engine.instance != null)
        {
            // Both loop flags are cleared while the reference is still held. Nulling instance
            // afterwards means a later startApp builds a new Engine and MusicPlayer.
            Engine.instance.running = false;
            Engine.instance.loopRunning = false;
        }
        Engine.instance = null;
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        musicPlayer.activate();
        Engine.muted = true;
        Engine.instance.pause();
    }

    public MusicPlayer musicPlayer;
    public static GloftNYN instance;
}
