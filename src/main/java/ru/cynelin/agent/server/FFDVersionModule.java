/*
 * Builds a Jackson module that writes FFDVersion as its version string and reads it back through
 * FFDVersion.forVersion. An ObjectMapper picks up both directions once the module is registered on
 * it.
 */
package ru.cynelin.agent.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import ru.cynelin.agent.common.FFDVersion;

public class FFDVersionModule {

    /**
     * Each call returns a new module instance holding one deserializer and one serializer, both
     * for FFDVersion.
     */
    public static SimpleModule simpleModule() {
        return new SimpleModule().addDeserializer(FFDVersion.class, getDeserializer()).addSerializer(FFDVersion.class, getSerializer());
    }

    private static JsonDeserializer<FFDVersion> getDeserializer() {
        return new JsonDeserializer<FFDVersion>() {
            @Override
            public FFDVersion deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
                // Reads the current token as text, so both a JSON string and a number are passed
                // to forVersion as a string.
                return FFDVersion.forVersion(p.getValueAsString());
            }
        };
    }

    private static JsonSerializer<FFDVersion> getSerializer() {
        return new JsonSerializer<FFDVersion>() {
            @Override
            public void serialize(final FFDVersion value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
                gen.writeString(value.getVersion());
            }
        };
    }

}
