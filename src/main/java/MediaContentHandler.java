import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Convenience class for handling both audio and video in a streaming manner 
 * through the media player.
 */
public final class MediaContentHandler implements QueryListener, CommandListener {
    /** The request details. */
	private Channel source;
	/** The resource downloader. */
	private ProxyConfig downloader;
	/** The alert when loading is prompted. */
	private Dialog loadingAlert = null;
	/** The download progress dialog. */
	private Dialog progressDialog = null;
	/** The successful status of media play. */
	private boolean opened;
	/** The alert with confirm and decline action. */
	private Dialog confirmAlert = null;
	/** The resource data. */
	private byte[] data = null;
	/** The type of the MIME content. */
	private String mimeType = null;
	/** Whether the first progress report has been handled. */
	private boolean progressStarted = false;
	/** The alert shown while a DRM message is processed. */
	private Dialog drmAlert = null;
	
    /**
     * Create a new instance of <code>MediaContentHandler</code>.
     * @param request the resource to be downloaded
     */
    public MediaContentHandler(Channel request) {
        this.source = request;
        String type = null;
        // "video/3gp" is normalised only for the support check; source.contentType keeps its
        // value.
        if ("video/3gp".equals(type = this.source.contentType))
        	type = "video/3gpp";
        // Null or non-media types skip both checks.
        if (type != null && (type.startsWith("audio/") || type.startsWith("video/"))) {
			// Check for simple fail condition
			if (!VideoPlayerScreen.isProtocolSupported(type)) {
				opened = false;
				Dialog.showMessage(Strings.get(108));
				return;
			}
			// With setting 43 enabled, audio is refused with error -19 before any download.
			if (type != null && type.startsWith("audio/") && Settings.isEnabled((short)43))
			{
				Dialog.showError(new ActionException2(-19));
				return;
			}
		}
        String location = null;
        // With setting 37 enabled, a location not starting with "/" asks first; OK then calls
        // openStream.
        if ((location = this.source.location) != null && !location.startsWith("/") && Settings.isEnabled((short)37)) {
            loadingAlert = Dialog.createPrompt(Strings.format(104, new String[]{this.source.title}), 3, this);
            ScreenManager.getInstance().show(loadingAlert);
        }
        else
        	openStream();
    }
    
    /**
     * Download or stream the content from a URL endpoint. 
     */
	private void openStream() {
		String location;
		// Stream remotely if possible
		if ((location = source.location) != null && (location.startsWith("rtsp://") || location.startsWith("rtp://"))) {
			VideoPlayerScreen view = new VideoPlayerScreen(source, location);
			ScreenManager.getInstance().show(view);
			view.startInThread();
		}
		else if (progressDialog == null) {
			progressDialog = Dialog.createProgress(Strings.get(105), this, 0);
			ScreenManager.getInstance().show(progressDialog);
			if (location != null) {
				downloader = new ProxyConfig(location, this);
				downloader.contentType = source.contentType;
				// opened turns true only once the request is queued.
				if (RequestDispatcher.getInstance().enqueue(downloader)) {
					opened = true;
					return;
				}
			}
			opened = false;
			ScreenManager.getInstance().remove(progressDialog);
			progressDialog = null;
			Dialog.showMessage(Strings.get(106));
		}
	}

