/*
 * Keeps a message's key/value properties in memory and writes them as rows to a database property
 * table. Keys are trimmed on every access, so surrounding whitespace never creates a separate
 * entry. Each put, remove or append marks the instance dirty and registers one SaveManager in the
 * current RuntimeContext under a per-instance name, and that manager's voteCommit runs
 * save(false). load builds a clean instance from the stored type and rows. save compares memory
 * with the stored rows, then deletes removed keys, updates changed ones and inserts new ones.
 * Every statement uses the Connection held in the context under "DATABASECONTEXT".
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.PersistentMessageProperties;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

/**
 * Durable message properties.
 *
 */
public class DurableMessageProperties extends MessagePropertiesImpl implements PersistentMessageProperties {
    /**
     * Stored values are cut to at most this many characters by limit before each update or insert.
     */
    private final static int MPR_VALUE_LENGTH = 1023;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The SQL texts are fetched from the repository once, when the class loads; SELECT_MSG_TYPE
     * takes the message identifier and yields the type string in column 1.
     */
    private static final String SELECT_MSG_TYPE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SELECT_MSG_TYPE");
    /**
     * Takes the message identifier and yields the key in column 1 and the value in column 2; both
     * load and save rely on this column order.
     */
    private static final String SELECT_MSG_PROPS = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.SELECT_MSG_PROPS");
    private static final String DELETE_MSG_PROPS = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.DELETE_MSG_PROPS");
    private static final String UPDATE_MSG_PROPS = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.UPDATE_MSG_PROPS");
    private static final String INSERT_MSG_PROPS = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.INSERT_MSG_PROPS");
    
    /**
     * Shared by all instances so each contextName differs within the JVM; for example, the third
     * instance created gets the suffix ".Properties3".
     */
    private static AtomicLong seq = new AtomicLong();
    
    /**
     * Keys removed since the last successful save. The next save deletes them from the store and
     * does not fill them back in from stored rows. put and append take a key out of this set again.
     */
    private Set<String> deletedProperties = new HashSet<String>();

    /**
     * Name under which this instance's SaveManager is registered, and which onPropertiesChanged
     * checks to avoid registering it twice.
     */
    private String contextName;
    /**
     * When false, save returns at once without touching the database.
     */
    private boolean isDirty = false;
    
    public DurableMessageProperties(String messageIdentifier, QName messageType, Map<String, String> mapToAppend) throws EpiBaseException {
        super(messageIdentifier, messageType, mapToAppend);
        
        contextName = DurableMessageProperties.class.getName() + ".Properties" + seq.incrementAndGet();

        // Initial entries count as unsaved, but no SaveManager is registered here; only a later
        // change registers one, otherwise an explicit save or saveOnCreate writes them.
        if(mapToAppend != null && mapToAppend.size() > 0) {
            isDirty = true;
        }
    }

    /**
     * Context member tied to this instance: getContextObject returns the manager itself and
     * voteCommit saves with a full comparison against stored rows.
     */
    private class SaveManager extends TransactionAdapter implements ContextTransactionMember {
        public Object getContextObject() {
            return this;
        }
        
        public void voteCommit() throws EpiBaseException {
            save(false);
        }
    }
    
    /**
     * Marks the instance dirty and registers at most one SaveManager per context; later changes in
     * the same context find contextName and return early.
     */
    private void onPropertiesChanged() {
        isDirty = true;
      
        if(RuntimeContext.obtainContext().containsContextObject(contextName)) {
            return;
        }
        
        RuntimeContext.obtainContext().addContextObject(contextName, new SaveManager());
    }
    
    @Override
    public void remove(String key) {
        if(key == null) {
            return;
        }
        
        // Trimmed so that " a" and "a" name the same entry, matching put, get and containsKey.
        key = key.trim();
        
        super.remove(key);
        
        // Recorded so the next save deletes the stored row and does not fill the key back in from
        // the database.
        deletedProperties.add(key);
        
        onPropertiesChanged();
    }

