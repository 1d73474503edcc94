// Stand-in for the host platform: the SDK's marker for deprecated extension API.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a type or method of the SDK as deprecated. */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SdkDeprecated {
}
