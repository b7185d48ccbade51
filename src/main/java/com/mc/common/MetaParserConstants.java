package com.mc.common;

/**
 * Names used in test-case metadata files
 */
public interface MetaParserConstants {
}
