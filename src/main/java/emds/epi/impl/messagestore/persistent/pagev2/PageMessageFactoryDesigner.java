/*
 * A PERSISTENT-quality message factory that holds no messages: fetching by reference and importing
 * throw TechnicalException, the property and metadata getters return null for any identifier, and
 * removeMessage does nothing, so callers must treat null as absence.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.util.LocalizedStringRepository;

public class PageMessageFactoryDesigner extends BaseMessageFactory
{

    public PageMessageFactoryDesigner() {
        super( QualityOfService.PERSISTENT );
    }

    public Message getMessageByReference( String messageReference ) throws EpiBaseException
    {
        throw new TechnicalException( LocalizedStringRepository.get("exception.operation_not_supported"), false );
    }

    public MessageProperties getMessageProperties( String messageReference ) throws EpiBaseException
    {
        // Returns null for every reference instead of throwing as getMessageByReference does.
        return null;
    }

    public String importMessage( Message message ) throws EpiBaseException
    {
        throw new TechnicalException( LocalizedStringRepository.get("exception.this_method_is_not_suppored_by_a_memory_message_factory"), false );
    }

    public void removeMessage( String messageIdentifier ) throws EpiBaseException
    {
    }

    public MessageMetaData getMessageMetaData( String messageIdentifier ) throws EpiBaseException
    {
        return null;
    }
}
