/*
 * Runs one runtime with two publishers and two subscribers, publishes through the outside client
 * and compares what each subscriber's inbox recorded. The publisher refuses an id it has not
 * declared with an IllegalArgumentException. The binary subscriber receives the publisher's two
 * notifications as their own types. The json subscriber receives the same two as String, plus
 * publisher2's string.
 */
package com.fenranor.it;

import com.fenranor.it.api.Inbox;
import com.fenranor.it.api.Order;
import com.fenranor.it.api.Publisher;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * J6 notifications: a publisher of "order.placed" and two subscribers of it, one in binary delivery, one asking for json
 * (which also takes "order.placed" of publisher2, a publisher without a json data converter).
 */
public class NotificationTest {

    private static Platform platform;
    private static UnsupportedServiceClientContext client;

    @BeforeClass
    public static void startRuntime() throws Exception {
        platform = Platform.start();
        Path cfxHome = platform.cfxHome("publisher", "publisher2", "subscriber", "jsonsubscriber");
        // the json data converter (publisher) and the binary subscriber's conversion need gson
        Platform.addGson(cfxHome, "publisher", "subscriber");
        platform.runtime(cfxHome);
        // Publishing starts only after the start lines of all four services appear in the runtime
        // log.
        platform.awaitStarted(cfxHome, "publisher", "publisher2", "subscriber", "jsonsubscriber");
        client = platform.client();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.close();
    }

    @Test
    public void j6_eachSubscriberReceivesTheDeclaredNotificationAndAnUndeclaredIdIsRefused() throws Exception {
        Session session = client.login("sales", "alice", "alice-secret");
        Publisher publisher = client.getServiceLocator().locateService(session, Publisher.class, "com.fenranor.it", "publisher");
        publisher.publish("order.placed", new Order("apple", 3));
        // The same id carries an Order and then a plain Integer. Binary delivery reports them as
        // Order and Integer; json delivery reports both as String.
        publisher.publish("order.placed", 42);
        // publisher2 is located on the same session and publishes a plain string on the same id.
        client.getServiceLocator().locateService(session, Publisher.class, "com.fenranor.it", "publisher2").publish("order.placed", "plain");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> publisher.publish("order.cancelled", new Order("pear", 1)));
        assertTrue(refused.getMessage(), refused.getMessage().contains("order.cancelled is not declared"));

        String from = "order.placed of com.fenranor.it/publisher/1.0: ";
        assertEquals(new HashSet<>(Arrays.asList(from + "Order Order[apple x3], sales/acme", from + "Integer 42, sales/acme")),
                received(session, "subscriber", 2));
        // publisher2 has no json data converter, yet its string still reaches the json subscriber
        // as "String plain".
        assertEquals(new HashSet<>(Arrays.asList(from + "String {\"item\":\"apple\",\"quantity\":3}, sales/acme", from + "String 42, sales/acme",
                "order.placed of com.fenranor.it/publisher2/1.0: String plain, sales/acme")), received(session, "jsonsubscriber", 3));
    }

    /**
     * Polls the subscriber's inbox until it holds at least count entries, then turns them into a
     * set. Order does not matter and duplicates collapse, but a distinct extra entry makes the
     * equality fail.
     */
    private static Set<String> received(Session session, String subscriber, int count) throws Exception {
        Inbox inbox = client.getServiceLocator().locateService(session, Inbox.class, "com.fenranor.it", subscriber);
        return new HashSet<>(Platform.await(120, () -> {
            List<String> received = inbox.received();
            return received.size() >= count ? received : null;
        }));
    }
}
