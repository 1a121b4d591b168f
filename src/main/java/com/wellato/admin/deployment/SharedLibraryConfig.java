/*
 * Holds the settings of one shared library: a name fixed at construction, plus a class path and an
 * isolated-class-loader flag that the setters may change later.
 */
package com.wellato.admin.deployment;

public class SharedLibraryConfig {

	private final String sharedLibraryName;
	/**
	 * Null until setSharedLibraryClassPath is called, since the constructor gives no default.
	 */
	private String sharedLibraryClassPath;
	/**
	 * False until setIsolatedClassLoaderRequired sets it.
	 */
	private boolean isolatedClassLoaderRequired;

	public SharedLibraryConfig(String sharedLibraryName) {
		this.sharedLibraryName = sharedLibraryName;
	}

	public String getSharedLibraryName() {
		return sharedLibraryName;
	}

	public String getSharedLibraryClassPath() {
		return sharedLibraryClassPath;
	}

	public void setSharedLibraryClassPath(String sharedLibraryClassPath) {
		this.sharedLibraryClassPath = sharedLibraryClassPath;
	}

	public boolean isIsolatedClassLoaderRequired() {
		return isolatedClassLoaderRequired;
	}

	public void setIsolatedClassLoaderRequired(boolean isolatedClassLoaderRequired) {
		this.isolatedClassLoaderRequired = isolatedClassLoaderRequired;
	}
}
