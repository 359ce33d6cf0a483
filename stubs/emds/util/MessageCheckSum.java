// Stand-in for the server platform's class emds.util.MessageCheckSum.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Fingerprint of a message's content: the digest of its stream representation or, for messages
 * without one, of the serialized DOM representation.
 */
public final class MessageCheckSum {

    private MessageCheckSum() {
    }

    /**
     * @param algorithm a java.security.MessageDigest algorithm such as "MD5" or "SHA-256"
     * @param asHex lower-case hex when true, else Base64
     */
    public static String getFingerprint(Message message, String algorithm, boolean asHex) throws EpiBaseException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new TechnicalException("unknown digest algorithm " + algorithm, e, false);
        }
        OutputStream sink = new DigestOutputStream(OutputStream.nullOutputStream(), digest);

        StreamRepresentation stream = message.getContent(StreamRepresentation.class);
        if (stream != null) {
            try {
                stream.writeTo(sink);
            } finally {
                stream.close();
            }
        } else {
            DOMRepresentation dom = message.getContent(DOMRepresentation.class);
            if (dom == null) {
                throw new TechnicalException("message " + message.getMessageID()
                        + " has neither a stream nor a DOM representation to fingerprint", false);
            }
            try {
                serialize(dom.getDocument(), sink);
            } finally {
                dom.close();
            }
        }

        byte[] hash = digest.digest();
        return asHex ? HexFormat.of().formatHex(hash) : Base64.getEncoder().encodeToString(hash);
    }

    private static void serialize(Document document, OutputStream out) throws EpiBaseException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new TechnicalException("failed to serialize the message content for its fingerprint", e, false);
        }
    }
}
