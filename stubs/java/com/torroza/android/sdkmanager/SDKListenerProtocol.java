/*
 * Stand-in for the Torroza ad SDK's listener protocol
 * (com.torroza.android.sdkmanager.SDKListenerProtocol), which is missing from the bundled SDK
 * part. Own code written from its implementer, sdks.DomobProvider, and GenericSDKAd.
 */
package com.torroza.android.sdkmanager;

/**
 * Names the methods of a network SDK's listener that signal each ad event.
 */
public interface SDKListenerProtocol
{
    String getOnReceiveAdMethodName();

    String getOnFailedToReceiveAdMethodName();

    String getOnFullScreenMethodName();

    String getOnDismissScreenMethodName();

    String getOnLeaveApplicationMethodName();
}
