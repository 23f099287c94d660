/*
 * Keeps one XMPP client session for the app over Smack's TCP connection: login stores the
 * credentials and opens the connection on a background thread, and after authentication it
 * installs ping monitoring and chat listeners. Incoming chat messages are written to the local
 * message database, announced by a local broadcast and passed to the contact list. A dropped
 * connection or a failed ping disconnects and starts a timer that retries connect and login every
 * ten seconds until the network is back. The connection is held in a static field shared by every
 * instance, while the credentials, chat manager and listeners belong to the singleton that
 * closeConnection discards.
 */
package com.zalnera.waiyutu.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.ContactManager;
import com.zalnera.waiyutu.model.MsgExtension;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 连接管理
 */
public class XmppConnection implements PingFailedListener {

    /**
     * Static, so it outlives the singleton: a new instance made after closeConnection still sees
     * whatever connection a background thread last assigned here.
     */
    private static AbstractXMPPConnection connection;
    /**
     * Local broadcast action handled by the receiver from setupSendMessageReceiver; its extras
     * b_body and b_to carry the text and the recipient's local part.
     */
    private static final String SEND_MESSAGE = "com.xmpp.smack.sendmessage";
    /**
     * Set by login and cleared by closeConnection; reconnection does nothing while either
     * credential is empty.
     */
    private String account, password, resource;
    private ChatManager mChatManager;

    private BroadcastReceiver mReceiver;

    /**
     * Return values of getNetworkState; only NETWORN_NONE makes the reconnect task wait.
     */
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_MOBILE = 2;

    private int SERVER_PORT = 5222;
    /**
     * The host comes from a system property that defaults to the same value as SERVER_NAME, so the
     * address can point elsewhere while the XMPP domain stays fixed.
     */
    private String SERVER_HOST = System.getProperty("waiyutu.xmpp.host", "im.example");
    private String SERVER_NAME = "im.example";

    private XMConnectionListener connectionListener = new XMConnectionListener();
    private MyIncomingChatMessageListener mMyIncomingChatMessageListener = new MyIncomingChatMessageListener();
    private MyOutgoingChatMessageListener mMyOutgoingChatMessageListener = new MyOutgoingChatMessageListener();
    private Context mContext;
    /**
     * Lazily created by getInstance and set back to null by closeConnection, so the next
     * getInstance builds a fresh object with empty credentials.
     */
    private static XmppConnection xmppConnection = null;

    /**
     * Replaced by a new Timer on every connection error or failed ping; the reconnect task
     * reschedules itself on whichever timer this field holds when it runs.
     */
    private Timer reConnectTimer;
    private int delay = 10000;  //重连间隔10s

    // XMPP DB
    private StudyDatabaseHelper msgSQLiteManager;
    /**
     * Opened lazily on the first incoming message, on the same database name as msgSQLiteManager
     * but with the contact schema.
     */
    private StudyDatabaseHelper contactSQLiteManager;

    /**
     * The check and the assignment are not synchronized, so the singleton relies on the first
     * calls coming from a single thread.
     */
    public static XmppConnection getInstance() {
        if (xmppConnection == null) {
            xmppConnection = new XmppConnection();
        }
        return xmppConnection;
    }

    /**
     * Binds the chat manager to the connection current at the first call; it is reset only by
     * closeConnection, so it keeps pointing at that connection.
     */
    private void getChatManager() {
        if (mChatManager == null) {
            mChatManager = ChatManager.getInstanceFor(connection);
        }
    }

