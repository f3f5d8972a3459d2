import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.InstallerException;
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.LauncherException;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.core.NotifyLibrary;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MidletInstaller extends BaseInstaller 
	implements StorageAccess, CommandListener {

	/** Path where midlet is currently being installed. */
	private String installPath = "";
	/** Indicates if we are upgrading. */
	private boolean upgrading = false;
	/** Indicates if midlet is trusted. */
	private boolean trusted = true;
	/** Indicates if the user accepted. */
	private boolean userAccepted = false;
	/** Lock used while waiting for the user's answer. */
	private Object dialogLock = null;
	/** Set under dialogLock once the user has answered. */
	private boolean answered = false;

	/** Pairs of MIME type name and file extension. */
	public static final String[] mimeTable = new String[] {
		"audio/wav", "wav", 
		"audio/x-wav", "wav",
		"audio/mp3", "mp3",
		"audio/mpg3", "mp3",
		"audio/mpeg", "mp3",
		"audio/mpeg3", "mp3",
		"audio/x-mpeg", "mp3",
		"audio/x-mpeg3", "mp3",
		"audio/mp4", "mp4",
		"audio/mpeg4", "mp4",
		"audio/aac", "aac",
		"audio/m4a", "m4a",
		"audio/3gpp", "3gp",
		"audio/wma", "wma",
		"audio/x-ms-wma", "wma",
		"audio/amr", "amr",
		"audio/amr-wb", "awb",
		"audio/mid", "mid",
		"audio/midi", "mid",
		"audio/x-mid", "mid",
		"audio/x-midi", "mid",
		"audio/sp-midi", "mid", 
		"audio/x-realaudio", "ra",
		"audio/x-pn-realaudio", "ram",
		"audio/3gpp", "3gp",		
		"image/gif", "gif",
		"image/jpg", "jpg",
		"image/jpeg", "jpg",
		"image/bmp", "bmp",
		"image/png", "png",
		"video/mpeg", "mpg", 
		"video/mp4", "mp4",
		"video/3gpp", "3gp",
		"video/avi", "avi", 
		"3gp", "3gp",
		"application/vnd.nok-s40theme", "nth", 
		"application/m3g", "m3g",
		"application/x-shockwave-flash", "swf"
	};

	/**
	 * Activates the one midlet launch policy and
	 * prevents launching the same midlet twice.
	 */
	private static boolean launching = false;

/**
 * Handle button presses.
 *
 * @param command the command button pressed
 * @param displayable the currently shown screen
 */
	public final void commandAction(final Command command, 
			final Displayable displayable) {
		if (dialogLock != null) {
			userAccepted = (command.getCommandType() == Command.OK);
			synchronized (dialogLock) {
				answered = true;
				dialogLock.notify();
			}
		} else {
			super.commandAction(command, displayable);
		}
	}

/**
 * Tries to process the notification and get the download URL.
 *
 * @return <code>String</code> containing an URL or <code>null</code> 
 * in case of error
 */
public static String fetchUrl() {
	return NotifyLibrary.fetchUrl();
}

/**
 * Deletes any existing file at the path and saves the stream's content there.
 */
public static boolean saveContent(final InputStream stream, 
	final String path) {
	deleteFile(path);
	try {
		return Installer.getInstaller().saveContent(stream, 
			path, true);
	} catch (final Throwable t) {
		return false;
	}
}

/**
 * Installs files that are handled as midlets.
 *
 * @param stream a <code>InputStream</code> containing the content to be saved
 * @param jad the JAD content, or empty to read the JAR from the stream
 * @param url a <code>String</code> which is either the jad or the jar url
 * @param contentType the content type, selecting the MIME type of the JAR
 * @return a <code>ConnectionOption</code> specifying either success or failure
 * @throws ActionException2
 * @throws IOException
 */
public final ConnectionOptions installFromStream(final InputStream stream, 
		final String jad, final String url, final short contentType)
		throws ActionException2, IOException {
	ConnectionOptions options;
	JADFile jadFile = null;
	InputStream installStream = null;
	String downloadTo = "";
	try {
		if (jad != null && !"".equals(jad)) {
			jadFile = new JADFile(jad.getBytes(), url);
			if (!jadFile.validate()) {
				return new ConnectionOptions(false, 906, -112, null, null);
			}
		} else {
			OutputStream out = null;
			try {
				downloadTo = reserveDownloadPath((byte)1, stream.available());
				out = openOutputStream(downloadTo, false, true, true);
				int totalBytes = 0;
				int bytes;
				byte[] theBuffer = new byte[256];
				while ((bytes = stream.read(theBuffer, 0, 256)) != -1) {
					if (bytes != 0) {
						try {
							out.write(theBuffer, 0, bytes);
						} catch (IOException ioe) {
							throw new ActionException2(-9);
						}
					}
				}
			} catch (IOException ioe) {
				if (stream instanceof ProtectedStream
					&& ((ProtectedStream)stream).isInterrupted()) {
					throw new ActionException2(-108);
				}
				throw ioe;
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException ioe) {
				}
			}
			JARFile jarFile;
			try {
				jarFile = new JARFile(downloadTo);
				jadFile = jarFile.createJAD();
			} catch (final Throwable t) {
				jadFile = null;
			}
			if (jadFile == null) {
				return new ConnectionOptions(false, 906, -112, null, null);
			}
			options = installFromJad(StreamFactory.getType(""), jadFile);
			if (!options.enabled) {
				return options;
			}
			installStream = openInputStream(downloadTo);
		}
		/*
		 * Install the jar.
		 */
		final JARFile jarFile = new JARFile(
			(installStream != null) ? installStream : stream, url);
		if (contentType == 13) {
			jarFile.setMimeType("application/vnd.oma.drm.content");
		} else if (contentType == 12) {
			jarFile.setMimeType("application/vnd.oma.drm.message");
		} else {
			jarFile.setMimeType("application/java-archive");
		}
		final Installer installer = Installer.getInstaller();
		if (!fileExists(installPath)) {
			FileSystem.getFileSystem().mkdirs(installPath);
		}
		MIDletSuite iSuite = installer.install(installPath, jadFile, jarFile, 
			trusted);
		switch (iSuite.getMIDletStatus()) {
		case 4:
		case 5:
		case 6:
		case 8:
			return new ConnectionOptions(false, 907, -106, null, null);
		default:
			final int resultCode = upgrading ? 3 : 2;
			return new ConnectionOptions(true, 900, resultCode, installPath,
				MoshUtil.buildKey(iSuite.getMIDletId(),
				jadFile.getProperty("MIDlet-Vendor"),
				jadFile.getProperty("MIDlet-Name"),
				jadFile.getProperty("MIDlet-Version")));				
		}
	} catch (final InstallerException ie) {
		return errorResult(ie.getErrorCode(), jadFile, true);
	} catch (final SecurityException se) {
		return new ConnectionOptions(false, 902, -108, null, null);
	} catch (final IllegalArgumentException iae) {
		return new ConnectionOptions(false, 902, -108, null, null);
	} finally {
		if (installStream != null) {
			try {
				installStream.close();
			} catch (IOException ioe) {
			}
		}
		deleteFile(downloadTo);
	}
}

