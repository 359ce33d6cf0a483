package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

/**
 * Makes sure that builders and content representations handed out by the store are closed
 * when the current runtime context ends, also when the caller does not close them.
 */
public class MessageResourceManager {

	private MessageResourceManager() {
	}

	/**
	 * Hands back the resource itself. Inside an active runtime context, a member is registered
	 * that closes the resource when the context ends; a close that fails there (for example
	 * because the caller closed it already) is ignored.
	 */
	public static <T> T ensureResourceCleanup(final T resource, Class<T> type) {
		if (resource == null || !RuntimeContext.isActive()) {
			return resource;
		}
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				try {
					if (resource instanceof MessageBuilder) {
						((MessageBuilder) resource).close();
					} else if (resource instanceof ContentRepresentation) {
						((ContentRepresentation) resource).close();
					}
				} catch (Exception e) {
					// closed by its user already
				}
			}
		});
		return resource;
	}
}
