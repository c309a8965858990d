/*
 * The Application sets up ModuleProvider, registers the TradPlusModule and starts the modules.
 */
package com.pelbelix.unpacking.cozy.decor.pocket.life;

import android.app.Application;

import com.fenvabex.librarytradplus.TradPlusModule;
import com.fenvabex.modules.ModuleProvider;

/**
 * The game's Application: registers the plug-in modules and hands them the application start.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init clears the module list, so it must come before register.
        ModuleProvider.get().init(this);
        ModuleProvider.get().register(new TradPlusModule());
        ModuleProvider.get().onApplicationCreate();
    }
}