/**
 * Saves the content.
 *
 * @param stream InputStream for the content
 * @param key the content key
 * @param confirm true if content operations can be performed immediately
 * @param strict passed on to the base implementation
 * @return a <code>ConnectionOption</code> specifying either success or failure
 * @exception IOException if an I/O error occurs
 * @see ConnectionOptions
 */
public final ConnectionOptions installContent(final InputStream stream, 
		final String key, final boolean confirm, 
		final boolean strict)
		throws IOException, ActionException2 {
	if (!confirm) {
		return super.installContent(stream, key, confirm, strict);
	}

	int statusCode = 900;
	int resultCode = 1;
	boolean ok = Installer.getInstaller().saveContent(stream, key, confirm);
	String outputFileName = key;
	if (!ok) {
		boolean interrupted = false;
		if (stream instanceof ProtectedStream) {
			interrupted = ((ProtectedStream)stream).isInterrupted();
		}
		if (interrupted) {
			statusCode = 902;
			resultCode = -108;
		} else {
			String message = Strings.get(332);
			Dialog dialog = Dialog.createMessage(message);
			ScreenManager.getInstance().show(dialog);
			try { Thread.sleep(3000); } catch (InterruptedException ie) {}
			statusCode = 907;
			resultCode = -101;
		}
	} else {
		outputFileName = resolveDmPath(outputFileName);
	}
	ConnectionOptions opt = 
		new ConnectionOptions(ok, statusCode, resultCode, outputFileName, null);
	return opt;
}

