import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Handles checking spaces and import/export. 
 */
 
public final class StoreManager implements CommandListener, ResultListener {

	/**
	 * One shared open store. Opening another name closes the current one first.
	 */
	private static RecordStore store;
	private static StoreManager instance = new StoreManager();
	
	private Object lock = new Object();
	/**
	 * Read and written under lock, because purgeStores polls it while the dialog sets it.
	 */
	private boolean stopped = false; 		// Allows communication with Dialog
	private Dialog progressScreen = null;
	private PendingAction task = null;
	private boolean silent = false;
	private boolean busy = false;
	
	public static StoreManager getInstance() { return instance; }
	private StoreManager() { }
	
	public final void onSuspend() { 
		closeStore();
	}
	
	/**
	 * @param	storeName	The name of the store to be opened
	 * @param	create		Whether to create the store if it does not exist
	 * @return	true if the store was opened or was already open, false otherwise
	 */
	private boolean openStore(final String storeName, final boolean create) {
		// If the store is already open, make sure the names match
		if( store != null ) {
			try { 
				// An already open store with the same name is reused without reopening.
				if( store.getName().equals(storeName) ) {
					return true; // Already good
				}
				closeStore(); // Does nothing if null
			}
			catch( RecordStoreNotOpenException rsnoe ) { }
		}
		
		boolean result = true;

		try {
			store = RecordStore.openRecordStore(storeName, create);
		}
		catch( RecordStoreException rse ) {
			result = false;
			// Callers must check the result, since store is null after a failed open.
			store = null;
		}
		return result;
	}
	
	private static void closeStore() {
		if( store != null ) {
			try { 
				store.closeRecordStore();
				store = null;
			} 
			catch( RecordStoreException rse ) { }
		}
	}
	
	public final void deleteStoresWithPrefix(final String prefix) {
		deleteStoresExcept(prefix, null);
	}
	
	private synchronized void deleteStoresExcept(final String prefix,
			final String exceptName) {
		// The shared store is closed first, because an open record store cannot be deleted.
		closeStore();
		String[] names;
		if( (names = RecordStore.listRecordStores()) == null ) {
			return;
		}
		for( int n = 0; n < names.length; n++ ) {
			// A null exceptName matches no name, so every store with the prefix is deleted.
			if( names[n].startsWith(prefix) && !names[n].equals(exceptName) ) {
				try { 
					RecordStore.deleteRecordStore(names[n]);
				}
				catch( final RecordStoreException rse ) { }
			}
		}
	}
	
	/**
	 * @param	prefix	Prefix of record names we are looking for
	 * @return	A list containing all record names in the database which
	 * begin with 'prefix'
	 */
	public static synchronized Vector listStoresWithPrefix(final String prefix) {
		String[] names;
		if( (names = RecordStore.listRecordStores()) == null ) {
			// RecordStore.listRecordStores returns null when no stores exist, so callers get null,
			// not an empty Vector.
			return null;
		}
		Vector vector = new Vector();
		for( int n = 0; n < names.length; n++ ) {
			if( names[n].startsWith(prefix) ) {
				vector.addElement(names[n]);
			}
		}
		return vector;
	}
	
