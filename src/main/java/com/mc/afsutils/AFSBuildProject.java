/*
 * Runs the "build" or "clean" target of the build.xml at a project's root directory and turns the
 * outcome into CompilationOutput records. compileProject first creates the project's DA jars
 * folder and then calls runAntTask with BUILD, while cleanProject calls runAntTask with CLEAN. For
 * a build, runAntTask first compiles each dependent project through compileProject, passing the
 * same output receiver, and then copies project resources before Ant runs. Ant output goes to an
 * OutputReceiver that is registered with ConsoleHelper only for the run. On failure, the error
 * text written since the target started is parsed into compilation errors.
 */
package com.mc.afsutils;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSFile;
import com.mc.afsclient.AFSProject;
import com.mc.afsclient.AFSProjectManager;
import com.mc.afsclient.AFSUtilities;
import com.mc.api.common.io.ConsoleHelper;
import com.mc.api.common.io.OutputReceiver;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationSeverity;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.project.compile.CompilationCause;
import com.mc.api.project.compile.CompilationOutput;
import com.mc.api.project.compile.CompilationParser;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.Position;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.util.concurrency.ProgressListener;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AFSBuildProject {
    /**
     * Looked up by name in the project's root directory only.
     */
    private static final String BUILD_FILE = AFSUtilities.FILE_BUILD_XML;

    /**
     * enumeration contains Ant build.xml task names
     */
    private static enum Task {
        /**
         * toString gives the Ant target name passed to executeTarget, so each name must match a
         * target defined in build.xml.
         */
        CLEAN("clean"), BUILD("build");
        private final String name;

        private Task(String name) {
            this.name = name;
        }
        @Override
		public String toString() {
            return name;
        }
    }


    /**
     * Method to compile a project using a build.xml file within it, and report status.
     * Dependent projects are compiled first and project resources are copied before compilation.
     *
     * @param parentProject    input project
     * @param outputReciever   optional output receiver stream for build output
     * @param progressListener Optional progress listener to monitor debug status
     *
     * @return compilation output collection, may be empty
     *
     */
    public static Collection<CompilationOutput> compileProject(final AFSProject parentProject,
		OutputReceiver outputReciever, ProgressListener progressListener) {
        // create the DA jars folder for the project
        AFSCopyResources.createDAJarsFolder(parentProject);

        return runAntTask(parentProject, Task.BUILD, outputReciever, progressListener);
    }

    /**
     * Method to clean a project using a build.xml file within it, and report status.
     *
     * @param parentProject          input project
     * @param outputReciever   optional output receiver stream for build output
     * @param progressListener Optional progress listener to monitor debug status
     *
     * @return compilation output collection, may be empty
     *
     */
    public static Collection<CompilationOutput> cleanProject(AFSProject parentProject,
		OutputReceiver outputReciever, ProgressListener progressListener) {
        return runAntTask(parentProject, Task.CLEAN, outputReciever, progressListener);
    }

    // Whether Ant should use the external javac compiler
    private static boolean useExtJavac = Config.get("studio.compiler.useExtJavac", false);

    /**
     * A null task throws before any work. Results go into a LinkedHashSet, so entries keep
     * insertion order and outputs that compare equal are stored once.
     */
    protected static Collection<CompilationOutput> runAntTask(AFSProject parentProject, Task task,
        OutputReceiver outputReceiver, ProgressListener progressListener) {
        if (task == null) {
            throw new IllegalArgumentException("No task name specified");
        }

        final AFSDirectory rootDirectory = parentProject.getRootDirectory();
        final AFSFile buildFile = rootDirectory.findDirectoryFile(BUILD_FILE);
        // May be null; the check below turns that into a single failure entry instead of running
        // Ant.
        final ProjectParser projectParser = parentProject.getProjectParser().getParsedProject();
        final Collection<CompilationOutput> result = new LinkedHashSet<CompilationOutput>();

        final Project antProject = new Project();
        final DefaultLogger consoleLogger = new DefaultLogger();

        final OutputReceiver myReceiver;
        if (outputReceiver != null) {
            myReceiver = outputReceiver;
        } else {
            // A private receiver is still needed when none is given, because the console logger
            // and the error parsing both read from it.
            myReceiver = new OutputReceiver();
        }
        // Stays 0 if an exception fires before the target runs, so the whole error buffer is
        // parsed in that case.
        int startPos = 0;

        if ((buildFile == null) || (projectParser == null)) {
            String message = "Project descriptor or build file not found";
            Log.error(message);

            if (progressListener != null) {
                progressListener.notifyError(message);
            }
            // projectParser may be null here; createCompilationFailure then uses an empty content
            // path.
            result.add(createCompilationFailure(projectParser, ValidationCode.MISSING_DESCRIPTOR_FILE, ValidationSolution.CREATE_PROJECT_DESCRIPTOR_FILE, message));
        } else {
            // Paired with removeOutputReceiver in the finally block, so the receiver never stays
            // registered after the run.
            ConsoleHelper.addOutputReceiver(myReceiver);
            BuildListener buildListener = null;

            try {
                if (task == Task.BUILD) { // Check for dependencies
                    // Dependencies are built depth-first before this project, and their outputs
                    // accumulate into the same result. A dependency that cannot be found adds an
                    // error entry but does not stop this build.
                    for (Integer projectID : projectParser.getDependentProjectIDs()) {
                        final AFSProjectManager projectManager = parentProject.getProjectManager();
                        AFSProject subProject = projectManager.findProject(projectID, parentProject.getProjectInstance());
                        if (subProject != null) {
                            result.addAll(compileProject(subProject, myReceiver, progressListener));
                        } else {
                            result.add(createCompilationFailure(projectParser, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.ADD_PROJECT_DEPENDENCY, "Cannot find dependent project with ID " + projectID));
                        }
                    }
                    // Runs after the dependencies are built and before build.xml is parsed.
                    AFSCopyResources.findAndCopyProjectResources(parentProject);
                }

                ProjectHelper antProjectHelper = ProjectHelper.getProjectHelper();
                File buildFileHandle = buildFile.getFileHandle();
                // Ant user properties cannot be overridden by property definitions inside
                // build.xml, so the build file always sees these values.
                antProject.setUserProperty("ant.file", buildFileHandle.getAbsolutePath());
                antProject.setUserProperty("project.full_name", projectParser.getName());
                antProject.setUserProperty("da.libs", Config.getFullPath(Config.getJarsFolder()));

                if (useExtJavac) {
                    antProject.setProperty("build.compiler", "extJavac");
                }

                // init must precede parse, and parse defines the targets that attachListener later
                // counts.
                antProject.init();
                antProjectHelper.parse(antProject, buildFileHandle);

                consoleLogger.setOutputPrintStream(myReceiver.getOutputPrintStream());
                consoleLogger.setErrorPrintStream(myReceiver.getErrorPrintStream());
                consoleLogger.setMessageOutputLevel(Project.MSG_INFO);

                antProject.addBuildListener(consoleLogger);
                // Registers the helper under the reference name Ant uses for its project helper,
                // as embedded Ant runs require.
                antProject.addReference("ant.projectHelper", antProjectHelper);

                if (progressListener != null) {
                    // Attached only after parsing, since its progress scale depends on the number
                    // of parsed targets.
                    buildListener = attachListener(antProject, progressListener);
                }

                // Marks where this project's errors start. When a receiver is shared with
                // dependency builds, earlier error text is excluded from parsing.
                startPos = myReceiver.getErrorBuffer().length();
                // Throws BuildException when the target fails; that case is handled below.
                antProject.executeTarget(task.toString());
                myReceiver.getOutputPrintStream().println("Build of project \"" + projectParser.getName() +
                    "\" successful" + "\n\n");
            } catch (Exception th) {
                // Flushes first so that any buffered error text is in the buffer before the
                // substring is taken.
                myReceiver.getErrorPrintStream().flush();

                String errorOut = myReceiver.getErrorBuffer().substring(startPos);

                // BuildException is logged without a stack trace; any other exception is logged
                // with one.
                if (th instanceof BuildException) {
                    Log.error("ProjectCompiler:" + th.getMessage() + "\n out>" + myReceiver.getOutputBuffer() +
                        "\n err>" + myReceiver.getErrorBuffer());
                } else {
                    Log.error("ProjectCompiler:" + th.getMessage() + "\n out>" + myReceiver.getOutputBuffer() +
                        "\n err>" + myReceiver.getErrorBuffer(), th);
                }

                CompilationParser parser = new CompilationParser(rootDirectory.getFileHandle(), errorOut);
                Collection<CompilationOutput> errors = parser.parse();

                String message = "Unable to execute \"" + task + "\" on \"" + buildFile.getFullPath() +
                    "\": " + th.getMessage();
                myReceiver.getErrorPrintStream().println(message);

                // If no specific error can be parsed from the output, a single generic Java
                // compile error carrying the message is reported instead.
                if ((errors == null) || errors.isEmpty()) {
                    result.add(createCompilationFailure(projectParser, ValidationCode.JAVA_COMPILE_ERROR, ValidationSolution.FIX_JAVA_COMPILATION, message));
                } else {
                    result.addAll(errors);
                }

                message = "Build of project \"" + projectParser.getName() + "\" failed" + "\n\n\n";
                myReceiver.getErrorPrintStream().println(message);

                if (progressListener != null) {
                    progressListener.notifyError(message);
                }
            } finally {
                // Completion is signalled here as well, so the listener is told the run has ended
                // even when Ant never started.
                if (progressListener != null) {
                    antProject.removeBuildListener(buildListener);
                    progressListener.notifyCompleted();
                }

                // Detaching the logger and the receiver keeps later builds from writing into this
                // caller's streams.
                antProject.removeBuildListener(consoleLogger);
                ConsoleHelper.removeOutputReceiver(myReceiver);
                myReceiver.getErrorPrintStream().flush();
                myReceiver.getOutputPrintStream().flush();
            }
        }

        // Empty when the build succeeds and every dependency was found and built without errors.
        return result;
    }

    /**
     * Create a compilation error for the project.
     *
     * @param project  parsed project, may be null
     * @param code     validation code
     * @param solution suggested solution
     * @param message  error message
     *
     * @return new compilation output
     */
    private static CompilationOutput createCompilationFailure(ProjectParser project,
        ValidationCode code, ValidationSolution solution, String message) {
        String contentPath = "";

        if (project != null) {
            contentPath = project.getContentPath();
        }

        // The failure is tied to Project.java under the content path, at position 0. With a null
        // project the path becomes "/Project.java".
        final ScriptStep step = new ScriptStep(contentPath + "/" + "Project.java", "",
                new Position(0));
        // Names build.xml as the source of the failure.
        final CompilationCause source = new CompilationCause(AFSUtilities.FILE_BUILD_XML, code, solution,
                message);
        final CompilationOutput error = new CompilationOutput(step, source, ValidationSeverity.ERROR);
        return error;
    }

    /**
     * Attach a listener to the build script.
     * This listener is only used to update the progress bar.
     *
     * @param project  Ant project
     * @param listener progress listener to notify
     * @return the attached build listener
     */
    private static BuildListener attachListener(Project project, final ProgressListener listener) {
        // Make sure we have every target as one notification fires per target
        final int maxTargets = project.getTargets().size();
        // Counts the targets that have started; it is incremented only from the anonymous listener
        // below.
        final AtomicInteger currentTargetCount = new AtomicInteger(0);

        BuildListener buildListener = new BuildListener() {
            @Override
			public void buildFinished(BuildEvent event) {
                listener.notifyCompleted();
            }

            @Override
			public void buildStarted(BuildEvent event) {
                // 05 is an octal literal equal to 5.
                listener.notifyProgress(05);
            }

            @Override
			public void targetStarted(BuildEvent event) {
                final int currentCount = currentTargetCount.incrementAndGet();
                // Scales from 10 to 100 using all defined targets, including ones that never run.
                // For example, with 4 targets, the first start gives 10 + round(22.5) = 33 and the
                // fourth gives 100. If fewer targets run than are defined, progress stops short of
                // 100.
                final int percent = 10 + Math.round((currentCount*1.0f/maxTargets)*90.0f);
                listener.notifyProgress(percent);
            }

            // Only build start, build finish and target start move the progress bar; the remaining
            // events are ignored.
            @Override
			public void targetFinished(BuildEvent event) {
            }

            @Override
			public void taskStarted(BuildEvent event) {
            }

            @Override
			public void taskFinished(BuildEvent event) {
            }

            @Override
			public void messageLogged(BuildEvent event) {
            }
        };

        // Returned so runAntTask can remove it in its finally block.
        project.addBuildListener(buildListener);
        return buildListener;
    }
}
