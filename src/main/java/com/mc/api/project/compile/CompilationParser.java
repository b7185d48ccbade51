/*
 * Turns raw Java compiler text into CompilationOutput errors for files inside the project folder.
 * parse drops blank lines, then findErrors walks them in order. parseStep recognises a header of
 * the form path:line: message for a file that exists, and the lines after a header either update
 * that step or, on a caret line, set the column and close the error. Each error becomes an
 * ERROR-severity output through buildCompilationObject, and StepWrapper pairs each parsed
 * ScriptStep with its header message.
 */
package com.mc.api.project.compile;

import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.NameUtils;
import com.mc.api.util.Position;
import com.mc.api.util.XYPosition;
import com.mc.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CompilationParser {

    private final File projectFolder;
    private final String output;

    private static class StepWrapper {

        private final ScriptStep step;
        private final String message;

        private StepWrapper(ScriptStep step, String message) {
            this.step = step;
            this.message = message;
        }
    }

    public CompilationParser(File projectFolder, String output) {
        this.projectFolder = projectFolder;
        this.output = output;
    }

    /**
     * An IOException is logged, and the lines read before it are still parsed. Whitespace-only
     * lines never reach findErrors, so header and caret detection see only lines with content.
     */
    public Collection<CompilationOutput> parse() {
        List<String> lines = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            Log.error(e);
        }

        return findErrors(lines);
    }

    private List<CompilationOutput> findErrors(List<String> lines) {
        List<CompilationOutput> errors = new LinkedList<>();

        // Tracks the step whose error block is currently being read
        StepWrapper currentStep = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            StepWrapper parsedStep = parseStep(line);
            if (parsedStep != null) {
                if (currentStep != null) {
                    errors.add(buildCompilationObject(currentStep));
                }

                // A new header first closes any open error, so an error that never got a caret
                // line is still reported, keeping the header's position.
                currentStep = parsedStep;
            } else if (currentStep != null) {
                ScriptStep step = currentStep.step;
                int caret = parseCaretPos(line);
                // The caret's index becomes the column: eight spaces and then '^' gives 8, while
                // the header's line number is kept. The error is then closed, so later lines up to
                // the next header are ignored.
                if (caret >= 0) {
                    step.setPosition(new XYPosition(caret, step.getPosition().getLineNumber()));
                    errors.add(buildCompilationObject(currentStep));
                    currentStep = null;
                } else {
                    // Each non-caret line between the header and the caret overwrites the step
                    // path, so the last one before the caret is what remains.
                    currentStep.step.setStepPath(line);
                }
            }
        }

        // An error still open when the output ends, with no caret line, is emitted here.
        if (currentStep != null) {
            errors.add(buildCompilationObject(currentStep));
        }

        return errors;
    }

    private StepWrapper parseStep(String line) {
        String[] components = line.split(":");
        // Fewer than three parts cannot hold a path, a line number and a message, so such a line
        // is never a header.
        if (components.length > 2) {
            try {
                int i = 0;
                String path = "";
                File file = null;
                while (i < (components.length - 2)) {
                    /*
                        The path itself may contain ':', so components are rejoined until they form an existing file.
                        Example: /Users/someone:/path/to/a/script/Script1_ScriptFile.java:50: cannot find symbol:[null] null.value
                     */
                    path += components[i++];
                    file = new File(path);
                    if (file.exists()) {
                        break;
                    }
                    path += ":";
                }

                int lineNumber = Integer.parseInt(components[i++]);
                // The message starts two characters past the colon after the line number, skipping
                // that colon and one space. In the example above that colon is at index 12, so the
                // message 'cannot find symbol' starts at 14.
                String message = line.substring(line.indexOf(':', path.length() + 1) + 2);

                // If no joined prefix named an existing file, the loop ran out and file is the
                // last missing candidate, so the line is not a header.
                if (file != null && file.exists()) {
                    ScriptStep step = new ScriptStep(NameUtils.findRelativePath(projectFolder, file), "", new Position(lineNumber));
                    return new StepWrapper(step, message);
                } else {
                    return null;
                }
            } catch (Exception e) {
                // the line is not a compiler error header
            }
        }

        return null;
    }

    private int parseCaretPos(String line) {
        return line.indexOf("^");
    }

    private CompilationOutput buildCompilationObject(StepWrapper wrapper) {
        ScriptStep step = wrapper.step;
        String details = wrapper.message;

        CompilationCause cause = new CompilationCause(
                step.getScriptPath(),
                ValidationCode.JAVA_COMPILE_ERROR,
                ValidationSolution.FIX_JAVA_COMPILATION,
                details
        );

        return new CompilationOutput(step, cause, ValidationSeverity.ERROR);
    }
}
