package com.mc.api.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be added to an action to specify the final state of the
 * action, i.e. the state the device is expected to reach when the run method
 * completes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EndState
{
    /**
     * The final state of the action
     * 
     * @return the final state
     */
    Class<?> value();
}
