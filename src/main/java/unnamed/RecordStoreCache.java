package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Cache for NestedElements, keyed on their entity id.
 * 
 * This cache manages an in-memory cache and can optionally store the data
 * to a RecordStore.
 */
public final class RecordStoreCache extends ComponentNode {
	
	// The name associated with this record store.
	private final String  recordName;
	/**
	 * Null whenever the store is closed; openStore and closeStore use that null as the open/closed
	 * state.
	 */
	private       RecordStore recordStore;
	
	// The map for this collection.
	private final String    mapName;
	/**
	 * Property name made of mapName plus "Count". Lookup answers it with size() as a string, and
	 * each change notifies it.
	 */
	private final String    countKey;
	
	// Each record store is for only one type of class.
	private final Class         itemClass;
	/**
	 * When false, recordIds stays null and only the in-memory cache is used, so every recordIds
	 * access sits behind a storing check.
	 */
	private final boolean       storing;
	/**
	 * Read only by the constructor and toString.
	 */
	private final boolean       preload;
	
	// Whether to keep the record store open indefinitely.
	private boolean keepOpen = false;
	
	// Map with keys to the id's in the record store.
	private Hashtable recordIds;
	
	// A cache for all of the items in this store.
	private Hashtable cache;
	
	// locks
	private final Object lock = new Object();
	
	
	/**
	 * Create a record store family cache.
	 * 
	 * @param recordName the name of the record store.
	 * @param mapName the map property that holds the cached elements.
	 * @param itemClass the class of the stored elements.
	 * @param storing true if the elements are kept in the record store.
	 * @param preload true if the stored elements are loaded on creation.
	 */
	public RecordStoreCache(
		String  recordName, 
		String  mapName, 
		Class   itemClass, 
		boolean storing, 
		boolean preload
	) {
		super();
		this.recordName = recordName;
		this.mapName   = mapName;
		// For example, mapName "items" gives the count key "itemsCount".
		this.countKey  = mapName + "Count";
		this.itemClass = itemClass;
		this.storing   = storing;
		this.preload   = preload;
		
		// Created whether or not storing is set, because non-storing caches live only here.
		cache = new Hashtable();
		
		if (this.storing) {
			// When the record store contains a cache of the data,
			// we maintain the Hashtable of record ids.
			recordIds = new Hashtable();
			
			RecordEnumeration enumeration = null;
			// One 4096-byte buffer is reused for every record. A longer record makes getRecord
			// throw, which ends the scan in the catch below.
			byte[]      buffer      = new byte[ 4096 ];
			
			try {
				openStore();
				
				enumeration = recordStore.enumerateRecords( null, null, false );
				
				while ( enumeration.hasNextElement() ) {
					Integer recordId = new Integer( enumeration.nextRecordId() );
					
					recordStore.getRecord(
						recordId.intValue(),
						buffer,
						0
					);
					// The key is the first four bytes of the record read as a big-endian int, so
					// stored data must begin with the element's entity id.
					Integer key = new Integer(
						ByteUtil.readIntBE( buffer, 0 )
					);
					// Filled even without preload, so containsId, size and get can see stored
					// elements that are not yet in memory.
					recordIds.put( key, recordId );
					
					if ( preload ) {
						// Preload all stored elements on startup.
						NestedElement element 
							= (NestedElement) itemClass.newInstance();
						element.setData( buffer );
						element.setName( recordName );
						element.setId( recordId );
						
						cacheEntry( key, element );
					}
				}
			} catch ( Exception ex ) {
				// Any failure stops the scan; entries read before it stay in recordIds and the
				// cache.
				DebugLog.logError( ex );
			} finally {
				if ( enumeration != null )
					enumeration.destroy();
				// keepOpen is still false during construction, so the store is always closed here.
				closeStore();
			}
			
		}
	}
	
	
	/**
	 * Return the number of items.
	 */
	public final int size() {
		// When storing, the count includes stored elements that were never loaded into memory.
		return storing ? recordIds.size() : cache.size();
	}
	
	
	/**
	 * If set to true, then the storage is kept open indefinitely,
	 * boosting performance. It should be followed later by a corresponding
	 * setting of false.
	 * @param flag true if the store should be kept open.
	 */
	private void setKeepOpen( boolean flag ) {
		keepOpen = flag;
		// Setting true opens nothing. The next openStore opens the store and closeStore then
		// leaves it open until the flag goes back to false.
		if ( storing && !keepOpen ) {
			// When the setting has changed back to false, we close
			// the store unless it was already closed.
			closeStore();
		}
	}
	
	
	
