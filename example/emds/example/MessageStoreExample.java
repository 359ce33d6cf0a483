package emds.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.namespace.QName;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.persistent.pagev2.PageDirectoryCleanUp;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;
import emds.util.PropertyReader;

/**
 * Starts the message store the way the integration server does: reads config/messagestore.xml,
 * sets up the host's services, loads and registers the store, then stores the XML file named on
 * the command line as a message and reads it back by its reference.
 */
public class MessageStoreExample {

    /** The host's deployment manager; stop announces SHUTDOWN to its listeners. */
    private static DeploymentManager deploymentManager;

    /** Sets up the host's part from the configuration file and starts the message store. */
    public static MessageStoreImpl start(File configFile) throws Exception {
        return start(ConfigurationElement.load(configFile));
    }

    /** The same, from the configuration's root element. */
    public static MessageStoreImpl start(ConfigurationElement server) throws Exception {
        ConfigurationElement database = server.getChild("Database");
        RuntimeContext.configureDatabase(database.getAttribute("url"), database.getAttribute("user"),
                database.getAttribute("password"));
        LandscapeDirectory landscape = new LandscapeDirectory();
        landscape.addDatabase(database.getAttribute("name"), database.getAttribute("url"), database.getAttribute("user"),
                database.getAttribute("password"));
        ServiceRegistry.registerService("LandscapeDirectory", landscape);
        ServiceRegistry.registerService("EnvironmentSettingsService",
                new EnvironmentSettingsService(PropertyReader.readProperties(server.getChild("EnvironmentSettings"))));
        ServiceRegistry.registerService("IdentityService", new IdentityService());
        ServiceRegistry.registerService("LockingService", new LockingService());
        deploymentManager = new DeploymentManager();
        deploymentManager.addServerActionListener(new PageDirectoryCleanUp());

        // As the host does: the service's configured class, registered under its configured name.
        ConfigurationElement service = server.getChild("Service");
        MessageStoreImpl store = (MessageStoreImpl) Class.forName(service.getAttribute("class"))
                .getDeclaredConstructor().newInstance();
        store.loadConfiguration(service);
        ServiceRegistry.registerService(service.getAttribute("name"), store);
        return store;
    }

    /** Announces SHUTDOWN (the page folder is emptied) and releases the store. */
    public static void stop(MessageStoreImpl store) throws Exception {
        deploymentManager.notifyServerAction(ServerActionListener.SHUTDOWN, new HashMap<String, Object>());
        store.releaseService();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MessageStoreExample <xml file>");
            System.exit(2);
        }
        MessageStoreImpl store = start(new File("config/messagestore.xml"));
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:example", "document"), null,
                    MessageStreamBuilder.class, false);
            try (InputStream in = new FileInputStream(args[0])) {
                builder.buildMessageContentFromXMLStream(in);
            }
            String reference = builder.getMessage().getMessageID();
            builder.close();
            System.out.println("reference: " + reference);

            Message message = store.getMessageByReference(reference);
            StreamRepresentation content = message.getContent(StreamRepresentation.class);
            System.out.println(new String(content.getStream().readAllBytes(), StandardCharsets.UTF_8));
            content.close();
            System.out.println("persistent reference: " + message.makePersistent().getMessageID());
            handle.commit();
        } finally {
            handle.close();
            stop(store);
        }
    }
}
