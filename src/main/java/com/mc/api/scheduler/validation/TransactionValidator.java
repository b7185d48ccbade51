/*
 * Validates a single transaction. After the inherited XML checks, it inspects the threshold, error
 * code, timer type, description and evaluation, and adds an edit-command warning for each problem
 * found. The checks are independent, so one transaction can produce several warnings; a threshold
 * condition ID of zero or below triggers both the first and the last check. getReferences reports
 * no references.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.validate.ValidationCode;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.ValidationSolution;
import com.mc.api.common.validate.XMLValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.Transaction;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.api.script.ScriptStep;
import com.mc.api.util.Position;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.concurrency.ProgressListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class TransactionValidator extends XMLValidatorBase<Transaction>
{
    public TransactionValidator(Transaction transaction, Project project, XMLParser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean recursive)
    {
        super(transaction, project, parser, primaryDevice, secondaryDevices, recursive);
    }

    public TransactionValidator(Transaction transaction, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive)
    {
        super(transaction, project, parser, primaryDevice, possibleSecondaryDevices, recursive);
    }

    @Override
    public Collection<ValidationOutput> validate(ProgressListener listener)
    {
        super.validate(listener);

        // Condition IDs must be at least 1, while a threshold of 0 is accepted. For example, ID 2
        // with threshold -1 warns, but ID 2 with threshold 0 does not.
        if(obj.getThresholdConditionID() <= 0 || obj.getTransactionThreshold() < 0)
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Failure Threshold", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Incorrect failure threshold"); 
        }

        // Compares against the placeholder selection text; calling equals on the literal lets a
        // null error code pass this check.
        if("---None---".equals(obj.getTransactionErrorCode()))
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Transaction Error Code", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No transaction error code");
        }

        // Only when CommonUtils.isMAMMode is true must the parameter type be exactly "Pag".
        if(CommonUtils.isMAMMode() && !obj.getTransactionParameterTypeID().equals("Pag"))
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Transaction Timer Type", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Incorrect transaction timer type"); 
        }

        // Null and whitespace-only descriptions both count as missing.
        if(obj.getTransactionErrorCodeDesc() == null || obj.getTransactionErrorCodeDesc().trim().isEmpty())
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Description", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "No description found"); 
        }

        TransactionEvaluation evaluation = null;
        // Any exception from getEvaluation leaves evaluation null, so a failed lookup and an
        // absent evaluation produce the same timer-type warning.
        try
        {
            evaluation = obj.getEvaluation();
        }
        catch(Exception e)
        {
            // A missing evaluation is reported below
        }
        if(evaluation == null)
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Transaction Timer Type", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Incorrect transaction timer type"); 
        }

        if(obj.getThresholdConditionID() <= 0)
        {
            ScriptStep step = new ScriptStep(getFilePath(), "Transaction", new Position(0));
            addValidationWarning(step, ValidationCode.MISSING_SELECTION, ValidationSolution.EDIT_COMMAND, "Incorrect transaction evaluation condition"); 
        }

        return getResults();
    }

    @Override
    protected Collection<String> getReferences()
    {
        return new LinkedList<String>();
    }
}
