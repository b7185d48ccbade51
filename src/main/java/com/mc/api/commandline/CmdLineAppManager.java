package com.mc.api.commandline;

import com.mc.api.application.AppRepositoryManager;
import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.AddApplicationHelper;
import com.mc.api.device.helper.ApplicationFileInformationHelper;
import com.mc.api.device.helper.ApplicationInformationHelper;
import com.mc.api.device.helper.UploadApplicationHelper;
import com.mc.common.ApplicationType;
import com.mc.common.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Command-line tool that uploads, lists and removes applications in the server repository, and
 * installs one on a device when run in super-user mode.
 */
public class CmdLineAppManager   {
	
	private static final String SUPER_USER_PASSWORD = "SuperUser";
	
	private static final String APP_FILE_LIST_OPTION = "f";
	private static final String DEVICE_MCD_OPTION = "d";
	private static final String APP_NAME_OPTION 	= "n";
	private static final String APP_TYPE_OPTION 	= "t";
	private static final String APP_VERSION_OPTION = "v";
	private static final String APP_SIGN_OPTION = "sign";
	private static final String APP_ENABLE_OPTION = "enable";

	private static final String COMMAND_UPLOAD = "upload";
	private static final String COMMAND_REMOVE = "remove";
	private static final String COMMAND_LIST   = "list";
	private static final String COMMAND_INSTALL = "install";
	
	/**
	 * Set only by populateOptions. It gates the install command and the -d option, and whether
	 * install shows in the help text.
	 */
	private static boolean m_superUser = false;

	
	private static final Options options = new Options();
	/**
	 * Static so that main's finally block can release the lock that installApp takes on this
	 * device.
	 */
	private static Device m_device = null;
	
	/**
	 * CMD line utility for managing applications on the API Node
	 */
	public static void main(String[] args) 
	{
		PosixParser parser = new PosixParser();
		
		// Runs before the empty-args check so the help text can list the options. It also decides
		// super-user mode, which adds -d.
		populateOptions(args);

		// This return comes before the try, so with no arguments the global context is never
		// created or shut down.
		if(args.length <= 0)
		{
			printHelp(options);
			return;
		}
		
		try {
			// run parse even when we don't extract any args!!! Throws error if bogus args found
			CommandLine line = ((CommandLineParser) parser).parse(options, args);
			
			// initialize the global context
			GlobalContext.getGlobalContext();

			// With no super-user flag, "install" matches no branch and falls through to the help
			// text.
			if (isCommandPresent(args, COMMAND_UPLOAD)) {
				if (uploadApp(line))
					System.out.println("Operation completed");
			} else if (m_superUser && isCommandPresent(args, COMMAND_INSTALL)) {
					if (installApp(line))
						System.out.println("Operation completed");				
			} else if (isCommandPresent(args, COMMAND_LIST)) {
				listApps();
			} else if (isCommandPresent(args, COMMAND_REMOVE)) {
				if (removeAppOnServer(line))
					System.out.println("Operation completed");
			} else {
				printHelp(options);
			}
			
		} catch(UnrecognizedOptionException ue){ 
			System.out.println(ue.getLocalizedMessage());
			printHelp(options);
			return;
		}
		catch (Exception e){
			e.printStackTrace();
			return;
		}
		finally {
			
			// installApp locks the device and leaves it locked, so the lock is released here on
			// every exit path, including exceptions.
			if(m_device != null && m_device.isLocked()){
				m_device.unlock();				
			}
			// shutdown the global context
			GlobalContext.getGlobalContext().shutdown();			
		} 			
	}
	
