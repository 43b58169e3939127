/*
 * Defines an annotation with no elements that is used only to mark methods.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps the marker readable through reflection, such as
 * Method.isAnnotationPresent, while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface RuntimeMethodMarker {
}