	public final synchronized void deleteStore(final String name) {
		closeStore();
		try {
			RecordStore.deleteRecordStore(name);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Read a BinarySerializable object from record store.
	 * @param	storeName	store name
	 * @param	object		Should be initialized but we'll 
	 * 						assign its fields from the store.
	 * @return	true if we read without error
	 */
	public final synchronized boolean readObject(String storeName, 
			BinarySerializable object) {
		byte[] bytes;
		if( (bytes = readBytes(storeName)) == null ) {
			return false;
		}
		
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		DataInputStream data = new DataInputStream(in);
		boolean success = true;
		try {
			object.readFrom(data);
		}
		catch( IOException ioe ) {
			success = false;
		}
		finally {
			try { data.close(); } catch( final Exception e ) { }
		}
		return success;
	}

	/**
	 * Read the first record of a store.
	 * @param	storeName	store name
	 * @return	The internal byte array, or null on error
	 */
	public final synchronized byte[] readBytes(String storeName) {
		if( !openStore(storeName, false) ) {
			return null;
		}

		try { 
			// Record 1 is the first record in a fresh store. writeBytes keeps exactly one record
			// per store.
			return store.getRecord(1);
		}
		// Remove unusable stores automatically.
		catch( Exception e ) { }
		
		try {
			closeStore(); // An open store cannot be deleted.
			RecordStore.deleteRecordStore(storeName);
		} catch( Exception e ) { }
		
		return null;
	}
	
	public final synchronized boolean writeObject(String storeName, 
			BinarySerializable object) {
		// Serializes to memory first, so a failed writeTo touches no store.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try { 
			object.writeTo(data);
		} 
		catch( IOException e ) {
			try { out.close(); } catch( Exception me ) { }
			try { data.close(); } catch( Exception me ) { }
			return false;
		}
		byte[] bytes = out.toByteArray();
		try { out.close(); data.close(); } catch( Exception e ) { }
		return writeBytes(storeName, bytes);
	}
	
	/**
	 * Check available store size.
	 * @param	size	
	 * @return	true if the store has enough space for a record 
	 * of 'size' bytes, false otherwise
	 */
	public static synchronized boolean canStore(int size) {
		RecordStore testStore = null;
		boolean retVal = false;
		try {
			// Probes space by writing a throwaway record of size bytes. OutOfMemoryError and a
			// negative size also give false. The probe store is always deleted.
			byte[] data = new byte[size];
			testStore = RecordStore.openRecordStore("sizetmp", true);
			testStore.addRecord(data, 0, data.length);
			retVal = true;
		}
		catch( Exception e ) { }
		catch( OutOfMemoryError e ) { }
		finally {
			try { testStore.closeRecordStore(); } catch( Exception e ) { }
			try { RecordStore.deleteRecordStore("sizetmp"); } catch( Exception e ) { }
		}
		return retVal;
	}
	
	/**
	 * Writes the given data to a store in RecordStore.
	 * @param	storeName	Name of the store being written
	 * @param	bytes		Values to write
	 * @return	true if the operation suceeded, false otherwise
	 */ 
	public final synchronized boolean writeBytes(String storeName, byte[] bytes) {
		openStore(storeName, true);
		try { 
			// Limit is 32 * 1024 = 32768 bytes. It is checked before recreating, so a rejected
			// write leaves the stored data in place.
			if( bytes.length > 32*1024 ) {
				return false;
			}
			// A non-empty store is recreated so the new bytes become record 1, replacing rather
			// than appending.
			if( store.getSize() != 0 ) {
				closeStore(); deleteStore(storeName); openStore(storeName, true); 
			}
			store.addRecord(bytes, 0, bytes.length);
		} catch (Exception exc) {
			closeStore(); deleteStore(storeName); // Cleanup
			// busy suppresses repeated prompts until finishCleanup. Channel stores (C_, VC_) that
			// fail to write start a kind 2 import.
			if( busy ) return false;
			if( MoshUtil.exiting ) {
				ConfirmDialog.confirm(Strings.get(268), 
					Strings.get(269), 
					2);
				busy = true;
			}
			else if( storeName.startsWith("C_") || 
					storeName.startsWith("VC_") ) {
				ConfirmDialog.confirm(Strings.get(268), 
					Strings.get(270), 
					2);
				startCleanup((short) 2, false);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps Settings, PURCH* and SI_* stores. Then it reloads the app and rebuilds the main view.
	 */
	public final synchronized boolean clearAll() {
		try {
			Channel.clearCache();
			String[] names = RecordStore.listRecordStores();
			for( int n = 0; names != null && n < names.length; n++ ) {
				if( !names[n].equals("Settings") && !names[n].startsWith("PURCH") 
						&& !names[n].startsWith("SI_") ) {
					deleteStore(names[n]);
				}
			}
			App.getInstance().reload();
			CachedImage.clearCache();
			MainView view = App.getInstance().getMainView();
			App.resetScreens();
			view.rebuild();
			return true;
		}
		// This should only happen if there is a big database failure
		catch( Exception e ) {}
		return false;
	}
	
	/**
	 * busy stays set until finishCleanup. Setting 63 is cleared here and set by checkSpace.
	 */
	public final void startCleanup(final short type, boolean isSilent) {
		busy = true;
		silent = isSilent;
		stopped = false;
		progressScreen = Dialog.createModal(
			Strings.get(260), 
			this, 1, 4);
		ScreenManager.getInstance().show(progressScreen);
		task = new PendingAction(type, this, progressScreen);
		RequestDispatcher.getInstance().enqueue(task);
		Settings.setValue((short) 63, "false");
	}
	
	public final void requestStop() {
		synchronized(lock) {
			stopped = true;
		}
	}
	
	public final void checkSpace() {
		final int warnSize = Settings.getInt((short) 2);
		synchronized(this) {
			String[] names =  RecordStore.listRecordStores();
			// Compares the number of stores, not their size, with setting 2.
			if( names != null && names.length > warnSize ) {
				Dialog.showMessage(Strings.get(263));
				Settings.setValue((short) 63, "true");
			}
		}
	}
	
	/**
	 * @return	true if one of the sources of the channel uses the 
	 * given store name
	 */
	private static boolean containsSource(final Channel channel, 
			final String storeName) {
		if( channel == null || channel.getSources() == null ) return false;
		Enumeration enm = channel.getSources().elements();
		Entity e;
		String name;
		while( enm.hasMoreElements() ) {
			name = (e = (Entity)enm.nextElement()).getStoreName();
			if( name.equals(storeName) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the stop error rather than throwing it, and null when done or when no stores exist.
	 * The stop flag is checked before each deletion.
	 */
	public final ActionException2 purgeStores(final ProgressListener progress) {
		try {
			Channel.clearCache();
	
			String[] names =  RecordStore.listRecordStores();
			if( names == null ) return null;
	
			if( progress != null ) {
				progress.onTotal(names.length);
				progress.onProgress(0);
			}
			for( int n = 0; n < names.length; n++ ) {
				if( progress != null ) {
					progress.onTotal(names.length);
					progress.onProgress(n);
				}
				synchronized(lock) {
					if( stopped ) {
						throw new ActionException2(-10);
					}
				}
				
				// Keep important stores
				if( names[n].startsWith("PURCH") || names[n].startsWith("SI_") || 
						names[n].equals("Settings") || 
						names[n].startsWith("BM_") ||
						(names[n].startsWith("C_") || 
								names[n].startsWith("VC_")) &&
								(containsSource(Channel.find(ChannelStore.getDefault()),
										names[n]) || 
								(task.kind == 1 && 
										(names[n].equals(App.rootEntity.getStoreName()) || 
										containsSource(App.getInstance().getController().getCurrentPage(),
												names[n]))) ||
								(task.kind == 2 && 
										(names[n].startsWith("C_") || 
										names[n].startsWith("VC_"))) ) ) {
						continue;
					}
				deleteStore(names[n]);
			}
		}
		catch( ActionException2 e ) { return e; }
		return null;
	}

	private void finishCleanup() { 
		// Kind 2 keeps channel state. Kind 1 keeps the root channel, and only kind 0 saves
		// settings.
		if( task.kind != 2 ) {
		
			Channel channel;
			if( (channel = Channel.find(ChannelStore.getDefault())) != null ) {
				channel.resetState();
				channel.save();
			}
			
			if( task.kind != 1 ) {
				channel = new Channel(App.rootEntity);
				channel.save();
			}
			if( task.kind == 0 ) {
				Settings.save();
			}
			Resources.put("_preinstalled", "");
			Resources.save(); 
			App.getInstance().reload();
		}
		if( silent ) {
			TaskLauncher.startSelect(App.getInstance().getMainView(), 0); 
		}
		else {
			Channel channel;
			if( (channel = App.getInstance().getMainView().getCurrentPage()) != null ) {
				channel.complete();
				channel.save();
			}
			if( EntitySearchForm.getInstance() != null && 
					EntitySearchForm.getInstance().resultScreen != null ) {
				if( (channel = EntitySearchForm.getInstance().resultScreen.getCurrentPage()) != null ) {
					channel.complete();
					channel.save();
				}
				EntitySearchForm.getInstance().resultScreen.refreshParent();
			}
		}
		App.getInstance().getMainView().updateView();
		
		ScreenManager.getInstance().remove(progressScreen);
		busy = false;
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if( displayable instanceof Dialog ) {
			// Cancel applies only while the progress dialog is current.
			if( Dialog.current == progressScreen && command == CommandBar.cancel  ) {
				RequestDispatcher.getInstance().remove(task);
				ScreenManager.getInstance().remove(progressScreen);
			}
		}
		else {
			ScreenManager.getInstance().remove(displayable);
		}
	}
	
	public final void onFailure(final ActionException2 e, final TaskNode node) { 
		// -10 is the stop code from purgeStores. -11 ends without an error dialog. Both outcomes
		// reach finishCleanup, which clears busy.
		if( e.errorCode == -10 ) {
			Dialog.showMessage(Strings.get(59));
		}
		else if( e.errorCode != -11 ) {
			Dialog.showError(e);
		}
		finishCleanup();
	}
	
	public final void onResult(final TaskNode node, final boolean failed) {
		Dialog.showMessage(Strings.get(261));
		finishCleanup();
	}
}
