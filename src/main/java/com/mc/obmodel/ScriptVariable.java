package com.mc.obmodel;

/**
 * A variable of a script element.
 */
public class ScriptVariable extends DataObject {
}
