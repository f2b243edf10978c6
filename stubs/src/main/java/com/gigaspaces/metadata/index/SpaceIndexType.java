// Stand-in for the GigaSpaces index type of this name, which no registry here serves.
package com.gigaspaces.metadata.index;

public enum SpaceIndexType {
	/**
	 * Only BASIC here; GigaSpaces also defines NONE.
	 */
	BASIC
}
