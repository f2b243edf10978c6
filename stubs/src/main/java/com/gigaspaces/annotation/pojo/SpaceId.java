// Stand-in for the GigaSpaces annotation of this name, which no registry here serves.
package com.gigaspaces.annotation.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpaceId {
	/**
	 * No default here, unlike GigaSpaces, where it is false.
	 */
	boolean autoGenerate();
}
