/*
 * Defers show(): it starts a new thread that hands the real DialogFragment.show() to the executor
 * from ExecutorUtils.getUiThreadExecutor(), and exceptions thrown there are printed instead of
 * being thrown. Because the work starts on another thread, show() returns before the fragment is
 * added, so a lookup by tag right afterwards may not find it.
 */
package com.cymedex.android.mobileplaymaker.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.cymedex.android.mobileplaymaker.Utils.ExecutorUtils;

public class SafeShowDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        new SafeShowDialogFragmentThread(manager, tag).start();
    }
    
    private class SafeShowDialogFragmentThread extends Thread {
        private FragmentManager manager;
        private String tag;
        
        public SafeShowDialogFragmentThread(FragmentManager manager, String tag) {
            this.manager = manager;
            this.tag = tag;
        }
        
        @Override
        public void run() {
            ExecutorUtils.getUiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SafeShowDialogFragment.super.show(manager, tag);
                    } catch (IllegalStateException isex) {
                        isex.printStackTrace();
                    } catch (RuntimeException runex) {
                        runex.printStackTrace();
                    }
                }
            });
        }
    }
}
