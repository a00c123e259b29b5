/*
 * Persists item sets in an embedded H2 file database through a lazily built singleton. An ITEMSET
 * row is keyed by content hash, an ITEMSET_ITEM row is created per item, a METADATA table maps
 * names to hashes, and values go to one of two tables depending on Metadata.isLongText. Every
 * public operation calls open() first; it connects once, registers a shutdown hook that closes the
 * connection, and stops retrying after a failure. store writes an item set, load reads it back by
 * hash, storeMetadata updates one value, and clean removes stale rows for the item sets registered
 * through addItemSetForCleaning. SQL errors are logged and reported as false, 0 or -1.
 */
package belvanix.db;

import belvanix.Main;
import belvanix.model.FileSystem;
import belvanix.model.ItemSet;
import belvanix.model.ItemSetItem;
import belvanix.model.Metadata;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.h2.jdbcx.JdbcDataSource;

public class Database {

	private Connection connection = null;
	/**
	 * Once set, open() never tries again, so every operation returns false or does nothing for the
	 * rest of the run.
	 */
	private boolean connectionError = false;
	private static Database database = null;
	/**
	 * clean treats any stored item-set name that does not match the best id of one of these as
	 * deleted.
	 */
	private Collection<ItemSet> itemSets = new ArrayList<>();
	
	private Database() {
	}
	/**
	 * The field is assigned before create() runs, so the execute calls inside create, which go
	 * through get(), reach this same instance instead of building another.
	 */
	public static Database get() {
		if(database==null) {
			database = new Database();
			database.create();
		}
		return database;
	}

	/**
	 * Returns true at once when a connection exists. Otherwise it connects to a file database
	 * under FileSystem.getDatabasePath(), and on success adds a shutdown hook so the file is
	 * closed when the JVM exits.
	 */
	private synchronized boolean open() {
		if(connection != null) {
			return true;
		}
		if(connection == null && !connectionError) {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:file:" + FileSystem.getDatabasePath() + File.separator + "cabview");
			ds.setUser("mycabview");
			ds.setPassword("mycabview");
			try {
				connection = ds.getConnection();
				//ensure database is closing properly
				Runtime.getRuntime().addShutdownHook(new Thread() {
				    public void run() { Database.this.close(); }
				});
				return true;
			} catch (SQLException e) {
				// stop trying to connect after an error occured
				connectionError = true;
				Main.logger.error("Database connection error", e);
			}
		}
		return false;
	}
	
	/**
	 * Nulls the field after closing, so a later open() would connect again.
	 */
	private synchronized void close() {
		try {
			if(connection!=null && !connection.isClosed()) {
				connection.close();
				connection = null;
			}
		} catch(SQLException e) {
			Main.logger.error("Database:close", e);
		}
	}

	/**
	 * Runs two passes over the database. In the first, for each registered item set whose items
	 * are loaded and whose current hash is stored, rows with the same name but another hash are
	 * deleted; with name "x" stored under h1 (current) and h2, only h2 goes. In the second, every
	 * ITEMSET row whose name matches no registered item set is deleted along with its usage file.
	 * The cascading foreign keys remove the matching items and values.
	 */
	public void clean() {
		if(get().open()){
			try {
				// remove duplicate
				for(ItemSet itemSet : itemSets) {
					if(itemSet.areItemsLoaded()) {
						if(exists(itemSet)) {
							final PreparedStatement stmt = get().connection
								.prepareStatement("SELECT hash from ITEMSET WHERE name = ? and hash <> ?;");
							stmt.setString(1, itemSet.getBestId());
							stmt.setString(2, itemSet.getHash());
							ResultSet rs = stmt.executeQuery();
							while (rs.next()) {
								String hash = rs.getString(1);
								Main.logger.info("Cleaning itemset '{}' [{}]...", itemSet.getBestId(), hash);
								execute("DELETE FROM ITEMSET WHERE hash = ?;", hash);
							}
							rs.close();
							stmt.close();
						}
					}
				}
				// remove unused (itemset deleted) 
				final Statement select = get().connection.createStatement();
				ResultSet result = select.executeQuery("SELECT hash,name from ITEMSET;");
				while (result.next()) {
					String hash = result.getString(1);
					String name = result.getString(2);
					boolean found = false;
					for(ItemSet itemSet : itemSets) {
						if(itemSet.getBestId().equals(name)) {
							// itemset exists
							found = true;
							break;
						}	
					}
					if(!found) {
						Main.logger.info("Cleaning itemset '{}' [{}]...", name, hash);
						execute("DELETE FROM ITEMSET WHERE hash = ? AND name = ?;", hash, name);
						// delete possible usage file
						String usageMetadataFile = FileSystem.getItemsetUsageFile(name);
						if(new File(usageMetadataFile).exists()) {
							new File(usageMetadataFile).delete();		
						}
					}
				}
				result.close();
				select.close();
			} catch (SQLException e) {
				Main.logger.error("Database:clean", e);
			}
		}
	}
	
