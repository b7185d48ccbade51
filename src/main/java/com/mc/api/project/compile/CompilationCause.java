/*
 * Specialises ValidationCause for Java compile errors, passing the file path, code, solution and
 * details straight to the base constructor.
 */
package com.mc.api.project.compile;

import com.mc.api.common.validate.ValidationCause;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationSolution;

public class CompilationCause extends ValidationCause {
    public CompilationCause(String filePath, ValidationCode code, ValidationSolution solution, String details) {
        super(filePath, code, solution, details);
    }
}
