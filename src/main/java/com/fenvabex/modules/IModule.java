/*
 * The lifecycle and game-message callbacks a plug-in must take; ModuleProvider calls every
 * registered module in turn.
 */
package com.fenvabex.modules;

import android.content.Intent;

/**
 * A plug-in module of the game: gets the app's lifecycle and the game's numeric messages from
 * ModuleProvider.
 */
public interface IModule {

    void onApplicationCreate();

    void onActivityCreate();

    void onActivityResume();

    void onActivityPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityDestroy();

    void onReceiveCppMessage(int what, String text);

    /**
     * Return null to let ModuleProvider ask the next module; a non-null answer ends the search.
     */
    String onReceiveCppMessageAndReturn(int what, String text);
}
