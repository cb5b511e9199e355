package com.obdaro.android.mln.bus.services;

/**
 * Posted on the services bus once downloaded settings have been stored. It carries nothing: the
 * settings are in the shared preferences.
 */
public class SettingsUpdatedEvent {

    @Override
    public String toString() {
        return "SettingsUpdatedEvent";
    }
}
