/*
 * Once created, this screen makes MotoApplication.shouldOpenHome return false until it is
 * finishing or destroyed.
 */
package com.selrilin.moto.ui;

import android.os.Bundle;

/**
 * The home screen. It hands itself to the application, which then knows that it is open.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MotoApplication.getInstance().addActivity(this);
    }
}
