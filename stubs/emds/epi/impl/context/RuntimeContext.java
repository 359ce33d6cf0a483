// Stand-in for the server platform's class emds.epi.impl.context.RuntimeContext.
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The unit of work of one thread: quality of service, context objects, transaction members and
 * one database connection. createContext makes a new context current for the calling thread
 * (a context that was current before comes back when the new one is closed); obtainContext
 * returns the current one.
 * <p>
 * Transaction protocol: commit() asks every member registered since the last commit or
 * rollback, and every context object that is a TransactionAdapter, to voteCommit(), then
 * commits the connection and sets their protocol state to 1. rollback() sets the state to 2,
 * calls rollback() on them and rolls the connection back. close() rolls back what was not
 * committed, calls close() on every member, closes the connection and ends the context.
 */
public class RuntimeContext {

    private static final String DATABASE_HANDLER = "DATABASECONTEXT";

    private static final Logger LOGGER = Logger.getLogger(RuntimeContext.class.getName());

    private static final ThreadLocal<RuntimeContext> CURRENT = new ThreadLocal<RuntimeContext>();

    /** url, user, password of the DATABASECONTEXT handler; null until configured. */
    private static volatile String[] databaseSettings;

    private final RuntimeContext previous;

    private final boolean memoryManagementAllowed;

    private QualityOfService qualityOfService = QualityOfService.VOLATILE;

    private final Map<String, Object> namedObjects = new LinkedHashMap<String, Object>();

    private final Map<Class<?>, Object> typedObjects = new LinkedHashMap<Class<?>, Object>();

    /** Members registered since the last commit or rollback. */
    private final List<TransactionAdapter> openMembers = new ArrayList<TransactionAdapter>();

    /** Members whose transaction has ended; they are closed with the context. */
    private final List<TransactionAdapter> endedMembers = new ArrayList<TransactionAdapter>();

    private Connection connection;

    /** Work was done since the last commit or rollback. */
    private boolean pending;

    private volatile boolean closed;

    private RuntimeContext(RuntimeContext previous, boolean memoryManagementAllowed) {
        this.previous = previous;
        this.memoryManagementAllowed = memoryManagementAllowed;
    }