	/**
	 * Load a single record from the file store.
	 * 
	 * @param key the entity id of the element.
	 * @return the loaded element, or null if not found.
	 */
	private NestedElement loadRecord( Integer key ) {
		// Only called when storing, since recordIds is null otherwise.
		if ( recordIds.containsKey( key ) ) {
			openStore();
			try {
				Integer recordId = (Integer) recordIds.get( key );
				byte[]  data     = recordStore.getRecord( recordId.intValue() );
				NestedElement element 
					= (NestedElement) itemClass.newInstance();
				element.setData( data );
				element.setName( recordName );
				element.setId( recordId );
				return element;
			} catch ( Exception ex ) {
				DebugLog.logError( ex );
				// On failure the store is closed and null is returned, so the caller caches
				// nothing.
				closeStore();
			}
		}
		return null;
	}
	
	
	/**
	 * Delete a single element.
	 * @param key the unique id for the record.
	 */
	private void deleteRecord( Integer key ) {
		if ( recordIds.containsKey( key ) ) {
			openStore();
			try {
				Integer recordId = (Integer) recordIds.get( key );
				recordStore.deleteRecord( recordId );
				// The mapping is dropped only after deleteRecord succeeds; on failure the key
				// still points at the old record id.
				recordIds.remove( key );
			} catch ( Exception ex ) {
				DebugLog.logError( ex );
			}
			closeStore();
		}
	}
	
	
	/**
	 * This is the published retrieval method that should be used
	 * for rendering lists of elements and any time when a large
	 * number of elements are needed.
	 * 
	 * @return the cache of items.
	 */
	public final Hashtable getCache() {
		// Returns the internal table itself, so later puts and removes show through it.
		return cache;
	}
	
	
	/**
	 * Since caches can be sized dynamically in memory, we provide
	 * support to look up the size of the collection.  Further, the
	 * content can be notified when the count key changes.
	 */
	protected final Object lookup( String key ) {
		if ( countKey.equals( key ) ) {
			return String.valueOf( size() );
		} else {
			return super.lookup( key );
		}
	}
	
	
	/**
	 * The true flag creates the store if it is missing. On failure recordStore stays null, and the
	 * caller's own catch handles the failed access.
	 */
	private void openStore() {
		try {
			if ( recordStore == null ) {
				recordStore = RecordStore.openRecordStore( recordName, true );
			}
		} catch ( Exception ex ) {
			DebugLog.logError( ex );
		}
	}
	
	
	private void closeStore() {
		// Does nothing while keepOpen is true, so batched operations share one open store.
		if ( (!keepOpen ) && ( recordStore != null ) ) {
			try {
				recordStore.closeRecordStore();
			} catch ( Exception ex ) {
				DebugLog.logError( ex );
			}
			// Reset even when closing threw, so the next openStore opens a fresh handle.
			recordStore = null;
		}
	}
	
	
	/**
	 * Check whether the cache or record store contains an entry.
	 * @param entry the entry to check.
	 * @return true if containsId( entry.getEntityId() ) would return true.
	 */
	public final boolean containsEntry( NestedElement entry ) {
		return containsId( entry.getEntityId() );
	}
	
	/**
	 * Check whether the cache or record store contains a NestedElement
	 * with the given entity id.
	 * 
	 * @param entityId the entity id to check.
	 * @return true if a NestedElement exists in the cache with the given entity id.
	 */
	public final boolean containsId( int entityId ) {
		// Cached elements are found first; stored but unloaded ones count as present too.
		synchronized ( lock ) {
			boolean ret = false;
			Integer key = new Integer( entityId );
			if ( cache.containsKey( key ) ) {
				ret = true;
			} else if ( storing ) {
				if ( recordIds.containsKey( key ) ) {
					ret = true;
				}
			}
			return ret;
		}
	}
	
	
	