	/**
	 * Registers the application in the server repository from -n, -t, -v and one or more -f.
	 * Returns false without uploading if any file is missing or the type is unknown.
	 */
	private static boolean uploadApp(CommandLine line) throws DeviceExecutionException
	{
		// check that command line arguments are present
		if(line.hasOption(APP_NAME_OPTION) && line.hasOption(APP_TYPE_OPTION) &&
			line.hasOption(APP_VERSION_OPTION) && line.hasOption(APP_FILE_LIST_OPTION)) {
				
			AddApplicationHelper appHelper = new AddApplicationHelper();
				
			// check if file exists
			String[] fileNames = line.getOptionValues(APP_FILE_LIST_OPTION);
			Collection<File> files = new ArrayList<File>();
			// Every file is checked before anything is sent, so the first missing file stops the
			// whole upload.
			for (String fileName : fileNames) {				
				File f = new File(fileName);
				if(!f.exists()){
					System.out.println("File " + fileName + " does not exist");
					return false;
				}
				files.add(f);
			}
			// set the file
			appHelper.setApplicationFiles(files);
			// set the name of the app
			appHelper.setApplicationName(line.getOptionValue(APP_NAME_OPTION));
			// check if type is valid
			ApplicationType appType = ApplicationType.valueOfString(line.getOptionValue(APP_TYPE_OPTION));
			if(appType == ApplicationType.UNKNOWN){
				System.out.println("Unknown application type: " + line.getOptionValue(APP_TYPE_OPTION));
				return false;
			}
			appHelper.setApplicationType(appType);
			// set the version of the app
			appHelper.setApplicationVersion(line.getOptionValue(APP_VERSION_OPTION));
			
			// check if signing option is set
			if(!StringUtil.isBlank(line.getOptionValue(APP_SIGN_OPTION))) {
				// Compared case-sensitively, so "True" turns signing off.
				if((line.getOptionValue(APP_SIGN_OPTION)).equals("true")){
					appHelper.setSigning(true);
				} else {
					appHelper.setSigning(false);
				}
			} else {
				appHelper.setSigning(false);
			}
						
			// check if enabling option is set
			if(!StringUtil.isBlank(line.getOptionValue(APP_ENABLE_OPTION))) {
				// -enable overrides -sign. "true" (any case) forces signing on, and any other
				// value forces it off. Without -enable, the -sign result stands.
				if((line.getOptionValue(APP_ENABLE_OPTION)).equalsIgnoreCase("true")) {
					appHelper.setEnabling(true);
					appHelper.setSigning(true);
				} else {
					appHelper.setEnabling(false);
					appHelper.setSigning(false);
				}
			} else {
				appHelper.setEnabling(false);
			}

			AppRepositoryManager.addApplication(appHelper);
			
			return true;

		} else {
			// Bad command line usage, so print help options
			System.out.println("Missing app name, app version, app file list, and/or app " +
					"type to upload app");
			printHelp(options);	
			return false;
		}	
	}
	
	/**
	 * Installs an application already in the repository onto the device given by -d. A missing -d
	 * is reported before missing app options.
	 */
	private static boolean installApp(CommandLine line) throws DeviceExecutionException
	{
		// check if a device MCD is present
		if(!line.hasOption(DEVICE_MCD_OPTION)){
			// Bad command line usage, so print help options
			System.out.println("Missing MCD number option");
			printHelp(options);
			return false;
		}
		
		// check that command line arguments are present
		if(line.hasOption(APP_NAME_OPTION) && line.hasOption(APP_TYPE_OPTION) &&
			line.hasOption(APP_VERSION_OPTION)) {
		
			// convert the device MCD to int
			int mcd = 0;
			try{
				// A non-numeric MCD such as "12a" ends here with the help text, before any device
				// is looked up.
				mcd = Integer.valueOf(line.getOptionValue(DEVICE_MCD_OPTION));
			}
			catch(NumberFormatException e){
				System.out.println("invalid MCD argument " + line.getOptionValue(DEVICE_MCD_OPTION));
				printHelp(options);
				return false;
			}
			
			try{
				// lock the device
				m_device = Device.get(mcd);
				m_device.lock();
				// The upload runs only if the lock was actually obtained.
				if(m_device.isLocked()){
					UploadApplicationHelper appInstall = new UploadApplicationHelper();
					// set the name of the app
					appInstall.setApplicationName(line.getOptionValue(APP_NAME_OPTION));
					// set the type
					appInstall.setApplicationType(line.getOptionValue(APP_TYPE_OPTION));
					// set the version of the app
					appInstall.setApplicationVersion(line.getOptionValue(APP_VERSION_OPTION));

					// install the app on the device
					m_device.uploadApplication(appInstall);
				}
				
			} catch (Exception e) {
				return false;
			}
			
			return true;

		} else {
			// Bad command line usage, so print help options
			System.out.println("Missing app name, app version, and/or app " +
					"type to install app");
			printHelp(options);	
			return false;
		}	
	}
	
	/**
	 * Prints every application record the server returns. Null and empty results get the same
	 * message.
	 */
	private static void listApps() throws DeviceExecutionException 
	{
			Collection<ApplicationInformationHelper> apps = AppRepositoryManager.listApplicationsOnServer();
			
			if(apps == null || apps.isEmpty()){
				System.out.println("No application records retrieved from server");
			}
			else{
				for(ApplicationInformationHelper app:apps){
					System.out.println();
					System.out.println(app.getApplicationName() + "\n");
					System.out.println("App Signed " + app.getSigning());
					System.out.println("App Enabled " + app.getEnabling());
					System.out.println("Type: " + app.getApplicationType());
					System.out.println("Version: " + app.getApplicationVersion());
					// createdAt is read as epoch milliseconds.
					System.out.println("Created on: " + new Date(app.getCreatedAt()));
					// Integer division in decimal kilobytes, so 2500 bytes prints as "2KB" and
					// anything under 1000 bytes prints as "0KB".
					System.out.println("Size: " + app.getSize()/1000L + "KB");
					System.out.println("Files: ");
					for(ApplicationFileInformationHelper file: app.getFiles()){								
						System.out.println(" " + file.getFileName() + "(" + app.getSize()/1000L + "KB)");							
					}
				}
			}
	}
	
