/*
 * Round-trips values through the template's own serializer and through the static Serializer. One
 * value is a list of mixed types, the other a bean through JSON. A value that holds a plain Object
 * must be refused with IllegalArgumentException.
 */
package com.rallato.client.springboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.rallato.client.javaclient.Stubs;
import com.rallato.client.javaclient.util.Serializer;

public class SerializingTest {
    /**
     * Public static with a no-argument constructor and accessors, so a JSON mapper can create the
     * bean from Bean.class and fill it.
     */
    public static class Bean {
        private String name;
        private int age;
        private List<String> tags;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }
    }

    /**
     * Bean defines no equals, so its fields are compared one by one.
     */
    private static void assertSameBean(Bean expected, Bean actual) {
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getAge(), actual.getAge());
        assertEquals(expected.getTags(), actual.getTags());
    }

    @Test
    public void roundTripsAndRefusals() throws Exception {
        RdsProperties properties = new RdsProperties();
        properties.setHosts("127.0.0.1:" + Stubs.plain().getPort());
        RdsTemplete templete = new RdsTemplete(properties);
        // The list is mutable so that an Object can be appended later. Its entries are a string
        // with a space, an Integer and a Double. List equality compares each element, so each must
        // come back with its type too: Integer 42 does not equal Long 42.
        ArrayList<Object> value = new ArrayList<Object>(Arrays.asList("a b", 42, 1.5));
        assertEquals(value, templete.deserialize(templete.serialize(value)));
        assertEquals(value, Serializer.deserialize(Serializer.serialize(value)));
        Bean bean = new Bean();
        // The non-ASCII character checks that JSON text survives in both directions.
        bean.setName("tony \u4e2d");
        bean.setAge(21);
        bean.setTags(Arrays.asList("x", "y"));
        assertSameBean(bean, templete.deserializeJson(templete.serializeJson(bean), Bean.class));
        assertSameBean(bean, RdsTemplete.jsonDeserialize(RdsTemplete.jsonSerialize(bean), Bean.class));
        assertSameBean(bean, Serializer.deserializeJson(Serializer.serializeJson(bean), Bean.class));
        // The list now ends in an Object with no serializable form, so the whole list is refused.
        value.add(new Object());
        try {
            templete.serialize(value);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Serializer.serialize(new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
