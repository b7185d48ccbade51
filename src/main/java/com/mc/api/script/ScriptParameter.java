package com.mc.api.script;

import com.mc.common.DataNode;

/**
 * Class representing script or custom command input/output parameter with its name and type.
 *
 * @param <T> type of script parameter value
 */
public class ScriptParameter<T>
{
    /**
     * Keys written by toDataNode and read back by fromDataNode; renaming one stops stored
     * parameters from being read.
     */
    public static final String VARIABLE_NODE = "Variable";
    public static final String VARIABLE_TYPE = "type";
    public static final String VARIABLE_DEFAULT_VALUE = "default";

    /**
     * Not final because setName can rename the parameter; toString and toDataNode use the current
     * name.
     */
    private String m_name;
    private final Class<T> m_type;
    private final String m_value;

    private ScriptParameter(String name, Class<T> type, String value)
    {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public Class<T> getType()
    {
        return m_type;
    }

    /**
     * Returns the value of the parameter. If the type is not supported (it should be {@code java.lang.String}, {@code java.lang.Boolean},
     * {@code java.lang.Integer} or {@code com.mc.api.script.DatasetVariable}) the exception is thrown.
     *
     * @return Object which this parameter represents, must cast this before using.
     */

    public T getValue()
    {
        // The checks run in this order, so a type that is a supertype of several supported
        // classes, such as Object, takes the String branch.
        if (m_type.isAssignableFrom(String.class))
        {
            return (T) m_value;
        }

        if (m_type.isAssignableFrom(Boolean.class))
        {
            // Only "true", ignoring case, gives true; any other text or null gives false.
            return (T) Boolean.valueOf(m_value);
        }

        if (m_type.isAssignableFrom(Integer.class))
        {
            try
            {
                return (T) Integer.valueOf(m_value);
            }
            catch (final NumberFormatException e)
            {
                // Text that does not parse as an integer, including null, yields 0.
                return (T) new Integer(0);
            }
        }

        if (m_type.isAssignableFrom(DatasetVariable.class))
        {
            try
            {
                return (T) DatasetVariable.createDatasetVariable(m_value);
            }
            catch (final Exception e)
            {
                return (T) new String();
            }
        }

        throw new IllegalStateException("Unsupported parameter type: " + m_type);
    }

    /**
     * Returns string type value of parameter.
     *
     * @return string representing parameter value
     */

    public String getValueAsString()
    {
        return m_value;
    }

    public static ScriptParameter<Boolean> create(String name, Boolean value)
    {
        // The value is unboxed, so null throws NullPointerException.
        return create(name, Boolean.class, Boolean.toString(value));
    }

    public static ScriptParameter<Integer> create(String name, Integer value)
    {
        // The value is unboxed, so null throws NullPointerException.
        return create(name, Integer.class, Integer.toString(value));
    }

    public static ScriptParameter<String> create(String name, String value)
    {
        return create(name, String.class, value);
    }

    /**
     * Creates {@code ScriptParameter} instance with given name, type and value.
     *
     * @param name parameter name
     * @param type parameter type
     * @param value string representing parameter value
     * @return new {@code ScriptParameter} instance
     */

    public static <T> ScriptParameter<T> create(String name, Class<T> type, String value)
    {
        return new ScriptParameter<T>(name, type, value);
    }

    /**
     * Object identification should be same as this parameter's name.
     *
     * @return The parameter's name.
     */

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Creates new {@code DataNode} object containing this parameter data.
     *
     * @return new {@code DataNode} object containing this parameter data
     */

    public DataNode toDataNode()
    {
        final DataNode variableNode = new DataNode(VARIABLE_NODE, getName());
        // The type is stored by simple name, which is the only form fromDataNode matches.
        variableNode.put(VARIABLE_TYPE, m_type.getSimpleName());

        if (m_type.isAssignableFrom(String.class))
        {
            variableNode.putString(VARIABLE_DEFAULT_VALUE, (String) getValue());
        }
        else if (m_type.isAssignableFrom(Boolean.class))
        {
            variableNode.putBool(VARIABLE_DEFAULT_VALUE, (Boolean) getValue());
        }
        else if (m_type.isAssignableFrom(Integer.class))
        {
            variableNode.putInt(VARIABLE_DEFAULT_VALUE, (Integer) getValue());
        }
        else if (m_type.isAssignableFrom(DatasetVariable.class))
        {
            // Stores the raw text instead of the parsed variable, so fromDataNode can recreate the
            // parameter from the same string.
            variableNode.putString(VARIABLE_DEFAULT_VALUE, getValueAsString());
        }
        else
        {
            throw new IllegalStateException("Unsupported parameter type: " + m_type);
        }

        return variableNode;
    }

    /**
     * Creates new {@code ScriptParameter} instance from given data containing this parameter data.
     *
     * @param variableNode {@code DataNode} with parameter data
     * @return new {@code ScriptParameter} instance parsed from {@code DataNode} object
     */

    public static ScriptParameter<?> fromDataNode(final DataNode variableNode)
    {
        // Only the four simple names that toDataNode writes for the supported types are accepted;
        // anything else throws.
        final String type = variableNode.get(VARIABLE_TYPE);
        if (type.equals(String.class.getSimpleName()))
        {
            return ScriptParameter.create(variableNode.getName(), variableNode.getString(VARIABLE_DEFAULT_VALUE));
        }
        else if (type.equals(Boolean.class.getSimpleName()))
        {
            return ScriptParameter.create(variableNode.getName(), variableNode.getBool(VARIABLE_DEFAULT_VALUE));
        }
        else if (type.equals(Integer.class.getSimpleName()))
        {
            return ScriptParameter.create(variableNode.getName(), variableNode.getInt(VARIABLE_DEFAULT_VALUE));
        }
        else if (type.equals(DatasetVariable.class.getSimpleName()))
        {
            return ScriptParameter.create(variableNode.getName(), DatasetVariable.class, variableNode.getString(VARIABLE_DEFAULT_VALUE));
        }
        else
        {
            throw new IllegalArgumentException("Unsupported parameter type: " + type);
        }
    }
}
