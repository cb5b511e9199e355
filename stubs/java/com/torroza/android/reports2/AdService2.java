/*
 * Stand-in for the Torroza ad SDK's reporting service (com.torroza.android.reports2.AdService2),
 * which is missing from the bundled SDK part. sdkmanager.AdFactory uses it as a type only; this
 * stand-in reports nothing.
 */
package com.torroza.android.reports2;

public class AdService2
{
}
