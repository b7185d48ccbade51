package com.mc.api.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Annotate {@link Action}s with the StartState they're expected to be run
 * in.
 *
 */
@Target({ElementType.TYPE})
public @interface StartState
{
	// Class of the state the annotated action expects to be started in.
	Class<?> value();
}
