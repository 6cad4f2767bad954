/*
 * Implemented by ActivityComponentImpl inside DaggerFactoryConfigComponent, with a new instance
 * for each newActivityComponent call. Java picks the overload from the argument's compile-time
 * type.
 */
package com.talvivan.ovfactoryconfig.di;

import app.devicelist.DeviceListFragment;

import com.talvivan.ovfactoryconfig.FactoryConfigActivity;
import com.talvivan.ovfactoryconfig.fragments.EngineerConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.EngineeringConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.FactoryConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.FirmwareUpdateFragment;
import com.talvivan.ovfactoryconfig.fragments.LoginFragment;

/**
 * Member injection entry points; each call fills the injected fields of the object passed in.
 */
public interface ActivityComponent {
    void inject(FactoryConfigActivity activity);

    void inject(FactoryConfigFragment fragment);

    /**
     * The device list fragment receives only the BLE manager, the same shared instance the
     * activity gets.
     */
    void inject(DeviceListFragment fragment);

    void inject(EngineeringConfigFragment fragment);

    void inject(EngineerConfigFragment fragment);

    void inject(FirmwareUpdateFragment fragment);

    void inject(LoginFragment fragment);
}
