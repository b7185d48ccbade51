package com.mc.test.common;

/**
 * Maps to the text helper in the framework.
 */
public interface ITextHelper {

}
