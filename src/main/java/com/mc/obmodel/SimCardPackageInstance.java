package com.mc.obmodel;

/**
 * A SIM card of a package.
 */
public class SimCardPackageInstance extends DataObject {
}