    @Override
    public void put(String key, String value) {
        if(key == null) {
            return;
        }
        
        key = key.trim();
        
        super.put(key, value);
        
        // Trace: remove("a") then put("a", "2") leaves "a" out of the delete set, so save finds
        // the stored row and issues an update instead of a delete.
        deletedProperties.remove(key);
        
        onPropertiesChanged();
    }
   
    @Override
    public String get(String key) {
        if(key == null) {
            return null;
        }
        
        // A null key yields null instead of being passed on.
        return super.get(key.trim());
    }
    
    @Override
    public boolean containsKey(String key) {
        if(key == null) {
            return false;
        }
        
        return super.containsKey(key.trim());
    }
    
    @Override
    public void append(Map<String, String> mapToAppend) {
        // The map and its keys must be non-null, since the loop calls entrySet and trim on them;
        // keys that trim to the same string collapse into one entry.
        Map<String, String> newMap = new HashMap<String, String>();
        
        for(Map.Entry<String, String> entry : mapToAppend.entrySet()) {
            newMap.put(entry.getKey().trim(), entry.getValue());
        }
        
        super.append(newMap);
        
        deletedProperties.removeAll(newMap.keySet());
        
        // Even an empty map marks the instance dirty and registers a SaveManager.
        onPropertiesChanged();
    }
    
