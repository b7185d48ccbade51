/*
 * Parses the command line with a GnuParser, finds a test schedule either by numeric id or by name
 * within a project, then starts it remotely through ScheduleRemoteExecutor with optional
 * parameters and device slot assignments. The option objects are built once in the static block
 * and shared by parsing, the getOpt lookups and the help text. After the start it can wait for
 * completion and then poll the database for each result, writing them into one XML file. The
 * global context is shut down in a finally block once main's work ends.
 */
package com.mc.api.commandline;

import com.mc.api.common.GlobalContext;
import com.mc.api.scheduler.ScheduleRemoteExecutor;
import com.mc.api.script.result.ResultManager;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.util.NameUtils;
import com.mc.common.Log;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.obmodel.TestSchedule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line utility to run a Schedule remotely on a device.
 * <p>
 * Example to trigger schedule to run on the server:
 * <pre>
 * 		cliScheduleExecutor -t -i 123
 * </pre>
 * 
 * Example to trigger schedule to run on the server and wait until complete:
 * <pre>
 * 		cliScheduleExecutor -t -i 123 -w
 * </pre>
 * 
 * Example to trigger schedule to run on the server and save result XML file:
 * <pre>
 * 		cliScheduleExecutor -t -i 123 -r result.xml
 * </pre>
 * 
 * Example to pass parameter values to schedule:
 * <pre>
 * 		cliScheduleExecutor -t -i 123 -a "param1=value1" -a "param2=value2"
 * </pre>
 * 
 * Example to specify which slot(s) devices are assigned to (test case only):
 * <pre>
 * 		cliScheduleExecutor -t -i 123 -d 321 -s "Slot 2=456" -s "Slot 3=789"
 * </pre>
 * 
 */

public class CmdLineScheduleExecutor {
	/**
	 * Kept as fields so that main and the helpers can test for each option through its getOpt
	 * short name.
	 */
	private static final Option TRIGGER;
	private static final Option SCHEDULE_ID;
	private static final Option SCHEDULE_NAME;
	private static final Option PROJECT_NAME;
	private static final Option WAIT;
	private static final Option SAVE_RESULT;
	private static final Option ARG;
	private static final Option PRIMARY_DEVICE;
	private static final Option SECONDARY_DEVICE;
	
	private static final Options ALL_OPTIONS;

