package com.mc.api.common.validate;

import com.mc.api.common.GlobalContext;
import com.mc.api.common.IObjectInterpreterBase;
import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.common.IScriptingObjectBase;
import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.IXMLObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.codegen.ParametrizedParserBase;
import com.mc.api.common.codegen.ParserBase;
import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.script.IScript;
import com.mc.api.script.IScriptDeviceInterpreter;
import com.mc.api.script.IScriptInterpreter;
import com.mc.api.script.ScriptStep;
import com.mc.api.script.validate.InterpretedScriptValidator;
import com.mc.api.script.validate.JavaScriptValidator;
import com.mc.api.util.NameUtils;
import com.mc.api.util.Position;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base object validator
 */
public abstract class ValidatorBase<Obj extends IScriptingObjectBase, Parser extends ParserBase> {

    protected final File workspace;
    protected final Obj obj;
    protected final Project project;
    protected final Parser parser;
    protected final boolean recursive;
    protected final Stack<ValidatorBase<?, ?>> callStack;
    protected final Device primaryDevice;
    protected final Map<String, Device> secondaryDevices;
    protected final Collection<Device> unknownSecondaryDevices = new HashSet<Device>();
    /**
     * Keeps insertion order and drops outputs equal to one already present. All access goes
     * through the synchronized methods below.
     */
    private final Collection<ValidationOutput> results = new LinkedHashSet<ValidationOutput>();
    /**
     * Volatile, so a stop() from another thread is seen by a running validation.
     */
    private volatile boolean stopped;

    protected ValidatorBase(Obj obj, Project project, Parser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean recursive) {
        if (obj == null) {
            throw new IllegalArgumentException("Object cannot be null");
        }
        if (project == null) {
            throw new IllegalArgumentException("Project cannot be null");
        }
        if (parser == null) {
            throw new IllegalArgumentException("Parser cannot be null");
        }
        workspace = NameUtils.getWorkspaceFolder(GlobalContext.getGlobalContext().getDataAccess());
        this.obj = obj;
        this.project = project;
        this.parser = parser;
        this.primaryDevice = primaryDevice;
        // The map is wrapped read-only, and a null map throws NullPointerException here.
        // primaryDevice may be null, which disables the device-implementation check.
        this.secondaryDevices = Collections.unmodifiableMap(secondaryDevices);
        this.recursive = recursive;
        this.callStack = new Stack<ValidatorBase<?, ?>>();
    }

    protected ValidatorBase(Obj obj, Project project, Parser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive) {
        // Candidate devices are kept as unknown with an empty known map, and
        // validateObjectReference then tries each of them as primary. A null collection fails in
        // addAll.
        this(obj, project, parser, primaryDevice, new HashMap<String, Device>(), recursive);
        this.unknownSecondaryDevices.addAll(possibleSecondaryDevices);
    }

    /**
     * Stops validation process
     */
    public void stop() {
        this.stopped = true;
    }

    /**
     * @return true if validation was stopped, false otherwise
     */
    public boolean isStopped() {
        // check call stack
        for (ValidatorBase<?, ?> validator : this.callStack) {
            if (validator.stopped) {
                return true;
            }
        }
        return this.stopped;
    }

    public Obj getObject() {
        return this.obj;
    }

    /**
     * Run validation
     *
     * @param listener to report progress to
     * @return validation outputs
     */
    public abstract Collection<ValidationOutput> validate(ProgressListener listener);

    /**
     * Get file path of object
     */
    protected abstract String getFilePath();

    /**
     * Get folder on disk of project
     *
     * @param project whose folder to return
     * @return project's folder
     */
    protected File getProjectFolder(Project project) {
        DataAccess dataAccess = GlobalContext.getGlobalContext().getDataAccess();

        int projectID = project.getID();
        // The folder name comes from the stored project's name after NameUtils.toPackageName. The
        // folder is always resolved under the workspace.
        com.mc.obmodel.Project obProject = (com.mc.obmodel.Project) dataAccess.findObject(com.mc.obmodel.Project.class, projectID);
        String projectName;
        if (obProject != null) {
            projectName = NameUtils.toPackageName(obProject.getName());
        } else {
            // This fallback is used when the project has no stored record. The name up to the
            // first dot is kept, so "alpha.beta.gamma" gives "alpha", and a name without a dot is
            // used whole.
            String path = project.getName();
            String dot = ".";
            if (path.contains(dot)) {
                path = path.substring(0, path.indexOf(dot));
                path = path.substring(path.lastIndexOf(dot) + 1);
            }
            projectName = path;
        }
        return new File(workspace, projectName);
    }