	/**
	 * Deletes the repository entry that matches name, type and version. No device is involved.
	 */
	private static boolean removeAppOnServer(CommandLine line) throws DeviceExecutionException
	{
		// check that command line arguments are present
		if(line.hasOption(APP_NAME_OPTION) && line.hasOption(APP_TYPE_OPTION) &&
		line.hasOption(APP_VERSION_OPTION)) {
	
			UploadApplicationHelper appInstall = new UploadApplicationHelper();
			// set the name of the app
			appInstall.setApplicationName(line.getOptionValue(APP_NAME_OPTION));
			// set the type
			appInstall.setApplicationType(line.getOptionValue(APP_TYPE_OPTION));
			// set the version of the app
			appInstall.setApplicationVersion(line.getOptionValue(APP_VERSION_OPTION));

			AppRepositoryManager.removeApplicationOnServer(appInstall);
			
			return true;

		} else {
			// Bad command line usage, so print help options
			System.out.println("Missing app name, app version, and/or app " +
					"type to remove app");
			printHelp(options);	
			return false;
		}	
	}
	
	private static void printHelp(Options options) {
		// A non-whitespace character placed in front of each command line's leading space, so the
		// line does not begin with whitespace.
		char forcePadChar = (char)127;
	
		StringBuilder usage = new StringBuilder("\r\n\r\ncommands: ");
		usage.append("\r\n" + forcePadChar + " upload -n <name> -f < file> [-f < file> ...] -t <type> -v <version> -sign <true/false> -enable <true/false>");
		usage.append("\r\n" + forcePadChar + " remove -n <name> -t <type> -v <version> ");
		usage.append("\r\n" + forcePadChar + " list");
		
		if(m_superUser){
			usage.append("\r\n" + forcePadChar + " install -d <device> -n <name> -t <type> -v <version>");
		}
		usage.append("\r\nparameters:");
		
		// Create CMD line formatter for printing the help options
		HelpFormatter formatter = new HelpFormatter();
		// print usage and help
		formatter.printHelp("cliAppManager <command> [<params>]", usage.toString(), options, "");		
	}
		
	/**
	 * Commands are looked for only in the first two arguments, because in super-user mode the
	 * first argument is the mode switch. With one or two arguments only the first is checked.
	 */
	private static boolean isCommandPresent(String[] args, String commandToFind) {
	    if (args.length <= 0) return false;
	    // only look for commands in the first two arguments
		int numArgsToSearch= (args.length > 2) ? 2 : 1;

		for(int i=0; i< numArgsToSearch; i++)
	       if (args[i].equals(commandToFind)) return true;
	    return false;
	}
	  
	/**
	 * Setup all of the CLI options
	 */
	private static void populateOptions(String[] args) 
	{
		// -f 'Application file' option
		Option fileOption = new Option(APP_FILE_LIST_OPTION, true, "Application file.  This option can be repeated to specify multiple files ie: -" + APP_FILE_LIST_OPTION + " file1.jar -" + APP_FILE_LIST_OPTION + " file2.jar");
		fileOption.setArgName("file");
		
		// -n 'Name of application' option
		Option nameOption = new Option(APP_NAME_OPTION, true, "Name of the application");
		nameOption.setArgName("name");
				
		// -t 'Type of application' option
		Option typeOption = new Option(APP_TYPE_OPTION, true, "Type of the application: J2ME, " +
					"BLACKBERRY_J2ME, BREW, IPHONE, ANDROID_APK, or WINPHONE7");
		typeOption.setArgName("type");

		// -v 'Version of application' option
		Option appVersionOption = new Option(APP_VERSION_OPTION, true, "Version of the application");
		appVersionOption.setArgName("version");
		
		// -sign 'iPhone ONLY. Sign iPhone app' option
		Option appSigningOption = new Option(APP_SIGN_OPTION, true, "true/false (iPhone only). If true, " +
				"will sign the app with DeviceAnywhere certificate.  ");
		
		Option appEnableOption = new Option(APP_ENABLE_OPTION, true, "true/false (iPhone and Android only). " +
				"You must set this option to true to enable object-level automation on your native or hybrid app and sign it with a" +
				" DeviceAnywhere certificate.");
		
		options.addOption(nameOption);			
		options.addOption(fileOption);
		options.addOption(typeOption);
		options.addOption(appVersionOption);
		options.addOption(appSigningOption);
		options.addOption(appEnableOption);
		
		// check if running program in super user mode
		if((args.length > 0) && args[0].equals(SUPER_USER_PASSWORD)){
			System.out.println("Program running in super user mode");
			// MCD option
			Option deviceOption = new Option(DEVICE_MCD_OPTION, true, "MCD number of the device");
			deviceOption.setArgName("device");
			options.addOption(deviceOption);			
			m_superUser = true;
		}
		
	}
}
