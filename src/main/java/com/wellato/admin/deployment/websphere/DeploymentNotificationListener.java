/*
 * Listens for WebSphere AppManagement JMX notifications and turns them into a status string that
 * callers read or poll. The second constructor looks up the first AppManagement MBean, through the
 * AdminClient if one is given and otherwise through the local AdminService, and registers itself
 * with the given filter and handback. handleNotification runs on the notifying thread. For install
 * and uninstall tasks it copies the task status. For the task named by eventTypeToCheck it waits
 * for Completed or Failed, then unregisters, records the outcome and wakes waiters.
 * getStatus(boolean) sleeps in 10-second steps until the status leaves "InProgress".
 */
package com.wellato.admin.deployment.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.exception.ConnectorException;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class DeploymentNotificationListener implements NotificationListener {

	private static final Logger LOGGER = Logger.getLogger(DeploymentNotificationListener.class);
	/**
	 * Written by the notification thread and read by the polling loop in getStatus; volatile makes
	 * each write visible to that loop.
	 */
	private volatile String status;
	private final AdminClient adminClient;
	private final NotificationFilterSupport filterSupport;
	private ObjectName objectName;
	private AdminService adminService;
	private final String eventTypeToCheck;
	/**
	 * Starts true and is cleared only by a Failed notification for eventTypeToCheck that got past
	 * unregistering.
	 */
	private boolean successful = true;
	/**
	 * Starts empty and is replaced by the props of a Completed notification for eventTypeToCheck.
	 */
	private Properties notificationProps = new Properties();

	/**
	 * Holds a fixed status and registers with nothing; no client, filter or event type is set.
	 */
	public DeploymentNotificationListener(String status) {
		this.status = status;
		adminClient = null;
		eventTypeToCheck = null;
		filterSupport = null;

	}

	/**
	 * The status is set to "InProgress" before registering, so a notification delivered right
	 * after registration overwrites it instead of being overwritten.
	 */
	public DeploymentNotificationListener(AdminClient adminClient, NotificationFilterSupport filter,
			Object reference, String eventTypeToCheck) throws DeploymentException {
		this.adminClient = adminClient;
		this.filterSupport = filter;
		this.eventTypeToCheck = eventTypeToCheck;
		status = "InProgress";
		try {
			if (adminClient != null) {

				// The query is a pattern, and only the first matching name is used; if none
				// matches, next() throws NoSuchElementException, which is not wrapped in
				// DeploymentException.
				objectName = (ObjectName) adminClient
						.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null).iterator().next();
				adminClient.addNotificationListener(objectName, this, filterSupport, reference);

			} else {
				adminService = AdminServiceFactory.getAdminService();
				objectName = (ObjectName) adminService
						.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null).iterator().next();
				adminService.addNotificationListener(objectName, this, filterSupport, reference);
			}

		} catch (MalformedObjectNameException e) {
			throw new DeploymentException("Unable to get object while creating listener", e);
		} catch (ConnectorException e) {
			throw new DeploymentException("Unable to get connection while creating listener", e);
		} catch (InstanceNotFoundException e) {
			throw new DeploymentException("Unable to get create instance while creating listener", e);
		}

	}

	/**
	 * Example: the status changes 25 s after the call; checks at 0, 10 and 20 s still see
	 * "InProgress", so the method returns after the third sleep, about 30 s in.
	 */
	public String getStatus(boolean forceToWaitForResults) {

		final int sleepTime = 10000;

		// Polls every 10 s (10000 ms) until a notification sets a status other than "InProgress",
		// or until the waiting thread is interrupted.
		while (status.equals("InProgress")) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				LOGGER.E().errorLog(Logger.T, "{}", e);
				// The interrupt stays set and ends the wait, which gives the status as it stands.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return status;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// The cast sits before the try, so user data that is not an AppNotification throws
		// ClassCastException to the notifier instead of setting "Failed".
		AppNotification appNotification = ((AppNotification) notification.getUserData());
		try {
			// Install and uninstall tasks match ignoring case, and they copy any status, including
			// intermediate ones, without unregistering.
			if (appNotification.taskName.equalsIgnoreCase("InstallApplication")
					|| appNotification.taskName.equalsIgnoreCase("UninstallApplication")) {
				status = appNotification.taskStatus;
			} else {
				// Unlike the install and uninstall check, this one is case-sensitive.
				if (appNotification.taskName.equals(eventTypeToCheck)) {
					// Tasks matching eventTypeToCheck end on Completed or Failed. The listener
					// then removes itself, records the outcome, takes the task status as its
					// own, and wakes any thread waiting on this object.
					if (appNotification.taskStatus.equals("Completed")
							|| appNotification.taskStatus.equals("Failed")) {
						try {
							if (adminClient != null) {
								adminClient.removeNotificationListener(objectName, this);
							} else {
								adminService.removeNotificationListener(objectName, this);
							}
							if (appNotification.taskStatus.equals("Failed")) {
								successful = false;
							} else {
								notificationProps = appNotification.props;
							}
							status = appNotification.taskStatus;
							// notifyAll needs this object's monitor, otherwise it throws
							// IllegalMonitorStateException; it wakes threads in wait() on this
							// listener, while getStatus polls instead.
							synchronized (this) {
								notifyAll();
							}
						} catch (Exception e) {
							// If unregistering throws, the status becomes "Failed" even for a
							// Completed task, and successful stays true because the lines after
							// the removal never ran.
							LOGGER.E().errorLog(Logger.T, "{}", e);
							status = "Failed";
						}
					}
				}
			}
		} catch (Exception e) {
			// Catches failures such as a null taskName and marks the status "Failed".
			LOGGER.E().errorLog(Logger.T, "error occurred in handling notification. ",e);
			status = "Failed";
		}

	}

	public Properties getNotificationProps() {
		return notificationProps;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public AdminClient getAdminClient() {
		return adminClient;
	}

	public NotificationFilterSupport getFilterSupport() {
		return filterSupport;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

}