    protected final synchronized void clearResults() {
        this.results.clear();
    }

    protected final synchronized void addResult(ValidationOutput result) {
        this.results.add(result);
    }

    protected final synchronized void addResults(Collection<ValidationOutput> results) {
        this.results.addAll(results);
    }

    protected final synchronized Collection<ValidationOutput> getResults() {
        // Returns a copy, so callers cannot alter the live set or race with writers.
        return new LinkedHashSet<ValidationOutput>(this.results);
    }

    /**
     * Validate an XML reference
     * <p/>
     * References that are not found in the project or it's dependencies are assumed to be non-existent
     *
     * @param step          to which the reference belongs
     * @param referenceName path to reference to
     * @param listener      to report progress to
     */
    protected void validateXMLReference(ScriptStep step, String referenceName, ProgressListener listener) {
        try {
            File refFile = findFile(this.project, referenceName, ".xml");
            // Parsing happens before loading, so a syntax error in the referenced file silently
            // skips this reference.
            try {
                XMLParser parser = new XMLParser(refFile);
                parser.parse();

                IXMLObjectBase obj = loadXMLInstance(referenceName, step);
                if (obj != null && obj instanceof IScriptingXMLObjectBase) {
                    // validate reference
                    this.validateObjectReference(
                            (IScriptingXMLObjectBase) obj,
                            parser,
                            step,
                            listener
                    );
                }
            } catch (ParserException e) {
                // syntax errors in this XML file are reported in this XML file not in the reference where it was found
            }
        } catch (Exception e) {
            // Anything else thrown, including from findFile, becomes an error attached to the
            // referring step. Missing resources do not arrive here, because loadXMLInstance
            // reports them itself.
            ValidationCause cause = new ValidationCause(
                    step.getScriptPath(),
                    ValidationCode.UNCAUGHT_EXCEPTION,
                    ValidationSolution.UNKNOWN,
                    e.getMessage()
            );
            ValidationOutput output = new ValidationOutput(step, cause, ValidationSeverity.ERROR);
            this.addResult(output);
        }
    }

    private List<String> defaultJavaReferences = Arrays.asList("java.util");

    /**
     * Validate an Java reference
     * <p/>
     * References that are not found in the project or it's dependencies are assumed to be non-existent
     *
     * @param step          to which the reference belongs
     * @param referenceName path to reference to
     * @param listener      to report progress to
     */
    @SuppressWarnings("StringSplitter")
    protected void validateJavaReference(ScriptStep step, String referenceName, ProgressListener listener) {

        // References under com.mc.api are skipped entirely: there is no parse, no lookup and no
        // output.
        if (!referenceName.startsWith("com.mc.api")) {
            try {
                File refFile = findFile(this.project, referenceName, ".java");
                ParametrizedParserBase refParser = null;
                try {

                    // A default reference without a source file is not parsed, and this
                    // validator's own parser is passed on in place of a reference parser.
                    if (isDefaultJavaRef(referenceName) && !refFile.exists()) {
                        // default java references without a source file in the project are not parsed
                        Log.info("skipping default java files from parse." + "File:" + refFile);
                    } else {
                        // use parametrized parser to validate possible generic types
                        refParser = new ParametrizedParserBase(refFile) {
                        };
                        refParser.parse();
                    }


                    // Loading runs even when parsing was skipped above.
                    IScriptingJavaObjectBase obj = loadJavaInstance(referenceName, refFile, step);
                    if (obj != null) {
                        // validate reference
                        this.validateObjectReference(
                                obj,
                                refParser != null ? refParser : this.parser,
                                step,
                                listener
                        );
                    }
                } catch (ParserException pe) {
                    // syntax errors in this Java file are reported in this Java file not in the reference where it was found
                }
            } catch (final Exception e) {
                Log.error(e);
                ValidationCause cause = new ValidationCause(
                        step.getScriptPath(),
                        ValidationCode.UNCAUGHT_EXCEPTION,
                        ValidationSolution.UNKNOWN,
                        e.getMessage()
                );
                ValidationOutput output = new ValidationOutput(step, cause, ValidationSeverity.ERROR);
                this.addResult(output);
            }
        }
    }

