/*
 * Runs the purchase flow for one offer. onData receives the offer table, shows its description if
 * there is one, and then shows a list of entries or starts the only entry directly. User commands
 * come back through commandAction, which decides what to do by comparing the current dialog or
 * screen with the fields that hold each displayed dialog. Long steps run on Worker threads picked
 * by numeric codes. checkPurchase and purchase handle confirmation, SMS sending and the
 * PurchaseCache record. onProgress, onFailure and onResult (through onError and onDone) end the
 * flow, usually via clearScreens, which removes every dialog and sets finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PurchaseScreen implements CommandListener, ResponseListener, ProcessListener
{
    public Application app = null;
	public StringTable offer = null;
	/**
	 * Index into offer.entries. It is set from the list selection, or to 0 when the offer has a
	 * single entry.
	 */
	public int selectedIndex = 0;
	public PageLink proxy = null;
	public List itemList = null;
	public Dialog confirmAlert = null;
	public Displayable pendingAlert = null;
	public Dialog errorAlert = null;
	public Dialog buyAlert = null;
	public Dialog purchase = null;
	public Dialog cancelAlert = null;
	public Displayable confirmDialog = null;
	/**
	 * Set by clearScreens. Once true, onFailure no longer shows errors for codes outside the
	 * download-error range.
	 */
	public boolean finished = false;
	/**
	 * Once set, further commands on confirmAlert are ignored, so Worker 0 is not started twice
	 * from that prompt.
	 */
	public boolean purchaseStarted = false;
	public Displayable descriptionScreen = null;
	private StringTable pendingOffer = null;

	public PurchaseScreen( final Application app )
	{
		this.app = app;
	}

	/**
	 * If the entry has value 2, it is shown as a warning whose proceed command starts Worker 4
	 * through the pendingAlert branch of commandAction. Otherwise, if value 3 is present, this
	 * screen registers on the MessageBus and posts that value. With neither value, Worker 4 starts
	 * at once.
	 */
	public void startItem()
	{
		boolean warn = false;
		final StringList item = (StringList)offer.entries.elementAt( selectedIndex );
		if( item.getValue( (byte)2 ) != null ) warn = true;
		if( warn )
		{
			final String title = Strings.get( 40 );
			final String msg = ""+item.getValue( (byte)2 )+"\n\n";
			pendingAlert = new ConfirmDialog( title, msg, 1, this );
			ScreenManager.getInstance().show( pendingAlert );
		}
		else
		{
			if( item.getValue( (byte)3 ) != null )
			{
				MessageBus bus = MessageBus.getInstance();
				bus.register( this );
				bus.post( item.getValue( (byte)3 ) );
			}
			else new Worker( (short)4, this ).start();
		}
	}

	/**
	 * Registration on the bus or Worker 1 follows the same value-3 rule as startItem. Afterwards
	 * the buy, warning and list screens are removed.
	 */
	public void dismissScreens()
	{
		StringList item = (StringList)offer.entries.elementAt( selectedIndex );
		if( item.getValue( (byte)3 ) != null )
		{
			MessageBus bus = MessageBus.getInstance();
			bus.register( this );
		}
		else
		{
			Worker worker = new Worker( (short)1, this );
			worker.start();
		}
		ScreenManager mgr = ScreenManager.getInstance();
		mgr.remove( buyAlert );
		mgr.remove( pendingAlert );
		mgr.remove( itemList );
	}

	/**
	 * On failure, Worker 5 runs when the offer has string 11 and Worker 1 runs when it does not.
	 * On success the screens are cleared and the offer is reopened.
	 */
	private void onResult( boolean success )
	{
		if( !success )
		{
			if( offer.getString( (byte)11 ) == null )
			{
				Worker worker = new Worker( (short)1, this );
				worker.start();
			}
			else
			{
				Worker worker = new Worker( (short)5, this );
				worker.start();
			}
		}
		else
		{
			finishAndReturn();
		}
	}

	/**
	 * Removes every dialog or screen this flow may have shown, then clears
	 * Application.activeScreen. Garbage collection is requested only after all references have
	 * been dropped.
	 */
	private void clearScreens()
	{
		ScreenManager mgr = ScreenManager.getInstance();
		mgr.remove( itemList );
		mgr.remove( buyAlert );
		mgr.remove( purchase );
		mgr.remove( confirmAlert );
		mgr.remove( pendingAlert );
		mgr.remove( errorAlert );
		mgr.remove( fallbackScreen );
		mgr.remove( descriptionScreen );
		Application.activeScreen = null;
		finished = true;
		MoshUtil.collectGarbage();
	}

	private void finishAndReturn()
	{
		clearScreens();
		app.openOffer( offer, selectedIndex );
	}

	public void purchase()
	{
		// Without room for 4096 bytes, the user is warned, storage cleanup starts and the flow
		// ends before anything is sent.
		if( !StoreManager.canStore( 4096 ) )
		{
			String lowStorage = Strings.get( 268 );
			String lowStorageDetail = Strings.get( 270 );
			ConfirmDialog.confirm( lowStorage, lowStorageDetail, 2 );
			StoreManager.getInstance().startCleanup( (short)2, false );
			clearScreens();
			return;
		}
		StringList selectedItem = (StringList)offer.entries.elementAt( selectedIndex );
		String paymentProvider = selectedItem.getValue( (byte)0 );
		// The payment provider (entry value 0) is compared case-insensitively, so "sms" and "Sms"
		// both count.
		boolean requiresSms = paymentProvider != null && paymentProvider.toUpperCase().equals( "SMS" );
		if( requiresSms )
		{
			PurchaseRecord record = PurchaseCache.get( app.entity );
			if( record == null ) record = new PurchaseRecord( app.entity );
			
			ItemData currentItem = app.currentItem();
			// For non-"content" items: when the application is paused, messages are sent unless
			// the record already matches the item's thumbnail. When it is not paused, they are
			// sent whenever canPurchaseRecord is false.
			if( currentItem != null && !currentItem.getContentType().equals( "content" ) )
			{
				if( Application.getInstance() != null && Application.getInstance().paused )
				{
					if( !record.matches( currentItem.getThumbnail() ) )
					{
						// A failed send has already been reported through onFailure, so returning
						// here skips the progress dialog below.
						if( !sendSmsMessages( selectedItem ) ) return;
						if( currentItem != null )
							record.store( currentItem );
						PurchaseCache.save( record );
					}
					else Dialog.showMessage( Strings.get( 131 ) );
				}
				else if( !canPurchaseRecord( record, currentItem ) )
				{
					if( !sendSmsMessages( selectedItem ) ) return;
					if( currentItem != null )
						record.store( currentItem );
					PurchaseCache.save( record );
				}
				else if( record.matches( currentItem.getThumbnail() ) )
				{
					Dialog.showMessage( Strings.get( 131 ) ); // already purchased
				}
			}
			else if( !hasSubscription() && !record.active ||
					( Application.getInstance() != null && Application.getInstance().paused ) )
			{
				if( !sendSmsMessages( selectedItem ) ) return;
				if( currentItem != null )
					record.activate();
				PurchaseCache.save( record );
			}
			else if( record.active )
			{
				Dialog.showMessage( Strings.get( 131 ) ); // already purchased
			}
		}
		
		// An https URL selects message 137, and any other URL selects 136. Every path that does
		// not return early reaches this progress dialog, SMS or not.
		final int messageId = app.url.startsWith( "https://" ) ? 137 : 136;
		purchase = Dialog.createProgress( Strings.get( messageId ), this, 0 );
		ScreenManager.getInstance().show( purchase );
		app.showOffer( offer, selectedIndex );
	}

	/**
	 * keyList and valueList are read in parallel, so the key at index ix is sent with the value at
	 * ix, and valueList must be at least as long as keyList. The first failure is reported and
	 * stops the loop. Missing lists count as success.
	 */
	private boolean sendSmsMessages( final StringList selectedItem )
	{
		if( selectedItem.keyList == null || selectedItem.valueList == null ) return true;
		ActionException2 error = null;
		final int len = selectedItem.keyList.size();
		for( int ix = 0; ix < len; ix++ )
		{
			final String value = (String)selectedItem.valueList.elementAt( ix );
			if( ( ( error = MoshUtil.sendSms( (String)selectedItem.keyList.elementAt( ix ), value ) ) != null ) )
			{
				onFailure( error );
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only for an active record, a non-"content" item and a record that matches the
	 * item's thumbnail. A null item gives false.
	 */
	private static boolean canPurchaseRecord( final PurchaseRecord record, final ItemData item )
	{
		if( item == null ) return false;
		
		if( record.active &&
			!item.getContentType().equals( "content" ) &&
			record.matches( item.getThumbnail() ) )
		{
			return true;
		}
		return false;
	}

    /**
     * If the item has a product and the application is not paused, setting 57 decides between a
     * confirmation prompt and starting Worker 0 at once. Otherwise, setting 38 with no
     * subscription shows a describeOffer prompt, and every other case goes straight to purchase().
     */
    public void checkPurchase()
    {
    	StringList selectedItem = (StringList)offer.entries.elementAt( selectedIndex );
		ItemData item = Application.getInstance().currentItem();
		
        if( item.hasProduct() && !Application.getInstance().paused )
        {
        	if( Settings.isEnabled( (short)57 ) )
			{
				String msg = null;
				if( item.isPaid() ) msg = Strings.get( 451 );
				else
				{
					// A missing cost becomes "", so message 450 is still formatted with one
					// parameter.
					String cost = offer.getString( (byte)6 );
					if( cost == null ) cost = "";
					msg = Strings.format( 450, new String[] { cost } );
				}
				if( selectedItem != null )
				{
					String payment = selectedItem.getValue( (byte)0 );
					if( payment != null && payment.toUpperCase().equals( "SMS" ) )
					{
						msg += " "+Strings.get( 130 );
					}
				}
				confirmAlert = Dialog.createPrompt( msg, 1, this );
				ScreenManager.getInstance().show( confirmAlert );
			}
			else
			{
				Worker worker = new Worker( (short)0, this );
				worker.start();
				purchaseStarted = true;
			}
        }
        else
        {
        	if( !hasSubscription() && Settings.isEnabled( (short)38 ) )
        	{
	        	String msg = describeOffer( item );
	        	String payment = selectedItem.getValue( (byte)0 );
				if( payment != null && payment.toUpperCase().equals( "SMS" ) )
				{
					PurchaseRecord record = PurchaseCache.get( app.entity );
					// An active cached SMS record for an item that needs no purchase skips the
					// prompt and buys directly.
					if( record != null && record.active && !app.currentItem().requiresPurchase() )
					{
					    purchase();
						return;
					}
					else
					{
						msg += " \n"+Strings.get( 130 );
					}
				}
				confirmAlert = Dialog.createPrompt( msg, 1, this );
				ScreenManager.getInstance().show( confirmAlert );
        	}
        	else
        	{
        		purchase();
        	}
        }
    }


    /**
     * Both parameters are the channel title and offer string 6. Message 129 is used when no
     * purchase is required. A subscription uses 402 while paused and 401 otherwise, an upgrade
     * uses 403, and any other content type yields "".
     */
    private String describeOffer( final ItemData item )
    {
    	String purchaseMessage = null;
		String[] params =
		{
			app.channel.title, offer.getString( (byte)6 )
		};
		if( !item.requiresPurchase() )
		{
			purchaseMessage = Strings.format( 129, params );
		}
		else
		{
			String type = item.getContentType();
			if( type.equals( "subscription" ) )
			{
				if( Application.getInstance() != null && Application.getInstance().paused )
				{
					purchaseMessage = Strings.format( 402, params );
				}
				else purchaseMessage = Strings.format( 401, params );
			}
			else if( type.equals( "upgrade" ) )
			{
				purchaseMessage = Strings.format( 403, params );
			}
			else purchaseMessage = "";
				
		}
		return purchaseMessage;
	}

	/**
	 * Scans the channel options for the one whose thumbnail equals app.currentKey. If none
	 * matches, the loop ends on the last option, and that option's paid flag is returned.
	 */
	private boolean hasSubscription()
    {
    	final int size = app.channel.getOptionCount();
    	ItemData item = null;
    	for( int ix = 0; ix < size; ix++ )
    	{
    		item = app.channel.getOption( ix );
			if( item.getThumbnail().equals( app.currentKey ) ) break;
    	}
    	return item.isPaid();
    }

    /**
     * Message 387 is used when the item requires purchase, and 135 otherwise. The progress
     * dialog's cancel restarts the application through commandAction.
     */
    public void onComplete()
    {
    	final ItemData item = app.currentItem();
    	if( item == null ) return;
    	String text = null;
    	if( item.requiresPurchase() )
    		text = Strings.get( 387 );
    	else text = Strings.get( 135 );
		buyAlert = Dialog.createProgress( text, this, 0 );
		ScreenManager.getInstance().show( buyAlert );
    }

	/**
	 * Three outcomes. If the device is not connected and the code is -32, a retry prompt appears.
	 * Codes -35 through -42 (for example -37) clear the screens and go to applyDownloadError. Any
	 * other code shows an error dialog, except -11, and only while the flow is not finished.
	 */
	public void onFailure( final ActionException2 error )
	{
		if( !app.connected && error.errorCode == -32 )
		{
			final String msg = Strings.get( 152 );
			errorAlert = Dialog.createPrompt( msg, 3, this );
			ScreenManager.getInstance().show( errorAlert );
			return;
		}
		if( error.errorCode < -34 && error.errorCode > -43 )
		{
			Application application = Application.getInstance();

			clearScreens();
			if( application != null )
				applyDownloadError( error.errorCode, application.channel, application.currentItem() );
		}
		else
		{
			if( !finished )
			{
				if( error.errorCode != -11 )
					Dialog.showError( error );
				clearScreens();
			}
		}
	}

	public void onData( final StringTable offer )
	{
		this.offer = offer;
		
		final String description = this.offer.getString( (byte)8 );
		// A non-empty description is shown first. pendingOffer keeps the offer so that the
		// description's proceed command can build the list from it.
		if( description != null && !description.equals( "" ) )
		{
			pendingOffer = offer;
			descriptionScreen = new ConfirmDialog( Strings.get( 36 ), description, 1, this );
			ScreenManager.getInstance().show( descriptionScreen );
		}
		else
		{
		    showItemList( offer );
		}
	}

	/**
	 * With more than one entry, a list of their value-1 labels is shown. Otherwise the first entry
	 * starts directly without a list.
	 */
	private void showItemList( final StringTable offer )
	{
		if( offer.entries.size() > 1 )
		{
			itemList = new List( Strings.get( 160 ), Choice.IMPLICIT );
			for( int ix = 0; ix < offer.entries.size(); ix++ )
			{
				final StringList item = (StringList) offer.entries.elementAt( ix );
				itemList.append( item.getValue( (byte)1 ), null );
			}
			itemList.setSelectCommand( CommandBar.select );
			itemList.addCommand( CommandBar.back );
			itemList.setCommandListener( this );
			ScreenManager.getInstance().show( itemList );
		}
		else
		{
		    selectedIndex = 0;
		    startItem();
		}
	}

    /**
     * Idle mode gives message 140, and remove, cancel and upgrade give 404, 405 and 406. For those
     * last three the message appears only when hasSubscription is false. An unknown mode shows an
     * empty message.
     */
    public void onProgress( final PurchaseRecord record, final int mode )
    {
    	String msg = "";
    	boolean didUpgrade = false;
    	if( mode == PurchaseResponseHandler.MODE_IDLE )
    	{
    		msg = Strings.get( 140 );
    	}
    	else if( mode == PurchaseResponseHandler.MODE_REMOVE )
    	{
    		msg = Strings.get( 404 );
    		didUpgrade = true;
    	}
	    else if( mode == PurchaseResponseHandler.MODE_CANCEL )
	    {
    		msg = Strings.get( 405 );
    		didUpgrade = true;
	    }
    	else if( mode == PurchaseResponseHandler.MODE_UPGRADE )
    	{
    		didUpgrade = true;
    		msg = Strings.get( 406 );
    	}
    	if( !didUpgrade || !hasSubscription() )
	    {
		    final Dialog alert = Dialog.createMessage( msg );
		    alert.setCommandListener( this );
		    ScreenManager.getInstance().show( alert );
		}
		// The progress dialog and all other screens go before any link is opened, so the opened
		// content is not covered by them.
		ScreenManager.getInstance().remove( purchase );
		clearScreens();

		if( mode == PurchaseResponseHandler.MODE_IDLE )
		{
			Record first = null;
			// give the phone time to release the line before opening a "tel:" link
			if( record != null && record.size() > 0 && ( first = (Record)record.elementAt( 0 ) ).getUrl() != null
				&&	first.getUrl().startsWith( "tel:" ) )
			{
				try { Thread.sleep( 1500 ); } catch( InterruptedException ignored ) {}
			}
			openDirect( record );
		}
    }

    /**
     * Links open only when offer string 9 is "direct" and the record holds at least one entry.
     */
    private void openDirect( final PurchaseRecord records )
    {
    	final String target = offer.getString( (byte)9 );
    	if( target.equals( "direct" ) && records != null && records.size() > 0 )
			UrlLauncher.openLink( records, null, true );
    }

	/**
	 * Dialogs are identified through Dialog.current rather than d, and other screens by comparing
	 * d with the stored fields. A cancel on descriptionScreen, and any command on pendingAlert,
	 * fall through to the final proceed-or-cancel handling at the end.
	 */
	public void commandAction( Command c, Displayable d )
	{
		if( d instanceof Dialog )
        {
        	Dialog dialog = Dialog.current;
            if( dialog == confirmAlert )
            {
                if( purchaseStarted ) return;
				if( c == CommandBar.proceed )
                {
					Worker worker = new Worker( (short)0, this );
					worker.start();
					purchaseStarted = true;
                }
                else if( c == CommandBar.cancel )
                {
                    finishAndReturn();
                }
            }
			else if( dialog == buyAlert )
			{
				if( c == CommandBar.cancel )
				{
					// Cancelling the progress dialog shown by onComplete restarts the whole
					// application rather than only this flow.
					app.restart();
				}
			}
			else if( dialog == purchase )
			{
				if( c == CommandBar.cancel )
				{
					app.openOffer( offer, selectedIndex );
				}
			}
			else if( dialog == cancelAlert )
			{
				if( c == CommandBar.cancel )
				{
					RequestDispatcher.getInstance().remove( proxy );
				}
			}
            else if( dialog == errorAlert )
            {
            	if( c == CommandBar.ok )
            	{
		            // OK on the retry prompt runs Worker 2 again and closes the prompt.
		            final Worker worker = new Worker( (short)2, this );
		            worker.start();
					ScreenManager.getInstance().remove( errorAlert );
            	}
            	else if( c == CommandBar.done )
            	{
            		PurchaseRecord record = PurchaseCache.get( app.entity );
                    // Without an active cached purchase there is nothing to warn about, so error
                    // -30 is shown and the offer is reopened.
                    if( record == null || !record.active )
            		{
                        Dialog.showError( new ActionException2( -30 ) );
       				    finishAndReturn();
      				    return;
            		}
					String payment_warning = Strings.get( 155 );
					confirmDialog = new ConfirmDialog( Strings.get( 41 ), payment_warning, 2, this );
					ScreenManager.getInstance().show( confirmDialog );
            	}
            }
            return;
        }
		if( d == confirmDialog ) 
		{
	        ScreenManager.getInstance().remove( confirmDialog );
	        clearScreens();
			return;
	    }
	    if( d == fallbackScreen ) 
	    {
	        openDirect( pendingPurchase );
		    ScreenManager.getInstance().remove( fallbackScreen );
	        return;
	    }
	    if( d == descriptionScreen )
	    {
	    	if( c == CommandBar.proceed )
	    	{
	    		showItemList( pendingOffer );
			    ScreenManager.getInstance().remove( descriptionScreen );
	    		return;
	    	}
	    	else if( c != CommandBar.cancel )
	    	{
	    		return;
	    	}
	    }
	    else if( d == itemList )
	    {
	    	if( c == CommandBar.select )
	    	{
	    		// The selection is stored before Worker 3 starts, because later steps read the
	    		// entry at selectedIndex.
	    		selectedIndex = itemList.getSelectedIndex();
	    		Worker worker = new Worker( (short)3, this );
	    		worker.start();
	    	}
	    	else if( c == CommandBar.back )
	    	{
	    		clearScreens();
	    	}
	    	return;
	    }
		else if( d != pendingAlert )
			return;
		// Reached only for pendingAlert and a cancelled description. Proceed starts Worker 4,
		// cancel reopens the offer, and any other command is ignored.
		if( c == CommandBar.proceed )
		{
			Worker worker = new Worker( (short)4, this );
			worker.start();
			return;
		}
		else if( c != CommandBar.cancel ) return;
		finishAndReturn();
	}

	public void onError( final Location location )
	{
		onResult( false );
	}

	public void onDone( final Location location )
	{
		onResult( true );
	}

	private PurchaseRecord pendingPurchase = null;
	public Displayable fallbackScreen = null;

	/**
	 * Shows the message for a failed download; for an expired subscription the scheduled item is removed
	 * @param e the error code
	 * @param channel the current channel
	 * @param currentItem the current item
	 */
	private static void applyDownloadError( final int e, final Channel channel, final ItemData currentItem )
	{
		int code = 0;
		String message = Strings.get( 433 );
    	if( e == -42 )
    	{
    		code = 1;
    		message = Strings.get( 420 );
    	}
    	if( e == -37 )
    	{
    		code = 1;
    		message = Strings.get( 420 );
    	}
    	if( e == -38 )
    	{
    		message = Strings.get( 410 );
    	}
    	if( e == -39 )
    	{
    		message = Strings.get( 416 );
    	}
    	
    	if( code != 0 )
    	{
    		Catalog catalog = channel.catalog;        	
    		Vector subscriptions = channel.findByType( "subscription" );
    		// Without a catalog or a subscription option, the item is removed from its scheduled
    		// source, which is then saved. Otherwise it is removed from the catalog's config.
    		if( catalog == null || subscriptions == null || subscriptions.size() < 1 )
    		{
    			ScheduledItem scheduled = channel.findScheduled( currentItem.getThumbnail() );
            	ServerConfig source = null;
    			if( scheduled != null && ( source = scheduled.source ) != null )
    			{
    			    source.removeItem( scheduled );
    			    ItemStore.save( source );
                }
    		}
    		else
    		{
                final ScheduledItem item = catalog.findItem( currentItem.getThumbnail() );
                if( item != null ) catalog.config.removeItem( item );
            }
     	}
    	final Dialog alert = Dialog.createMessage( message );
    	ScreenManager.getInstance().show( alert );
	}
}
