package com.mc.common;

/**
 * Names used in project files
 */
public interface ProjectParserConstants {
}
