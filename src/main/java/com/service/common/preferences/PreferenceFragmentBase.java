/*
 * Base fragment that forwards its lifecycle and result callbacks to an attached PreferenceBase
 * helper. setPreferenceBase must be called before onActivityCreated for saved state to be
 * restored. Until it is called, and if it never is, every forward is skipped. The helper is closed
 * when the fragment is destroyed.
 */
package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/** Settings fragment whose behaviour lives in a PreferenceBase; results and state go to it. */
public abstract class PreferenceFragmentBase extends PreferenceFragment {
    private PreferenceBase preferenceBase;

    public void setPreferenceBase(PreferenceBase preferenceBase) {
        this.preferenceBase = preferenceBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (preferenceBase != null && savedInstanceState != null)
            preferenceBase.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preferenceBase != null)
            preferenceBase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (preferenceBase != null)
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preferenceBase != null)
            preferenceBase.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (preferenceBase != null)
            preferenceBase.close();
        super.onDestroy();
    }
}
