package com.mc.obmodel;

/**
 * An override of a script element.
 */
public class ScriptElementOverride extends DataObject {
}
