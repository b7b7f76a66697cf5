/*
 * A GitException subtype, built from a message and an optional cause, that callers can catch
 * separately.
 */
package com.telralix.nexus.git.utils.api;

public class RunawayLazyFetchException extends GitException
{
  public RunawayLazyFetchException(final String message) {
    super(message);
  }

  public RunawayLazyFetchException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
