/*
 * Validates a transaction group using only the inherited XML checks: validate runs the base
 * validation and returns the accumulated results, and getReferences reports no references by
 * returning a new empty list on each call.
 */
package com.mc.api.scheduler.validation;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.validate.ValidationOutput;
import com.mc.api.common.validate.XMLValidatorBase;
import com.mc.api.device.Device;
import com.mc.api.project.Project;
import com.mc.api.scheduler.TransactionGroup;
import com.mc.common.util.concurrency.ProgressListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class TransactionGroupValidator extends XMLValidatorBase<TransactionGroup>
{
    public TransactionGroupValidator(TransactionGroup group, Project project, XMLParser parser, Device primaryDevice, Map<String, Device> secondaryDevices, boolean recursive)
    {
        super(group, project, parser, primaryDevice, secondaryDevices, recursive);
    }

    /**
     * Takes candidate secondary devices as a collection instead of a slot-name map; both
     * constructors pass their arguments unchanged to the base class.
     */
    public TransactionGroupValidator(TransactionGroup group, Project project, XMLParser parser, Device primaryDevice, Collection<Device> possibleSecondaryDevices, boolean recursive)
    {
        super(group, project, parser, primaryDevice, possibleSecondaryDevices, recursive);
    }

    @Override
    public Collection<ValidationOutput> validate(ProgressListener listener)
    {
        super.validate(listener);

        return getResults();
    }

    @Override
    protected Collection<String> getReferences()
    {
        return new LinkedList<String>();
    }
}
