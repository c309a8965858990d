/*
 * A process-wide hub for plug-in modules. MainApplication calls init, then registers modules and
 * calls onApplicationCreate. MainActivity then passes each of its lifecycle events, and the game
 * passes its messages, to every module in registration order. The application and the last created
 * activity are kept here for utilities such as MetaDataUtils, SPUtils and AdsUtils.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application, the current activity and the registered modules, and hands the modules
 * the app's lifecycle and the game's messages.
 */
public class ModuleProvider {

    /**
     * Created on the first get and kept for the process.
     */
    private static ModuleProvider sInstance;
    private Application application;
    /**
     * Kept until the next onActivityCreate or init.
     */
    private Activity activity;
    private final List<IModule> modules = new ArrayList<>();

    public static ModuleProvider get() {
        if (sInstance == null) {
            sInstance = new ModuleProvider();
        }
        return sInstance;
    }

    /**
     * Called by the Application first; a new application starts with no modules.
     */
    public void init(Application application) {
        this.application = application;
        // Reset so that an activity from before this init is never handed out.
        this.activity = null;
        // Registration must therefore follow init; modules registered earlier are dropped.
        modules.clear();
    }

    public void register(IModule module) {
        modules.add(module);
    }

    public Application getApplication() {
        // Null before init.
        return application;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onApplicationCreate() {
        for (IModule module : modules) {
            module.onApplicationCreate();
        }
    }

    public void onActivityCreate(Activity activity) {
        // Stored before the modules run, so their onActivityCreate can already call getActivity.
        this.activity = activity;
        for (IModule module : modules) {
            module.onActivityCreate();
        }
    }

    public void onActivityResume() {
        for (IModule module : modules) {
            module.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (IModule module : modules) {
            module.onActivityPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IModule module : modules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityDestroy() {
        for (IModule module : modules) {
            module.onActivityDestroy();
        }
    }

    /**
     * The game's entry point for a message: every module receives it.
     */
    public void onReceiveCppMessage(int what, String text) {
        for (IModule module : modules) {
            module.onReceiveCppMessage(what, text);
        }
    }

    /**
     * The game's entry point for a query: the first non-null answer of the modules, else null.
     */
    public String onReceiveCppMessageAndReturn(int what, String text) {
        for (IModule module : modules) {
            String result = module.onReceiveCppMessageAndReturn(what, text);
            // Modules after the first one with an answer are not asked.
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
