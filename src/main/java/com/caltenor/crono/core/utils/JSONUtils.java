/*
 * Central JSON helper built around one shared, preconfigured Jackson ObjectMapper. The parsing and
 * writing methods catch errors and return null, while convert lets Jackson's
 * IllegalArgumentException escape. getLong reads numbers from the maps that getMapFromJsonString
 * produces.
 */
package com.caltenor.crono.core.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Lectura y escritura de JSON con un único ObjectMapper. Las entidades se (de)serializan por sus
 * campos (no por getters/setters), así que se guardan y se copian tal cual.
 */
public class JSONUtils {

    /**
     * Only fields of any visibility are mapped, and getters, is-getters and setters are ignored.
     * Unknown JSON properties are skipped instead of failing, so extra keys in the input do not
     * break parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Objetos como LinkedHashMap, arrays como ArrayList, enteros pequeños como Integer; null si no es JSON
    public static HashMap getMapFromJsonString(String text) {
        try {
            // A top-level JSON array or malformed text throws here and yields null.
            return MAPPER.readValue(text, LinkedHashMap.class);
        } catch (Exception e) {
            return null;
        }
    }

    // Número de la clave como Long; null si falta
    public static Long getLong(HashMap map, String key) {
        Object value = map == null ? null : map.get(key);
        // Integer, Long or any other Number is widened to long, so a small value parsed as Integer
        // still works. A numeric string such as "5" gives null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String text, Class<T> type) {
        try {
            return MAPPER.readValue(text, type);
        } catch (Exception e) {
            return null;
        }
    }

    // Conversión por campos (copia profunda de entidades o mapa de un registro a entidad)
    public static <T> T convert(Object from, Class<T> type) {
        return MAPPER.convertValue(from, type);
    }
}
