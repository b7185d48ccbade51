/*
 * Validation output for a compile problem, tying a script step to its CompilationCause and a
 * severity.
 */
package com.mc.api.project.compile;

import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.script.ScriptStep;

public class CompilationOutput extends ValidationOutput {
    public CompilationOutput(ScriptStep step, CompilationCause cause, ValidationSeverity severity) {
        super(step, cause, severity);
    }
}
