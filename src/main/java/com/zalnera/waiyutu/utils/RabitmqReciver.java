/*
 * Keeps one shared subscriber to a broadcast notification exchange on a RabbitMQ broker. RabitmqDo
 * reads broker settings from the current user and starts a background thread that connects,
 * declares a queue and registers a consumer, retrying every 5 seconds until that succeeds. Each
 * delivery is decoded and handed through a Handler to its thread. There it is parsed as JSON,
 * stored as an unread row in the local notification database and announced with a local broadcast.
 * The connection, context and database helper are shared between calls through the single
 * instance.
 */
package com.zalnera.waiyutu.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.Dlog;
import cn.zalnera.JSONResult;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Amqp;
import com.zalnera.waiyutu.model.NotiData;
import com.zalnera.waiyutu.model.User;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RabitmqReciver {

    /**
     * The first getInstance call also creates incomingMessageHandler, which binds it to the
     * calling thread's Looper, so that call must come from a thread that has one, usually the main
     * thread.
     */
    private static RabitmqReciver mInstance;
    private String exchange_car   = "notification";
    private Connection connection_car;
    private ConnectionFactory factory;
    private Thread subscribeThread;
    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor mEditor;
    private User current_user;
    private StudyDatabaseHelper NotiSQLiteManager;
    private Map<String, Object> map;

    public static RabitmqReciver getInstance() {
        if (mInstance == null) {
            mInstance = new RabitmqReciver();
        }
        return mInstance;
    }

    /**
     * Needs a current user with broker settings; otherwise it only logs an error. Calling it again
     * replaces the context and restarts the subscription.
     */
    public void RabitmqDo(Context context){
        this.context = context;
        current_user = User.getCurrentUser();

        // The factory is reused across calls, and its settings are overwritten each time.
        if (factory == null) {
            factory = new ConnectionFactory();
        }
        if (current_user != null && current_user.getMq() != null) {
            Amqp rabbitmq = current_user.getMq();
            factory.setHost(rabbitmq.host);
            // The port string is parsed as a float and truncated, so "5672.0" becomes 5672. Text
            // that is not a number throws here, before any thread starts.
            factory.setPort((int) Float.parseFloat(rabbitmq.port));
            factory.setUsername(rabbitmq.user);
            factory.setPassword(rabbitmq.password);
            factory.setVirtualHost(rabbitmq.vhost);
            factory.setAutomaticRecoveryEnabled(true);

            // Interrupting only stops an older thread that is still in its retry loop; one that
            // has already subscribed has ended.
            if (subscribeThread != null) {
                subscribeThread.interrupt();
            }
            subscribeThread = new Thread(new Runnable(){
                public void run(){
                    // The loop ends through break once the consumer is registered, or by returning
                    // when a retry sleep is interrupted.
                    while (!Thread.currentThread().isInterrupted()) try {//建立连接并在单独线程中订阅通知消息
                        // Aborts the connection left by a failed attempt or an earlier call, so
                        // each retry starts with a single fresh connection.
                        if (connection_car != null) {
                            connection_car.abort();
                        }
                        connection_car = factory.newConnection();

                        Channel channel = connection_car.createChannel();
                        channel.basicQos(1);
                        // Naming the queue by user and persisted device id, for example user 42
                        // gives "u-42-" plus the id, makes every device reuse the same durable,
                        // non-exclusive, non-auto-delete queue across restarts.
                        String queue = "u-" + current_user.getUser_id() + "-" + getUUID();

                        // Fanout copies every published message to each bound queue and ignores
                        // the empty routing key used below.
                        channel.exchangeDeclare(exchange_car, "fanout", true);
                        AMQP.Queue.DeclareOk declareOk = channel.queueDeclare(queue, true, false, false, null);
                        channel.queueBind(declareOk.getQueue(), exchange_car, "");

                        DefaultConsumer consumer1 = new DefaultConsumer(channel) {
                            public void handleDelivery(String consumerTag, Envelope envelope,
                                                       AMQP.BasicProperties properties, byte[] body)
                                    throws IOException {
                                super.handleDelivery(consumerTag, envelope, properties, body);
                                // Runs on a client thread and is decoded with the platform default
                                // charset, UTF-8 on Android; the text is passed to the Handler's
                                // thread for parsing and storage.
                                String message = new String (body);
                                android.os.Message msg = incomingMessageHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", message);
                                msg.setData(bundle);
                                incomingMessageHandler.sendMessage(msg);
                            }
                        };

                        // With auto-ack, the broker counts a message as handled once it is
                        // delivered, so one whose later processing fails is not sent again.
                        channel.basicConsume(declareOk.getQueue(), true, consumer1);
                        // After this point, deliveries arrive on client threads and automatic
                        // recovery handles reconnects, so this thread can finish.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            return;
                        }
                    }
                }
            });
            subscribeThread.start();
        } else {
            Dlog.e("rabitmq","session failed!");
        }
    }

    private Handler incomingMessageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String message = msg.getData().getString("msg");
            if (!AppUtils.isEmpty(message)) {
                try {
                    Type jsonTyper = new TypeToken<JSONResult<NotiData>>(){}.getType();
                    JSONResult<NotiData> jsonResult = new Gson().fromJson(message, jsonTyper);
                    // Only messages with code 0 and a data payload are stored; all others are
                    // dropped without notice.
                    if (jsonResult.code == 0 && jsonResult.data != null) {
                        NotiData noti = jsonResult.data;
                        // The helper is created on the first notification, using the context from
                        // the latest RabitmqDo call.
                        if (NotiSQLiteManager == null) {
                            NotiSQLiteManager = new StudyDatabaseHelper(context, AppConfig2.userDbName, null, 1, AppConfig2.notificationSchema());
                            NotiSQLiteManager.createTables();
                        }
                        map = new HashMap<String, Object>();
                        map.put("nid", noti.nid);
                        map.put("content", noti.content);
                        map.put("obj_id", noti.obj_id);
                        map.put("obj_type", noti.obj_type);
                        map.put("obj_title", noti.obj_title);
                        map.put("obj_desc", noti.obj_desc);
                        // Each new notification is stored with isread set to 0, meaning unread.
                        map.put("isread", 0);
                        map.put("timeline", noti.timeline);
                        NotiSQLiteManager.insertRow(map);
                        Intent intent=new Intent();
                        // The local broadcast reaches only receivers inside this app that are
                        // registered for this action.
                        intent.setAction("com.zalnera.waiyutu.NOTIFICATION_REFRESH");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns a device id saved under "UUID" in the "device" preferences. It is generated on first
     * use and reused afterwards, which keeps the queue name stable.
     */
    @SuppressLint("WrongConstant")
    private String getUUID(){
        sharedPreferences= context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = sharedPreferences.getString("UUID", "");
        if (AppUtils.isEmpty(uuid)) {
            uuid = AppUtils.generateUuid();
            sharedPreferences= context.getSharedPreferences("device", Context.MODE_APPEND);
            mEditor = sharedPreferences.edit();
            mEditor.putString("UUID", uuid);
            mEditor.apply();
        }
        return uuid;
    }

}
