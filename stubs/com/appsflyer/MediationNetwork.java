// Plain stand-in for AppsFlyer's MediationNetwork: the mediator that TPUtil names.
package com.appsflyer;

public enum MediationNetwork {
    TRADPLUS
}
