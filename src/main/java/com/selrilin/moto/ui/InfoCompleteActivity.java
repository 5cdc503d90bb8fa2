package com.selrilin.moto.ui;

/**
 * A screen that this code only starts; nothing here says more of it.
 */
public class InfoCompleteActivity extends BaseActivity {
}
