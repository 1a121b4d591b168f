/*
 * Drives the WebLogic REST management API over HTTP to deploy, redeploy and undeploy application
 * archives, create, check and remove JDBC data sources, list server groups and deployed apps, and
 * start or activate edit sessions. Each request builds a fresh HTTP client carrying the headers
 * from getDefaultHeaders and targets the host URL from getHostUrl, both read from the deployment
 * config captured in the constructor. Asynchronous deploy and undeploy calls return a generated id
 * that deployStatusUrls maps to the progress link the server reports, and getDeployementStatus and
 * reDeploy poll that link for its state. The server group selection is a comma-separated string in
 * which cluster names carry a " (Cluster)" suffix, matching the names getServerGroups produces;
 * getSelectedServerGroupsDetails turns it into target identities for both deployments and data
 * sources.
 */
package com.wellato.admin.deployment.weblogic;

import com.wellato.admin.deployment.AbstractKonyDeployer;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.RandomUtil;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KonyWeblogicDeployer extends AbstractKonyDeployer {
    public static final String PREFER_HEADER = "Prefer";
    public static final String RESPOND_ASYNC = "respond-async";
    public static final String URI_SEPARATOR = "/";
    public static final String FIELDS = "fields";
    public static final String LINKS = "links";
    public static final String NAME = "name";
    public static final String TARGETS = "targets";
    public static final String IDENTITY = "identity";
    public static final String SERVERS = "servers";
    public static final String CLUSTERS = "clusters";
    private static final Logger LOGGER = Logger.getLogger(KonyWeblogicDeployer.class);
    /**
     * Upper bound of the connection pool set in getHTTPBodyForConnectionPool, which always starts
     * the pool at one connection.
     */
    private static final int MAX_CAPACITY = 25;
    /**
     * Milliseconds reDeploy waits before each poll of the undeploy state. getDeployementStatus
     * uses its own ten-second interval instead.
     */
    private static final int SLEEP_TIME = 5000;
    /**
     * Seconds before an idle pooled connection is reclaimed, sent as
     * inactiveConnectionTimeoutSeconds.
     */
    private static final int CONNECTION_TIMEOUT = 120;
    private static final String EDIT_URL = "/management/weblogic/latest/edit";
    private static final String DATASOURCE_EDIT_URL = "/management/weblogic/latest/edit/JDBCSystemResources";
    /**
     * Splits the selected server group string and also joins field names in the fields query
     * parameter, e.g. "name,cluster".
     */
    private static final String SEPARATOR = ",";
    /**
     * Suffix that marks a name as a cluster rather than a standalone server. getServerGroupName
     * appends it, and fetchDetails and isServergroupPresentInSelectedServergroups look for it in
     * the selection.
     */
    private static final String CLUSTER_INFO = " (Cluster)";

    /**
     * Maps each generated deployment id to the progress URL the server returned for it. Entries
     * are added by deploy and unDeploy and nothing in this class removes them, so ids stay
     * resolvable for the deployer's lifetime.
     */
    private final Map<String, String> deployStatusUrls = new HashMap<>();

    private final DeploymentConfig deploymentConfig;

    public KonyWeblogicDeployer(final DeploymentConfig config) {
        super(config);
        // Every helper here reads this captured config for host, credentials and selected server
        // groups, not the config passed to an individual call.
        this.deploymentConfig = super.getDeploymentConfig();
    }

    @Override
    public String deploy(DeploymentConfig config) throws DeploymentException {
    	LOGGER.I().infoLog(Logger.T, "Initiating deployment of: " + config.getAppName());
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            // Prefer: respond-async makes the server answer before the deployment finishes, with a
            // progress link in the body that updateDeploymentStatus records. The status code is
            // not checked here; a body without links fails during JSON parsing and surfaces as a
            // DeploymentException.
            CloseableHttpResponse deploymentResponse = client.execute(RequestBuilder.post(
                        getHostUrl().setPath(EDIT_URL + "/appDeployments").build()).setHeader(PREFER_HEADER, RESPOND_ASYNC)
                        .setEntity(getHttpBodyForDeployment(config)).build());

            // The returned value is the generated id, not the server's own identifier; pass it to
            // getDeployementStatus to follow progress.
            return updateDeploymentStatus(EntityUtils.toString(deploymentResponse.getEntity()));
        } catch (Exception e) {
        	LOGGER.E().errorLog(Logger.T, "Exception occurred while deploying: " + config.getAppName() + ". Exception: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    /**
     * Builds the multipart upload: a "model" JSON part with the archive's base name and its
     * targets, plus the archive itself as "sourcePath". For an app name of "/tmp/apps/foo.war",
     * the model name is "foo.war". Targets come from the constructor's config, so server groups on
     * the passed config are ignored.
     */
    private HttpEntity getHttpBodyForDeployment(DeploymentConfig config) throws IOException, DeploymentException {
        JSONObject requestBody = new JSONObject().put(NAME, new File(config.getAppName()).getName()).put(TARGETS, getSelectedServerGroupsDetails());
        return MultipartEntityBuilder.create().addTextBody("model", requestBody.toString())
                .addBinaryBody("sourcePath", new File(config.getAppName())).build();
    }

    @Override
    public String reDeploy(DeploymentConfig config) throws DeploymentException {
    	LOGGER.I().infoLog(Logger.T, "Initiating redeployment of app: " + config.getAppName());
        try {
            //undeploy the app.
            String deploymentProgressUrl = deployStatusUrls.get(unDeploy(config));
            // Sleeps before the first check, so a redeploy waits at least 5 s. The loop polls while
            // the undeploy state reads STATE_RUNNING (any case), and any end but STATE_COMPLETED
            // fails the redeploy.
            String undeployState;
            do {
                Thread.sleep(SLEEP_TIME);
                undeployState = getDeploymentProgress(deploymentProgressUrl);
            } while (undeployState.equalsIgnoreCase(DeployResponseBean.DeployStatus.STATE_RUNNING.name()));
            if (!undeployState.equalsIgnoreCase(DeployResponseBean.DeployStatus.STATE_COMPLETED.name())) {
                throw new DeploymentException("Undeployment ended in " + undeployState);
            }
            //deploy the app.
            return deploy(config);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while redeploying: " +config.getAppName() +". Exception: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    @Override
    public String reload(final DeploymentConfig config) throws DeploymentException {
        throw new DeploymentException("Reload feature is not implemented in Server Deployer for Weblogic.");
    }

    private String updateDeploymentStatus(String response) {
        // Takes the href of the first entry in the response's links array as the progress URL.
        // Missing links or an empty array throw a JSON exception, which deploy and unDeploy wrap.
        String deploymentProgressUrl = new JSONObject(response).getJSONArray(LINKS).getJSONObject(0).getString("href");
        // A random UUID keeps ids unique per call, so repeated deploys of the same app never
        // overwrite each other's progress URLs.
        String deploymentId = RandomUtil.getUUID();
        deployStatusUrls.put(deploymentId, deploymentProgressUrl);
        return deploymentId;
    }

    @Override
    public String createDatasource(DataSourceConfig dataSourceConfig) throws DeploymentException {
        try {
            // Order matters. The JDBC system resource must exist before its JDBCResource and
            // sub-resources can be posted under its name. A status outside 2xx stops the
            // sequence, as thrown exceptions do.
            createGenericDataSource(dataSourceConfig);
            setJndiName(dataSourceConfig);
            setConnectionPoolParameters(dataSourceConfig);
            setDatabaseDriverProperties(dataSourceConfig);
            createUserForDatasource(dataSourceConfig);
        } catch (Exception e) {
        	LOGGER.E().errorLog(Logger.T, "Data source creation failed with error: " + e.getMessage());
            throw new DeploymentException("data source creation failed", e);
        }
        // Success is signalled only by returning without an exception. The empty string carries no
        // data source id.
        return "";
    }

    private void createGenericDataSource(DataSourceConfig dataSourceConfig) throws DeploymentException {
        try {
            //creating JDBC System Resources
            executeChecked(RequestBuilder
                            .post(getHostUrl()
                                    .setPath(DATASOURCE_EDIT_URL)
                                    .setParameter("saveChanges", "false")
                                    .build())
                            .setEntity(getHttpBodyForCreatingDatasource(dataSourceConfig))
                            .build());

            //creating Generic JDBC Resource
            executeChecked(RequestBuilder
                            .post(getHostUrl().setPath(DATASOURCE_EDIT_URL + URI_SEPARATOR
                                    + dataSourceConfig.getDataSourceName() + URI_SEPARATOR + "JDBCResource").build())
                            .setEntity(getHttpBodyForGenericDatasource(dataSourceConfig)).build());
        } catch (Exception e) {
            // Any failure here, including the detailed status message from executeChecked, is
            // replaced by a message that names only the data source, and the cause is not
            // attached.
            throw new DeploymentException("Unable to create data source: " + dataSourceConfig.getDataSourceName());
        }
    }

    private StringEntity getHttpBodyForCreatingDatasource(final DataSourceConfig dataSourceConfig)
            throws DeploymentException {
        try {
            // Uses the same target lookup as deployments, so a data source is targeted at exactly
            // the servers and clusters an app deploy would use.
            JSONObject requestBody = new JSONObject().put(NAME, dataSourceConfig.getDataSourceName()).put(TARGETS, getSelectedServerGroupsDetails());
            return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
        } catch (DeploymentException | IOException e) {
            LOGGER.E().errorLog(Logger.T, "data source creation failed with error: " + e.getMessage());
            throw new DeploymentException("data source creation failed", e);
        }
    }

    private StringEntity getHttpBodyForGenericDatasource(DataSourceConfig dataSourceConfig) {
        JSONObject requestBody = new JSONObject().put(NAME, dataSourceConfig.getDataSourceName())
                .put("datasourceType", "Generic");
        return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
    }

    private void setJndiName(DataSourceConfig dataSourceConfig) throws IOException, URISyntaxException, DeploymentException {
        executeChecked(RequestBuilder
                        .post(getHostUrl()
                                .setPath(DATASOURCE_EDIT_URL
                                        + URI_SEPARATOR + dataSourceConfig.getDataSourceName() + URI_SEPARATOR
                                        + "JDBCResource" + URI_SEPARATOR + "JDBCDataSourceParams")
                                .build())
                        .setEntity(getHttpBodyForJndiName(dataSourceConfig)).build());
    }

    private StringEntity getHttpBodyForJndiName(final DataSourceConfig dataSourceConfig) {
        // JNDINames is a JSON array even though only one name is ever sent, e.g. ["jdbc/myDS"].
        JSONObject requestBody = new JSONObject().put("JNDINames",
                Collections.singletonList(dataSourceConfig.getDataSourceJndiName()));
        return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
    }

    private void setConnectionPoolParameters(DataSourceConfig dataSourceConfig) throws IOException, URISyntaxException, DeploymentException {
        executeChecked(
                RequestBuilder
                        .post(getHostUrl()
                                .setPath(DATASOURCE_EDIT_URL + URI_SEPARATOR + dataSourceConfig.getDataSourceName() + URI_SEPARATOR
                                        + "JDBCResource" + URI_SEPARATOR + "JDBCConnectionPoolParams")
                                .build())
                        .setEntity(getHTTPBodyForConnectionPool(dataSourceConfig))
                        .build());
    }

    private StringEntity getHTTPBodyForConnectionPool(final DataSourceConfig dataSourceConfig) {
        // The "SQL " prefix is added to both the test query and the init statement. Background
        // validation is given in milliseconds and truncated to whole seconds, so 120000 becomes
        // 120 and 1500 becomes 1.
        JSONObject requestBody = new JSONObject().put("testTableName", "SQL " + dataSourceConfig.getValidConnectionCheckSql())
                .put("initialCapacity", 1).put("maxCapacity", MAX_CAPACITY)
                .put("testConnectionsOnReserve", true)
                .put("testFrequencySeconds", TimeUnit.MILLISECONDS.toSeconds(dataSourceConfig.getBackgroundvalidationMillis()))
                .put("inactiveConnectionTimeoutSeconds", CONNECTION_TIMEOUT).put("initSql", "SQL " + dataSourceConfig.getNewConnectionSql())
                .put("wrapTypes", false);
        return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
    }

    private void setDatabaseDriverProperties(final DataSourceConfig dataSourceConfig) throws IOException, URISyntaxException, DeploymentException {
        executeChecked(RequestBuilder.post(getHostUrl().setPath(DATASOURCE_EDIT_URL + URI_SEPARATOR + dataSourceConfig.getDataSourceName() + URI_SEPARATOR + "JDBCResource" +
                        URI_SEPARATOR + "JDBCDriverParams").build()).setEntity(getHttpBodyForDatabaseDriver(dataSourceConfig)).build());
    }

    private StringEntity getHttpBodyForDatabaseDriver(final DataSourceConfig dataSourceConfig) {
        // The password travels in the driver params body, while the user name is set separately as
        // a driver property by createUserForDatasource, which runs last.
        JSONObject requestBody = new JSONObject().put("url", dataSourceConfig.getDataSourceConnectionUrl())
                .put("driverName", dataSourceConfig.getDataSourceDriverName())
                .put("password", dataSourceConfig.getDataSourcePassword());
        return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
    }

    private void createUserForDatasource(final DataSourceConfig dataSourceConfig) throws IOException, URISyntaxException, DeploymentException {
        // The repeated "properties" segment addresses the property collection under the driver's
        // properties bean; the body adds one entry named "user".
        executeChecked(
                RequestBuilder.post(getHostUrl().setPath(DATASOURCE_EDIT_URL
                        + URI_SEPARATOR + dataSourceConfig.getDataSourceName() + URI_SEPARATOR + "JDBCResource" + URI_SEPARATOR + "JDBCDriverParams"
                        + URI_SEPARATOR + "properties" + URI_SEPARATOR + "properties").build()).setEntity(getHttpBodyForDatasourceUser(dataSourceConfig)).build());
    }

    private StringEntity getHttpBodyForDatasourceUser(final DataSourceConfig dataSourceConfig) {
        JSONObject requestBody = new JSONObject().put(NAME, "user").put("value", dataSourceConfig.getDataSourceUserName());
        return new StringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public String removeDatasource(DataSourceConfig dataSourceConfig) throws DeploymentException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse removeDataSourceResponse = client.execute(RequestBuilder.delete(getHostUrl().setPath(DATASOURCE_EDIT_URL + URI_SEPARATOR + dataSourceConfig.getDataSourceName()).build()).build());

            // Only 200 counts as removed. Any other status, including other 2xx codes, is reported
            // as a failed removal.
            if (removeDataSourceResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DeploymentException("Data source removal failed");
            }
        } catch (Exception ex) {
        	LOGGER.E().errorLog(Logger.T, "Data source removal failed with error: " + ex.getMessage());
            throw new DeploymentException("Data source removal failed", ex);
        }
        return "";
    }

    @Override
    public boolean checkDatasource(String dataSourceName) throws DeploymentException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse checkDataSourceResponse = client.execute(RequestBuilder
                        .get(getHostUrl().setPath(DATASOURCE_EDIT_URL + URI_SEPARATOR + dataSourceName).setParameter(FIELDS, NAME).build()).build());

            // Any status other than 200 means the data source is treated as absent. Only a
            // transport or URI error raises an exception.
            return checkDataSourceResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
        	LOGGER.E().errorLog(Logger.T, "Data source validation failed with error: " + e.getMessage());
            throw new DeploymentException("Data source validation failed", e);
        }
    }

    @Override
    public boolean checkJMSService(String jmsService, DeploymentConfig config) {
        return false;
    }

    @Override
    public DeployResponseBean getDeployementStatus(final String deploymentId, final boolean isForcedToWaitForResults) {
        // The ten-second sleep follows every read, so even a non-waiting call blocks about ten
        // seconds before returning.
        final int sleepTime = 10000;
        String deployStatus;
        try {
            do {
                deployStatus = getDeploymentProgress(deployStatusUrls.get(deploymentId));
                Thread.sleep(sleepTime);
            } while (isForcedToWaitForResults && deployStatus.equalsIgnoreCase(DeployResponseBean.DeployStatus.STATE_RUNNING.name()));
            // Mapping: STATE_COMPLETED gives deployed, STATE_FAILED gives deploy_failed, and any
            // other state gives deploying when not waiting. A waiting call that ends on some other
            // state falls through to null.
            if (deployStatus.equalsIgnoreCase(DeployResponseBean.DeployStatus.STATE_COMPLETED.name())) {
                return new DeployResponseBean(DeployResponseBean.DeployStatus.deployed);
            } else if (deployStatus.equalsIgnoreCase(DeployResponseBean.DeployStatus.STATE_FAILED.name())) {
                return new DeployResponseBean(DeployResponseBean.DeployStatus.deploy_failed);
            } else if (!isForcedToWaitForResults) {
                return new DeployResponseBean(DeployResponseBean.DeployStatus.deploying);
            }
        } catch (InterruptedException | IOException e) {
            // An interrupted sleep or a failed progress request is reported as a failed deployment
            // rather than thrown. JSON parsing errors are not caught here.
            return new DeployResponseBean(DeployResponseBean.DeployStatus.deploy_failed);
        }
        return null;
    }

    private String getDeploymentProgress(final String url) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse deploymentProgressResponse = client.execute(RequestBuilder.get(url).build());
            // Reads only the "state" field of the progress resource; a body without it throws a
            // JSON exception to the caller.
            return new JSONObject(EntityUtils.toString(deploymentProgressResponse.getEntity())).getString("state");
        }
    }

    @Override
    public List<WebApplication> getServerApplications() throws DeploymentException {
        try {
            // The split does no trimming, so "a, b" selects " b" with a leading space, which must
            // match a server name exactly.
            Collection<String> selectedServerGroups = Arrays.asList(deploymentConfig.getServerGroups().split(SEPARATOR));
            // fields=targets,name and links=none limit each returned item to those two fields,
            // which keeps the listing small.
            JSONArray allDeployedApps = invokeURL(getHostUrl()
                    .setPath(EDIT_URL + "/appDeployments").setParameter(FIELDS, TARGETS + SEPARATOR + NAME)
                    .setParameter(LINKS, "none").build());
            return getAppsDeployedOnSelectedServerGroups(selectedServerGroups, allDeployedApps);

        } catch (Exception e) {
        	LOGGER.E().errorLog(Logger.T, "error occurred while listing the existing applications in server: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    private List<WebApplication> getAppsDeployedOnSelectedServerGroups(Collection<String> selectedServerGroups,
                                                                       JSONArray allDeployedApps) {
        List<WebApplication> appsDeployedOnSelectedServerGroups = new ArrayList<>();
        // The break after the first matching target ensures each app is listed at most once,
        // however many of its targets are selected.
        for (int allAppsIdx = 0; allAppsIdx < allDeployedApps.length(); allAppsIdx++) {
            String applicationName = allDeployedApps.getJSONObject(allAppsIdx).getString(NAME);
            JSONArray applicationServerGroups = allDeployedApps.getJSONObject(allAppsIdx).getJSONArray(TARGETS);
            for (int index = 0; index < applicationServerGroups.length(); index++) {
                if (isServergroupPresentInSelectedServergroups(applicationServerGroups.getJSONObject(index),
                        selectedServerGroups)) {
                    WebApplication webApplication = new WebApplication(applicationName);
                    // Each listed app is tagged with the whole comma-separated selection string,
                    // not the single target that matched.
                    webApplication.addServerGroup(deploymentConfig.getServerGroups());
                    appsDeployedOnSelectedServerGroups.add(webApplication);
                    break;
                }
            }
        }
        return appsDeployedOnSelectedServerGroups;
    }

    private boolean isServergroupPresentInSelectedServergroups(JSONObject serverGroup,
                                                               Collection<String> selectedServerGroups) {
        // Element 1 of the identity array holds the target's name. It is checked both as a plain
        // name and with the cluster suffix, because the selection can hold either form.
        final String serverGroupName = serverGroup.getJSONArray(IDENTITY).getString(1);
        return selectedServerGroups.contains(serverGroupName) ||
                selectedServerGroups.contains(serverGroupName + CLUSTER_INFO);
    }

    @Override
    public String unDeployApp(String webAppName) throws DeploymentException {
        // This overwrites the app name on the shared config, so later calls that read
        // deploymentConfig see the new name.
        deploymentConfig.setAppName(webAppName);
        return unDeploy(deploymentConfig);
    }

    @Override
    public String unDeploy(DeploymentConfig config) throws DeploymentException {
    	LOGGER.I().infoLog(Logger.T, "Initiating undeployment of: " + config.getAppName());
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            // The DELETE addresses the deployment by the archive's base name, the same name deploy
            // registered, so "/tmp/apps/foo.war" maps to appDeployments/foo.war.
            CloseableHttpResponse undeploymentResponse = client.execute(RequestBuilder.delete(
                        getHostUrl().setPath(EDIT_URL + "/appDeployments" + URI_SEPARATOR + new File(config.getAppName()).getName()).build()).setHeader(PREFER_HEADER, RESPOND_ASYNC)
                        .build());

            return updateDeploymentStatus(EntityUtils.toString(undeploymentResponse.getEntity()));

        } catch (Exception e) {
        	LOGGER.E().errorLog(Logger.T, "error occurred while removing the application from server: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    @Override
    public List<String> getServerGroups() throws DeploymentException {
        List<String> defaultServerGroups = new ArrayList<>();
        try {
            // Servers are listed first, then clusters. The result is the list of valid names for
            // the selection string, e.g. ["server1", "c1 (Cluster)"].
            defaultServerGroups.addAll(getServerGroupName(getHostUrl().setPath(EDIT_URL + URI_SEPARATOR + SERVERS)
                    .setParameter(FIELDS, NAME + SEPARATOR + "cluster")
                    .setParameter(LINKS, "none").build(), SERVERS));
            defaultServerGroups.addAll(getServerGroupName(getHostUrl().setPath(EDIT_URL + URI_SEPARATOR + CLUSTERS)
                    .setParameter(FIELDS, NAME + SEPARATOR + "cluster")
                    .setParameter(LINKS, "none").build(), CLUSTERS));
            return defaultServerGroups;
        } catch (IOException | URISyntaxException e) {
            LOGGER.E().errorLog(Logger.T, "error occurred while getting the server list: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    private List<String> getServerGroupName(final URI uri, String serverGroupType) throws IOException {
        List<String> serverGroupName = new ArrayList<>();
        JSONArray serverGroups = invokeURL(uri);
        for (int serverGroupsIdx = 0; serverGroupsIdx < serverGroups.length(); serverGroupsIdx++) {
            // A server that belongs to a cluster is left out, so only standalone servers appear
            // under their plain names. Every cluster is added with the suffix.
            if (SERVERS.equals(serverGroupType)) {
                if (serverGroups.getJSONObject(serverGroupsIdx).isNull("cluster")) {
                    serverGroupName.add(serverGroups.getJSONObject(serverGroupsIdx).getString(NAME));
                }
            } else {
                serverGroupName.add(serverGroups.getJSONObject(serverGroupsIdx).getString(NAME) + CLUSTER_INFO);
            }
        }
        return serverGroupName;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isWebAppRunningonServer(String webAppName) throws DeploymentException {
        // This issues a full listing request, and matching relies on WebApplication equality
        // against an instance built from the name alone.
        return getServerApplications().contains(new WebApplication(webAppName));
    }

    @Override
    public String createMessageService(DeploymentConfig config) {
        return "";
    }

    @Override
    public void deleteMessageService(DeploymentConfig config) {
    }

    @Override
    public void startSession() throws DeploymentException {
        // Posts to the change manager's startEdit endpoint and requires exactly 200. The
        // DeploymentException thrown inside is caught by the same clause and rethrown with its
        // message appended, without a cause.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse startSessionResponse = client.execute(RequestBuilder.post(
                        getHostUrl().setPath(EDIT_URL + "/changeManager/startEdit").build()).build());
            if (startSessionResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DeploymentException("Not able to start the edit session.");
            }
        } catch (DeploymentException | URISyntaxException | IOException e) {
            throw new DeploymentException("Not able to start the edit session. " + e.getMessage());
        }
    }

    @Override
    public void saveAndActivateSession() throws DeploymentException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            // Posts to the change manager's activate endpoint, which applies the pending edits.
            // Any status other than 200 fails.
            CloseableHttpResponse saveAndActivateSessionResponse = client.execute(RequestBuilder.post(
                        getHostUrl().setPath(EDIT_URL + "/changeManager/activate").build()).build());
            if (saveAndActivateSessionResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DeploymentException("Not able to save the edit session.");
            }
        } catch (IOException | URISyntaxException e) {
            throw new DeploymentException("Not able to save the session.", e);
        }
    }

    private List<Header> getDefaultHeaders() {
        // A new list is built on each call, so credentials are re-read from the config for every
        // client. Every request, GETs included, carries Basic auth, the X-Requested-By header and
        // a JSON Accept header.
        return Arrays.asList(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + getCredentials()),
                new BasicHeader("X-Requested-By", "Kony"), new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
    }

    private JSONArray getSelectedServerGroupsDetails() throws IOException, DeploymentException {
        try {
            Collection<String> selectedServerGroups = Arrays.asList(deploymentConfig.getServerGroups().split(SEPARATOR));
            // fields=name,cluster,identity returns, for every server, its own identity and its
            // cluster reference, which is all fetchDetails needs to pick targets.
            JSONArray allServerGroups = invokeURL(getHostUrl().setPath(EDIT_URL + URI_SEPARATOR + SERVERS)
                    .setParameter(FIELDS, NAME + SEPARATOR + "cluster" + SEPARATOR + IDENTITY)
                    .setParameter(LINKS, "none").build());
            return fetchDetails(selectedServerGroups, allServerGroups);
        } catch (URISyntaxException e) {
            LOGGER.E().errorLog(Logger.T, "Error while getting targets: . Exception: " + e.getMessage());
            throw new DeploymentException(e);
        }
    }

    private JSONArray fetchDetails(Collection<String> selectedServerGroups, JSONArray allServerGroups) {
        JSONArray selectedServerGroupDetails = new JSONArray();
        for (int index = 0; index < allServerGroups.length(); index++) {
            JSONObject serverGroup = allServerGroups.getJSONObject(index);
            // A server outside any cluster gets an empty cluster name, so its test becomes "
            // (Cluster)" alone, which matches only if that exact string was selected.
            String clusterName = serverGroup.isNull("cluster") ? "" : serverGroup.getJSONArray("cluster").getString(1);
            // The first selected-cluster member adds the cluster's identity, and later members of
            // the same cluster are skipped. For example, with "c1 (Cluster)" selected and servers
            // s1 and s2 in c1, one c1 target results.
            if (selectedServerGroups.contains(clusterName + CLUSTER_INFO)
                    && !isServerGroupAdded(selectedServerGroupDetails, clusterName)) {
                selectedServerGroupDetails.put(new JSONObject().put(IDENTITY, serverGroup.get("cluster")));
            } else if (selectedServerGroups.contains(serverGroup.getString(NAME))) {
                selectedServerGroupDetails.put(new JSONObject().put(IDENTITY, serverGroup.get(IDENTITY)));
            }
        }
        return selectedServerGroupDetails;
    }

    private boolean isServerGroupAdded(final JSONArray selectedServerGroupDetails, final String clusterName) {
        for (int index = 0; index < selectedServerGroupDetails.length(); index++) {
            // Compares element 1 of every stored identity, server entries included, with the
            // cluster name.
            if (selectedServerGroupDetails.getJSONObject(index).getJSONArray(IDENTITY).getString(1)
                    .equals(clusterName)) {
                return true;
            }
        }
        return false;
    }

    private String getCredentials() {
        // Builds "user:password" and Base64-encodes it for the Basic Authorization header.
        // getBytes uses the platform's default charset.
        String credentials = deploymentConfig.getUsername() + ':' + deploymentConfig.getPassword();
        return Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    private URIBuilder getHostUrl() {
        return new URIBuilder().setScheme(deploymentConfig.getManagementServerScheme().equals("http://") ? "http" : "https")
                .setHost(deploymentConfig.getHostname()).setPort(deploymentConfig.getPort());
    }

    private JSONArray invokeURL(URI uri) throws IOException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse closeableHttpResponse = client.execute(
                            RequestBuilder
                                    .get(uri)
                                    .build());
            // Expects collection responses that wrap their entries in an "items" array. A response
            // without one throws a JSON exception to the caller.
            return new JSONObject(EntityUtils.toString(closeableHttpResponse.getEntity())).getJSONArray("items");
        }
    }

    /**
     * Sends the request on a client of its own, which is closed with its connection. A status
     * outside 2xx fails.
     */
    private void executeChecked(HttpUriRequest request) throws IOException, DeploymentException {
        try (CloseableHttpClient client = HttpClients.custom().setDefaultHeaders(getDefaultHeaders()).build()) {
            CloseableHttpResponse response = client.execute(request);
            // Integer division takes the status class, so 200 and 201 give 2 and pass, while 302
            // gives 3 and 404 gives 4 and fail with the path, status line and body in the message.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new DeploymentException(request.getURI().getPath() + " answered " + response.getStatusLine()
                        + ": " + EntityUtils.toString(response.getEntity()));
            }
        }
    }
}