private String resolveDmPath(final String inputFileName) {
	String outputFileName = inputFileName;
	/* Check if we can resolve the actual DM file type. */
	if (outputFileName.endsWith(".dm")) {
		final File file = File.getFile(outputFileName);
		if (file != null && file.exists()) {
			String ext = null;
			switch (file.getFileType(false)) {
			case 4:
				ext = "amr";
				break;
			case 5:
				ext = "amr";
				break;
			case 6:
				ext = "bmp";
				break;
			case 7:
				ext = "gif";
				break;
			case 8:
				ext = "jpg";
				break;
			case 9:
				ext = "m4a";
				break;
			case 10:
				ext = "mid";
				break;
			case 11:
				ext = "mp3";
				break;
			case 12:
				ext = "bmp";
				break;
			case 13:
				ext = "png";
				break;
			default:
				ext = detectFileExtension(file);
			}
			outputFileName = renameWithExtension(ext, outputFileName, file);
		}
	}
	return outputFileName;
}

/**
 * Detects the extension from the MIME type names found at the start
 * of the file, "dcf" if none is found.
 *
 * @param file a <code>File</code>
 * @return a <code>String</code> file extension.
 */
private static String detectFileExtension(final File file) {
	int bytesRead = 0;
	final byte[] data = new byte[256];
	FileInputStream fin = null;
	String fileExt = "dcf";
	try {
		fin = new FileInputStream(file);
		if ((bytesRead = fin.read(data)) > 0) {
			final String strData = new String(data).toLowerCase();
			for (int i = 0; i < mimeTable.length; i += 2) {
				if (strData.indexOf(mimeTable[i]) != -1) {
					fileExt = mimeTable[i + 1];
					break;
				}
			}
		}
	} catch (final IOException ioex) {
	} finally {
		if (fin != null) {
			try {
				fin.close();
			} catch (final IOException io) {
			}
		}
	}
	return fileExt;
}

/**
 * Rename file with extension.
 *
 * @param ext a <code>String</code>
 * @param outputFileName a <code>String</code>
 * @param file a <code>File</code>
 * @return a <code>String</code> representing the actual file name
 */
private String renameWithExtension(final String ext,
		final String outputFileName, final File file) {
	int extPos = outputFileName.lastIndexOf('.');
	final StringBuffer fileNameBuf = new StringBuffer();
	String fileName;
	if (extPos != -1) {
		extPos++;
		fileNameBuf.append(outputFileName.substring(0, extPos));
	} else {
		fileNameBuf.append(outputFileName).append('.');
	}
	fileName = fileNameBuf.append(ext).toString();
	int count = 0;
	final String firstName = fileName;
	while (fileExists(fileName)) {
		extPos = firstName.lastIndexOf('.');
		fileName = new StringBuffer()
				.append(firstName.substring(0, extPos)).append(count++).append('.')
				.append(ext).toString();
	}
	int result = -1;
	try {
		result = FileSystem.getFileSystem().rename(
				file.getPath(), fileName);
	} catch (final Throwable e) {
	}
	if (result == 0) {
		return fileName;
	} else {
		return file.getPath();
	}
}

