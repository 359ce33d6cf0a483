/*
 * A PagedArrayBase bound to the DICT_PAGE type of the given page manager.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

public class NodeDirectory extends PagedArrayBase {

    public NodeDirectory( PageManager pageManager ) {
        super( Constants.DICT_PAGE, pageManager );
    }


}