	/**
	 * A set that is already listed, by equals, is not added a second time.
	 */
	public void addItemSetForCleaning(ItemSet itemSet) {
		if(!itemSets.contains(itemSet)) {
			itemSets.add(itemSet);
		}
	}
    
	/**
	 * Returns the update count, or -1 after a logged SQLException; create uses it for DDL
	 * statements.
	 */
	private static long execute(String sql) {
		long nb = -1;
		try {
			final Statement stmt = get().connection.createStatement();		
			nb = stmt.executeUpdate(sql);
			if(!stmt.isClosed())
				stmt.close();
		} catch (SQLException e) {
			Main.logger.error("Database:execute", e);
		}
		return nb;
	}
	
	/**
	 * Binds values by position, starting at 1. String, Integer and Long are bound; a value of any
	 * other type is not bound but still moves the index on. Returns the first generated key, and
	 * store relies on this for the new ITEMSET id; it returns 0 when no key is produced or an
	 * error is logged.
	 */
	private static long execute(String sql, Object ... values) {
		try {
			PreparedStatement stmt = get().connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			int nbr = 1;
			for(Object value : values) {
				if(value instanceof String) {
					stmt.setString(nbr, (String)value);
				} else if(value instanceof Integer) {
					stmt.setInt(nbr, (int)value);
				} else if(value instanceof Long) {
					stmt.setLong(nbr, (long)value);
				}
				nbr++;
			}
			stmt.executeUpdate();
		    ResultSet generatedKeys = stmt.getGeneratedKeys();
		    final long key = generatedKeys.next() ? generatedKeys.getLong(1) : 0;
		    if(!stmt.isClosed())
		    	stmt.close();		
		    return key;
		} catch (SQLException e) {
			Main.logger.error("Database:prepareAndExecute", e);
		}
		return 0L;
	}
	/**
	 * Binds values the same way as execute and returns true when the query yields at least one
	 * row; an error gives false.
	 */
	private static boolean exists(String sql, Object ... values) {
		boolean exists = false;
		try {
			PreparedStatement stmt = get().connection.prepareStatement(sql);
			int nbr = 1;
			for(Object value : values) {
				if(value instanceof String) {
					stmt.setString(nbr, (String)value);
				} else if(value instanceof Integer) {
					stmt.setInt(nbr, (int)value);
				} else if(value instanceof Long) {
					stmt.setLong(nbr, (long)value);
				}
				nbr++;
			}
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				exists = true;
			}
			if(!rs.isClosed()) {
				rs.close();
			}
			if(!stmt.isClosed()) {
				stmt.close();		
			}
		} catch (SQLException e) {
			Main.logger.error("Database:check", e);
		}
		return exists;
	}
	/**
	 * Every statement uses IF NOT EXISTS, so each start keeps existing data. The short value table
	 * caps values at 4096 characters, which protectMetadataValue matches, and the text table has
	 * no length limit. Both value tables include value in the primary key, so one item can hold
	 * several distinct values for the same metadata.
	 */
	private void create() {
		if(open()){
			execute(
				"CREATE TABLE IF NOT EXISTS ITEMSET("
				+ "id         IDENTITY     NOT NULL,"
				+ "name       VARCHAR(255) NOT NULL,"
				+ "creation   TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "hash       VARCHAR(40)  NOT NULL,"
				+ "path_items INT          NOT NULL DEFAULT 0,"
				+ "modifiers  INT          NOT NULL DEFAULT 0,"
				+ "  PRIMARY KEY (id));");
			execute("CREATE INDEX IF NOT EXISTS ITEMSET_IDX1 ON ITEMSET(hash);");
			
			execute(
				"CREATE TABLE IF NOT EXISTS ITEMSET_ITEM("
				+ "id          IDENTITY NOT NULL,"
				+ "itemset__id BIGINT   NOT NULL,"
				+ "  PRIMARY KEY (id),"
				+ "  FOREIGN KEY (itemset__id) REFERENCES ITEMSET (id) ON DELETE CASCADE"
				+ ");");
			execute("CREATE INDEX IF NOT EXISTS ITEMSET_ITEM_IDX1 ON ITEMSET_ITEM(itemset__id);");
			execute(
				"CREATE TABLE IF NOT EXISTS METADATA("
				+ "name VARCHAR(255) NOT NULL UNIQUE,"
				+ "hash INT          NOT NULL UNIQUE,"
				+ "  PRIMARY KEY (hash)"
				+ ");");
			
			
			execute(
				"CREATE TABLE IF NOT EXISTS ITEMSET_ITEM__METADATA("
				+ "itemset_item__id BIGINT        NOT NULL,"
				+ "metadata__hash   INT           NOT NULL,"
				+ "value            VARCHAR(4096) NOT NULL,"
				+ "  PRIMARY KEY (itemset_item__id, metadata__hash, value),"
				+ "  FOREIGN KEY (metadata__hash)   REFERENCES METADATA     (hash),"
				+ "  FOREIGN KEY (itemset_item__id) REFERENCES ITEMSET_ITEM (id) ON DELETE CASCADE"
				+ ");");
			execute("CREATE INDEX IF NOT EXISTS ITEMSET_ITEM__METADATA_IDX1 ON ITEMSET_ITEM__METADATA(metadata__hash);");
			
			execute(
				"CREATE TABLE IF NOT EXISTS ITEMSET_ITEM__METADATA_TEXT("
				+ "itemset_item__id BIGINT  NOT NULL,"
				+ "metadata__hash   INT     NOT NULL,"
				+ "value            VARCHAR NOT NULL,"
				+ "  PRIMARY KEY (itemset_item__id, metadata__hash, value),"
				+ "  FOREIGN KEY (metadata__hash)   REFERENCES METADATA     (hash),"
				+ "  FOREIGN KEY (itemset_item__id) REFERENCES ITEMSET_ITEM (id) ON DELETE CASCADE"
				+ ");");
			execute("CREATE INDEX IF NOT EXISTS ITEMSET_ITEM__METADATA_TEXT_IDX1 ON ITEMSET_ITEM__METADATA_TEXT(metadata__hash);");
		}
	}
	
	/**
	 * Matches on hash only, not name; it also gives false when the database cannot be opened.
	 */
	public static boolean exists(ItemSet itemSet) {
		if(get().open())
			return exists("SELECT * FROM ITEMSET WHERE hash = ?;", itemSet.getHash());
		return false;
	}
	
	/**
	 * The name is cut to 255 characters to fit the column. The insert is skipped when the name or
	 * the hash is already present; for example, a new name whose hash equals a stored one is not
	 * added, yet the call still returns true.
	 */
	private static boolean storeMetadataDefinition(String mdName, int mdHash){
		try {
			final PreparedStatement stmtMdd =  get().connection
				.prepareStatement("INSERT INTO METADATA (name,hash) VALUES (?,?);");
			mdName = mdName!=null ? (mdName.length()>255 ? mdName.substring(0, 255) : mdName) : mdName;
			if(!exists("SELECT * FROM METADATA WHERE name = ? OR hash = ?;", mdName, mdHash)) {
				stmtMdd.setString(1, mdName);
				stmtMdd.setInt(2, mdHash);
				stmtMdd.executeUpdate();
			}
			if(!stmtMdd.isClosed())
				stmtMdd.close();
			return true;
		} catch (SQLException e) {
			Main.logger.error("Database:storeMetadataDefinition", e);
		}
		return false;
	}
	
	/**
	 * Cuts the value to the 4096-character column width; null is returned unchanged.
	 */
	private static String protectMetadataValue(String mdValue) {
		return mdValue!=null ? (mdValue.length()>4096 ? mdValue.substring(0, 4096) : mdValue) : mdValue;
	}
	
	/**
	 * The ITEMSET row is inserted with path_items and modifiers set to 0, even when items is
	 * empty. Each item then gets its own ITEMSET_ITEM row, and the generated id, or 0 if none
	 * comes back, is written onto the item.
	 */
	public static boolean store(ItemSet itemSet, List<ItemSetItem> items) {
		if(get().open()){
			try {
				final long itemSetId = execute(
					"INSERT INTO ITEMSET (name,hash,path_items,modifiers) VALUES (?,?,?,?);",
					itemSet.getBestId(), itemSet.getHash(), 0, 0);

				final PreparedStatement stmtItem = get().connection
					.prepareStatement("INSERT INTO ITEMSET_ITEM                (itemset__id) VALUES (?);", Statement.RETURN_GENERATED_KEYS);
				final PreparedStatement stmtMd = get().connection
					.prepareStatement("INSERT INTO ITEMSET_ITEM__METADATA      (itemset_item__id,metadata__hash,value) VALUES (?,?,?);");
				final PreparedStatement stmtMdTxt = get().connection
					.prepareStatement("INSERT INTO ITEMSET_ITEM__METADATA_TEXT (itemset_item__id,metadata__hash,value) VALUES (?,?,?);");
				List<Integer> storedMetadataHashes = new ArrayList<>();
				
				for(ItemSetItem item : items) {
					stmtItem.setLong(1, itemSetId);
					stmtItem.executeUpdate();
				    ResultSet generatedKeys = stmtItem.getGeneratedKeys();
				    long itemId = generatedKeys.next() ? generatedKeys.getLong(1) : 0;
				    item.setDatabaseId(itemId);
				    
					for(Map.Entry<String, String> metadata : item.entrySet()) {
						final String mdName = metadata.getKey();
						String mdValue = metadata.getValue();
						// The table and the truncation both follow Metadata.isLongText, so
						// long-text values are stored whole and the others are cut to 4096
						// characters.
						final PreparedStatement stmt = Metadata.isLongText(mdName) ? stmtMdTxt : stmtMd;
						mdValue = Metadata.isLongText(mdName) ? mdValue : protectMetadataValue(mdValue);
						int mdHash = Metadata.getHash(mdName);
						// storedMetadataHashes only avoids repeating the definition check within
						// this call; storeMetadataDefinition itself skips names or hashes that are
						// already stored.
						if(!storedMetadataHashes.contains(mdHash)) {
							storeMetadataDefinition(mdName, mdHash);
							storedMetadataHashes.add(mdHash);
						}
						stmt.setLong(1, itemId);
						stmt.setInt(2, mdHash);
						stmt.setString(3, mdValue);
						stmt.executeUpdate();
					}					
				    
					if(!generatedKeys.isClosed())
						generatedKeys.close();
				}
				
				if(!stmtItem.isClosed())
					stmtItem.close();
				if(!stmtMd.isClosed())
					stmtMd.close();
				if(!stmtMdTxt.isClosed())
					stmtMdTxt.close();
				
				return true;
				
			} catch (SQLException e) {
				Main.logger.error("Database:store", e);
			}
		}
		return false;
		
	}
	
	/**
	 * The value is truncated first and then tested; null or empty deletes every row for this item
	 * and metadata. An existing row is updated. Otherwise the metadata definition is ensured
	 * before inserting, because the value tables reference METADATA by hash. The table name comes
	 * only from the two fixed names.
	 */
	public static boolean storeMetadata(long itemId, String mdName, String mdValue) {
		if(get().open()){
			try {
				int mdHash = Metadata.getHash(mdName);
				String mdTable = Metadata.isLongText(mdName) ? "ITEMSET_ITEM__METADATA_TEXT" : "ITEMSET_ITEM__METADATA";
				mdValue = Metadata.isLongText(mdName) ? mdValue : protectMetadataValue(mdValue);
				if(StringUtils.isEmpty(mdValue)) {
					execute("DELETE FROM " + mdTable + " WHERE itemset_item__id = ? AND metadata__hash = ?;", itemId, mdHash);
				}
				else {
					if(exists(
						"SELECT * FROM " + mdTable + " WHERE itemset_item__id = ? AND metadata__hash = ?;", itemId, mdHash)) {
						final PreparedStatement stmtMd = get().connection
							.prepareStatement("UPDATE " + mdTable + " SET value = ? WHERE itemset_item__id = ? AND metadata__hash = ?;");
						stmtMd.setString(1, mdValue);
						stmtMd.setLong(2, itemId);
						stmtMd.setInt(3, mdHash);
						stmtMd.executeUpdate();
						if(!stmtMd.isClosed())
							stmtMd.close();
					}
					else { // insert
						storeMetadataDefinition(mdName, mdHash);
						final PreparedStatement stmtMd = get().connection
							.prepareStatement("INSERT INTO " + mdTable + " (itemset_item__id,metadata__hash,value) VALUES (?,?,?);");
						stmtMd.setLong(1, itemId);
						stmtMd.setInt(2, mdHash);
						stmtMd.setString(3, mdValue);
						stmtMd.executeUpdate();
						if(!stmtMd.isClosed())
							stmtMd.close();
					}
				}
				return true;
			} catch (SQLException e) {
				Main.logger.error("Database:storeMetadata", e);
			}
				
		}
		return false;
	}
	
	/**
	 * Reads the first ITEMSET row with the set's hash. For each of its items it adds the short
	 * values and then the long-text values, joined to METADATA for their names, and then adds the
	 * item to the set. An unknown hash also returns true with nothing added, so callers use exists
	 * to tell the cases apart.
	 */
	public static boolean load(ItemSet itemSet) {
		if(get().open()){
			try {
				PreparedStatement stmt = get().connection.prepareStatement("SELECT id FROM ITEMSET WHERE hash = ?;");
				stmt.setString(1, itemSet.getHash());
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					long itemset_id = rs.getLong(1);
					
					PreparedStatement stmtItems = get().connection
						.prepareStatement("SELECT id FROM ITEMSET_ITEM WHERE itemset__id = ?;");
					stmtItems.setLong(1, itemset_id);
					ResultSet rsItems = stmtItems.executeQuery();
					
					PreparedStatement stmtMd = get().connection.prepareStatement(
						   "SELECT name, value FROM ITEMSET_ITEM__METADATA,      METADATA WHERE metadata__hash = hash AND itemset_item__id = ?;");
					PreparedStatement stmtMdTxt = get().connection.prepareStatement(
						   "SELECT name, value FROM ITEMSET_ITEM__METADATA_TEXT, METADATA WHERE metadata__hash = hash AND itemset_item__id = ?;");
					
					while(rsItems.next()) {
						ItemSetItem item = new ItemSetItem();
						long itemId = rsItems.getLong(1);
						item.setDatabaseId(itemId);
						stmtMd.setLong(1, itemId);
						final ResultSet rsMd = stmtMd.executeQuery();
						while (rsMd.next()) {
							String mdName = rsMd.getString(1);
							String mdValue = rsMd.getString(2);
							item.add(mdName, mdValue);
						}
						if(!rsMd.isClosed()) {
							rsMd.close();
						}
						stmtMdTxt.setLong(1, itemId);
						final ResultSet rsMdTxt = stmtMdTxt.executeQuery();
						while (rsMdTxt.next()) {
							String mdName = rsMdTxt.getString(1);
							String mdValue = rsMdTxt.getString(2);
							item.add(mdName, mdValue);
						}
						if(!rsMdTxt.isClosed()) {
							rsMdTxt.close();
						}
						itemSet.addItem(item);
					}
					if(!stmtMd.isClosed())
						stmtMd.close();
					if(!stmtMdTxt.isClosed())
						stmtMdTxt.close();
					if(!rsItems.isClosed())
						rsItems.close();
					if(!stmtItems.isClosed()) 
						stmtItems.close();
				}
				if(!rs.isClosed()) {
					rs.close();
				}
				if(!stmt.isClosed()) {
					stmt.close();
				}
				return true;
			} catch (SQLException e) {
				Main.logger.error("Database:store", e);
			}
		}
		return false;
	}
	
}
