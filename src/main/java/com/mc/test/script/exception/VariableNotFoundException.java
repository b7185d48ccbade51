/*
 * An unchecked exception whose message goes straight to RuntimeException.
 */
package com.mc.test.script.exception;

public class VariableNotFoundException extends RuntimeException {
  public VariableNotFoundException(String message) {
    super(message);
  }
}
