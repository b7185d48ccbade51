/*
 * Declares the DataNode save and load contract for script elements; subclasses implement the
 * overloads that take a recursive flag and the visible-field list, and the short overloads here
 * pass recursive as false.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;

public abstract class ElementHelper {
    abstract public DataNode toDataNode(boolean recursive);

    abstract public DataNode toDataNode(DataNode dataNode, boolean recursive);

    abstract public void fromDataNode(DataNode dataNode, boolean recursive);

    abstract public String[] getVisisbleFields();

    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    public DataNode toDataNode() {
        return toDataNode(false);
    }

    public DataNode toDataNode(DataNode dataNode) {
        return toDataNode(dataNode, false);
    }
}
