/*
 * The launcher activity that links the Android lifecycle to the plug-ins. Every lifecycle event is
 * passed to ModuleProvider, and every create also restarts the billing through BillingManager.
 */
package com.pelbelix.unpacking.cozy.decor.pocket.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.googlemax.BillingManager;
import com.fenvabex.modules.ModuleProvider;

/**
 * The launcher activity: hands its lifecycle to the modules and starts the billing.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The modules get the activity before the billing starts, so getActivity already returns
        // it.
        ModuleProvider.get().onActivityCreate(this);
        // Every new activity rebuilds the billing client and its BillingUtils.
        BillingManager.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModuleProvider.get().onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ModuleProvider.get().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // The modules are told before super.onDestroy, while the activity is still valid.
        ModuleProvider.get().onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ModuleProvider.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ModuleProvider.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
