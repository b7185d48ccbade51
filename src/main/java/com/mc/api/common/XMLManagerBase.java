/*
 * Loads XML resources from the class path into typed objects and caches them per manager. Each
 * manager registers itself in a static map against its object class, and that class's lower-cased
 * simple name is the XML node name it handles. A path is normalized to a .xml resource, parsed
 * into a DataNode, passed to the subclass's buildObject, and tracked under the object's path,
 * replacing any earlier cache entry. When no manager has the path cached, the static
 * xmlObjectFactory picks a manager by the document's top element.
 */
package com.mc.api.common;

import com.mc.api.common.codegen.XMLParser;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.common.io.ListingService;
import com.mc.api.util.NameUtils;
import com.mc.common.CopyOnWriteHashMap;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public abstract class XMLManagerBase<Obj extends IXMLObjectBase> extends ObjectManagerBase<Obj, NoSuchResourceException> {
	
	public static final String EXTENSION = ".xml";
	
	public static final String ROOT_NODE = "root";
	
	/**
	 * Filled by every constructor and never cleared in this class, so each manager built stays
	 * registered.
	 */
	private static final Map<XMLManagerBase<?>, Class<?>> managers = new CopyOnWriteHashMap<XMLManagerBase<?>, Class<?>>();
	
	public static IXMLObjectBase xmlObjectFactory(String str) throws NoSuchResourceException {
		IXMLObjectBase xmlObject = null;
		
		if(str == null)
			str = "";
		
		String filePath = XMLManagerBase.getFilePath(str);
		String fileName = XMLManagerBase.getFileName(str);
		
		// A cached object wins: the first manager holding the file path returns it without
		// re-parsing.
		for(XMLManagerBase<?> mgr: managers.keySet())
			if((xmlObject = mgr.get(filePath)) != null)
				break;
		
		if(xmlObject == null){
			DataNode dataNode = XMLManagerBase.parse(filePath);
			
			// A null type, from a failed parse or an empty root, leads straight to the not-found
			// exception.
			String type = XMLManagerBase.findType(dataNode);
			if(type != null){
				for(XMLManagerBase<?> mgr: managers.keySet())
					if(type.equals(mgr.getNodeName()) && (xmlObject = mgr.factory(filePath, dataNode)) != null)
						break;
			}
		}
		
		if(xmlObject == null)
			throw new NoSuchResourceException("XML [" + (str != null && str.length() > 0? NameUtils.toUserFriendlyPath(str) : str) + "] not found");
			
		
		return xmlObject;
	}
	
	
	protected XMLManagerBase(Class<Obj> clazz){
		
		// Registration happens in the base constructor, so xmlObjectFactory and getNodeName can
		// use this manager from then on.
		managers.put(this, clazz);
	}
	
	protected synchronized Collection<Obj> factoryAll(String namespace) {
		Collection<Obj> xmls = new HashSet<Obj>();
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		String rootPath = NameUtils.getNormalizedPath(namespace);
		// The first character of the normalized path is dropped before the class-loader lookup, as
		// parse also does.
		rootPath = rootPath.substring(1);
		
		URL root = null;
		
		if(loader != null)
			root = loader.getResource(rootPath);	
		else
			root = ClassLoader.getSystemResource(rootPath);
		
		
		Collection<String> children = ListingService.instance.listChildren(root);
		
		// A child that fails to load is logged and skipped, so the result holds only the objects
		// that were built.
		for(String child: children){
			try {
				String resourcePath = NameUtils.getNormalizedPath(namespace + child);
				
				Obj o = this.factory(resourcePath);
				xmls.add(o);
			} catch (NoSuchResourceException e) {
				Log.error(e);
			}
		}
		
		return xmls;
	}
	
	public synchronized Obj factory(String str) throws NoSuchResourceException {
		if(str == null || str.length() == 0)
			throw new NoSuchResourceException("DataNode XML path is null");
		
		String filePath = XMLManagerBase.getFilePath(str);
		String fileName = XMLManagerBase.getFileName(str);
		
		String key = this.buildKey(filePath);
		
		// The file is parsed even when the path is already cached; the delegate then replaces the
		// cached object.
		DataNode dataNode = XMLManagerBase.parse(filePath);
		
		if(dataNode != null)
			return this.factory(str, dataNode);
		
		throw new NoSuchResourceException("DataNode for XML [" + NameUtils.toUserFriendlyPath(str)+ "] is null");
	}
	
	private synchronized Obj factory(String str, DataNode dataNode) throws NoSuchResourceException {
		if(str == null)
			str = "";
		
		String filePath = XMLManagerBase.getFilePath(str);
		String fileName = XMLManagerBase.getFileName(str);
		
		String key = this.buildKey(filePath);
		
		// Removing the entry first lets track succeed under this key. If the object's own path
		// maps to a different key that is already in use, track fails and an IllegalStateException
		// follows.
		if(this.nameCache.containsKey(key)){
			Log.trace(this.getClass(), "XMLCache", "Overwriting existing cache for " + key);
			this.nameCache.remove(key);
		}
		
		Obj object = this.buildObject(filePath, dataNode);
		
		if(object != null){
			
			boolean tracked = this.track(object.getPath(), object);
			
			if(!tracked)
				throw new IllegalStateException("An instance of " + object.getPath() + " (" + object + ") already exists");
		}
		else
			throw new NoSuchResourceException("XML [" + (str != null && str.length() > 0? NameUtils.toUserFriendlyPath(str) : str) + "] not found");
		
		return object;
	}
	
	abstract protected Obj buildObject(String filePath, DataNode dataNode);
	
	@Override
	protected boolean untrack(Obj object) {
		return super.untrack(object.getPath(), object);
	}
	
	protected String getNodeName(){
		// Null for a manager missing from the registry; for a class named Config the node name is
		// config.
		Class<?> clazz = managers.get(this);
		return clazz != null? clazz.getSimpleName().toLowerCase(): null;
	}
	
	@Override
	final synchronized void flush(){
		super.flush();
	}
	
	private static String getFilePath(String str){
		str = NameUtils.getNormalizedPath(str);
		
		String stripTerm = "/src";
		
		// A normalized input of /src/a/b becomes /a/b.xml, while /a/b.xml is returned as is.
		if(str.startsWith(stripTerm))
			str = str.substring(stripTerm.length());
		
		if(str.endsWith(EXTENSION))
			return str;
		
		return str + EXTENSION;
	}
	
	private static String getFileName(String str){
		
		str = XMLManagerBase.getFilePath(str);
		
		str = NameUtils.stripExtension(str);
		
		// Keeps the segment after the last dot of the extension-free path, so a.b.Foo gives
		// Foo.xml; with no dot the whole path is kept.
		return str.substring(str.lastIndexOf(".") + 1) + EXTENSION;
	}
	
	private static String findType(DataNode dataNode){
		
		String type = null;
		
		if(dataNode != null){
			// A root wrapper is skipped by recursing into its first child, so the type is the
			// first non-root category on that chain.
			if(ROOT_NODE.equals(dataNode.getCategory())){
				DataNode child = dataNode.getFirstChild();
				
				type = XMLManagerBase.findType(child);
			}
			else
				type = dataNode.getCategory();
		}
		
		return type;
	}
	
	private static DataNode parse(String filePath){
		DataNode dataNode = null;
		
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream ins = null;
		
		filePath = NameUtils.getNormalizedPath(filePath);
		// The leading character of the normalized path is removed before the resource lookup.
		filePath = filePath.substring(1);
		
		// if the resource is not found, retry once with the cleaned-up path
		for(int i = 0; i <= 1; i++){
			if(loader != null)
				ins = loader.getResourceAsStream(filePath);	
			else
				ins = ClassLoader.getSystemResourceAsStream(filePath);
			
			// The loop stops at the first hit or after the second attempt, and only the second
			// attempt uses the checkPath form.
			if(ins != null || i >= 1)
				break;
			
			filePath = checkPath(filePath);
		}
		
		if(ins != null){
			try {
				XMLParser parser = new XMLParser();
				// A parse failure is logged and null is returned, which both callers treat as not
				// found.
				parser.parse(ins);
				
				dataNode = parser.getDataNode();
				
			} catch (ParserException e) {
				Log.error(e);
			}
		}
		
		return dataNode;
	}
	
	/**
	 * Normalizes path separators to '/' and replaces spaces in the file name with underscores
	 * @param refPath path to clean
	 * @return refPath with '/' separators and spaces in the file name replaced with underscores
	 */
	public static String checkPath(String refPath){
		if(refPath != null){
			//insure that both path separators are formatted in the same manner so that we can split the string
			refPath = refPath.replace("\\", "/");
			
			String[] parts = refPath.split("/");
			
			if(parts != null && parts.length > 0){
				String fileName = parts[parts.length - 1];
				fileName = fileName.replace(" ", "_");
			
				// Rebuilds the path from its segments so that only the last one changes: a\b/My
				// File.xml becomes a/b/My_File.xml.
				refPath = parts[0];
				
				for(int i = 1; i < parts.length - 1; i++)
					refPath += "/" + parts[i];
				
				refPath += "/" + fileName;
			}
		}
		
		return refPath;
	}
}
