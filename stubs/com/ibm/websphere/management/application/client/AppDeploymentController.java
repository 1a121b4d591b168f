/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an EAR's META-INF/application.xml and offers the tasks that map its modules: shared
 * libraries for every module, and message binding JNDI names for EJB modules.
 */
public class AppDeploymentController {

    private final String appName;
    private final List<AppDeploymentTask> tasks = new ArrayList<>();
    private final Hashtable<String, Object> savedResults = new Hashtable<>();
    private int current = -1;

    private AppDeploymentController(String appName, List<String> webModules, List<String> ejbModules) {
        this.appName = appName;
        List<String[]> libraryRows = new ArrayList<>();
        libraryRows.add(new String[] { "module", "uri", "sharedLibraries" });
        List<String[]> bindingRows = new ArrayList<>();
        bindingRows.add(new String[] { "EJBModule", "EJB", "uri", "listenerPort", "JNDI" });
        for (String uri : webModules) {
            libraryRows.add(new String[] { uri, uri + ",WEB-INF/web.xml", "" });
        }
        for (String uri : ejbModules) {
            libraryRows.add(new String[] { uri, uri + ",META-INF/ejb-jar.xml", "" });
            bindingRows.add(new String[] { uri, uri.replaceFirst("\\.jar$", ""), uri + ",META-INF/ejb-jar.xml", "", "" });
        }
        tasks.add(new AppDeploymentTask("MapSharedLibForMod", libraryRows.toArray(new String[0][])));
        tasks.add(new AppDeploymentTask("BindJndiForEJBMessageBinding", bindingRows.toArray(new String[0][]), 4));
    }

    /**
     * This stub ignores the preferences and builds only two tasks, MapSharedLibForMod and
     * BindJndiForEJBMessageBinding, from application.xml, whereas the IBM controller offers many
     * more deployment tasks and honours preferences such as the locale.
     */
    public static AppDeploymentController readArchive(String archive, Hashtable preferences) throws AppDeploymentException {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry descriptor = zip.getEntry("META-INF/application.xml");
            if (descriptor == null) {
                throw new IllegalArgumentException("no META-INF/application.xml in " + archive);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(descriptor));
            NodeList names = document.getElementsByTagName("display-name");
            String name = names.getLength() > 0 ? names.item(0).getTextContent().trim()
                    : new File(archive).getName().replaceFirst("\\.ear$", "");
            List<String> webModules = new ArrayList<>();
            List<String> ejbModules = new ArrayList<>();
            NodeList webUris = document.getElementsByTagName("web-uri");
            for (int i = 0; i < webUris.getLength(); i++) {
                webModules.add(webUris.item(i).getTextContent().trim());
            }
            NodeList ejbs = document.getElementsByTagName("ejb");
            for (int i = 0; i < ejbs.getLength(); i++) {
                ejbModules.add(((Element) ejbs.item(i)).getTextContent().trim());
            }
            return new AppDeploymentController(name, webModules, ejbModules);
        } catch (Exception e) {
            throw new AppDeploymentException("Cannot read archive " + archive, e);
        }
    }

    public AppDeploymentTask getFirstTask() {
        current = 0;
        return tasks.get(0);
    }

    public AppDeploymentTask getNextTask() {
        return ++current < tasks.size() ? tasks.get(current) : null;
    }

    /** Lists every required cell that is still empty in an enabled task. */
    public String[] validate() {
        List<String> messages = new ArrayList<>();
        for (AppDeploymentTask task : tasks) {
            if (task.isTaskDisabled()) {
                continue;
            }
            String[][] data = task.getTaskData();
            for (int row = 1; row < data.length; row++) {
                for (int column : task.getRequiredColumns()) {
                    if (data[row][column] == null || data[row][column].isEmpty()) {
                        messages.add(task.getName() + ": " + data[0][column] + " of " + data[row][0] + " is required");
                    }
                }
            }
        }
        return messages.toArray(new String[0]);
    }

    public void saveAndClose() {
        savedResults.put("appname", appName);
        for (AppDeploymentTask task : tasks) {
            if (!task.isTaskDisabled()) {
                savedResults.put(task.getName(), task.getTaskData());
            }
        }
    }

    public Hashtable getAppDeploymentSavedResults() {
        return savedResults;
    }
}