/**
 * Installs the midlet from the JAD.
 *
 * @param type the install location type
 * @param jadFile a <code>JADFile</code>
 * @return a <code>ConnectionsOption</code>
 */
private ConnectionOptions installFromJad(final byte type, 
		final JADFile jadFile) {
	if (jadFile != null && jadFile.validate()
			&& (jadFile.getErrorCode() >= 1 || jadFile.getErrorCode() == -301)) {
		jadFile.getAllProperties();
		final ConnectionOptions options = new ConnectionOptions(true, 900,
			0, null, null);
		
        MIDletSuite[] existingSuites = jadFile.getConflictingMIDlets();

        switch (type) {
        case -2:
            installPath = "C:\\predefjava\\predefcollections";
            break;
        case -1:
            installPath = "C:\\predefjava\\predefgames";
            break;
        default:
            installPath = "C:\\predefjava\\predefgames";
            break;
        }
     
		if (existingSuites != null) {
			boolean hasConflict = false;
			List list = new List(Strings.get(340), Choice.EXCLUSIVE);
			for (int i = 0; i < existingSuites.length; i++) {
				if (!existingSuites[i].getJADProperty("MIDlet-Name").equals(
						jadFile.getProperty("MIDlet-Name"))) {
					hasConflict = true;
					Image image = null;
					final byte[] iconData = existingSuites[i].getIcon();
					if (iconData != null && iconData.length > 0) {
						image = Image.createImage(
								iconData, 0, iconData.length);
					}
					list.append(existingSuites[i].getJADProperty("MIDlet-Name"),
							image);
				}
			}
			if (hasConflict) {
				if (Dialog.confirm(Strings.get(339), 3)) {
					list.setSelectCommand(CommandBar.proceed);
					list.setCommandListener(this);
					answered = false;
					dialogLock = new Object();
					ScreenManager.getInstance().show(list);
					synchronized (dialogLock) {
						try {
							while (!answered) {
								dialogLock.wait();
							}
						} catch (final InterruptedException e) {
						}
					}
					dialogLock = null;
					ScreenManager.getInstance().remove(list);
				}
				options.resultCode = -112;
				options.statusCode = 911;
				options.enabled = false;
				return options;
			}
		}
		final String requestedMIDletName = jadFile.getProperty("MIDlet-Name");
		final String requestedMIDletVendor = jadFile
			.getProperty("MIDlet-Vendor");
		if (requestedMIDletName == null || "".equals(requestedMIDletName)
				|| requestedMIDletVendor == null
				|| "".equals(requestedMIDletVendor)) {
			options.resultCode = -112;
			options.statusCode = 906;
			options.enabled = false;
			return options;
		}
		final MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
		MIDletSuite iSuite = null;
		try {
			iSuite = registry.findMIDletSuite(requestedMIDletVendor,
				requestedMIDletName);
		} catch (final SecurityException e) {
		}
		String callbackURL = null;
		if (iSuite != null) {
			upgrading = true;
			if (iSuite.getMIDletType() == 2
				&& jadFile.getMIDletType() != 2) {
				Dialog.confirm(Strings.get(356), 2);
				options.resultCode = -112;
				options.statusCode = 906;
				options.enabled = false;
				return options;
			}
			if (jadFile.getMIDletType() != 2) {
				final boolean cont = Dialog.confirm(Strings.get(338), 3);
				if (!cont) {
					options.resultCode = -10;
					options.statusCode = 902;
					options.enabled = false;
					return options;
				}
			}
			String installedMIDletVersion;
			String installingMIDletVersion;

			installingMIDletVersion = jadFile.getProperty("MIDlet-Version");
			installedMIDletVersion = iSuite.getJADProperty("MIDlet-Version");
			if (iSuite.getMIDletStatus() == 8) {
				final boolean cont = Dialog.confirm(
					Strings.format(350, 
						new String[] { installedMIDletVersion }),
					3);
				if (!cont) {
					options.resultCode = -10;
					options.statusCode = 902;
					options.enabled = false;
					return options;
				}
			} else if (installingMIDletVersion != null && 
					installedMIDletVersion != null) {
				if (MoshUtil.isNewerVersion(installingMIDletVersion, 
						installedMIDletVersion)) {
					callbackURL = 
						MoshUtil.buildKey(iSuite.getMIDletId(), 
						iSuite.getJADProperty("MIDlet-Vendor"),
						iSuite.getJADProperty("MIDlet-Name"),
						iSuite.getJADProperty("MIDlet-Version"));
					MediaPlayerController.handleMessage(callbackURL);
					
					final boolean open = Dialog.confirm(
						Strings.get(349), 3);
					if (open) {
						launchMidlet(callbackURL);
					}
					
					options.resultCode = -10;
					options.statusCode = 906;
					options.enabled = false;
					options.description = callbackURL;
					return options;
				}
				final boolean cont = Dialog.confirm(
					Strings.format(351,
					new String[] { installedMIDletVersion, 
					installingMIDletVersion }),
					3);
				if (!cont) {
					options.resultCode = -10;
					options.statusCode = 902;
					options.enabled = false;
					return options;
				}
			}
			boolean installUnsecure = false;
			JADFile jarFileJad = null;
			trusted = true;
			try {
				jarFileJad = new JADFile(iSuite.getJADFilePath());
				jarFileJad.validate();
				String signerOrgWithCA = jarFileJad.getSignerOrg();
				if (signerOrgWithCA == null) {
					signerOrgWithCA = "";
				}
				String jadSignerOrgWithCA = jadFile.getSignerOrg();
				if (jadSignerOrgWithCA == null) {
					jadSignerOrgWithCA = "";
				}
				String maUpdateUrl = jarFileJad.getProperty("Nokia-Update");
				if (maUpdateUrl == null) {
					maUpdateUrl = "";
				}
				String jadMaUpdateUrl = jadFile.getProperty("Nokia-Update");
				if (jadMaUpdateUrl == null) {
					jadMaUpdateUrl = "";
				}
				if (!jadSignerOrgWithCA.equals(signerOrgWithCA)
						|| !jadMaUpdateUrl.equals(maUpdateUrl)) {
					installUnsecure = true;
					trusted = true;
				} else {
					trusted = true;
				}
				if (installUnsecure) {
					trusted = Dialog.confirm(Strings.get(337), 3);
				}
				installPath = iSuite.getJARFilePath();
				installPath = registry
					.getMIDletLocation(iSuite.getMIDletId());
			} catch (final IllegalArgumentException iae) {
			}
		} else {
			trusted = true;
			upgrading = false;
		}
		final Form infoForm = buildInfoForm(jadFile);
		infoForm.addCommand(new Command(Strings.get(347), Command.OK, 1));
		infoForm.addCommand(new Command(Strings.get(348), Command.CANCEL, 2));
		infoForm.setCommandListener(this);
		answered = false;
		dialogLock = new Object();
		ScreenManager.getInstance().show(infoForm);
		try {
			synchronized (dialogLock) {
				while (!answered) {
					dialogLock.wait();
				}
			}
		} catch (final InterruptedException e) {
		}
		dialogLock = null;
		if (!userAccepted) {
			options.resultCode = -10;
			options.statusCode = 902;
			options.enabled = false;
		}
		ScreenManager.getInstance().remove(infoForm);
		return options;
	}

	return errorResult(jadFile.getErrorCode(), jadFile, false);
}

