/*
 * Obtains a mailbox from the server by GETting either the create or the create-linked endpoint,
 * parsing the JSON reply into a PubPrivPair, and retrying without limit until one attempt
 * succeeds.
 */
package a8.hermes;

import a8.hermes.protocol.CreateMailboxResponse;
import a8.hermes.protocol.PrivateMailboxId;
import a8.hermes.protocol.PubPrivPair;
import a8.hermes.protocol.PublicMailboxId;

import com.google.gson.Gson;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailboxResolver {

    private final static Logger logger = LoggerFactory.getLogger(MailboxResolver.class);

    public static PubPrivPair create(URI hermesServerUri, PubPrivPair namedPubPrivPair) {
        PubPrivPair mailbox = null;
        int nAttempts = 0;
        Gson gson = new Gson();

        URI createMailboxURI = null;

        // With no named pair a new mailbox is requested; otherwise both ids are percent-encoded
        // into the createLinkedMailbox query string.
        if (namedPubPrivPair == null) {
            createMailboxURI = hermesServerUri.resolve("api/createMailbox");
        } else {
            String privateMailboxId = URIUtils.encodeURIComponent(namedPubPrivPair.getPrivateMailboxId().getValue());
            String publicMailboxId = URIUtils.encodeURIComponent(namedPubPrivPair.getPublicMailboxId().getValue());

            createMailboxURI = hermesServerUri.resolve("api/createLinkedMailbox?" +
                    Constants.ParmNames.privateMailboxId + "=" + privateMailboxId + "&" +
                    Constants.ParmNames.publicMailboxId + "=" + publicMailboxId);
        }

        while (mailbox == null) {
            try {
                String createMailboxResponseJson = HttpClient.get(createMailboxURI);
                CreateMailboxResponse createMailboxResponse = gson.fromJson(createMailboxResponseJson, CreateMailboxResponse.class);
                // PubPrivPair's constructor takes the public id first, the reverse of the field
                // order in CreateMailboxResponse.
                mailbox = new PubPrivPair(new PublicMailboxId(createMailboxResponse.getPublicMailboxId()), new PrivateMailboxId(createMailboxResponse.getPrivateMailboxId()));
            } catch (Exception e) {
                // The first five failures (nAttempts 0 to 4) log the full stack trace and retry at
                // once. From the sixth failure on, only the message is logged and each retry waits
                // one second.
                if (nAttempts < 5) {
                    logger.warn("Error creating mailbox", e);
                } else {
                    logger.warn("Error creating mailbox -- " + e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                nAttempts += 1;
            }
        }

        logger.debug("Created mailbox " + mailbox.toString());

        return mailbox;
    }
}
