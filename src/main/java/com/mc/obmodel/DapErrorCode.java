package com.mc.obmodel;

/**
 * An error code of the device servers.
 */
public class DapErrorCode extends DataObject {
}
