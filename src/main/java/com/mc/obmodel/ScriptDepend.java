package com.mc.obmodel;

/**
 * A dependency of a script element.
 */
public class ScriptDepend extends DataObject {
}