/**
 * Translate error codes.
 *
 * @param error reported
 * @param file a <code>JadFiles file</code>
 * @param fromInstaller true if the error was reported by the installer
 * @return a <code>ConnectionOptions</code> object
 */
private static ConnectionOptions errorResult(final int error,
		final JADFile file, final boolean fromInstaller) {
	int status = 906;
	int retry = -112;
	String info = Strings.get(360);
	switch (error) {
	case -320:
		status = 912;
		break;
	case -301:
		String existing = "";
		if (file != null) {
			MIDletSuite suiteList[] = file.getConflictingMIDlets();
			for (int i = 0; suiteList != null && i < suiteList.length; i++) {
				existing += suiteList[i].getName() + "\n";
			}
		}
		retry = -112;
		status = 911;
		info = Strings.format(339, new String[] { existing });
		break;
	case -300:
		status = 911;
		break;

	case -281:
	case -280:
		retry = -116;
		info = Strings.get(335);
		status = 910;
		break;

	case -271:
	case -270:
	case -269:
	case -268:
	case -267:
	case -266:
	case -265:
	case -263:
	case -262:
	case -261:
	case -260:
		retry = -116;
		info = Strings.get(335);
		status = 909;
		break;

	case -240:
		retry = -106;
		status = 908;
		info = Strings.get(499);
		break;

	case -221:
	case -220:
		retry = -106;
		status = 907;
		info = Strings.get(498);
		break;

	case -201:
		retry = -125;
		info = Strings.get(356);
		break;

	case -180:
		status = 905;
		break;

	case -160:
		retry = -106;
		status = 904;
		info = Strings.get(497);
		break;

	case -140:
	case -123:
		retry = -115;
		status = 903;
		info = Strings.get(237);
		break;

	case -122:
		status = 902;
		break;

	case -120:
		retry = -108;
		status = 902;
		break;

	case -102:
		status = 901;
		retry = -105;
		info = Strings.get(361);
		break;

	case -101:
	case -100:
		status = 901;
		retry = -103;
		info = Strings.get(228);
		break;
	}
	return new ConnectionOptions(false, status, (fromInstaller) ? 
		-106 : retry, info, null);
}

