import java.util.Hashtable;

/**
 * Handles action requests from the server: skin, client, cache and master server updates.
 */
public final class UpdateActionHandler extends BaseActionHandler implements ActionListener {
	/** Source for the message */
	private ResponseHandler2 source;

	private int actionLevel = -1;	
	private String actionType;
	private String actionTarget;

	/** Skips the user confirmation */
	private boolean forced;
	
	private String updateId;
	private String updateVersion;
	private String updateUri;

	/** Receives text of the message */
	private QueryHandler messageHandler = null;

	/** Receives the detail element */
	private DetailParser detailParser = null;
	
	/** Set after a new master server URI was saved. */
	private boolean pendingRollback = false;

	public UpdateActionHandler(ResponseHandler2 source) {
		this.source = source;
	}

	public final XmlHandler createChildHandler(final String name, final int level, final Hashtable attributes, String text) {
		if (name.equals("message")) { //$NON-NLS-1$
			messageHandler = new QueryHandler(source, name);
			return messageHandler;
		} else if (name.equals("detail")) { //$NON-NLS-1$
			detailParser = new DetailParser();
			return detailParser;
		}
		
		return null;
	}

	public final void startElement(final String name, final int level, final Hashtable attributes, String text) throws ActionException2 {
		if (name.equals("actionRequest")) { //$NON-NLS-1$		
			// what to do
			actionLevel = level;
			actionType = (String) attributes.get("type"); //$NON-NLS-1$
			actionTarget = (String) attributes.get("target"); //$NON-NLS-1$
			forced = "true".equals(attributes.get("force")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (name.equals("updateDetails")) { //$NON-NLS-1$
			// details of this update
			updateId = (String) attributes.get("id"); //$NON-NLS-1$
			updateVersion = (String) attributes.get("version"); //$NON-NLS-1$
			updateUri = (String) attributes.get("uri"); //$NON-NLS-1$
		}
		
		super.startElement(name, level, attributes, text);
	}

	public final void endElement(final String name, final int level) throws ActionException2 {
		if (name.equals("actionRequest")) { //$NON-NLS-1$
			// done parsing	
			if (actionTarget.equals("skin") && actionType.equals("update")) { //$NON-NLS-1$ //$NON-NLS-2$
				// suggest skin update
				applySkinUpdate();
				
			} else if (actionTarget.equals("client") && actionType.equals("update")) { //$NON-NLS-1$ //$NON-NLS-2$
				// suggest client update
				if (checkClientUpdate()) {
					throw new ActionException2(-11);
				}

			} else if (actionTarget.equals("cache")) { //$NON-NLS-1$
				// suggest cleanup
				if (confirmCacheClear()) {
					throw new ActionException2(-11);
				}
			} else if ("masterServerUri".equals(this.actionTarget) && "update".equals(this.actionType)) { //$NON-NLS-1$ //$NON-NLS-2$
				// verify that server is OK
				ActionException2 ae = MoshUtil.openConnection(updateUri);				
				if (ae == null) {					
					// save new uri in settings
					Settings.setValue((short) 0, updateUri);
					Settings.save();
					
					pendingRollback = true;
					
					throw new ActionException2(-11);
				}
			}
		}
		
		super.endElement(name, level);
	}

	private void applySkinUpdate() {				
		// compare skin version, if not installed yet, request user confirmation.
		String skinVersion = updateId == null ? "" : updateId; //$NON-NLS-1$
		
		boolean apply = !Resources.hasFlag("_preinstalled", skinVersion); //$NON-NLS-1$
		
		if (forced) {
			// explicitly requested
			Resources.startSkinUpdate(updateUri, "_preinstalled", skinVersion, this); //$NON-NLS-1$
		} else if (apply && !Resources.checked) {
			// check here if skin update should be applied, solely based on skin version
			if (Settings.getString((short) 61).equals("true")) { //$NON-NLS-1$
				// not applied yet, auto-update enabled
				Resources.checked = true;
				String message = Strings.get(198);
				if (Dialog.confirm(message, 3)) {
					Resources.startSkinUpdate(updateUri, "_preinstalled", skinVersion, this); //$NON-NLS-1$
				}
			}
		}
	}

	
	/**
	 * Asks the user to confirm clearing the cache (unless forced) and starts it.
	 * @return true if the cache clearing was started
	 */
	private boolean confirmCacheClear() {
		if (forced || Dialog.confirm(Strings.get(266), 3)) {
			StoreManager.getInstance().startCleanup((short) 1, true);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Prompts user to install newer client version.
	 * @return true if the update URI was opened
	 */
	private boolean checkClientUpdate() {
		boolean firstTry = true;
		
		// check if was already tried
		String newUrl = Settings.getString((short) 27);
		int autoupdateCount = Settings.getInt((short) 28);
		long lastUpdate = Settings.getLong((short) 29);
		
		if (newUrl != null && newUrl.equals(updateUri) || autoupdateCount >= 3) {
			firstTry = false;
		}

		long now = System.currentTimeMillis();
		
		if (now - lastUpdate < 7 * 24 * 3600000) {
			// not too often
			firstTry = false;
		}
	
		if (!"".equals(updateVersion) && firstTry) { //$NON-NLS-1$
			String currentVersion = Settings.getMidlet().getAppProperty("MIDlet-Version"); //$NON-NLS-1$
			firstTry = !MoshUtil.isNewerVersion(updateVersion, currentVersion);
		}
		
		if (firstTry) {
			// store & increment
			Settings.setValue((short) 27, updateUri);
			autoupdateCount++;
			Settings.setValue((short) 28, Integer.toString(autoupdateCount));
			Settings.setValue((short) 29, Long.toString(System.currentTimeMillis()));
	
			String message = Strings.get(195);
	
			if (Dialog.confirm(message, 3)) {
				UrlLauncher2.open(updateUri);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Re-throws the -11 error raised after a master server change.
	 */
	public final void onError(ActionException2 ae) throws ActionException2 {
		if (ae.errorCode == -11 && this.pendingRollback) {
			this.pendingRollback = false;
			throw ae;
		}
	}
	
	/**
	 * Called when a skin update finishes; reports the result and passes it on to the current channel.
	 */
	public final void onAction(Resources result) {
		if (result.ok) {
			Resources.showResult(result.message, result.url);
		} else {
			Dialog.showMessage(Strings.get(201));
		}
		
		Resources.finish();
		
		// notify receiving channel about action
		Channel channel = App.getInstance().getController().getCurrentPage();										
		channel.handle(result);				
	}
}
