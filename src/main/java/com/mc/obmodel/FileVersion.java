package com.mc.obmodel;

/**
 * A version of a project file.
 */
public class FileVersion extends DataObject {
}
