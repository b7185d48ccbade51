/*
 * Validates scheduler XML objects by taking the reference names each subclass reports and sending
 * each one to the base class's XML or Java reference check, which adds errors to this validator's
 * result set and, when recursive, runs nested validators on the referenced objects. The static
 * factories choose the concrete validator from the object's runtime type (policy, schedule,
 * transaction, transaction group or alert) and return null for any other type. Each instance works
 * out its object's file path once, in the constructor, and that path labels every step and result
 * it produces.
 */
package com.mc.api.common.validate;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.Alert;
import com.mc.api.scheduler.Policy;
import com.mc.api.scheduler.Schedule;
import com.mc.api.scheduler.Transaction;
import com.mc.api.scheduler.TransactionGroup;
import com.mc.api.scheduler.validation.AlertValidator;
import com.mc.api.scheduler.validation.PolicyValidator;
import com.mc.api.scheduler.validation.ScheduleValidator;
import com.mc.api.scheduler.validation.TransactionGroupValidator;
import com.mc.api.scheduler.validation.TransactionValidator;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.NameUtils;
import com.mc.api.util.Position;
import com.mc.common.util.StringUtil;
import com.mc.common.util.concurrency.ProgressListener;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Base XML object validator
 */
public abstract class XMLValidatorBase<T extends IScriptingXMLObjectBase> extends ValidatorBase<T, XMLParser> {

    /**
     * Path of the object's XML file relative to its project folder; set once in the constructor
     * and returned by getFilePath, so all outputs of this validator point at this file.
     */
    protected final String filePath;