	/**
	 * Put an item in the cache.
	 * @param entry the item to add.
	 */
	public final void put( NestedElement entry ) {
		synchronized ( lock ) {
			Integer key = new Integer( entry.getEntityId() );
			// An element already cached at this entity id is kept; the new entry does not replace it.
			if ( !cache.containsKey( key ) ) {
				cacheEntry( key, entry );
			}
			if ( storing ) {
				NestedElement pointer = entry;
				Integer       index   = new Integer( pointer.getEntityId() );
				// An element that already has a record is not rewritten here; replaceAll routes
				// such entries through updateAll.
				if ( !recordIds.containsKey( index ) ) {
					openStore();
					try {
						byte[] data = pointer.getData();
						pointer.setName( recordName );
						// The id is taken before addRecord so the element carries it. Both calls
						// run under the lock, so this cache adds nothing in between.
						pointer.setId(
							recordStore.getNextRecordID()
						);
						recordStore.addRecord(
							data,
							0,
							data.length
						);
						// Mapped only after addRecord succeeds, so a failed write leaves the entity id
						// unstored.
						recordIds.put( index, new Integer( pointer.getId() ) );
					} catch ( Exception ex ) {
						DebugLog.logError( ex );
					}
					closeStore();
				}
			}
		}
		// Notify count after put is completed.
		notifyChanged( countKey );
	}
	
	
	
	/**
	 * Adds all of the given items.
	 * @param entries a vector of NestedElement items.
	 */
	public final void putAll( Vector entries ) {
		synchronized ( lock ) {
			// The store stays open across every put and is closed once below. Each put still
			// notifies the count key, here while the lock is held.
			setKeepOpen( true );
			for ( int i = 0; i < entries.size(); i++ ) {
				NestedElement entry = (NestedElement) entries.elementAt( i );
				put( entry );
			}
			setKeepOpen( false );
		}
	}
	
	
	/**
	 * Update all of the elements in the vector.  We write the data
	 * to the record store, overwriting the original record data.
	 * 
	 * @param entries the vector of NestedElements to update.
	 */
	private void updateAll( Vector entries ) {
		synchronized ( lock ) {
			setKeepOpen( true );
			for ( int i = 0; i < entries.size(); i++ ) {
				NestedElement entry = (NestedElement) entries.elementAt( i );
				// Java monitors are reentrant, so taking the lock again on the same thread does
				// not block.
				synchronized( lock ) {
					// Merge the incoming entry into the cached copy if there is one.
					NestedElement cacheRecord = null;
					Integer key = new Integer( entry.getEntityId() );
					if ( cache.containsKey( key ) ) {
						cacheRecord = (NestedElement) cache.get( key );
						cacheRecord.mergeFrom( entry );
					}
					if ( storing ) {
						if ( cacheRecord != null ) {
							// Write the merged cached copy to the store.
							NestedElement pointer = cacheRecord;
							Integer       index   = new Integer( pointer.getEntityId() );
							// A cached element with no stored record is updated in memory only.
							if ( recordIds.containsKey( index ) ) {
								openStore();
								try {
									Integer recordId = (Integer) recordIds.get( index );
									byte[] data = pointer.getData();
									recordStore.setRecord(
										recordId,
										data,
										0,
										data.length
									);
								} catch ( Exception ex ) {
									DebugLog.logError( ex );
								}
								closeStore();
							}
						} else {
							// A copy was not in cache, so we load the stored copy,
							// merge the entry into it and write it back.
							NestedElement pointer = entry;
							Integer       index   = new Integer( pointer.getEntityId() );
							// An entry that is neither cached nor stored is skipped.
							if ( recordIds.containsKey( index ) ) {
								openStore();
								try {
									Integer recordId = (Integer) recordIds.get( index );
									byte[]  data     = recordStore.getRecord( recordId.intValue() );
									NestedElement element 
										= (NestedElement) itemClass.newInstance();
									
									element.setData( data );
									element.mergeFrom( pointer );
									
									data = element.getData();
									recordStore.setRecord(
										recordId,
										data,
										0,
										data.length
									);
								} catch ( Exception ex ) {
									DebugLog.logError( ex );
								}
								closeStore();
							}
						}
					}
				}
			}
			setKeepOpen( false );
		}
	}
	
	
	/**
	 * Remove an item.
	 * @param element the item to remove.
	 */
	public final void remove( NestedElement element ) {
		synchronized ( lock ) {
			Integer key = new Integer( element.getEntityId() );
			if ( cache.containsKey( key ) ) {
				cache.remove( key );
				removeProperty( mapName, (ComponentNode) element );
			}
			if ( storing ) {
				deleteRecord( key );
			}
		}
		notifyChanged( countKey );
	}
	
	
	/**
	 * Keys are Integer entity ids. The count key is notified once per key.
	 */
	private void removeAll( Vector keys ) {
		synchronized ( lock ) {
			setKeepOpen( true );
			for ( int i = 0; i < keys.size(); i++ ) {
				Integer key = (Integer) keys.elementAt( i );
				synchronized ( lock ) {
					if ( cache.containsKey( key ) ) {
						Object element = cache.remove( key );
						removeProperty( mapName, (ComponentNode) element );
					}
					if ( storing ) {
						deleteRecord( key );
					}
				}
				notifyChanged( countKey );
			}
			setKeepOpen( false );
		}
	}
	
	
	
