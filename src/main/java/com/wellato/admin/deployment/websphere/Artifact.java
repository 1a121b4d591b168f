package com.wellato.admin.deployment.websphere;

import java.io.File;

/**
 * An archive to install: its type (1 = EAR, 2 = WAR, 3 = JAR), where it lies, the application
 * name and whether its JSPs are precompiled.
 */
public class Artifact {

    private int type;
    private File sourcePath;
    private String appName;
    private boolean precompile;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public File getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(File sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isPrecompile() {
        return precompile;
    }

    public void setPrecompile(boolean precompile) {
        this.precompile = precompile;
    }
}
