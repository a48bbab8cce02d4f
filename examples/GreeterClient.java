import com.example.greeter.Greeter;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.UnsupportedServiceClientContext;

import java.util.Properties;

/**
 * The README's example of calling a service from a plain Java program beside the runtime: logs in as alice to project
 * sales, calls the greeter and logs out. The addresses are the defaults of scripts/platform.sh; a system property of
 * the same name (e.g. -Dcfx.service.registry.port=9091) overrides each.
 */
public class GreeterClient {

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("cfx.service.registry.host", System.getProperty("cfx.service.registry.host", "127.0.0.1"));
        properties.setProperty("cfx.service.registry.port", System.getProperty("cfx.service.registry.port", "9090"));
        properties.setProperty("cfx.service.registry.protocol", System.getProperty("cfx.service.registry.protocol", "http"));
        properties.setProperty("cfx.kafka.servers", System.getProperty("cfx.kafka.servers", "127.0.0.1:9092"));
        properties.setProperty("cfx.zookeeper.connect", System.getProperty("cfx.zookeeper.connect", "127.0.0.1:2181"));

        try (UnsupportedServiceClientContext context = new UnsupportedServiceClientContext(properties)) {
            Session session = context.login("sales", "alice", "alice-secret");
            Greeter greeter = context.getServiceLocator().locateService(session, Greeter.class, "com.example", "greeter");
            System.out.println(greeter.greet("world"));
            session.logout();
        }
    }
}
