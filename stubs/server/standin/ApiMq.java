/*
 * Part of the stand-in for the app's own server (see ApiServer): the RabbitMQ side. It connects
 * lazily to guest/guest@<host>:5672 vhost "/", declares the client queues and the players' fanout
 * exchanges, binds them and publishes the live messages. When RabbitMQ can't be reached it logs that,
 * skips the work and tries again a few seconds later, so the HTTP side keeps answering.
 * Not thread-safe on its own: ApiServer calls it while holding its state lock.
 */
package standin;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class ApiMq {
    private interface Op { void run(Channel c) throws Exception; }

    // a client queue unused for an hour is dropped by RabbitMQ
    private static final java.util.Map<String, Object> QUEUE_ARGUMENTS = java.util.Collections.<String, Object>singletonMap("x-expires", 3600000);

    final String host;
    private Connection connection;
    private Channel channel;
    private long retryAt;

    ApiMq(String host) { this.host = host; }

    void declareQueue(final String queue) {
        run("declare queue " + queue, c -> c.queueDeclare(queue, false, false, false, QUEUE_ARGUMENTS));
    }

    void declareExchange(final String exchange) {
        run("declare exchange " + exchange, c -> c.exchangeDeclare(exchange, "fanout", false));
    }

    void bind(final String queue, final String exchange) {
        run("bind " + queue + " to " + exchange, c -> {
            c.queueDeclare(queue, false, false, false, QUEUE_ARGUMENTS);
            c.exchangeDeclare(exchange, "fanout", false);
            c.queueBind(queue, exchange, "");
        });
    }

    /** Publishes the JSON text, Base64-encoded (standard alphabet, no wrap), to the fanout exchange. */
    void publish(final String exchange, String json) {
        final byte[] body = Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8));
        run("publish to " + exchange, c -> {
            c.exchangeDeclare(exchange, "fanout", false);
            c.basicPublish(exchange, "", null, body);
        });
    }

    void close() {
        try { if (connection != null) connection.close(); } catch (Exception ignored) { }
        connection = null;
        channel = null;
    }

    private void run(String what, Op op) {
        Channel c = channel();
        if (c == null) {
            log("RabbitMQ not reachable at " + host + ", skipped: " + what);
            return;
        }
        try {
            op.run(c);
        } catch (Exception e) {
            log("RabbitMQ failed to " + what + ": " + e);
            try { c.abort(); } catch (Exception ignored) { }
            channel = null;
        }
    }

    private Channel channel() {
        if (channel != null && channel.isOpen()) return channel;
        if (System.currentTimeMillis() < retryAt) return null;
        try {
            if (connection == null || !connection.isOpen()) {
                ConnectionFactory f = new ConnectionFactory();
                f.setHost(host);
                f.setPort(5672);
                f.setUsername("guest");
                f.setPassword("guest");
                f.setVirtualHost("/");
                f.setConnectionTimeout(3000);
                f.setAutomaticRecoveryEnabled(false);
                connection = f.newConnection("standin-api");
            }
            channel = connection.createChannel();
            return channel;
        } catch (Exception e) {
            log("RabbitMQ connection to " + host + ":5672 failed: " + e);
            close();
            retryAt = System.currentTimeMillis() + 5000;
            return null;
        }
    }

    static void log(String message) { System.err.println("[standin api] " + message); }
}