	/**
	 * Replaces all of the elements with the given vector of elements.
	 * The elements are keyed on their entity id.
	 * 
	 * @param entries a vector of NestedElements to add to the cache.
	 * @param reset if true, then delete all elements not in the new entries
	 */
	public final void replaceAll( Vector entries, boolean reset ) {
		synchronized ( lock ) {
			// We partition the elements into new and existing. We update
			// all of the existing and put in all the new.
			Vector  entriesNew      = new Vector();
			Vector  entriesExisting = new Vector();
			Hashtable keys = null;
			Vector  keysToRemove = null;
			// keys and keysToRemove are used only when reset is true.
			if ( reset ) {
				keys         = new Hashtable();
				keysToRemove = new Vector();
			}
			for ( int i = 0; i < entries.size(); i++ ) {
				// All of the keys.
				NestedElement entry = (NestedElement) entries.elementAt( i );
				Integer       key   = new Integer( entry.getEntityId() );
				if ( reset ) {
					keys.put( key, entry );
				}
				// Entries are sorted before any write. If an entity id appears twice among new entries,
				// the second put finds it already cached and stored and skips it.
				if ( containsId( entry.getEntityId() ) ) {
					entriesExisting.addElement( entry );
				} else {
					entriesNew.addElement( entry );
				}
			}
			// New entries are added before existing ones are updated.
			putAll( entriesNew );
			updateAll( entriesExisting );
			if ( reset ) {
				// Remove all keys that are not in the new entries.
				RecordStoreCache temp = this;
				Enumeration          enumeration;
				// When storing, recordIds lists every stored entity id, including unloaded ones, so
				// those are removed too. Otherwise only cached entity ids are checked.
				if ( storing ) {
					enumeration = temp.recordIds.keys();
				} else {
					enumeration = temp.cache.keys();
				}
				while ( enumeration.hasMoreElements() ) {
					Integer key = (Integer) enumeration.nextElement();
					if ( !keys.containsKey( key ) ) {
						// Keys are collected first and removed afterwards, so the table being
						// enumerated is not changed during the walk.
						keysToRemove.addElement( key );
					}
				}
				removeAll( keysToRemove );
			}
		}
	}
	
	
	/**
	 * Clear the cache and delete any record store.
	 */
	public final void deleteStore() {
		synchronized ( lock ) {
			clearCache();
			if ( storing ) {
				recordIds.clear();
				try {
					// The store must be closed before deleteRecordStore, which refuses an open
					// store. Clearing keepOpen first makes closeStore actually close it.
					setKeepOpen( false );
					closeStore();
					RecordStore.deleteRecordStore( recordName );
				} catch ( RecordStoreNotFoundException rnfe ) {
					// Nothing to delete.
				} catch ( Exception ex ) {
					DebugLog.logError( ex );
				}
			}
		}
	}
	
	
	/**
	 * Write the element to the cache and notify the components.
	 * 
	 * @param key the entity id of the element.
	 * @param element the element to set.
	 */
	private void cacheEntry( Integer key, NestedElement element ) {
		// Only the first element per entity id is kept, and the map property is extended only when a
		// new entity id is cached.
		if ( !cache.containsKey( key ) ) {
			cache.put( key, element );
			addProperty( mapName, (ComponentNode) element );
		}
	}
	
	
	
