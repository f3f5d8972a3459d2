import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps at most 20 purchase records in memory, each persisted in its own record store.
 */
public final class PurchaseCache
{
	private static LruCache cache = new LruCache( 20, new ValueFormatter()
	{
        /**
         * Serializable purchase records in the cache
         * @return an empty object of the correct type for the mapped cache values
         */
        public BinarySerializable getFormat() { return new PurchaseRecord(); }

		/**
		 * A mapping for getting the storage key for a cache key
		 * @param key the entity object
		 * @return the corresponding purchase-specific key
         */
        public String format( final Object key ) { return keyFor( (Entity)key ); }
	});

	/**
	 * Returns the record store name for a purchase record, built from the hash codes of the entity's type and id
	 * @param entity the entity the purchase belongs to
	 * @return the RMS record store name
	 */
	public static String keyFor( final Entity entity )
	{
		// Different entities whose hash codes collide share one store. For example, a type hash of
		// 12 and an id hash of -5 give "PURCH12n-5". The longest possible name is 28 characters,
		// which fits the 32-character store name limit.
		return "PURCH"+entity.type+
	         				"n"+entity.id.hashCode();
	}
	
	public static void save( final PurchaseRecord record )
	{
		Vector records = loadAll();
		// With more than 20 stored records, the one with the oldest timestamp is evicted before
		// the new record is added.
		if( records.size() > 20 )
		{
			sortNewestFirst( records );
			PurchaseRecord oldest = (PurchaseRecord)records.elementAt( records.size() - 1 );
			cache.remove( oldest.entity );
		}
		cache.put( record.entity, record );
		cache.flush();
	}
	
	public static Vector loadAll()
	{
		// Pending writes are flushed first, so the listing sees the stored state. Stores that fail
		// to read are skipped.
		cache.flush();
		Vector output = new Vector();
		String[] recordStores = RecordStore.listRecordStores();
		for( int ix = 0; recordStores != null && ix < recordStores.length; ix++ )
		{
			if( recordStores[ix].startsWith( "PURCH" ) )
			{
				PurchaseRecord record = new PurchaseRecord();
				if( StoreManager.getInstance().readObject( recordStores[ix], record ) )
					output.addElement( record );
			}
		}
		return output;
	}
	
	public static PurchaseRecord get( final Entity entity )
	{
	    return (PurchaseRecord)cache.get( entity );
	}
	
	public static void remove( final Entity entity )
	{
		cache.remove( entity );
		cache.flush();
	}
	
	/**
	 * Selection sort by timestamp, newest first. Because of >=, equal timestamps do not keep their
	 * original order.
	 */
	public static void sortNewestFirst( final Vector records )
	{
		if( records == null || records.size() <= 0 ) return;

		for( int ix = 0; ix < records.size(); ix++ )
		{
			int maxPosition = ix;
		    for( int jx = ix + 1; jx < records.size(); jx++ )
		    {
		        if( ((PurchaseRecord)records.elementAt( jx )).timestamp >= ((PurchaseRecord)records.elementAt( maxPosition )).timestamp )
		            maxPosition = jx;
		    }
		    
		    PurchaseRecord newest = (PurchaseRecord)records.elementAt( maxPosition );
		    records.setElementAt( records.elementAt( ix ), maxPosition );
		    records.setElementAt( newest, ix );
		}
		return;
	}
}
