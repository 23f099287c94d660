package com.zalnera.waiyutu;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A second XMPP client on the chat's server: the other side of a conversation (e.g. the teacher). */
public final class XmppPeer implements AutoCloseable {
    public final List<Message> received = new CopyOnWriteArrayList<>();
    private final XMPPTCPConnection connection;

    /** Makes sure the account exists with this password (in-band registration). */
    public static void account(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(config().build());
        c.connect();
        try {
            AccountManager.getInstance(c).createAccount(Localpart.from(user), password);
        } catch (XMPPException.XMPPErrorException e) {
            // conflict: the account is there already (the server keeps it while it runs)
        } finally {
            c.disconnect();
        }
    }

    public XmppPeer(String user, String password) throws Exception {
        account(user, password);
        connection = new XMPPTCPConnection(config().setUsernameAndPassword(user, password).build());
        connection.connect().login();
        ChatManager.getInstanceFor(connection).addIncomingListener((from, message, chat) -> received.add(message));
    }

    private static XMPPTCPConnectionConfiguration.Builder config() throws Exception {
        return XMPPTCPConnectionConfiguration.builder().setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setXmppDomain("im.example").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    }

    /** Sends a chat message to user, with the app's media element (attributes as name, value…) if given. */
    public void send(String user, String body, String mediaType, String... attributes) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(user + "@im.example"), Message.Type.chat);
        m.setBody(body);
        m.setThread("t" + System.nanoTime());
        if (mediaType != null) {
            StandardExtensionElement.Builder media = StandardExtensionElement.builder("media", "http://www.chatapp.example")
                    .addAttribute("type", mediaType);
            for (int i = 0; i + 1 < attributes.length; i += 2) media.addAttribute(attributes[i], attributes[i + 1]);
            m.addExtension(media.build());
        }
        connection.sendStanza(m);
    }

    /** The media element of a received message, as XML, or null. */
    public static String media(Message m) {
        ExtensionElement e = m.getExtension("media", "http://www.chatapp.example");
        return e == null ? null : e.toXML(null).toString();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
