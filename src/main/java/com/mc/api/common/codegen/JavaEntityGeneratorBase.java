package com.mc.api.common.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.DataNode;

/**
 * JavaEntityGeneratorBase generates Java Entities such as classes or enums. 
 */
public abstract class JavaEntityGeneratorBase extends GeneratorBase {

	/**
	 * Package name variable
	 */
	public static final String PACKAGE_NAME_KEY = "packageName";
	
	/**
	 * Class name variable
	 */
	public static final String CLASS_NAME_KEY = "className";

	/**
	 * User imports variable
	 */
	public static final String USER_IMPORTS_KEY = "userImports";
	
	/**
	 * User code variable
	 */
	public static final String USER_CODE_KEY = "userCode";	
	
	public static final String FILE_EXTENSION = ".java";
	
	/**
	 * packageName The name of the package without the class name.
	 */
	private final String packageName;
	
	/**
	 * className The name of the class or interface.
	 */
	private final String className;
	
	/**
	 * Additional imports to add to the classes' imports.
	 */
	private final String userImports;
	
	/**
	 * userCode Code typed by the user in the class' code in addition to the
	 * automatically generated code(will appear at the end of the generated
	 * class).
	 */
	private final String userCode;
	
	public JavaEntityGeneratorBase(AFSDirectory folder,String className,String userImports,String userCode,boolean isFolder) {
		// With isFolder the file goes into a subfolder named after the class, and the package
		// gains that name. Example: package path "a.b", class "Foo" gives folder "Foo", package
		// "a.b.Foo" and file "Foo.java". Without it the package is "a.b" and the file sits
		// directly in the folder.
		super(folder,isFolder?className:null,className+FILE_EXTENSION);
		this.packageName = folder.getPackagePath()+(isFolder?"."+className:""); 
		this.className = className;
		this.userImports = userImports;
		this.userCode = userCode;
	}
	
	@Override
	public String generate() throws GeneratorException {
		DataNode data = newRootDataNode();
		// Subclass attributes are added before escaping, so user code they set is escaped as well.
		data = addCustomAttributes(data);
		String userCode = data.get(USER_CODE_KEY);
		// Example: "x$1" becomes "x$$1". Null or empty user code is passed on unchanged.
		if (userCode != null && !userCode.isEmpty()) {
			// Escape each $ in the user code as $$ for GenFile.
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < data.get(USER_CODE_KEY).length(); i++) {
				final char c = data.get(USER_CODE_KEY).charAt(i);
				if (c == '$') {
					builder.append("$$");
				} else {
					builder.append(c);
				}
			}
			data.put(USER_CODE_KEY, builder.toString());
		}		
		return generateFile(data, getFileType());
	}

	/**
	 * Add custom attributes to the data node
	 * @param data
	 * @return the data node
	 */
	protected DataNode addCustomAttributes(DataNode data) {
		data.put(PACKAGE_NAME_KEY,packageName);
		data.put(CLASS_NAME_KEY,className);
		data.put(USER_IMPORTS_KEY,userImports);
		data.put(USER_CODE_KEY,userCode);		
		return data;
	}

	/**
	 * Get gen file type
	 *  
	 * @return the gen file type
	 */
	protected abstract GenFileType getFileType();
	
}