	/**
	 * Re-parse the elements in the record store into the cache.
	 */
	public final void reload() {
		synchronized ( lock ) {
			if ( storing ) {
				openStore();
				try {
					byte[]      buffer = new byte[ 4096 ];
					// Walks record ids, not entity ids. Each key is recomputed from the loaded
					// element's own entity id, and entity ids already cached keep their cached element.
					Enumeration enumeration = recordIds.elements();
					while( enumeration.hasMoreElements() ) {
						Integer recordId = (Integer) enumeration.nextElement();
						
						recordStore.getRecord(
							recordId.intValue(),
							buffer,
							0
						);
						
						NestedElement element 
							= (NestedElement) itemClass.newInstance();
						element.setData( buffer );
						element.setName( recordName );
						element.setId( recordId );
						
						cacheEntry(
							new Integer( element.getEntityId() ), 
							element
						);
						
					}
				} catch ( Exception ex ) {
					DebugLog.logError( ex );
				}
				closeStore();
			}
		}
		notifyChanged( countKey );
	}
	
	
	
	/**
	 * Clear the in-memory cache.
	 * Elements can always be reloaded from the record store when needed.
	 */
	public final void clearCache() {
		synchronized ( lock ) {
			// Stored records are untouched; get loads them back on demand.
			cache.clear();
			// Clear the map property.
			clearProperty( mapName );
		}
		// Notify any components that the count changed.
		notifyChanged( countKey );
	}
	
	
	
	/**
	 * Getter for a single record.  Checks the cache and then the record store.
	 * Returns NULL if not found.
	 * @param entityId the entity id to get.
	 * @return the element if found or null if not found.
	 */
	public final NestedElement get( int entityId ) {
		synchronized ( lock ) {
			Integer       key    = new Integer( entityId );
			NestedElement result = null;
			if ( cache.containsKey( key ) ) {
				// Check the cache first
				result = (NestedElement) cache.get( key );
			} else {
				// If not in the cache, and we are storing, we load it
				// from the record store
				if ( storing ) {
					result = loadRecord( key );
					if ( result != null ) {
						// Cached so that later lookups of this entity id are served from memory.
						cacheEntry( key, result );
					}
				}
			}
			return result;
		}
	}
	
	
	/**
	 * Return all of the elements that exist in the vector of entity id keys.
	 * 
	 * @param keys the entity id values of the elements to get.
	 * @return the hashtable of elements, possibly empty.
	 */
	public final Hashtable getAll( Vector keys ) {
		synchronized ( lock ) {
			Hashtable result = new Hashtable();
			for ( int i = 0; i < keys.size(); i++ ) {
				Integer       key = (Integer) keys.elementAt( i );
				NestedElement element;
				// Missing entity ids are left out rather than mapped to null, since a Hashtable cannot
				// hold null values.
				if ( (element = get( key )) != null ) {
					result.put( key, element );
				}
			}
			return result;
		}
	}
	
	
	/**
	 * Print out the state of the record store cache.
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "record store name: " ).append( recordName );
		buffer.append( ", is storing: " ).append( storing );
		buffer.append( ", is preload cache: " ).append( preload );
		buffer.append( ", map property: " ).append( mapName );
		// When storing, count can exceed cache count by the stored elements that are not loaded.
		buffer.append( ", count: " ).append( size() );
		buffer.append( ", cache count: " ).append( cache.size() );
		return buffer.toString();
	}
}