/**
 * Installs the midlet.
 *
 * @param jad a <code>String</code> with the JAD content
 * @param type the install location type
 * @param url the url of the JAD
 * @return a <code>ConnectionOption</code> specifying either success or failure
 */
public final ConnectionOptions installJadContent(final String jad, 
		final byte type, final String url) {
	JADFile jadFile = null;
	if (jad != null && !"".equals(jad)) {
		jadFile = new JADFile(jad.getBytes(), url);
	}
	if (jadFile == null) {
		return new ConnectionOptions(false, 906, 0, null, null);
	}
	return installFromJad(type, jadFile);
}

/**
 * Start the given midlet.
 *
 * @param url a <code>String</code> representing the midlet
 * @return a <code>int</code> result
 */
public final int launchMidlet(final String url) {
	if (!launching) {
		launching = true;
		try {
			MIDletSuite appSuite = null;
			if (url.indexOf(',') == -1) {
				appSuite = MIDletSuite.getMIDletSuite(Integer.parseInt(url));
			} else {
				appSuite = MIDletRegistry.getMIDletRegistry()
					.findMIDletSuite(MoshUtil.parseVendor(url), 
					MoshUtil.parseName(url));
			}
			if (appSuite == null) {
				final int midletId = MoshUtil.parseMidletId(url);
				appSuite = MIDletSuite.getMIDletSuite(midletId);
			}
			if (appSuite == null) {
				launching = false;
				return -21;
			}
			int ret = 0;
			if (appSuite.getMIDletStatus() != 3) {
				ret = appSuite.install(1);
				if (ret < 0) {
					launching = false;
					return -21;
				}
			}
			Namespace.registerAll();
			if (App.getInstance() != null) {
				App.getInstance().pause();
			}
			Settings.save();
			Channel.closeAll();
			StoreManager.getInstance().onSuspend();
			Launcher.getLauncher().launchMIDlet(appSuite.getMIDletId(), 
				null, null);
			ret = 20;
			return ret;
		} catch (final LauncherException e) {
			launching = false;
			e.getErrorCode();
			return -21;
		} catch (final Exception e) {
			launching = false;
			return -21;
		} catch (final Error t) {
			launching = false;
			return 20;
		} 
	}
	return 20;
}

