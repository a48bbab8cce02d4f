/*
 * Builds a NotificationMessageProcessor around a ServiceControllerImpl subclass that hands out a
 * Subscriber and a client-context proxy. That proxy answers every method with one EventGenerator.
 * Four hand-encoded ConsumerRecords, differing only in the delivery content header, are processed
 * in order: null, binary, json, xml. The expectations read the strings that InboxService's
 * received() reports and the context class loader seen in each onNotification call.
 */
package com.fenranor.service.kafka;

import com.fenranor.it.api.InboxService;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.ServiceInfoInternalBuilder;
import com.fenranor.service.api.MethodConverter;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.notification.Notification;
import com.fenranor.service.client.internal.InternalClientContext;
import com.fenranor.service.client.internal.kafka.EventGenerator;
import com.fenranor.service.impl.NotificationDeliveryHandler;
import com.fenranor.service.impl.ServiceControllerImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The delivery rule of a received notification, without Kafka: with no delivery content type or "binary" the content
 * is converted by the subscriber's own json data converter (not the one the message names) into the type the message
 * names, with "json" it stays the JSON text, any other type is not delivered; the service gets a Notification with the
 * publishing context, under its class loader.
 */
public class NotificationDeliveryRuleTest {

    /** A data converter that tells what it was asked to convert. */
    public static class TaggingConverter implements MethodConverter {

        /**
         * Returns null for this direction.
         */
        public Object convertObjectToTarget(Object object, String targetType) {
            return null;
        }

        public Object convertObjectFromTarget(Object object, String targetType) {
            // The result names the target type and the input, so the delivered text shows which
            // type the payload was converted to and from what.
            return targetType + " from " + object;
        }
    }

    public static class Subscriber extends InboxService {

        /**
         * One entry per delivery, in delivery order.
         */
        final List<ClassLoader> classLoaders = new ArrayList<>();

        @Override
        public void onNotification(Notification<Object> notification) {
            // Captured before delegating, so it records the loader set on the thread while the
            // notification is delivered.
            this.classLoaders.add(Thread.currentThread().getContextClassLoader());
            super.onNotification(notification);
        }
    }

    /**
     * The published content, and also the exact text expected when it is delivered as json.
     */
    private static final String JSON = "{\"item\":\"apple\",\"quantity\":3}";

    @Test
    public void binaryDeliveryConvertsTheContentAndJsonDeliveryKeepsTheJsonText() throws Exception {
        Subscriber subscriber = new Subscriber();
        // An empty URLClassLoader loads nothing of its own but is a distinct instance, so the
        // class loader assertion can tell it apart from the test's loader.
        ClassLoader serviceClassLoader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        EventGenerator eventGenerator = new EventGenerator(null, null);
        InternalClientContext clientContext = (InternalClientContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{InternalClientContext.class}, (proxy, method, args) -> eventGenerator);
        // Registers TaggingConverter as the subscriber's converter for "json". The header naming
        // another converter must not override it.
        ServiceInfoInternal info = ServiceInfoInternalBuilder.newBuilder("com.fenranor.it", "subscriber", "1.0")
                .addDataConverter("json", TaggingConverter.class.getName()).build();
        ServiceDescriptor descriptor = info.getDescriptor();
        @SuppressWarnings({"unchecked", "rawtypes"})
        ServiceControllerImpl controller = new ServiceControllerImpl((Class) Subscriber.class, serviceClassLoader, descriptor, info, null) {
            @Override
            public InternalClientContext getServiceClientContext() {
                return clientContext;
            }

            @Override
            public Service getService() {
                return subscriber;
            }
        };
        NotificationMessageProcessor processor = new NotificationMessageProcessor(controller, new NotificationDeliveryHandler(descriptor, controller));

        // Arrays.asList accepts null, so the first record carries no delivery content header at
        // all.
        for (String deliveryContentType : Arrays.asList(null, "binary", "json", "xml")) {
            // Topic name, partition 0, offset 0 and a null key; only the value bytes matter to the
            // processor.
            processor.process(new ConsumerRecord<>("cfx-cluster-notifications-subscriber", 0, 0, null, message(deliveryContentType)));
        }

        String from = "order.placed of com.fenranor.it/publisher/1.0: String ";
        // Worked value: "order.placed of com.fenranor.it/publisher/1.0: String
        // com.fenranor.it.api.Order from " followed by the JSON and ", sales/acme". Here sales and
        // acme come from the project and tenant headers.
        String converted = from + "com.fenranor.it.api.Order from " + JSON + ", sales/acme";
        // Three entries: null and binary are converted alike, json keeps the raw text, and xml
        // adds nothing.
        assertEquals(Arrays.asList(converted, converted, from + JSON + ", sales/acme"), subscriber.received());
        // Three deliveries, each made with the service's loader as context loader.
        assertEquals(Collections.nCopies(3, serviceClassLoader), subscriber.classLoaders);
    }

    // a published notification (type 6) as the registry forwards it to a subscriber's notification topic
    private static byte[] message(String deliveryContentType) throws Exception {
        // LinkedHashMap fixes the order in which the headers are written.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("cfx.session.projectid", "sales");
        headers.put("cfx.session.tenantid", "acme");
        headers.put("cfx.notification.payload.class.type", "com.fenranor.it.api.Order");
        // the publisher's converter, which the subscriber does not use
        headers.put("cfx.notification.payload.deserializer", "com.fenranor.it.api.JsonConverter");
        if (deliveryContentType != null) {
            headers.put("cfx.notification.payload.delivery.content.type", deliveryContentType);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: two shorts, the header count as a short, and each header as two writeUTF
        // strings. Then come namespace, name, version and notification id as writeUTF strings, an
        // int length, and the raw content.
        out.writeShort(1);
        out.writeShort(6);
        out.writeShort(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            out.writeUTF(header.getKey());
            out.writeUTF(header.getValue());
        }
        for (String part : Arrays.asList("com.fenranor.it", "publisher", "1.0", "order.placed")) {
            out.writeUTF(part);
        }
        byte[] content = JSON.getBytes(StandardCharsets.UTF_8);
        // The JSON is ASCII, so the prefix is 29, its character count.
        out.writeInt(content.length);
        out.write(content);
        return bytes.toByteArray();
    }
}
