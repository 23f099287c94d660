/*
 * Checks that a JSON notification published to the RabbitMQ fanout exchange named "notification"
 * ends up as an unread row in the app's local notification table. The test signs in through
 * HomeActivity, opens the same user database with the notification schema, publishes an envelope
 * carrying a nid unique to this run, and polls the table by that nid until the row appears.
 * Publishing is repeated inside the polling loop, because a fanout exchange discards messages
 * while no queue is bound to it.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;

@RunWith(RobolectricTestRunner.class)
public class ChatBroadcastTest {

    /** The backend publishes to the "notification" fanout exchange; the signed-in app stores it. */
    @Test
    public void broadcastNotificationReachesTheSignedInApp() throws Exception {
        AppRun.chatServers();
        HomeActivity home = AppRun.home();
        // Same database name and schema as the app, so the queries below read the rows the app
        // itself writes.
        StudyDatabaseHelper notes = new StudyDatabaseHelper(home, AppConfig2.userDbName, null, 1, AppConfig2.notificationSchema());
        notes.createTables();
        Map<String, Object> byNid = new HashMap<>();
        // nanoTime makes the nid differ between runs, so a row left in the database by an earlier
        // run cannot satisfy the query.
        String nid = String.valueOf(System.nanoTime());
        byNid.put("nid", nid);
        ConnectionFactory factory = new ConnectionFactory();
        // No port is set, so the client's default AMQP port on the local host is used.
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            // The declaration must match the settings the exchange already has (fanout, durable).
            // Otherwise the broker closes the channel with an error.
            ch.exchangeDeclare("notification", "fanout", true);
            String json = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"nid\":\"" + nid + "\",\"content\":\"新课上线\","
                    + "\"obj_id\":\"2\",\"obj_type\":\"1\",\"obj_title\":\"日语入门\",\"obj_desc\":\"\",\"timeline\":\"1700000000\"}}";
            // The app's queue is bound once its consumer runs; publish until the row arrives.
            List<Map<String, Object>>[] rows = new List[1];
            AppRun.until(() -> {
                try {
                    // A fanout exchange ignores the routing key, so it is left empty.
                    ch.basicPublish("notification", "", null, json.getBytes(StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    // The lambda cannot throw the checked IOException, so it is rethrown as an
                    // error that fails the test.
                    throw new AssertionError(e);
                }
                rows[0] = notes.queryByFields(byNid, "nid", null);
                return !rows[0].isEmpty();
            });
            assertEquals("新课上线", rows[0].get(0).get("content"));
            // A newly stored notification starts unread, with isread stored as "0".
            assertEquals("0", rows[0].get(0).get("isread"));
        }
    }
}