/**
 * Deletes the file at the given path, if it exists.
 *
 * @param path a <code>String</code>
 */
public static void deleteFile(final String path) {
	try {
		File file = File.getFile(PathUtil.toFilePath(path));
		if (file.exists()) {
			file.delete();
		}
	} catch (final Throwable t) {
	}
}

/**
 * Creates a valid file name from the given key.
 *
 * @param name the name to be converted
 * @return a <code>String</code> containing a valid filename
 */
public final String validFileName(final String name) {
	return super.validFileName(FileSystem.makeAValidFileName(name));
}

/**
 * Passes the given content to the launcher for handling.
 *
 * @param key a <code>String</code> representing the file name
 */
public final void handleContent(final String key) {
	try {
		Launcher.handleContent(key);
	} catch (final IllegalArgumentException e) {
	}
}

/**
 * Checks if the midlet given is already installed.
 *
 * @param url a <code>String</code> identifying the midlet
 * @return true if it is already installed
 */
public final boolean isInstalled(final String url) {
	if (url == null || "".equals(url)) {
		return false;
	}
	try {
		MIDletSuite iSuite = MIDletSuite.getMIDletSuite(
			MoshUtil.parseMidletId(url));
		/* Fall back to a lookup by vendor and name */
		if (iSuite == null) {
			iSuite = MIDletRegistry.getMIDletRegistry()
				.findMIDletSuite(MoshUtil.parseVendor(url), 
				MoshUtil.parseName(url));
		}
		final String appVersion = MoshUtil.getLastField(url);

		if (iSuite == null || !MoshUtil.isNewerVersion(appVersion,
				iSuite.getJADProperty("MIDlet-Version"))) {
			return false;
		}
		return true;
	} catch (final Throwable t) {
		return false;
	}
}

/**
 * Checks whether a file exists at the given path.
 *
 * @param url a <code>String</code> with the path
 * @return true if the file exists
 */
public final boolean fileExists(final String url) {
	if (url == null || url.equals("")) {
		return false;
	}
	try {
		File file = null;
		file = File.getFile(PathUtil.toFilePath(url));
		if (file == null || !file.exists()) {
			return false;
		}
	} catch (final SecurityException se) {
		return false;
	}
	return true;
}

/**
 * Return the midlet content description based on the jad.
 *
 * @param jadFile determines the midlet to build the description for
 * @return a <code>String</code> which is the description
 */
private static String buildInfoText(final JADFile jadFile) {
		String s = Strings.format(
				342, 
				new String[] {
					jadFile.getProperty("MIDlet-Name"),
					jadFile.getProperty("MIDlet-Jar-Size") != null ? 
					Integer.toString(
					Integer.parseInt(jadFile.getProperty("MIDlet-Jar-Size")) / 1024) 
					: Strings.get(346), 
					jadFile.getProperty("MIDlet-Version"),
					jadFile.getProperty("MIDlet-Description") == null ? 
					Strings.get(346) : jadFile.getProperty("MIDlet-Description"),
				jadFile.getProperty("MIDlet-Vendor"),
				Strings.get(jadFile.getMIDletType() == 
				2 ? 344 : 345) 
		});
		if(jadFile.getMIDletType() == 2) {
			s += Strings.format(343, new String[] { jadFile.getSignerOrg() != null ? 
					jadFile.getSignerOrg() : Strings.get(346) });
		}
		return s;
}

/**
 * Returns a form displaying the midlet data.
 *
 * @param jadFile a <code>JADFile</code>
 * @return a <code>Form</code>
 */
private static Form buildInfoForm(final JADFile jadFile) {
		final Form infoForm = new Form(Strings.get(341));
		infoForm.append(buildInfoText(jadFile));
		return infoForm;
}
}
