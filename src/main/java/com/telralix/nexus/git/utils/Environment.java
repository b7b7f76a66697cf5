package com.telralix.nexus.git.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The process environment with overrides on top: a variable that has an override is read from the
 * overrides, any other one from {@link System#getenv(String)}.
 */
public class Environment
{
  private final Map<String, String> overrides = new HashMap<>();

  public String getVariable(final String name) {
    if (overrides.containsKey(name)) {
      return overrides.get(name);
    }
    return System.getenv(name);
  }

  public void addEnvironmentOverrides(final Map<String, String> environmentOverrides) {
    overrides.putAll(environmentOverrides);
  }
}
