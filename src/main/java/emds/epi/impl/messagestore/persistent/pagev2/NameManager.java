/*
 * Maps XML qualified names to short ids and persists that dictionary in the store's name page.
 * lookupOrCreate hands out ids from a counter starting at 0 in first-use order and records them
 * only in tagMap; idMap, read by getTagName, is filled by loadDictonary. storeDictonary writes an
 * int entry count, then for each entry the short id and a modified-UTF string, through a
 * DataOutputStream over a PagedOutputStream; loadDictonary reads the same layout back.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class NameManager {

    private Map<QName, Short> tagMap = new HashMap<QName, Short>();
    private Map<Short, QName> idMap = new HashMap<Short, QName>();
    private short counter = 0;

    private BasicNamespaceContext namespaces;

    public void setNamespaces( BasicNamespaceContext namespaces ) {
        this.namespaces = namespaces;
    }

    /**
     * Example: a fresh manager gives the first new name 0 and the next 1; asking again for the
     * first returns 0 without moving the counter.
     */
    public short lookupOrCreate( QName name ) {

        if ( !tagMap.containsKey( name ) ) {
            tagMap.put( name, counter++ );
        }
        return tagMap.get( name );
    }

    public short lookupName( QName name ) {
        if ( tagMap.containsKey( name ) ) {
            return tagMap.get( name );
        } else {
            return -1;
        }
    }

    public QName getTagName( short id ) {
        return idMap.get( id );
    }

    public void storeDictonary( PageManager pageManager ) throws IOException {

        PagedOutputStream pagedOutput = new PagedOutputStream( pageManager, Constants.NAME_PAGE );
        DataOutputStream dataOutput = new DataOutputStream( pagedOutput );
        dataOutput.writeInt( tagMap.size() );
        for ( Map.Entry<QName, Short> entry : tagMap.entrySet() ) {
            QName name = entry.getKey();

            String prefix = null;
            dataOutput.writeShort( entry.getValue() );

            // A prefix is written only when a namespace context was set and maps the name's URI to
            // a non-empty prefix.
            if ( namespaces != null ) {
                prefix = namespaces.getPrefix( name.getNamespaceURI() );
            }
            if ( prefix != null && prefix.length() > 0 ) {
                // QName.toString gives "{uri}local", or just "local" without a namespace, so name
                // {urn:a}item with prefix a is stored as "[a]{urn:a}item".
                dataOutput.writeUTF( "[" + prefix + "]" + entry.getKey().toString() );
            } else {
                dataOutput.writeUTF( entry.getKey().toString() );
            }
        }

        dataOutput.close();
    }

    public void loadDictonary( PageManager pageManager ) throws IOException {
        PagedInputStream in = null;
        DataInputStream dataInput = null;

        try {
            in = new PagedInputStream( pageManager, Constants.NAME_PAGE );
            dataInput = new DataInputStream( in );
            int size = dataInput.readInt();
            while ( size > 0 ) {
                short index = dataInput.readShort();
                String data = dataInput.readUTF();

                QName tagname;
                if ( data.startsWith( "[" ) ) {
                    // The prefix runs to the first "]"; the rest goes through QName.valueOf, so
                    // "[a]{urn:a}item" becomes URI urn:a, local part item, prefix a.
                    String prefix = data.substring( 1, data.indexOf( "]" ) );
                    tagname = QName.valueOf( data.substring( data.indexOf( "]" ) + 1 ) );
                    tagname = new QName( tagname.getNamespaceURI(), tagname.getLocalPart(), prefix );
                } else {
                    tagname = QName.valueOf( data );
                }

                // Both maps are filled, so lookups work in both directions after loading, and
                // the counter moves past the loaded ids (compared in the order they were handed
                // out, unsigned) so new names get ids not in use.
                idMap.put( index, tagname );
                tagMap.put( tagname, index );
                // Example: counter 0 and loaded ids 0, 5, 2 set the counter to 1, then 6, and id 2
                // leaves it at 6.
                if ( ( index & 0xFFFF ) >= ( counter & 0xFFFF ) ) {
                    counter = ( short ) ( index + 1 );
                }
                size--;
            }

        } finally {
            ResourceHelper.close( dataInput );
        }
    }

}