    /**
     * Reads the message type, unless one is given, and every stored property row into a new
     * instance. With a given type, no check is made that the message exists, and zero rows give an
     * empty property map.
     */
    public static MessageProperties load(String messageIdentifier, QName messageTypeInit) throws EpiBaseException {
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject(
                    "DATABASECONTEXT", Connection.class);
            
            String messageTypeString = null;
            
            
            if(messageTypeInit == null) {
                PreparedStatement selectMsgType = connection.prepareStatement(SELECT_MSG_TYPE);
                selectMsgType.setString(1, messageIdentifier);
                
                ResultSet msgTypeSet = selectMsgType.executeQuery();
                if (msgTypeSet.next()) {
                    messageTypeString = msgTypeSet.getString(1);
                }
                msgTypeSet.close();
                
                selectMsgType.close();
            } else {
                messageTypeString = messageTypeInit.toString();
            }
            
            // Reached when no type row exists for the identifier, so an unknown message ends in a
            // TechnicalException.
            if (messageTypeString == null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.message_{0}_not_found_in_message_store", 
                        new Object[] {messageIdentifier}), false);
            }
    
            // Parses the "{namespace}local" form that QName.toString produces.
            QName messageType = QName.valueOf(messageTypeString);
            
            Map<String, String> props = new HashMap<String, String>();
           
            PreparedStatement selectProperties = connection.prepareStatement(SELECT_MSG_PROPS);
            selectProperties.setString(1, messageIdentifier);
            
            ResultSet selectResult = selectProperties.executeQuery();
           
            while(selectResult.next()) {
                String key = selectResult.getString(1);
                String value = selectResult.getString(2);
                
                props.put(key, value);
            }
            
            selectResult.close();
            selectProperties.close(); 
            
            // Constructed with a null map so isDirty starts false; the stored rows are installed
            // afterwards through setMessageProperties.
            DurableMessageProperties result = new DurableMessageProperties(messageIdentifier, messageType, null);
            result.setMessageProperties(props);
            
            return result;
        } catch (SQLException e) {
            LogHelper.logError("PersistentMessageProperties: load", e);
            throw new TechnicalException(LocalizedStringRepository.get(
                    "exception.failed_to_load_properties_of_message_{0}",
                    new Object[] { messageIdentifier }), e, true);
        } 
    }

    /**
     * With isSaveOnCreate false, stored rows are read first. Keys found both in memory and in the
     * rows are compared and updated if they differ, and keys found only in the rows are copied
     * into memory unless pending deletion. Keys found only in memory are inserted.
     */
    public void save(boolean isSaveOnCreate) throws EpiBaseException {
        if(!isDirty) {
            return;
        }
        
        Set<String> newProperties = new HashSet<String>();
        Set<String> changedProperties = new HashSet<String>();
        
        // Starts with every key in memory; keys that also appear in stored rows are taken out
        // below, so whatever remains gets inserted.
        newProperties.addAll(messageProperties.keySet());
            
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject(
                    "DATABASECONTEXT", Connection.class);
            
            // With isSaveOnCreate true, changedProperties stays empty and every in-memory key is
            // inserted.
            if(!isSaveOnCreate) {   // No need to check for changes/deletes if we know that the data is new
                PreparedStatement selectProperties = connection.prepareStatement(SELECT_MSG_PROPS);
                selectProperties.setString(1, getMessageIdentifier());
                
                ResultSet selectResult = selectProperties.executeQuery();
               
                while(selectResult.next()) {
                    String key = selectResult.getString(1);
                    String oldValue = selectResult.getString(2);
                    
                    // Trace: memory {a=1, b=2}, rows (a,1) and (c,3), no deletes; "a" is equal and
                    // skipped, "c" is copied into memory, "b" stays in newProperties and is
                    // inserted. A stored (a,0) would put "a" in changedProperties instead.
                    if(newProperties.remove(key)) {
                        String newValue = get(key);
                        if((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue)))
                        {
                            changedProperties.add(key);
                        }
                    } else {
                        if(!deletedProperties.contains(key)) {   // Fill in values which are in the database but not in our instance data yet
                            // super.put, not put, so copying stored values neither marks the
                            // instance dirty nor registers another SaveManager during the save.
                            super.put(key, oldValue);
                        }
                    }
                }
                
                selectResult.close();
                selectProperties.close();
            }

            // Deletes run before updates and inserts. The delete set is cleared only after every
            // statement has run, so a save that fails and is rolled back deletes them again.
            if(!deletedProperties.isEmpty() ) {
                PreparedStatement deleteStatement = connection.prepareStatement(DELETE_MSG_PROPS);
                
                // One delete per key, each bound to the message identifier and the key.
                for(String key : deletedProperties) {
                    deleteStatement.setString(1, getMessageIdentifier());
                    deleteStatement.setString(2, key);
    
                    deleteStatement.execute();
                }
                
                deleteStatement.close();
            }
            
            if(!changedProperties.isEmpty()) {
                PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MSG_PROPS);
                
                for(String key : changedProperties) {
                    // The value is read back through get, so null stays null and anything longer
                    // than MPR_VALUE_LENGTH is truncated.
                    String newValue = limit(get(key), MPR_VALUE_LENGTH);
                    
                    updateStatement.setString(1, newValue);
                    updateStatement.setString(2, getMessageIdentifier());
                    updateStatement.setString(3, key);
                    
                    updateStatement.execute();
                }
                
                updateStatement.close();
            }
            
            if(!newProperties.isEmpty()) {
                PreparedStatement insertStatement = connection.prepareStatement(INSERT_MSG_PROPS);
                
                for(String key : newProperties) {
                    String newValue = limit(get(key), MPR_VALUE_LENGTH);
                    
                    insertStatement.setString(1, getMessageIdentifier());
                    insertStatement.setString(2, key);
                    insertStatement.setString(3, newValue);
                    
                    insertStatement.execute();
                }
                
                insertStatement.close();
            }
            
            // Reached only if every statement succeeded. After an SQLException the instance stays
            // dirty and keeps its pending deletes, so a later save writes again.
            deletedProperties.clear();
            isDirty = false;
        } catch (SQLException e) {
            LogHelper.logError("PersistentMessageProperties: save", e);
            throw new TechnicalException(LocalizedStringRepository.get(
                    "exception.failed_to_save_properties_of_message_{0}",
                    new Object[] { messageIdentifier }), e, true);
        }
    }

    /**
     * Full save that compares against stored rows; the same path the SaveManager takes on
     * voteCommit.
     */
    public void save() throws EpiBaseException {
        save(false);
    }

    /**
     * Skips reading stored rows, so every in-memory key is inserted; this is meant for properties
     * that have no rows yet.
     */
    public void saveOnCreate() throws EpiBaseException {
        save(true);
    }
    
    /**
     * Null passes through unchanged; a 1500-character value with limit 1023 returns its first 1023
     * characters.
     */
    private String limit(String input, int limit) {
    	if(input != null && input.length() > limit) {
    		return input.substring(0, limit);
    	}
    	
    	return input;
    }
}