    static {
        // trigger schedule now
        OptionBuilder.withDescription("trigger schedule to run on server (required)");
        // OptionBuilder keeps these settings in static state until create builds the option with
        // the given short name and resets the builder, so each group of calls must end in create
        // before the next group starts.
        OptionBuilder.withLongOpt("trigger");
        TRIGGER = OptionBuilder.create("t");

        // schedule id
        OptionBuilder.withDescription("schedule id");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("id");
        OptionBuilder.withLongOpt("scheduleId");
        SCHEDULE_ID = OptionBuilder.create("i");

        // schedule name
        OptionBuilder.withDescription("schedule name (alternative to -i)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("name");
        OptionBuilder.withLongOpt("scheduleName");
        SCHEDULE_NAME = OptionBuilder.create("n");

        // project name
        OptionBuilder.withDescription("project name (use with -n)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("name");
        OptionBuilder.withLongOpt("projectName");
        PROJECT_NAME = OptionBuilder.create("p");

        // wait for result
        OptionBuilder.withDescription("wait for script to complete (optional timeout in seconds)");
        // The argument is optional, so a bare -w is accepted and the timeout falls back to the
        // default read later in runSchedule.
        OptionBuilder.hasOptionalArg();
        OptionBuilder.withArgName("timeout");
        OptionBuilder.withLongOpt("wait");
        WAIT = OptionBuilder.create("w");

        // save result
        OptionBuilder.withDescription("save result XML to file (implies -w)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        OptionBuilder.withLongOpt("saveResult");
        SAVE_RESULT = OptionBuilder.create("r");

        // parameter value
        OptionBuilder.withDescription("pass argument (parameter or variable) to schedule");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("\"argName=argValue\"");
        // This option has no long name; it can be repeated, and every value is later read through
        // getOptionValues.
        ARG = OptionBuilder.create("a");

        // MCD number of primary device
        OptionBuilder.withDescription("specify primary device (test case only)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("mcd");
        OptionBuilder.withLongOpt("device");
        PRIMARY_DEVICE = OptionBuilder.create("d");

        // MCD number of secondary device
        OptionBuilder.withDescription("specify secondary device slot assignment (test case only)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("\"slotName=mcd\"");
        OptionBuilder.withLongOpt("secondary");
        SECONDARY_DEVICE = OptionBuilder.create("s");

        // build option group
        ALL_OPTIONS = new Options();
        ALL_OPTIONS.addOption(TRIGGER);
        ALL_OPTIONS.addOption(SCHEDULE_ID);
        ALL_OPTIONS.addOption(SCHEDULE_NAME);
        ALL_OPTIONS.addOption(PROJECT_NAME);
        ALL_OPTIONS.addOption(WAIT);
        ALL_OPTIONS.addOption(SAVE_RESULT);
        ALL_OPTIONS.addOption(ARG);
        ALL_OPTIONS.addOption(PRIMARY_DEVICE);
        ALL_OPTIONS.addOption(SECONDARY_DEVICE);
    }

    public static void main(String[] args) {
        CommandLineParser parser = new GnuParser();
        GlobalContext context = GlobalContext.getGlobalContext();
        try {
            // An unknown option or a missing required argument raises ParseException, which is
            // caught below and shown with the help text.
            CommandLine options = parser.parse(ALL_OPTIONS, args);
            if (options.hasOption(TRIGGER.getOpt())) {
                // findSchedule may return null, and runSchedule then does nothing.
                TestSchedule schedule = findSchedule(context.getDataAccess(), options);
                runSchedule(schedule, options);
            } else {
                printHelp("No operation specified");
            }
        } catch (ParseException e1) {
            printHelp(e1.getMessage());
        } finally {
            context.shutdown();
        }
    }
    
    /**
     * A schedule id takes precedence over a name; a non-numeric id is logged and null is returned.
     * The name search needs both -n and -p.
     */
    private static TestSchedule findSchedule(DataAccess dataAccess, CommandLine options) {
    	TestSchedule schedule = null;
    	if (options.hasOption(SCHEDULE_ID.getOpt())) {
    		String strId = options.getOptionValue(SCHEDULE_ID.getOpt());
    		try {
    			int id = Integer.parseInt(strId);
    			schedule = dataAccess.findObject(TestSchedule.class, id);
    		} catch(NumberFormatException e) {
    			Log.error(e);
    		}
    		if (schedule == null) {
    			Log.error("Schedule with ID " + strId + " not found");
    		}
    	} else if (options.hasOption(SCHEDULE_NAME.getOpt()) && options.hasOption(PROJECT_NAME.getOpt())) {
    		String scheduleName = options.getOptionValue(SCHEDULE_NAME.getOpt());
    		String projectName = options.getOptionValue(PROJECT_NAME.getOpt());
    		Project project = null;
    		// Takes the first project whose name matches exactly.
    		Project[] projects = (Project[]) dataAccess.getTrackingObjects(Project.class);
    		for (Project thisProject : projects) {
    			if ((projectName != null) && projectName.equals(thisProject.getName())) {
    				project = thisProject;
    				break;
    			}
    		}
    		// When no project has that name, every tracked schedule is searched instead.
    		TestSchedule[] schedules = (project != null) ? project.getTestSchedules() : (TestSchedule[]) dataAccess.getTrackingObjects(TestSchedule.class); 
    		for (TestSchedule thisSchedule : schedules) {
    			// get short path name, remove extension, remove operating system path separator
    			String shortPath = NameUtils.toUserFriendlyPath(NameUtils.stripExtension(thisSchedule.getFilePath()));
    			// Both forms are tried, so a short path of "Tests/Login/Schedule" matches the name
    			// "Login" through the "/Schedule" form, as does "Tests/Login" through the plain
    			// form.
    			if ((shortPath != null) && (endsWithPath(shortPath, scheduleName) || endsWithPath(shortPath, scheduleName+"/"+"Schedule"))) {
    				schedule = thisSchedule;
    				break;
    			}
    		}
    		if (schedule == null) {
    			Log.error("Schedule '" + scheduleName + "' in project '" + projectName + "' not found");
    		}  
    		return schedule;		
    	} else {
    		// With neither an id nor both name options, the help text is printed and null is
    		// returned.
    		printHelp("No schedule ID or name specified");
    	}
    	return schedule;
    }

    /**
     * Accepts the suffix only at a path-component boundary. For path "a/Login" and suffix "Login",
     * start is 2 and the character before it is '/', so it matches; for "a/bLogin", that character
     * is 'b', so it fails.
     */
    private static boolean endsWithPath(String path, String suffix) {
    	if (!path.endsWith(suffix)) {
    		return false;
    	}
    	int start = path.length() - suffix.length();
    	return (start == 0) || suffix.startsWith("/") || (path.charAt(start - 1) == '/');
    }

    /**
     * Parameters and devices must be set on the executor before start is called.
     */
    private static void runSchedule(TestSchedule schedule, CommandLine options) {
    	if (schedule != null) {
			ScheduleRemoteExecutor executor = new ScheduleRemoteExecutor(schedule);

			if (options.hasOption(ARG.getOpt())) {
				Map<String, String> params = new HashMap<String, String>();
				for (String param : options.getOptionValues(ARG.getOpt())) {
					int index = param.indexOf("=");
					// An index above zero requires a non-empty key, so entries with no '=' or a
					// leading '=' are skipped. Only the first '=' splits the entry, and a repeated
					// key keeps its last value.
					if (index > 0) {
						String key = param.substring(0, index);
						String value = param.substring(index + 1);
						params.put(key, value);
					}
				}
				if (!params.isEmpty()) {
					executor.setParameters(params);
				}
			}
			
			if (options.hasOption(PRIMARY_DEVICE.getOpt())) {
				try {
					// Values of zero or below are ignored, and a non-numeric value is only logged,
					// so the schedule still runs without a primary device.
					int mcd = Integer.parseInt(options.getOptionValue(PRIMARY_DEVICE.getOpt(), "0"));
					if (mcd > 0) {
						executor.setPrimaryDevice(mcd);
					}
				} catch(NumberFormatException e) {
					Log.error(e);
				}
			}
			
			if (options.hasOption(SECONDARY_DEVICE.getOpt())) {
				Map<String, Integer> secondaryDevices = new HashMap<String, Integer>();
				// Each "Slot 2=456" entry yields slot "Slot 2" with device 456. Entries with a bad
				// or non-positive number are dropped one by one.
				for (String slotAssignment : options.getOptionValues(SECONDARY_DEVICE.getOpt())) {
					int index = slotAssignment.indexOf("=");
					if (index > 0) {
						try {
							String slotName = slotAssignment.substring(0, index);
							int mcd = Integer.parseInt(slotAssignment.substring(index + 1));
							if (mcd > 0) {
								secondaryDevices.put(slotName, mcd);
							}
						} catch(NumberFormatException e) {
							Log.error(e);
						}
					}
				}
				if (!secondaryDevices.isEmpty()) {
					executor.setSecondaryDevices(secondaryDevices);
				}
			}
			
			// Starts the run; without -w or -r the program returns right after this.
			executor.start();
			
			if (options.hasOption(WAIT.getOpt()) || options.hasOption(SAVE_RESULT.getOpt())) {
				long startTime = System.currentTimeMillis();
				// Stays Long.MAX_VALUE when -w has no value or only -r was given, which means an
				// unbounded wait.
				long timeout = Long.MAX_VALUE;
				String timeoutStr = options.getOptionValue(WAIT.getOpt(), Long.toString(timeout));
				try {
					// An unparseable timeout is logged and the unbounded default is kept.
					timeout = Long.parseLong(timeoutStr);
				} catch(NumberFormatException e) {
					Log.error(e);
				}
				try {
					executor.waitForCompletion(timeout, TimeUnit.SECONDS);
					// keep track of little time remaining, in milliseconds from here on
					timeout = TimeUnit.SECONDS.toMillis(timeout) - (System.currentTimeMillis() - startTime);
					if (options.hasOption(SAVE_RESULT.getOpt())) {
						String filename = options.getOptionValue(SAVE_RESULT.getOpt(), "result.xml");
						File file = new File(filename);
						ResultManager mgr = new ResultManager(schedule.getDataAccess());
						boolean append = false;
						for (String resultID : executor.getResultIDs()) {
							// get result from database
							ScriptResult result = null;
							// Polls once per second until the result appears or the remaining
							// budget is used up. Each pass subtracts its own time, sleep included,
							// from the one budget shared by all results. The loop always runs at
							// least once, even when the budget is already gone.
							do {
								startTime = System.currentTimeMillis();
								result = mgr.loadFromDatabase(resultID, false);
								if (result == null) {
									Thread.sleep(1000);
								}
								timeout -= (System.currentTimeMillis() - startTime);
							} while ((timeout > 0) && (result == null));
							// save result to file (append)
							if (result != null) {
								// The first saved result overwrites the file, and every later one
								// is appended to it.
								mgr.saveToFile(result, file, false, append);
								append = true;
							} else {
								Log.error("Unable to download result " + resultID);
							}
						}
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag that was cleared when the exception was thrown.
					Thread.currentThread().interrupt();
					Log.error(e);
				} catch (IOException e) {
					Log.error(e);
				}
			}
		}
    }
    
    /**
     * Prints the given message, then the usage line and option list at a width of 90 characters.
     */
    private static void printHelp(String errorMsg) {
    	System.out.println(errorMsg);
    	System.out.println();
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(90, 
                "cliScheduleExecutor -t [-i <schedule id> | -n <schedule name> -p <project name>] [-w <timeout>] [-r < file>] [-a \"param1=value1\"] [-a \"param2=value2\"] [-d <MCD>] [-s \"Slot 2=<MCD>\"] [-s \"Slot 3=<MCD>\"]\n",
                "options:",
                ALL_OPTIONS,
                "");
    }
}
