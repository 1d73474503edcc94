/*
 * Reads JSON into a given class with one shared ObjectMapper; parse and mapping errors come back
 * as IllegalArgumentException carrying Jackson's message and cause.
 */
package kd.scm.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading with Jackson.
 */
public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