    /**
     * Resolve the media mime-type, from the given type, the downloader's type
     * or the file extension.
     */
    private static String resolveMimeType(ProxyConfig connection, String mimeType)
    {
        String retVal = null;
		// An explicit type wins. Next comes the downloader's type, with text/xml discarded and
		// audio/mid mapped to audio/midi. The URL extension is the last resort.
		if (mimeType != null && !mimeType.equals(""))
		{
			retVal = mimeType;
		}
		else if (connection != null)
        {
            String temp = (retVal = connection.contentType);
            if (temp != null && temp.startsWith("text/xml")) {
            	retVal = null;
            }
            else if ("audio/mid".equals(retVal))
            {
                retVal = "audio/midi";
            }
            // Fall back to the file extension
            if (retVal == null)
            {
                // The downloader must be an AppInfo with a non-null url. Matching ignores case, so
                // "Song.MP3" yields audio/mpeg3. Unknown extensions return null.
                temp = connection.serverUri.toLowerCase();
                if (temp.endsWith(".jpg") || temp.endsWith(".jpeg") || temp.endsWith(".jpe"))
                {
                    retVal = "image/jpeg";
                }
                else if (temp.endsWith(".png"))
                {
                    retVal = "image/png";
                }
                else if (temp.endsWith(".gif"))
                {
                    retVal = "image/gif";
                }
                else if (temp.endsWith(".bmp"))
                {
                    retVal = "image/bmp";
                }
                else if (temp.endsWith(".wav"))
                {
                    retVal = "audio/wav";
                }
                else if (temp.endsWith(".mid"))
                {
                    retVal = "audio/midi";
                }
                else if (temp.endsWith(".mp3"))
                {
                    retVal = "audio/mpeg3";
                }
                else if (temp.endsWith(".mp4"))
                {
                    retVal = "audio/mpeg4";
                }
                else if (temp.endsWith(".au"))
                {
                    retVal = "audio/basic";
                }
                else if (temp.endsWith(".awb"))
                {
                    retVal = "audio/amr-wb";
                }
                else if (temp.endsWith(".amr"))
                {
                    retVal = "audio/amr";
                }
                else if (temp.endsWith(".aac"))
                {
                    retVal = "audio/mp4";
                }
                else if (temp.endsWith(".wma"))
                {
                    retVal = "audio/x-ms-wma";
                }
                else if (temp.endsWith(".3gp"))
                {
                    retVal = "video/3gpp";
                }
            }
        }
        return retVal;
    }
    
    /**
     * Handle state change in the downloading media.
     * 
     * @param source the class causing the state change
     * @param state the new state of <code>source</code>
     */
    public final void onStateChange(Object source, short state) {
        
    }
    
    /**
     * Always returns <code>false</code>.
     * 
     * @return <code>false</code>
     */
    public final boolean isLive() {
        return false;
    }
    
    /**
     * Callback method for receiving download progress report.       
     * 
     * @param receivedBytes the total number of received bytes upto 
     * the time of invocation
     * @param totalBytes the total bytes of data to be received
     */
    public final void updateProgress(long receivedBytes, long totalBytes) {
        if (!progressStarted) {
        	// The free-space check runs once, on the first report. DRM-wrapped originals need
        	// twice the total: 500000 bytes checks for 1000000.
        	long requiredBytes = totalBytes;
        	// Check for DRM protected content
			if (source.originalType != null && source.originalType.indexOf("application/vnd.oma.drm.") != -1) {
				requiredBytes *= 2;
			}
			// A ClassNotFoundException skips the check and the download continues.
			try {
				if (!BaseInstaller.getInstance().hasRoomFor(requiredBytes) ) {
					Dialog.showError(new ActionException2(-9));
			        downloader.cancel();
				}
			}
			catch (ClassNotFoundException ignore) {
			}
            // Set even after a failed check, so the error appears once.
            progressStarted = true;
        }
        if (progressDialog != null) {
        	progressDialog.onTotal(totalBytes);
        	progressDialog.onProgress(receivedBytes);
        }
    }
    