    /**
     * Matches anywhere in the name, not only as a prefix. Both "java.util.List" and
     * "org.x.java.utility" count as default references.
     */
    private boolean isDefaultJavaRef(String referenceName) {
        for (String refName : this.defaultJavaReferences) {
            if (referenceName.contains(refName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate a specific object reference
     *
     * @param reference object to validate
     * @param parser    of object
     * @param step      to which reference belongs
     * @param listener  to report progress to
     */
    protected void validateObjectReference(IScriptingObjectBase reference, ParserBase parser, ScriptStep step, ProgressListener listener) {
        // check dependencies for existence of required implementation
        if (reference instanceof IScriptDeviceInterpreter && this.primaryDevice != null) {
            // An interpreter needs a data node for the primary device, and a missing one is
            // reported as an error. The check is skipped when there is no primary device.
            DataNode dataNode = ((IScriptDeviceInterpreter) reference).getDataNode(this.primaryDevice);
            if (dataNode == null) {
                // result
                this.addValidationError(
                        step,
                        ValidationCode.MISSING_IMPLEMENTATION,
                        ValidationSolution.CREATE_XML_IMPLEMENTATION,
                        "for device " + this.primaryDevice.toString()
                );
            }
        }

        // Nested validation happens only when recursive is set. The device-implementation check
        // above runs either way.
        if (this.recursive) {
            // Unknown secondary devices exist only when the Collection constructor was used, and
            // then every role assignment is tried. Otherwise the known device map is passed on
            // unchanged.
            if (!this.unknownSecondaryDevices.isEmpty()) {
                Collection<Device> rest = new HashSet<Device>(this.unknownSecondaryDevices);
                if (this.primaryDevice != null) {
                    rest.add(this.primaryDevice);
                }

                // Iterates a copy because rest is changed inside the loop. Each device takes one
                // turn as primary while all the others are the possible secondaries, and is then
                // put back. With unknown {A, B} and primary P, three validators run: P with {A,
                // B}, A with {B, P}, and B with {A, P}.
                for (Device thisDevice : new ArrayList<Device>(rest)) {
                    rest.remove(thisDevice);
                    ValidatorBase<?, ?> validator = this.createValidator(
                            reference,
                            parser,
                            thisDevice,
                            rest
                    );
                    this.addResults(validator.validate(listener));
                    rest.add(thisDevice);
                }
            } else {
                ValidatorBase<?, ?> validator = this.createValidator(
                        reference,
                        parser,
                        this.primaryDevice,
                        this.secondaryDevices
                );
                this.addResults(validator.validate(listener));
            }
        }
    }

    /**
     * Add a warning
     *
     * @param step           in which the warning occurred
     * @param code           of warning
     * @param solution       to the warning
     * @param additionalInfo regarding causes
     */
    protected void addValidationWarning(ScriptStep step, ValidationCode code, ValidationSolution solution, String additionalInfo) {
        this.addValidationOutput(
                step,
                ValidationSeverity.WARNING,
                code,
                solution,
                additionalInfo
        );
    }

    /**
     * Add an error
     *
     * @param step           in which the error occurred
     * @param code           of error
     * @param solution       to the error
     * @param additionalInfo regarding causes
     */
    protected void addValidationError(ScriptStep step, ValidationCode code, ValidationSolution solution, String additionalInfo) {
        this.addValidationOutput(
                step,
                ValidationSeverity.ERROR,
                code,
                solution,
                additionalInfo
        );
    }

    /**
     * Add an error
     *
     * @param character      in which the error occurred
     * @param severity       of the error
     * @param code           of error
     * @param solution       to the error
     * @param additionalInfo regarding causes
     */
    protected void addValidationOutput(Position character, ValidationSeverity severity, ValidationCode code, ValidationSolution solution, String additionalInfo) {
        String filePath = this.getFilePath();
        // A bare position gets a synthetic step with an empty name, tied to this object's file.
        // Device ID 0 is used when there is no primary device.
        ScriptStep step = new ScriptStep(
                filePath,
                "",
                character,
                this.primaryDevice != null ? this.primaryDevice.getID() : 0
        );
        this.addValidationOutput(step, severity, code, solution, additionalInfo);
    }

    /**
     * Create a validator matching the type of the given object
     *
     * @param script           object to validate
     * @param parser           of object
     * @param primaryDevice    device to validate for
     * @param secondaryDevices possible secondary devices
     * @return validator, or null if the object type is not supported
     */
    protected ValidatorBase<?, ?> createValidator(IScriptingObjectBase script, ParserBase parser, Device primaryDevice, Collection<Device> secondaryDevices) {
        ValidatorBase<?, ?> validator;
        // For an object that implements several of these interfaces, the first matching branch
        // wins, so the order matters. The parser is cast to the type the chosen validator needs,
        // so a mismatched parser throws ClassCastException.
        if (script instanceof IScriptInterpreter) {
            validator = new InterpretedScriptValidator(
                    (IScriptInterpreter) script,
                    this.project,
                    (ParametrizedParserBase) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else if (script instanceof IScriptDeviceInterpreter) {
            // The device-interpreter validator receives no secondary devices.
            validator = new InterpretedScriptValidator(
                    (IScriptDeviceInterpreter) script,
                    this.project,
                    (ParametrizedParserBase) parser,
                    primaryDevice,

                    this.recursive
            );
        } else if (script instanceof IScript) {
            validator = new JavaScriptValidator(
                    (IScript) script,
                    this.project,
                    (ParametrizedParserBase) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else if (script instanceof IScriptingXMLObjectBase) {
            validator = XMLValidatorBase.factory(
                    (IScriptingXMLObjectBase) script,
                    this.project,
                    (XMLParser) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else {
            validator = null;
        }

        if (validator != null) {
            // The child inherits this validator's call stack, so it also sees a stop on any
            // validator listed there.
            validator.callStack.addAll(this.callStack);
        }
        return validator;
    }

    /**
     * Create a validator matching the type of the given object
     *
     * @param script           object to validate
     * @param parser           of object
     * @param primaryDevice    device to validate for
     * @param secondaryDevices known secondary devices
     * @return validator, or null if the object type is not supported
     */
    protected ValidatorBase<?, ?> createValidator(IScriptingObjectBase script, ParserBase parser, Device primaryDevice, Map<String, Device> secondaryDevices) {
        ValidatorBase<?, ?> validator;
        // Same dispatch as the Collection overload, except that the known device map is passed on.
        if (script instanceof IScriptInterpreter) {
            validator = new InterpretedScriptValidator(
                    (IScriptInterpreter) script,
                    this.project,
                    (ParametrizedParserBase) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else if (script instanceof IScriptDeviceInterpreter) {
            validator = new InterpretedScriptValidator(
                    (IScriptDeviceInterpreter) script,
                    this.project,
                    (ParametrizedParserBase) parser,
                    primaryDevice,

                    this.recursive
            );
        } else if (script instanceof IScript) {
            validator = new JavaScriptValidator(
                    (IScript) script,
                    this.project,
                    (ParametrizedParserBase) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else if (script instanceof IScriptingXMLObjectBase) {
            validator = XMLValidatorBase.factory(
                    (IScriptingXMLObjectBase) script,
                    this.project,
                    (XMLParser) parser,

                    primaryDevice,
                    secondaryDevices,

                    this.recursive
            );
        } else {
            validator = null;
        }

        if (validator != null) {
            validator.callStack.addAll(this.callStack);
        }
        return validator;
    }

    /**
     * Add an error
     *
     * @param step           in which the error occurred
     * @param severity       of the error
     * @param code           of error
     * @param solution       to the error
     * @param additionalInfo regarding causes
     */
    protected void addValidationOutput(ScriptStep step, ValidationSeverity severity, ValidationCode code, ValidationSolution solution, String additionalInfo) {
        String filePath = this.getFilePath();
        // The cause always names this object's file, while the step may point at another file.
        ValidationCause cause = new ValidationCause(
                filePath,
                code,
                solution,
                additionalInfo
        );
        ValidationOutput error = new ValidationOutput(step, cause, severity);
        this.addResult(error);
    }

    /**
     * Find file in project or one of it's dependencies
     * <p/>
     * If file is not found in project nor it's dependencies, then the result is the project's file
     *
     * @param project  whose file to find
     * @param relPath  that is relative to file's project
     * @param fileType file's type
     * @return file
     */
    protected File findFile(Project project, String relPath, String fileType) {
        // A null project means this validator's project.
        if (project == null) {
            project = this.project;
        }
        // search in project
        File projectFolder = this.getProjectFolder(project);
        File file = new File(projectFolder, "src/" + NameUtils.toFilePath(relPath) + fileType);
        if (file.exists()) {
            return file;
        }
        // search dependencies
        for (Project dependency : project.getDependencies()) {
            File depFile = this.findFile(
                    dependency,
                    relPath,
                    fileType
            );
            if (depFile != null && depFile.exists()) {
                return depFile;
            }
        }
        // When the file is found nowhere, the path inside this project is returned even though it
        // does not exist. The result is never null.
        return file;
    }

    @SuppressWarnings("UseSpecificCatch")
    private IXMLObjectBase loadXMLInstance(String refClass, ScriptStep step) {

        IXMLObjectBase instance = null;
        try {
            try {
                instance = XMLManagerBase.xmlObjectFactory(refClass);
            } catch (NoSuchResourceException nse) {


                // retry with the spaces in the file name replaced by underscores

                if (refClass != null) {
                    // On the retry, backslashes become slashes and spaces become underscores in
                    // the last path segment only, so "dir\sub\My File" is looked up again as
                    // "dir/sub/My_File". A NoSuchResourceException from this second lookup reaches
                    // the outer catch.
                    refClass = refClass.replace("\\", "/");


                    String parts[] = refClass.split("/");
                    if (parts != null && parts.length > 0) {
                        String fileName = parts[parts.length - 1];
                        fileName = fileName.replace(" ", "_");
                        refClass = parts[0];

                        for (int i = 1; i < parts.length - 1; i++) {
                            refClass = refClass + "/" + parts[i];
                        }


                        refClass = refClass + "/" + fileName;
                        instance = XMLManagerBase.xmlObjectFactory(refClass);


                    }


                }


            }


        } catch (NoSuchResourceException e) {


            // Reported only when both lookups fail. refClass then holds the rewritten name, and
            // null is returned, so the caller skips reference validation.
            ValidationCause cause = new ValidationCause(
                    refClass,
                    ValidationCode.MISSING_DEPENDENCY,
                    ValidationSolution.CREATE_XML_ENTITY,
                    "Resource " + refClass + " not found."
            );
            ValidationOutput output = new ValidationOutput(step, cause, ValidationSeverity.ERROR);
            this.addResult(output);
            Log.error("Resource " + refClass + " not found in context class loader");
        }
        return instance;
    }

    /**
     * Load an instance from one of the project's jars
     * <p/>
     * The name of the class is expected
     *
     * @param refClass name of class to load
     * @return instance
     */
    @SuppressWarnings("unchecked")
    private IScriptingJavaObjectBase loadJavaInstance(String refClass, File refFile, ScriptStep step) {
        IScriptingJavaObjectBase instance = null;
        try {
            // find class in classpath
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Class<?> clazz;
            if (classLoader != null) {
                clazz = classLoader.loadClass(refClass);
            } else {
                clazz = Class.forName(refClass);
            }



            // create instance
            if (IScriptingJavaObjectBase.class.isAssignableFrom(clazz)) {
                // Interpreter classes must provide a public static field named instance, and any
                // failure to read it lands in the catches below. Other classes try the same field
                // first and fall back to a public no-argument constructor.
                if (IObjectInterpreterBase.class.isAssignableFrom(clazz)) {
                    instance = (IScriptingJavaObjectBase) clazz.getField("instance").get(null);
                } else {
                    try {
                        instance = (IScriptingJavaObjectBase) clazz.getField("instance").get(null);
                    } catch (final Exception e) {
                        // ignore
                    }
                    if (instance == null) {
                        Constructor<?> constructor = clazz.getConstructor();
                        constructor.setAccessible(true);
                        instance = (IScriptingJavaObjectBase) constructor.newInstance();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Log.error(e);
        } catch (IllegalArgumentException e) {
            Log.error(e);
        } catch (SecurityException e) {
            Log.error(e);
        } catch (NoSuchFieldException e) {
            Log.error(e);
        } catch (InstantiationException e) {
            Log.error(e);
        } catch (NoSuchMethodException e) {
            Log.error(e);
        } catch (InvocationTargetException e) {
            Log.error(e);
        } catch (ClassNotFoundException e) {
            // A class that the class loader cannot find is reported as not compiling, with its
            // source path given relative to the project folder.
            File rootFolder = this.getProjectFolder(this.project);
            String refPath = NameUtils.findRelativePath(rootFolder, refFile);
            ValidationCause cause = new ValidationCause(
                    refPath,
                    ValidationCode.MISSING_IMPLEMENTATION,
                    ValidationSolution.CREATE_JAVA_ENTITY,
                    "Class '" + refPath + "' not compiling."
            );
            ValidationOutput output = new ValidationOutput(step, cause, ValidationSeverity.ERROR);
            this.addResult(output);
            Log.error("Class " + refClass + " not found in context class loader");
        }
        return instance;
    }
}