    /**
     * Retry step run by reConnectTimer: it waits while there is no network, then connects and logs
     * in, and on any failure it schedules itself again after delay (10000 ms, that is 10 s).
     */
    class ReConnectTimer extends TimerTask {
        @Override
        public void run() {
            // This waits until a network is connected or connecting.
            boolean isConnected = getNetworkState(mContext) != NETWORN_NONE;
            // A CONNECTING network already counts as available here, because getNetworkState uses
            // isConnectedOrConnecting.
            if (!isConnected) {
                int delaySeconds = (int)delay/1000;
                reConnectTimer.schedule(new ReConnectTimer(), delay);
                return;
            }
            try {
                // Reuses the existing connection object with the configuration and credentials
                // from openConnection instead of building a new one.
                connection.connect();

                boolean isAuthenticated = connection.isAuthenticated();

                // The timer is cancelled only after a login made here; if the connection was
                // already authenticated after connect, the timer is left as it is.
                if (!isAuthenticated) {
                    connection.login();
                    reConnectTimer.cancel();
                }
            } catch (Exception e) {
                int delaySeconds = (int)delay/1000;
                e.printStackTrace();

                reConnectTimer.schedule(new ReConnectTimer(), delay);
            }

        }
    }

    /**
     * Runs on a background thread started by getConnection; it builds the configuration, connects
     * and logs in synchronously, and ends without changes if the current connection is already
     * authenticated.
     */
    private void openConnection() {
        try {
            if (connection == null || !connection.isAuthenticated()) {
                SmackConfiguration.DEBUG = true;


                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                builder.setHostAddress(InetAddress.getByName(SERVER_HOST));
                builder.setXmppDomain(SERVER_NAME);
                builder.setPort(SERVER_PORT);

                // Each call adds the current time in milliseconds, so every new connection logs in
                // with a distinct resource, for example
                // "android:(v<version>,<model>,<release>,<millis>)".
                resource = "android:(v" + AppConfig2.appVersion +
                        "," + Build.MODEL + "," + Build.VERSION.RELEASE +
                        "," + System.currentTimeMillis() + ")";
                builder.setResource(resource);
                // TLS is required, so connect fails and the connection is set back to null if the
                // server does not offer it.
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

                builder.setSendPresence(true);
                builder.setCompressionEnabled(true);

                builder.enableDefaultDebugger();

                // The username is the full bare JID built from the stored account and the fixed
                // domain.
                builder.setUsernameAndPassword(account + "@" + SERVER_NAME, password);

                connection = new XMPPTCPConnection(builder.build());
                connection.addConnectionListener(connectionListener);
                connection.connect();
                connection.login();

                // Ping and chat listeners are added only after a successful login; until then
                // sendMessage drops messages because mChatManager is still null.
                if (connection.isAuthenticated()) {
                    PingManager.setDefaultPingInterval(10);
                    PingManager pingManager = PingManager.getInstanceFor(connection);
                    pingManager.registerPingFailedListener(this);
                    getChatManager();
                    mChatManager.addIncomingListener(mMyIncomingChatMessageListener);
                    mChatManager.addOutgoingListener(mMyOutgoingChatMessageListener);
                } else {
                    // closeConnection also clears the credentials and the singleton, so a later
                    // reconnection call does nothing.
                    closeConnection();
                }
            }
        } catch (XMPPException | SmackException | IOException | InterruptedException e) {
            e.printStackTrace();
            // Setting the field to null lets the next getConnection call start a fresh attempt.
            connection = null;
        }
    }

