package com.mc.api.script;

import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.exception.NoSuchDeviceException;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.script.result.ScriptResult;

import java.util.HashMap;
import java.util.Map;

/**
 * This base class is a helper class to be used when programming scripts that make use of one or more devices.
 * Subclasses implement execute(Device, Map, IScriptContext) with the script behavior, and may override
 * getSecondaryDeviceSlots() to declare the secondary device slots they use.
 */
public abstract class MultiDeviceScript extends ScriptBase
{
    /**
     * Searches the secondary devices declarations within an arguments array. If the secondary was provided, then
     * this also alters the arguments and strips the array of device declaration parts.
     * 
     * @param args The command line arguments to fetch the secondary devices from. 
     * 
     * @return The map of secondary devices that were found.
     * 
     * @throws ScriptFailureException If a declared device does not exist.
     */
    protected final static Map<String, Device> getSecondaryDevicesFromArgs(String[] args) throws ScriptFailureException
    {
        // Only arguments in slot=integer form produce entries.
        Map<String, Device> devices = new HashMap<String, Device>();
        
        if(args != null)
        {
            for(int i=0; i<args.length; i++)
            {
                // A null element becomes an empty split and is skipped.
                String[] keyValue = args[i] != null ? args[i].split("=") : new String[0];
                
                // Only "name=value" with exactly one '=' is considered, and "-D" properties stay
                // in args. "a=b=c" splits into three parts and is skipped. "slot=" splits into one
                // part, because split drops trailing empties.
                if(keyValue.length == 2 && !args[i].startsWith("-D"))
                {
                    try
                    {
                        // Parsing happens before the shift, so a non-numeric value leaves args
                        // untouched and is kept as an ordinary argument.
                        int mcd = Integer.parseInt(keyValue[1]);
                        
                        // Remove this part of the arguments
                        for(int j=i; j<args.length-1; j++)
                            args[j] = args[j+1]; 
                        // The array keeps its length, and the freed last element becomes "". For
                        // example, {"5","a=7","x"} becomes {"5","x",""} with slot a mapped to
                        // device 7.
                        args[args.length-1] = "";
                        // Recheck index i, which now holds the following argument. Trailing ""
                        // elements split into a single part and are skipped.
                        i--;
                        
                        // The argument is already removed by the time Device.get runs. A repeated
                        // slot name keeps the last device.
                        devices.put(keyValue[0], Device.get(mcd));
                    }
                    catch(NoSuchDeviceException e)
                    {
                        printUsage();
                        // An unknown device ID prints the usage text to stderr and fails, with the
                        // lookup exception as the cause.
                        throw new ScriptFailureException(null, e);
                    }
                    catch(NumberFormatException e) {} // Not a device declaration
                }
            }
        }
        
        return devices;
    }
    
    private final static void printUsage()
    {
        String msg = "Usage: java <classname> <primaryDeviceID> [<slotName1>=<secondaryDeviceID1> <slotName2>=<secondaryDeviceID2> etc.] [-DparameterName=parameterValue]\n" +
                     "\tWhere deviceIDs are valid numeric device identifiers (MCDs)";
        System.err.println(msg);
    }
    
    protected MultiDeviceScript()
    {
        super();
    }
    
    /**
     * Constructs this script for the provided primary and secondary devices, which will be used during its execution.
     * 
     * @param primaryDevice The device that will provide all the behavior functions for execution.
     * @param secondaryDevices The devices that are used for the secondary roles during execution, mapped by their name as defined within the script.
     */
    protected MultiDeviceScript(Device primaryDevice, Map<String, Device> secondaryDevices)
    {
        super(primaryDevice, secondaryDevices);
    }

    /**
     * Runs the script with the devices held by the context.
     */
    @Override
    final ScriptReturn execute(ScriptContext context) throws ScriptFailureException, InterruptedException, DeviceExecutionException
    {
        // Passes the context's devices to the subclass hook.
        return execute(context.getPrimaryDevice(), context.getSecondaryDevices(), context);
    }
    
    @Override
    protected StackTraceElement[] processStackTrace(StackTraceElement[] stackTrace)
    {
        return super.processStackTrace(stackTrace);
    }
    
    /**
     * This method can be used to run the test, instead of using shell based processing.
     */
    public final ScriptResult execute(Device primaryDevice, Map<String, Device> secondaryDevices) throws ScriptFailureException
    {
        // The devices are stored on the context before execute() so they are in place when it
        // runs.
        context.get().setPrimaryDevice(primaryDevice);
        context.get().setSecondaryDevices(secondaryDevices);

        return execute();
    }

    /**
     * This method returns a map of all the different secondary device slots via the IDs of the slots.
     *
     * @return Slot ID to slot map. By default this is empty.
     */
    public Map<Integer, String> getSecondaryDeviceSlots()
    {
        // Returns a new empty map on each call. Subclasses override this to declare their slots.
        return new HashMap<Integer, String>();
    }

    /**
     * This method should provide the implemented test functionality inside of a subclass. It will be invoked with the devices and a context.
     *
     * @param primaryDevice
     *            The primary device to use for the execution.
     * @param secondaryDevices
     *            The secondary devices assigned to the different roles indicated by getSecondaryDeviceSlots().
     * @param context
     *            The context providing additional information and helper methods for script execution.
     * @return The script return value.
     * @throws ScriptFailureException
     *             Any exception that failed the test and was not handled.
     */
    protected abstract ScriptReturn execute(Device primaryDevice, Map<String, Device> secondaryDevices, IScriptContext context) throws ScriptFailureException, InterruptedException, DeviceExecutionException;
}
