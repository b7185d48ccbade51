/*
 * Base for objects built from a parsed XML file and identified by its file path. The constructor
 * keeps only the single child node named after its manager's node name, and the value accessors
 * read from that node. Equality and hashing both use the path, so they agree.
 */
package com.mc.api.common;

import com.mc.api.project.Project;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.util.xml.DataNodeUtils;

public abstract class XMLBackedObjectBase extends ObjectBase implements IXMLObjectBase {
	
	private final String filePath;
	
	protected final DataNode dataNode;
	
	protected XMLBackedObjectBase(XMLManagerBase<?> manager, String filePath, DataNode dataNode){
		if(dataNode == null)
			throw new IllegalArgumentException("dataNode is null");
		
		if(filePath == null)
			throw new IllegalArgumentException("filePath is null");
		
		// Exactly one matching child is required; zero or several are rejected.
		DataNode[] children = dataNode.findChildren(manager.getNodeName());
		if(children.length != 1)
			throw new IllegalArgumentException("dataNode does not contain " + this.getClass().getSimpleName().toLowerCase() + " for file " + filePath);
		
		this.filePath = filePath;
		this.dataNode = children[0];
	}

	public String getName() {
		return NameUtils.getUserFriendlyNameFromPath(NameUtils.stripExtension(this.filePath));
	}
	
	public String getPath(){
		return this.filePath;
	}
	
	public String getID(){
		return this.getPath();
	}
	
	public Project getProject(){
		// The owning project is looked up from the extension-free path in package form.
		return Project.get(NameUtils.toPackagePath(NameUtils.stripExtension(this.getPath())));
	}
	
	/**
	 * Two objects are equal when their {@link #getID()} values are equal.
	 */
	@Override
	public boolean equals(Object o){
		
		if(o instanceof XMLBackedObjectBase)
			return this.getID().equals(((XMLBackedObjectBase)o).getID());
		
		return false;
	}
	
	@Override
	public int hashCode(){
		
		return this.getID().hashCode();
	}
	
	protected String getValue(String key){
		return DataNodeUtils.getValue(this.dataNode, key);
	}
	
	protected int getIntValue(String key){
		// A missing or non-numeric value yields 0, since Integer.valueOf throws
		// NumberFormatException for both null and bad text.
		try{return Integer.valueOf(this.getValue(key));}
		catch(NumberFormatException e){}
		
		return 0;
	}
	
}
