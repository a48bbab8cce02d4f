/*
 * Writes a generated service-info.xml into a fresh temporary folder and wraps that folder in a
 * ServiceDeployment. The deployment gets an EnvironmentVariablesProvider backed by the env map, so
 * tests set environment values without touching the process environment. ServiceConfigDeployer is
 * run and its SERVICE_INFO, SERVICE_DESCRIPTOR and SERVICE_CONFIGURATION attachments are checked.
 * ManifestDependenciesDeployer is run on its own against a written MANIFEST.MF. System properties
 * are JVM-wide, so each one set for a deploy is cleared in a finally block.
 */
package com.fenranor.service.main;

import com.fenranor.notification.NotificationSubscription;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.deployer.Attachments;
import com.fenranor.service.deployer.DeploymentException;
import com.fenranor.service.deployer.ManifestDependenciesDeployer;
import com.fenranor.service.deployer.ServiceConfigDeployer;

import io.macaw.service.common.env.EnvironmentVariablesProvider;

import org.jboss.modules.ModuleIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The first deployers of ServiceMain's chain on a ServiceDeployment set up as ServiceMain sets it up:
 * service-info.xml parsing, ${...} resolution, environment overrides, mandatory registry keys, MANIFEST.MF Dependencies.
 */
public class ServiceConfigDeployerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 creates a new test instance for each test method, so this map starts empty in every
     * test.
     */
    private final Map<String, String> env = new HashMap<>();

    private ServiceDeployment deployment(String serviceInfoXml) throws Exception {
        // newFolder gives each call its own directory, so service-info.xml and META-INF never
        // collide between deployments.
        Path root = tmp.newFolder().toPath();
        Files.writeString(root.resolve("service-info.xml"), serviceInfoXml);
        ServiceDeployment deployment = new ServiceDeployment(root);
        // The two-argument getEnv returns the default when the map lacks the key; the one-argument
        // form returns null.
        deployment.putAttachment(Attachments.ENV_VARIABLES_PROVIDER, new EnvironmentVariablesProvider() {
            public String getEnv(String name) {
                return env.get(name);
            }

            public String getEnv(String name, String defaultValue) {
                return env.getOrDefault(name, defaultValue);
            }
        });
        return deployment;
    }

    /**
     * registryGroup fills the service-registry group, and rest goes before properties. The
     * unmanaged placeholders cover four cases: a system property, an environment variable next to
     * a name set in both sources, an undefined name, and cfx.service.root.dir.
     */
    private static String serviceInfo(String registryGroup, String rest) {
        return "<service namespace=\"tf.ns\" name=\"orders\" version=\"2.1\" implementation-class=\"tf.Orders\">\n"
                + rest + "<properties><managed>\n"
                + "<property-group name=\"service-registry\">" + registryGroup + "</property-group>\n"
                + "<property-group name=\"app\"><property name=\"app.mode\" value=\"dev\"/>"
                + "<property name=\"app.size\" value=\"3\"/></property-group>\n"
                + "</managed><unmanaged><property-group name=\"paths\">\n"
                + "<property name=\"app.home\" value=\"${tf.sys}/home\"/>\n"
                + "<property name=\"app.user\" value=\"${TF_USER}@${tf.both}\"/>\n"
                + "<property name=\"app.none\" value=\"x-${tf.undefined}\"/>\n"
                + "<property name=\"app.data\" value=\"${cfx.service.root.dir}/data\"/>\n"
                + "</property-group></unmanaged></properties></service>";
    }

    /**
     * The three keys a deploy requires; host comes first, which the missing-key test relies on.
     */
    private static final String REGISTRY_KEYS = "<property name=\"cfx.service.registry.host\" value=\"127.0.0.1\"/>"
            + "<property name=\"cfx.service.registry.port\" value=\"9090\"/>"
            + "<property name=\"cfx.service.registry.protocol\" value=\"http\"/>";

    private static String value(Configuration config, String key) {
        // Casts the value to String; a value of another type would throw ClassCastException.
        return (String) config.getValue(key).getValue();
    }

    @Test
    public void serviceInfoIsParsedResolvedAndOverriddenByTheEnvironment() throws Exception {
        ServiceDeployment deployment = deployment(serviceInfo(REGISTRY_KEYS,
                "<service-dependencies><service namespace=\"tf.ns\" name=\"stock\" version=\"1.0\"/></service-dependencies>\n"
                        + "<data-converters><data-converter data-type=\"JSON\" class=\"tf.JsonConverter\"/></data-converters>\n"
                        + "<notifications><publish><notification id=\"order.created\"/></publish>\n"
                        + "<subscribe><notification id=\"stock.low\" service-namespace=\"tf.ns\" service-name=\"stock\""
                        + " service-version=\"1.0\"><payload delivery-content-type=\"json\"/></notification></subscribe>"
                        + "</notifications>\n"));
        // TF_USER exists only in the environment, while tf.both is also set as a system property
        // below to test precedence.
        env.put("TF_USER", "eve");
        env.put("tf.both", "from-env");
        // app.mode and the registry port are managed, so the environment overrides them.
        env.put("app.mode", "prod");
        env.put("cfx.service.registry.port", "9191");
        // app.home is unmanaged, and the expected "/sys/home" shows the environment does not
        // override it.
        env.put("app.home", "not-for-unmanaged");
        System.setProperty("tf.sys", "/sys");
        System.setProperty("tf.both", "from-sys");
        // The finally block keeps these properties from leaking into later tests even if deploy
        // throws.
        try {
            new ServiceConfigDeployer().deploy(deployment);
        } finally {
            System.clearProperty("tf.sys");
            System.clearProperty("tf.both");
        }

        ServiceInfoInternal info = deployment.requireAttachment(Attachments.SERVICE_INFO);
        assertEquals(ServiceDescriptor.createFrom("tf.ns", "orders", "2.1"), deployment.requireAttachment(Attachments.SERVICE_DESCRIPTOR));
        assertEquals("tf.Orders", info.getServiceImplementationClass());
        assertEquals(Arrays.asList(ServiceDescriptor.createFrom("tf.ns", "stock", "1.0")), info.getServiceDependencies());
        // Declared with data-type "JSON" but found with "json", so the lookup does not depend on
        // case.
        assertEquals("tf.JsonConverter", info.getDataConverterByDataType("json"));
        assertEquals("order.created", info.getNotificationPublications().iterator().next().getNotificationId());
        NotificationSubscription subscription = info.getNotificationSubscriptions().iterator().next();
        assertEquals("stock.low tf.ns/stock/1.0 json", subscription.getId() + " " + subscription.getSubscribingServiceNameSpace()
                + "/" + subscription.getSubscribingServiceName() + "/" + subscription.getSubscribingServiceVersion()
                + " " + subscription.getPayloadDeliveryContentType());
        // Only managed groups appear in the managed map; "paths" is kept with the unmanaged ones.
        assertEquals(new HashSet<>(Arrays.asList("service-registry", "app")), info.getManagedProperties().keySet());
        assertEquals("dev", info.getManagedProperties().get("app").getProperty("app.mode"));
        // The parsed info keeps placeholders unresolved; resolution appears only in the
        // Configuration.
        assertEquals("${tf.sys}/home", info.getUnManagedProperties().get("paths").getProperty("app.home"));

        Configuration config = deployment.requireAttachment(Attachments.SERVICE_CONFIGURATION);
        assertEquals("system property first", "/sys/home", value(config, "app.home"));
        // Worked value: "${TF_USER}@${tf.both}" becomes "eve@from-sys". The system property wins
        // over the environment's "from-env", and TF_USER falls back to the environment.
        assertEquals("then the environment", "eve@from-sys", value(config, "app.user"));
        // A placeholder with no system property or environment value is left as written.
        assertEquals("unresolved stays", "x-${tf.undefined}", value(config, "app.none"));
        assertEquals("prod", value(config, "app.mode"));
        assertEquals("9191", value(config, "cfx.service.registry.port"));
        assertEquals("3", value(config, "app.size"));
        // cfx.service.root.dir holds the absolute path of the deployment root and can itself be
        // used in placeholders, as app.data shows.
        assertEquals(deployment.getDeploymentRoot().toFile().getAbsolutePath(), value(config, "cfx.service.root.dir"));
        assertEquals(deployment.getDeploymentRoot().toFile().getAbsolutePath() + "/data", value(config, "app.data"));
    }

    @Test
    public void aMissingRegistryKeyIsRefusedEvenWhenTheEnvironmentHasIt() throws Exception {
        env.put("cfx.service.registry.host", "127.0.0.1");
        // indexOf finds the end of the host element and +2 skips "/>", so only port and protocol
        // remain. The host set in env above must not stand in for the XML.
        ServiceDeployment deployment = deployment(serviceInfo(REGISTRY_KEYS.substring(REGISTRY_KEYS.indexOf("/>") + 2), ""));
        try {
            new ServiceConfigDeployer().deploy(deployment);
            fail("deployed without cfx.service.registry.host");
        } catch (DeploymentException expected) {
            // The message is also passed as the assertion text, so a failure shows what the
            // deployer reported.
            assertTrue(expected.getMessage(), expected.getMessage().contains("cfx.service.registry.host"));
        }
    }

    @Test
    public void manifestDependenciesBecomeModuleDependencies() throws Exception {
        ServiceDeployment deployment = deployment(serviceInfo(REGISTRY_KEYS, ""));
        Path metaInf = Files.createDirectories(deployment.getDeploymentRoot().resolve("META-INF"));
        // The entries have spaces around them and a trailing comma, and the expected set holds
        // just two ids. So names are trimmed, the empty entry is dropped and the ":2.0" slot stays
        // part of the id.
        Files.writeString(metaInf.resolve("MANIFEST.MF"),
                "Manifest-Version: 1.0\nDependencies: org.acme.util, org.acme.db:2.0 ,\n");
        // Runs without ServiceConfigDeployer having run first on this deployment.
        new ManifestDependenciesDeployer().deploy(deployment);
        // Compared as sets, so the order of the Dependencies entries does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ModuleIdentifier.fromString("org.acme.util"),
                ModuleIdentifier.fromString("org.acme.db:2.0"))), deployment.requireAttachment(Attachments.SERVICE_DEPENDENCIES));
    }
}
