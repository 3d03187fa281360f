/*
 * Callback a host implements so a fragment can hand it a Uri.
 */
package com.sohu.health.me;

import android.net.Uri;

public interface onFragmentInteraction {
    public void onFragmentInteraction(Uri uri);
}