    /**
     * Calls get once for each of the five scheduler types and discards the result; each
     * NoSuchResourceException is caught on its own, so a failure for one type does not stop the
     * calls for the rest.
     */
    @SuppressWarnings("unchecked")
    public static void initManagers() {
        try {
            Policy.get("");
        } catch (NoSuchResourceException e) {
            // swallowed
        }
        try {
            Schedule.get("");
        } catch (NoSuchResourceException e) {
            // swallowed
        }
        try {
            Transaction.get("");
        } catch (NoSuchResourceException e) {
            // swallowed
        }
        try {
            TransactionGroup.get("");
        } catch (NoSuchResourceException e) {
            // swallowed
        }
        try {
            Alert.get("");
        } catch (NoSuchResourceException e) {
            // swallowed
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends IScriptingXMLObjectBase> XMLValidatorBase<T> factory(
            T obj, Project project, XMLParser parser,
            Device primaryDevice, Map<String, Device> secondaryDevices) {
        // Recursion is switched on only when a primary device is given: with a null device,
        // recursive is false and validateObjectReference in the base class checks references
        // without creating nested validators.
        return (XMLValidatorBase<T>) factory(
                obj,
                project, parser,
                primaryDevice, secondaryDevices,
                primaryDevice != null // recursive
        );
    }

    /**
     * The Map holds known secondary devices, which the base constructor wraps as an unmodifiable
     * view and passes unchanged to nested validators.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IScriptingXMLObjectBase> XMLValidatorBase<T> factory(
            T obj, Project project, XMLParser parser,
            Device primaryDevice, Map<String, Device> secondaryDevices,
            boolean recursive) {
        XMLValidatorBase<?> validator;
        if (obj instanceof Policy) {
            validator = new PolicyValidator(
                    (Policy) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Schedule) {
            validator = new ScheduleValidator(
                    (Schedule) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Transaction) {
            validator = new TransactionValidator(
                    (Transaction) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof TransactionGroup) {
            validator = new TransactionGroupValidator(
                    (TransactionGroup) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Alert) {
            validator = new AlertValidator(
                    (Alert) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else {
            validator = null;
        }
        // Unchecked cast; it stays null when the object matched none of the five types.
        return (XMLValidatorBase<T>) validator;
    }

    /**
     * Here the devices are only possible secondary devices: the base class stores them as unknown,
     * and on recursion validates each reference once per device, with that device as primary and
     * the rest as secondary.
     */
    public static <T extends IScriptingXMLObjectBase> XMLValidatorBase<T> factory(
            T obj, Project project, XMLParser parser,
            Device primaryDevice, Collection<Device> secondaryDevices,
            boolean recursive) {
        XMLValidatorBase<?> validator;
        if (obj instanceof Policy) {
            validator = new PolicyValidator(
                    (Policy) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Schedule) {
            validator = new ScheduleValidator(
                    (Schedule) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Transaction) {
            validator = new TransactionValidator(
                    (Transaction) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof TransactionGroup) {
            validator = new TransactionGroupValidator(
                    (TransactionGroup) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else if (obj instanceof Alert) {
            validator = new AlertValidator(
                    (Alert) obj,
                    project, parser,
                    primaryDevice, secondaryDevices,
                    recursive);
        } else {
            validator = null;
        }
        return (XMLValidatorBase<T>) validator;
    }

    protected XMLValidatorBase(
            T obj, Project project, XMLParser parser,
            Device primaryDevice, Map<String, Device> secondaryDevices,
            boolean recursive) {
        super(obj, project, parser, primaryDevice, secondaryDevices, recursive);
        // Runs after super so that getProjectFolder can use the workspace set by the base
        // constructor; an override of findRelativePath runs before the subclass's own fields are
        // initialised.
        this.filePath = this.findRelativePath(obj, project);
    }

    protected XMLValidatorBase(T obj, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive) {
        super(obj, project, parser, primaryDevice, possibleSecondaryDevices, recursive);
        this.filePath = this.findRelativePath(obj, project);
    }

    /**
     * Strips the extension from the object's path, looks for it under src in the object's project
     * and then its dependencies, and makes the result relative to the given project's folder; if
     * no existing file is found, findFile still returns the candidate in the object's project, so
     * a path is always produced.
     */
    protected String findRelativePath(IScriptingXMLObjectBase obj, Project project) {
        File rootFolder = this.getProjectFolder(project);
        String filePath = NameUtils.stripExtension(obj.getPath());
        File scriptFile = this.findFile(obj.getProject(), filePath, ".xml");
        return NameUtils.findRelativePath(rootFolder, scriptFile);
    }

    @Override
    public Collection<ValidationOutput> validate(ProgressListener listener) {
        // Clearing first keeps a repeated validate call from keeping outputs of an earlier run;
        // the returned collection is a copy, so later runs do not change it.
        this.clearResults();
        // isStopped also checks every validator on the call stack, so stopping a parent skips the
        // work here.
        if (!this.isStopped()) {
            this.validateReferences(listener);
        }
        return this.getResults();
    }

    @Override
    protected String getFilePath() {
        return this.filePath;
    }

    private void validateReferences(ProgressListener listener) {
        for (String referenceName : this.getReferences()) {
            // XML references carry no character offset, so each step points at position 0 of this
            // object's file.
            Position position = new Position(0);
            // Blank reference names are skipped without producing any output.
            if (!StringUtil.isBlank(referenceName)) {
                // The step's device ID is the primary device's ID, or 0 when there is no primary
                // device.
                ScriptStep step = new ScriptStep(
                        this.filePath,
                        NameUtils.toUserFriendlyPath(referenceName, 3),
                        position,
                        this.primaryDevice != null ? this.primaryDevice.getID() : 0
                );

                // With the default isXmlReference always returning true, the Java branch is
                // reached only through a subclass override.
                boolean isXML = this.isXmlReference(referenceName);
                if (isXML) {
                    this.validateXMLReference(
                            step,
                            referenceName,
                            listener
                    );
                } else {
                    this.validateJavaReference(
                            step,
                            referenceName,
                            listener
                    );
                }
            }
        }
    }

    /**
     * Default routing treats every reference as an XML entity; a subclass whose references name
     * Java classes overrides this to send them to validateJavaReference.
     */
    protected boolean isXmlReference(String referenceName) {
        boolean isXML = true;
        return isXML;
    }

    /**
     * Obtain the XML references for this model object
     *
     * @return lookup dependencies
     */
    protected abstract Collection<String> getReferences();
}
