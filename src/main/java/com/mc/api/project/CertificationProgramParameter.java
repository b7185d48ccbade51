/*
 * Holds one parameter of a certification program (name, description, type, required flag, sequence
 * number and selectable values) and converts it to and from a DataNode tree. toDataNode writes the
 * scalar fields as string entries of a "parameter" node, plus a "values" child with one "value"
 * child per option. fromDataNode reads the same keys back and rebuilds the object through the
 * constructor and setters, so both methods must use the same key names.
 */
package com.mc.api.project;

import com.mc.common.DataNode;
import com.mc.common.util.xml.DataNodeUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Represents a parameter of a certification program.
 */
public class CertificationProgramParameter
{
	public enum ParameterType
	{
		TEXT, FILE, LIST;
	}
	
	private String m_name;
	private String m_description;
	private ParameterType m_type;
	/**
	 * Position of the parameter in its list; toDataNode writes it under "number" and fromDataNode
	 * passes it back to the constructor.
	 */
	private int m_seqenceNumber;
	private boolean m_isRequired;
	private Collection<String> m_values;

	/**
	 * Constructor.
	 * @param sequenceNumber - The sequence number of the parameter. This represents the
	 * order of the parameter in the list.
	 */
	public CertificationProgramParameter(int sequenceNumber)
	{
		m_seqenceNumber = sequenceNumber;
		m_name = "";
		m_description = "";
		m_type = ParameterType.TEXT;
		m_isRequired = false;
		// Starts as an immutable empty list, so a parameter whose values are never set serializes
		// an empty "values" node.
		m_values = Collections.emptyList();
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public boolean isRequired()
	{
		return m_isRequired;
	}
	
	public int getSeqenceNumber()
	{
		return m_seqenceNumber;
	}
	
	public ParameterType getType()
	{
		return m_type;
	}
	
	/**
	 * @return a Collection of values representing the options that the tester can choose from
	 * for the attribute.  This is intended to be used with the LIST ParameterType.
	 */
	public Collection<String> getValues()
	{
		// Returns the collection handed to setValues itself, so later changes the caller makes to
		// it show up here and in toDataNode.
		return m_values;
	}
	
	public void setValues(Collection<String> values)
	{
		if (values == null)
		{
			throw new IllegalArgumentException("No values specified");
		}
		
		m_values = values;
	}
	
	public void setType(ParameterType type)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("No type specified");
		}
		
		m_type = type;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public void setDescription(String description)
	{
		m_description = description;
	}
	
	public void setSeqenceNumber(int seqenceNumber)
	{
		m_seqenceNumber = seqenceNumber;
	}

	public void setRequired(boolean isRequired)
	{
		m_isRequired = isRequired;
	}
	
	public DataNode toDataNode()
	{
		DataNode dataNode = new DataNode("parameter");
		
		dataNode.put("type", getType().toString());
		dataNode.put("paramName", getName());
		// Numbers and flags are stored as strings, e.g. sequence number 3 becomes "3" and a
		// required parameter gets "true"; fromDataNode parses them back with Integer.valueOf and
		// Boolean.valueOf.
		dataNode.put("number", String.valueOf(getSeqenceNumber()));
		dataNode.put("isRequired", String.valueOf(isRequired()));
		dataNode.put("description", getDescription());
		
		DataNode valuesNode = new DataNode("values");
		for(String value : m_values)
		{
			DataNode valueNode = new DataNode("value");
			valueNode.putString("string", value);
			
			valuesNode.addChild(valueNode);
		}
		dataNode.addChild(valuesNode);
		
		return dataNode;
	}
	
	public static CertificationProgramParameter fromDataNode(DataNode node)
	{
		if (node == null)
		{
			throw new IllegalArgumentException("No node specified");
		}
		
		String typeString = node.get("type");
		// The stored string must be a constant name exactly as toDataNode writes it, e.g. "LIST".
		ParameterType type = ParameterType.valueOf(typeString);
		if (type == null)
		{
			throw new IllegalArgumentException("Unknown certificaion parameter type: " + typeString);
		}
		
		int number = Integer.valueOf(node.get("number"));
		String name = node.get("paramName");
		// Boolean.valueOf gives true only for "true" in any letter case; any other value, or none,
		// gives false.
		boolean isRequired = Boolean.valueOf(node.get("isRequired"));
		String description = node.get("description");
	
		// The dotted path follows the values, value, string nesting that toDataNode builds.
		Collection<String> values = DataNodeUtils.getValues(node, "values.value.string");
		
		CertificationProgramParameter result = new CertificationProgramParameter(number);
		result.setType(type);
		result.setName(name);
		result.setDescription(description);
		result.setRequired(isRequired);
		result.setValues(values);
		
		return result;
	}
}
