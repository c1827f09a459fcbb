/*
 * Consumes text messages from a RabbitMQ queue whose host, credentials and queue name come from
 * the settings LocalVariable stored. The constructor reads those settings once and opens a
 * connection, a channel and a consumer. Callers then call listenToQUEUE repeatedly, and each call
 * returns one message body or null. When a call fails, the connection is closed and rebuilt, so
 * the next call listens on a fresh one.
 */
package com.quasazo.common;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class MQConnection {

    private final LocalVariable localVariable;
    /**
     * Read only once, so settings stored later through setMQData take effect only in a new
     * instance; when none were stored it is null, and every initConnection attempt fails.
     */
    private final JSONObject MQData;

    private Connection connection;
    private Channel channel = null;
    private QueueingConsumer consumer;
    private ConnectionFactory connectionFactory;

    private boolean getMessage;

    public MQConnection(LocalVariable localVariable) {

        this.localVariable = localVariable;
        MQData = localVariable.getMQData();
        initConnection();
    }

    /**
     * Returns null on timeout, interrupt or failure.
     */
    public String listenToQUEUE() {

        String message = null;

        try {

            // A timeout yields null rather than an exception.
            QueueingConsumer.Delivery delivery = consumer.nextDelivery(5000); // waits 5 seconds
            if(delivery != null) {
                // Messages are acknowledged as soon as they are delivered, so a body that is lost
                // after this point is not delivered again.
                message = new String(delivery.getBody(), "UTF-8");
                Debug.LogMessage("MQConnection - listenToQUEUE, message: " + message);
            }
        } catch (InterruptedException e) {
            // keep the interrupt, so the listening loop ends
            Thread.currentThread().interrupt();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConsumerCancelledException | ShutdownSignalException cs) {
            // the consumer is dead: the next call listens on a new connection
            close();
            initConnection();
        } catch (Exception ex) {
            // no consumer, as the setup failed: try it again for the next call
            close();
            initConnection();
        }

        return message;
    }

    /**
     * Any failure is logged and leaves the fields partly set; listenToQUEUE retries on its next
     * call.
     */
    private void initConnection() {

        Debug.LogMessage("MQConnection - initConnection");

        connectionFactory = new ConnectionFactory();

        try {
            connectionFactory.setConnectionTimeout(10000);
            connectionFactory.setHost(MQData.getString("mq_address"));
            connectionFactory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
            connectionFactory.setUsername(MQData.getString("mq_username"));
            connectionFactory.setPassword(MQData.getString("mq_password"));
            connectionFactory.setVirtualHost("/");

            // Lets the client library reconnect a dropped connection and restore the channel and
            // consumer itself.
            connectionFactory.setAutomaticRecoveryEnabled(true);

            Debug.LogMessage("MQConnection - setupConnection, A");
            connection = connectionFactory.newConnection();
            Debug.LogMessage("MQConnection - setupConnection, B");
            channel = connection.createChannel();
            Debug.LogMessage("MQConnection - setupConnection, C");
            channel.confirmSelect();

            Debug.LogMessage("MQConnection - setupConnection, D");

            // A prefetch count of 0 puts no limit on unacknowledged deliveries sent to this
            // consumer.
            channel.basicQos(0);

            Debug.LogMessage("MQConnection - setupConnection, E");

            consumer = new QueueingConsumer(channel);

            Debug.LogMessage("MQConnection - setupConnection, F");

            // With autoAck set to true, the broker treats each message as handled once it has been
            // sent.
            channel.basicConsume(MQData.getString("mq_queue_for_client"), true, consumer);

            Debug.LogMessage("MQConnection - setupConnection, G");

            Debug.LogMessage("HCMQServerMessageSender - setupConnection end");
        } catch (Exception e) {
            Debug.LogMessage("setupConnection - Exception:");
            Debug.LogError(e);
        }
    }

    public void close() {

        Debug.LogMessage("HCMQServerMessageSender - close, start");

        try {
            // connectionFactory is set before initConnection's try block, so this guard is true
            // after any attempt, even a failed one; the channel and connection may still be null,
            // and the inner catches absorb that.
            if (connectionFactory != null) {

                Debug.LogMessage("HCMQServerMessageSender - closing...");

                try {
                    channel.close();
                } catch (Exception ex) {}

                channel = null;

                try {
                    connection.close();
                } catch (Exception ex) {}

                connection = null;
                connectionFactory = null;

                Debug.LogMessage("HCMQServerMessageSender - close success");
            }

        } catch (Exception e) {
            Debug.LogMessage("HCMQServerMessageSender - close Exception:");
            Debug.LogError(e);
        }

        Debug.LogMessage("HCMQServerMessageSender - close end");
    }
}
