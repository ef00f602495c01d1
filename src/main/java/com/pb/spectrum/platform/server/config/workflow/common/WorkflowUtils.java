/*
 * Loads a JSON object from the classpath into a generic map, using the current thread's context
 * class loader and one shared Jackson ObjectMapper. The manager uses it to read its default
 * approval flows, and read or parse failures surface as IOException.
 */
package com.pb.spectrum.platform.server.config.workflow.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class WorkflowUtils {

  private static ObjectMapper mapper =
      new ObjectMapper();

  public static Map<String, Object> createMapFromResourceJson(String resourcePath) throws IOException {

    return mapper.readValue(
        Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath),
        new TypeReference<Map<String, Object>>() {});

  }
}
