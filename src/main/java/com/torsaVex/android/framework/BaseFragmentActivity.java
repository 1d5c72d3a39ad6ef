/*
 * Adds fragments to a container id that the subclass defines, and shows or hides them; each change
 * is its own transaction, committed immediately.
 */
package com.torsaVex.android.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public abstract class BaseFragmentActivity extends BaseActivity {

    /**
     * View id of the container that receives added fragments.
     */
    protected abstract int getContainerId();

    protected void showFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    protected void hideFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }


    protected void addFragment(Fragment fragment, boolean isLoad, boolean isCommit) {
        commitFragment(fragment, isLoad, isCommit, true);
    }

    protected void commitFragment(Fragment fragment, boolean isLoad, boolean isHide, boolean isCommit) {
        // Synchronized on the activity, so concurrent callers do not interleave building their
        // transactions.
        synchronized (this) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragment != null) {
                // The simple class name is used as the tag, so two instances of one fragment class
                // share a tag.
                String tag = fragment.getClass().getSimpleName();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(getContainerId(), fragment, tag);
                // When isLoad is true, the fragment is added without an explicit show.
                if (!isLoad) {
                    ft.show(fragment);
                }
                ft.commit();
            }
        }
    }

}