    /**
     * Host set-up: the database the DATABASECONTEXT handler connects to (through DriverManager).
     */
    public static void configureDatabase(String url, String user, String password) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("database url is empty");
        }
        databaseSettings = new String[] {url, user, password};
    }

    /** True for "DATABASECONTEXT" once configureDatabase was called. */
    public static boolean isHandlerConfigured(String handlerName) {
        return DATABASE_HANDLER.equals(handlerName) && databaseSettings != null;
    }

    /** Whether the calling thread has a current context. */
    public static boolean isActive() {
        return current() != null;
    }

    /** The calling thread's current context. */
    public static RuntimeContext obtainContext() {
        RuntimeContext context = current();
        if (context == null) {
            throw new IllegalStateException("no runtime context is active on thread "
                    + Thread.currentThread().getName());
        }
        return context;
    }

    /**
     * Opens a new context and makes it current for the calling thread until its handle is
     * closed. The flag says whether the memory management may act in this context.
     */
    public static RuntimeContextHandle createContext(boolean memoryManagementAllowed) {
        RuntimeContext context = new RuntimeContext(current(), memoryManagementAllowed);
        CURRENT.set(context);
        return new RuntimeContextHandle(context);
    }

    /** The current context of this thread, skipping contexts closed from another thread. */
    private static RuntimeContext current() {
        RuntimeContext context = CURRENT.get();
        RuntimeContext open = context;
        while (open != null && open.closed) {
            open = open.previous;
        }
        if (open != context) {
            setCurrent(open);
        }
        return open;
    }

    private static void setCurrent(RuntimeContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public boolean isMemoryManagementAllowed() {
        return memoryManagementAllowed;
    }

    public synchronized QualityOfService getQualityOfService() {
        return qualityOfService;
    }

    public synchronized void setQualityOfService(QualityOfService qualityOfService) {
        if (qualityOfService == null) {
            throw new IllegalArgumentException("quality of service is null");
        }
        this.qualityOfService = qualityOfService;
    }

    /**
     * A context object by name, null if there is none. "DATABASECONTEXT" is this context's JDBC
     * connection (opened on first use, autoCommit off). An object that is a
     * ContextTransactionMember stands for its getContextObject().
     */
    public synchronized <T> T getContextObject(String name, Class<T> type) throws TechnicalException {
        assertOpen();
        if (DATABASE_HANDLER.equals(name)) {
            return type.cast(getConnection());
        }
        Object object = namedObjects.get(name);
        if (object instanceof ContextTransactionMember) {
            object = ((ContextTransactionMember) object).getContextObject();
        }
        return type.cast(object);
    }

    /**
     * The one object of this class in this context (e.g. the LockingRequisition), created with
     * its public no-argument constructor on first use. If it is a TransactionAdapter it takes
     * part in the transaction and is closed with the context.
     */
    public synchronized <T> T getContextObject(Class<T> type) {
        assertOpen();
        Object object = typedObjects.get(type);
        if (object == null) {
            try {
                object = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create a context object of " + type.getName(), e);
            }
            typedObjects.put(type, object);
            pending = true;
        }
        return type.cast(object);
    }

    public synchronized boolean containsContextObject(String name) {
        return namedObjects.containsKey(name);
    }

    /** Stores the object under the name for the rest of this context (null removes it). */
    public synchronized void addContextObject(String name, Object object) {
        assertOpen();
        if (object == null) {
            namedObjects.remove(name);
        } else {
            namedObjects.put(name, object);
            pending = true;
        }
    }

    /** Adds a member to the running transaction. */
    public synchronized void registerMember(TransactionAdapter member) {
        assertOpen();
        if (member == null) {
            throw new IllegalArgumentException("member is null");
        }
        openMembers.add(member);
        pending = true;
    }

    // ------------------------------------------------------------------ protocol (by the handle)

    void commit() throws EpiBaseException {
        synchronized (this) {
            assertOpen();
        }
        Set<TransactionAdapter> voted = Collections.newSetFromMap(new IdentityHashMap<TransactionAdapter, Boolean>());
        // Voting may register further members or context objects; they are asked as well.
        while (true) {
            List<TransactionAdapter> toVote = new ArrayList<TransactionAdapter>();
            for (TransactionAdapter member : transactionParticipants()) {
                if (voted.add(member)) {
                    toVote.add(member);
                }
            }
            if (toVote.isEmpty()) {
                break;
            }
            for (TransactionAdapter member : toVote) {
                try {
                    member.voteCommit();
                } catch (EpiBaseException | RuntimeException e) {
                    rollback();
                    throw e;
                }
            }
        }
        List<TransactionAdapter> participants;
        SQLException failure = null;
        synchronized (this) {
            assertOpen();
            if (connection != null) {
                try {
                    // A connection switched to autoCommit by its user has nothing to commit.
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }
                } catch (SQLException e) {
                    failure = e;
                }
            }
            participants = transactionParticipants();
            if (failure == null) {
                endedMembers.addAll(openMembers);
                openMembers.clear();
                pending = false;
            }
        }
        if (failure != null) {
            rollback();
            throw new TechnicalException("failed to commit the runtime context's database connection", failure, true);
        }
        for (TransactionAdapter member : participants) {
            member.setProtocollState(TransactionAdapter.STATE_COMMITTED);
        }
    }

    void rollback() {
        List<TransactionAdapter> participants;
        synchronized (this) {
            if (closed) {
                return;
            }
            participants = transactionParticipants();
            endedMembers.addAll(openMembers);
            openMembers.clear();
            pending = false;
            if (connection != null) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "failed to roll back the runtime context's database connection", e);
                }
            }
        }
        // Undo in reverse order of registration.
        Collections.reverse(participants);
        for (TransactionAdapter member : participants) {
            member.setProtocollState(TransactionAdapter.STATE_ROLLED_BACK);
        }
        for (TransactionAdapter member : participants) {
            try {
                member.rollback();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "transaction member failed to roll back", e);
            }
        }
    }

    void close() {
        boolean rollbackNeeded;
        synchronized (this) {
            if (closed) {
                return;
            }
            rollbackNeeded = pending;
        }
        if (rollbackNeeded) {
            rollback();
        }
        List<TransactionAdapter> members;
        List<TransactionAdapter> objectMembers;
        Connection toClose;
        synchronized (this) {
            closed = true;
            members = new ArrayList<TransactionAdapter>(endedMembers);
            endedMembers.clear();
            objectMembers = objectMembers();
            namedObjects.clear();
            typedObjects.clear();
            toClose = connection;
            connection = null;
        }
        // Members first (they may still close cursors on the connection), newest first; then the
        // connection; then the context objects (e.g. the lock requisition releases its locks).
        Collections.reverse(members);
        for (TransactionAdapter member : members) {
            closeQuietly(member);
        }
        if (toClose != null) {
            try {
                toClose.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "failed to close the runtime context's database connection", e);
            }
        }
        for (TransactionAdapter member : objectMembers) {
            closeQuietly(member);
        }
        if (CURRENT.get() == this) {
            setCurrent(previous);
        }
    }

    private static void closeQuietly(TransactionAdapter member) {
        try {
            member.close();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "transaction member failed to close", e);
        }
    }

    private synchronized List<TransactionAdapter> transactionParticipants() {
        List<TransactionAdapter> participants = new ArrayList<TransactionAdapter>(openMembers);
        participants.addAll(objectMembers());
        return participants;
    }

    /** Context objects that are transaction members, by name and by class. */
    private List<TransactionAdapter> objectMembers() {
        List<TransactionAdapter> members = new ArrayList<TransactionAdapter>();
        for (Object object : namedObjects.values()) {
            if (object instanceof TransactionAdapter) {
                members.add((TransactionAdapter) object);
            }
        }
        for (Object object : typedObjects.values()) {
            if (object instanceof TransactionAdapter) {
                members.add((TransactionAdapter) object);
            }
        }
        return members;
    }

    private Connection getConnection() throws TechnicalException {
        if (connection == null) {
            String[] settings = databaseSettings;
            if (settings == null) {
                throw new IllegalStateException("the handler " + DATABASE_HANDLER + " is not configured");
            }
            Connection opened = null;
            try {
                opened = DriverManager.getConnection(settings[0], settings[1], settings[2]);
                opened.setAutoCommit(false);
            } catch (SQLException e) {
                if (opened != null) {
                    try {
                        opened.close();
                    } catch (SQLException ignored) {
                        // the original failure is reported
                    }
                }
                throw new TechnicalException("cannot connect to database " + settings[0], e, true);
            }
            connection = opened;
        }
        pending = true;
        return connection;
    }

    private void assertOpen() {
        if (closed) {
            throw new IllegalStateException("the runtime context is closed");
        }
    }
}
