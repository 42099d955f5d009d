// Stand-in for the AerServ ad event type: the events mobile9.common.Ad switches on.
package com.aerserv.sdk;

public enum AerServEvent {
    PRELOAD_READY,
    AD_FAILED,
    AD_DISMISSED,
    AD_COMPLETED,
    VIDEO_START,
    VIDEO_COMPLETED,
    VC_REWARDED
}
