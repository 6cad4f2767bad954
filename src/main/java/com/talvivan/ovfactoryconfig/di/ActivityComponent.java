package com.talvivan.ovfactoryconfig.di;

import app.devicelist.DeviceListFragment;

import com.talvivan.ovfactoryconfig.FactoryConfigActivity;
import com.talvivan.ovfactoryconfig.fragments.EngineerConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.EngineeringConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.FactoryConfigFragment;
import com.talvivan.ovfactoryconfig.fragments.FirmwareUpdateFragment;
import com.talvivan.ovfactoryconfig.fragments.LoginFragment;

/**
 * Member injection entry points; each call fills the injected fields of the object passed in. The
 * method names do not describe the target, so go by the parameter type. For example, injectService
 * fills LoginFragment.
 */
public interface ActivityComponent {
    void injectActivity(FactoryConfigActivity activity);

    void injectFragment(FactoryConfigFragment fragment);

    void injectBleView(DeviceListFragment fragment);

    void injectDialog(EngineeringConfigFragment fragment);

    void injectPresenter(EngineerConfigFragment fragment);

    void injectAdapter(FirmwareUpdateFragment fragment);

    void injectService(LoginFragment fragment);
}
