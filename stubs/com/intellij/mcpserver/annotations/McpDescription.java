/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.mcpserver.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface McpDescription {
    String description();
}
