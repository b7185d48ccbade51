/*
 * Validates a Java script by checking each of its import declarations through the inherited
 * validateJavaReference, and reports a script that is already being validated further up the call
 * stack as infinite recursion. The constructors record the script's path relative to the project
 * folder and index the parser's parameters by name. validate clears earlier results, checks the
 * inherited callStack for the same script object, then either adds one recursion error or pushes
 * itself, checks the imports and pops itself.
 */
package com.mc.api.script.validate;

import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.common.IScriptingObjectBase;
import com.mc.api.common.codegen.ParametrizedParserBase;
import com.mc.api.common.validate.ValidationCause;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.ValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.script.ScriptParameter;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.NameUtils;
import com.mc.api.util.Position;
import com.mc.api.util.XYPosition;
import com.mc.common.Log;
import com.mc.common.util.concurrency.ProgressListener;

import japa.parser.ast.ImportDeclaration;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaScriptValidator extends ValidatorBase<IScriptingJavaObjectBase, ParametrizedParserBase> {

    protected final String scriptPath;
    protected final Map<String, ScriptParameter<?>> parameters = new HashMap<String, ScriptParameter<?>>();

    public JavaScriptValidator(IScriptingJavaObjectBase script, Project project, ParametrizedParserBase parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean recursive) {
        super(script, project, parser, primaryDevice, secondaryDevices, recursive);
        // Computed once per validator and reused as the file path of every ScriptStep this
        // validator reports and by getFilePath.
        scriptPath = findRelativePath(script, project);
        // Parameters are keyed by name, so when two parameters share a name the later one replaces
        // the earlier.
        for (ScriptParameter<?> param : parser.getParameters()) {
            parameters.put(param.getName(), param);
        }
    }

    public JavaScriptValidator(IScriptingJavaObjectBase script, Project project, ParametrizedParserBase parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive) {
        super(script, project, parser, primaryDevice, possibleSecondaryDevices, recursive);
        scriptPath = findRelativePath(script, project);
        for (ScriptParameter<?> param : parser.getParameters()) {
            parameters.put(param.getName(), param);
        }
    }

    public JavaScriptValidator(IScriptingJavaObjectBase script, ParametrizedParserBase parser, Device primaryDevice, Map<String, Device> secondaryDevices) {
        // Recursive validation is turned on only when a primary device is given.
        this(script, script.getProject(), parser, primaryDevice, secondaryDevices, primaryDevice != null);
    }

    public JavaScriptValidator(IScriptingJavaObjectBase script, ParametrizedParserBase parser) {
        // No devices at all: null primary, empty secondary map, and no recursion.
        this(script, script.getProject(), parser, null, new HashMap<String, Device>(), false);
    }

    protected String findRelativePath(IScriptingObjectBase script, Project project) {
        File rootFolder = getProjectFolder(project);
        // The file is looked up in the script's own project, while the root folder above comes
        // from the project argument.
        File scriptFile = findFile(script.getProject(), script.getName(), ".java");
        return NameUtils.findRelativePath(rootFolder, scriptFile);
    }

    @Override
    public synchronized Collection<ValidationOutput> validate(ProgressListener listener) {
        // Results are cleared first, so a stopped validator returns an empty collection.
        clearResults();
        if (!isStopped()) {
            boolean recursive = false;
            // Compares by identity, so only the same script object on the stack counts as
            // recursion, not an equal copy.
            for (ValidatorBase<?, ?> validator : callStack) {
                if (validator.getObject() == obj) {
                    recursive = true;
                    break;
                }
            }
            if (recursive) {
                // Recursion has no source location, so the step points at position 0; with no
                // primary device the device ID is 0.
                ScriptStep step = new ScriptStep(scriptPath, "", new Position(0), primaryDevice != null ? primaryDevice.getID() : 0);
                ValidationCause cause = new ValidationCause(step.getScriptPath(), ValidationCode.RECURSIVE_CALL, ValidationSolution.UNKNOWN,
                        "infinite recursion detected in script " + NameUtils.toUserFriendlyPath(obj.getName()));
                ValidationOutput output = new ValidationOutput(step, cause, ValidationSeverity.ERROR);
                addResult(output);
            } else {
                // Pushed before and popped in finally, so the stack stays balanced even if an
                // import check throws.
                callStack.push(this);
                try {
                    validateJavaReferences(listener);
                } finally {
                    callStack.pop();
                }
            }
        }
        return getResults();
    }

    @Override
    protected String getFilePath() {
        return scriptPath;
    }

    private void validateJavaReferences(ProgressListener listener) {
        ParametrizedParserBase javaParser = parser;
        List<ImportDeclaration> imports = javaParser.getImports();

        for (ImportDeclaration reference : imports) {
            // XYPosition is given the column first, then the line.
            Position position = new XYPosition(reference.getBeginColumn(), reference.getBeginLine());
            ScriptStep step = new ScriptStep(scriptPath, "", position, primaryDevice != null ? primaryDevice.getID() : 0);
            try {
                // A failure on one import is logged and does not stop the checks of the imports
                // after it.
                validateJavaReference(step, reference.getName().toString(), listener);
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }
}
