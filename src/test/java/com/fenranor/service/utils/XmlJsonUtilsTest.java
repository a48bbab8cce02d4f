/*
 * Serializes values and parses them back in three areas. The first is ConfigurationUtils XML for a
 * ConfigurationContainer and for constraint lists, and ServiceToDBMappingsUtils XML for mappings.
 * The second is Gson built from GSONUtils' default builder plus GSONTypeAdapterRegistrar, so a
 * DeltaPayload's items return as their own subtypes. The third is that default Gson reading
 * java.sql dates and timestamps, as text or epoch millis, and an untyped Map.
 */
package com.fenranor.service.utils;

import com.fenranor.lookups.ActionType;
import com.fenranor.lookups.ClusterInfo;
import com.fenranor.lookups.ClusterState;
import com.fenranor.lookups.payload.DeltaPayload;
import com.fenranor.lookups.payload.items.ClusterAssignmentItem;
import com.fenranor.lookups.payload.items.ClusterLifecycleItem;
import com.fenranor.lookups.payload.items.ClusterStateChangeItem;
import com.fenranor.lookups.payload.items.ClusterTaggedItem;
import com.fenranor.lookups.payload.items.LookupItem;
import com.fenranor.service.ConfigurationConstraint;
import com.fenranor.service.ConfigurationContainer;
import com.fenranor.service.ConfigurationItem;
import com.fenranor.service.ServiceToDBMappings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.Test;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class XmlJsonUtilsTest {

    @Test
    public void configurationConstraintsAndDbMappingsGoToXmlAndBack() {
        ConfigurationContainer container = new ConfigurationContainer();
        container.add(item("cfx.kafka.servers", "127.0.0.1:9092"));
        // The value holds XML special characters, so the round trip checks that they are escaped
        // and restored.
        container.add(item("greeting", "a < b & c"));
        String xml = ConfigurationUtils.getXml(container);
        assertTrue(xml, xml.startsWith("<ConfigurationContainer>"));
        ConfigurationContainer back = ConfigurationUtils.parseXml(xml);
        // Compared through the text of the item lists, so equality holds as far as that text
        // shows.
        assertEquals(container.getItems().toString(), back.getItems().toString());

        List<ConfigurationConstraint> constraints = new ArrayList<>(Arrays.asList(
                new ConfigurationConstraint("max.connections", "10"), new ConfigurationConstraint("mode", "strict")));
        String constraintXml = ConfigurationUtils.getConstraintXml(constraints);
        assertTrue(constraintXml, constraintXml.contains("<constraint key=\"max.connections\" value=\"10\"/>"));
        List<?> parsed = (List<?>) ConfigurationUtils.parseConstraintXml(constraintXml);
        assertEquals(2, parsed.size());
        // Index 1 is "mode", so parsing keeps the order in which the constraints were written.
        ConfigurationConstraint mode = (ConfigurationConstraint) parsed.get(1);
        assertEquals("mode", mode.getKey());
        assertEquals("strict", mode.getValue());

        ServiceToDBMappings mappings = new ServiceToDBMappings();
        mappings.setDbType("postgres");
        mappings.setSchema("create table t (id int)");
        mappings.setInitData("insert into t values (1)");
        mappings.setSearchMappings("{\"t\": \"id\"}");
        String mappingsXml = ServiceToDBMappingsUtils.getXml(mappings);
        assertTrue(mappingsXml, mappingsXml.contains("<servicetodbmappings>"));
        ServiceToDBMappings parsedMappings = ServiceToDBMappingsUtils.parseXml(mappingsXml);
        // The db type is set to "postgres" yet comes back null, so it does not survive this round
        // trip, unlike the other three fields.
        assertNull(parsedMappings.getDbType());
        assertEquals(mappings.getSchema(), parsedMappings.getSchema());
        assertEquals(mappings.getInitData(), parsedMappings.getInitData());
        assertEquals(mappings.getSearchMappings(), parsedMappings.getSearchMappings());
    }

    @Test
    public void lookupItemsComeBackAsTheirOwnSubtypes() {
        GsonBuilder builder = GSONUtils.defaultGsonBuilder();
        // The adapters must be registered before create(), since a Gson instance keeps the
        // builder's settings from that moment.
        GSONTypeAdapterRegistrar.registerTypes(builder);
        Gson gson = builder.create();

        DeltaPayload payload = new DeltaPayload();
        // Four different item subtypes, each with its own action type, so a mix-up between them
        // would fail the class check below.
        payload.addItem(new ClusterAssignmentItem("project-1", "cluster-1").setActionType(ActionType.ADDED));
        payload.addItem(new ClusterLifecycleItem(new ClusterInfo().setId("cluster-2").setName("orders").addTag("blue"))
                .setActionType(ActionType.DELETED));
        payload.addItem(new ClusterStateChangeItem("cluster-3", ClusterState.UNAVAILABLE).setActionType(ActionType.MODIFIED));
        payload.addItem(new ClusterTaggedItem("cluster-4", "green").setActionType(ActionType.ADDED));

        DeltaPayload back = gson.fromJson(gson.toJson(payload), DeltaPayload.class);

        List<LookupItem> sent = new ArrayList<>(payload.getItems());
        List<LookupItem> received = new ArrayList<>(back.getItems());
        assertEquals(sent.size(), received.size());
        for (int i = 0; i < sent.size(); i++) {
            // Each item must come back as its exact class even though the items are read through
            // LookupItem.
            assertEquals(sent.get(i).getClass(), received.get(i).getClass());
            assertEquals(sent.get(i).toString(), received.get(i).toString());
            assertEquals(sent.get(i).getLastUpdateTime(), received.get(i).getLastUpdateTime());
        }
        // Index 1 is the lifecycle item; its nested ClusterInfo keeps its name and tag.
        ClusterInfo cluster = ((ClusterLifecycleItem) received.get(1)).getClusterInfo();
        assertEquals("orders", cluster.getName());
        assertTrue(cluster.containsTag("blue"));
    }

    @Test
    public void sqlDatesTimestampsAndMapsParse() {
        Gson gson = GSONUtils.defaultGsonBuilder().create();

        // The date is "yyyy-MM-dd" and the timestamp carries fractional seconds; attributes is a
        // raw Map, so the value types depend on the builder's settings.
        Record record = gson.fromJson("{\"day\": \"2024-03-05\", \"at\": \"2024-03-05 10:15:30.25\", \"attributes\":"
                + " {\"port\": 9092, \"ratio\": 0.5, \"hosts\": [\"a\", \"b\"], \"nested\": {\"on\": true}, \"none\": null}}", Record.class);
        assertEquals(Date.valueOf("2024-03-05"), record.day);
        assertEquals(Timestamp.valueOf("2024-03-05 10:15:30.25"), record.at);
        // 9092 arrives as Long and 0.5 as Double, whereas plain Gson reads every number in an
        // untyped map as Double.
        assertEquals(9092L, record.attributes.get("port"));
        assertEquals(0.5, record.attributes.get("ratio"));
        // Arrays become Lists, nested objects become Maps, and a JSON null still keeps its key.
        assertEquals(Arrays.asList("a", "b"), record.attributes.get("hosts"));
        assertEquals(true, ((Map) record.attributes.get("nested")).get("on"));
        assertTrue(record.attributes.containsKey("none"));

        // Numbers are taken as epoch milliseconds; the Timestamp keeps the final 123 ms.
        Record fromMillis = gson.fromJson("{\"day\": 1700000000000, \"at\": 1700000000123}", Record.class);
        assertEquals(new Date(1700000000000L), fromMillis.day);
        assertEquals(1700000000123L, fromMillis.at.getTime());

        // Date.valueOf gives local midnight of that day, and the test expects the same Date after
        // writing and reading.
        Date day = Date.valueOf("2023-11-14");
        assertEquals(day, gson.fromJson(gson.toJson(day), Date.class));
    }

    private static ConfigurationItem item(String name, String value) {
        ConfigurationItem item = new ConfigurationItem();
        item.setName(name);
        item.setValue(value);
        return item;
    }

    /**
     * No constructor and package-private fields, so Gson fills them by reflection.
     */
    private static class Record {
        Date day;
        Timestamp at;
        Map attributes;
    }
}
