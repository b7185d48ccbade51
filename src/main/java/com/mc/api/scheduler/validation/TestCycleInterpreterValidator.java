/*
 * Validates an interpreted test cycle. After the inherited script checks, it parses the cycle's
 * XML data and adds warnings in three cases: the cycle has no primary devices, a referenced test
 * case is not found, or a primary device has no assignment for a secondary slot that some
 * referenced multi-device test case needs. Slot names are gathered from every test case first and
 * then checked against the parser's per-device slot maps, so the lookup loop must run before the
 * slot loop. A parse failure skips the remaining checks and adds one corrupt-data warning.
 * getReferences reparses the same data to list the test case paths.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.ParametrizedParserBase;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.device.Device;
import com.mc.api.script.ScriptStep;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.validate.JavaScriptValidator;
import com.mc.api.testcase.MultiDeviceTestCase;
import com.mc.api.testcase.TestCase;
import com.mc.api.testcycle.TestCycleInterpreter;
import com.mc.api.testcycle.codegen.InterpretedTestCycleXMLParser;
import com.mc.api.util.Position;
import com.mc.common.ParserException;
import com.mc.common.util.concurrency.ProgressListener;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class TestCycleInterpreterValidator extends JavaScriptValidator
{
    /**
     * Kept as the concrete interpreter type so its cycle data and project can be read; the base
     * class receives the same object.
     */
    private final TestCycleInterpreter obj;

    public TestCycleInterpreterValidator(TestCycleInterpreter testcycle, ParametrizedParserBase parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean recursive)
    {
        // The project is read from the test cycle itself, so testcycle must not be null here.
        super(testcycle, testcycle.getProject(), parser, primaryDevice, secondaryDevices, recursive);

        this.obj = testcycle;
    }

    @Override
    public Collection<ValidationOutput> validate(ProgressListener listener)
    {
        // Run the base JavaScript validation first
        super.validate(listener);

        try
        {
            InputStream testCycleData = obj.getTestCycleData();
            InterpretedTestCycleXMLParser parser = new InterpretedTestCycleXMLParser();
            parser.parse(testCycleData);
            // Filtering against the project's devices runs before the device count check, so that
            // check sees the filtered list.
            parser.filterOutMCDs(obj.getProject().getDevices());

            // Fewer than one means an empty device list; position 0 anchors the warning at the
            // start of the file rather than at a step.
            if(parser.getDevices().size() < 1)
            {
                ScriptStep step = new ScriptStep(getFilePath(), "Test Cycle", new Position(0));
                addValidationWarning(step, ValidationCode.MISSING_DEVICE, ValidationSolution.ASSIGN_DEVICE, "Testcycle does not have any primary devices");
            }

            // Fill required slots
            Collection<String> requiredSlots = new HashSet<String>();
            // The HashSet keeps each slot name once, even when several test cases declare the same
            // slot.
            for(String testcasePath: parser.getTestcases())
            {
                // The dependency was defined as the path so we must search for it first
                boolean testcaseFound = false;
                try
                {
                    // The path is first tried as a multi-device test case; only these contribute
                    // slot names, taken from the values of their slot-ID-to-name map.
                    MultiDeviceTestCase testCase = MultiDeviceTestCase.get(testcasePath);
                    if(testCase != null)
                    {
                        requiredSlots.addAll(testCase.getSecondaryDeviceSlots().values());
                        testcaseFound = true;
                    }
                }
                catch(NoSuchScriptException e)
                {
                    testcaseFound = false;
                }
                try
                {
                    // The path is also tried as a single-device test case, which adds no slots.
                    TestCase testCase = TestCase.get(testcasePath);
                    if(testCase != null)
                    {
                        testcaseFound = true;
                    }
                }
                catch(NoSuchScriptException ex)
                {
                    testcaseFound = false;
                }
                
                // If it wasnt found, its an error, we'll assume rightfully that multi/single device is irrelevant
                if(!testcaseFound)
                {
                    ScriptStep step = new ScriptStep(getFilePath(), "Test Cycle", new Position(0));
                    addValidationWarning(step, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.UNKNOWN, "Testcycle references a test cycle that does not exist");
                }
            }

            // Use the slot info to validate the instanced test cases
            Map<Integer, Map<String, Integer>> secondaryDevices = parser.getSecondaryDeviceMaps();
            // For each primary device ID, the parser's inner slot-to-device map is checked for
            // every required slot. For example, if slot "callee" is required and device 5 maps
            // only "caller", one warning names "callee" and 5.
            for(Integer device: parser.getDevices())
            {
                Map<String, Integer> secondarySlots = secondaryDevices.get(device);
                // Check that each case has secondary devices
                for(String slot: requiredSlots)
                {
                    if(secondarySlots.get(slot) == null)
                    {
                        ScriptStep step = new ScriptStep(getFilePath(), "Test Cycle", new Position(0));
                        // NLS.bind substitutes the slot for {0} and the device ID for {1}.
                        String message = NLS.bind("Testcycle slot {0} does not have device assignment for primary device {1}", slot, device);
                        addValidationWarning(step, ValidationCode.MISSING_DEPENDENCY, ValidationSolution.UNKNOWN, message);
                    }
                }
            }
        }
        catch(ParserException e)
        {
            // The inherited results are still returned below, together with this warning.
            ScriptStep step = new ScriptStep(getFilePath(), "Test Cycle", new Position(0));
            addValidationWarning(step, ValidationCode.UNCAUGHT_EXCEPTION, ValidationSolution.UNKNOWN, "Object data is corrupt");
        }

        return getResults();
    }

    /**
     * Parses the cycle data separately from validate and returns the test case paths it lists;
     * unparseable data yields an empty set rather than an exception.
     */
    protected Collection<String> getReferences()
    {
        try
        {
            InputStream testCycleData = obj.getTestCycleData();
            InterpretedTestCycleXMLParser parser = new InterpretedTestCycleXMLParser();
            parser.parse(testCycleData);

            return parser.getTestcases();
        }
        catch(ParserException e)
        {
            return Collections.emptySet();
        }
    }
}
