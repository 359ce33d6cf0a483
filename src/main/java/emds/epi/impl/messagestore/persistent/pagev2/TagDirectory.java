/*
 * A paged array of Constants.IDX_PAGE pages kept by the given page manager.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

public class TagDirectory extends PagedArrayBase {

	public TagDirectory(PageManager pageManager) {
		super(Constants.IDX_PAGE, pageManager);
	}

}