    /**
     * Starts openConnection on a new thread only when no connection exists and returns the field
     * right away, so a caller can get null or an object that is not yet authenticated.
     */
    private AbstractXMPPConnection getConnection() {
        if (connection == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    openConnection();
                }
            };
            Thread openMainThread = new Thread(r);
            openMainThread.start(); //子线程
        }
        // Read immediately after the thread starts, not after it finishes.
        return connection;
    }

    public boolean isAuthenticated() {
        return (connection != null && connection.isConnected() && connection.isAuthenticated());
    }

    public boolean isAvailable() {
        if (connection != null) {
            Roster roster = Roster.getInstanceFor(connection);
            try {
                Presence presence = roster.getPresence(JidCreate.entityBareFrom(account + "@" + SERVER_NAME));
                // 这做真的好吗？
                if (presence.getType() == Presence.Type.unavailable){
                    return true;
                }
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores the credentials and context, then triggers the asynchronous connect; it has no effect
     * on an existing connection, which keeps the credentials it was built with.
     */
    public void login(String account, String password, Context context) {
        this.account = account;
        this.password = password;
        this.mContext = context;


        getConnection();
    }

    /**
     * Returns "1" when in-band account creation succeeds and "0" when there is no connection yet
     * or the server rejects the request.
     */
    public String register(String authorName, String authorPassword) {
        AbstractXMPPConnection connection = getConnection();
        if (connection == null) {
            return "0";
        }
        try {
            AccountManager.getInstance(connection).createAccount(Localpart.from(authorName), authorPassword);
            return "1";
        } catch (XmppStringprepException | InterruptedException | XMPPException | SmackException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Sends a chat-type message to the bare JID toName@domain with an optional thread and
     * extension; connection and JID errors are only printed, so the caller gets no result.
     */
    public void sendMessage(String toName, String message, String thread, MsgExtension msgExtension) {
        try {
            EntityBareJid username = JidCreate.entityBareFrom(toName + "@" + SERVER_NAME);

            // mChatManager is set only inside openConnection after a successful login; until then
            // (or after closeConnection) the message is not sent.
            if (mChatManager == null) return;
            Chat chat = mChatManager.chatWith(username);

            Message msg = new Message(username, Message.Type.chat);
            msg.setBody(message);
            msg.setThread(thread);
            if (msgExtension != null) {
                msg.addExtension(msgExtension);
            }
            chat.send(msg);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by the local broadcast receiver; unlike sendMessage it may create the chat manager
     * itself.
     */
    private void sendPingMessage(String b_body, String b_to) {
        getChatManager();
        try {
            // The address adds the fixed resource "Smack" to the local part and domain.
            EntityBareJid toContact = JidCreate.entityBareFrom(b_to + "@" + SERVER_NAME + "/Smack");
            Chat chat = mChatManager.chatWith(toContact);
            Message message = new Message();
            message.setBody(b_body);
            chat.send(message);
        } catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike isAuthenticated, this is also true for a connection that is open but not logged in,
     * which reconnection relies on.
     */
    public boolean checkConnection() {
        return (connection != null && connection.isConnected());
    }

    /*
     * 设置Presence
     */
    public void setPresence(Presence.Type presenceType) {
        // Reads the static field into a local variable so the null check and the send use the same
        // object even if closeConnection clears the field in the meantime.
        AbstractXMPPConnection connection = XmppConnection.connection;
        if (connection != null && connection.isConnected()) {
            Presence presence = new Presence(presenceType);
            try {
                connection.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
     }

    /**
     * Picks one of two paths: an open connection only needs a login, and no connection needs a
     * full open through getConnection.
     */
    public void reconnection() {
        if (!AppUtils.isEmpty(account) && !AppUtils.isEmpty(password)) {
            // Logs in on a new thread because login blocks until the server replies.
            if (this.checkConnection()){
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.login(account + "@" + SERVER_NAME, password);
                        } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                Thread loginThread = new Thread(r);
                loginThread.start();                    //子线程
            } else {
                // getConnection only acts when the connection is null, so an existing connection
                // that is closed is left unchanged here.
                getConnection();
            }
        }
    }
    
    /**
     * Registers with LocalBroadcastManager using mContext, so login must have set a context before
     * this is called.
     */
    private void setupSendMessageReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only SEND_MESSAGE is in the filter, yet the action is still checked before the
                // extras are read.
                if (action.equals(SEND_MESSAGE)) {
                    String b_body = intent.getStringExtra("b_body");
                    String b_to = intent.getStringExtra("b_to");
                    sendPingMessage(b_body, b_to);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_MESSAGE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    /**
     * Also uses mContext, which must be the context the receiver was registered with.
     */
    public void unreg() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Strips the resource from the recipient before each outgoing chat message is sent, so the
     * server routes it by bare JID.
     */
    private class MyOutgoingChatMessageListener implements OutgoingChatMessageListener {
        @Override
        public void newOutgoingMessage(EntityBareJid to, Message message, Chat chat) {
            message.setTo(message.getTo().asBareJid());
        }
    }

    /**
     * Stores each incoming chat message, works out its timestamp and state, then tells the UI and
     * the contact list, in that order.
     */
    private class MyIncomingChatMessageListener implements IncomingChatMessageListener {
        @Override
        public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {

            if (message != null) {
                // The database helpers are created on the first message because mContext is only
                // known after login.
                if (msgSQLiteManager == null) {
                    msgSQLiteManager = new StudyDatabaseHelper(mContext, AppConfig2.userDbName, null, 1, AppConfig2.messageSchema());
                    msgSQLiteManager.createTables();
                }

                if (contactSQLiteManager == null) {
                    contactSQLiteManager = new StudyDatabaseHelper(mContext, AppConfig2.userDbName, null, 1, AppConfig2.contactSchema());
                    contactSQLiteManager.createTables();
                }

                Log.d("xmpp", "newIncomingMessage: " + message.toString());

                // The local part is taken from the message's own "to" address, because the
                // listener receives only the sender.
                String toUid = message.getTo().getLocalpartOrNull().toString();
                String fromUid = from.getLocalpart().toString();
                String threadId = (message.getThread() == null) ? "" : message.getThread();
                String body = message.getBody();

                Long timeline = System.currentTimeMillis();

                // A delayed-delivery stamp is used only for messages addressed to the current user
                // by someone else; all other messages keep the receive time.
                if (toUid.equals(AppConfig2.userId) && !fromUid.equals(AppConfig2.userId)) {
                    // 离线消息
                    if (message.hasExtension("delay", "urn:xmpp:delay")) {
                        DelayInformation delayInformation = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
                        if (delayInformation.getStamp() != null) {

                            String utcTime = delayInformation.getStamp().toString();

                            // Parses the text of Date.toString, which uses this English pattern,
                            // to get the stamp back in epoch milliseconds.
                            SimpleDateFormat sf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                            try {
                                Date date = sf.parse(utcTime);
                                timeline = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                                // On a parse failure the message is stored with timeline 0 rather
                                // than the receive time.
                                timeline = 0L;
                            }
                        }
                    }
                }
                String media = "";

                if (message.hasExtension("media", "http://www.chatapp.example")) {
                    StandardExtensionElement extensionElement = (StandardExtensionElement)message.getExtension("media", "http://www.chatapp.example");
                    // The media extension is kept as an XML string, both for storage and for
                    // reading its attributes below.
                    media = extensionElement.toXML("http://www.chatapp.example").toString();
                    Log.d("xmpp", "newIncomingMessage: " + media);
                }

                HashMap<String, Object> pair = new HashMap<>();
                int state = 0;
                String action = "";

                // Only a message with a media extension can be a command; plain messages keep
                // state 0 and an empty action.
                if (!AppUtils.isEmpty(media)) {
                    Document document = AppUtils.parseXml(media);
                    Element rootElement = document.getDocumentElement();
                    String type = rootElement.getAttribute("type");
                    action = rootElement.getAttribute("action");    //获取action命令
                    // For a command, state 0 is first passed to updateRowPair for the rows
                    // matching this sender and recipient, before the new row is added.
                    if (!AppUtils.isEmpty(type) && type.equals("command")) {
                        pair.clear();
                        pair.put("state", 0);
                        msgSQLiteManager.updateRowPair(pair, "from_uid", "to_uid", fromUid, toUid);
                        // An empty or "open" action gives state 0 and any other action gives state
                        // 1; for example "request" gives 1 and also replaces the body.
                        state = AppUtils.isEmpty(action) || action.equals("open") ? 0 : 1;
                        if (!AppUtils.isEmpty(action) && action.equals("request")) {
                            body = mContext.getString(R.string.msg_mama_bought); // 如果是对方要求兑换号码的特殊处理
                        }
                    }
                }

                // The map is reused, so clearing it drops the state entry from the command update
                // before the row columns are filled.
                pair.clear();
                pair.put("from_uid", fromUid);
                pair.put("to_uid", toUid);
                pair.put("thread", threadId);
                pair.put("body", body);
                pair.put("media", media);
                pair.put("timeline", timeline);
                pair.put("state", state);

                // The row is written before the broadcast, so a receiver that reads the database
                // already finds the new message.
                msgSQLiteManager.insertRow(pair);

                // The extras let the UI find the new row by sender, thread and timeline; the
                // action extra is added only for command messages.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zalnera.waiyutu.RECIVER_MESSAGE");
                broadcastIntent.putExtra("timeline",timeline);
                broadcastIntent.putExtra("thread",threadId);
                broadcastIntent.putExtra("user_id",fromUid);
                if (!AppUtils.isEmpty(action)) {
                    broadcastIntent.putExtra("action",action);
                }
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);

                // The contact entry is updated with the possibly replaced body and the same
                // timeline as the stored row.
                ContactManager.getInstance().editContact(mContext,fromUid,body,timeline,"receive");
            }
        }
    }

    /**
     * Only an error close starts the reconnect timer; a normal close and the other events are just
     * logged.
     */
    private class XMConnectionListener implements ConnectionListener {

        @Override
        public void connected(XMPPConnection connection) {
            Log.d("xmpp", "connected: ");
        }
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.d("xmpp", "authenticated: "+ XmppConnection.this.connection + "/" + XmppConnection.this.connection.getConnectionCounter() + "/" + resumed);
        }
        @Override
        public void connectionClosed() {
            Log.d("xmpp", "connectionClosed: 关闭连接");
        }
        @Override
        public void connectionClosedOnError(Exception e) {
            Log.d("xmpp", "connectionClosedOnError: " + e.toString());
            // Disconnects first so the retry starts from a closed connection.
            if (connection != null && connection.isConnected()){
                connection.disconnect();
            }
            // Starts a new timer whose first try runs after delay (10 s).
            reConnectTimer = new Timer();
            reConnectTimer.schedule(new ReConnectTimer(), delay);

        }

    }

    /**
     * ping Failed
     */
    @Override
    public void pingFailed() {
        // Called by PingManager when a ping fails; it does the same disconnect and timed retry as
        // an error close.
        if (connection != null && connection.isConnected()){
            connection.disconnect();
        }
        reConnectTimer = new Timer();
        reConnectTimer.schedule(new ReConnectTimer(), delay);
    }

    /**
     * The active network: a state of CONNECTING already counts as connected.
     */
    public static int getNetworkState(Context context) {
        // Returns NETWORN_WIFI for an active Wi-Fi network and NETWORN_MOBILE for any other active
        // type, Ethernet included; with no active network it returns NETWORN_NONE.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;

        networkInfo = manager.getActiveNetworkInfo();
        // A null result means no default network at all; a network still connecting passes this
        // check.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()){
            return NETWORN_NONE;
        }

        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? NETWORN_WIFI : NETWORN_MOBILE;
    }

    /**
     * Tears down on a new thread, so the fields are cleared some time after this call returns.
     */
    public void closeConnection(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The listener is removed and the field cleared only if a connection exists, and
                // the credentials are cleared with them, so reconnection then does nothing.
                if (connection != null) {
                    if (connection.isConnected())
                        connection.disconnect();
                    if (connection != null && connectionListener != null) {
                        connection.removeConnectionListener(connectionListener);
                    }
                    connection = null;
                    account = "";
                    password = "";
                }
                if (mChatManager != null) {
                    mChatManager.removeOutgoingListener(mMyOutgoingChatMessageListener);
                    mChatManager.removeIncomingListener(mMyIncomingChatMessageListener);
                    mChatManager=null;
                }
                // Dropping the singleton makes the next getInstance create a new object, while
                // this object keeps running until the thread ends.
                if (xmppConnection != null){
                    xmppConnection = null;
                }
            }
        };
        Thread loginThread = new Thread(r);
        loginThread.start();                    //子线程
    }
}
