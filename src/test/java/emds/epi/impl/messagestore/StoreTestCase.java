/*
 * Shared base for tests that need a running store: a test calls start first, which starts the
 * store from the given or a freshly read configuration and then opens a context in the requested
 * quality of service; stopStore closes that context before stopping the store.
 */
package emds.epi.impl.messagestore;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.w3c.dom.Document;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContextHandle;

/** Base of tests that run against a started store in an open runtime context; both end after each test. */
public abstract class StoreTestCase {

    protected MessageStoreImpl store;
    protected RuntimeContextHandle handle;

    protected void start(QualityOfService qualityOfService) throws Exception {
        start(StoreTestSupport.configDocument(), qualityOfService);
    }

    protected void start(Document config, QualityOfService qualityOfService) throws Exception {
        store = StoreTestSupport.start(config);
        handle = StoreTestSupport.context(qualityOfService);
    }

    @AfterEach
    public void stopStore() {
        // handle is still null if the test never called start, or if starting the store failed
        // before the context was opened.
        if (handle != null) {
            handle.close();
        }
        StoreTestSupport.stop(store);
    }

    protected Message xmlMessage(QName type, String xml) throws Exception {
        return StoreTestSupport.xmlMessage(store, type, xml);
    }
}
