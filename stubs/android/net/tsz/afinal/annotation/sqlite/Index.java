/*
 * Stand-in for the afinal ORM annotation of the same name (no registry serves afinal):
 * marks an indexed column; the stand-in FinalDb does not use it.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {

}
