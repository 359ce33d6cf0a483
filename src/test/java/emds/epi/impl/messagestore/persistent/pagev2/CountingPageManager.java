/*
 * A database page manager that keeps the shared OPEN counter at the number of its instances
 * initialized and not yet closed. initialize adds one after the superclass succeeds, and close
 * takes one away the first time only.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageMetaData;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/** A database page manager that counts its instances initialized and not closed yet. */
public class CountingPageManager extends DatabasePageManager {

    /**
     * Shared by all instances, so tests can read it across threads.
     */
    static final AtomicInteger OPEN = new AtomicInteger();

    private boolean open;

    @Override
    public void initialize(MessageMetaData metaData, Properties props, boolean isReadOnly) throws EpiBaseException {
        super.initialize(metaData, props, isReadOnly);
        open = true;
        OPEN.incrementAndGet();
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The flag stops a second close from counting down twice.
        if (open) {
            open = false;
            OPEN.decrementAndGet();
        }
    }
}
