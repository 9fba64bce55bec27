package com.service.common.security;

/** Base of the app's main list screen; the app lock comes from SecureBaseActivity. */
public abstract class ListActivity extends SecureBaseActivity {
}
