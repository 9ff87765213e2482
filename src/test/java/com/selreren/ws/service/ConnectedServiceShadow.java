package com.selreren.ws.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * The system's part for a connected accessibility service, which Robolectric lacks: the service info
 * that the connection holds (getServiceInfo is null without one).
 */
@Implements(AccessibilityService.class)
public class ConnectedServiceShadow extends ShadowAccessibilityService {

    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return info;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        this.info = info;
    }
}
