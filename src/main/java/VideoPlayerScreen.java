/*
 * Plays media from a remote uri or an in-memory byte array, with the channel title shown above.
 * startInThread runs initPlayer on a new thread, which creates, realizes, prefetches and starts
 * the Player; video is drawn directly on this canvas, while audio gets a volume bar and, once
 * started, a progress bar that run refreshes every 100 ms. playerUpdate swaps the play, pause,
 * stop and back commands as player events arrive, and release tears everything down and removes
 * the screen. volume is static, so the last level carries over to the next screen.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayerScreen extends MessageScreen implements CommandListener, 
                                                                         PlayerListener, Runnable
{
    /**
     * Only one of this and windowedCommand is on the screen at a time; setFullScreen swaps them.
     */
    private final Command fullScreenCommand  = new Command(Strings.get(506), Strings.get(504), Command.SCREEN, 3);
    private final Command windowedCommand = new Command(Strings.get(507), Strings.get(505), Command.SCREEN, 3);
    /**
     * Shared by all instances, starting at 50; VolumeControl levels run from 0 to 100.
     */
    private static int volume = 50;

    private CommandBar commandSet = new CommandBar(this);
    private Channel source;
    private String mimeType = null;
    /**
     * Bytes played when uri is null; also decoded into frame.
     */
    private byte[] data = null;
    private String uri = null;
    private TextBlock layout = null;
    private VolumeBar volumeBar = null;
    private ProgressBar progressBar = null;
    private Dialog loadingAlert = null;
    /**
     * Decoded from data only when the bytes form an image; its size sets the windowed video size.
     */
    private Image frame = null;
    private Player player;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    /**
     * True between a STARTED event and a stop, end or device loss; decides which commands are
     * swapped.
     */
    private boolean playing = false;
    /**
     * Set on the first STARTED event, which adds the progress bar and hides the loading dialog.
     */
    private boolean started = false;
    /**
     * Set by release; ends the progress polling loop.
     */
    private boolean released = false;

    public VideoPlayerScreen(Channel channel, String mimeType, byte[] data)
    {
        this(channel);
        this.mimeType = mimeType;
        // The "video/3gp" type is renamed to "video/3gpp" before being passed to the player.
        if (this.mimeType.equals("video/3gp"))
        {
            this.mimeType = "video/3gpp";
        }
        this.data = data;
        try
        {
            this.frame = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the loading dialog right away; the first STARTED event or release hides it.
     */
    public VideoPlayerScreen(Channel channel, String uri)
    {
        this(channel);
        this.uri = uri;
        showLoading();
    }

    /**
     * Adds a 30-high row with the channel title when a channel is given.
     */
    private VideoPlayerScreen(Channel holder)
    {
        super(Strings.get(103), false);
        this.source = holder;
        initCommands();
        setCommandListener(this);
        if (holder != null)
        {
            layout = new TextBlock();
            TextStyle style = Resources.getInstance().getStyle((short) 402);
            layout.setText(holder.title, style, 2, 17);
            ComponentSlot slot = new ComponentSlot(layout);
            slot.setMargin(0, 0);
            slot.setSize(0, 30);
            super.content.add(slot);
        }
    }


    /**
     * Full screen places the video at the origin; windowed mode sizes it to frame when known and
     * centres it, so a 176x144 display on a 240x320 canvas sits at (32, 88). The opposite command
     * is then offered. Without a video control nothing happens, and a MediaException leaves the
     * commands unchanged.
     */
    private void setFullScreen(boolean on)
    {
        if (videoControl == null)
        {
            return;
        }

        try
        {
            videoControl.setDisplayFullScreen(on);
            int x, y;
            if (on)
            {
                x = 0;
                y = 0;
            }
            else
            {
                if (frame != null)
                {
                    videoControl.setDisplaySize(frame.getWidth(), frame.getHeight());
                }
                x = (getWidth() - videoControl.getDisplayWidth()) / 2;
                y = (getHeight() - videoControl.getDisplayHeight()) / 2;
            }
            videoControl.setDisplayLocation(x, y);
            addCommand(on ? windowedCommand : fullScreenCommand);
            removeCommand(on ? fullScreenCommand : windowedCommand);
        }
        catch (MediaException e)
        {
        }
    }

    /**
     * Player creation and prefetch can block, so they run on a new thread rather than the
     * caller's.
     */
    public final void startInThread()
    {
        new Thread()
        {
            private final VideoPlayerScreen screen = VideoPlayerScreen.this;

            public final void run()
            {
                VideoPlayerScreen.startPlayback(screen);
            }
        }.start();
    }

    /**
     * Controls are looked up only after realize, and the display mode is set before sizing and
     * showing the video. IOException shows error -18, a SecurityException releases the player and
     * shows message 113, and the finally block runs garbage collection and repaints in every case.
     */
    private void initPlayer()
    {
        try
        {
            if (uri != null)
            {
                player = Manager.createPlayer(uri);
            }
            else
            {
                InputStream in = new ByteArrayInputStream(data);
                player = Manager.createPlayer(in, mimeType);
                in.close();
            }
            player.addPlayerListener(this);
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            if (videoControl != null)
            {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                setFullScreen(false);
                videoControl.setVisible(true);
            }
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(volume);
                // A volume bar is shown only for audio, with no video control.
                if (videoControl == null)
                {
                    volumeBar = new VolumeBar();
                    ComponentSlot slot = new ComponentSlot(volumeBar);
                    volumeBar.setLevel(volume);
                    slot.setMargin(10, 10);
                    slot.setBounds(80, 100);
                    super.content.add(slot);
                }
            }
            player.prefetch();
            player.start();
        }
        catch (IOException e)
        {
            showError(true);
        }
        catch (MediaException e)
        {
            // Messages containing "error" are reported as -19. Anything else, no message
            // included, is reported as -18, which means an incompatible format.
            if (e.getMessage() != null && e.getMessage().indexOf("error") != -1)
            {
                showError(false);
            }
            else
            {
                showError(true);
            }
        }
        catch (SecurityException e)
        {
            release();
            Dialog.showMessage(Strings.get(113));
        }
        finally
        {
            MoshUtil.collectGarbage();
            this.refresh();
        }
    }

    /**
     * Setting released first stops the polling thread; a second call skips the null player and
     * still removes the screen and the loading dialog.
     */
    private void release()
    {
        released = true;
        videoControl = null;
        volumeControl = null;
        if (player != null)
        {
            player.removePlayerListener(this);
            try
            {
                player.deallocate();
            }
            catch (IllegalStateException e)
            {
            }
            player.close();
        }
        player = null;
        ScreenManager.getInstance().remove(this);
        hideLoading();
    }

    private void showLoading()
    {
        // At most one loading dialog exists; hideLoading clears the field so a later buffering
        // event can show a new one.
        if (loadingAlert == null)
        {
            loadingAlert = Dialog.createModal(Strings.get(503), null, 0,
                                             0);
            ScreenManager.getInstance().show(loadingAlert);
        }
    }

    private void hideLoading()
    {
        if (loadingAlert != null)
        {
            ScreenManager.getInstance().remove(loadingAlert);
            loadingAlert = null;
        }
    }

    /**
     * -18 stands for an incompatible format and -19 for any other failure; release always follows
     * the dialog.
     */
    private void showError(boolean incompatible)
    {
        ActionException2 error = null;
        if (incompatible)
        {
            error = new ActionException2(-18);
        }
        else
        {
            error = new ActionException2(-19);
        }
        Dialog.showError(error);
        release();
    }

    private void initCommands()
    {
        commandSet.addCommand(CommandBar.back);
        if (source != null)
        {
            CommandRegistry.attach(source, commandSet);
        }
        // Back is added before the channel's own commands, then swapCommands runs on the whole
        // set.
        commandSet.swapCommands();
    }

    /**
     * True when the platform lists at least one protocol for the content type.
     */
    public static boolean isProtocolSupported(String contentType)
    {
        String[] protocols = Manager.getSupportedProtocols(contentType);
        if ((protocols == null) || (protocols.length <= 0))
        {
            return false;
        }
        return true;
    }

    public final void keyPressed(int keyCode)
    {
        if (volumeControl != null)
        {
            try
            {
                switch (getGameAction(keyCode))
                {
                    case Canvas.LEFT:
                        // LEFT lowers the volume by 10 and RIGHT raises it. RIGHT_TO_LEFT reverses
                        // the direction.
                        volume = volume - (MoshUtil.RIGHT_TO_LEFT ? - 10 : 10);
                        break;
                    case Canvas.RIGHT:
                        volume = volume + (MoshUtil.RIGHT_TO_LEFT ? - 10 : 10);
                        break;
                }

                volumeControl.setLevel(volume);
                // The level is read back, so a value the control clamps, such as 100 + 10, is
                // stored as 100; other keys just set the same level again.
                volume = volumeControl.getLevel();
            }
            catch (IllegalArgumentException e)
            {
            }
        }
        super.keyPressed(keyCode);
    }

    public final void commandAction(Command command, Displayable screen)
    {
        // playMedia resumes playback. pauseMedia stops and keeps the position. stopMedia stops and
        // rewinds to 0.
        if (command == CommandBar.playMedia)
        {
            if (player != null)
            {
                try
                {
                    player.start();
                }
                catch (MediaException e)
                {
                }
            }
        }
        else if ((command == CommandBar.stopMedia) || (command == CommandBar.pauseMedia))
        {
            if (player != null)
            {
                try
                {
                    player.stop();
                }
                catch (MediaException e)
                {
                }
                if (command == CommandBar.stopMedia)
                {
                    try
                    {
                        player.setMediaTime(0);
                    }
                    catch (MediaException e)
                    {
                    }
                }
            }
        }
        else if (command == CommandBar.back)
        {
            release();
        }
        else if ((command == CommandBar.buy) || (command == CommandBar.download))
        {
            release();
            // The second argument is true for buy and false for download; the player is released
            // first.
            Navigator.open(source, command != CommandBar.download);
        }
        else if (command == fullScreenCommand)
        {
            setFullScreen(true);
        }
        else if (command == windowedCommand)
        {
            setFullScreen(false);
            refresh();
        }
    }

    public final void playerUpdate(Player instance, String event, Object data)
    {
        // Events are ignored while the duration is 0; an unknown duration (-1) still passes.
        if (instance.getDuration() == 0)
        {
            return;
        }
        if (event == PlayerListener.STARTED)
        {
            if (!started)
            {
                started = true;
                // The progress bar and its polling thread exist only for audio.
                if (videoControl == null)
                {
                    progressBar = new ProgressBar();
                    ComponentSlot slot = new ComponentSlot(progressBar);
                    progressBar.total = (int)instance.getDuration();
                    progressBar.setProgress((int)instance.getMediaTime());
                    slot.setMargin(10, 10);
                    slot.setSize(30, 20);
                    super.content.add(slot);
                    new Thread(this).start();
                    refresh();
                }
                hideLoading();
            }
            // Coming from a stopped state, play and back are replaced by pause and stop.
            if (!playing)
            {
                removeCommand(CommandBar.playMedia);
                removeCommand(CommandBar.back);
                addCommand(CommandBar.pauseMedia);
                addCommand(CommandBar.stopMedia);
            }
            playing = true;
        }
        else if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED_AT_TIME)
                     || (event == PlayerListener.STOPPED)
                     || (event == PlayerListener.ERROR) || (event == PlayerListener.CLOSED))
        {
            if (playing)
            {
                removeCommand(CommandBar.pauseMedia);
                removeCommand(CommandBar.stopMedia);
                addCommand(CommandBar.playMedia);
                addCommand(CommandBar.back);
            }
            try
            {
                // Any end, error or close rewinds to 0, so playMedia restarts from the beginning. A
                // stop keeps the position: pauseMedia pauses there, and stopMedia rewinds by
                // itself.
                if (event != PlayerListener.STOPPED)
                {
                    instance.setMediaTime(0);
                }
            }
            catch (MediaException e)
            {
            }
            playing = false;
        }
        else if (event == PlayerListener.DEVICE_UNAVAILABLE)
        {
            // If playback never started, error -19 is shown and the player released; otherwise
            // play is offered again from position 0.
            if (playing)
            {
                removeCommand(CommandBar.pauseMedia);
                removeCommand(CommandBar.stopMedia);
                addCommand(CommandBar.back);
                if (!started)
                {
                    removeCommand(CommandBar.playMedia);
                    showError(false);
                }
                else
                {
                    addCommand(CommandBar.playMedia);
                }
                playing = false;
                try
                {
                    instance.setMediaTime(0);
                }
                catch (MediaException e)
                {
                }
            }
        }
        else if (event == PlayerListener.DEVICE_AVAILABLE)
        {
            // Play and back are offered again once the device returns.
            addCommand(CommandBar.playMedia);
            addCommand(CommandBar.back);
        }
        else if (event == PlayerListener.VOLUME_CHANGED)
        {
            // Keeps the shared volume and the bar in step with changes made outside keyPressed.
            if (volumeControl != null)
            {
                volume = volumeControl.getLevel();
            }
            if (volumeBar != null)
            {
                volumeBar.setLevel(volumeControl.getLevel());
            }
        }
        else if (event == PlayerListener.BUFFERING_STARTED)
        {
            showLoading();
        }
        else if (event == PlayerListener.BUFFERING_STOPPED)
        {
            hideLoading();
        }


    }

    /**
     * Polls every 100 ms, copying duration and position into the progress bar until release sets
     * released.
     */
    public final void run()
    {
        do
        {
            progressBar.total = (int)player.getDuration();
            progressBar.setProgress((int)player.getMediaTime());
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
        while ((progressBar != null) && (!released));
    }

    /**
     * Entry point for the thread that startInThread launches.
     */
    public static void startPlayback(VideoPlayerScreen screen)
    {
        screen.initPlayer();
    }
}
