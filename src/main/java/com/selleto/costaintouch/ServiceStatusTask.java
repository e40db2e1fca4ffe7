/*
 * Runnable base class whose subclasses implement run and can read a CostaApp.ServiceStatus set
 * beforehand by the caller; the status stays null until set.
 */
package com.selleto.costaintouch;

public abstract class ServiceStatusTask implements Runnable {

    private CostaApp.ServiceStatus serviceStatus = null;

    public void setServiceStatus(CostaApp.ServiceStatus aServiceStatus) {
        this.serviceStatus = aServiceStatus;
    }

    public CostaApp.ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public abstract void run();
}