    /**
     * Called when the download completes.
     * 
     * @param object the source which received the data
     * @param bytes actual byte array of downloaded content
     */
    public final void onDataReceived(Object object, byte[] bytes) {
    	// DrmMessageReader calls back here with this handler. An open DRM alert marks that second
    	// completion, which only closes the alert.
    	if (drmAlert != null) {
    		ScreenManager.getInstance().remove(drmAlert);
    		drmAlert = null;
    		return;
    	}
    	ActionException2 error = null;
        // Cleared first so a later onError does not report this finished download.
        opened = false;
    	try {
            // Start playing media, either after download or confirm
            if ((mimeType = resolveMimeType(downloader, source.contentType)) != null) {
	            if (mimeType.startsWith("image/")) {
	            	VideoPlayerScreen view = new VideoPlayerScreen(source, mimeType, bytes);
					ScreenManager.getInstance().show(view);
					view.startInThread();
	            }
	            else if (mimeType.startsWith("audio/")) {
	    			if (!Settings.isEnabled((short)46)) {
	    				VideoPlayerScreen view = new VideoPlayerScreen(source, mimeType, bytes);
	    				ScreenManager.getInstance().show(view);
	    				view.startInThread();
	    				return;
	    			}
	    			// The audio is held in data until the user confirms; playing happens in
	    			// commandAction.
	    			confirmAlert = Dialog.createPrompt(Strings.get(112), 3, this);
	    			this.data = bytes;
	    			ScreenManager.getInstance().show(confirmAlert);
	    			return;
	            }
	            else if (mimeType.startsWith("video/")) {
	            	VideoPlayerScreen view = new VideoPlayerScreen(source, mimeType, bytes);
	      			ScreenManager.getInstance().show(view);
	      			view.startInThread();
	            }
	            else if (mimeType.equals("application/vnd.oma.drm.message"))
	            {
	                try {
	                	// The progress dialog is dismissed here and again in finally, which also
	                	// clears it.
	                	ScreenManager.getInstance().remove(progressDialog);
	                	drmAlert = Dialog.createModal(Strings.get(363), null, 2, 0);
	                    ScreenManager.getInstance().show(drmAlert);
	                    new DrmMessageReader(bytes, true, this);
	                }
	                catch (ActionException2 e)
	                {
	                	error = e;
	                }
	            }
	            // Unsupported formats
	            else {
	            	error = new ActionException2(-18);
	            }
	        }
        }
        catch (OutOfMemoryError e) {
        	// Give up quietly when memory runs out
        }
        finally {
            downloader = null;
            if (error != null) {
            	Dialog.showError(error);
            }
            ScreenManager.getInstance().remove(progressDialog);
            progressDialog = null;
        }
    }
   
    /**
     * Handle errors of the media downloading.
     * 
     * @param source - the source which encountered the error
     * @param exception - the exception instance
     */
    public final boolean onError(Object source, ActionException2 exception)
    {
    	// Errors are shown only while a queued download is open, so a failure is reported once.
    	if (opened) {
			opened = false;
			Dialog.showError(exception);
			ScreenManager.getInstance().remove(loadingAlert);
            ScreenManager.getInstance().remove(progressDialog);
            progressDialog = null;
		}
    	if (drmAlert != null) {
    		ScreenManager.getInstance().remove(drmAlert);
    		drmAlert = null;
    	}
        downloader = null;
        return true;
    }

	/**
	 * Add another event to the event log; ignored here.
	 * 
	 * @param e
	 *            the event instance
	 */
	public final void addEvent(ConnectionOptions e) {
	}
	    
    /**
     * Respond to user command with prompted media streaming.
     * 
     * @param c the command selected
     * @param d the screen on which the command was selected
     */
    public final void commandAction(Command c, Displayable d) {
    	// Fail-safe filter for non-responsive prompts
        if (!(d instanceof Dialog || d == ScreenManager.getInstance().peekScreen()))
            return;
        if (d instanceof Dialog) {
            // Prompts are told apart by the dialog currently shown, not by d.
            if (Dialog.current == confirmAlert) {
                if (c == CommandBar.ok) {
                    try {
                		VideoPlayerScreen view = new VideoPlayerScreen(source, mimeType, data);
      	      			ScreenManager.getInstance().show(view);
      	      			view.startInThread();
                    }
                    catch (OutOfMemoryError oom) {
                    	// Nothing can be played without memory
                    }
	            	catch (Exception e) {
	            		Dialog.showError(new ActionException2(-20, null, null, e.getMessage()));
	            	}
                    // The prompt closes whether or not playing succeeded.
                    ScreenManager.getInstance().remove(confirmAlert);
                }                 
                else if (c == CommandBar.done) {
                    ScreenManager.getInstance().remove(confirmAlert);
                }
                return;
            }
            else if (Dialog.current == loadingAlert) {
            	if (c == CommandBar.ok) {
            		ScreenManager.getInstance().remove(loadingAlert);
            		openStream();
            	}
            	else if (c == CommandBar.done) {
            		opened = false;
            		ScreenManager.getInstance().remove(loadingAlert);
                    ScreenManager.getInstance().remove(progressDialog);
            	}
            }
        }
        // Cancel applies even when no prompt matched; downloader is null once a download has
        // completed or failed.
        if (c == CommandBar.cancel) {
			RequestDispatcher.getInstance().remove(downloader);
		}
    }
}
