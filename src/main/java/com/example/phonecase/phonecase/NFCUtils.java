/*
 * Checks whether NFC can be used and tries to switch it on. openNFC returns true when there is no
 * NFC service or adapter, or NFC is already on. Otherwise it calls the adapter's hidden enable
 * method by reflection and reports the state afterwards. checkNfc uses that result; while NFC
 * stays off it shows one confirm dialog, tagged NFC_DIALOG_TAG, whose confirm button opens the
 * system NFC settings.
 */
package com.example.phonecase.phonecase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCUtils {
    private static final String TAG = "NFCUtils";
    /**
     * Fragment tag that canShowNfcDialog looks up, so a second dialog isn't stacked on one already
     * showing.
     */
    private static final String NFC_DIALOG_TAG = "enter&Close";

    public static boolean hasNfc(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * A RuntimeException from the adapter is logged and counted as disabled, so callers get false
     * rather than a crash.
     */
    public static boolean isAdapterEnabled(@Nullable NfcAdapter adapter) {
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to query NFC enabled state.", e);
            return false;
        }
    }

    public static boolean openNFC(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if(manager == null) {
            // A missing NFC service counts as success, so checkNfc never prompts on such devices.
            return true;
        }
        // Adapter
        NfcAdapter mNfcAdapter = manager.getDefaultAdapter();
        if (mNfcAdapter == null) {
            // The device has no NFC adapter
            return true;
        }
        if (isAdapterEnabled(mNfcAdapter)) {
            return true;
        }
        try {
            // Turn on NFC function (hidden API)
            @SuppressLint("SoonBlockedPrivateApi")
            Method m = mNfcAdapter.getClass().getDeclaredMethod("enable");
            // The call's return value is ignored; the state is queried again at the end instead.
            m.invoke(mNfcAdapter);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NFC enable() is not available on this device.", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "NFC enable() is not accessible.", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "NFC enable() invocation failed.", e);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error while enabling NFC.", e);
        }

        // Whatever the reflection did or threw, this query decides the result.
        return isAdapterEnabled(mNfcAdapter);
    }

    /**
     * A finishing or destroyed activity, or a FragmentManager that has saved its state, would make
     * show() fail, and a fragment already holding the tag means a dialog is up.
     */
    private static boolean canShowNfcDialog(MainActivity context) {
        if (context.isFinishing()) {
            return false;
        }
        if (context.isDestroyed()) {
            return false;
        }
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return false;
        }
        return fragmentManager.findFragmentByTag(NFC_DIALOG_TAG) == null;
    }

    /**
     * Returns false both when the dialog is shown and when it can't be, so the caller has to check
     * again after the user acts.
     */
    public static boolean checkNfc(MainActivity context) {
        if (!openNFC(context)) {
            // manually turn on
            if (!canShowNfcDialog(context)) {
                return false;
            }
            EnterCloseDialogFragment dialogFragment = EnterCloseDialogFragment.newInstance(context.getString(R.string.nfc_function_open_hit), context.getString(R.string.cancel), context.getString(R.string.confirm));
            dialogFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoNFCSet(context);
                }
            });
            dialogFragment.show(context.getSupportFragmentManager(), NFC_DIALOG_TAG);
            return false;
        }
        return true;
    }

    // go to NFC setting page
    public static void gotoNFCSet(Context context){
        context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
}
