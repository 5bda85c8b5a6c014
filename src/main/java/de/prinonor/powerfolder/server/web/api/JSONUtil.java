/*
 * Serializes beans to JSON text with one shared Jackson ObjectMapper that leaves out null
 * properties. Jackson's checked exception is turned into an unchecked one.
 */
package de.prinonor.powerfolder.server.web.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes Java beans as JSON text (e.g. the request bodies of REST calls). Null properties are
 * left out.
 */
public final class JSONUtil {

    /**
     * Configured once and never changed afterwards, so the one mapper can be shared across
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JSONUtil() {
    }

    /**
     * @param bean
     *            a bean with getters (or fields Jackson can see)
     * @return its JSON text.
     * @throws IllegalArgumentException
     *             if the bean cannot be written as JSON
     */
    public static String toJSON(Object bean) {
        try {
            return MAPPER.writeValueAsString(bean);
        } catch (JsonProcessingException e) {
            // Unchecked, so callers need no try block, and the Jackson cause is kept.
            throw new IllegalArgumentException("Unable to write " + bean.getClass().getName()
                + " as JSON: " + e.getMessage(), e);
        }
    }
}
