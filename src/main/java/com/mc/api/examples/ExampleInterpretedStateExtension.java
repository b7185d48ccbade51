/*
 * Adds nothing, so it keeps the parent's attribute name and detector file.
 */
package com.mc.api.examples;

public class ExampleInterpretedStateExtension extends ExampleInterpretedState {

}
