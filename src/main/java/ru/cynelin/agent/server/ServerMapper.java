package ru.cynelin.agent.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

import ru.cynelin.semver.Version;

/**
 * The one JSON mapper of the agent's requests, replies and files. It reads and writes private
 * fields, so request classes need no getters, and it skips properties it does not know.
 */
public enum ServerMapper {
    INSTANCE;

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(FFDVersionModule.simpleModule())
            .registerModule(new JavaTimeModule())
            .registerModule(new SimpleModule()
                    .addSerializer(Version.class, ToStringSerializer.instance)
                    .addDeserializer(Version.class, new FromStringDeserializer<Version>(Version.class) {
                        @Override
                        protected Version _deserialize(String value, DeserializationContext ctxt) {
                            return Version.of(value);
                        }
                    }))
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public ObjectMapper getMapper() {
        return mapper;
    }

    public <T> T createAnyData(String content, Class<T> type) throws IOException {
        return mapper.readValue(content, type);
    }

    public <T> T createAnyData(JsonNode content, Class<T> type) throws IOException {
        return mapper.treeToValue(content, type);
    }
}
