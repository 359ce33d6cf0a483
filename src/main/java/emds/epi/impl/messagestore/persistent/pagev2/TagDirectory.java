package emds.epi.impl.messagestore.persistent.pagev2;

/**
 * Paged array stored under page type 3.
 */
public class TagDirectory extends PagedArrayBase {

	public TagDirectory(PageManager pageManager) {
		super((short) 3, pageManager);
	}

}
